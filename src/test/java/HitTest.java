import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class HitTest {

    @Test
    public void aDeathEatersSpellLowersThePlayersHealth() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(5);
        Emulator.hold(Emulator.RIGHT, 900);
        Emulator.waitFor("a hit", () -> GameCanvas.player.state < 100);
        int health = GameCanvas.player.state;
        assertTrue(health > 0);
        Emulator.waitFor("another hit", () -> GameCanvas.player.state < health || GameCanvas.screenState != 2);
    }
}
