/*
 * Checks that a finished level unlocks a level list. Before any level is done, the third main-menu
 * entry is 14. After level one ends with code 7134 and soft-left returns to screen 13, item 12
 * lists 85 and 86, and 86 starts level 1 on map type 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LevelSelectTest {

    @Test
    public void continueListsTheLevelsReached() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        assertEquals("no continue item before a level is done", 14, GameCanvas.currentMenu[2]);
        Emulator.startLevelOne();
        Emulator.typeCode("7134");
        Emulator.waitForScreen(6);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(13);

        Emulator.choose(12);
        assertArrayEquals(new int[] {-1, 85, 86}, GameCanvas.currentMenu);
        Emulator.choose(86);
        Emulator.waitForLevel();
        assertEquals(1, GameCanvas.level);
        assertEquals(1, GameCanvas.mapType);
    }
}
