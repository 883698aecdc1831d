/*
 * Enters the duel on level index 3 and never casts, pressing fire only to pass messages and screen
 * 22 until screen 7 appears; the lowest player state seen along the way must reach 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DuelLossTest {

    @Test
    public void aPlayerWhoNeverCastsLosesTheDuel() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(3);
        Emulator.walkTo(5, 6);
        // Kept in an array so the lambda can lower it; it starts at 100.
        int[] lowest = {100};
        Emulator.waitFor("the end", 150000, () -> {
            if (GameCanvas.showingMessage || GameCanvas.screenState == 22) {
                try {
                    Emulator.press(Emulator.FIRE);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (GameCanvas.player != null) {
                lowest[0] = Math.min(lowest[0], GameCanvas.player.state);
            }
            return GameCanvas.screenState == 7;
        });
        assertEquals(0, lowest[0]);
        assertTrue("hits taken", GameCanvas.stats[1] >= 100);
        assertTrue(!GameCanvas.inDialog);
    }
}
