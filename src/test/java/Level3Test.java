import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Camera bounds, the gate that a good rhythm lifts, and a door that opens by itself. */
public class Level3Test {

    @Test
    public void cameraBoundsHitGameAndAnimatedDoor() throws Exception {
        // The cut-scene at (4, 5) has to end before the hall is entered, or the camera clamps
        // would still belong to the scene.
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(2);
        Creature harry = GameCanvas.player;
        Emulator.walkTo(4, 5);
        Emulator.waitFor("the end of the cut-scene", () -> GameCanvas.objects[2][0].health == 2);

        // entering the hall keeps the camera in it; the next room lets it go
        Emulator.walkTo(12, 5);
        // Clamps are tile columns times 24 pixels: the hall spans 264 to 576.
        assertEquals(11 * 24, GameCanvas.clampX1);
        assertEquals(24 * 24, GameCanvas.clampX2);
        Emulator.walkTo(12, 9);
        Emulator.walkTo(23, 10);
        Emulator.walkTo(24, 10);
        // Past column 24 the clamp widens to the whole 36 columns, 0 to 864 pixels.
        assertEquals(0, GameCanvas.clampX1);
        assertEquals(36 * 24, GameCanvas.clampX2);

        // the hit game: six good hits lift the gate, each 8 pixels
        Guard gate = (Guard) GameCanvas.objects[8][0];
        GameEvent game = (GameEvent) GameCanvas.objects[2][3];
        Emulator.walkTo(25, 5);
        Emulator.walkTo(26, 5);
        Emulator.waitFor("the game", () -> game.phase == 220);
        assertTrue(GameCanvas.overlayHidden);
        // the star's first stretch runs from the route's point 0 (43, 0) towards point 1 (35, 14)
        int off = 0;
        boolean seen = false;
        long end = System.currentTimeMillis() + 5000;
        while (Creature.routeStep <= 0 && System.currentTimeMillis() < end) {
            int step = Creature.routeStep;
            int distance = Math.abs(Creature.bodyX - 43) + Math.abs(Creature.bodyY);
            // A sample counts only when routeStep read 0 before and after it and the previous pass
            // also saw 0, so a position read while the route moves on is not measured.
            if (seen && step == 0 && Creature.routeStep == 0) {
                off = Math.max(off, distance);
            }
            seen = step == 0;
            Thread.sleep(1);
        }
        assertTrue("off the route by " + off, off < 30);
        Emulator.hitStars(15000, () -> game.health == 2);
        assertEquals(6, game.hits);
        // Six hits of 8 pixels each: 6 * -8 = -48.
        assertEquals(-48, gate.offsets[1]);
        assertTrue(!GameCanvas.overlayHidden);

        // the door plays its animation, alone, then the wall gives way and Harry walks through
        Emulator.walkTo(29, 5);
        GameEvent door = (GameEvent) GameCanvas.objects[2][4];
        HPMIDlet.game.keyPressed(Emulator.RIGHT);
        Emulator.waitFor("the door's animation", () -> door.health == 1);
        HPMIDlet.game.keyReleased(Emulator.RIGHT);
        // The door's map position minus the scroll origin gives its screen pixel.
        int x = door.param - GameCanvas.scrollOriginX;
        int y = door.mode - GameCanvas.scrollOriginY;
        int[] screen = Emulator.screen();
        int indicator = 0;
        // Rows y - 48 to y + 48, clamped to rows 0 to 208, 208 pixels to a row; only pixels within
        // 48 columns of the door are counted.
        for (int i = Math.max(0, y - 48) * 208; i < Math.min(208, y + 48) * 208; i++) {
            indicator += Math.abs(i % 208 - x) < 48 && (screen[i] & 0xFFFFFF) == 0xF0F0A0 ? 1 : 0;
        }
        assertEquals("sprites drawn over the door", 0, indicator);
        Emulator.waitFor("the door open", () -> door.health == 2);
        Emulator.walkTo(33, 5);
        // The centre of column 33 is 33 * 24 + 12 = 804, with 6 pixels of slack.
        assertEquals(33 * 24 + 12, harry.posX, 6);
    }
}
