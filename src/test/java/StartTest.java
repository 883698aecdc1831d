/*
 * Follows start-up with a Japanese phone locale and Force-Locale auto-de. It passes screens 18, 21
 * and then 19, the language list, where row 4 is preselected. FIRE then loads German strings and
 * reaches the main menu (13), with loadStep 16, menu music on track 0, and no item 17, since
 * MoreGames_Impl is unset.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void logosLanguageLoadingAndMainMenu() throws Exception {
        // an unsupported phone locale: "auto-de" falls back to German
        System.setProperty("microedition.locale", "ja-JP");
        Emulator.start("Force-Locale: auto-de");
        Emulator.waitForScreen(18);
        Emulator.waitForScreen(21);
        Emulator.waitForScreen(19);
        assertEquals("German preselected", 4, GameCanvas.menuSelection);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the loading bar", () -> GameCanvas.screenState == 0 || GameCanvas.loadDone);
        assertEquals("NEUES SPIEL", GameCanvas.getString(11));
        Emulator.waitForScreen(13);
        assertEquals(16, GameCanvas.loadStep);
        assertNotNull("menu music", GameCanvas.midiManager);
        assertEquals(0, GameCanvas.currentTrack);
        boolean moreGames = false;
        for (int item : GameCanvas.currentMenu) {
            moreGames |= item == 17;
        }
        assertFalse("no more-games item without MoreGames_Impl", moreGames);
        // Pixel (104, 104) of the main menu must be non-zero.
        assertTrue(Emulator.screen()[104 * 208 + 104] != 0);
    }
}
