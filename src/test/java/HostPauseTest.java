/*
 * In level 1, hideNotify opens the pause menu with midiManager null, and showNotify keeps it null
 * there; in the main menu, showNotify after hideNotify creates a MIDI manager on track 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class HostPauseTest {

    @Test
    public void hiddenDuringPlayOpensPauseMenuAndShownMenuRestartsMusic() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.startLevelOne();
        Emulator.readDialogue();

        HPMIDlet.game.hideNotify();
        Emulator.waitForScreen(14);
        assertEquals(92, GameCanvas.currentMenu[1]);
        assertNull(GameCanvas.midiManager);
        HPMIDlet.game.showNotify();
        assertNull("no music in the pause menu", GameCanvas.midiManager);

        // Item 94 of the pause menu leads to the main menu, screen 13.
        Emulator.choose(94);
        Emulator.waitForScreen(13);
        HPMIDlet.game.hideNotify();
        assertNull(GameCanvas.midiManager);
        HPMIDlet.game.showNotify();
        assertNotNull(GameCanvas.midiManager);
        assertEquals(0, GameCanvas.currentTrack);
    }
}
