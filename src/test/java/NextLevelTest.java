/*
 * Checks progress across levels through the statistics screen (6). Both maxLevelReached and the
 * saved byte must follow each finished level. Finishing the last level, on map type 6, must lead
 * back to the main menu, whose first item is 11, with 6 saved.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NextLevelTest {

    /**
     * Reads byte 3 of record 1 in the "harry" store. It is opened with createIfNecessary false, so
     * openRecordStore throws if the game has not saved yet.
     */
    private static int savedLevelReached() throws Exception {
        RecordStore store = RecordStore.openRecordStore("harry", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        return settings[3];
    }

    @Test
    public void statisticsLeadToTheNextLevelAndAfterTheLastToTheMenu() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.startLevelOne();
        Emulator.typeCode("7134");
        Emulator.waitForScreen(6);
        assertEquals(1, GameCanvas.maxLevelReached);
        assertEquals(1, savedLevelReached());

        // level 2 has no story pages
        Emulator.press(Emulator.FIRE);
        Emulator.waitForLevel();
        assertEquals(1, GameCanvas.mapType);
        Emulator.typeCode("7134");
        Emulator.waitForScreen(6);
        // After level two's statistics, soft-right goes through story pages (screen 5) for level
        // index 2 before the level loads.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(5);
        assertEquals(2, GameCanvas.level);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForLevel();
        assertEquals(2, GameCanvas.mapType);
        assertEquals(2, savedLevelReached());

        // the last level
        Emulator.typeCode("7173");
        // The pause menu's item 94 returns to screen 13, where the level list (12, then 91) jumps
        // straight to map type 6.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(94);
        Emulator.waitForScreen(13);
        Emulator.choose(12);
        Emulator.choose(91);
        Emulator.waitForLevel();
        assertEquals(6, GameCanvas.mapType);
        Emulator.typeCode("7134");
        Emulator.waitForScreen(6);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(13);
        assertEquals(11, GameCanvas.currentMenu[1]);
        assertEquals(6, savedLevelReached());
    }
}
