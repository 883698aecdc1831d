/*
 * Starts level 1 and lets the guard catch the player, which must give screen 7 with state 0,
 * stats[8] at 1 and track 2. Fire reloads the level at full state in column 2, and code 9713 then
 * soft-left reach the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameOverTest {

    @Test
    public void caughtPlayerGetsGameOverThenRetriesOrLeaves() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.startLevelOne();
        Emulator.walkTo(8, 6);
        // into the guard's light, up to the guard
        Monster guard = (Monster) GameCanvas.objects[5][0];
        // Each poll aims the walk at the guard's current tile, since the guard keeps moving; no
        // walking happens off screen 2.
        Emulator.waitFor("the guard to catch the player", () -> {
            if (GameCanvas.screenState == 2) {
                try {
                    Emulator.walkTo(guard.posX / 24, guard.posY / 24);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return GameCanvas.screenState == 7;
        });
        Emulator.frames(2);
        assertEquals(0, GameCanvas.player.state);
        assertEquals("caught", 1, GameCanvas.stats[8]);
        assertEquals(2, GameCanvas.currentTrack);

        Emulator.press(Emulator.FIRE);
        Emulator.waitForLevel();
        assertEquals(100, GameCanvas.player.state);
        assertEquals(2 * 24 + 12, GameCanvas.player.posX);

        Emulator.typeCode("9713");
        Emulator.waitForScreen(7);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(13);
    }
}
