/*
 * Follows New Game from the main menu. Item 11 opens the story pages (screen 5, level 0), DOWN and
 * UP move pageIndex forward and back, and FIRE pages through to the last page and then past it to
 * screen 10. One more FIRE reaches the play screen on map type 0, where holding RIGHT for 500 ms
 * must move the player right.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameTest {

    @Test
    public void storyPagesThenLevelOnePlays() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.choose(11);
        Emulator.waitForScreen(5);
        assertEquals(0, GameCanvas.level);
        assertTrue(GameCanvas.pageTexts.length > 1);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.pageIndex);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameCanvas.pageIndex);
        // Each FIRE here is taken as one page forward, so the loop stops on the last page, and the
        // FIRE after it leaves the pages.
        while (GameCanvas.pageIndex < GameCanvas.pageTexts.length - 1) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(10);
        assertEquals("the level's first line is Hermione's", 1, Constants.codes[0] >> 24);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);
        assertEquals(0, GameCanvas.mapType);
        int x = GameCanvas.player.posX;
        Emulator.hold(Emulator.RIGHT, 500);
        assertTrue(GameCanvas.player.posX > x);
    }
}
