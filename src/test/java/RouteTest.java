/*
 * Checks scripted movement on level index 2. Umbridge turns through the four points of her route,
 * waiting at least 600 ms between turns. The cut-scene camera reaches the lowest scroll the map
 * allows. The ghost, hidden until the scene, waits at its second point before going on.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RouteTest {

    @Test
    public void cutSceneCameraAndMonstersOnTheirRoutes() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(2);
        Monster umbridge = (Monster) GameCanvas.objects[5][1];
        Path turns = umbridge.route;
        assertEquals(4, turns.count);

        // Umbridge stands, facing each way of her route for its time
        int[] seen = new int[4];
        // These are one-element arrays so that the lambda below can update them, since a lambda
        // may only read effectively final locals.
        long[] since = new long[1];
        int[] last = {umbridge.defaultDir};
        Emulator.waitFor("two rounds of turns", () -> {
            if (umbridge.defaultDir != last[0]) {
                long now = System.currentTimeMillis();
                if (since[0] > 0) {
                    assertTrue("waited at the point", now - since[0] >= 600);
                }
                since[0] = now;
                last[0] = umbridge.defaultDir;
                // Each turn counts against the route point she stands at. Five turns in all end
                // the wait, and the assertion after it requires every point to have one.
                seen[umbridge.pathIndex]++;
            }
            return seen[0] + seen[1] + seen[2] + seen[3] >= 5;
        });
        assertEquals(umbridge.posX, 9 * 24 + 12);
        assertTrue(seen[0] > 0 && seen[1] > 0 && seen[2] > 0 && seen[3] > 0);

        // the camera flies over the hall, down to the last point
        Monster ghost = (Monster) GameCanvas.objects[5][0];
        assertEquals("hidden until the scene", 1, ghost.health);
        Emulator.walkTo(4, 5);
        GameEvent scene = (GameEvent) GameCanvas.objects[2][0];
        int[] lowest = {0};
        Emulator.waitFor("the end of the scene", () -> {
            lowest[0] = Math.max(lowest[0], GameCanvas.cameraY);
            return scene.health == 2;
        });
        // 12 * 24 - 208 = 80 is twelve 24-pixel rows less the 208-pixel view.
        assertEquals("the last point, as far as the map lets", 12 * 24 - 208, lowest[0]);

        // the ghost walks its path and stands at each point as its route says
        Emulator.waitFor("the ghost at its second point", () -> ghost.pathIndex == 1 && ghost.posX == 20 * 24 + 12);
        Emulator.waitFor("it to face the route's way", () -> ghost.defaultDir == 1);
        long arrived = System.currentTimeMillis();
        Emulator.waitFor("it to go on", () -> ghost.pathIndex == 2);
        // Timing starts only once she faces direction 1, so the 700 ms counts the wait at the
        // point and not the walk to it.
        assertTrue("waited " + (System.currentTimeMillis() - arrived), System.currentTimeMillis() - arrived >= 700);
    }
}
