import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Camera bounds, the gate that a good rhythm lifts, and a door that opens by itself. */
public class Level3Test {

    @Test
    public void cameraBoundsHitGameAndAnimatedDoor() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(2);
        Creature harry = GameCanvas.player;
        Emulator.walkTo(4, 5);
        Emulator.waitFor("the end of the cut-scene", () -> GameCanvas.objects[2][0].health == 2);

        // entering the hall keeps the camera in it; the next room lets it go
        Emulator.walkTo(12, 5);
        assertEquals(11 * 24, GameCanvas.clampX1);
        assertEquals(24 * 24, GameCanvas.clampX2);
        Emulator.walkTo(12, 9);
        Emulator.walkTo(23, 10);
        Emulator.walkTo(24, 10);
        assertEquals(0, GameCanvas.clampX1);
        assertEquals(36 * 24, GameCanvas.clampX2);

        // the hit game: six good hits lift the gate, each 8 pixels
        Guard gate = (Guard) GameCanvas.objects[8][0];
        GameEvent game = (GameEvent) GameCanvas.objects[2][3];
        Emulator.walkTo(25, 5);
        Emulator.walkTo(26, 5);
        Emulator.waitFor("the game", () -> game.phase == 220);
        assertTrue(GameCanvas.overlayHidden);
        Emulator.hitStars(15000, () -> game.health == 2);
        assertEquals(6, game.hits);
        assertEquals(-48, gate.offsets[1]);
        assertTrue(!GameCanvas.overlayHidden);

        // the door plays its animation, then the wall gives way and Harry walks through
        Emulator.walkTo(30, 5);
        GameEvent door = (GameEvent) GameCanvas.objects[2][4];
        Emulator.waitFor("the door open", () -> door.health == 2);
        Emulator.walkTo(33, 5);
        assertEquals(33 * 24 + 12, harry.posX, 6);
    }
}
