/*
 * Walks into level index 4 up to column 7, checks two events and the camera's left clamp, then
 * uses code 9713 to reach screen 7 and retries with fire, expecting the same values after the
 * level reloads.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CheckpointTest {

    @Test
    public void theCheckpointsStateSurvivesTheRetry() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(4);
        Emulator.walkTo(7, 6);
        GameEvent bounds = (GameEvent) GameCanvas.objects[2][0];
        GameEvent checkpoint = (GameEvent) GameCanvas.objects[2][1];
        assertEquals(2, checkpoint.health);
        assertEquals(2, bounds.health);
        assertEquals("the camera keeps to the second part", 6 * 24, GameCanvas.clampX1);

        Emulator.typeCode("9713");
        Emulator.waitForScreen(7);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForLevel();
        // Column 7's centre is 7 * 24 + 12 = 180, and a tolerance of 12 accepts any point within
        // half a tile of it.
        assertTrue("back at the checkpoint", Math.abs(GameCanvas.player.posX - (7 * 24 + 12)) <= 12);
        assertEquals(0, GameCanvas.player.lastFacing);
        assertEquals("passed events stay passed", 2, checkpoint.health);
        assertEquals(2, bounds.health);
        assertEquals(6 * 24, GameCanvas.clampX1);
    }
}
