/*
 * Counts exact-colour pixels on level one's first play screen after the dialogue. Exactly 18 * 44
 * = 792 must match the player's frame colour, and none may be 0xFF00FF.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PaintTest {

    @Test
    public void thePlayerIsDrawnFromHisSheet() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.startLevelOne();
        Emulator.readDialogue();
        int sheet = 0;
        int box = 0;
        for (int pixel : Emulator.screen()) {
            sheet += (pixel & 0xFFFFFF) == 0xC82828 ? 1 : 0;
            box += (pixel & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
        }
        assertEquals("the h0 frame, 18 x 44", 18 * 44, sheet);
        assertEquals(0, box);
    }
}
