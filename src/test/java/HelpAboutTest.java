/*
 * Starts with MoreGames_Impl set to wapstatic, then opens main-menu items 17, 15 and 16 in turn,
 * checking each screen and its soft keys before soft-left returns to screen 13. The paged screen
 * must show the MIDlet-Version from the JAD on its first page.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpAboutTest {

    @Test
    public void helpPagedAboutWithVersionAndStaticMoreGames() throws Exception {
        // wapstatic without an address shows the static page
        Emulator.start("Force-Locale: en", "MoreGames_Impl: wapstatic");
        Emulator.toMainMenu();
        assertEquals(2, HPMIDlet.moreGamesMode);
        Emulator.choose(17);
        Emulator.waitForScreen(20);
        assertEquals(-1, GameCanvas.softKeyRight);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(13);

        Emulator.choose(15);
        Emulator.waitForScreen(16);
        assertEquals(114, GameCanvas.softKeyLeft);
        Emulator.screen();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(13);

        Emulator.choose(16);
        Emulator.waitForScreen(17);
        assertTrue(GameCanvas.pageTexts.length > 1);
        assertTrue(GameCanvas.pageTexts[0], GameCanvas.pageTexts[0].indexOf("Version 1.0.0") >= 0);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.pageIndex);
        Emulator.screen();
        Emulator.press(Emulator.UP);
        // Two presses of up from page 1 still end on page 0, so paging stops at the first page.
        Emulator.press(Emulator.UP);
        assertEquals(0, GameCanvas.pageIndex);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(13);
    }
}
