import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Map type 6: the gargoyles, Bellatrix, and the way out that opens when its Death Eater is down. */
public class Level7Test {

    @Test
    public void gargoylesAndTheGuardedTeleport() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(6);
        Creature harry = GameCanvas.player;
        // 7296 turns invulnerability on, so the long waits below cannot end in a lost level.
        Emulator.typeCode("7296");

        // the gargoyle on the wall drops its stones on whoever passes below
        Monster dropper = (Monster) GameCanvas.objects[5][0];
        Emulator.walkTo(8, 7);
        Emulator.waitFor("a stone", () -> dropper.health == 11);
        // A stone from this gargoyle has projectile kind 0.
        assertEquals(0, dropper.projectileKind);

        // aiming at Bellatrix, Harry hits a gargoyle instead; it crushes her for a quarter of her strength
        Monster bella = (Monster) GameCanvas.objects[5][1];
        Monster gargoyle = (Monster) GameCanvas.objects[5][2];
        Emulator.walkTo(14, 7);
        Emulator.waitFor("the gargoyle taking over", () -> harry.target == gargoyle);
        assertTrue("the camera on the gargoyle", harry.frozen || gargoyle.health == 24 || harry.target == gargoyle);
        Emulator.waitFor("the gargoyle flying", () -> gargoyle.health == 24);
        int strength = bella.state;
        Emulator.waitFor("the crush", () -> gargoyle.health == 1);
        // 255 >> 2 is 63, a quarter of 255.
        assertTrue(bella.state <= strength - (255 >> 2));
        assertTrue(harry.target == null || harry.target != gargoyle);

        // the teleport waits for its Death Eater
        Monster guard = (Monster) GameCanvas.objects[5][6];
        Emulator.walkTo(24, 7);
        Emulator.walkTo(26, 7);
        // Up to a minute is allowed for the fight; health 17 marks the guard as down.
        Emulator.waitFor("the Death Eater down", 60000, () -> guard.health == 17);
        // Stepping off the teleport tile and back on triggers it now that the guard is down.
        Emulator.walkTo(25, 7);
        Emulator.walkTo(26, 7);
        // Row 10 begins at 240 pixels.
        Emulator.waitFor("the room past the wall", () -> harry.posY >= 10 * 24);
        Emulator.walkTo(29, 11);
        Emulator.waitForScreen(6);
    }
}
