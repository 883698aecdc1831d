/*
 * Drives level index 4 through two features. The 0 key calls an owl, which sets Harry's health to
 * 26, and a second press sends it home, which sets it back to 0. The potion brew at (11, 6) is won
 * by hitting stars against the clock.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The owl on the 0 key, and the potion brewed against the clock. */
public class Level5Test {

    @Test
    public void owlAndIngredients() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(4);
        Creature harry = GameCanvas.player;

        Emulator.press('0');
        Emulator.waitFor("the owl", () -> harry.health == 26);
        assertFalse(harry.holdMode);
        Emulator.flyTo(5, 9);
        assertEquals(5 * 24 + 12, harry.mover.posX, 6);
        // The owl run must bring the camera down to the lowest scroll, clampY2 - 208, and going
        // home must lift it off that limit.
        Emulator.waitFor("the camera on the owl", () -> GameCanvas.cameraY == GameCanvas.clampY2 - 208);
        Emulator.press('0');
        Emulator.waitFor("the owl home", () -> harry.health == 0);
        assertTrue(GameCanvas.cameraY < GameCanvas.clampY2 - 208);

        GameEvent brew = (GameEvent) GameCanvas.objects[2][2];
        Emulator.walkTo(11, 6);
        // The wait also ends on screen state 7, so that outcome reaches the assertEquals below at
        // once instead of running out the 45 second limit.
        Emulator.hitStars(45000, () -> brew.health == 2 || GameCanvas.screenState == 7);
        assertEquals(2, brew.health);
        assertEquals(Tables.order.length, brew.itemCount);
        assertTrue("time left", GameCanvas.stats[4] > 0);
        assertFalse(GameCanvas.hudHidden);
    }
}
