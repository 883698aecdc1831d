/*
 * Starts with MoreGames_Impl set to WAP and a WAP address, then expects moreGamesMode 1 and menu
 * item 17 opening screen 20 with soft-right label 116. Pressing soft-right must hand the address
 * to the platform, and the test sees this only in the text caught by the emulator's message
 * listener. The game must stay on screen 20.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoreGamesTest {

    @Test
    public void wapItemOpensItsScreenAndHandsTheAddressToThePlatform() throws Exception {
        final List<String> messages = new ArrayList<String>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Emulator.start("Force-Locale: en", "MoreGames_Impl: WAP", "MoreGames_WAP_URI: http://localhost:8080/games");
        Emulator.toMainMenu();
        assertEquals(1, HPMIDlet.moreGamesMode);

        Emulator.choose(17);
        Emulator.waitForScreen(20);
        assertEquals(116, GameCanvas.softKeyRight);
        Emulator.pressLast(Emulator.SOFT_RIGHT, 140);
        Emulator.waitFor("the platform request", () -> messages.toString().indexOf("http://localhost:8080/games") >= 0);
        assertTrue(GameCanvas.screenState == 20);
    }
}
