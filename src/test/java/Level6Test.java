/*
 * Plays level index 5. Walking right until a hit drops Harry's state to 92 or below, then reaching
 * the potion at (3, 10), must count it in stats[14] and raise his state. With code 7296 typed,
 * screen state 6 must follow once the Death Eaters in objects[5][0] and [5][1] both have state 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Map type 5: a potion heals, and the level ends when every Death Eater is down. */
public class Level6Test {

    @Test
    public void potionAndAllDown() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(5);
        Creature harry = GameCanvas.player;
        Emulator.hold(Emulator.RIGHT, 900);
        Emulator.waitFor("a hit", () -> harry.state <= 92);
        int hurt = harry.state;
        Emulator.walkTo(3, 10);
        assertEquals(1, GameCanvas.stats[14]);
        assertTrue("healed", harry.state > hurt);

        Emulator.typeCode("7296");
        Emulator.walkTo(8, 6);
        Emulator.waitFor("the Death Eaters down", 60000, () -> GameCanvas.screenState == 6);
        assertEquals(0, ((Monster) GameCanvas.objects[5][0]).state);
        assertEquals(0, ((Monster) GameCanvas.objects[5][1]).state);
    }
}
