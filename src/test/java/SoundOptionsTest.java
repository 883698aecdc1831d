/*
 * Works through the sound menu, main-menu item 14, with the phone locale en-GB and no forced
 * locale. Turning music off clears midiManager and redraws the music line, and vibration and sound
 * effects toggle their flags. The language item opens a list in which two DOWN presses and FIRE
 * set chosenLevel 2, load Italian strings and return to the sound menu.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SoundOptionsTest {

    // the rows of the canvas where the menu line of the item stands
    private static int[] line(int item) throws InterruptedException {
        // Menu lines start at row 100 and are 11 rows apart. Item 1 is rows 100 to 108 and item 3
        // is rows 122 to 130, each copied as 9 rows of 208 pixels.
        int y = 100 + 11 * (item - 1);
        return Arrays.copyOfRange(Emulator.screen(), y * 208, (y + 9) * 208);
    }

    @Test
    public void togglesChangeLineAndSettingAndLanguageLineReloadsStrings() throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.choose(14);
        assertTrue(GameCanvas.currentMenu == GameCanvas.soundMenuItems);

        int[] musicOn = line(1);
        Emulator.choose(104);
        assertFalse(GameCanvas.musicEnabled);
        assertNull("music stopped", GameCanvas.midiManager);
        // Only the pixels of the music line are compared, so a change anywhere else on the screen
        // cannot pass this check.
        assertFalse("the line says off", Arrays.equals(musicOn, line(1)));

        Emulator.choose(108);
        assertFalse(GameCanvas.vibrationEnabled);
        Emulator.choose(106);
        assertFalse(GameCanvas.sfxEnabled);
        Emulator.choose(106);
        assertTrue(GameCanvas.sfxEnabled);

        Emulator.choose(110);
        assertTrue(GameCanvas.currentMenu == GameCanvas.backMenuItems);
        assertEquals("current language preselected", 1, GameCanvas.menuSelection);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameCanvas.chosenLevel);
        assertEquals("NUOVA PARTITA", GameCanvas.getString(11));
        assertTrue("back in the sound menu", GameCanvas.currentMenu == GameCanvas.soundMenuItems);

        Emulator.press(Emulator.SOFT_LEFT);
        // Soft-left leaves the sound menu for the main menu, whose first entry is -1 and whose
        // second is 11.
        assertEquals(-1, GameCanvas.currentMenu[0]);
        assertEquals(11, GameCanvas.currentMenu[1]);
    }
}
