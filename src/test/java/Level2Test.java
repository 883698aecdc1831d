import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The owl, the cloak, a switch that opens a teleport, and a door. */
public class Level2Test {

    @Test
    public void owlCloakSwitchTeleportAndDoor() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(1);
        Creature harry = GameCanvas.player;

        // the owl flies in from its point; Harry steers it and the camera follows it
        Emulator.waitFor("the owl in Harry's hands", () -> harry.health == 26);
        assertTrue(harry.holdMode);
        Emulator.flyTo(9, 5);
        // Within 6 px, the tolerance walk stops at. Harry himself stays at column 3.
        assertEquals(9 * 24 + 12, harry.mover.posX, 6);
        assertEquals(3 * 24 + 12, harry.posX);
        // The camera centres the owl: its x minus half of the 208 px screen.
        Emulator.waitFor("the camera on the owl", () -> GameCanvas.cameraX == harry.mover.posX - 104);
        // at the spot of the message the screen fades, the script plays and the owl goes home
        Emulator.flyTo(19, 8);
        Emulator.waitForScreen(10);
        assertEquals(3, GameCanvas.spellIndex);
        assertEquals(208, GameCanvas.fadeTarget);
        while (GameCanvas.screenState == 10) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("Harry back", () -> harry.health == 0);
        assertFalse(harry.holdMode);

        // after that, 0 calls the owl on this map, and 0 sends it back
        Emulator.waitFor("the fade", () -> GameCanvas.fadeLevel == 0);
        Emulator.press('0');
        Emulator.waitFor("the owl", () -> harry.health == 26);
        Emulator.press('0');
        Emulator.waitFor("Harry back", () -> harry.health == 0);

        // the switch opens the teleport for a while
        GameEvent port = (GameEvent) GameCanvas.objects[2][3];
        // 2 while the teleport is shut, 0 once the switch opens it.
        assertEquals(2, port.health);
        Emulator.walkTo(8, 5);
        Emulator.walkTo(12, 9);
        Emulator.walkTo(15, 10);
        Emulator.waitFor("the teleport open", () -> port.health == 0);
        Emulator.walkTo(19, 9);
        Emulator.walkTo(19, 1);
        // Past x = 528, the left edge of column 22.
        Emulator.waitFor("Harry past the wall", () -> harry.posX > 22 * 24);

        // the door back: the wall stops Harry until fire opens it; it closes after five seconds
        Emulator.walkTo(22, 5);
        Emulator.hold(Emulator.LEFT, 400);
        // The closed door stops Harry at 537, 3 px left of the tile's centre.
        assertEquals(22 * 24 + 9, harry.posX);
        GameEvent door = (GameEvent) GameCanvas.objects[2][5];
        Emulator.press(Emulator.FIRE);
        // The door event reads 1 while open. It goes back to 0 once closed, five seconds later.
        Emulator.waitFor("the door open", () -> door.health == 1);
        Emulator.walkTo(20, 5);
        assertEquals(20 * 24 + 12, harry.posX, 6);
        Emulator.walkTo(23, 5);
        Emulator.waitFor("the door closed", () -> door.health == 0);
        Emulator.hold(Emulator.LEFT, 600);
        assertEquals(22 * 24 + 9, harry.posX);

        // the cloak: fire makes Harry invisible and visible again
        Emulator.walkTo(23, 8);
        // On failure, the message shows Harry's position, the health of event 2 and the screen.
        assertTrue(harry.posX + "," + harry.posY + " " + GameCanvas.objects[2][2].health + " " + GameCanvas.screenState, harry.toggleRequested);
        Emulator.press(Emulator.FIRE);
        assertTrue(harry.hidden);
        Emulator.press(Emulator.FIRE);
        assertFalse(harry.hidden);

    }
}
