/*
 * Runs the whole game from one full-screen canvas. A game thread started in the constructor calls
 * updateGame and then repaints about every 66 ms, and both sides switch on the shared static
 * screenState, which setScreen changes together with soft keys, music and key state. Assets load
 * one step per frame on the loading screen, strings come from a per-language offset table, and
 * levels are parsed from binary resources into the objects layers that updateGameplay and
 * drawObjects walk each frame. Key presses are folded into the keysHeld bit mask by keyToFlag, and
 * handlers test masks with isKeyHeld and usually clear them so one press acts once. The playfield
 * is drawn through a 208 by 208 wrap-around buffer: camera moves queue only newly exposed stripes,
 * which the next paint renders from the tile map before the buffer is drawn to the screen in up to
 * four pieces. Settings and a per-level snapshot are kept in two records of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, Tables, Constants {

    /**
     * Gets its image in loading step 1 and its frame data in step 15; drawTile draws every map
     * tile through it.
     */
    public static Animation tilesetSprite;
    /**
     * Current screen for both updateGame and paint; change it through setScreen so soft keys,
     * music and keys are reset with it. Values handled here: 0 loading, 2 play, 3 level load, 5
     * level intro pages, 6 after all monsters fall on map type 5, 7 after the player's state drops
     * to zero, 8 camera reset, 10 dialogue line, 13 main menu, 14 pause menu, 16 and 17 text
     * pages, 18 and 21 logos, 19 language list, 20 more-games page, 22 tutorial.
     */
    public static int screenState;
    /**
     * Counts updates; drawStatusPanel uses it modulo 6 to make the damage preview blink.
     */
    public static int frameCounter;
    /**
     * Bytes 0, 1 and 2 of the settings record hold musicEnabled, vibrationEnabled and sfxEnabled,
     * restored by saveGame(true) at start-up.
     */
    public static boolean musicEnabled = true;
    /**
     * Besides its menu toggle, this flag decides whether dialogue lines whose text begins with '_'
     * are shown, and whether the tutorial runs before the first duel.
     */
    public static boolean sfxEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Byte 6 of the settings record; once set, the duel menu starts the challenge directly instead
     * of opening tutorial screen 22.
     */
    public static boolean storyShown = false;
    public static boolean hintShown = false;
    public static boolean secondHintShown = false;
    public static boolean thirdHintShown = false;
    public static boolean savedFlag2 = false;
    /**
     * Level index 0 to 6; updateGame case 3 loads /level(level+1).bin and setScreen(5) picks the
     * intro text from musicIds[level].
     */
    public static byte level;
    /**
     * Redrawn from randomInRange(0, 1024) on every play update and play paint.
     */
    public static int randomTick;
    /**
     * -1 means no update has run yet, so the first delta is 0 instead of the whole uptime.
     */
    public static long frameTime = -1L;
    /**
     * Milliseconds spent on the current screen, reset by setScreen; the logo screens leave after
     * 3000.
     */
    public static long screenTime;
    /**
     * Screen that updateGame returns to from screen 10 when the line ends; the cast methods set it
     * to 2.
     */
    public static int spellReturnScreen;
    /**
     * The active MIDI Player, or null when no music plays.
     */
    public static Player midiManager;
    /**
     * Index in this array is the track number passed to playMusic.
     */
    public static String[] midiFiles = {"/mainmenu.mid", "/victory.mid", "/defeat.mid", "/good.mid"};
    /**
     * MIDI files kept in memory from loading step 12, so playMusic can build a Player from bytes.
     */
    public static byte[][] musicData;
    /**
     * Track number of midiManager, or -1 when none is loaded.
     */
    public static int currentTrack = -1;
    /**
     * Its top byte is the face frame drawn by the HUD (portraitFrame >> 24).
     */
    public static int portraitFrame;
    /**
     * The last four digits typed on the pause menu, as a decimal number.
     */
    public static int cheatCode = 0;
    /**
     * String id n occupies stringData from stringOffsets[n] up to stringOffsets[n + 1]; the last
     * entry is the total length.
     */
    public static short[] stringOffsets;
    /**
     * Next loading step; loading is done when it reaches 16.
     */
    public static int loadStep = 0;
    public static boolean loadDone = false;
    /**
     * Staging area for readResource; a resource must be smaller than this to be read whole.
     */
    public static byte[] readBuffer = new byte[5120];
    /**
     * The MIDlet-Version attribute, substituted for the % of the about text.
     */
    public static String appVersion = "";
    public static Animation fontSprite;
    /**
     * fontImage1 is the normal font image; drawMenu switches fontSprite to fontImage2 for
     * unselected rows and back afterwards.
     */
    public static Image fontImage1;
    public static Image fontImage2;
    public static Animation spritesSprite;
    public static Image menuImage;
    /**
     * Per-language title graphic loaded by loadStrings and drawn on the page backgrounds.
     */
    public static Animation localeSprite;
    public static Animation owlSprite;
    public static Random random = new Random();
    /**
     * Shared animation arrays handed to objects by getSpriteGroup; most hold one Animation filled
     * during loading, and several reuse one image.
     */
    public static Animation[] hermioneSprites = new Animation[2];
    public static Animation[] hermione1Sprites = new Animation[1];
    public static Animation[] nevilleSprites = new Animation[1];
    public static Animation[] ronSprites = new Animation[2];
    public static Animation[] ginnySprites = new Animation[1];
    public static Animation[] soldierSprites = new Animation[1];
    public static Animation[] gargoyleSprites = new Animation[1];
    public static Animation[] umbridgeSprites = new Animation[1];
    public static Animation[] snapeSprites = new Animation[1];
    public static Animation[] choLunaSprites = new Animation[1];
    public static Animation[] deathSprites = new Animation[1];
    public static Animation[] bellatrixSprites = new Animation[1];
    public static Animation[] dumbledoreSprites = new Animation[1];
    public static Animation[] voldemortSprites = new Animation[1];
    public static Animation[] siriusSprites = new Animation[1];
    public static Animation[] luciusSprites = new Animation[1];
    public static Animation ingredientSprite;
    public static Animation faceSprite;
    public static Animation hpSprite;
    public static final short[][] boxStats = {{1, 0, -6, -6, 6, 6, 34}, {1, 0, -6, -6, 6, 6, 35}};
    /**
     * Bounds arrays returned by getSpriteParams. In this class entry 0 is the maximum for health
     * bars, entry 1 the type tested by the radar, and entries 2, 4, 6 and 5 the left, right, top
     * and bottom offsets used in view tests.
     */
    public static final short[] defaultStats = {100, 0, -9, 0, 9, 12, -32, 500, 12, 8, 0, 4, 12, 12, 12, 16};
    public static final short[] shortStats = {100, 0, -4, -4, 4, 4};
    public static final short[] ghostStats = {100, 0, -9, 0, 9, 12, -32, 8, 0, 8, 8};
    public static final short[] wandStats = {100, 0, -9, 0, 9, 12, -32, 12, 0, 4, 12};
    public static final short[] wizardStats = {20, 1, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 20, 250, 0, 1, 8, 4, 0, 12,
            13, 8, 4, 4};
    public static final short[] spellStatsA = {20, 8, -9, 0, 9, 15, -40, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0};
    public static final short[] spellStatsB = {20, 0, -9, 0, 9, 15, -40, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0};
    public static final short[] spellStatsC = {20, 7, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 8, 4, 0, 12,
            13, 8, 4, 4};
    public static final short[] spellStatsD = {20, 10, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0};
    public static final short[] spellStatsE = {20, 11, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0};
    public static final short[] spellStatsF = {100, 14, -9, 0, 9, 12, -32, 1000, 10, 1000, 250, 500, 10, 24, 250, 0, 1, 12, 8, 0,
            0, 512, 4, 4, 4};
    public static final short[] spellStatsG = {20, 17, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0};
    public static final short[] spellStatsH = {20, 9, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 2, 2, 2, 2,
            2, 2, 2, 2};
    public static final short[] spellStatsI = {30, 2, -9, 0, 9, 15, -40, 1500, 100, 500, 250, 500, 4000, 250, 250, 0, 1, 4, 4, 0,
            4, 12, 4, 8, 12};
    public static final short[] spellStatsJ = {255, 21, -9, 0, 9, 15, -40, 1000, 10, 1000, 250, 500, 10, 24, 250, 0, 1, 4, 4, 0,
            4, 12, 4, 8, 12};
    /**
     * Menu arrays: slot 0 is a title string id or -1 for none, the other slots are item string
     * ids; ids below -1 index languageNames.
     */
    public static int[] mainMenuItems;
    public static int[] subMenuItems;
    public static int[] optionsMenuItems;
    public static int[] languageMenuItems;
    public static String[] languageNames;
    public static int[] backMenuItems;
    public static int[] soundMenuItems;
    /**
     * The active menu; code compares it by identity with the shared arrays, so it must point at
     * one of them to get their behaviour.
     */
    public static int[] currentMenu;
    /**
     * Selected row, counted from 1 because slot 0 holds the title.
     */
    public static int menuSelection;
    /**
     * String ids of the soft-key labels; -1 hides a label.
     */
    public static int softKeyLeft;
    public static int softKeyRight;
    /**
     * Clearing it ends the run loop, which then saves and destroys the MIDlet.
     */
    public static boolean running;
    public static String[] languageCodes;
    public static Graphics graphics;
    public static Image logoImage;
    /**
     * Pages produced by splitText for the intro and about screens, indexed by pageIndex.
     */
    public static String[] pageTexts;
    public static int pageIndex;
    /**
     * Current tutorial page id for screen 22; starts at 51.
     */
    public static int pageState;
    public static boolean paused;
    /**
     * Bit mask of keys treated as held, one bit per key from keyToFlag.
     */
    public static int keysHeld;
    /**
     * Absolute code of the most recently released key whose bit is still to be cleared; -255 when
     * none.
     */
    public static int lastKey;
    /**
     * Intro text id for each level index; -1 means the level has no intro pages.
     */
    public static int[] musicIds;
    public static InputStream resourceStream;
    /**
     * Screen the pause menu's resume item returns to (2 or 10).
     */
    public static int returnScreen;
    /**
     * Menu to go back to from the sound menu and text pages: 13 for the main menu, 14 for the
     * pause menu.
     */
    public static int returnTo;
    public static byte[][] binImages;
    public static byte[] groupA;
    public static byte[] groupB;
    public static byte[] groupC;
    public static byte[] groupD;
    public static byte[][] groups;
    /**
     * Highest level index the level list offers, capped at 6; any value above 0 adds the continue
     * entry to the main menu.
     */
    public static byte maxLevelReached;
    public static byte savedLevel;
    /**
     * Holds the zero-based row picked in the language list, used as an index into languageCodes;
     * -1 until a language is chosen. Saved as settings byte 4.
     */
    public static byte chosenLevel;
    /**
     * Level snapshot written by writeSaveState and stored as record 2.
     */
    public static byte[] saveBuffer;
    /**
     * Read and write cursor into saveBuffer.
     */
    public static int saveOffset;
    /**
     * Set to emptyConfig after each level load; openDuelMenu compares it with easyConfig and
     * openBattleScreen draws a random index from its sequence.
     */
    public static Timing currentConfig;
    public static final Timing easyConfig;
    public static final Timing mediumConfig;
    public static final Timing hardConfig;
    public static final Timing expertConfig;
    public static final Timing emptyConfig;
    public static int mapCellCount;
    /**
     * When true the dialogue line is drawn over running play on screen 2 and advances only on its
     * timer.
     */
    public static boolean overlayText;
    /**
     * Height in pixels covered by the two fade bars together, moving toward fadeTarget at 208
     * pixels per second.
     */
    public static int fadeLevel;
    public static int fadeTarget;
    /**
     * True during a duel: events freeze, the status panel shows and the camera is held where it
     * was set.
     */
    public static boolean inDialog;
    public static boolean hudHidden;
    public static boolean overlayHidden;
    /**
     * Map size in tiles of 24 by 24 pixels.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * The layer 0 object; null after resetLevelObjects.
     */
    public static Creature player;
    public static Emitter battleScreen;
    /**
     * Milliseconds left of a freeze; while positive, the level clock stops and drawTimer shows the
     * countdown.
     */
    public static int freezeTimer;
    /**
     * Bounding box of the Path2 points read by loadLevel.
     */
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    /**
     * Per-frame list of sortable objects; 40 slots.
     */
    public static Entity[] visibles;
    /**
     * Level objects indexed by the layer number from the level file; updateGameplay, drawObjects
     * and the snapshot code treat layers by these fixed indices.
     */
    public static Entity[][] objects;
    public static int visibleCount;
    /**
     * Per-cell tile index: first the low byte of every cell, then the two high bits of four cells
     * per byte.
     */
    public static byte[] tileData;
    public static int tileSetCount;
    /**
     * Tile-set entries addressed by the cell index; three 8-bit tile ids, collision bits in the
     * top byte and flip bits.
     */
    public static int[] tileIndices;
    /**
     * The type passed to loadLevel, equal to the level index; 5 and 6 switch on the arena rules,
     * camera clamping and bar HUD.
     */
    public static int mapType;
    /**
     * Dynamic objects grouped by kind, each kind a Vector: 64 projectiles, 65 bursts and 66
     * bubbles are updated by updateGameplay.
     */
    public static Hashtable listeners;
    public static int elapsedTime;
    public static int aliveEnemyCount;
    /**
     * True while the duel choice menu is shown over play; play updates stop meanwhile.
     */
    public static boolean showingMessage;
    /**
     * Value of the chosen duel row, 10 + row * 10.
     */
    public static int messageValue;
    /**
     * Set to request the duel menu; updateGame opens it once fades and bursts are over.
     */
    public static boolean duelMenuPending;
    /**
     * Per-level counters, cleared by loadLevel; entry 0 is play time in milliseconds and the
     * others feed drawStatsScreen and computeScore.
     */
    public static final int[] stats;
    /**
     * Asks drawSpellText to redraw the scene once before the new line.
     */
    public static boolean spellRedraw;
    /**
     * Index of the running dialogue script, or -1 when the line is the single entry in
     * Constants.codes[0].
     */
    public static int spellIndex;
    /**
     * Line number within the script, from 0.
     */
    public static int spellLine;
    /**
     * Milliseconds the current line has been shown.
     */
    public static int spellTimer;
    /**
     * Index into Constants.codes of the line on screen; -1 means no dialogue.
     */
    public static int spellEntry;
    /**
     * Auto-advance delay in units of 100 ms; -1 waits for a key.
     */
    public static int spellDelay;
    public static byte[] stringData;
    /**
     * Camera position in 1/64 pixels, so moveCamera can move by fractions of a pixel; cameraX and
     * cameraY are these shifted right by 6.
     */
    public static int camX;
    public static int camY;
    /**
     * Top-left world pixel of the view.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Position moveCamera eases toward; clamped to the clamp rectangle.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * View size in pixels, equal to the 208 by 208 screen.
     */
    public static int camera_w;
    public static int camera_h;
    /**
     * When set, the next moveCamera skips following the player; moveCamera clears it each step.
     */
    public static boolean cameraManual;
    /**
     * Rectangle the camera target is kept inside; map types 5 and 6 also use it as the area where
     * objects update and the radar shows monsters.
     */
    public static int clampX1;
    public static int clampY1;
    public static int clampX2;
    public static int clampY2;
    /**
     * Direction used by focusPlayer to frame the player: 0 and 1 horizontal, 2 and 3 vertical, as
     * returned by getDirection.
     */
    public static int cameraMode;
    /**
     * Buffer pixel that holds the world point scrollOriginX, scrollOriginY, which is the view's
     * top-left; the buffer wraps around at fw and fh.
     */
    public static int scrollX;
    public static int scrollY;
    public static int lastScrollX;
    public static int lastScrollY;
    public static short scrollOriginX;
    public static short scrollOriginY;
    /**
     * Size of the wrap-around buffer in pixels.
     */
    public static int fw;
    public static int fh;
    /**
     * Makes the first play update redraw the whole buffer instead of scrolling it.
     */
    public static boolean firstUpdate;
    /**
     * Number of redraw requests in drawQueue.
     */
    public static int drawCount;
    /**
     * Redraw requests of six ints each: world x, world y, buffer x, buffer y, width, height.
     */
    public static int[] drawQueue;
    /**
     * The wrap-around scroll buffer; also holds the title image while menus are shown.
     */
    public static Image map;

    static {
        // Menu arrays follow the layout described at mainMenuItems; the main menu itself is
        // rebuilt by buildMainMenu.
        subMenuItems = new int[]{-1, 85, 86, 87, 88, 89, 90, 91};
        optionsMenuItems = new int[]{-1, 92, 93, 14, 15, 94};
        languageMenuItems = new int[]{96, 111, 112};
        languageNames = new String[]{"ENGLISH", "FRANCAIS", "ITALIANO", "DEUTSCH", "ESPANOL"};
        // The language list: drawMenu shows -2 to -6 as languageNames[0] to [4].
        backMenuItems = new int[]{-1, -2, -3, -4, -5, -6};
        soundMenuItems = new int[]{-1, 104, 108, 106, 110};
        menuSelection = 1;
        softKeyLeft = -1;
        softKeyRight = -1;
        running = true;
        languageCodes = new String[]{"en", "fr", "it", "de", "es"};
        pageTexts = null;
        pageIndex = 0;
        pageState = 51;
        paused = false;
        keysHeld = 0;
        lastKey = -255;
        // Levels 1 and 6 have no intro, so setScreen(5) sends them straight to loading.
        musicIds = new int[]{99, -1, 100, 101, 102, 103, -1};
        returnScreen = 0;
        returnTo = 0;
        groupA = new byte[]{0, 1, 2, 14};
        groupB = new byte[]{3, 4, 8, 13};
        groupC = new byte[]{5, 6, 11, 12};
        groupD = new byte[]{7, 9, 16, 18};
        groups = new byte[][]{groupA, groupB, groupC, groupD};
        System.currentTimeMillis();
        maxLevelReached = 0;
        savedLevel = -1;
        chosenLevel = -1;
        saveBuffer = new byte[1024];
        saveOffset = 0;
        fadeLevel = 0;
        fadeTarget = 0;
        easyConfig = new Timing(new int[]{6, 7, 6, 7, 7, 6, 6, 7}, new int[]{0, 1, 2, 3, 4}, 60, new int[]{2, 4},
                new int[]{4, 2}, 1000, 40, 4, 30, 2, 30, 3, 40, 0);
        mediumConfig = new Timing(new int[]{0, 1, 1, 0, 1, 0, 0, 1}, new int[]{0, 1, 2, 3, 4}, 60,
                new int[]{2, 4, 0, 1}, new int[]{1, 4, 2, 0}, 1000, 50, 4, 35, 2, 20, 3, 45, 0);
        hardConfig = new Timing(new int[]{3, 1, 3, 1, 1, 3, 1, 3, 3, 1}, new int[]{0, 1, 2, 3, 4}, 60,
                new int[]{2, 4, 0, 1}, new int[]{1, 4, 2, 0}, 1000, 60, 6, 40, 2, 20, 3, 50, 0);
        expertConfig = new Timing(new int[]{8, 4, 8, 8, 4, 8, 4, 4, 8, 8, 4, 8, 4, 4, 8, 8, 4}, new int[]{0, 1, 2, 3, 4},
                60, new int[]{2, 4, 0, 1}, new int[]{1, 4, 2, 0}, 1000, 70, 6, 60, 2, 20, 3, 60, 0);
        // Used after every level load; its sequence is empty.
        emptyConfig = new Timing(new int[0], new int[0], 60, new int[0], new int[0], 0, 0, 0, 0, 0, 0, 0, 0, 0);
        hudHidden = false;
        overlayHidden = false;
        visibles = null;
        elapsedTime = 0;
        showingMessage = false;
        messageValue = 0;
        duelMenuPending = false;
        stats = new int[17];
        spellRedraw = false;
        spellEntry = -1;
        spellDelay = -1;
        cameraTargetX = -1;
        cameraTargetY = -1;
        camera_w = 208;
        camera_h = 208;
        cameraMode = 2;
        scrollOriginX = 600;
        scrollOriginY = 600;
        fw = 208;
        fh = 208;
        firstUpdate = true;
        // Eight requests of six ints, the most one update can queue: two stripes per axis, each
        // split in two at the wrap.
        drawQueue = new int[48];
        map = Image.createImage(208, 208);
    }

    /**
     * Keeps the last four digits typed: each digit shifts cheatCode one decimal place left and %
     * 10000 drops the oldest, so typing 1, 7, 2, 9, 6 leaves 7296. Matching values toggle the
     * player's invulnerable flag, jump to screen 6 or 7, or set maxLevelReached to 6. keyPressed
     * calls this only on screen 14; non-digit keys leave the number unchanged.
     */
    private static void handleCheatKey(int key) {
        int digit;
        if ((digit = key - KEY_NUM0) >= 0 && digit <= 9) {
            cheatCode *= 10;
            cheatCode += digit;
            cheatCode %= 10000;
            if (cheatCode == 7296) {
                player.invulnerable = !player.invulnerable;
            }
            if (cheatCode == 7134) {
                screenState = 6;
            }
            if (cheatCode == 9713) {
                screenState = 7;
            }
            if (cheatCode == 7173) {
                maxLevelReached = 6;
            }
            return;
        }
    }

    /**
     * Reads /strings_<code>.sbin as little-endian shorts: a count, one skipped short and count
     * offsets, followed by the raw string bytes. getString slices ids out with consecutive
     * offsets, so valid ids run from 0 to count - 2. Afterwards localeSprite is replaced with the
     * language's frames and image. IOExceptions are swallowed.
     */
    private static void loadStrings(String s) {
        openResource(new StringBuffer().append("/strings_").append(s).append(".sbin").toString());
        short count;
        stringOffsets = new short[count = readShort()];
        readShort();
        for (int i = 0; i < count; i++) {
            stringOffsets[i] = readShort();
        }
        // The last offset is where the last string ends, so it is the number of bytes to read;
        // count must be at least 1.
        stringData = new byte[stringOffsets[count - 1]];
        try {
            resourceStream.read(stringData);
        } catch (IOException ioexception) {
        }
        closeResource();
        System.gc();
        localeSprite = new Animation();
        localeSprite.load(readResource(new StringBuffer().append("l").append(s).append(".mfa").toString()));
        try {
            localeSprite.image = Image.createImage(new StringBuffer().append("/l").append(s).append(".png").toString());
            return;
        } catch (IOException ioexception) {
            return;
        }
    }

    /**
     * Runs before the first screen: resets frameCounter, restores settings and progress with
     * saveGame(true), builds the font with fontImage1 as its default image and reads the version
     * shown on the about page. Always returns true.
     */
    private static boolean initAssets() {
        frameCounter = 0;
        saveGame(true);
        fontSprite = new Animation();
        fontSprite.fontMode = -1;
        fontSprite.load(readResource("/font.mfa"));
        try {
            fontImage1 = Image.createImage("/font1.png");
            fontImage2 = Image.createImage("/font2.png");
        } catch (IOException ioexception) {
        }
        fontSprite.image = fontImage1;
        appVersion = ((MIDlet) HPMIDlet.instance).getAppProperty("MIDlet-Version");
        return true;
    }

    /**
     * Returns a new array holding source[offset] to source[offset + length - 1].
     */
    private static byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(source, offset, copy, 0, length);
        return copy;
    }

    /**
     * Performs one loading step chosen by loadStep, then advances loadStep and returns true once
     * it reaches 16. updateGame calls it once per frame on screen 0, so the loading bar grows
     * between steps. Steps 0 and 4 load nothing. The order matters: step 10 borrows the image from
     * step 5, step 14 fills animations created in step 11, and step 15 loads frames for images
     * made in steps 1, 2, 3 and 5.
     */
    private static boolean loadNextAsset() {
        System.gc();
        try {
            if (loadStep == 1) {
                tilesetSprite = new Animation();
                tilesetSprite.image = Image.createImage("/tileset.png");
                System.gc();
            }
            if (loadStep == 2) {
                hermioneSprites[0] = new Animation();
                hermioneSprites[0].image = Image.createImage("/h0.png");
                System.gc();
            }
            if (loadStep == 3) {
                deathSprites[0] = new Animation();
                deathSprites[0].image = Image.createImage("/death.png");
                soldierSprites[0] = new Animation();
                soldierSprites[0].image = Image.createImage("/s0.png");
                System.gc();
            }
            if (loadStep == 5) {
                spritesSprite = new Animation();
                spritesSprite.image = Image.createImage("/sprites.png");
                System.gc();
            }
            if (loadStep == 6) {
                // Cuts one resource into slices at fixed ranges, each starting where the previous
                // ends (756 + 51 = 807, 807 + 36 = 843, and so on); slot 10 gets no slice here.
                byte[] bin = readResource("/bin.png");
                binImages = new byte[19][];
                binImages[0] = copyBytes(bin, 756, 51);
                binImages[1] = copyBytes(bin, 807, 36);
                binImages[2] = copyBytes(bin, 843, 48);
                binImages[3] = copyBytes(bin, 891, 72);
                binImages[4] = copyBytes(bin, 963, 129);
                binImages[5] = copyBytes(bin, 1092, 120);
                binImages[6] = copyBytes(bin, 1212, 87);
                binImages[7] = copyBytes(bin, 1299, 114);
                binImages[8] = copyBytes(bin, 1413, 117);
                binImages[9] = copyBytes(bin, 1530, 141);
                binImages[11] = copyBytes(bin, 1671, 141);
                binImages[12] = copyBytes(bin, 1812, 39);
                binImages[13] = copyBytes(bin, 1851, 72);
                binImages[14] = copyBytes(bin, 1923, 36);
                binImages[15] = copyBytes(bin, 1959, 72);
                binImages[16] = copyBytes(bin, 2031, 111);
                binImages[17] = copyBytes(bin, 2142, 48);
                binImages[18] = copyBytes(bin, 2190, 87);
            }
            if (loadStep == 7) {
                ingredientSprite = new Animation();
                ingredientSprite.image = Image.createImage("/ingred.png");
                ingredientSprite.load(readResource("/ingred.mfa"));
                hpSprite = new Animation();
                hpSprite.image = Image.createImage("/hp.png");
                hpSprite.load(readResource("/hp.mfa"));
            }
            if (loadStep == 8) {
                faceSprite = new Animation();
                faceSprite.image = Image.createImage("/faces.png");
                faceSprite.load(readResource("/faces.mfa"));
            }
            if (loadStep == 9) {
                owlSprite = new Animation();
                owlSprite.load(readResource("/owl.mfa"));
                owlSprite.image = Image.createImage("/owl.png");
            }
            if (loadStep == 10) {
                // Reuses the image created in step 5, so this step must come after it.
                gargoyleSprites[0] = new Animation();
                gargoyleSprites[0].load(readResource("/gargoyle.mfa"));
                gargoyleSprites[0].image = spritesSprite.image;
            }
            if (loadStep == 11) {
                // One image serves six animations; each gets its own frame data in step 14.
                Image image = Image.createImage("/profs.png");
                dumbledoreSprites[0] = new Animation();
                dumbledoreSprites[0].image = image;
                voldemortSprites[0] = new Animation();
                voldemortSprites[0].image = image;
                siriusSprites[0] = new Animation();
                siriusSprites[0].image = image;
                luciusSprites[0] = new Animation();
                luciusSprites[0].image = image;
                snapeSprites[0] = new Animation();
                snapeSprites[0].image = image;
                umbridgeSprites[0] = new Animation();
                umbridgeSprites[0].image = image;
            }
            if (loadStep == 12) {
                // Array index matches the track number used by playMusic.
                musicData = new byte[4][];
                for (int i = 0; i < 4; i++) {
                    musicData[i] = readResource(midiFiles[i]);
                }
            }
            if (loadStep == 13) {
                choLunaSprites[0] = new Animation();
                choLunaSprites[0].load(readResource("/cho_luna.mfa"));
                choLunaSprites[0].image = Image.createImage("/cho_luna.png");
            }
            if (loadStep == 14) {
                umbridgeSprites[0].load(readResource("/umbridge.mfa"));
                snapeSprites[0].load(readResource("/snape.mfa"));
                dumbledoreSprites[0].load(readResource("/dumbledore.mfa"));
                voldemortSprites[0].load(readResource("/voldemort.mfa"));
                siriusSprites[0].load(readResource("/sirius.mfa"));
                luciusSprites[0].load(readResource("/lucius.mfa"));
            }
            // Loads frame data for the images made earlier and creates animations that reuse those
            // images, forcing a collection between files to keep the peak memory low.
            if (loadStep == 15) {
                System.gc();
                tilesetSprite.load(readResource("/tileset.mfa"));
                System.gc();
                hermioneSprites[0].load(readResource("/h0.mfa"));
                System.gc();
                deathSprites[0].load(readResource("/death.mfa"));
                System.gc();
                bellatrixSprites[0] = new Animation();
                bellatrixSprites[0].load(readResource("/bellatrix.mfa"));
                bellatrixSprites[0].image = deathSprites[0].image;
                System.gc();
                soldierSprites[0].load(readResource("/s0.mfa"));
                System.gc();
                spritesSprite.load(readResource("/sprites.mfa"));
                System.gc();
                menuImage = Image.createImage("/menu.png");
                System.gc();
                hermione1Sprites[0] = new Animation();
                hermione1Sprites[0].load(readResource("/hermione1.mfa"));
                hermione1Sprites[0].image = hermioneSprites[0].image;
                System.gc();
                ronSprites[0] = new Animation();
                ronSprites[0].load(readResource("/ron0.mfa"));
                ronSprites[0].image = hermioneSprites[0].image;
                System.gc();
                ronSprites[1] = new Animation();
                nevilleSprites[0] = new Animation();
                nevilleSprites[0].load(readResource("/neville1.mfa"));
                nevilleSprites[0].image = hermioneSprites[0].image;
                System.gc();
                ginnySprites[0] = new Animation();
                ginnySprites[0].load(readResource("/ginny1.mfa"));
                ginnySprites[0].image = hermioneSprites[0].image;
                System.gc();
            }
            System.gc();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        // Counted even after an exception, so a failed step is skipped rather than retried.
        loadStep++;
        loadDone = loadStep == 16;
        return loadDone;
    }

    /**
     * Reads a resource one byte at a time into the shared readBuffer until read() returns -1, then
     * copies it to an array of its exact size. The -1 is stored too, which the decrement removes,
     * so a resource must fit in readBuffer.length - 1 = 5119 bytes.
     */
    public static byte[] readResource(String s) {
        int count = 0;
        openResource(s);
        int value = -1;
        do {
            try {
                value = resourceStream.read();
            } catch (Exception exception) {
            }
            readBuffer[count++] = (byte) (value & 0xff);
        } while (value != -1);
        closeResource();
        System.gc();
        count--;
        byte[] data = new byte[count];
        System.arraycopy(readBuffer, 0, data, 0, data.length);
        return data;
    }

    /**
     * Switches to full screen, starts the game thread, loads settings and the font, and opens the
     * first logo screen.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        new Thread(this).start();
        initAssets();
        setScreen(18);
    }

    /**
     * Little-endian 16-bit read from resourceStream, low byte first. Returns 0 when reading
     * throws, for example when the resource was not found and the stream is null.
     */
    private static short readShort() {
        try {
            return (short) ((resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8));
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Menus are compared by identity, so callers pass the shared arrays themselves.
     */
    private static void setMenu(int[] menu, int selection) {
        currentMenu = menu;
        menuSelection = selection;
    }

    /**
     * Builds the main menu with no title: new game (11), continue (12) only once a level beyond
     * the first is unlocked, then 14, 16 and 15, more games (17) only when HPMIDlet.moreGamesMode
     * is nonzero, and quit (18) last. With neither optional entry the array is {-1, 11, 14, 16,
     * 15, 18}.
     */
    private static int[] buildMainMenu() {
        boolean canContinue = maxLevelReached != 0;
        boolean hasMoreGames = HPMIDlet.moreGamesMode != 0;
        int itemCount = 6;
        if (canContinue) {
            itemCount++;
        }
        if (hasMoreGames) {
            itemCount++;
        }
        mainMenuItems = new int[itemCount];
        int index = 0;
        mainMenuItems[index++] = -1;
        mainMenuItems[index++] = 11;
        if (canContinue) {
            mainMenuItems[index++] = 12;
        }
        mainMenuItems[index++] = 14;
        mainMenuItems[index++] = 16;
        mainMenuItems[index++] = 15;
        if (hasMoreGames) {
            mainMenuItems[index++] = 17;
        }
        mainMenuItems[index] = 18;
        return mainMenuItems;
    }

    /**
     * Draws currentMenu: the title if slot 0 holds one, then one row per item 11 pixels apart, the
     * selected row in fontImage1 and the rest in fontImage2.
     */
    private static void drawMenu() {
        int y;
        // Main and sound menus start lower, at y 100, to clear the title graphics.
        if (currentMenu != mainMenuItems && currentMenu != soundMenuItems) {
            y = 80;
        } else {
            y = 100;
        }
        if (currentMenu[0] != -1) {
            drawCenteredText(getString(currentMenu[0]), y);
            y += 22;
        }
        for (int i = 1; i < currentMenu.length; i++) {
            if (menuSelection == i) {
                fontSprite.image = fontImage1;
            } else {
                fontSprite.image = fontImage2;
            }
            int k;
            // A switched-off option shows the string after its id, for example 105 instead of 104
            // when music is off.
            if ((k = currentMenu[i]) == 104 && !musicEnabled) {
                k++;
            }
            if (k == 108 && !vibrationEnabled) {
                k++;
            }
            if (k == 106 && !sfxEnabled) {
                k++;
            }
            String s;
            // Ids below -1 are language entries: -2 maps to languageNames[0] and -6 to
            // languageNames[4].
            if (k < -1) {
                s = languageNames[-2 - k];
            } else {
                s = getString(k);
            }
            // The untitled main menu is right-aligned at x 204 (anchor 24, right and top); other
            // menus are centred at x 104 (anchor 17). The selected row also positions the Creature
            // cursor that drawBody paints.
            if (screenState == 13 && currentMenu[0] == -1) {
                int width = fontSprite.drawText(s, graphics, 204, y, 24);
                if (menuSelection == i) {
                    Creature.bodyX = 208 - width - 10;
                    Creature.bodyY = y + 5;
                }
            } else {
                int width = fontSprite.drawText(s, graphics, 104, y, 17);
                if (menuSelection == i) {
                    Creature.bodyX = 100 - width / 2;
                    Creature.bodyY = y + 5;
                }
            }
            y += 11;
        }
        // The language list is drawn without the cursor.
        if (currentMenu != backMenuItems) {
            Creature.drawBody();
        }
        // Restores the default font image so later text is not drawn in the unselected style.
        fontSprite.image = fontImage1;
    }

    public static void setSoftKeys(int left, int right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    /**
     * Draws soft-key labels by string id: left-anchored at x 1 and right-anchored at x 207, both
     * at y 199; -1 hides a label.
     */
    private static void drawSoftKeys() {
        if (softKeyLeft != -1) {
            fontSprite.drawText(getString(softKeyLeft), graphics, 1, 199, 20);
        }
        if (softKeyRight != -1) {
            fontSprite.drawText(getString(softKeyRight), graphics, 207, 199, 24);
        }
    }

    /**
     * Handles input for whatever currentMenu points to, on screens 2, 13, 14 and 19. Several
     * blocks can run in one call, and keys are cleared at the end so each press acts once. Masks
     * combine keyToFlag bits: 1028 is raw code 1 or KEY_NUM2, 2304 code 2 or KEY_NUM8, 16416 code
     * 5 or KEY_NUM5, 81952 also code 7, and 32768 code 6.
     */
    private static void updateMenu() {
        if (currentMenu != backMenuItems) {
            Creature.updateTrail();
        }
        // The duel menu has title id 60; confirming stores messageValue = 10 + row * 10, so row 2
        // gives 30. The first time, if sfxEnabled, tutorial screen 22 opens and its last page
        // starts the challenge; otherwise closeMessage starts it now with the zero-based choice.
        if (currentMenu != null && currentMenu.length > 0 && currentMenu[0] == 60 && isKeyHeld(16416)) {
            messageValue = 10 + menuSelection * 10;
            if (sfxEnabled && !storyShown) {
                storyShown = true;
                showingMessage = false;
                setScreen(22);
            } else {
                closeMessage(menuSelection - 1);
            }
        }
        // Confirming in the language list stores the zero-based row and loads that language's
        // strings. Before assets are loaded this starts the loading screen; afterwards, when
        // reached from the sound menu's item 110, it returns to the sound menu.
        if (currentMenu == backMenuItems) {
            setSoftKeys(-1, 113);
            if (isKeyHeld(81952)) {
                chosenLevel = (byte) (menuSelection - 1);
                loadStrings(languageCodes[chosenLevel]);
                setMenu(buildMainMenu(), 1);
                if (loadDone) {
                    setMenu(soundMenuItems, 1);
                    setSoftKeys(114, 115);
                } else {
                    setScreen(0);
                    setSoftKeys(-1, -1);
                }
                clearKeys();
            }
        }
        if (currentMenu == subMenuItems) {
            setSoftKeys(114, 113);
        }
        // Selection wraps within rows 1 to length - 1, skipping title slot 0; moving up from row 1
        // of a six-entry menu lands on row 5.
        if (isKeyHeld(1028)) {
            menuSelection--;
            if (menuSelection < 1) {
                menuSelection = currentMenu.length - 1;
            }
        }
        if (isKeyHeld(2304)) {
            menuSelection++;
            if (menuSelection >= currentMenu.length) {
                menuSelection = 1;
            }
        }
        // Read after the moves so the actions below apply to the newly selected row.
        int j = currentMenu[menuSelection];
        // languageMenuItems is the confirmation opened by main menu item 18: item 111 stops the
        // game loop, which then saves and exits; any other item returns to the main menu.
        if (currentMenu == languageMenuItems && isKeyHeld(81952)) {
            if (j == 111) {
                running = false;
            } else {
                setMenu(buildMainMenu(), 1);
            }
        }
        if (currentMenu == soundMenuItems) {
            setSoftKeys(114, 115);
            if (isKeyHeld(81952)) {
                if (j == 104) {
                    musicEnabled = !musicEnabled;
                    if (musicEnabled) {
                        // Turning music back on plays track 0 when the sound menu came from the
                        // main menu and track 3 otherwise.
                        if (returnTo == 13) {
                            playMusic(0);
                        } else {
                            playMusic(3);
                        }
                    } else {
                        stopMusic();
                    }
                }
                if (j == 108) {
                    vibrationEnabled = !vibrationEnabled;
                    vibrate();
                }
                if (j == 106) {
                    sfxEnabled = !sfxEnabled;
                }
            }
            // Leaving the sound menu stores the toggles with saveGame(false) and returns to the
            // menu recorded in returnTo.
            if (isKeyHeld(32768)) {
                if (returnTo == 13) {
                    setMenu(buildMainMenu(), 1);
                    setSoftKeys(-1, 113);
                } else {
                    setMenu(optionsMenuItems, 1);
                    setSoftKeys(114, 113);
                }
                saveGame(false);
            }
        }
        if (isKeyHeld(81952)) {
            // Item 110 opens the language list with the current language preselected, row
            // chosenLevel + 1.
            if (j == 110) {
                if (chosenLevel == -1) {
                    setMenu(backMenuItems, 1);
                } else {
                    setMenu(backMenuItems, chosenLevel + 1);
                }
                clearKeys();
                return;
            }
            // Item 14 opens the sound menu and records whether it came from the main menu (13) or
            // the pause menu (14).
            if (j == 14) {
                if (currentMenu == mainMenuItems) {
                    returnTo = 13;
                } else {
                    returnTo = 14;
                }
                setMenu(soundMenuItems, 1);
                setSoftKeys(114, 115);
            }
            if (j == 18) {
                setMenu(languageMenuItems, 1);
                clearKeys();
                return;
            }
            if (currentMenu == mainMenuItems) {
                // New game: level 0 with an empty snapshot buffer, so no earlier state is
                // restored, and then the level's intro pages.
                if (j == 11) {
                    level = 0;
                    saveBuffer = new byte[1024];
                    setScreen(5);
                    setSoftKeys(-1, -1);
                }
                if (j == 12) {
                    // Lists one entry per unlocked level with ids 85 + k; with maxLevelReached 2
                    // the array is {-1, 85, 86, 87}.
                    subMenuItems = new int[maxLevelReached + 2];
                    subMenuItems[0] = -1;
                    for (int k = 0; k <= maxLevelReached; k++) {
                        subMenuItems[k + 1] = 85 + k;
                    }
                    setMenu(subMenuItems, 1);
                }
                if (j == 15) {
                    returnTo = 13;
                    setScreen(16);
                }
                if (j == 16) {
                    returnTo = 13;
                    // The about text gets appVersion in place of its %, is wrapped to 202 pixels
                    // and cut into pages of 10 lines.
                    pageTexts = splitText(wrapLine(replacePlaceholder(getString(98), appVersion), 202), 10);
                    pageIndex = 0;
                    setScreen(17);
                }
                if (j == 17) {
                    returnTo = 13;
                    setScreen(20);
                }
            } else if (currentMenu == subMenuItems) {
                // Row r of the level list starts level r - 1.
                level = (byte) (0 + menuSelection - 1);
                setScreen(5);
                setSoftKeys(-1, -1);
            } else if (currentMenu == optionsMenuItems) {
                if (j == 92) {
                    setScreen(returnScreen);
                } else if (j == 94) {
                    // Quit to menu: drops the level's objects and any dialogue before showing the
                    // main menu.
                    setMenu(buildMainMenu(), 1);
                    spellEntry = -1;
                    resetLevelObjects();
                    setScreen(13);
                } else if (j == 93) {
                    showingMessage = false;
                    duelMenuPending = false;
                    saveBuffer[0] = 7;
                    setScreen(3);
                } else if (j == 15) {
                    returnTo = 14;
                    setScreen(16);
                }
            }
        }
        if (isKeyHeld(32768) && currentMenu == subMenuItems) {
            setMenu(buildMainMenu(), 1);
            setSoftKeys(-1, 113);
        }
        clearKeys();
    }

    /**
     * Cuts text into pages of linesPerPage lines, where '|' ends a line and '^' forces a new page.
     * The first pass counts lines to size the array, each '^' rounding the count up to the next
     * page: with 7 lines per page a '^' after 3 lines adds 4. The second pass cuts just before the
     * separator that fills a page, so that '|' or '^' begins the next page's text.
     */
    private static String[] splitText(String s, int linesPerPage) {
        int length = s.length();
        int lineCount = 0;
        for (int k = 0; k < length; k++) {
            if (s.charAt(k) == '|') {
                lineCount++;
            }
            if (s.charAt(k) == '^') {
                lineCount += linesPerPage - lineCount % linesPerPage;
            }
        }
        // Full pages plus one slot for the remainder; text without separators gives a single page.
        String[] pages = new String[lineCount / linesPerPage + 1];
        int start = 0;
        int lines = 0;
        int page = 0;
        for (int i = 0; i < length; i++) {
            if (s.charAt(i) == '|') {
                lines++;
            }
            if (s.charAt(i) == '^') {
                lines = linesPerPage;
            }
            if (lines >= linesPerPage) {
                pages[page] = s.substring(start, i);
                page++;
                start = i;
                lines = 0;
            }
        }
        pages[page] = s.substring(start, length);
        return pages;
    }

    /**
     * Inserts breaks so that no line exceeds maxWidth pixels as measured by fontSprite.charWidth.
     * Widths add up per character and breakLength remembers the last space; when the limit is
     * reached, the text up to that space plus the separator is appended and scanning resumes after
     * the space. An existing '|' or '^' forces the same break by setting width to maxWidth and
     * becomes the separator, so page breaks survive for splitText.
     */
    private static String wrapLine(String s, int maxWidth) {
        String result = "";
        int width = 0;
        int start = 0;
        int breakLength = 0;
        char separator = ' ';
        for (int i = 0; i < s.length(); i++) {
            if (width >= maxWidth) {
                result = new StringBuffer().append(result).append(s.substring(start, start + breakLength)).append(separator)
                        .toString();
                separator = '|';
                // Moves i and start to the break character, then start++ steps over it; the loop's
                // i++ resumes scanning at the new start.
                i = start += breakLength;
                start++;
                width = 0;
                breakLength = 0;
            } else {
                char c = s.charAt(i);
                width += fontSprite.charWidth(c);
                if (c == ' ') {
                    breakLength = i - start;
                }
                if (c == '|' || c == '^') {
                    breakLength = i - start;
                    width = maxWidth;
                    separator = c;
                }
            }
        }
        return new StringBuffer().append(result).append(s.substring(start, s.length())).toString();
    }

    /**
     * Measures the text first by calling drawWrappedText with a null Graphics, sizes a top panel
     * to lines * Animation.lineHeight + 6 pixels, then draws the text centred inside it.
     */
    private static void drawMessageBox(int textId) {
        drawPanel(0, 0, 208, drawWrappedText(null, getString(textId), 0, 0, 201, 0) * Animation.lineHeight + 6);
        drawWrappedText(graphics, getString(textId), 104, 3, 201, 17);
    }

    /**
     * Draws the current screenState. An exception in a screen is printed and the soft keys are
     * still drawn, except while the duel menu shows, whose branch returns before them.
     */
    public final void paint(Graphics g) {
        graphics = g;
        try {
            switch (screenState) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    if (fontSprite != null) {
                        fontSprite.drawText(getString(24), g, 104, 104, 17);
                    }
                    g.setColor(13535793);
                    g.drawRect(10, 117, 188, 5);
                    // Progress bar 184 * loadStep / 15 pixels wide, full at step 15.
                    g.fillRect(12, 119, 184 * loadStep / 15, 2);
                    break;
                case 2:
                    randomTick = randomInRange(0, 1024);
                    drawScene(g);
                    if (screenState != 10) {
                        drawHud();
                    }
                    // The duel menu draws over the scene; in a duel the status panel previews the
                    // selected row's damage, 10 + menuSelection * 10, and the bottom panel prints
                    // the same number.
                    if (showingMessage) {
                        if (inDialog) {
                            drawStatusPanel(10 + menuSelection * 10, false);
                        }
                        drawMenu();
                        drawPanel(15, 170, 178, 20);
                        fontSprite.drawText(new StringBuffer().append(getString(65)).append(" ")
                                .append(10 + menuSelection * 10).toString(), graphics, 104, 176, 17);
                        return;
                    }
                    player.drawOverlay();
                    // Overlay lines are drawn over live play here; other lines show on screen 10.
                    if (overlayText && isSpellPlaying()) {
                        drawSpellText();
                    }
                    break;
                case 5:
                    drawPageView();
                    break;
                case 6:
                    drawStatsScreen();
                    break;
                case 7:
                    drawCreditsScreen();
                    break;
                case 10:
                    drawScene(g);
                    player.drawOverlay();
                    if (isSpellPlaying()) {
                        drawSpellText();
                    }
                    break;
                case 13:
                    drawPageBackground(false);
                    drawMenu();
                    break;
                case 14:
                    drawScene(g);
                    if (isSpellPlaying()) {
                        drawSpellText();
                    }
                    drawPanel(10, 30, 188, 148);
                    drawMenu();
                    break;
                case 16:
                    graphics.setColor(0);
                    drawTitleBackground(true);
                    drawWrappedText(g, getString(97), 2, 78, 204, 20);
                    break;
                case 17:
                    graphics.setColor(0);
                    drawPageBackground(true);
                    drawWrappedText(g, pageTexts[pageIndex], 104, 90, 208, 17);
                    if (pageIndex > 0) {
                        spritesSprite.drawFrame(0, graphics, 104, 201);
                    }
                    if (pageIndex < pageTexts.length - 1) {
                        spritesSprite.drawFrame(1, graphics, 104, 201);
                    }
                    break;
                case 18:
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    // The logo is loaded on first paint and released by updateGame after 3
                    // seconds; screen 21 reuses the field, which was cleared before the switch.
                    if (logoImage == null) {
                        logoImage = Image.createImage("/ealogo.png");
                    }
                    g.drawImage(logoImage, 104, 104, 3);
                    break;
                case 19:
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    drawMenu();
                    break;
                case 20:
                    {
                        graphics.setColor(0);
                        drawPageBackground(true);
                        String s;
                        // Mode 2 shows text 28 with only a back key; other modes show text 29, and
                        // setScreen adds a second soft key whose key opens the link.
                        if (HPMIDlet.moreGamesMode == 2) {
                            s = getString(28);
                        } else {
                            s = getString(29);
                        }
                        drawWrappedText(g, s, 104, 84, 198, 17);
                        break;
                    }
                case 21:
                    g.setColor(0);
                    g.fillRect(0, 0, 208, 208);
                    if (logoImage == null) {
                        logoImage = Image.createImage("/wb.png");
                    }
                    g.drawImage(logoImage, 104, 104, 3);
                    break;
                case 22:
                    drawScene(g);
                    drawMessageBox(pageState);
                    Creature.drawAll();
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        drawSoftKeys();
    }

    /**
     * Renders the playfield in dependency order: queued stripes into the wrap buffer, the buffer
     * onto the screen, objects over it, then the freeze countdown. An exception is printed and the
     * rest of the frame's scene is skipped.
     */
    private static void drawScene(Graphics g) {
        try {
            flushDrawQueue();
            drawScrollBuffer(g);
            drawObjects();
            drawTimer();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Game loop: each pass updates once, forces a synchronous paint with serviceRepaints, then
     * yields until 66 ms after the pass began, so at most about 15 passes run per second.
     * Collection is forced when free memory falls below 50000 bytes. An exception from updateGame
     * is printed and rethrown as a NullPointerException, ending the loop. When running is cleared,
     * settings and the snapshot are saved and the MIDlet destroyed.
     */
    public final void run() {
        while (running) {
            System.currentTimeMillis();
            long frameEnd = System.currentTimeMillis() + 66L;
            try {
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                updateGame();
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new NullPointerException();
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            System.currentTimeMillis();
        }
        saveGame(false);
        HPMIDlet.instance.destroyApp(true);
    }

    public static void pauseGame() {
        if (!paused) {
            paused = true;
        }
    }

    public static void resumeGame() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Maps a key code to one bit of keysHeld. keyPressed passes Math.abs, so negative device codes
     * arrive as 1 to 7 and take bits 10 to 16; number keys 0 to 9 take bits 0 to 9, star bit 17
     * and pound bit 18. Any other code gives 0 and is ignored.
     */
    private static int keyToFlag(int key) {
        switch (key) {
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 32768;
            case 7:
                return 65536;
            case KEY_POUND:
                return 262144;
            case KEY_STAR:
                return 131072;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Sets the key's bit; on the pause menu digits also feed handleCheatKey.
     */
    public final void keyPressed(int key) {
        if (screenState == 14) {
            handleCheatKey(key);
        }
        if (key == KEY_NUM3) {
            System.gc();
        }
        keysHeld |= keyToFlag(Math.abs(key));
    }

    /**
     * Release is deferred: the bit of the previously released key is cleared now and this key is
     * remembered, and updateGame clears it after its next pass. A press and release that both fall
     * between two updates are therefore still seen by one update.
     */
    public final void keyReleased(int key) {
        if (lastKey != -255) {
            keysHeld &= ~keyToFlag(lastKey);
        }
        lastKey = Math.abs(key);
    }

    /**
     * True if any bit of mask is held, so one mask can accept several keys.
     */
    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void releaseKey(int mask) {
        keysHeld &= ~mask;
    }

    /**
     * Drops every held bit; a key still physically down must be pressed again to act.
     */
    public static void clearKeys() {
        keysHeld &= 0;
    }

    /**
     * Switches screen and does its entry work: resets screenTime, clears keys, and sets the soft
     * keys and music the target needs. Screen 5 builds the level's intro pages from
     * musicIds[level]; a -1 entry means no intro, so the state becomes 3 and the level loads at
     * once. Callers therefore use 5 after choosing any level.
     */
    public static void setScreen(int screen) {
        screenState = screen;
        screenTime = 0L;
        clearKeys();
        // The main menu copies the title image into the map buffer, which drawPageBackground
        // shows; resetMap refills the buffer through setScroll when a level loads.
        if (screen == 13) {
            copyMenuToBuffer();
            playMusic(0);
            setSoftKeys(-1, 113);
        }
        if (screen == 5) {
            int textId;
            if ((textId = musicIds[level - 0]) == -1) {
                screenState = 3;
                return;
            }
            pageIndex = 0;
            // Intro text is wrapped to 202 pixels and split into pages of 7 lines.
            pageTexts = splitText(wrapLine(getString(textId), 202), 7);
        }
        if (screen == 2) {
            stopMusic();
            setSoftKeys(118, -1);
        }
        if (screen == 16 || screen == 17) {
            setSoftKeys(114, -1);
        }
        if (screen == 20) {
            if (HPMIDlet.moreGamesMode == 2) {
                setSoftKeys(114, -1);
            } else {
                setSoftKeys(114, 116);
            }
        }
        // spellEntry 0 is the single line in Constants.codes[0]; only script lines get the
        // right-hand label.
        if (screen == 10) {
            if (spellEntry != 0) {
                setSoftKeys(118, 117);
            } else {
                setSoftKeys(118, -1);
            }
        }
        if (screen == 22) {
            setSoftKeys(-1, 117);
        }
        if (screen == 14) {
            currentMenu = optionsMenuItems;
            menuSelection = 1;
        }
        if (screen == 7) {
            playMusic(2);
        }
        if (screen == 6) {
            playMusic(1);
        }
    }

    /**
     * Only one resource can be open at a time because the stream lives in the shared
     * resourceStream; closeResource must follow each use.
     */
    private static void openResource(String s) {
        resourceStream = HPMIDlet.instance.getClass().getResourceAsStream(s);
    }

    private static void closeResource() {
        try {
            resourceStream.close();
        } catch (IOException ioexception) {
        }
        resourceStream = null;
        System.gc();
    }

    /**
     * One simulation step. delta is the time since the previous step, 0 on the first and capped at
     * 500 ms so a stall does not make objects jump. A pending duel menu opens only when no fade is
     * running and no burst (listener kind 65) remains. The switch then runs the current screen,
     * and at the end the key released since the last step is finally cleared.
     */
    private static void updateGame() {
        long now = System.currentTimeMillis();
        frameCounter++;
        long delta = 0L;
        if (frameTime != -1L) {
            delta = now - frameTime;
        }
        frameTime = now;
        if (delta > 500L) {
            delta = 500L;
        }
        screenTime += delta;
        if (fadeLevel == 0 && fadeTarget == 0) {
            // Waits for the kind 65 list to exist and be empty, or for no such list at all.
            if (listeners != null && listeners.get(new Integer(65)) != null) {
                if (0 == ((Vector) listeners.get(new Integer(65))).size() && duelMenuPending) {
                    duelMenuPending = false;
                    openDuelMenu();
                }
            } else if (duelMenuPending) {
                duelMenuPending = false;
                openDuelMenu();
            }
        }
        switch (screenState) {
            case 0:
                // Loading screen: one asset step per update until done, then the main menu.
                if (!loadNextAsset()) {
                    break;
                }
                setScreen(13);
                setSoftKeys(-1, 113);
                break;
            case 2:
                // With the duel menu open the world is frozen; only menu input runs.
                if (showingMessage) {
                    updateMenu();
                    return;
                }
                randomTick = randomInRange(0, 1024);
                try {
                    // Code 6 (32768) opens the pause menu, which will resume screen 2. Otherwise
                    // the scroll buffer is moved to the camera before updateGameplay moves the
                    // camera, so the buffer follows the position from the previous step.
                    if (!isKeyHeld(32768)) {
                        updateScroll((short) cameraX, (short) cameraY);
                        updateGameplay((int) delta);
                        break;
                    }
                    returnScreen = 2;
                    setScreen(14);
                    clearKeys();
                    return;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    break;
                }
            case 3:
                // Level n reads /level(n+1).bin with mapType n; the configuration is then reset to
                // emptyConfig and play starts.
                switch (level) {
                    case 0:
                        loadLevel("/level1.bin", 0);
                        break;
                    case 1:
                        loadLevel("/level2.bin", 1);
                        break;
                    case 2:
                        loadLevel("/level3.bin", 2);
                        break;
                    case 3:
                        loadLevel("/level4.bin", 3);
                        break;
                    case 4:
                        loadLevel("/level5.bin", 4);
                        break;
                    case 5:
                        loadLevel("/level6.bin", 5);
                        break;
                    case 6:
                        loadLevel("/level7.bin", 6);
                        break;
                    default:
                        break;
                }
                currentConfig = emptyConfig;
                setScreen(2);
                break;
            case 5:
                updatePageList();
                break;
            case 6:
                updateLevelSelect();
                saveGame(false);
                break;
            case 7:
                updateEndScreen();
                break;
            case 8:
                // Re-snaps the camera to the player and resumes play.
                resetCamera();
                setScreen(2);
                break;
            case 10:
                {
                    // While a line shows, only path walkers (layer 6) keep animating; when the
                    // line ends the saved return screen resumes.
                    if (isKeyHeld(32768)) {
                        returnScreen = 10;
                        setScreen(14);
                        clearKeys();
                        return;
                    }
                    updateSpell((int) delta);
                    Entity[] walkers;
                    if ((walkers = objects[6]) != null) {
                        for (int j = 0; j < walkers.length; j++) {
                            walkers[j].update((int) delta);
                        }
                    }
                    if (!isSpellPlaying()) {
                        setScreen(spellReturnScreen);
                    }
                    break;
                }
            case 13:
                updateMenu();
                break;
            case 14:
                setSoftKeys(-1, 115);
                updateMenu();
                break;
            case 16:
                if (isKeyHeld(32768)) {
                    setScreen(returnTo);
                }
                break;
            case 17:
                // Code 6 goes back to the menu recorded in returnTo; the other keys turn pages,
                // clamped at the first and last.
                if (isKeyHeld(32768)) {
                    setScreen(returnTo);
                }
                if (isKeyHeld(1028)) {
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    }
                }
                if (isKeyHeld(2304)) {
                    pageIndex++;
                    if (pageIndex >= pageTexts.length) {
                        pageIndex = pageTexts.length - 1;
                    }
                }
                clearKeys();
                break;
            case 18:
                // Each logo shows for 3000 ms of screenTime and is then released; the second leads
                // to the language list with the saved language preselected.
                if (screenTime > 3000L) {
                    logoImage = null;
                    System.gc();
                    setScreen(21);
                }
                break;
            case 19:
                updateMenu();
                break;
            case 20:
                if (isKeyHeld(32768)) {
                    clearKeys();
                    setScreen(returnTo);
                }
                // Code 7 saves, asks the platform to open HPMIDlet.wapUri, and exits whether or
                // not the request succeeded.
                if (isKeyHeld(65536)) {
                    try {
                        saveGame(false);
                        ((MIDlet) HPMIDlet.instance).platformRequest(HPMIDlet.wapUri);
                    } catch (Exception exception) {
                    }
                    ((MIDlet) HPMIDlet.instance).notifyDestroyed();
                }
                break;
            case 21:
                if (screenTime > 3000L) {
                    logoImage = null;
                    System.gc();
                    setScreen(19);
                    if (chosenLevel != -1) {
                        setMenu(backMenuItems, chosenLevel + 1);
                        break;
                    }
                    setMenu(backMenuItems, 1);
                }
                break;
            case 22:
                {
                    // Tutorial pages: confirm steps 51 to 52 to 53 and dismisses on 53, while code
                    // 7 jumps from 51 or 52 to 53 and dismisses at once. From 55 or 57 confirm
                    // advances one page and the next confirm dismisses; 54 and 59 dismiss on the
                    // first confirm. Dismissing returns to play and, on page 53, starts the duel
                    // choice made before the tutorial opened.
                    boolean dismissed = false;
                    if (isKeyHeld(65536)) {
                        if (pageState == 51 || pageState == 52) {
                            pageState = 53;
                        }
                        dismissed = true;
                    }
                    if (isKeyHeld(16416)) {
                        if (pageState == 51) {
                            pageState = 52;
                        } else if (pageState == 52) {
                            pageState = 53;
                        } else if (pageState == 53) {
                            dismissed = true;
                        }
                        if (pageState == 57) {
                            pageState = 58;
                        } else if (pageState == 58) {
                            dismissed = true;
                        }
                        if (pageState == 55) {
                            pageState = 56;
                        } else if (pageState == 56) {
                            dismissed = true;
                        }
                        if (pageState == 59) {
                            dismissed = true;
                        }
                        if (pageState == 54) {
                            dismissed = true;
                        }
                    }
                    if (dismissed) {
                        setScreen(2);
                        if (pageState == 53) {
                            closeMessage(menuSelection - 1);
                        }
                    }
                    clearKeys();
                    break;
                }
            default:
                break;
        }
        // Completes the deferred release begun in keyReleased.
        if (lastKey != -255) {
            keysHeld &= ~keyToFlag(lastKey);
            lastKey = -255;
        }
    }

    /**
     * Darkens a region with diagonal lines two pixels apart in the current colour: the first loop
     * covers the triangle against the top and right edges, the second the one against the left and
     * bottom edges, so a square such as 208 by 208 is hatched fully.
     */
    private static void drawHatched(int left, int top, int right, int bottom) {
        drawHatchLines(left, top, right, bottom);
    }

    private static void drawHatchLines(int left, int top, int right, int bottom) {
        for (int x = left; x < right; x += 2) {
            graphics.drawLine(x, top, right, top + right - x);
        }
        for (int y = top; y < bottom; y += 2) {
            graphics.drawLine(left, y, left + bottom - y, bottom);
        }
    }

    /**
     * Paints the title image into the shared map buffer so drawPageBackground can show it.
     */
    private static void copyMenuToBuffer() {
        if (map != null) {
            map.getGraphics().drawImage(menuImage, 0, 0, 0);
        }
    }

    /**
     * Title background from the title image itself, with the logo frames of hpSprite and
     * localeSprite on top.
     */
    private static void drawTitleBackground(boolean hatched) {
        graphics.drawImage(menuImage, 0, 0, 20);
        if (hatched) {
            drawHatched(0, 0, 208, 208);
        }
        hpSprite.drawFrame(0, graphics, 0, 0);
        localeSprite.drawFrame(0, graphics, 100, 47);
    }

    /**
     * Same as drawTitleBackground but drawn from the map buffer, which holds the title image
     * copied on entering the main menu.
     */
    private static void drawPageBackground(boolean hatched) {
        graphics.drawImage(map, 0, 0, 20);
        if (hatched) {
            drawHatched(0, 0, 208, 208);
        }
        hpSprite.drawFrame(0, graphics, 0, 0);
        localeSprite.drawFrame(0, graphics, 100, 47);
    }

    /**
     * Input for the level intro pages; nothing happens until pageTexts exists. Back returns to the
     * main menu; code 7, or confirm on the last page, loads the level. 18720 combines code 5, code
     * 2, KEY_NUM8 and KEY_NUM5, so confirm on an earlier page turns to the next one.
     */
    private static void updatePageList() {
        if (pageTexts == null) {
            return;
        }
        setSoftKeys(118, 117);
        if (isKeyHeld(32768)) {
            setMenu(buildMainMenu(), 1);
            setScreen(13);
        }
        if (isKeyHeld(65536) || pageIndex == pageTexts.length - 1 && isKeyHeld(16416)) {
            setScreen(3);
        }
        if (isKeyHeld(1028)) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        }
        if (isKeyHeld(18720)) {
            pageIndex++;
            if (pageIndex >= pageTexts.length) {
                pageIndex = pageTexts.length - 1;
            }
        }
        clearKeys();
    }

    /**
     * Draws text wrapped at maxWidth pixels, 10 pixels per line, and returns the line count. Lines
     * break as in wrapLine, at the last space or at '|', but each line is drawn instead of
     * collected. Callers pass a null Graphics to measure only: drawMessageBox and drawSpellText
     * size their panels from the count before drawing.
     */
    private static int drawWrappedText(Graphics g, String s, int x, int y, int maxWidth, int anchor) {
        int width = 0;
        int start = 0;
        int breakLength = 0;
        int lines = 0;
        for (int i = 0; i < s.length(); i++) {
            if (width >= maxWidth) {
                fontSprite.drawText(s.substring(start, start + breakLength), g, x, y, anchor);
                i = start += breakLength;
                start++;
                width = 0;
                y += 10;
                breakLength = 0;
                lines++;
            } else {
                char c = s.charAt(i);
                width += fontSprite.charWidth(c);
                if (c == ' ') {
                    breakLength = i - start;
                }
                if (c == '|') {
                    breakLength = i - start;
                    width = maxWidth;
                }
            }
        }
        fontSprite.drawText(s.substring(start, s.length()), g, x, y, anchor);
        return lines + 1;
    }

    /**
     * Intro page: the level title (string 85 + level), the current page, and arrow frames 0 and 1
     * when earlier or later pages exist.
     */
    private static void drawPageView() {
        drawPageBackground(true);
        fontSprite.drawText(getString(85 + level), graphics, 1, 93, 20);
        drawWrappedText(graphics, pageTexts[pageIndex], 1, 110, 206, 20);
        if (pageIndex > 0) {
            spritesSprite.drawFrame(0, graphics, 104, 201);
        }
        if (pageIndex < pageTexts.length - 1) {
            spritesSprite.drawFrame(1, graphics, 104, 201);
        }
    }

    /**
     * Runs every update on screen 6, after a won level. It unlocks the next level (maxLevelReached
     * at least level + 1, capped at 6; winning level 2 gives 3), releases the level's objects and
     * clears dialogue. Back returns to the menu; code 7 or code 5 (81920) moves to the next
     * level's intro, or to the menu after level 6. updateGame saves after each call.
     */
    private static void updateLevelSelect() {
        maxLevelReached = (byte) Math.max(level - 0 + 1, maxLevelReached);
        if (maxLevelReached > 6) {
            maxLevelReached = 6;
        }
        resetLevelObjects();
        setSoftKeys(118, 116);
        spellIndex = -1;
        spellEntry = -1;
        if (isKeyHeld(32768)) {
            setScreen(13);
            setMenu(buildMainMenu(), 1);
        }
        if (isKeyHeld(81920)) {
            level++;
            if (level > 6) {
                setScreen(13);
                setMenu(buildMainMenu(), 1);
                return;
            }
            setScreen(5);
            setSoftKeys(-1, -1);
        }
    }

    /**
     * Drops every reference to the current level so the next load has the memory; player is null
     * afterwards, so nothing may update or draw play until a level loads.
     */
    private static void resetLevelObjects() {
        tileIndices = null;
        tileData = null;
        objects = null;
        battleScreen = null;
        listeners = null;
        currentConfig = null;
        player = null;
        visibles = null;
        System.gc();
    }

    /**
     * Minutes and two-digit seconds: 125000 ms gives 2 minutes and 5 seconds, "2:05". Minutes are
     * not wrapped, so 3660000 ms reads "61:00".
     */
    private static String formatTime(int millis) {
        int minutes = millis / 60000;
        int seconds = millis / 1000 % 60;
        String s = new StringBuffer().append("").append(minutes).append(":").toString();
        if (seconds < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        return new StringBuffer().append(s).append(seconds).toString();
    }

    /**
     * Replaces only the first '%'; text without one is returned unchanged.
     */
    private static String replacePlaceholder(String s, int value) {
        int index;
        if ((index = s.indexOf("%")) == -1) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, index)).append(value).append(s.substring(index + 1)).toString();
    }

    private static String replacePlaceholder(String s, String value) {
        int index;
        if ((index = s.indexOf("%")) == -1) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, index)).append(value).append(s.substring(index + 1)).toString();
    }

    /**
     * Result screen: play time, then level-specific counters, each line joined with '|' so
     * drawWrappedText breaks it there, and the score last.
     */
    private static void drawStatsScreen() {
        drawTitleBackground(true);
        drawCenteredText(getString(25), 80);
        String s = new StringBuffer().append("").append(getString(66)).append(" ").append(formatTime(stats[0])).toString();
        // Levels 0 and 2 list stats 1, 2 (a time) and 3; levels 1, 3 and 4 list 7 and 8 (and 9 on
        // level 1) through strings with a %, then 10, level 4 adding 4 (a time) and 5; level 5
        // lists 13 and 14, level 6 only 14.
        switch (level) {
            case 0:
                {
                    String s1 = new StringBuffer().append(s).append("|").append(getString(67)).append(" ").append(stats[1])
                            .toString();
                    String s2 = new StringBuffer().append(s1).append("|").append(getString(68)).append(" ")
                            .append(formatTime(stats[2])).toString();
                    s = new StringBuffer().append(s2).append("|").append(getString(69)).append(" ").append(stats[3]).toString();
                    break;
                }
            case 1:
                {
                    String s1 = new StringBuffer().append(s).append("|").append(replacePlaceholder(getString(72), stats[7]))
                            .toString();
                    String s2 = new StringBuffer().append(s1).append("|").append(replacePlaceholder(getString(73), stats[8]))
                            .toString();
                    String s3 = new StringBuffer().append(s2).append("|").append(replacePlaceholder(getString(74), stats[9]))
                            .toString();
                    s = new StringBuffer().append(s3).append("|").append(getString(75)).append(" ").append(stats[10])
                            .toString();
                    break;
                }
            case 2:
                {
                    String s1 = new StringBuffer().append(s).append("|").append(getString(67)).append(" ").append(stats[1])
                            .toString();
                    String s2 = new StringBuffer().append(s1).append("|").append(getString(68)).append(" ")
                            .append(formatTime(stats[2])).toString();
                    s = new StringBuffer().append(s2).append("|").append(getString(69)).append(" ").append(stats[3]).toString();
                    break;
                }
            case 3:
                {
                    String s1 = new StringBuffer().append(s).append("|").append(replacePlaceholder(getString(72), stats[7]))
                            .toString();
                    String s2 = new StringBuffer().append(s1).append("|").append(replacePlaceholder(getString(73), stats[8]))
                            .toString();
                    s = new StringBuffer().append(s2).append("|").append(getString(75)).append(" ").append(stats[10])
                            .toString();
                    break;
                }
            case 4:
                {
                    String s1 = new StringBuffer().append(s).append("|").append(replacePlaceholder(getString(72), stats[7]))
                            .toString();
                    String s2 = new StringBuffer().append(s1).append("|").append(replacePlaceholder(getString(73), stats[8]))
                            .toString();
                    String s3 = new StringBuffer().append(s2).append("|").append(getString(75)).append(" ").append(stats[10])
                            .toString();
                    String s4 = new StringBuffer().append(s3).append("|").append(getString(70)).append(" ")
                            .append(formatTime(stats[4])).toString();
                    s = new StringBuffer().append(s4).append("|").append(getString(71)).append(" ").append(stats[5]).toString();
                    break;
                }
            case 5:
                {
                    String s1 = new StringBuffer().append(s).append("|").append(getString(78)).append(" ").append(stats[13])
                            .toString();
                    s = new StringBuffer().append(s1).append("|").append(getString(79)).append(" ").append(stats[14])
                            .toString();
                    break;
                }
            case 6:
                s = new StringBuffer().append(s).append("|").append(getString(79)).append(" ").append(stats[14]).toString();
                break;
            default:
                break;
        }
        String s1 = new StringBuffer().append(s).append("|").append(getString(82)).append(" ").append(computeScore())
                .toString();
        drawWrappedText(graphics, s1, 0, 100, 208, 20);
    }

    /**
     * Score is 30000 minus a tenth of a second per play second, three points per stats[1], 300 per
     * stats[8] or stats[15] and 100 per stats[9]. Example: 120000 ms, stats[1] 2, stats[8] 1,
     * others 0 gives penalty 102 and 30000 - 1200 - 306 = 28494. Nothing keeps it from going
     * negative.
     */
    private static int computeScore() {
        int penalty = stats[1] + (stats[8] + stats[15]) * 100;
        return 30000 - stats[0] / 100 - penalty * 3 - stats[9] * 100;
    }

    /**
     * Screen 7, after the player's state reached zero: confirm restores the level through
     * resetMap, reapplying the snapshot, and resumes play; back goes to the main menu.
     */
    private static void updateEndScreen() {
        if (isKeyHeld(16416)) {
            resetMap();
            setScreen(2);
        }
        if (isKeyHeld(32768)) {
            setMenu(buildMainMenu(), 1);
            setScreen(13);
        }
    }

    /**
     * Shows the frozen playfield from the wrap buffer, hatched in colour 0xFF0000 (16711680), with
     * strings 26 and 27.
     */
    private static void drawCreditsScreen() {
        flushDrawQueue();
        drawScrollBuffer(graphics);
        graphics.setColor(16711680);
        drawHatched(0, 0, 208, 208);
        drawCenteredText(getString(26), 100);
        drawCenteredText(getString(27), 180);
    }

    /**
     * Tier passed to Burst.setup: spell 3 gives 2, 8 gives 3, 9 and 10 give 0, and every other
     * value 1.
     */
    public static int levelTier(int spell) {
        switch (spell) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                return 1;

            case 3:
                return 2;

            case 8:
                return 3;

            case 9:
            case 10:
                return 0;
        }
    }

    /**
     * Returns the shared animation array for a layer and the type byte from the level file. Layer
     * 0 uses ronSprites on map type 3 and hermioneSprites otherwise; layers 3 and 5 pick by type,
     * with soldierSprites for unlisted types; layer 6 gets a new one-element array around
     * spritesSprite; any other layer gets hermioneSprites. Apart from layer 6 the arrays are
     * shared by every object that receives them.
     */
    public static Animation[] getSpriteGroup(int layer, int type) {
        switch (layer) {
            case 0:
                if (mapType == 3) {
                    return ronSprites;
                }
                return hermioneSprites;
            case 3:
            case 5:
                switch (type) {
                    case 0:
                        return snapeSprites;
                    case 2:
                    case 3:
                    case 4:
                        return deathSprites;
                    case 5:
                        return hermione1Sprites;
                    case 6:
                        return nevilleSprites;
                    case 8:
                        return umbridgeSprites;
                    case 9:
                    case 17:
                        return choLunaSprites;
                    case 10:
                    case 11:
                        return gargoyleSprites;
                    case 12:
                        return luciusSprites;
                    case 13:
                    case 15:
                        return ronSprites;
                    case 16:
                        return hermioneSprites;
                    case 18:
                        return ginnySprites;
                    case 19:
                        return dumbledoreSprites;
                    case 20:
                        return voldemortSprites;
                    case 21:
                        return bellatrixSprites;
                    case 22:
                        return siriusSprites;
                    default:
                        return soldierSprites;
                }
            case 6:
                return new Animation[]{spritesSprite};
            default:
                return hermioneSprites;
        }
    }

    /**
     * Returns the shared bounds array for a layer and type. Layer 0 always gets defaultStats.
     * Layer 3 gets wandStats for types 5, 6 and 15 and ghostStats for 7; its other types fall
     * through to the table below, which layer 5 uses, with spellStatsB for unlisted types. Other
     * layers get null.
     */
    public static short[] getSpriteParams(int layer, int type) {
        switch (layer) {
            case 0:
                return defaultStats;
            case 3:
                switch (type) {
                    case 5:
                    case 6:
                    case 15:
                        return wandStats;
                    case 7:
                        return ghostStats;
                    default:
                        break;
                }
                break;
            case 5:
                break;
            default:
                return null;
        }
        switch (type) {
            case 0:
                return spellStatsB;
            case 1:
                return wizardStats;
            case 2:
                return spellStatsI;
            case 5:
            case 6:
            case 13:
            case 15:
            case 16:
            case 18:
                return spellStatsF;
            case 7:
                return spellStatsC;
            case 8:
                return spellStatsA;
            case 9:
                return spellStatsH;
            case 10:
                return spellStatsD;
            case 11:
                return spellStatsE;
            case 17:
                return spellStatsG;
            case 21:
                return spellStatsJ;
            default:
                return spellStatsB;
        }
    }

    /**
     * Value from min to max inclusive: for 0 and 1024 the modulus is 1025. max must be at least
     * min.
     */
    public static int randomInRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max + 1 - min) + min;
    }

    private static void drawCenteredText(String s, int y) {
        fontSprite.drawText(s, graphics, 104, y, 17);
    }

    /**
     * Turns an angle in degrees, 0 to 360, into a point using Tables.sinTable read at indices 0 to
     * 90 and mirrored into each quadrant. Angle 0 points along +x, 90 along -y (up on screen), 180
     * along -x and 270 along +y. The table values are shifted right by 10 bits to give the
     * offsets.
     */
    public static Point getCirclePoint(int angle) {
        Point point = new Point(0, 0);
        int x;
        int y;
        if (angle <= 90) {
            x = Tables.sinTable[90 - angle];
            y = -Tables.sinTable[angle];
        } else if (angle <= 180) {
            angle -= 90;
            x = -Tables.sinTable[angle];
            y = -Tables.sinTable[90 - angle];
        } else if (angle <= 270) {
            int quadrantAngle = angle - 180;
            x = -Tables.sinTable[90 - quadrantAngle];
            y = Tables.sinTable[quadrantAngle];
        } else {
            int quadrantAngle = angle - 270;
            x = Tables.sinTable[quadrantAngle];
            y = Tables.sinTable[90 - quadrantAngle];
        }
        point.x = x >> 10;
        point.y = y >> 10;
        return point;
    }

    private static byte boolToByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * Keeps two records in the game's record store. Record 1 holds 11 settings bytes: music,
     * vibration and sound flags, maxLevelReached, chosenLevel, savedLevel, then storyShown,
     * hintShown, secondHintShown, savedFlag2 and thirdHintShown; record 2 holds saveBuffer. An
     * empty store is first seeded with the current values. With load false both records are
     * overwritten, with load true read back; either way the settings bytes are then applied to the
     * fields. Exceptions are printed and swallowed.
     */
    public static void saveGame(boolean load) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("harry", true);
            byte[] settings = {boolToByte(musicEnabled), boolToByte(vibrationEnabled), boolToByte(sfxEnabled),
                    maxLevelReached, chosenLevel, savedLevel, boolToByte(storyShown), boolToByte(hintShown),
                    boolToByte(secondHintShown), boolToByte(savedFlag2), boolToByte(thirdHintShown)};
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(settings, 0, settings.length);
                recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            if (!load) {
                recordstore.setRecord(1, settings, 0, settings.length);
                recordstore.setRecord(2, saveBuffer, 0, saveBuffer.length);
            }
            if (recordstore.getNumRecords() > 0 && load) {
                settings = recordstore.getRecord(1);
                saveBuffer = recordstore.getRecord(2);
            }
            recordstore.closeRecordStore();
            musicEnabled = settings[0] == 1;
            vibrationEnabled = settings[1] == 1;
            sfxEnabled = settings[2] == 1;
            maxLevelReached = settings[3];
            chosenLevel = settings[4];
            savedLevel = settings[5];
            storyShown = settings[6] == 1;
            hintShown = settings[7] == 1;
            secondHintShown = settings[8] == 1;
            savedFlag2 = settings[9] == 1;
            thirdHintShown = settings[10] == 1;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Snapshots the loaded level into a new saveBuffer: mapType, a true marker, then the state of
     * each object layer by layer, skipping layers 3 and 4 and writing nothing for layers other
     * than 0, 2, 5 and 8. That is 12 bytes per layer 0 creature, 1 per event, 6 per monster and 4
     * per guard, which must fit 1024 bytes. readSaveState reads exactly this order. The level also
     * becomes savedLevel and raises maxLevelReached.
     */
    public static void writeSaveState() {
        savedLevel = (byte) (level - 0);
        maxLevelReached = (byte) Math.max(savedLevel, maxLevelReached);
        saveBuffer = new byte[1024];
        saveOffset = 0;
        writeByte((byte) mapType);
        writeBoolean(true);
        for (int i = 0; i < objects.length; i++) {
            if (i != 4 && i != 3) {
                for (int j = 0; j < objects[i].length; j++) {
                    switch (i) {
                        case 0:
                            {
                                Creature creature = (Creature) objects[i][j];
                                writeShort((short) creature.posX);
                                writeShort((short) creature.posY);
                                writeByte((byte) creature.defaultDir);
                                writeBoolean(creature.toggleRequested);
                                writeByte((byte) creature.secondaryCount);
                                writeByte((byte) creature.primaryCount);
                                writeByte(creature.lastFacing);
                                writeBoolean(creature.hasTarget);
                                writeShort((short) creature.state);
                                break;
                            }
                        case 2:
                            writeByte((byte) ((GameEvent) objects[i][j]).health);
                            break;
                        case 5:
                            {
                                Monster monster = (Monster) objects[i][j];
                                writeShort((short) monster.posX);
                                writeShort((short) monster.posY);
                                writeByte((byte) monster.defaultDir);
                                writeByte((byte) monster.health);
                                break;
                            }
                        case 8:
                            {
                                Guard guard = (Guard) objects[i][j];
                                writeShort((short) guard.offsets[0]);
                                writeShort((short) guard.offsets[1]);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Restores a snapshot from writeSaveState into freshly loaded objects. It stops if the first
     * byte is not the current mapType or the marker is 0, so a snapshot from another level is
     * ignored. It walks the same layers in the same order and relies on the level file giving the
     * same object counts. Creature positions go into both pos and offset fields, monster positions
     * into offsetX and offsetY only.
     */
    private static void readSaveState() {
        if (saveBuffer != null) {
            saveOffset = 0;
            if (readByte() != mapType) {
                return;
            }
            if (!readBoolean()) {
                return;
            }
            for (int i = 0; i < objects.length; i++) {
                if (i != 4 && i != 3) {
                    for (int j = 0; j < objects[i].length; j++) {
                        switch (i) {
                            case 0:
                                {
                                    Creature creature = (Creature) objects[i][j];
                                    creature.posX = creature.offsetX = readShortValue();
                                    creature.posY = creature.offsetY = readShortValue();
                                    creature.defaultDir = creature.phase = readByte();
                                    creature.toggleRequested = readBoolean();
                                    // The bytes written from secondaryCount and primaryCount come
                                    // back into baseLane and baseValue.
                                    creature.baseLane = readByte();
                                    creature.baseValue = readByte();
                                    creature.lastFacing = readByte();
                                    creature.hasTarget = readBoolean();
                                    creature.state = readShortValue();
                                    break;
                                }
                            case 2:
                                ((GameEvent) objects[i][j]).startState = readByte();
                                break;
                            case 5:
                                {
                                    Monster monster = (Monster) objects[i][j];
                                    monster.offsetX = readShortValue();
                                    monster.offsetY = readShortValue();
                                    monster.phase = readByte();
                                    byte savedMode;
                                    // The stored monster byte is kept as its timeout only when it
                                    // is 17, 9 or 1; any other value leaves the file's value.
                                    if ((savedMode = readByte()) != 17 && savedMode != 9 && savedMode != 1) {
                                        break;
                                    }
                                    monster.timeout = savedMode;
                                    break;
                                }
                            case 8:
                                {
                                    Guard guard = (Guard) objects[i][j];
                                    guard.offsets[0] = readShortValue();
                                    guard.offsets[1] = readShortValue();
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        System.out.println(saveOffset);
    }

    private static void writeByte(byte value) {
        saveBuffer[saveOffset] = value;
        saveOffset++;
    }

    private static void writeBoolean(boolean value) {
        saveBuffer[saveOffset] = value ? (byte) 1 : (byte) 0;
        saveOffset++;
    }

    /**
     * Little-endian, low byte first, matching readShortValue.
     */
    private static void writeShort(short value) {
        saveBuffer[saveOffset] = (byte) (value & 0xff);
        saveBuffer[saveOffset + 1] = (byte) (value >> 8 & 0xff);
        saveOffset += 2;
    }

    private static byte readByte() {
        return saveBuffer[saveOffset++];
    }

    private static boolean readBoolean() {
        if (saveBuffer[saveOffset++] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the 16-bit value; the short cast restores the sign, so -2 stored as 0xFE 0xFF reads
     * back as -2.
     */
    private static short readShortValue() {
        short value = (short) (saveBuffer[saveOffset] & 0xff | (saveBuffer[saveOffset + 1] & 0xff) << 8);
        saveOffset += 2;
        return value;
    }

    /**
     * Returns the byte as signed; callers mask with 0xff where a size must be unsigned.
     */
    private static byte readStreamByte(InputStream inputstream) throws IOException {
        return (byte) inputstream.read();
    }

    /**
     * Little-endian 16-bit read; the short cast makes the high byte's top bit the sign.
     */
    private static short readStreamShort(InputStream inputstream) throws IOException {
        return (short) (inputstream.read() | inputstream.read() << 8);
    }

    /**
     * Little-endian 32-bit read, as used for tile entries, event fields and links.
     */
    private static int readStreamInt(InputStream inputstream) throws IOException {
        return inputstream.read() | inputstream.read() << 8 | inputstream.read() << 16 | inputstream.read() << 24;
    }

    /**
     * Only the byte 1 counts as true.
     */
    private static boolean readStreamBoolean(InputStream inputstream) throws IOException {
        if (inputstream.read() == 1) {
            return true;
        }
        return false;
    }

    /*
     * Level file, little-endian: u8 W, u8 H, s16 T, T x s32 tile (bits 0-23 three tile ids, 255 none;
     * bit 24 solid, bit 25 lit; bits 26-31 flips), W*H low bytes of the tile index, (W*H+3)/4 bytes of its
     * two high bits; s16 L, then per layer s16 count and its objects. Layers other than 4 start each object
     * with s16 x, s16 y, s8 dir: 0 player (u8 sprite), 2 GameEvent (u8 type, u8 state, s16 left, top,
     * right, bottom, u8 repeat, u8, s32 targetX, targetY, param, mode), 3 Actor (u8 sprite), 4 Path2
     * (u8 closed, u8 n, n x s16 x, s16 y), 5 Monster (u8 sprite, u8 state, u8 pingPong, s16 idle,
     * u8 speed, s16, s16 skill, u8 chain), 6 PathWalker (u8 kind), 8 Guard (u8 type, 3 bytes),
     * 9 Path (u8 n, n x s8 facing, s16 wait in ms: one per point of the monster's Path2).
     * Every object ends with s8 n and n x s32 links (layer << 16 | index).
     */
    private static void loadLevel(String s, int type) {
        // All counters start at zero on every load, including a restart.
        for (int j = 0; j < 17; j++) {
            stats[j] = 0;
        }
        inDialog = false;
        System.gc();
        mapType = type;
        // The HUD draws face frame portraitFrame >> 24, so map type 3 uses frame 2 (33554432 is 2
        // << 24) and other maps frame 0.
        if (type == 3) {
            portraitFrame = 33554432;
        } else {
            portraitFrame = 0;
        }
        InputStream inputstream = null;
        try {
            mapWidth = readStreamByte(inputstream = HPMIDlet.game.getClass().getResourceAsStream(s)) & 0xff;
            mapHeight = readStreamByte(inputstream) & 0xff;
            tileSetCount = readStreamShort(inputstream);
            tileIndices = new int[tileSetCount];
            for (int k = 0; k < tileSetCount; k++) {
                tileIndices[k] = readStreamInt(inputstream);
            }
            mapCellCount = mapWidth * mapHeight;
            // Low bytes for every cell followed by the packed high bits, four cells per byte;
            // (cells + 3) / 4 rounds up, so 10 cells need 3 bytes.
            tileData = new byte[mapWidth * mapHeight + (mapWidth * mapHeight + 3) / 4];
            inputstream.read(tileData);
            short layerCount;
            objects = new Entity[layerCount = readStreamShort(inputstream)][];
            for (int layer = 0; layer < layerCount; layer++) {
                short count = readStreamShort(inputstream);
                objects[layer] = new Entity[count];
                for (int index = 0; index < count; index++) {
                    short x = 0;
                    short y = 0;
                    byte dir = 0;
                    // Layer 4 objects carry no position header.
                    if (layer != 4) {
                        x = readStreamShort(inputstream);
                        y = readStreamShort(inputstream);
                        dir = readStreamByte(inputstream);
                    }
                    switch (layer) {
                        case 0:
                            {
                                player = new Creature(x, y, dir);
                                byte spriteType = readStreamByte(inputstream);
                                // The player field is rebound for each layer 0 object, so it ends
                                // on the last one read.
                                player.bounds = getSpriteParams(0, spriteType);
                                player.frames = getSpriteGroup(0, spriteType);
                                objects[layer][index] = player;
                                break;
                            }
                        case 2:
                            {
                                GameEvent event = new GameEvent(x, y, dir);
                                event.type = readStreamByte(inputstream);
                                event.startState = readStreamByte(inputstream);
                                event.left = readStreamShort(inputstream);
                                event.top = readStreamShort(inputstream);
                                event.right = readStreamShort(inputstream);
                                event.bottom = readStreamShort(inputstream);
                                event.repeat = readStreamBoolean(inputstream);
                                readStreamByte(inputstream);
                                event.targetX = readStreamInt(inputstream);
                                event.targetY = readStreamInt(inputstream);
                                event.param = readStreamInt(inputstream);
                                event.mode = readStreamInt(inputstream);
                                objects[layer][index] = event;
                                break;
                            }
                        case 3:
                            {
                                Sprite sprite = new Actor(x, y, dir);
                                byte spriteType = readStreamByte(inputstream);
                                sprite.offsetX = x;
                                sprite.offsetY = y;
                                sprite.bounds = getSpriteParams(3, spriteType);
                                sprite.frames = getSpriteGroup(3, spriteType);
                                objects[layer][index] = sprite;
                                break;
                            }
                        case 4:
                            {
                                Path2 path = new Path2();
                                path.closed = readStreamBoolean(inputstream);
                                path.length = readStreamByte(inputstream);
                                path.points = new Point[path.length];
                                // Each point widens the minX, minY, maxX, maxY box.
                                for (int pointIndex = 0; pointIndex < path.length; pointIndex++) {
                                    short px = readStreamShort(inputstream);
                                    short py = readStreamShort(inputstream);
                                    path.points[pointIndex] = new Point(px, py);
                                    if (minX > px) {
                                        minX = px;
                                    }
                                    if (maxX < px) {
                                        maxX = px;
                                    }
                                    if (minY > py) {
                                        minY = py;
                                    }
                                    if (maxY < py) {
                                        maxY = py;
                                    }
                                }
                                objects[layer][index] = path;
                                break;
                            }
                        case 5:
                            {
                                Monster monster = new Monster(x, y, dir);
                                monster.offsetX = x;
                                monster.offsetY = y;
                                byte spriteType = readStreamByte(inputstream);
                                monster.frames = getSpriteGroup(5, spriteType);
                                monster.bounds = getSpriteParams(5, spriteType);
                                // The state byte initialises both health and timeout.
                                monster.health = monster.timeout = readStreamByte(inputstream);
                                monster.pingPong = readStreamBoolean(inputstream);
                                monster.idleLimit = readStreamShort(inputstream);
                                monster.speed = readStreamByte(inputstream);
                                readStreamShort(inputstream);
                                monster.skillId = readStreamShort(inputstream);
                                monster.chainLength = readStreamByte(inputstream);
                                objects[layer][index] = monster;
                                break;
                            }
                        case 6:
                            {
                                PathWalker pathwalker = new PathWalker(x, y, dir);
                                pathwalker.posX = x;
                                pathwalker.posY = y;
                                pathwalker.kind = readStreamByte(inputstream);
                                pathwalker.frames = getSpriteGroup(6, pathwalker.kind);
                                objects[layer][index] = pathwalker;
                                break;
                            }
                        case 9:
                            {
                                Path path = new Path();
                                path.count = readStreamByte(inputstream);
                                path.xs = new int[path.count];
                                path.ys = new int[path.count];
                                for (int pointIndex = 0; pointIndex < path.count; pointIndex++) {
                                    // For layer 9 the byte of each pair goes into xs and the short
                                    // into ys.
                                    path.xs[pointIndex] = readStreamByte(inputstream);
                                    path.ys[pointIndex] = readStreamShort(inputstream);
                                }
                                objects[layer][index] = path;
                                break;
                            }
                        case 8:
                            {
                                Guard guard = new Guard(x, y, dir);
                                guard.mode = readStreamByte(inputstream);
                                readStreamByte(inputstream);
                                readStreamByte(inputstream);
                                readStreamByte(inputstream);
                                objects[layer][index] = guard;
                                break;
                            }
                        default:
                            break;
                    }
                    byte idCount;
                    // Links are stored in timers; an object without links gets null rather than an
                    // empty array.
                    if ((idCount = readStreamByte(inputstream)) == 0) {
                        objects[layer][index].timers = null;
                    } else {
                        objects[layer][index].timers = new int[idCount];
                        for (int linkIndex = 0; linkIndex < idCount; linkIndex++) {
                            objects[layer][index].timers[linkIndex] = readStreamInt(inputstream);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            inputstream.close();
        } catch (Exception exception) {
        }
        // resetMap restores any snapshot, places the camera and fills the scroll buffer, so the
        // level is ready before play draws it.
        resetMap();
        // Allocated once with 40 slots and kept across levels.
        if (visibles == null) {
            visibles = new Entity[40];
        }
    }

    /**
     * One play step of dt milliseconds. While a fade moves nothing else updates. A running freeze
     * counts down and holds the level clock, otherwise stats[0] and elapsedTime advance. It then
     * checks defeat and, on map type 5, victory, updates the player and the objects inside an
     * activity window, runs the listener lists, moves the camera and finally toggles events
     * flagged paused.
     */
    private static void updateGameplay(int dt) {
        if (advanceFade(dt)) {
            return;
        }
        // A fade that reached a nonzero target has its target cleared, so from the next step
        // advanceFade brings fadeLevel back down to 0: the view closes and then reopens.
        if (fadeTarget != 0) {
            fadeTarget = 0;
        }
        if (freezeTimer > 0) {
            freezeTimer -= dt;
            if (freezeTimer < 0) {
                freezeTimer = 0;
            }
        } else {
            stats[0] += dt;
            elapsedTime += dt;
            if (inDialog) {
                GameEvent.elapsedTime += dt;
            }
        }
        // Defeat: events are refreshed, layer 3 is replaced by an empty array and the screen
        // changes to 7.
        if (player.state <= 0) {
            Entity[] events = objects[2];
            for (int j = 0; j < events.length; j++) {
                ((GameEvent) events[j]).refresh();
            }
            objects[3] = new Entity[0];
            System.gc();
            inDialog = false;
            setScreen(7);
            return;
        }
        // On map type 5 the level is won when no monster has a state above zero.
        if (mapType == 5) {
            aliveEnemyCount = 0;
            for (int l = 0; l < objects[5].length; l++) {
                if (((Monster) objects[5][l]).state > 0) {
                    aliveEnemyCount++;
                }
            }
            if (aliveEnemyCount == 0) {
                setScreen(6);
                return;
            }
        }
        player.update(dt);
        int px = player.posX;
        int py = player.posY;
        // For player.health 26 or 32 the window follows player.mover instead of the player.
        if (player.health == 26 || player.health == 32) {
            px = player.mover.posX;
            py = player.mover.posY;
        }
        int left;
        int right;
        int top;
        int bottom;
        // Map types 5 and 6 update objects inside the camera clamp rectangle; other maps update
        // objects strictly within 416 pixels of the player on each axis.
        if (mapType >= 5) {
            left = clampX1;
            right = clampX2;
            top = clampY1;
            bottom = clampY2;
        } else {
            left = px - 416;
            right = px + 416;
            top = py - 416;
            bottom = py + 416;
        }
        for (int layer = 1; layer < objects.length; layer++) {
            // Events (layer 2) are frozen while inDialog.
            if (!inDialog || layer != 2) {
                for (int index = 0; index < objects[layer].length; index++) {
                    Entity entity;
                    // Objects outside the window are marked inactive, which also stops drawObjects
                    // from drawing them.
                    if ((entity = objects[layer][index]).posX > left && entity.posX < right && entity.posY > top
                            && entity.posY < bottom) {
                        entity.update(dt);
                        entity.active = true;
                    } else {
                        entity.active = false;
                    }
                }
            }
        }
        // Events of type 14 run even outside the window.
        for (int i3 = 0; i3 < objects[2].length; i3++) {
            GameEvent gameevent;
            if ((gameevent = (GameEvent) objects[2][i3]).type == 14 && !gameevent.active) {
                gameevent.update(dt);
                gameevent.active = true;
            }
        }
        // On map type 6, monsters whose health is 21 to 24 update even outside the window.
        if (mapType == 6) {
            for (int j3 = 0; j3 < objects[5].length; j3++) {
                Entity entity;
                if (!(entity = objects[5][j3]).active
                        && (entity.health == 24 || entity.health == 21 || entity.health == 22 || entity.health == 23)) {
                    entity.update(dt);
                    entity.active = true;
                }
            }
        }
        if (listeners != null) {
            Vector projectiles;
            if ((projectiles = (Vector) listeners.get(new Integer(64))) != null) {
                for (int k3 = 0; k3 < projectiles.size(); k3++) {
                    ((Projectile) projectiles.elementAt(k3)).update(dt);
                }
            }
            Vector bubbles;
            if ((bubbles = (Vector) listeners.get(new Integer(66))) != null) {
                for (int l3 = 0; l3 < bubbles.size(); l3++) {
                    ((Bubble) bubbles.elementAt(l3)).update(dt);
                }
            }
            Vector bursts;
            if ((bursts = (Vector) listeners.get(new Integer(65))) != null) {
                for (int i4 = 0; i4 < bursts.size(); i4++) {
                    ((Burst) bursts.elementAt(i4)).update(dt);
                }
            }
        }
        // Keeps the camera where the dialogue set it instead of following the player.
        if (inDialog) {
            cameraManual = true;
        }
        moveCamera(dt);
        if (overlayText) {
            updateSpell(dt);
        }
        // Runs after every other update, so a toggle requested during this step takes effect
        // before the next.
        for (int j4 = 0; j4 < objects[2].length; j4++) {
            GameEvent gameevent;
            if ((gameevent = (GameEvent) objects[2][j4]).paused) {
                gameevent.paused = false;
                gameevent.toggle();
            }
        }
    }

    // Returns the first tile in the area whose collision bits match the mask, or null.
    public static Point findBlockingTile(int x, int y, int width, int height, int mask) {
        // Rows run from y / 24 to the row that holds y + height, rounded up: y 30 and height 20
        // scan rows 1 and 2; columns work the same way. A cell matches when the top byte of its
        // entry (tileIndices >> 24) shares a bit with mask. An index outside the arrays throws and
        // counts as no match.
        for (int row = y / 24; row < (y + height) / 24 + ((y + height) % 24 > 0 ? 1 : 0); row++) {
            for (int col = x / 24; col < (x + width) / 24 + ((x + width) % 24 > 0 ? 1 : 0); col++) {
                try {
                    if ((tileIndices[getTileIndex(col, row)] >> 24 & mask) == 0) {
                        continue;
                    }
                    return new Point((short) col, (short) row);
                } catch (Exception exception) {
                }
            }
        }
        return null;
    }

    /**
     * Joins a cell's low byte with its two high bits: cell 6 reads tileData[6] and
     * (tileData[mapCellCount + 1] >> 4) & 3, giving indices up to 1023.
     */
    private static int getTileIndex(int col, int row) {
        int index = row * mapWidth + col;
        return tileData[index] & 0xff | (tileData[mapCellCount + (index >> 2)] >> ((index & 3) << 1) & 3) << 8;
    }

    /**
     * Returns the movement to apply to a box at x, y with edge offsets left, top, right and bottom
     * when it tries to move by dx, dy. With no solid tile in the way the move is returned
     * unchanged. Otherwise it either turns the move into a slide around a tile corner or stops the
     * box flush against the tile.
     */
    public static Point moveWithCollision(int x, int y, int left, int top, int right, int bottom, int dx, int dy) {
        Point hit = findBlockingTile(x + left + dx, y + top + dy, right - left, bottom - top, 1);
        if (hit == null) {
            return new Point((short) dx, (short) dy);
        }
        int tileCol = hit.x;
        int tileRow = hit.y;
        int tileLeft = hit.x * 24;
        int tileTop = hit.y * 24;
        int outX = 0;
        int outY = 0;
        boolean sliding = false;
        if (dx != 0) {
            // Moving sideways into a tile whose bottom is below the box's bottom, with the tile
            // above it open, becomes an upward slide of |dx|; a tile whose top is above the box's
            // top, with the tile below open, gives a downward slide.
            if (tileTop + 24 > y + bottom && (tileIndices[getTileIndex(tileCol, tileRow - 1)] >> 24 & 1) == 0) {
                outX = 0;
                outY = -Math.abs(dx);
                sliding = true;
            } else if (tileTop + 24 - 24 < y + top && (tileIndices[getTileIndex(tileCol, tileRow + 1)] >> 24 & 1) == 0) {
                outX = 0;
                outY = Math.abs(dx);
                sliding = true;
            }
            // A slide that would itself hit a tile is cancelled.
            if (sliding && findBlockingTile(x + 0 + left, y + outY + top, right - left, bottom - top, 1) != null) {
                outY = 0;
                sliding = false;
            }
            // Without a slide the box stops flush: x 84, right 9 and dx 4 reach column 4 (tileLeft
            // 96), giving outX = 96 - 93 = 3.
            if (!sliding) {
                if (dx > 0) {
                    outX = tileLeft - (x + right);
                } else {
                    outX = tileLeft + 24 - (x + left);
                }
            }
        } else {
            // Used only when dx is 0, so a diagonal move is handled by the horizontal branch
            // alone; the cases mirror it with columns in place of rows.
            if (tileLeft + 24 > x + right && (tileIndices[getTileIndex(tileCol - 1, tileRow)] >> 24 & 1) == 0) {
                outY = 0;
                outX = -Math.abs(dy);
                sliding = true;
            } else if (tileLeft + 24 - 24 < x + left && (tileIndices[getTileIndex(tileCol + 1, tileRow)] >> 24 & 1) == 0) {
                outY = 0;
                outX = Math.abs(dy);
                sliding = true;
            }
            if (sliding && findBlockingTile(x + outX + left, y + 0 + top, right - left, bottom - top, 1) != null) {
                outX = 0;
                sliding = false;
            }
            if (!sliding) {
                if (dy > 0) {
                    outY = tileTop - (y + bottom);
                } else {
                    outY = tileTop + 24 - (y + top);
                }
            }
        }
        return new Point((short) outX, (short) outY);
    }

    /**
     * Renders the world rectangle at worldX, worldY into the buffer rectangle at bufferX, bufferY
     * of the same size. The area is cleared to black; if it starts inside the map, tiles from one
     * row and column before it to one after are drawn, each clipped to the area, layers 0, 1 and 2
     * in turn so later layers cover earlier ones. Flip bits sit at 26, 28 and 30 for the three
     * layers.
     */
    private static void drawMapArea(int worldX, int worldY, int bufferX, int bufferY, int width, int height, Graphics g) {
        g.setClip(bufferX, bufferY, width, height);
        g.setColor(0);
        g.fillRect(bufferX, bufferY, width, height);
        if (worldX < mapWidth * 24 && worldY < mapHeight * 24) {
            try {
                int firstCol = Math.max(worldX / 24 - 1, 0);
                int firstRow = Math.max(worldY / 24 - 1, 0);
                int lastCol = Math.min((worldX + width) / 24 + 1, mapWidth);
                int lastRow = Math.min((worldY + height) / 24 + 1, mapHeight);
                int tileY = firstRow * 24;
                for (int row = firstRow; row < lastRow; row++) {
                    int tileX = firstCol * 24;
                    for (int col = firstCol; col < lastCol; col++) {
                        // If the lookup fails this default is used; its three ids are 255, so
                        // drawTile draws nothing for it.
                        int tile = 268435455;
                        try {
                            int index = getTileIndex(col, row);
                            tile = tileIndices[index];
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        short layer0 = (short) (tile & 0xff);
                        byte flip0 = (byte) (tile >> 26 & 3);
                        short layer1 = (short) (tile >> 8 & 0xff);
                        byte flip1 = (byte) (tile >> 28 & 3);
                        short layer2 = (short) (tile >> 16 & 0xff);
                        byte flip2 = (byte) (tile >> 30 & 3);
                        g.setClip(bufferX + (Math.max(tileX, worldX) - worldX), bufferY + (Math.max(tileY, worldY) - worldY),
                                Math.min(Math.min(worldX + width - tileX, 24), width),
                                Math.min(Math.min(worldY + height - tileY, 24), height));
                        g.setColor(0);
                        g.fillRect(bufferX + tileX - worldX, bufferY + tileY - worldY, 24, 24);
                        drawTile(g, layer0, bufferX + tileX - worldX, bufferY + tileY - worldY, flip0);
                        drawTile(g, layer1, bufferX + tileX - worldX, bufferY + tileY - worldY, flip1);
                        drawTile(g, layer2, bufferX + tileX - worldX, bufferY + tileY - worldY, flip2);
                        tileX += 24;
                    }
                    tileY += 24;
                }
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        }
    }

    /**
     * Draws one 24 by 24 tile with the given flip; id 255 draws nothing.
     */
    private static void drawTile(Graphics g, short tile, int x, int y, byte flip) {
        if (tile == 255) {
            return;
        }
        tilesetSprite.drawTile(tile, g, x, y, flip, 24, 24);
    }

    /**
     * Countdown in whole seconds rounded up: 2500 ms shows 3 and 400 ms shows 1. Only drawn during
     * a duel, with string 119 in a panel at the bottom.
     */
    private static void drawTimer() {
        if (freezeTimer == 0) {
            return;
        }
        String s = new StringBuffer().append("").append(freezeTimer / 1000 + 1).toString();
        if (inDialog) {
            drawShadowText(s, 0, 13535793);
            drawPanel(0, 173, 208, 24);
            drawCenteredText(getString(119), 181);
        }
    }

    /**
     * Centres text on the screen with an outline: four copies in shadowColor one pixel off in each
     * direction, then the text in color on top.
     */
    public static void drawShadowText(String s, int shadowColor, int color) {
        graphics.setColor(shadowColor);
        int halfHeight = graphics.getFont().getHeight() >> 1;
        graphics.drawString(s, 103, 104 - halfHeight, 17);
        graphics.drawString(s, 105, 104 - halfHeight, 17);
        graphics.drawString(s, 104, 103 - halfHeight, 17);
        graphics.drawString(s, 104, 105 - halfHeight, 17);
        graphics.setColor(color);
        graphics.drawString(s, 104, 104 - halfHeight, 17);
    }

    /**
     * Opens the duel choice menu, unless there is no duel or the companion's state is below zero,
     * in which case the menu is closed instead. With easyConfig two choices are offered, otherwise
     * four; title id 60 marks the menu for updateMenu.
     */
    private static void openDuelMenu() {
        if (inDialog && player.companion != null && player.companion.state < 0 || !inDialog) {
            showingMessage = false;
            return;
        }
        showingMessage = true;
        if (currentConfig == easyConfig) {
            setMenu(new int[]{60, 61, 62}, 1);
            return;
        }
        setMenu(new int[]{60, 61, 62, 63, 64}, 1);
    }

    /**
     * Closes the duel menu, starts a 3000 ms freeze, begins the challenge with the zero-based
     * choice and stops the companion; needs player.companion.
     */
    private static void closeMessage(int choice) {
        showingMessage = false;
        freezeTimer = 3000;
        player.beginChallenge(choice);
        player.companion.stop();
        clearKeys();
    }

    /**
     * Creates a dynamic object and registers it in listeners under its kind: 64 becomes a
     * Projectile, any other kind a Sprite at 0, 0. resetMap drops the whole table.
     */
    public static Entity createObject(int kind) {
        Sprite sprite;
        if (kind == 64) {
            sprite = new Projectile();
        } else {
            sprite = new Sprite(0, 0, 0, kind);
        }
        addListener(sprite, kind);
        return sprite;
    }

    /**
     * Returns 0 when nothing of that kind was ever registered.
     */
    public static int countListeners(int kind) {
        if (listeners == null) {
            return 0;
        }
        Vector vector;
        if ((vector = (Vector) listeners.get(new Integer(kind))) == null) {
            return 0;
        }
        return vector.size();
    }

    public static Rect findBlockingRect() {
        return null;
    }

    /**
     * Starts the spell clash at x, y: one Burst for the player's attackType and one for the
     * companion's spellKind, each sized by levelTier and given a particle pattern for kinds 2, 3,
     * 5 and 6 (other kinds get none). Both go into listener kind 65, so the next duel menu waits
     * until they are gone. battleScreen becomes a Timing chosen by a random index over
     * currentConfig.sequence.
     */
    public static void openBattleScreen(int x, int y) {
        Burst burst;
        addListener(burst = new Burst(), 65);
        byte spell = player.attackType;
        burst.setup(x, y, levelTier(spell));
        switch (spell) {
            case 2:
                burst.spawnCircle(100, 500, 0, 400, 36, Projectile.packColor(31, 31, 31), Projectile.packColor(31, 25, 25),
                        Projectile.packColor(31, 19, 0));
                break;
            case 3:
                burst.spawnArc(100, 800, 400, 400, 18, Projectile.packColor(0, 10, 0), Projectile.packColor(11, 25, 0),
                        Projectile.packColor(4, 15, 0));
                break;
            case 5:
                burst.spawnCircle(0, 800, 400, 768, 36, Projectile.packColor(31, 31, 31), Projectile.packColor(25, 25, 31),
                        Projectile.packColor(0, 19, 31));
                break;
            case 6:
                burst.spawnCircle(0, 800, 400, 768, 36, Projectile.packColor(31, 31, 31), Projectile.packColor(15, 31, 4),
                        Projectile.packColor(11, 25, 0));
                break;
            default:
                break;
        }
        Burst opponentBurst;
        addListener(opponentBurst = new Burst(), 65);
        int opponentSpell = player.companion.spellKind;
        opponentBurst.setup(x, y, levelTier(opponentSpell));
        switch (opponentSpell) {
            case 2:
                // Same patterns as for the player, with the colours given as integers instead of
                // through packColor.
                opponentBurst.spawnCircle(100, 500, 0, 400, 36, 3223857, 3220773, 3217664);
                break;
            case 3:
                opponentBurst.spawnArc(100, 800, 400, 400, 18, 4096, 1123584, 267520);
                break;
            case 5:
                opponentBurst.spawnCircle(0, 800, 400, 768, 36, 3223857, 2434353, 6449);
                break;
            case 6:
                opponentBurst.spawnCircle(0, 800, 400, 768, 36, 3223857, 1388804, 1123584);
                break;
            default:
                break;
        }
        battleScreen = Timing.forType(randomInRange(0, currentConfig.sequence.length - 1));
        battleScreen.spawn(x, y);
        player.beginHunt();
        player.companion.health = 6;
    }

    /**
     * Draws the objects of one frame. Listener objects paint first, except projectile lists; then
     * events, actors and guards paint in layer order, walkers, monsters in view and the player are
     * sorted by posY and painted, projectiles follow on top, then the player's mover and the fade
     * bars.
     */
    private static void drawObjects() {
        visibleCount = 0;
        if (listeners != null && !listeners.isEmpty()) {
            Enumeration enumeration = listeners.elements();
            while (enumeration.hasMoreElements()) {
                Vector vector;
                // A list whose first object has kind 64 is skipped here and drawn after the sorted
                // objects.
                if (!(vector = (Vector) enumeration.nextElement()).isEmpty()
                        && ((Entity) vector.elementAt(0)).kind == 64) {
                    continue;
                }
                for (int j = 0; j < vector.size(); j++) {
                    ((Entity) vector.elementAt(j)).paint();
                }
            }
        }
        if (objects == null) {
            return;
        }
        for (int k = 1; k < objects.length; k++) {
            int length = objects[k].length;
            for (int l = 0; l < length; l++) {
                Entity entity;
                if ((entity = objects[k][l]).active) {
                    // Events, actors and guards paint without sorting.
                    if (k == 3 || k == 2 || k == 8) {
                        entity.paint();
                    }
                    // Walkers are kept with a margin of 20 pixels at the sides, 40 below and 50
                    // above the view.
                    if (k == 6 && entity.posX < cameraX + camera_w + 20 && entity.posX > cameraX - 20
                            && entity.posY < cameraY + camera_h + 40 && entity.posY > cameraY - 50) {
                        visibles[visibleCount++] = entity;
                    }
                    // Monsters are hidden during a duel; one in view is sorted and alerted, one
                    // out of view with health 9 is painted anyway and alerted, and any other is
                    // not alerted.
                    if (k == 5 && !inDialog) {
                        Monster monster;
                        if ((monster = (Monster) entity).posX + monster.bounds[2] < cameraX + camera_w
                                && monster.posX + monster.bounds[4] > cameraX
                                && monster.posY + monster.bounds[6] < cameraY + camera_h
                                && monster.posY + monster.bounds[5] > cameraY) {
                            visibles[visibleCount++] = monster;
                            monster.alerted = true;
                        } else if (monster.health == 9) {
                            monster.paint();
                            monster.alerted = true;
                        } else {
                            monster.alerted = false;
                        }
                    }
                }
            }
        }
        // playerVisible records whether the player's box is in view; the player is sorted and
        // painted either way.
        if (player.posX + player.bounds[2] < cameraX + camera_w && player.posX + player.bounds[4] > cameraX
                && player.posY + player.bounds[6] < cameraY + camera_h && player.posY + player.bounds[5] > cameraY) {
            player.playerVisible = true;
        } else {
            player.playerVisible = false;
        }
        // The 40 slots must hold every walker and monster in view plus the player.
        visibles[visibleCount++] = player;
        // Ascending posY, so objects lower on screen are painted over higher ones.
        sortByY(visibles);
        for (int i1 = 0; i1 < visibleCount; i1++) {
            visibles[i1].paint();
        }
        Vector projectiles;
        if (listeners != null && (projectiles = (Vector) listeners.get(new Integer(64))) != null) {
            for (int j1 = 0; j1 < projectiles.size(); j1++) {
                ((Entity) projectiles.elementAt(j1)).paint();
            }
        }
        player.drawMover();
        drawFadeBars();
    }

    /**
     * Exchange sort of the first visibleCount entries by ascending posY; quadratic in their
     * number.
     */
    private static void sortByY(Entity[] entities) {
        for (int i = 0; i < visibleCount - 1; i++) {
            for (int j = i + 1; j < visibleCount; j++) {
                if (entities[i].posY > entities[j].posY) {
                    Entity entity = entities[i];
                    entities[i] = entities[j];
                    entities[j] = entity;
                }
            }
        }
    }

    /**
     * Two bars at 40, 22: a full bar for bounds[0] in the background colours, then the player's
     * state over it, with sprite frame 5 as the frame.
     */
    private static void drawPlayerHud() {
        drawStatBar(40, 22, 71, player.bounds[0], player.bounds[0], 12910613, 6428190, 4525844);
        drawStatBar(40, 22, 77, player.state, player.bounds[0], 50453, 1466910, 1000724);
        spritesSprite.drawFrame(5, graphics, 40, 20);
    }

    /**
     * Map types 5 and 6 always show the player bar, portrait and radar. During a duel with no fade
     * the duel status panel is drawn, with charges when player.health is 16. On other maps the
     * portrait, radar and the secondaryCount counter show only outside a duel, with neither hide
     * flag set and no fade.
     */
    private static void drawHud() {
        if (mapType >= 5) {
            drawPlayerHud();
            faceSprite.drawFrame(portraitFrame >> 24, graphics, 1, 1, 0);
            drawEnemyMarkers();
        }
        if (inDialog && fadeLevel == 0 && fadeTarget == 0) {
            drawStatusPanel(0, player.health == 16);
        }
        if (mapType < 5 && !inDialog && !hudHidden && !overlayHidden && fadeLevel <= 0) {
            graphics.setClip(0, 0, 208, 208);
            faceSprite.drawFrame(portraitFrame >> 24, graphics, 1, 1, 0);
            drawEnemyMarkers();
            if (player.secondaryCount > 0) {
                spritesSprite.drawFrame(8, graphics, 38, 0, 0);
                fontSprite.drawText(new StringBuffer().append("   :").append(player.secondaryCount).toString(), graphics,
                        38, 3, 20);
            }
        }
    }

    /**
     * Eight slots 10 pixels apart: count filled frames (22), then empty frames (21) up to eight.
     */
    private static void drawHearts(int x, int y, int count) {
        for (int l = 0; l < count; l++) {
            spritesSprite.drawFrame(22, graphics, x + 10 * l, y);
        }
        for (int i1 = count; i1 < 8; i1++) {
            spritesSprite.drawFrame(21, graphics, x + 10 * i1, y);
        }
    }

    /**
     * Duel panel: portraits for the player and the companion, optional charge hearts, and health
     * bars for both. The opponent's bar loses damage on frames where frameCounter % 6 is 3, 4 or
     * 5, so the preview blinks half the time and never goes below zero.
     */
    private static void drawStatusPanel(int damage, boolean showCharges) {
        faceSprite.drawFrame(portraitFrame >> 24, graphics, 1, 1, 0);
        faceSprite.drawFrame(player.companion.wait >> 24, graphics, 1, 39, 0);
        if (showCharges) {
            getString(Tables.indices[player.attackType]);
            drawHearts(40, 22, player.displayedHits);
            getString(Tables.indices[player.companion.spellKind]);
            drawHearts(40, 60, player.companion.timer);
        }
        drawStatBar(37, 10, 71, player.bounds[0], player.bounds[0], 12910613, 6428190, 4525844);
        drawStatBar(37, 10, 77, player.state, player.bounds[0], 50453, 1466910, 1000724);
        spritesSprite.drawFrame(5, graphics, 37, 8);
        int opponentHealth = player.companion.state;
        if (frameCounter % 6 > 2) {
            opponentHealth -= damage;
        }
        if (opponentHealth < 0) {
            opponentHealth = 0;
        }
        drawStatBar(37, 48, 71, player.companion.bounds[0], player.companion.bounds[0], 12910613, 6428190, 4525844);
        drawStatBar(37, 48, 77, opponentHealth, player.companion.bounds[0], 50453, 1466910, 1000724);
        spritesSprite.drawFrame(5, graphics, 37, 46);
    }

    /**
     * Draws a slanted three-tone bar value / max of width pixels long, computed in 1/64 steps:
     * width 71, value 50 and max 100 give (4544 * 50 / 100) >> 6 = 35. Colours are 0xRRGGBB split
     * into components. Nothing is drawn for value zero or below; max must not be zero.
     */
    private static void drawStatBar(int x, int y, int width, int value, int max, int color, int shadeColor, int outlineColor) {
        if (value <= 0) {
            return;
        }
        int barLength = (width << 6) * value / max >> 6;
        graphics.setColor((color & 0xff0000) >> 16, (color & 0xff00) >> 8, color & 0xff);
        graphics.drawLine(x, y, x + barLength, y);
        graphics.drawLine(x, y + 1, x + barLength, y + 1);
        graphics.setColor((shadeColor & 0xff0000) >> 16, (shadeColor & 0xff00) >> 8, shadeColor & 0xff);
        graphics.drawLine(x + 2, y - 1, x + barLength + 1, y - 1);
        graphics.drawLine(x, y + 2, x + barLength - 1, y + 2);
        graphics.setColor((outlineColor & 0xff0000) >> 16, (outlineColor & 0xff00) >> 8, outlineColor & 0xff);
        graphics.drawLine(x + 3, y - 2, x + barLength + 2, y - 2);
        graphics.drawLine(x - 1, y + 3, x + barLength - 1, y + 3);
        graphics.drawLine(x - 1, y + 4, x + barLength - 1, y + 4);
    }

    /**
     * Radar in the top-right corner: each counted monster is placed at its offset from the player
     * divided by 16 (>> 4) around the centre 18, 18 of a 38-pixel ring at 168, 1. A monster 160
     * pixels right of the player lands at 28, 18, inside the ring. The mark's shape follows the
     * monster's movement or facing.
     */
    private static void drawEnemyMarkers() {
        graphics.setColor(255, 0, 0);
        int length = objects[5].length;
        Entity[] monsters = objects[5];
        for (int j = 0; j < length; j++) {
            Monster monster;
            short type;
            // Skips monsters whose bounds type is 17, 9, 14 or 0, whose health is 1 or 9, that are
            // dead, or that lie outside the clamp rectangle.
            if ((type = (monster = (Monster) monsters[j]).bounds[1]) != 17 && type != 9 && type != 14 && type != 0
                    && monster.health != 1 && monster.health != 9 && monster.state > 0 && monster.posX <= clampX2
                    && monster.posX >= clampX1 && monster.posY <= clampY2 && monster.posY >= clampY1) {
                int dx;
                int dy;
                // For player.health 26 the radar centres on the mover.
                if (player.health == 26) {
                    dx = monster.posX - player.mover.posX >> 4;
                    dy = monster.posY - player.mover.posY >> 4;
                } else {
                    dx = monster.posX - player.posX >> 4;
                    dy = monster.posY - player.posY >> 4;
                }
                int radarX = 18 + dx;
                int radarY = 18 + dy;
                if (inRadar(radarX, radarY)) {
                    // A still monster shows a horizontal dash for facing 0 or 1 and a vertical one
                    // for 2 or 3; a moving one shows horizontal when |dx| exceeds twice |dy|,
                    // vertical when |dy| exceeds twice |dx|, otherwise a diagonal chosen by the
                    // sign of dx * dy.
                    if (monster.targetDx == 0 && monster.targetDy == 0) {
                        switch (monster.defaultDir) {
                            case 0:
                            case 1:
                                graphics.drawLine(168 + radarX - 1, 1 + radarY, 168 + radarX + 2, 1 + radarY);
                                graphics.drawLine(168 + radarX - 1, 1 + radarY - 1, 168 + radarX + 2, 1 + radarY - 1);
                                break;
                            case 2:
                            case 3:
                                graphics.drawLine(168 + radarX, 1 + radarY - 1, 168 + radarX, 1 + radarY + 2);
                                graphics.drawLine(168 + radarX - 1, 1 + radarY - 1, 168 + radarX - 1, 1 + radarY + 2);
                                break;
                            default:
                                break;
                        }
                    } else if (Math.abs(monster.targetDx) > Math.abs(monster.targetDy) << 1) {
                        graphics.drawLine(168 + radarX - 1, 1 + radarY, 168 + radarX + 2, 1 + radarY);
                        graphics.drawLine(168 + radarX - 1, 1 + radarY - 1, 168 + radarX + 2, 1 + radarY - 1);
                    } else if (Math.abs(monster.targetDy) > Math.abs(monster.targetDx) << 1) {
                        graphics.drawLine(168 + radarX, 1 + radarY - 1, 168 + radarX, 1 + radarY + 2);
                        graphics.drawLine(168 + radarX - 1, 1 + radarY - 1, 168 + radarX - 1, 1 + radarY + 2);
                    } else if (monster.targetDx * monster.targetDy <= 0) {
                        graphics.drawLine(168 + radarX - 1, 1 + radarY + 1, 168 + radarX + 1, 1 + radarY - 1);
                        graphics.drawLine(168 + radarX - 1, 1 + radarY, 168 + radarX + 1, 1 + radarY - 2);
                    } else {
                        graphics.drawLine(168 + radarX - 1, 1 + radarY - 1, 168 + radarX + 1, 1 + radarY + 1);
                        graphics.drawLine(168 + radarX - 1, 1 + radarY - 2, 168 + radarX + 1, 1 + radarY);
                    }
                }
            }
        }
        // Then the player's own mark at the centre and the ring.
        graphics.setColor(255, 255, 255);
        graphics.drawRect(186, 19, 2, 2);
        graphics.setColor(14725252);
        graphics.drawArc(168, 1, 38, 38, 0, 360);
    }

    /**
     * True when x, y is inside the 2 to 38 square and less than 16 pixels from 19, 19 (squared
     * distance under 256).
     */
    private static boolean inRadar(int x, int y) {
        if (x >= 2 && y >= 2 && x <= 38 && y <= 38) {
            int dx = 19 - x;
            int dy = 19 - y;
            if (dx * dx + dy * dy >= 256) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the table and the kind's Vector on first use; adding the same object twice stores it
     * twice.
     */
    public static void addListener(Entity entity, int kind) {
        if (listeners == null) {
            listeners = new Hashtable();
        }
        Vector vector;
        if ((vector = (Vector) listeners.get(new Integer(kind))) == null) {
            vector = new Vector();
            listeners.put(new Integer(kind), vector);
        }
        vector.addElement(entity);
    }

    /**
     * Removes the first matching entry; unknown kinds are ignored.
     */
    public static void removeListener(Entity entity, int kind) {
        if (listeners != null && listeners.get(new Integer(kind)) != null) {
            ((Vector) listeners.get(new Integer(kind))).removeElement(entity);
        }
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * Puts the loaded level into its start state: readSaveState runs before each object's reset(),
     * so restored fields are in place when reset runs. The camera is limited to the whole map (24
     * pixels per tile) and snapped to the player, the scroll buffer is fully redrawn there,
     * targets and dynamic objects are dropped and the fade ends.
     */
    private static void resetMap() {
        hudHidden = false;
        overlayHidden = false;
        readSaveState();
        setCameraBounds(0, 0, mapWidth * 24, mapHeight * 24);
        resetCamera();
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < objects[i].length; j++) {
                objects[i][j].reset();
            }
        }
        setScroll((short) cameraX, (short) cameraY);
        cameraMode = player.defaultDir;
        focusPlayer(player, true);
        player.target = null;
        Entity[] monsters = objects[5];
        for (int k = 0; k < monsters.length; k++) {
            ((Monster) monsters[k]).currentTarget = null;
        }
        listeners = null;
        GameEvent.savedCode = -1;
        fadeLevel = 0;
    }

    /**
     * True when the two rectangles overlap, with edges inclusive; each is normalised first so
     * corners may come in any order. (0, 0, 10, 10) and (10, 0, 20, 10) share the line x 10 and
     * count as overlapping.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (left1 > right1) {
            int swap = left1;
            left1 = right1;
            right1 = swap;
        }
        if (top1 > bottom1) {
            int swap = top1;
            top1 = bottom1;
            bottom1 = swap;
        }
        if (left2 > right2) {
            int swap = left2;
            left2 = right2;
            right2 = swap;
        }
        if (top2 > bottom2) {
            int swap = top2;
            top2 = bottom2;
            bottom2 = swap;
        }
        if (bottom2 < top1 || top2 > bottom1 || right2 < left1 || left2 > right1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Black bars of fadeLevel / 2 pixels from the top and the bottom, so fadeLevel 208 covers the
     * whole 208-pixel screen.
     */
    private static void drawFadeBars() {
        if (fadeLevel == 0) {
            return;
        }
        Graphics g = graphics;
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, fadeLevel >> 1);
        g.fillRect(0, 208 - (fadeLevel >> 1), 208, fadeLevel >> 1);
    }

    /**
     * Moves fadeLevel toward fadeTarget at 208 pixels per second, clamped at the end: a 66 ms step
     * moves 208 * 66 / 1000 = 13. Returns true while it moved, which makes updateGameplay skip the
     * rest of the step.
     */
    private static boolean advanceFade(int dt) {
        if (fadeLevel == fadeTarget) {
            return false;
        }
        if (fadeTarget > 0) {
            fadeLevel += 208 * dt / 1000;
        } else {
            fadeLevel -= 208 * dt / 1000;
        }
        if (fadeTarget == 0) {
            if (fadeLevel < 0) {
                fadeLevel = 0;
            }
        } else if (fadeLevel > fadeTarget) {
            fadeLevel = fadeTarget;
        }
        return true;
    }

    /**
     * Index of the current line in Constants.codes: entry 0 is reserved for single lines and
     * scripts follow one after another, so with sizes {3, 2, ...} script 1 starts at 1 + 3 = 4 and
     * its second line is 5.
     */
    private static int computeSpellOffset() {
        int offset = 1;
        for (int j = 0; j < Constants.sizes.length && j < spellIndex; j++) {
            offset += Constants.sizes[j];
        }
        return offset + spellLine;
    }

    /**
     * Advances dialogue. In a script (spellIndex not -1) each advance moves to the next line and
     * the script ends after its last line; a single line (spellIndex -1) ends on its first
     * advance. Code 7 ends any line at once. Ending clears spellEntry, which makes screen 10
     * return to spellReturnScreen.
     */
    private static void updateSpell(int dt) {
        if (spellEntry != -1) {
            spellTimer += dt;
            // A line advances on code 5 or KEY_NUM5 unless it is an overlay line, or automatically
            // once spellTimer passes 100 * spellDelay ms: a delay of 20 advances after 2000 ms.
            if ((isKeyHeld(16384) || isKeyHeld(32)) && !overlayText || spellDelay != -1 && spellTimer > 100 * spellDelay) {
                // Manual advances consume the keys so one press moves one line.
                if (!overlayText) {
                    clearKeys();
                }
                if (spellIndex != -1) {
                    spellLine++;
                    spellRedraw = true;
                    spellTimer = 0;
                    if (spellLine < Constants.sizes[spellIndex]) {
                        spellEntry++;
                    }
                    // Lines whose text starts with '_' are skipped when the option is off.
                    while (!sfxEnabled && spellLine < Constants.sizes[spellIndex]
                            && stringData[stringOffsets[Constants.codes[spellEntry * 1] & 0xffff]] == 95) {
                        spellEntry++;
                        spellLine++;
                    }
                    if (spellLine >= Constants.sizes[spellIndex]) {
                        clearSpell();
                    }
                } else {
                    spellEntry = -1;
                    clearSpell();
                }
            }
            if (isKeyHeld(65536)) {
                clearSpell();
            }
        }
    }

    /**
     * Draws the current line. Its code packs the string id in bits 0 to 15, layout flags 0x10000
     * (top), 0x20000 (vertically centred) and 0x40000 (3 pixels of padding), and a speaker in the
     * top byte. The text is measured with a null Graphics to size the panel; by default the panel
     * sits at the bottom, so 3 lines without padding give top 208 - 30 - 10 = 168 and a panel from
     * y 166, 34 pixels high.
     */
    private static void drawSpellText() {
        if (spellEntry != -1) {
            int entry = spellEntry * 1;
            Graphics g = graphics;
            if (spellRedraw) {
                drawScene(g);
                spellRedraw = false;
            }
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            int pad = 0;
            if ((Constants.codes[entry] & 0x40000) != 0) {
                pad = 3;
            }
            int lines = drawWrappedText(null, getString(Constants.codes[entry] & 0xffff), 3, 0, 201, 20);
            int top;
            if ((Constants.codes[entry] & 0x10000) != 0) {
                top = 2;
            } else if ((Constants.codes[entry] & 0x20000) != 0) {
                top = 208 - lines * 10 - 4 >> 1;
            } else {
                top = 208 - lines * 10 - 10 - 2 * pad;
            }
            drawPanel(0, top + 0 - pad - 2, 208, lines * 10 + 4 + 2 * pad);
            int speaker;
            // Unless the top byte equals 352321536, a name tag with string 30 + speaker is drawn
            // above the panel, as wide as the measured name plus 8.
            if ((speaker = Constants.codes[entry] & ~0xffffff) != 352321536) {
                drawPanel(0, top + 0 - pad - 12,
                        fontSprite.drawText(getString(30 + (speaker >> 24)), null, 4, top + 0 - pad - 10, 20) + 8, 10);
                fontSprite.drawText(getString(30 + (speaker >> 24)), graphics, 3, top + 0 - pad - 11, 20);
            }
            drawWrappedText(g, getString(Constants.codes[entry] & 0xffff), 103, top + 0 + 1, 201, 17);
        }
    }

    /**
     * Black box with an outline in colour 13535793, the same colour as the loading bar.
     */
    private static void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(13535793);
        graphics.drawRect(x, y, width - 1, height);
    }

    /**
     * String id is the bytes from stringOffsets[id] to stringOffsets[id + 1], decoded with the
     * platform's default encoding. Before a language file loads every id returns "OK".
     */
    public static String getString(int id) {
        if (stringData == null) {
            return "OK";
        }
        return new String(stringData, stringOffsets[id], stringOffsets[id + 1] - stringOffsets[id]);
    }

    /**
     * Starts script index on screen 10 at the entry given by computeSpellOffset, returning to play
     * afterwards. With sfxEnabled false it searches for the first line not beginning with '_'; if
     * every line begins with one nothing is shown and the three indices become -1. Indices outside
     * Constants.sizes are ignored.
     */
    public static void selectSpell(int index) {
        if (index < Constants.sizes.length && index >= 0) {
            spellIndex = index;
            spellLine = 0;
            spellEntry = computeSpellOffset();
            if (!sfxEnabled) {
                int firstEntry = spellEntry;
                boolean found = false;
                while (!found && spellEntry - firstEntry < Constants.sizes[spellIndex]) {
                    if (stringData[stringOffsets[Constants.codes[spellEntry * 1] & 0xffff]] != 95) {
                        found = true;
                    }
                    spellLine++;
                    spellEntry++;
                }
                // The loop steps one past the line it found, so both counters step back onto it.
                spellLine--;
                spellEntry--;
                if (!found) {
                    spellIndex = -1;
                    spellLine = -1;
                    spellEntry = -1;
                    return;
                }
            }
            spellRedraw = true;
            spellTimer = 0;
            spellReturnScreen = 2;
            setScreen(10);
            spellDelay = -1;
            overlayText = false;
            return;
        }
    }

    private static void clearSpell() {
        spellIndex = -1;
        spellEntry = -1;
        spellDelay = -1;
        overlayText = false;
    }

    /**
     * Shows one line centred (flag 131072 is 0x20000) and waiting for a key.
     */
    public static void castSpell(int speaker, int textId, int mode) {
        castSpellDefault(speaker, textId, (byte) mode, (byte) -1);
    }

    private static void castSpellDefault(int speaker, int textId, byte mode, byte delay) {
        castSpellAt(speaker, textId, delay, 131072);
    }

    /**
     * Builds a one-line script in Constants.codes[0]: the text id in the low 16 bits, the speaker
     * from bit 24, the caller's layout flags and 0x80000. spellEntry 0 with spellIndex -1 ends it
     * on the first advance. The line shows on screen 10 and play resumes on screen 2.
     */
    public static void castSpellAt(int speaker, int textId, byte delay, int flags) {
        clearSpell();
        spellRedraw = true;
        Constants.codes[0] = 0;
        spellDelay = delay;
        Constants.codes[0] |= textId;
        Constants.codes[0] |= speaker << 24;
        Constants.codes[0] |= flags;
        Constants.codes[0] |= 0x80000;
        spellEntry = 0;
        spellTimer = 0;
        spellLine = 0;
        spellReturnScreen = 2;
        setScreen(10);
    }

    /**
     * Like castSpellAt, but the line is an overlay on running play: padded, at the bottom, also
     * flagged 0x100000. As overlay lines ignore the advance keys, it ends after delay * 100 ms or
     * on code 7, and never if delay is -1 and code 7 is not pressed.
     */
    public static void castSpellBurst(int speaker, int textId, byte delay) {
        clearSpell();
        spellRedraw = true;
        spellDelay = delay;
        Constants.codes[0] = 0;
        Constants.codes[0] |= textId;
        Constants.codes[0] |= speaker << 24;
        Constants.codes[0] |= 0x40000;
        Constants.codes[0] |= 0x100000;
        spellEntry = 0;
        spellTimer = 0;
        spellLine = 0;
        overlayText = true;
    }

    private static boolean isSpellActive() {
        if (spellEntry != -1) {
            return true;
        }
        return false;
    }

    public static boolean isSpellPlaying() {
        return isSpellActive();
    }

    /**
     * resetMap sets this to the whole map; map types 5 and 6 also use it for updates and the
     * radar.
     */
    public static void setCameraBounds(int x1, int y1, int x2, int y2) {
        clampX1 = x1;
        clampY1 = y1;
        clampX2 = x2;
        clampY2 = y2;
    }

    /**
     * Pulls the target inside the clamp rectangle; the right and bottom checks run last, so an
     * area narrower than the 208-pixel view puts the target left of or above the minimum.
     */
    private static void clampCamera() {
        if (cameraTargetX < clampX1) {
            cameraTargetX = clampX1;
        }
        if (cameraTargetY < clampY1) {
            cameraTargetY = clampY1;
        }
        if (cameraTargetX + camera_w > clampX2) {
            cameraTargetX = clampX2 - camera_w;
        }
        if (cameraTargetY + camera_h > clampY2) {
            cameraTargetY = clampY2 - camera_h;
        }
    }

    /**
     * 0 for dx > 0, 1 for dx < 0, otherwise 2 for dy < 0 and 3 for dy > 0 or no movement; the
     * horizontal checks run last, so a diagonal counts as horizontal.
     */
    private static int getDirection(int dx, int dy) {
        int direction = 3;
        if (dy > 0) {
            direction = 3;
        }
        if (dy < 0) {
            direction = 2;
        }
        if (dx > 0) {
            direction = 0;
        }
        if (dx < 0) {
            direction = 1;
        }
        return direction;
    }

    /**
     * Targets the view so the entity's position is at its centre.
     */
    public static void centerOn(Entity entity, boolean snap) {
        setCameraTarget(entity.posX - camera_w / 2, entity.posY - camera_h / 2, snap);
    }

    /**
     * Sets cameraManual so the next moveCamera does not follow the player; with snap the camera
     * and its 1/64 fixed-point copy jump at once.
     */
    public static void setCameraTarget(int x, int y, boolean snap) {
        cameraManual = true;
        cameraTargetX = x;
        cameraTargetY = y;
        clampCamera();
        if (snap) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            camX = cameraX << 6;
            camY = cameraY << 6;
        }
    }

    /**
     * Aims the camera ahead of the player's direction of travel. A moving creature updates
     * cameraMode; a still one keeps it. Moving right (0) places the player 35 pixels from the left
     * edge and moving left (1) 141 from it; moving down (3) puts the player 78 pixels from the top
     * and up (2) 144. Without snap the cross axis stays put while the player's box still fits.
     */
    public static void focusPlayer(Creature creature, boolean snap) {
        if (creature.stepDx == 0 && creature.stepDy == 0) {
            // A still creature with health 25 keeps the current target unless snapping.
            if (creature.health == 25 && !snap) {
                return;
            }
            // Health 26 or 32 centres the view on the mover (104 is half of 208).
            if (creature.health == 26 || creature.health == 32) {
                cameraTargetX = creature.mover.posX - 104;
                cameraTargetY = creature.mover.posY - 104;
                clampCamera();
                if (snap) {
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    camX = cameraX << 6;
                    camY = cameraY << 6;
                }
                return;
            }
        } else {
            cameraMode = getDirection(creature.stepDx, creature.stepDy);
        }
        if (cameraMode == 3) {
            if (!snap && creature.posX + creature.bounds[4] <= cameraX + 208 && creature.posX + creature.bounds[2] >= cameraX) {
                cameraTargetX = cameraX;
            } else {
                cameraTargetX = creature.posX - 88;
            }
            cameraTargetY = creature.posY - 78;
        }
        if (cameraMode == 2) {
            if (!snap && creature.posX + creature.bounds[4] <= cameraX + 208 && creature.posX + creature.bounds[2] >= cameraX) {
                cameraTargetX = cameraX;
            } else {
                cameraTargetX = creature.posX - 88;
            }
            cameraTargetY = creature.posY - 144;
        }
        if (cameraMode == 0) {
            cameraTargetX = creature.posX - 35;
            if (!snap && creature.posY + creature.bounds[5] <= cameraY + 208 && creature.posY + creature.bounds[6] >= cameraY) {
                cameraTargetY = cameraY;
            } else {
                cameraTargetY = creature.posY - 102;
            }
        }
        if (cameraMode == 1) {
            cameraTargetX = creature.posX - 141;
            if (!snap && creature.posY + creature.bounds[5] <= cameraY + 208 && creature.posY + creature.bounds[6] >= cameraY) {
                cameraTargetY = cameraY;
            } else {
                cameraTargetY = creature.posY - 102;
            }
        }
        clampCamera();
        if (snap) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            camX = cameraX << 6;
            camY = cameraY << 6;
        }
    }

    /**
     * Snaps the camera to the player facing its defaultDir, leaving no easing to do.
     */
    public static void resetCamera() {
        cameraMode = player.defaultDir;
        focusPlayer(player, true);
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        camX = cameraX << 6;
        camY = cameraY << 6;
    }

    /**
     * Eases the camera toward its target in 1/64-pixel units. The axis with the larger distance
     * moves step = speed * dt units and the other proportionally, without passing the target:
     * speed 6 with dt 66 moves 396 / 64, about 6.2 pixels; 100 by 50 pixels away, y moves half as
     * far as x. holdMode raises the speed to 16, and a player step of at least step sets step to
     * stepSize + 2.
     */
    private static void moveCamera(int dt) {
        if (!cameraManual) {
            focusPlayer(player, false);
        }
        cameraManual = false;
        int j = cameraTargetX - cameraX;
        int k = cameraTargetY - cameraY;
        if (j == 0 && k == 0) {
            return;
        }
        int l = Math.abs(j);
        int i1 = Math.abs(k);
        int speed;
        if (player.holdMode) {
            speed = 16;
        } else {
            speed = 6;
        }
        int step = speed * dt;
        if (player.stepSize >= step) {
            step = player.stepSize + 2;
        }
        int k1 = cameraTargetX << 6;
        int l1 = cameraTargetY << 6;
        int i2 = l > i1 ? l : i1;
        int j2 = (j << 6) / i2;
        int k2 = (k << 6) / i2;
        int l2 = j2 * step >> 6;
        int i3 = k2 * step >> 6;
        if (camX < k1) {
            camX += l2;
            if (camX > k1) {
                camX = k1;
            }
        } else if (camX > k1) {
            camX += l2;
            if (camX < k1) {
                camX = k1;
            }
        }
        if (camY < l1) {
            camY += i3;
            if (camY > l1) {
                camY = l1;
            }
        } else if (camY > l1) {
            camY += i3;
            if (camY < l1) {
                camY = l1;
            }
        }
        cameraX = camX >> 6;
        cameraY = camY >> 6;
    }

    /**
     * Resets the wrap buffer so world point x, y sits at buffer 0, 0 and queues one full redraw,
     * replacing any queued stripes.
     */
    public static void setScroll(short x, short y) {
        scrollOriginX = x;
        scrollOriginY = y;
        scrollX = 0;
        scrollY = 0;
        lastScrollX = x;
        lastScrollY = y;
        drawCount = 0;
        queueDraw(x, y, scrollX, scrollY, fw, fh);
    }

    /**
     * Moves the buffer's origin column by delta and queues the newly exposed world columns,
     * splitting a stripe in two when it wraps. With fw 208, scrollX 200 and delta 16 wrap to 8:
     * world column scrollOriginX + 208 goes to buffer 200 to 207 and scrollOriginX + 216 to buffer
     * 0 to 7. scrollOriginX is still the old origin here; updateScroll updates it afterwards.
     */
    private static void scrollHorizontal(int delta) {
        int oldScrollX = scrollX;
        scrollX += delta;
        if (scrollX >= fw) {
            scrollX -= fw;
            drawScrollStripeX(scrollOriginX + fw, oldScrollX, fw - oldScrollX);
            drawScrollStripeX(scrollOriginX + fw + (fw - oldScrollX), 0, scrollX);
            return;
        }
        if (scrollX < 0) {
            scrollX += fw;
            drawScrollStripeX(scrollOriginX + delta, scrollX, fw - scrollX);
            drawScrollStripeX(scrollOriginX + delta + fw - scrollX, 0, oldScrollX);
            return;
        }
        if (delta > 0) {
            drawScrollStripeX(scrollOriginX + fw, oldScrollX, delta);
            return;
        }
        drawScrollStripeX(scrollOriginX + delta, oldScrollX + delta, -delta);
    }

    /**
     * Queues a full-height stripe of world columns from worldX at buffer column bufferX. Rows wrap
     * too, so it splits at scrollY: world rows from scrollOriginY go to buffer rows scrollY to fh
     * - 1, the rest to rows 0 to scrollY - 1. Width 0 queues nothing.
     */
    private static void drawScrollStripeX(int worldX, int bufferX, int width) {
        if (width == 0) {
            return;
        }
        queueDraw(worldX, scrollOriginY, bufferX, scrollY, width, fh - scrollY);
        if (scrollY != 0) {
            queueDraw(worldX, scrollOriginY + (fh - scrollY), bufferX, 0, width, scrollY);
        }
    }

    /**
     * Vertical counterpart of scrollHorizontal: moves the origin row by delta and queues newly
     * exposed world rows, split when they wrap past fh or below 0.
     */
    private static void scrollVertical(int delta) {
        int oldScrollY = scrollY;
        scrollY += delta;
        if (scrollY >= fh) {
            scrollY -= fh;
            drawScrollStripeY(scrollOriginY + fh, oldScrollY, fh - oldScrollY);
            drawScrollStripeY(scrollOriginY + fh + (fh - oldScrollY), 0, scrollY);
            return;
        }
        if (scrollY < 0) {
            scrollY += fh;
            drawScrollStripeY(scrollOriginY + delta, scrollY, fh - scrollY);
            drawScrollStripeY(scrollOriginY + delta + fh - scrollY, 0, oldScrollY);
            return;
        }
        if (delta > 0) {
            drawScrollStripeY(scrollOriginY + fh, oldScrollY, delta);
            return;
        }
        drawScrollStripeY(scrollOriginY + delta, oldScrollY + delta, -delta);
    }

    /**
     * Queues a full-width stripe of world rows from worldY at buffer row bufferY, split at scrollX
     * like drawScrollStripeX splits at scrollY.
     */
    private static void drawScrollStripeY(int worldY, int bufferY, int height) {
        if (height == 0) {
            return;
        }
        queueDraw(scrollOriginX, worldY, scrollX, bufferY, fw - scrollX, height);
        if (scrollX != 0) {
            queueDraw(scrollOriginX + (fw - scrollX), worldY, 0, bufferY, scrollX, height);
        }
    }

    /**
     * Appends one redraw request; the queue holds 8.
     */
    private static void queueDraw(int worldX, int worldY, int bufferX, int bufferY, int width, int height) {
        int pos = drawCount * 6;
        drawQueue[pos++] = worldX;
        drawQueue[pos++] = worldY;
        drawQueue[pos++] = bufferX;
        drawQueue[pos++] = bufferY;
        drawQueue[pos++] = width;
        drawQueue[pos] = height;
        drawCount++;
    }

    /**
     * Renders each queued request into the map buffer. Java evaluates arguments left to right, so
     * the six pos++ reads take the values in the order queueDraw stored them. The queue is not
     * emptied here; updateScroll or setScroll resets drawCount on the next step.
     */
    private static void flushDrawQueue() {
        int pos = 0;
        for (int n = 0; n < drawCount; n++) {
            drawMapArea(drawQueue[pos++], drawQueue[pos++], drawQueue[pos++], drawQueue[pos++], drawQueue[pos++], drawQueue[pos++], map.getGraphics());
        }
    }

    /**
     * Copies the wrap buffer to the screen in up to four pieces so the world origin lands at
     * screen 0, 0. With scrollX 50 and scrollY 0, buffer columns 50 to 207 go to screen x 0 to 157
     * and columns 0 to 49 to x 158 to 207.
     */
    private static void drawScrollBuffer(Graphics g) {
        int rightWidth = 208 - scrollX;
        int bottomHeight = 208 - scrollY;
        if (rightWidth > 0 && bottomHeight > 0) {
            g.drawRegion(map, scrollX, scrollY, rightWidth, bottomHeight, 0, 0, 0, 0);
        }
        if (scrollX > 0 && bottomHeight > 0) {
            g.drawRegion(map, 0, scrollY, scrollX, bottomHeight, 0, 208 - scrollX, 0, 0);
        }
        if (rightWidth > 0 && scrollY > 0) {
            g.drawRegion(map, scrollX, 0, rightWidth, scrollY, 0, 0, 208 - scrollY, 0);
        }
        if (scrollX > 0 && scrollY > 0) {
            g.drawRegion(map, 0, 0, scrollX, scrollY, 0, 208 - scrollX, 208 - scrollY, 0);
        }
    }

    /**
     * Scrolls the buffer to the camera at x, y. The first call, or a jump of a full buffer width
     * or height on an axis, redraws everything through setScroll. Otherwise the horizontal change
     * runs first, queuing columns at the old vertical origin, then the vertical change queues rows
     * at the new horizontal origin; together the stripes cover the newly exposed L-shaped area,
     * corner included. drawCount is reset first so only this step's stripes are drawn.
     */
    private static void updateScroll(short x, short y) {
        if (firstUpdate) {
            setScroll(x, y);
            firstUpdate = false;
            return;
        }
        drawCount = 0;
        int dx;
        if ((dx = x - lastScrollX) > -fw && dx < fw) {
            if (dx != 0) {
                scrollHorizontal(dx);
            }
            scrollOriginX = x;
            lastScrollX = x;
            int dy;
            if ((dy = y - lastScrollY) > -fh && dy < fh) {
                if (dy != 0) {
                    scrollVertical(dy);
                }
                scrollOriginY = y;
                lastScrollY = y;
                return;
            }
            setScroll(x, y);
            return;
        }
        setScroll(x, y);
    }

    /**
     * Restarts the music of the current screen when the canvas becomes visible again, unless music
     * is off or the pause menu is showing: track 0 for the main menu and for intro pages outside
     * map types 1 and 6, track 2 on screen 7 and track 1 on screen 6.
     */
    public final void showNotify() {
        if (musicEnabled && screenState != 14) {
            if (screenState == 5 && mapType != 1 && mapType != 6) {
                playMusic(0);
            }
            if (screenState == 7) {
                playMusic(2);
            }
            if (screenState == 6) {
                playMusic(1);
            }
            if (screenState == 13) {
                playMusic(0);
            }
            return;
        }
    }

    /**
     * When hidden during play the game switches to the pause menu so it comes back paused; music
     * stops and the Player is dropped, so it is rebuilt on the next playMusic.
     */
    public final void hideNotify() {
        if (screenState == 2 && !showingMessage) {
            returnScreen = 2;
            setScreen(14);
        }
        clearKeys();
        stopMusic();
        midiManager = null;
        currentTrack = -1;
    }

    /**
     * 400 ms vibration when enabled.
     */
    public static void vibrate() {
        if (!vibrationEnabled) {
            return;
        }
        Display display = Display.getDisplay(HPMIDlet.instance);
        display.vibrate(400);
    }

    /**
     * Plays track 0 to 3 if music is on. A different track replaces the current Player with one
     * built from the stored MIDI bytes. Requesting the current track again restarts tracks 0 to 2
     * from the beginning by stopping, deallocating and prefetching anew, while track 3 just starts
     * again. Exceptions are swallowed.
     */
    public static void playMusic(int track) {
        if (musicEnabled && track < 4) {
            if (midiManager != null && currentTrack != track) {
                stopMusic();
            }
            try {
                if (currentTrack != track) {
                    midiManager = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), "audio/midi");
                    midiManager.realize();
                    midiManager.prefetch();
                } else if (track < 3) {
                    midiManager.stop();
                    midiManager.deallocate();
                    midiManager.realize();
                    midiManager.prefetch();
                }
                midiManager.start();
                currentTrack = track;
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Stops, releases and closes the Player and forgets the track; an exception leaves the fields
     * as they were.
     */
    private static void stopMusic() {
        if (midiManager == null) {
            return;
        }
        try {
            midiManager.stop();
            midiManager.deallocate();
            midiManager.close();
            midiManager = null;
            currentTrack = -1;
            System.gc();
            return;
        } catch (Exception exception) {
            return;
        }
    }
}
