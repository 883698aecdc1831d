/*
 * On level index 3, walking to (5, 6) opens the duel panel. Pixels (5, 5) and (5, 45) must then
 * both show the portrait colour.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PortraitTest {

    @Test
    public void ronsPortraitStandsInTheDuelPanel() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(3);
        Emulator.walkTo(5, 6);
        Emulator.waitFor("the duel menu", () -> GameCanvas.showingMessage);
        int[] screen = Emulator.screen();
        assertEquals("Ron's face", 0xDCB48C, screen[5 * 208 + 5] & 0xFFFFFF);
        assertEquals("the opponent's", 0xDCB48C, screen[45 * 208 + 5] & 0xFFFFFF);
    }
}
