/*
 * Opens the pause menu (screen 14) on level one and checks its items in order. Item 92 resumes
 * with the player where he stood, and code 7296 typed twice turns invulnerability on and then off.
 * Item 15 opens screen 16, which soft-left leaves again, 93 restarts the level, and 94 ends on
 * screen 13.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest {

    @Test
    public void resumeRestartHelpQuitAndCodes() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.startLevelOne();
        Emulator.readDialogue();
        Emulator.hold(Emulator.RIGHT, 400);
        int x = GameCanvas.player.posX;

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(14);
        assertArrayEquals(new int[] {-1, 92, 93, 14, 15, 94}, GameCanvas.currentMenu);
        Emulator.choose(92);
        Emulator.waitForScreen(2);
        // The same posX shows that resuming neither moved nor reset the player.
        assertEquals(x, GameCanvas.player.posX);

        Emulator.typeCode("7296");
        assertTrue(GameCanvas.player.invulnerable);
        Emulator.typeCode("7296");
        assertFalse(GameCanvas.player.invulnerable);

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(15);
        Emulator.waitForScreen(16);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(14);

        Emulator.choose(93);
        Emulator.waitForLevel();
        // 2 * 24 + 12 = 60 is the centre of cell column 2, where level one puts the player.
        assertEquals("restarted", 2 * 24 + 12, GameCanvas.player.posX);

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(94);
        Emulator.waitForScreen(13);
    }
}
