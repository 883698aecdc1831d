/*
 * Plays level one after its dialogue. The 8, 2, 6 and 4 keys move the player, and the wall of the
 * last row stops him. The camera follows him and the HUD is drawn. Walking to (32, 8) ends on the
 * statistics screen with the time and the potion counted.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    @Test
    public void walkingWallsCameraHudAndGoal() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.startLevelOne();
        Emulator.readDialogue();

        // down with the '8' key until the wall of the last row stops the player
        Emulator.hold('8', 1500);
        int bottom = GameCanvas.player.posY;
        Emulator.hold('8', 300);
        assertEquals(bottom, GameCanvas.player.posY);
        // posY plus bounds[5] must be 240, the top of cell row 10 with 24-pixel cells.
        assertEquals("feet against the wall", 10 * 24, bottom + GameCanvas.player.bounds[5]);
        Emulator.hold('2', 300);
        assertTrue(GameCanvas.player.posY < bottom);
        int cameraX = GameCanvas.cameraX;
        Emulator.hold('6', 600);
        assertTrue("the camera follows", GameCanvas.cameraX > cameraX);
        int x = GameCanvas.player.posX;
        Emulator.hold('4', 300);
        assertTrue(GameCanvas.player.posX < x);

        int[] screen = Emulator.screen();
        // The screen has 208 pixels a row, so index 5 * 208 + 5 is pixel (5, 5). The top byte is
        // masked off before comparing.
        assertEquals("portrait", 0xDCB48C, screen[5 * 208 + 5] & 0xFFFFFF);
        assertEquals("radar", 0xFFFFFF, screen[19 * 208 + 186] & 0xFFFFFF);

        Emulator.walkTo(9, 8);
        Emulator.walkTo(32, 8);
        Emulator.waitForScreen(6);
        assertTrue("time", GameCanvas.stats[0] > 0);
        assertEquals("potion", 1, GameCanvas.stats[14]);
        screen = Emulator.screen();
        int text = 0;
        for (int i = 100 * 208; i < 150 * 208; i++) {
            text += (screen[i] & 0xFFFFFF) == 0xFFD200 || (screen[i] & 0xFFFFFF) == 0xE6E6E6 ? 1 : 0;
        }
        // Rows 100 to 149 must hold more than 5 * 8 * 50 = 2000 pixels in either text colour.
        assertTrue("five lines: time, counters and score", text > 5 * 8 * 50);
    }
}
