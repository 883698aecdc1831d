/*
 * Starting in French, toggles item 108 of menu 14, checks the menus reached from item 18, then
 * quits through item 111 and reads the settings saved in record store "harry". It then calls
 * saveGame(true) and checks that it puts those settings back into the game's statics.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest {

    @Test
    public void confirmMenuSavesSettingsThatComeBackOnTheNextStart() throws Exception {
        Emulator.start("Force-Locale: fr");
        Emulator.toMainMenu();
        Emulator.choose(14);
        Emulator.choose(108);
        Emulator.press(Emulator.SOFT_LEFT);

        Emulator.choose(18);
        assertEquals(96, GameCanvas.currentMenu[0]);
        Emulator.choose(112);
        assertEquals("no returns to the main menu", 11, GameCanvas.currentMenu[1]);
        Emulator.choose(18);
        Emulator.select(111);
        // Fire on item 111 ends the game, so no frames can be awaited after it.
        Emulator.pressLast(Emulator.FIRE, 140);
        Emulator.waitFor("the game to end", () -> !GameCanvas.running);
        // Gives the exit half a second more before the store is opened.
        Thread.sleep(500);

        RecordStore store = RecordStore.openRecordStore("harry", false);
        byte[] settings = store.getRecord(1);
        assertEquals("vibration off", 0, settings[1]);
        assertEquals("French", 1, settings[4]);
        assertEquals(1024, store.getRecord(2).length);
        store.closeRecordStore();

        // the next start reads them back before anything else
        GameCanvas.vibrationEnabled = true;
        // Both fields are set to other values first, so the asserts below pass only if
        // saveGame(true) overwrote them from the store.
        GameCanvas.chosenLevel = -1;
        GameCanvas.saveGame(true);
        assertFalse(GameCanvas.vibrationEnabled);
        assertEquals(1, GameCanvas.chosenLevel);
        assertTrue(GameCanvas.musicEnabled);
    }
}
