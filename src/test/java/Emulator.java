import java.io.File;
import java.io.PrintWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

/**
 * Runs HPMIDlet in MicroEmulator's headless host, in the test's JVM (system class loader, so that
 * the test sees the game's statics), and drives it with the device's key codes.
 */
public final class Emulator {

    /**
     * Negative device codes for the arrows, fire and soft keys. Digits are sent as their
     * characters, so '0' is 48.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with the JAD attributes given as "Name: value" lines. */
    public static void start(String... attributes) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        // The JAD is only needed while this JVM runs.
        jad.deleteOnExit();
        PrintWriter out = new PrintWriter(jad, "UTF-8");
        out.println("MIDlet-1: Harry Potter,,HPMIDlet");
        out.println("MIDlet-Name: Harry Potter");
        out.println("MIDlet-Vendor: EA Mobile");
        out.println("MIDlet-Version: 1.0.0");
        for (String attribute : attributes) {
            out.println(attribute);
        }
        out.close();
        // The system class loader lets the test read and set the game's statics directly.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "HPMIDlet"});
        // The game must exist before any key is sent.
        waitFor("the canvas", () -> HPMIDlet.game != null);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        waitFor(what, 30000, condition);
    }

    public static void waitFor(String what, int millis, Condition condition) throws InterruptedException {
        // The condition is checked before the clock, so a condition that already holds returns at
        // once. The timeout message names the screen to show where it stuck.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenState + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the screen, then for a frame more so that the next key reaches that screen. */
    public static void waitForScreen(int screen) throws InterruptedException {
        waitFor("screen " + screen, () -> GameCanvas.screenState == screen);
        frames(2);
    }

    public static void frames(int count) throws InterruptedException {
        // Counts game frames, not time, so slow hosts still wait long enough.
        int end = GameCanvas.frameCounter + count;
        waitFor(count + " frames", () -> GameCanvas.frameCounter >= end);
    }

    /** Holds the key for two frames: menus take it once and clear it. */
    public static void press(int key) throws InterruptedException {
        // A 140 ms hold, then two frames so the key has been handled.
        hold(key, 140);
    }

    public static void hold(int key, int millis) throws InterruptedException {
        pressLast(key, millis);
        frames(2);
    }

    /** A key after which the game may end: no frames are awaited. */
    public static void pressLast(int key, int millis) throws InterruptedException {
        // Calls keyPressed from the test thread, not the display's event thread.
        HPMIDlet.game.keyPressed(key);
        Thread.sleep(millis);
        HPMIDlet.game.keyReleased(key);
    }

    /** The logos stay three seconds each; the language menu follows. */
    public static void passLogos() throws InterruptedException {
        waitForScreen(18);
        // Puts the logo's time at its three seconds so the next frame moves on without waiting.
        GameCanvas.screenTime = 3000;
        waitForScreen(21);
        GameCanvas.screenTime = 3000;
        waitForScreen(19);
    }

    /** From the start to the main menu, in the preselected language. */
    public static void toMainMenu() throws InterruptedException {
        passLogos();
        press(FIRE);
        waitForScreen(13);
    }

    /** Moves the selection to the item showing the string and takes it. */
    public static void choose(int stringId) throws InterruptedException {
        select(stringId);
        press(FIRE);
    }

    public static void select(int stringId) throws InterruptedException {
        int index = -1;
        // Entry 0 is not an item, so selection indices start at 1. If the string appears twice,
        // the last item wins.
        for (int i = 1; i < GameCanvas.currentMenu.length; i++) {
            if (GameCanvas.currentMenu[i] == stringId) {
                index = i;
            }
        }
        if (index == -1) {
            throw new AssertionError("no item " + stringId + " in the menu");
        }
        // Relies on DOWN moving the selection one item at a time.
        while (GameCanvas.menuSelection != index) {
            press(DOWN);
        }
    }

    /** Main menu, new game, story pages skipped: level 1 in play. */
    public static void startLevelOne() throws InterruptedException {
        choose(11);
        waitForScreen(5);
        // SOFT_RIGHT skips the story pages.
        press(SOFT_RIGHT);
        waitForLevel();
    }

    /** Reads the dialogue that opens level 1 to its end. */
    public static void readDialogue() throws InterruptedException {
        waitForScreen(10);
        // One fire per line of dialogue.
        while (GameCanvas.screenState == 10) {
            press(FIRE);
        }
        waitForScreen(2);
    }

    /** The level is loaded: in play, or in the dialogue that opens it. */
    public static void waitForLevel() throws InterruptedException {
        waitFor("the level", () -> GameCanvas.player != null && (GameCanvas.screenState == 2 || GameCanvas.screenState == 10));
        frames(2);
    }

    /** Level index 0..6 from the main menu's level list, the story pages skipped; all levels reached. */
    public static void toLevel(int index) throws InterruptedException {
        passLogos();
        // Set before the main menu opens, so the level list holds all seven levels.
        GameCanvas.maxLevelReached = 6;
        press(FIRE);
        waitForScreen(13);
        choose(12);
        // Item index + 1, since entry 0 of the menu is not an item.
        while (GameCanvas.menuSelection != index + 1) {
            press(DOWN);
        }
        press(FIRE);
        // Screen 5, the story pages, comes first for some levels only.
        waitFor("the level", () -> GameCanvas.screenState == 5 || GameCanvas.screenState == 2);
        if (GameCanvas.screenState == 5) {
            frames(2);
            press(SOFT_RIGHT);
        }
        waitForLevel();
    }

    /** Walks with the arrow keys to the tile, as far as walls let it; lines of dialogue on the way are read on. */
    public static void walkTo(int col, int row) throws InterruptedException {
        // Tiles are 24 px. The target is x + 12 and y + 6 within the tile, so (8, 6) is (204,
        // 150).
        walk(GameCanvas.player, col * 24 + 12, row * 24 + 6, true);
    }

    /** Steers the owl to the tile; a dialogue on the way ends the flight. */
    public static void flyTo(int col, int row) throws InterruptedException {
        walk(GameCanvas.player.mover, col * 24 + 12, row * 24 + 6, false);
    }

    private static void walk(Sprite who, int x, int y, boolean readOn) throws InterruptedException {
        int still = 0;
        // Stops after 150 steps, after 8 steps without moving (a wall), on leaving play, or once
        // within 6 px on both axes.
        for (int step = 0; step < 150 && (GameCanvas.screenState == 2 || readOn && GameCanvas.screenState == 10) && still < 8
                && (Math.abs(x - who.posX) > 6 || Math.abs(y - who.posY) > 6); step++) {
            if (GameCanvas.screenState == 10) {
                press(FIRE);
                continue;
            }
            int dx = x - who.posX;
            int dy = y - who.posY;
            // Corrects x before y, so the path is L-shaped.
            int key = Math.abs(dx) > 6 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            int fromX = who.posX;
            int fromY = who.posY;
            // Holds 10 ms per pixel of the larger distance, kept within 70..300 ms. 20 px holds
            // 200 ms; 3 px holds 70 ms.
            pressLast(key, Math.min(300, Math.max(70, 10 * Math.max(Math.abs(dx), Math.abs(dy)))));
            frames(1);
            still = fromX == who.posX && fromY == who.posY ? still + 1 : 0;
        }
    }

    /**
     * Plays the wand game for at most the given time: answers menus and hint pages with fire, and
     * presses fire whenever the wand has just come onto a star.
     */
    public static void hitStars(int millis, Condition done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.holds() && System.currentTimeMillis() < end) {
            if (GameCanvas.showingMessage || GameCanvas.screenState == 22 || GameCanvas.screenState == 10) {
                press(FIRE);
            } else if (Creature.aimDirection != 0 && Creature.changedDir) {
                // A short press, so one star takes one fire.
                pressLast(FIRE, 30);
                frames(2);
            } else {
                Thread.sleep(5);
            }
        }
    }

    /** Types a code in the pause menu and resumes. */
    public static void typeCode(String code) throws InterruptedException {
        press(SOFT_LEFT);
        waitForScreen(14);
        for (int i = 0; i < code.length(); i++) {
            press(code.charAt(i));
        }
        // Some codes leave the pause menu themselves; only if it is still open is item 92 taken to
        // resume.
        if (GameCanvas.screenState == 14) {
            choose(92);
            waitForScreen(2);
        }
    }

    /** What the canvas shows now: painted in the display's event thread, between the game's own paints. */
    public static int[] screen() throws InterruptedException {
        // 208 x 208, the size the tests index pixels by.
        Image image = Image.createImage(208, 208);
        boolean[] painted = new boolean[1];
        // Painting in the event thread keeps it from overlapping the game's own paints.
        Display.getDisplay(HPMIDlet.instance).callSerially(() -> {
            HPMIDlet.game.paint(image.getGraphics());
            painted[0] = true;
        });
        waitFor("the paint", () -> painted[0]);
        int[] pixels = new int[208 * 208];
        image.getRGB(pixels, 0, 208, 0, 0, 208, 208);
        return pixels;
    }

    public static void assertScreen(int expected) {
        assertEquals("screen", expected, GameCanvas.screenState);
    }
}
