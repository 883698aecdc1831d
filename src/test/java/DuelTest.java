import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A duel on the medium setting, then the cut-scene with its duel on the easy one. */
public class DuelTest {

    /**
     * One sticky flag per listener kind 64..66. The lists can fill and empty between two checks by
     * the test.
     */
    private static final boolean[] seen = new boolean[3];

    private static void watch() {
        // Polls every 5 ms, so a list that is briefly non-empty is still caught.
        Thread watcher = new Thread(() -> {
            while (true) {
                if (GameCanvas.listeners != null) {
                    for (int kind = 64; kind <= 66; kind++) {
                        Vector v = (Vector) GameCanvas.listeners.get(new Integer(kind));
                        seen[kind - 64] |= v != null && !v.isEmpty();
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so the endless loop does not keep the JVM alive after the test.
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Plays the duel's rounds: until two spells have met, charges the spell to one hit short, waits
     * until the opponent is one step from casting, then lands the last hit, which may make it cast
     * too, so that both spells fly at once; after that, lands every hit.
     */
    private static void duel(Emulator.Condition done) throws InterruptedException {
        // Gives up silently after 120 seconds. The caller's assertions then report what was not
        // reached.
        long end = System.currentTimeMillis() + 120000;
        Creature ron = GameCanvas.player;
        while (!done.holds() && System.currentTimeMillis() < end) {
            // Messages and screens 22 and 10 take fire.
            if (GameCanvas.showingMessage || GameCanvas.screenState == 22 || GameCanvas.screenState == 10) {
                Emulator.press(Emulator.FIRE);
            } else if (ron.health == 16 && Creature.aimDirection != 0 && Creature.changedDir && (seen[2]
                    || ron.hitsLanded < ron.hitsNeeded - 2
                    || ron.hitsLanded == ron.hitsNeeded - 2 && Creature.pendingChoice == 1
                    || ron.hitsLanded == ron.hitsNeeded - 1 && (ron.companion.timer == 7 || ron.companion.health != 1))) {
                // Fires only on the frame the aim direction has just changed. Before the spells
                // first meet (seen[2] still false), hits stop one short at hitsNeeded - 2 unless
                // pendingChoice is 1. The last hit waits for the companion's timer to be 7 or its
                // health to leave 1. A 30 ms press makes one star take one hit.
                Emulator.pressLast(Emulator.FIRE, 30);
                // Two frames pass before the next look, so the same change is not hit twice.
                Emulator.frames(2);
            } else {
                Thread.sleep(5);
            }
        }
    }

    @Test
    public void duelsAreWon() throws Exception {
        Emulator.start("Force-Locale: en");
        Emulator.toLevel(3);
        Creature ron = GameCanvas.player;
        watch();
        // Ron is made invulnerable so that rounds can be tried until two spells meet
        Emulator.typeCode("7296");
        Emulator.walkTo(5, 6);
        // The duel opens with a message and a menu of spells.
        Emulator.waitFor("the duel menu", () -> GameCanvas.showingMessage);
        assertTrue(GameCanvas.inDialog);
        assertTrue(GameCanvas.currentConfig == GameCanvas.mediumConfig);
        assertArrayEquals("four spells", new int[] {60, 61, 62, 63, 64}, GameCanvas.currentMenu);
        Actor opponent = ron.companion;
        assertEquals(100, opponent.state);
        assertEquals(100, ron.state);
        assertTrue("Ron's sheet on map type 3", ron.frames == GameCanvas.ronSprites);
        int[] screen = Emulator.screen();
        // Pixel (60, 10) of the 208-wide screen is at index 10 * 208 + 60. The alpha byte is
        // masked off.
        assertEquals("Ron's health bar", 0x00C515, screen[10 * 208 + 60] & 0xFFFFFF);
        assertEquals("the opponent's", 0x00C515, screen[48 * 208 + 60] & 0xFFFFFF);

        Emulator.choose(64);
        // the first duel explains itself on three pages
        Emulator.waitForScreen(22);
        assertEquals(51, GameCanvas.pageState);
        Emulator.press(Emulator.FIRE);
        // One fire per page, three pages.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2);
        assertEquals(3, ron.targetIndex);
        assertEquals("the last spell of the medium setting", 1, ron.attackType);
        assertEquals("its power", 50, GameCanvas.messageValue);
        assertTrue("a count-down before the wand game", GameCanvas.freezeTimer > 0);
        boolean fromSequence = false;
        for (int spell : GameCanvas.mediumConfig.sequence) {
            fromSequence |= spell == opponent.spellKind;
        }
        assertTrue("the opponent casts from its sequence", fromSequence);

        GameEvent duel = (GameEvent) GameCanvas.objects[2][1];
        // Rounds go on until the duel event reaches 2, or until screen 7 ends the run.
        duel(() -> duel.health == 2 || GameCanvas.screenState == 7);
        assertEquals(2, duel.health);
        assertTrue(opponent.state <= 0);
        assertTrue("spells flew", seen[0]);
        assertTrue("and burst", seen[1]);
        // the duel's end lets Ron walk on
        Emulator.waitFor("Ron walking on", () -> ron.posX == 8 * 24 + 12 && ron.health == 0);

        // the cut-scene: soldiers, a duel with the ghost on the easy setting, Umbridge
        Emulator.walkTo(13, 6);
        // The wand game runs for up to 60 seconds, until the next message.
        Emulator.hitStars(60000, () -> GameCanvas.showingMessage);
        assertTrue(GameCanvas.currentConfig == GameCanvas.easyConfig);
        assertArrayEquals("two spells", new int[] {60, 61, 62}, GameCanvas.currentMenu);
        GameEvent scene = (GameEvent) GameCanvas.objects[2][2];
        duel(() -> scene.health == 2 || GameCanvas.screenState == 7);
        assertEquals(2, scene.health);
        assertEquals(0, ron.health);
        assertEquals(2, GameCanvas.screenState);
        assertTrue("bubbles spread where two spells met", seen[2]);
    }
}
