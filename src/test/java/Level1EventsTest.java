import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dialogue, camera pan, pickups, a guard's beat, a cat's round and a walk with a script. */
public class Level1EventsTest {

    @Test
    public void eventsAndObjectsOfLevelOne() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toMainMenu();
        Emulator.startLevelOne();
        Emulator.waitForScreen(10);
        // Bits 16..23 are masked off. The rest must be 0x01 in the top byte and 300 in the low 16
        // bits.
        assertEquals("Hermione speaks one line", 0x01000000 | 300, Constants.codes[0] & 0xFF00FFFF);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);

        // the pan shows the guard's beat and plays script 1, then gives the player back
        Emulator.hold(Emulator.RIGHT, 800);
        GameEvent pan = (GameEvent) GameCanvas.objects[2][1];
        assertEquals(1, pan.health);
        assertTrue(GameCanvas.player.frozen);
        Emulator.waitForScreen(10);
        assertEquals(1, GameCanvas.spellIndex);
        // The camera's left edge sits half the 208 px screen before tile column 15: 360 - 104 =
        // 256.
        assertEquals(15 * 24 - 104, GameCanvas.cameraX);
        while (GameCanvas.screenState == 10) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("the end of the pan", () -> pan.health == 2);
        assertFalse(GameCanvas.player.frozen);

        // the guard walks its beat
        Monster guard = (Monster) GameCanvas.objects[5][0];
        // Each position is row * 24 + 6: the top of the beat is row 1 (30) and the bottom is row 4
        // (102).
        Emulator.waitFor("the guard at the top of its beat", () -> guard.posY == 1 * 24 + 6);
        Emulator.waitFor("the guard at the bottom", () -> guard.posY == 4 * 24 + 6);
        assertEquals(15 * 24 + 12, guard.posX);

        // two things to throw, and a potion
        Emulator.walkTo(8, 6);
        // Tile (8, 6) gives two things to throw.
        assertEquals(2, GameCanvas.player.secondaryCount);
        Emulator.walkTo(9, 8);
        assertEquals(1, GameCanvas.stats[14]);

        // the cat goes round its path once Harry is near
        PathWalker cat = (PathWalker) GameCanvas.objects[6][0];
        int catX = cat.posX;
        Emulator.waitFor("the cat to move", () -> Math.abs(cat.posX - catX) > 30);
        // The cat's path runs along rows 8 and 9 and down column 26.
        assertTrue(cat.posX + "," + cat.posY, cat.posY == 8 * 24 + 6 || cat.posY == 9 * 24 + 6 || cat.posX == 26 * 24 + 12);

        // a whole script from the table as Harry passes
        Emulator.hold(Emulator.RIGHT, 500);
        Emulator.waitForScreen(10);
        assertEquals(5, GameCanvas.spellIndex);
        // Script 5 has two lines, one fire each.
        assertEquals(2, Constants.sizes[5]);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.spellLine);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);

        // a script, then Harry walks on by himself
        Emulator.walkTo(21, 8);
        Emulator.hold(Emulator.RIGHT, 300);
        Emulator.waitForScreen(10);
        assertEquals(2, GameCanvas.spellIndex);
        while (GameCanvas.screenState == 10) {
            Emulator.press(Emulator.FIRE);
        }
        // Health returns to 0 when the scripted walk ends.
        Emulator.waitFor("the walk", () -> GameCanvas.player.posX == 25 * 24 + 12 && GameCanvas.player.health == 0);
        assertEquals(6 * 24 + 6, GameCanvas.player.posY);

        // a walk to where Harry already stands ends at once
        Creature harry = GameCanvas.player;
        // A target at the current position must end the walk without moving.
        harry.setMoveTarget(harry.posX, harry.posY);
        Emulator.waitFor("the walk in place", () -> harry.health == 0);
    }
}
