/*
 * Runs a small shooter game on a MIDP Canvas, with one background thread created in the
 * constructor that loops through run() for the whole life of the canvas. Each loop handles at most
 * one pending key according to gameState, advances the startup or gameplay logic, calls repaint,
 * and waits until paint sets renderDone before it sleeps out the rest of frameDelay. paint draws
 * whatever gameState selects and also performs some state changes itself: it closes the timed
 * popups, loads the next mission and resets after failure. Most game data is static and shared
 * between the two threads: units holds the player at index 0 and then the spawned units, effects
 * holds shots and explosions, and the mainPak and levelPak bundles are released and reopened as
 * each level loads. Levels are built in a fixed order: enterMap, loadLevelData, moveView and
 * spawnUnit calls, and then showMission.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Text placed before the sent-count line on the purchase screen (state 15); the constructor
     * sets it empty.
     */
    private String smsPrefix;
    /**
     * Text appended after the sent-count line on the purchase screen; wrapText splits it again on
     * every paint of that screen.
     */
    private String smsTail;
    /**
     * Set by loadSmsConfig to the text after the first '|' in the config resource.
     */
    private static String smsAddress;
    /**
     * Set by loadSmsConfig to the text before the first '|' in the config resource.
     */
    private static String smsBuyCode;
    /**
     * Passed to platformRequest when an exit screen is confirmed with the left soft key.
     */
    private static String gameUrl;
    /**
     * First byte of record 1 in the "cs" record store, read by loadSmsCount. A negative value
     * makes Start Game open the purchase screen instead of loading a level, and the value is
     * printed in that screen's text.
     */
    private static byte smsSentCount;
    /**
     * Lines of the purchase screen, rebuilt on every paint of state 15; run uses their count to
     * limit scrolling.
     */
    private String[] wrappedLines;
    /**
     * Horizontal slide position of the purchase banner, changed by 8 px on each paint between
     * about 10 and the banner width minus 200.
     */
    private static int bannerOffset;
    /**
     * Vertical pixel offset added to every purchase text line; each up or down key changes it by
     * 20.
     */
    private static int scrollY;
    /**
     * Direction of the banner slide: true makes bannerOffset shrink, false makes it grow.
     */
    private static boolean bannerReverse;
    private Image bannerImage;
    private Image overlayImage;
    /**
     * One title per mission, indexed by missionIndex; the array length (five) is also the mission
     * count that the mission-complete handler in paint checks.
     */
    private static String[] missionTitles;
    /**
     * Resource paths of the weapon icons, indexed by player.state; loadSkillImage also uses them
     * as sprite cache keys.
     */
    private static String[] fstImagePaths;
    /**
     * Two texts for the text screen (state 3), chosen as helpTexts[menuIndex - 2] from main menu
     * items 2 and 3, or index 0 from the pause menu.
     */
    private static String[] helpTexts;
    /**
     * Six main menu entries; state 4 shows one at a time and left/right cycles through them with
     * wrap-around.
     */
    private static String[] mainMenuItems;
    /**
     * Four pause menu entries, listed vertically in the popup drawn by drawMenu.
     */
    private static String[] pauseMenuItems;
    /**
     * Indexed by soundOn (0 or 1) and appended to the sound entry of both menus.
     */
    private static String[] soundOptions;
    /**
     * Filled by loadSprites from the even-numbered '|' fields of the sprite table.
     */
    public static String[] spriteNames;
    /**
     * Filled by loadSprites from the odd-numbered '|' fields, so spriteAliases[i] pairs with
     * spriteNames[i].
     */
    public static String[] spriteAliases;
    /**
     * Current screen, read by both run and paint: 1 startup, 2 title, 3 scrolling text, 4 main
     * menu, 6 play, 7 mission complete popup, 8 loading, 9 exit and confirm screens, 11 pause
     * menu, 12 mission popup closed by key, 13 timed message then reset, 14 mission popup closed
     * by time, 15 purchase screen.
     */
    static byte gameState;
    /**
     * Direction flags set by run from keyCode in state 6 and read later in the same loop; all four
     * stay set until keyReleased clears them together.
     */
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * While true, keyPressed drops every key. beginLoading sets it, and it is cleared when the
     * state 14 popup times out or when hideNotify moves a gameplay state into the pause menu.
     */
    private boolean inputLocked;
    static final Font menuFont;
    private static Font smallFont;
    /**
     * Row height used to size and lay out every popup and menu.
     */
    static final int fontHeight;
    private Thread gameThread;
    /**
     * Minimum length of one run loop in milliseconds: 20 during startup and 80 once startup
     * finishes.
     */
    private static int frameDelay;
    /**
     * General resource bundle. It starts as m.pak, is replaced by the current map pack during
     * loading, is null during play once loadLevel finishes, and resetLevel reopens m.pak.
     */
    static ResourceBundle mainPak;
    /**
     * Second bundle, opened as co.pak by loadLevel for bomb images and the first weapon icon, then
     * nulled at the end of loadLevel.
     */
    static ResourceBundle levelPak;
    /**
     * Fixed at 240x320 in the static block; layout uses these values, not the canvas size the
     * device reports.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static Random random;
    /**
     * Two arrow images drawn on either side of the current main menu entry; loaded when the title
     * screen is left and dropped when a level starts.
     */
    private static Image[] menuImages;
    private static Image roleImage;
    private static Image hpImage;
    private static Image[] skillImages;
    /**
     * Empty and full loading bar images; the full one is clipped to 13 px per loadStep.
     */
    private static Image[] loadingImages;
    /**
     * Image cut into a 3x3 grid of cells by drawTiledFrame for popup borders.
     */
    private static Image panelImage;
    /**
     * Six Frame objects created by initSprites; they are dropped when a level starts.
     */
    private Frame[] sprites;
    /**
     * 1 when music is enabled and 0 when disabled; also indexes soundOptions.
     */
    static byte soundOn;
    /**
     * Raw signed map bytes per tile, indexed [col][row]; isWalkable requires a positive value here
     * and a non-negative value in terrainFlags.
     */
    private byte[][] terrainCodes;
    private byte[][] terrainFlags;
    /**
     * Absolute values of the raw map bytes, used as 1-based indexes into tileImages; 0 draws
     * nothing for that layer.
     */
    private byte[][] layer1Tiles;
    private byte[][] layer2Tiles;
    /**
     * Whole contents of the sprite data file; the first two bytes hold the sprite count, high byte
     * first.
     */
    public static byte[] sprFileData;
    public static byte sprRecordSize;
    /**
     * Tile images for the current map, indexed by layer value minus 1.
     */
    private Image[] tileImages;
    /**
     * The player unit, created in loadLevel with type 0 and id 0 and added first to units by
     * loadLevelData, so it is element 0 during play.
     */
    private static Sprite2 player;
    /**
     * Sprite2 objects for the player and every spawned unit, including bosses and pickups; dead
     * units other than the player are removed in run.
     */
    private static Vector units;
    /**
     * Sprite objects for shots and explosions; run removes any whose alive flag is false.
     */
    private static Vector effects;
    /**
     * Pixel offset of the map relative to the screen, zero or negative; screen position equals
     * world position plus this offset.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    int mapCols;
    int mapRows;
    private int tileW;
    private int tileH;
    /**
     * Number of whole tiles needed to cover the screen, rounded up; paint adds one more when the
     * map is not aligned to the screen edge.
     */
    private int viewCols;
    private int viewRows;
    /**
     * Number of filled sprite cache slots; loadSpriteFrames appends at this index and
     * clearSpriteCache resets it to 0.
     */
    private static byte spriteCacheCount;
    /**
     * Capacity of the sprite cache; the key and image arrays are allocated with this length.
     */
    private static byte spriteCacheSize;
    private static String[] spriteCacheKeys;
    private static Image[][] spriteCacheImages;
    /**
     * Number of filled slots in the separate 20-slot frame cache used by loadFrameSet; only
     * resetLevel empties it.
     */
    private static byte frameCacheCount;
    private static byte frameCacheSize;
    private static String[] frameCacheKeys;
    private static Image[][] frameCacheImages;
    /**
     * Id written by canMove when a collision is found, or -1 when the id-0 unit would leave the
     * map; boss movement in run checks it for 0.
     */
    private int collidedOwner;
    /**
     * Set by canMove when terrain blocked the step. Ordinary enemies pick a random new direction
     * only when canMove failed and this is false, that is, when a map edge or another unit blocked
     * them.
     */
    private boolean pathBlocked;
    /**
     * Read cursor into the map byte array while loadLevelData parses it.
     */
    private int parseIndex;
    /**
     * Pack opened by enterMap; loadLevelData reopens it as mainPak after loading the tile packs.
     */
    private String mapPath;
    /**
     * Linear tile index under the player at the previous steerPlayer call, so a goal tile
     * completes the mission only when the player steps onto it.
     */
    private int lastTile;
    /**
     * Source of unit ids; loadLevelData resets it and spawnUnit increments it first, so spawned
     * units get ids 1, 2, 3 and onward.
     */
    private int unitCounter;
    private int frameStep;
    /**
     * Incremented once per run loop; showMission, showMissionComplete, beginLoading and
     * initSprites reset it to time title blinking and popup durations.
     */
    int frameCounter;
    /**
     * Selected entry, shared by the main menu (state 4) and the pause menu (state 11); both reset
     * it to 0 when opened.
     */
    private int menuIndex;
    /**
     * Lines of the current text screen or popup, produced by wrapTextLoose.
     */
    private static String[] textLines;
    /**
     * Toggled by the fire key in play; while true the player fires on every fourth frame.
     */
    private static boolean autoFire;
    /**
     * Explosion images; their size is used to centre new explosions on a unit or a point.
     */
    static Image[] bombImages;
    /**
     * Current mission from 0 to 4. Startup reads it from the "ROLE" record store, loadSmsCount
     * resets it to 0, and the mission-complete popup raises it.
     */
    private int missionIndex;
    /**
     * Loading progress from 0 to 10, drawn as a bar 13 px wide per step.
     */
    private int loadStep;
    /**
     * Goal tile columns and rows for the current mission; loadLevel turns each pair into a linear
     * index in goalTiles.
     */
    private int[] goalX;
    private int[] goalY;
    private int[] goalTiles;
    /**
     * Hand-off from the event thread: keyPressed sets the flag and the code, and run handles them
     * once and clears the flag.
     */
    private boolean keyPending;
    private int keyCode;
    public static Image[] explosionImages;
    /**
     * Explosion flash counter and end frame set by startExplosion and advanced once per paint by
     * drawExplosion.
     */
    private static int explosionFrame;
    private static int explosionEnd;
    private static boolean explosionActive;
    /**
     * Looping MIDI background music created during startup; startMusic and stopMusic catch every
     * exception, including a null player.
     */
    private static Player midiPlayer;
    private static byte[] keyCodesPositive;
    private static byte[] keyCodesNegative;
    /**
     * Popup size in pixels, computed from the widest text line plus 8 and from the line count
     * times fontHeight plus 10.
     */
    public static int popupWidth;
    public static int popupHeight;
    /**
     * Set to 1 at the end of paint; run yields until it is set and then clears it, so each logic
     * step waits for one paint.
     */
    private static int renderDone;
    /**
     * Vertical scroll of the text screen in pixels, advanced by drawTextBox in state 3 and reset
     * in other states.
     */
    private int scrollOffset;
    private boolean firstRun;
    private Image mainImage;
    private Image lastImage;
    private static Font exitFont;
    /**
     * Selects the state 9 mode: true shows the return-to-main-menu confirmation, false shows the
     * exit screens chosen by exitChoice.
     */
    private boolean confirmMenuOpen;
    /**
     * Selects one of three exit screens in state 9 (0, 1 or 2) and what each soft key does on it.
     */
    private int exitChoice;
    /**
     * False after the canvas is hidden; paint then covers the screen with a prompt until the next
     * key press restores it.
     */
    private boolean focused;
    /**
     * Set when hideNotify turned music off, so run turns music back on at the next key press.
     */
    private boolean resumePending;
    /**
     * True when the text screen was opened from the pause menu, so closing it returns to state 11
     * instead of the main menu.
     */
    private boolean helpOpened;
    
    static {
        GameCanvas.gameUrl = "http://portal.example/gamecms/go/jpgd";
        GameCanvas.smsSentCount = 0;
        GameCanvas.bannerOffset = 0;
        GameCanvas.scrollY = 0;
        GameCanvas.bannerReverse = true;
        GameCanvas.missionTitles = new String[] { "\u4efb\u52a1\u4e00:\u5360\u9886\u654c\u4eba\u57fa\u5730,\u62b5\u8fbe\u9884\u5b9a\u5730\u70b9", "\u4efb\u52a1\u4e8c:\u6d88\u706d\u654c\u4eba\u608d\u532a\u5934", "\u4efb\u52a1\u4e09:\u8fdb\u653b\u654c\u4eba,\u5360\u9886\u608d\u532a\u79d1\u6280\u7814\u7a76\u6240", "\u4efb\u52a1\u56db:\u6d88\u706d\u608d\u532a\u4e3b\u529b\u519b\u961f", "\u4efb\u52a1\u4e94:\u6d88\u706d\u7ec8\u7ea7BOSS" };
        GameCanvas.fstImagePaths = new String[] { "/fst0.png", "/snd0.png", "/thd0.png", "/fth0.png", "/fve0.png" };
        GameCanvas.helpTexts = new String[] { "\n\u608d\u532a\u5728\u4e2d\u56fd\u897f\u90e8\u7684\u4e0a\u8352\u91ce\u5904\u5efa\u7acb\u4e86\u8bb8\u591a\u6839\u636e\u5730\uff0c\u52bf\u56fe\u638c\u63a7\u4e2d\u56fd\uff0c\u53d1\u73b0\u5371\u673a\u7684\u4e2d\u56fd\u9632\u536b\u603b\u90e8\u6d3e\u51fa\u8d85\u7ea7\u8b66\u5bdf\u524d\u53bb\u6363\u6bc1\u608d\u532a\u7684\u5de2\u7a74\u3002\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u6570\u5b57\u952e1\u30013\u30017\u30019\uff1a\u56db\u4e2a\u65b9\u5411\u89d2\u5ea6\u503e\u659c\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u4efb\u52a1\u83dc\u5355\u3001\u8fd4\u56de\n\u4e2d\u952e\uff1a\u6309\u4e0b\u5f00\u706b\u3001\u518d\u6309\u4e0b\u505c\u6b62\u5c04\u51fb", "\n\u793a\u4f8b\u79d1\u6280\n\u5ba2\u670d\u7535\u8bdd:010-00000000\nEmail:support@company.example" };
        GameCanvas.mainMenuItems = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u66f4\u591a\u7cbe\u5f69", "\u9000\u51fa\u6e38\u620f" };
        GameCanvas.pauseMenuItems = new String[] { "\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
        GameCanvas.soundOptions = new String[] { "\u5173", "\u5f00" };
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        GameCanvas.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = GameCanvas.menuFont.getHeight();
        // Screen size is fixed, not taken from getWidth and getHeight.
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        GameCanvas.random = new Random();
        GameCanvas.soundOn = 1;
        GameCanvas.sprRecordSize = 28;
        GameCanvas.units = new Vector();
        GameCanvas.effects = new Vector();
        // Each sprite cache slot starts with a one-element array, which loadSpriteFrames replaces
        // with the real frame array.
        GameCanvas.spriteCacheSize = 15;
        GameCanvas.spriteCacheKeys = new String[GameCanvas.spriteCacheSize];
        GameCanvas.spriteCacheImages = new Image[GameCanvas.spriteCacheSize][1];
        GameCanvas.frameCacheSize = 20;
        GameCanvas.frameCacheKeys = new String[GameCanvas.frameCacheSize];
        // Frame cache rows stay null until loadFrameSet fills them.
        GameCanvas.frameCacheImages = new Image[GameCanvas.frameCacheSize][];
        GameCanvas.autoFire = false;
        // Two tables of key code values.
        GameCanvas.keyCodesPositive = new byte[] { 1, 6, 2, 5, 20, 22, 21 };
        GameCanvas.keyCodesNegative = new byte[] { -1, -2, -3, -4, -5, -6, -7 };
        GameCanvas.renderDone = 0;
        exitFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    /**
     * Builds the canvas, opens m.pak and starts the game thread in state 1; run handles everything
     * after that.
     */
    public GameCanvas() {
        this.smsPrefix = "";
        this.smsTail = "\n\u719f\u6089\u7684\u53cd\u6050\u7cbe\u82f1cs\u624b\u673a\u7248\u5b8c\u7f8e\u518d\u73b0,\u753b\u9762\u5236\u4f5c\u7cbe\u7ec6,\u6e38\u620f\u5448\u73b0\u4e86\u706b\u7206\u7684\u753b\u9762\uff0c\u7ed9\u4eba\u4e00\u79cd\u7d27\u5f20\u523a\u6fc0\u7684\u5feb\u611f.\u6e38\u620f\u96be\u5ea6\u4f1a\u968f\u7740\u6e38\u620f\u5173\u5361\u7684\u9010\u5c42\u9012\u589e\u3002\u5982\u679c\u60f3\u8981\u5f97\u5230\u9ad8\u5206\uff0c\u4f60\u5fc5\u987b\u5408\u7406\u5b89\u6392\u884c\u52a8\u8def\u7ebf\uff0c\u6765\u907f\u514d\u6216\u51cf\u5c11\u4f24\u4ea1\uff0c\u8fd9\u7edd\u5bf9\u662f\u4e00\u6b3e\u8003\u9a8c\u4f60\u7efc\u5408\u80fd\u529b\u7684\u6e38\u620f\uff01\u5b64\u80c6\u82f1\u96c4\u72ec\u95ef\u9f99\u6f6d\u864e\u7a74\uff0c\u9762\u5bf9\u65e0\u6570\u654c\u4eba\uff0c\u5e72\u6389\u4ed6\u4eec\u5c31\u662f\u4f60\u552f\u4e00\u7684\u7b54\u6848\uff0c\u5982\u6b64\u51fa\u8272\u7684\u6e38\u620f\uff0c\u4f60\u8fd8\u7b49\u4ec0\u4e48\u5462!";
        this.frameStep = 6;
        this.menuIndex = 0;
        this.missionIndex = 0;
        this.mapPath = null;
        this.firstRun = true;
        this.confirmMenuOpen = false;
        this.exitChoice = 0;
        this.focused = true;
        this.resumePending = false;
        this.helpOpened = false;
        // Reads the purchase configuration into smsBuyCode and smsAddress before anything is
        // drawn.
        this.loadSmsConfig("/yicha.txt");
        this.setFullScreenMode(true);
        try {
            // A failed load leaves mainImage null; paint tries again before it draws the title or
            // menu.
            if (this.mainImage == null) {
                this.mainImage = Image.createImage("/main.png");
            }
        }
        catch (IOException ex) {}
        // No level pack is open until a level is loaded; m.pak serves the title and menus.
        GameCanvas.levelPak = null;
        GameCanvas.mainPak = new ResourceBundle("/m.pak");
        // State 1 makes run read the saved mission and set up music before the title appears.
        GameCanvas.gameState = 1;
        GameCanvas.frameDelay = 20;
        // The thread begins run() at once, so every field that run reads must be set before this
        // point.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
    
    // Splits text into lines no wider than n pixels; a newline also ends a line.
    private static String[] wrapText(final String s, final int n) {
        int n2 = 0;
        int i = 0;
        final Vector vector = new Vector();
        // The appended newline makes the loop emit the last line even when the text does not end
        // with one.
        final String string = s + '\n';
        for (int j = 0; j < string.length(); ++j) {
            i += GameCanvas.menuFont.charWidth(string.charAt(j));
            // A line ends when the running width passes n or at a newline; after a width break the
            // next line starts at the character that overflowed.
            if (i > n || string.charAt(j) == '\n') {
                vector.addElement(string.substring(n2, j));
                n2 = j;
                // A newline is not copied into either line, so the start index skips past it.
                if (string.charAt(j) == '\n') {
                    ++n2;
                }
                i = 0;
            }
        }
        final String[] array;
        // Copies the collected lines into an array of exactly the right size.
        vector.copyInto(array = new String[vector.size()]);
        vector.removeAllElements();
        return array;
    }
    
    protected final void showNotify() {
    }
    
    /**
     * Runs when the canvas is hidden: it stops music and remembers to resume it, and it moves the
     * gameplay screens into the pause menu.
     */
    protected final void hideNotify() {
        // With these chained inequalities the test holds for any single state value, so focused is
        // cleared on every hide; the block further down sets it back to true for the gameplay
        // states.
        if (GameCanvas.gameState != 6 || GameCanvas.gameState != 11 || GameCanvas.gameState != 13 || GameCanvas.gameState != 12 || GameCanvas.gameState != 14 || GameCanvas.gameState != 7) {
            this.focused = false;
        }
        // soundOn is cleared after stopMusic, because stopMusic returns early when sound is off;
        // resumePending records that run should turn music back on later.
        if (GameCanvas.soundOn == 1) {
            stopMusic();
            GameCanvas.soundOn = 0;
            this.resumePending = true;
        }
        // States 6, 7 and 11 to 14 switch to the pause menu with input unlocked and the first
        // entry selected, so the player returns to a paused game.
        if (GameCanvas.gameState == 6 || GameCanvas.gameState == 11 || GameCanvas.gameState == 13 || GameCanvas.gameState == 12 || GameCanvas.gameState == 14 || GameCanvas.gameState == 7) {
            this.inputLocked = false;
            GameCanvas.gameState = 11;
            this.focused = true;
            this.menuIndex = 0;
        }
    }
    
    /**
     * Starts playback only when sound is enabled; any exception from the player is swallowed.
     */
    private static void startMusic() {
        if (GameCanvas.soundOn == 0) {
            return;
        }
        try {
            GameCanvas.midiPlayer.start();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops playback only when sound is enabled and realizes the player again; exceptions are
     * swallowed.
     */
    private static void stopMusic() {
        if (GameCanvas.soundOn == 0) {
            return;
        }
        try {
            GameCanvas.midiPlayer.stop();
            GameCanvas.midiPlayer.realize();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Frees the music player: it stops it if playing, then deallocates, closes and nulls it, after
     * which startMusic and stopMusic fail inside their own catch blocks.
     */
    public static void releasePlayer() {
        if (GameCanvas.midiPlayer != null) {
            try {
                if (GameCanvas.midiPlayer.getState() == Player.STARTED) {
                    GameCanvas.midiPlayer.stop();
                }
            }
            catch (Exception ex) {}
            GameCanvas.midiPlayer.deallocate();
            GameCanvas.midiPlayer.close();
            GameCanvas.midiPlayer = null;
        }
    }
    
    /**
     * Order matters: the flag is set to 1 before startMusic and cleared only after stopMusic,
     * because both return early while soundOn is 0.
     */
    private void toggleMusic() {
        if (GameCanvas.soundOn == 0) {
            GameCanvas.soundOn = 1;
            startMusic();
        }
        else {
            stopMusic();
            GameCanvas.soundOn = 0;
        }
    }
    
    /**
     * Stores soundOn as one byte in record 1 of the "SND" store, overwriting it when the record
     * exists or adding it on first save; errors are ignored.
     */
    public static void saveSoundSetting() {
        final byte[] data = new byte[1];
        data[0] = GameCanvas.soundOn;
        try {
            final RecordStore open = RecordStore.openRecordStore("SND", true);
            if (open.getNumRecords() > 0) {
                open.setRecord(1, data, 0, data.length);
            }
            else {
                open.addRecord(data, 0, data.length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the sent count from record 1 of the "cs" store and resets missionIndex to 0, so Start
     * Game from the main menu begins at the first mission; an empty store leaves the count
     * unchanged.
     */
    private void loadSmsCount() {
        this.missionIndex = 0;
        try {
            final RecordStore open = RecordStore.openRecordStore("cs", true);
            if (open.getNumRecords() > 0) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(1));
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                GameCanvas.smsSentCount = dataInputStream.readByte();
                System.out.println("smsNum====================\u53d6>>>" + GameCanvas.smsSentCount);
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Saves missionIndex as one byte in record 1 of the "ROLE" store; the startup state reads the
     * same byte back.
     */
    public final void saveRole() {
        try {
            final RecordStore open = RecordStore.openRecordStore("ROLE", true);
            final byte[] array = new byte[1];
            array[0] = (byte)this.missionIndex;
            if (open.getNumRecords() > 0) {
                open.setRecord(1, array, 0, array.length);
            }
            else {
                open.addRecord(array, 0, array.length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    // Reads the sprite table: the name list is stored as "name|alias|name|alias|...".
    private void loadSprites() {
        // The sprite count comes from the first two bytes, high byte first; for example bytes 0x00
        // 0x1E give 30 names and aliases.
        final int n = (GameCanvas.sprFileData = GameCanvas.mainPak.loadBytes("/spr.spr"))[0] << 8 | (GameCanvas.sprFileData[1] & 0xFF);
        GameCanvas.spriteNames = new String[n];
        GameCanvas.spriteAliases = new String[n];
        String table = null;
        // The table is looked up in mainPak first and in levelPak when mainPak returns null.
        if (GameCanvas.mainPak != null) {
            table = GameCanvas.mainPak.loadString("/spr.sps");
        }
        if (table == null) {
            table = GameCanvas.levelPak.loadString("/spr.sps");
        }
        int n3 = 0;
        int n5;
        // Each '|' closes a field and the field counter alternates between names and aliases;
        // "a|b|c|d|" gives names a and c and aliases b and d, and text after the last '|' is
        // ignored.
        for (int i = n5 = 0; i < table.length(); ++i) {
            if (table.charAt(i) == '|') {
                if (n3 % 2 == 0) {
                    GameCanvas.spriteNames[n3 / 2] = table.substring(n5, i);
                }
                else {
                    GameCanvas.spriteAliases[n3 / 2] = table.substring(n5, i);
                }
                ++n3;
                n5 = i + 1;
            }
        }
    }
    
    /**
     * Creates and configures the Frame objects used on the title screen, restarts the frame
     * counter and shows the title (state 2).
     */
    private void initSprites() {
        this.sprites = new Frame[6];
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = new Frame();
        }
        this.sprites[0].setValues(-169, 0, 21, 0, 8, 0);
        this.sprites[1].setValues(GameCanvas.screenWidth, 0, -5, 0, 5, 0);
        this.sprites[2].setValues((GameCanvas.screenWidth << 1) / 3, -30, 0, 10, 5, 0);
        this.sprites[3].setValues((GameCanvas.screenWidth << 1) / 3, 220, 0, -23, 5, 0);
        this.sprites[4].setValues(0, 0, 28, 11, 5, 0);
        this.frameCounter = 0;
        GameCanvas.gameState = 2;
    }
    
    /**
     * Draws an image clipped to its own bounds and then sets an empty clip, so callers must set a
     * clip again before drawing anything else.
     */
    public final void drawImageAt(final Graphics graphics, final Image image, final int x, final int y) {
        graphics.setClip(x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 0, 0);
    }
    
    /**
     * Game loop, run forever by the thread started in the constructor: it handles one pending key,
     * advances the logic for the current state, repaints, waits for paint to finish and pads the
     * loop to frameDelay.
     */
    public final void run() {
        while (true) {
            // Start of this loop, used at the end to wait out the rest of frameDelay.
            long currentTimeMillis = System.currentTimeMillis();
            ++this.frameCounter;
            // A pending key is handled exactly once per loop and cleared at the end of this block.
            if (this.keyPending) {
                // After the canvas was hidden, the first key other than 999 only restores focus:
                // keyCode becomes 99, which matches no handler below.
                if (!this.focused) {
                    if (this.keyCode != 999) {
                        this.focused = true;
                        this.keyCode = 99;
                    }
                    // Music that hideNotify turned off comes back on the first key after
                    // returning, whether or not focus was lost.
                    if (GameCanvas.soundOn == 0 && this.resumePending) {
                        GameCanvas.soundOn = 1;
                        startMusic();
                        this.resumePending = false;
                    }
                }
                else if (this.focused && GameCanvas.soundOn == 0 && this.resumePending) {
                    GameCanvas.soundOn = 1;
                    startMusic();
                    this.resumePending = false;
                }
                switch (GameCanvas.gameState) {
                    case 2: {
                        // Keys on the title screen are ignored for the first 21 frames; after that
                        // any key loads the arrow images and opens the main menu.
                        if (this.frameCounter > 21) {
                            GameCanvas.menuImages = new Image[2];
                            for (int i = 0; i < 2; ++i) {
                                GameCanvas.menuImages[i] = GameCanvas.mainPak.loadImage("/m" + i + ".png");
                            }
                            this.menuIndex = 0;
                            GameCanvas.gameState = 4;
                            break;
                        }
                        break;
                    }
                    case 11: {
                        // Pause menu: up and down wrap around the four entries, so up from entry 0
                        // selects entry 3.
                        switch (mapKeyCode(this.keyCode)) {
                            case -1: {
                                if (--this.menuIndex < 0) {
                                    this.menuIndex = GameCanvas.pauseMenuItems.length - 1;
                                    break;
                                }
                                break;
                            }
                            case -2: {
                                if (++this.menuIndex > GameCanvas.pauseMenuItems.length - 1) {
                                    this.menuIndex = 0;
                                    break;
                                }
                                break;
                            }
                            case -5: {
                                switch (this.menuIndex) {
                                    // Entry 3 opens the return-to-main-menu confirmation in state
                                    // 9.
                                    case 3: {
                                        GameCanvas.gameState = 9;
                                        this.confirmMenuOpen = true;
                                        break;
                                    }
                                    // Entry 2 shows helpTexts[0] in the text screen and marks it
                                    // as opened from the pause menu.
                                    case 2: {
                                        this.helpOpened = true;
                                        GameCanvas.textLines = wrapTextLoose(GameCanvas.helpTexts[this.menuIndex - 2], GameCanvas.screenWidth - 40);
                                        GameCanvas.gameState = 3;
                                        this.scrollOffset = 0;
                                        break;
                                    }
                                    case 1: {
                                        this.toggleMusic();
                                        break;
                                    }
                                    // Entry 0 returns to play.
                                    case 0: {
                                        this.menuIndex = 0;
                                        GameCanvas.gameState = 6;
                                        break;
                                    }
                                }
                                break;
                            }
                            // The right soft key also resumes play.
                            case -7: {
                                this.menuIndex = 0;
                                GameCanvas.gameState = 6;
                                break;
                            }
                        }
                        break;
                    }
                    // Purchase screen: up and down scroll the text 20 px at a time within plus or
                    // minus (font height + 3) times (line count - 3); with 20 px lines and 10
                    // lines the limit is 161 px.
                    case 15: {
                        switch (this.keyCode) {
                            case Canvas.KEY_NUM2:
                            case -1: {
                                if (GameCanvas.scrollY < (GameCanvas.menuFont.getHeight() + 3) * (this.wrappedLines.length - 3)) {
                                    GameCanvas.scrollY += 20;
                                    break;
                                }
                                break;
                            }
                            case Canvas.KEY_NUM8:
                            case -2: {
                                if (GameCanvas.scrollY > -(GameCanvas.menuFont.getHeight() + 3) * (this.wrappedLines.length - 3)) {
                                    GameCanvas.scrollY -= 20;
                                    break;
                                }
                                break;
                            }
                            // The right soft key returns to the main menu.
                            case -7: {
                                GameCanvas.gameState = 4;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // A close key returns to the main menu, or to the pause menu when the text
                        // was opened from there.
                        if (!this.helpOpened && (this.keyCode == -7 || mapKeyCode(this.keyCode) == -5)) {
                            GameCanvas.textLines = null;
                            GameCanvas.gameState = 4;
                            this.scrollOffset = 0;
                        }
                        else if (this.helpOpened && (this.keyCode == -7 || mapKeyCode(this.keyCode) == -5)) {
                            this.menuIndex = 0;
                            GameCanvas.gameState = 11;
                            this.helpOpened = false;
                        }
                        this.repaint();
                        break;
                    }
                    case 4: {
                        // Main menu: left and right move through the six entries with wrap-around,
                        // and fire activates the shown entry.
                        switch (mapKeyCode(this.keyCode)) {
                            case -3: {
                                if (--this.menuIndex < 0) {
                                    this.menuIndex = GameCanvas.mainMenuItems.length - 1;
                                    break;
                                }
                                break;
                            }
                            case -4: {
                                if (++this.menuIndex > GameCanvas.mainMenuItems.length - 1) {
                                    this.menuIndex = 0;
                                    break;
                                }
                                break;
                            }
                            case -5: {
                                switch (this.menuIndex) {
                                    case 0: {
                                        // Start Game reads the stored count; a negative count
                                        // opens the purchase screen, otherwise the first mission
                                        // loads and the menu images and title objects are dropped.
                                        System.gc();
                                        this.loadSmsCount();
                                        if (GameCanvas.smsSentCount < 0) {
                                            GameCanvas.gameState = 15;
                                            break;
                                        }
                                        this.loadLevel();
                                        GameCanvas.menuImages = null;
                                        this.sprites = null;
                                        break;
                                    }
                                    case 1: {
                                        this.toggleMusic();
                                        break;
                                    }
                                    // Entries 2 and 3 open the text screen with helpTexts[0] and
                                    // helpTexts[1].
                                    case 2:
                                    case 3: {
                                        GameCanvas.textLines = wrapTextLoose(GameCanvas.helpTexts[this.menuIndex - 2], GameCanvas.screenWidth - 40);
                                        GameCanvas.gameState = 3;
                                        this.scrollOffset = 0;
                                        break;
                                    }
                                    // Entry 4 opens exit screen 2 and entry 5 opens exit screen 0,
                                    // both in state 9.
                                    case 4: {
                                        this.exitChoice = 2;
                                        GameCanvas.gameState = 9;
                                        break;
                                    }
                                    case 5: {
                                        this.exitChoice = 0;
                                        GameCanvas.gameState = 9;
                                        break;
                                    }
                                }
                                break;
                            }
                            // The right soft key goes back to the title screen and drops the arrow
                            // images; leaving the title reloads them.
                            case -7: {
                                GameCanvas.menuImages = null;
                                System.gc();
                                GameCanvas.gameState = 2;
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Direction keys and their number-key equivalents set held flags that the
                        // play logic below reads in this same loop; diagonal number keys set two
                        // flags.
                        switch (this.keyCode) {
                            case -1:
                            case Canvas.KEY_NUM2: {
                                this.upHeld = true;
                                break;
                            }
                            case -2:
                            case Canvas.KEY_NUM8: {
                                this.downHeld = true;
                                break;
                            }
                            case -3:
                            case Canvas.KEY_NUM4: {
                                this.leftHeld = true;
                                break;
                            }
                            case -4:
                            case Canvas.KEY_NUM6: {
                                this.rightHeld = true;
                                break;
                            }
                            case Canvas.KEY_NUM1: {
                                this.upHeld = true;
                                this.leftHeld = true;
                                break;
                            }
                            case Canvas.KEY_NUM3: {
                                this.upHeld = true;
                                this.rightHeld = true;
                                break;
                            }
                            case Canvas.KEY_NUM7: {
                                this.downHeld = true;
                                this.leftHeld = true;
                                break;
                            }
                            case Canvas.KEY_NUM9: {
                                this.downHeld = true;
                                this.rightHeld = true;
                                break;
                            }
                            // Fire toggles continuous shooting rather than firing once.
                            case -5:
                            case Canvas.KEY_NUM5: {
                                GameCanvas.autoFire = !GameCanvas.autoFire;
                                break;
                            }
                            // The left soft key sizes the pause popup to the widest entry plus 8
                            // px and to one row per entry plus 10 px, then opens the pause menu.
                            case -6: {
                                GameCanvas.popupWidth = GameCanvas.menuFont.stringWidth(GameCanvas.pauseMenuItems[0]);
                                for (int k = 0; k < GameCanvas.pauseMenuItems.length; ++k) {
                                    if (GameCanvas.menuFont.stringWidth(GameCanvas.pauseMenuItems[k]) > GameCanvas.popupWidth) {
                                        GameCanvas.popupWidth = GameCanvas.menuFont.stringWidth(GameCanvas.pauseMenuItems[k]);
                                    }
                                }
                                GameCanvas.popupWidth += 8;
                                GameCanvas.popupHeight = GameCanvas.fontHeight * GameCanvas.pauseMenuItems.length + 10;
                                this.menuIndex = 0;
                                GameCanvas.gameState = 11;
                                break;
                            }
                            // The right soft key shows the current mission title in a popup that
                            // closes with a key (state 12).
                            case -7: {
                                this.showMission(0);
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        // Exit screens: the left soft key on screen 0 returns to the main menu and
                        // on screens 1 and 2 opens gameUrl and exits; the right soft key moves
                        // screen 0 to screen 1, exits from screen 1 and returns to the main menu
                        // from screen 2.
                        if (!this.confirmMenuOpen) {
                            switch (this.keyCode) {
                                case -6: {
                                    if (this.exitChoice == 0) {
                                        GameCanvas.gameState = 4;
                                        this.exitChoice = 0;
                                        break;
                                    }
                                    if (this.exitChoice == 1) {
                                        // A failure to open gameUrl is printed and the app still
                                        // exits.
                                        try {
                                            iApp.instance.platformRequest(GameCanvas.gameUrl);
                                        }
                                        catch (Exception ex2) {
                                            ex2.printStackTrace();
                                        }
                                        iApp.exit();
                                        break;
                                    }
                                    if (this.exitChoice == 2) {
                                        try {
                                            iApp.instance.platformRequest(GameCanvas.gameUrl);
                                        }
                                        catch (Exception ex3) {
                                            ex3.printStackTrace();
                                        }
                                        iApp.exit();
                                    }
                                    break;
                                }
                                case -7: {
                                    if (this.exitChoice == 0) {
                                        GameCanvas.gameState = 9;
                                        this.exitChoice = 1;
                                        break;
                                    }
                                    if (this.exitChoice == 1) {
                                        iApp.exit();
                                        break;
                                    }
                                    if (this.exitChoice == 2) {
                                        GameCanvas.gameState = 4;
                                        this.exitChoice = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        else if (this.confirmMenuOpen) {
                            switch (this.keyCode) {
                                case -6: {
                                    this.resetLevel();
                                    this.initSprites();
                                    this.confirmMenuOpen = false;
                                    break;
                                }
                                case -7: {
                                    this.menuIndex = 0;
                                    GameCanvas.gameState = 11;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        // The mission popup opened from play closes only with the right soft key.
                        if (this.keyCode == -7) {
                            GameCanvas.textLines = null;
                            GameCanvas.gameState = 6;
                            break;
                        }
                        break;
                    }
                }
                // Cleared here so a single press is never handled twice; keyReleased also clears
                // it.
                this.keyPending = false;
            }
            switch (GameCanvas.gameState) {
                // Startup is driven by frame count: frame 5 reads the saved mission and sets up
                // music, frames 6, 10 and 18 do nothing, and frame 7 is the first later frame that
                // finishes startup and leaves state 1.
                case 1: {
                    if (this.frameCounter == 5) {
                        this.missionIndex = 0;
                        try {
                            // The saved mission byte is read here, but loadSmsCount resets
                            // missionIndex to 0 when Start Game is chosen.
                            final RecordStore open = RecordStore.openRecordStore("ROLE", true);
                            if (open.getNumRecords() > 0) {
                                this.missionIndex = open.getRecord(1)[0];
                            }
                            open.closeRecordStore();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            (GameCanvas.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/bg.mid"), "audio/midi")).realize();
                            // A loop count of -1 repeats the music without end; prefetching lets
                            // start() begin playback with less delay.
                            GameCanvas.midiPlayer.setLoopCount(-1);
                            GameCanvas.midiPlayer.prefetch();
                        }
                        catch (Exception ex14) {}
                        break;
                    }
                    if (this.frameCounter != 10 && this.frameCounter != 18 && this.frameCounter > 6) {
                        // After startup each loop takes at least 80 ms, at most about 12 frames
                        // per second.
                        GameCanvas.panelImage = GameCanvas.mainPak.loadImage("/list.png");
                        GameCanvas.frameDelay = 80;
                        this.initSprites();
                        if (GameCanvas.soundOn == 1) {
                            startMusic();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 6: {
                    // Diagonal key pairs only set a diagonal animation state, without calling
                    // steerPlayer, so they neither scroll the view nor test goal tiles.
                    if (this.upHeld && this.leftHeld) {
                        GameCanvas.player.animState = 5;
                    }
                    else if (this.upHeld && this.rightHeld) {
                        GameCanvas.player.animState = 6;
                    }
                    else if (this.downHeld && this.leftHeld) {
                        GameCanvas.player.animState = 7;
                    }
                    else if (this.downHeld && this.rightHeld) {
                        GameCanvas.player.animState = 8;
                    }
                    else if (this.upHeld) {
                        this.steerPlayer(2);
                    }
                    else if (this.downHeld) {
                        this.steerPlayer(1);
                    }
                    else if (this.leftHeld) {
                        this.steerPlayer(4);
                    }
                    else if (this.rightHeld) {
                        this.steerPlayer(3);
                    }
                    else if (this.leftHeld) {
                        this.steerPlayer(4);
                    }
                    else {
                        GameCanvas.player.moveCount = 0;
                        GameCanvas.player.tick = 0;
                    }
                    // Continuous shooting fires on every fourth frame, about three shots a second
                    // at 80 ms per frame.
                    if (GameCanvas.autoFire && this.frameCounter % 4 == 0) {
                        spawnAttack(GameCanvas.player);
                    }
                    // Only units on screen take part: every effect tests hits against them, and on
                    // about half the frames each live non-player unit below type 6 acts.
                    for (int l = 0; l < GameCanvas.units.size(); ++l) {
                        final Sprite2 sprite2 = (Sprite2)GameCanvas.units.elementAt(l);
                        if (this.isOnScreen(sprite2)) {
                            for (int n2 = 0; n2 < GameCanvas.effects.size(); ++n2) {
                                final Sprite sprite3 = (Sprite)GameCanvas.effects.elementAt(n2);
                                sprite3.checkHits(sprite2);
                            }
                            if (sprite2.type != 0 && Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                final Sprite2 sprite4 = sprite2;
                                if (!sprite2.dead && sprite4.type < 6) {
                                    // types 4 and 5 are the bosses
                                    if (sprite4.type == 4 || sprite4.type == 5) {
                                        // Bosses move forward when canMove allows it, or anyway
                                        // when collidedOwner holds 0.
                                        if (this.canMove(sprite4)) {
                                            advanceUnit(sprite4);
                                        }
                                        else if (this.collidedOwner == 0) {
                                            advanceUnit(sprite4);
                                        }
                                        // A boss at least two tiles vertically from the player and
                                        // not below the last row turns downward only when it is
                                        // within the top tile row; otherwise it faces up.
                                        if (Math.abs(GameCanvas.player.posY - sprite4.posY) >= 2 * this.tileH && sprite4.posY <= (this.mapRows - 1) * this.tileH) {
                                            if (sprite4.posY < this.tileH) {
                                                sprite4.animState = 2;
                                            }
                                        }
                                        else {
                                            sprite4.animState = 1;
                                        }
                                        // Fire chance depends on damage: with maxHitPoints 1000
                                        // and hitPoints 500, n3 is 2 and the boss fires on 1 frame
                                        // in 9. The result of % 10 lies between 0 and 9, so the
                                        // divisor 11 - n3 never reaches zero.
                                        int n3 = 1;
                                        if (sprite4.hitPoints > 0) {
                                            n3 = sprite4.maxHitPoints / sprite4.hitPoints % 10;
                                        }
                                        if (Math.abs(GameCanvas.random.nextInt()) % (11 - n3) == 0) {
                                            spawnAttack(sprite4);
                                        }
                                    }
                                    else {
                                        // Ordinary enemies measure the distance to the player in
                                        // whole tiles; within sight on the same row band they turn
                                        // left or right toward the player, otherwise within sight
                                        // vertically they turn up or down.
                                        final int n4 = Math.abs(sprite4.posX - GameCanvas.player.posX) / this.tileW;
                                        final int n5 = Math.abs(sprite4.posY - GameCanvas.player.posY) / this.tileH;
                                        if (n4 <= sprite4.sight && n4 > 0) {
                                            if (sprite4.posX > GameCanvas.player.posX) {
                                                sprite4.setAnimState(3);
                                            }
                                            else if (sprite4.posX < GameCanvas.player.posX) {
                                                sprite4.setAnimState(4);
                                            }
                                        }
                                        else if (sprite4.frameCount != 3 && sprite4.frameCount != 4 && n5 <= sprite4.sight && n5 > 0) {
                                            if (sprite4.posY > GameCanvas.player.posY) {
                                                sprite4.setAnimState(1);
                                            }
                                            else if (sprite4.posY < GameCanvas.player.posY) {
                                                sprite4.setAnimState(2);
                                            }
                                        }
                                        // A step blocked by a map edge or another unit makes the
                                        // enemy pick one of the four straight directions at random
                                        // and try once more; a step blocked by terrain leaves it
                                        // standing.
                                        if (!this.canMove(sprite4)) {
                                            if (!this.pathBlocked) {
                                                if (sprite4 != null) {
                                                    GameCanvas.random.nextInt();
                                                    final int nextInt = Math.abs(GameCanvas.random.nextInt() % 4) + 1;
                                                    switch (nextInt) {
                                                        case 1: {
                                                            sprite4.setAnimState(1);
                                                            break;
                                                        }
                                                        case 2: {
                                                            sprite4.setAnimState(2);
                                                            break;
                                                        }
                                                        case 3: {
                                                            sprite4.setAnimState(3);
                                                            break;
                                                        }
                                                        case 4: {
                                                            sprite4.setAnimState(4);
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (this.canMove(sprite4)) {
                                                    advanceUnit(sprite4);
                                                }
                                            }
                                        }
                                        else {
                                            advanceUnit(sprite4);
                                        }
                                        // Enemies fire when nextInt() % 5 is 0, which happens on
                                        // about one frame in five.
                                        if (GameCanvas.random.nextInt() % 5 == 0) {
                                            spawnAttack(sprite4);
                                        }
                                    }
                                }
                            }
                        }
                        // A dead boss opens the mission-complete popup and ends the unit loop for
                        // this frame; the boss stays in the list.
                        if (sprite2.dead) {
                            if (sprite2.type == 4 || sprite2.type == 5) {
                                this.showMissionComplete();
                                break;
                            }
                            // Any other dead non-player unit leaves an explosion centred on it and
                            // shifted 10 px down, then is removed; l is stepped back so the next
                            // unit is not skipped.
                            if (sprite2.type != 0) {
                                switch (sprite2.type) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5: {
                                        GameCanvas.effects.addElement(new Sprite(sprite2.posX + (sprite2.frameWidth - GameCanvas.bombImages[0].getWidth()) / 2, sprite2.posY + (sprite2.frameHeight - GameCanvas.bombImages[0].getHeight()) / 2 + 10));
                                        break;
                                    }
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    // Explosions left by types 6 to 9 and 14 also record the dead
                                    // unit's type.
                                    case 14: {
                                        final Sprite sprite7 = new Sprite(sprite2.posX + (sprite2.frameWidth - GameCanvas.bombImages[0].getWidth()) / 2, sprite2.posY + (sprite2.frameHeight - GameCanvas.bombImages[0].getHeight()) / 2 + 10);
                                        sprite7.effectType = sprite2.type;
                                        GameCanvas.effects.addElement(sprite7);
                                        break;
                                    }
                                }
                                GameCanvas.units.removeElementAt(l--);
                            }
                        }
                        else if (sprite2.type == 4 || sprite2.type == 5) {
                            if (sprite2.hitPoints > (sprite2.maxHitPoints << 1) / 3) {
                                sprite2.subFrame = 0;
                            }
                            else if (sprite2.hitPoints > sprite2.maxHitPoints / 3) {
                                sprite2.subFrame = 1;
                            }
                            else {
                                sprite2.subFrame = 2;
                            }
                            sprite2.posX = (GameCanvas.screenWidth - sprite2.frames[sprite2.subFrame].getWidth()) / 2;
                        }
                    }
                    // Live effects advance one step and dead ones are removed, with n6 stepped
                    // back after each removal.
                    for (int n6 = 0; n6 < GameCanvas.effects.size(); ++n6) {
                        final Sprite sprite8 = (Sprite)GameCanvas.effects.elementAt(n6);
                        if (sprite8.alive) {
                            sprite8.update();
                            // Mode 2 effects follow the first type 5 unit after the player each
                            // frame; when none exists they move to (0, 0).
                            if (sprite8.mode == 2) {
                                int posX = 0;
                                int posY = 0;
                                for (int n7 = 1; n7 < GameCanvas.units.size(); ++n7) {
                                    final Sprite2 sprite9 = (Sprite2)GameCanvas.units.elementAt(n7);
                                    if (sprite9.type == 5) {
                                        posX = sprite9.posX + (sprite9.frameWidth - sprite9.frameSets[0][1].getWidth()) / 2;
                                        posY = sprite9.posY + sprite9.frames[sprite9.frameIndex].getHeight() / 2;
                                        break;
                                    }
                                }
                                sprite8.setPosition(posX, posY);
                            }
                        }
                        else {
                            GameCanvas.effects.removeElementAt(n6--);
                        }
                    }
                    break;
                }
            }
            // Waits for paint to set renderDone so logic never runs ahead of drawing, then yields
            // until frameDelay has passed since the loop began; with 30 ms of work and an 80 ms
            // delay it yields about 50 ms.
            this.repaint();
            while (GameCanvas.renderDone == 0) {
                Thread.yield();
            }
            GameCanvas.renderDone = 0;
            while (System.currentTimeMillis() - currentTimeMillis < GameCanvas.frameDelay) {
                Thread.yield();
            }
        }
    }
    
    /**
     * Draws the string four times, shifted one pixel left, right, up and down, in the outline
     * colour, then once in place in the fill colour.
     */
    private static void drawOutlinedText(final Graphics graphics, final String s, final int n, final int n2, final int color, final int color2) {
        graphics.setColor(color);
        graphics.drawString(s, n - 1, n2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, n + 1, n2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, n, n2 - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s, n, n2 + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color2);
        graphics.drawString(s, n, n2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Same splitting as wrapText except that a line breaks when the width reaches n rather than
     * exceeds it; at n = 100 with 12 px characters, eight characters (96 px) fit and the ninth
     * (108 px) starts a new line.
     */
    private static String[] wrapTextLoose(final String s, final int n) {
        int n2 = 0;
        int i = 0;
        final Vector vector = new Vector();
        final String string = s + '\n';
        for (int j = 0; j < string.length(); ++j) {
            i += GameCanvas.menuFont.charWidth(string.charAt(j));
            if (i >= n || string.charAt(j) == '\n') {
                vector.addElement(string.substring(n2, j));
                n2 = j;
                if (string.charAt(j) == '\n') {
                    ++n2;
                }
                i = 0;
            }
        }
        final String[] array = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            array[k] = (String)vector.elementAt(k);
        }
        return array;
    }
    
    /**
     * Loads the current mission on the calling thread, showing progress in state 8. Each
     * drawLoadingFrame call repaints and waits for the paint, so the bar advances between the slow
     * steps. When loading is done, showMission(1) starts the level behind a timed popup.
     */
    private void loadLevel() {
        GameCanvas.gameState = 8;
        this.loadStep = 0;
        GameCanvas.autoFire = false;
        GameCanvas.explosionActive = false;
        GameCanvas.loadingImages = new Image[2];
        for (int i = 0; i < 2; ++i) {
            GameCanvas.loadingImages[i] = GameCanvas.mainPak.loadImage("/load" + i + ".png");
        }
        this.drawLoadingFrame();
        // The HUD images stay loaded across levels until resetLevel drops them.
        if (GameCanvas.roleImage == null) {
            GameCanvas.roleImage = GameCanvas.mainPak.loadImage("/role.png");
        }
        if (GameCanvas.hpImage == null) {
            GameCanvas.hpImage = GameCanvas.mainPak.loadImage("/hp.png");
        }
        this.loadStep = 1;
        this.drawLoadingFrame();
        this.loadSprites();
        this.loadStep = 2;
        this.drawLoadingFrame();
        (GameCanvas.player = new Sprite2(0, 0)).frameCount = 1;
        GameCanvas.mainPak.release();
        // co.pak supplies the explosion images and the first weapon icon for this level.
        GameCanvas.levelPak = new ResourceBundle("/co.pak");
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;
        GameCanvas.bombImages = new Image[5];
        for (int j = 0; j < GameCanvas.bombImages.length; ++j) {
            GameCanvas.bombImages[j] = GameCanvas.levelPak.loadImage("/bomb" + j + ".png");
        }
        this.loadStep = 3;
        this.drawLoadingFrame();
        this.goalX = new int[2];
        this.goalY = new int[2];
        this.goalTiles = new int[2];
        // Missions 0, 2 and 3 end when the player reaches a goal tile; missions 1 and 4 have no
        // goal tiles and end when the boss dies.
        switch (this.missionIndex) {
            case 0: {
                // Each mission opens its map pack, locks input, parses the map, scrolls to the
                // start position and spawns units as (type, facing, column, row).
                this.enterMap("/0.pak");
                this.beginLoading("\u7b2c\u4e00\u4e2a\u573a\u666f");
                this.loadStep = 4;
                this.drawLoadingFrame();
                this.loadLevelData("/0.map", "/d1.png");
                this.moveView(18, 22);
                GameCanvas.player.setAnimState(3);
                this.loadStep = 5;
                this.drawLoadingFrame();
                this.spawnUnit(8, 1, 17, 21);
                this.spawnUnit(14, 1, 13, 22);
                this.spawnUnit(7, 1, 10, 19);
                this.spawnUnit(8, 1, 4, 14);
                this.spawnUnit(14, 1, 15, 14);
                this.spawnUnit(9, 1, 5, 10);
                this.spawnUnit(8, 1, 10, 9);
                this.spawnUnit(14, 1, 16, 10);
                this.spawnUnit(7, 1, 18, 3);
                this.spawnUnit(8, 1, 11, 1);
                this.spawnUnit(14, 1, 2, 4);
                this.spawnUnit(2, 2, 16, 22);
                this.spawnUnit(2, 2, 12, 22);
                this.spawnUnit(2, 2, 9, 21);
                this.loadStep = 6;
                this.drawLoadingFrame();
                this.spawnUnit(2, 2, 9, 17);
                this.spawnUnit(2, 2, 4, 12);
                this.spawnUnit(2, 2, 5, 9);
                this.loadStep = 7;
                this.drawLoadingFrame();
                this.spawnUnit(2, 2, 9, 8);
                this.spawnUnit(2, 2, 16, 9);
                this.spawnUnit(2, 2, 15, 13);
                this.spawnUnit(2, 2, 17, 6);
                this.spawnUnit(2, 2, 13, 2);
                this.loadStep = 8;
                this.drawLoadingFrame();
                this.spawnUnit(2, 2, 8, 1);
                this.spawnUnit(2, 2, 4, 3);
                this.loadStep = 9;
                this.drawLoadingFrame();
                this.spawnUnit(2, 2, 1, 1);
                this.spawnUnit(2, 2, 3, 5);
                this.goalX[0] = 2;
                this.goalY[0] = 0;
                this.goalX[1] = 3;
                this.goalY[1] = 0;
                break;
            }
            case 1: {
                this.enterMap("/0.pak");
                this.loadStep = 4;
                this.drawLoadingFrame();
                this.beginLoading("\u7b2c\u4e8c\u4e2a\u573a\u666f");
                this.loadStep = 7;
                this.drawLoadingFrame();
                this.loadLevelData("/boss1.map", "/d1.png");
                this.loadStep = 8;
                this.drawLoadingFrame();
                this.moveView(2, 5);
                GameCanvas.player.setAnimState(1);
                this.spawnUnit(14, 1, 1, 4);
                this.spawnUnit(9, 1, 3, 4);
                this.spawnUnit(4, 2, 0, 2);
                this.loadStep = 9;
                this.drawLoadingFrame();
                this.goalX[0] = -1;
                this.goalY[0] = -1;
                this.goalX[1] = -1;
                this.goalY[1] = -1;
                break;
            }
            case 2: {
                this.enterMap("/1.pak");
                this.beginLoading("\u7b2c\u4e09\u4e2a\u573a\u666f");
                this.loadStep = 4;
                this.drawLoadingFrame();
                this.loadLevelData("/1.map", "/d2.png");
                this.loadStep = 5;
                this.drawLoadingFrame();
                this.moveView(7, 23);
                GameCanvas.player.setAnimState(1);
                this.spawnUnit(7, 1, 4, 22);
                this.spawnUnit(6, 1, 6, 16);
                this.spawnUnit(14, 1, 9, 14);
                this.spawnUnit(8, 1, 10, 15);
                this.spawnUnit(6, 1, 15, 15);
                this.spawnUnit(7, 1, 13, 19);
                this.spawnUnit(8, 1, 16, 8);
                this.spawnUnit(14, 1, 4, 5);
                this.spawnUnit(1, 2, 5, 18);
                this.spawnUnit(1, 2, 6, 14);
                this.loadStep = 6;
                this.drawLoadingFrame();
                this.spawnUnit(1, 2, 9, 13);
                this.spawnUnit(1, 2, 10, 17);
                this.loadStep = 7;
                this.drawLoadingFrame();
                this.spawnUnit(1, 2, 14, 20);
                this.spawnUnit(1, 2, 16, 15);
                this.loadStep = 8;
                this.drawLoadingFrame();
                this.spawnUnit(1, 2, 13, 10);
                this.spawnUnit(1, 2, 16, 9);
                this.spawnUnit(1, 2, 10, 6);
                this.spawnUnit(7, 1, 7, 20);
                this.spawnUnit(8, 1, 7, 18);
                this.spawnUnit(6, 1, 7, 13);
                this.spawnUnit(6, 1, 17, 10);
                this.loadStep = 9;
                this.drawLoadingFrame();
                this.spawnUnit(1, 2, 2, 3);
                this.spawnUnit(1, 2, 3, 5);
                this.goalX[0] = 0;
                this.goalY[0] = 2;
                this.goalX[1] = 0;
                this.goalY[1] = 3;
                break;
            }
            case 3: {
                this.enterMap("/2.pak");
                this.beginLoading("\u7b2c\u56db\u4e2a\u573a\u666f");
                this.loadStep = 4;
                this.drawLoadingFrame();
                this.loadLevelData("/2.map", "/d0.png");
                this.moveView(21, 26);
                GameCanvas.player.setAnimState(3);
                this.loadStep = 5;
                this.drawLoadingFrame();
                this.spawnUnit(7, 1, 22, 25);
                this.spawnUnit(8, 1, 17, 23);
                this.spawnUnit(9, 1, 9, 25);
                this.spawnUnit(14, 1, 2, 20);
                this.spawnUnit(6, 1, 8, 14);
                this.spawnUnit(8, 1, 8, 9);
                this.spawnUnit(7, 1, 7, 1);
                this.spawnUnit(6, 1, 16, 2);
                this.spawnUnit(9, 1, 15, 3);
                this.spawnUnit(8, 1, 22, 9);
                this.spawnUnit(3, 2, 20, 24);
                this.spawnUnit(3, 2, 14, 24);
                this.spawnUnit(3, 2, 11, 25);
                this.spawnUnit(3, 2, 9, 26);
                this.spawnUnit(3, 2, 4, 26);
                this.loadStep = 6;
                this.drawLoadingFrame();
                this.spawnUnit(3, 2, 3, 24);
                this.spawnUnit(3, 2, 3, 22);
                this.spawnUnit(3, 2, 3, 19);
                this.spawnUnit(3, 2, 6, 16);
                this.loadStep = 7;
                this.drawLoadingFrame();
                this.spawnUnit(3, 2, 10, 15);
                this.spawnUnit(3, 2, 12, 13);
                this.spawnUnit(3, 2, 4, 8);
                this.loadStep = 8;
                this.drawLoadingFrame();
                this.spawnUnit(3, 2, 9, 10);
                this.spawnUnit(3, 2, 5, 8);
                this.spawnUnit(3, 2, 4, 5);
                this.spawnUnit(3, 2, 6, 2);
                this.loadStep = 9;
                this.drawLoadingFrame();
                this.spawnUnit(3, 2, 10, 2);
                this.spawnUnit(3, 2, 14, 1);
                this.spawnUnit(3, 2, 15, 6);
                this.spawnUnit(3, 2, 19, 4);
                this.spawnUnit(3, 2, 20, 9);
                this.spawnUnit(3, 2, 21, 13);
                this.goalX[0] = 21;
                this.goalY[0] = 15;
                this.goalX[1] = 22;
                this.goalY[1] = 15;
                break;
            }
            case 4: {
                this.enterMap("/2.pak");
                this.loadStep = 4;
                this.drawLoadingFrame();
                this.beginLoading("\u7b2c\u4e94\u4e2a\u573a\u666f");
                this.loadStep = 7;
                this.drawLoadingFrame();
                this.loadLevelData("/boss2.map", "/d0.png");
                this.loadStep = 8;
                this.drawLoadingFrame();
                this.moveView(2, 5);
                GameCanvas.player.setAnimState(1);
                this.spawnUnit(5, 1, 0, 2);
                this.spawnUnit(14, 1, 1, 5);
                this.spawnUnit(8, 1, 1, 6);
                this.spawnUnit(14, 1, 5, 7);
                this.loadStep = 9;
                this.drawLoadingFrame();
                this.goalX[0] = -1;
                this.goalY[0] = -1;
                this.goalX[1] = -1;
                this.goalY[1] = -1;
                break;
            }
        }
        // goal tiles as linear indices into the map; negative means no goal tile
        for (int k = 0; k < this.goalX.length; ++k) {
            // For example, goal (2, 0) gives index 2, and goal (-1, -1) on a 20-column map gives
            // -21, which steerPlayer skips because it is negative.
            this.goalTiles[k] = this.goalY[k] * this.mapCols + this.goalX[k];
        }
        // Opens the mission popup in state 14, which paint closes after 20 frames and which then
        // unlocks input.
        this.showMission(1);
        GameCanvas.loadingImages = null;
        // Only the first weapon icon is loaded now; paint asks loadSkillImage for others, which
        // after this point can only find them in the sprite cache because levelPak is nulled
        // below.
        GameCanvas.skillImages = new Image[GameCanvas.fstImagePaths.length];
        loadSkillImage(0);
        // Both bundles are released and nulled, so nothing loads from a pack during play until
        // resetLevel reopens m.pak.
        GameCanvas.mainPak.release();
        GameCanvas.levelPak.release();
        GameCanvas.mainPak = null;
        GameCanvas.levelPak = null;
        System.gc();
        this.loadStep = 10;
        this.drawLoadingFrame();
    }
    
    /**
     * Wraps the current mission title to 100 px and sizes the popup around it: widest line plus 8
     * px wide, lines times fontHeight plus 10 px high. An argument of 0 opens state 12 (closed by
     * key); any other value opens state 14 (closed after 20 frames).
     */
    private void showMission(final int n) {
        this.frameCounter = 0;
        GameCanvas.textLines = wrapTextLoose(GameCanvas.missionTitles[this.missionIndex], 100);
        GameCanvas.popupWidth = GameCanvas.menuFont.stringWidth(GameCanvas.textLines[0]);
        for (int i = 0; i < GameCanvas.textLines.length; ++i) {
            if (GameCanvas.menuFont.stringWidth(GameCanvas.textLines[i]) > GameCanvas.popupWidth) {
                GameCanvas.popupWidth = GameCanvas.menuFont.stringWidth(GameCanvas.textLines[i]);
            }
        }
        GameCanvas.popupWidth += 8;
        GameCanvas.popupHeight = GameCanvas.textLines.length * GameCanvas.fontHeight + 10;
        if (n == 0) {
            GameCanvas.gameState = 12;
        }
        else {
            GameCanvas.gameState = 14;
        }
    }
    
    /**
     * Empties both units and the sprite cache, so the player has to be added to units again
     * afterwards; the frame cache is not touched.
     */
    private static void clearSpriteCache() {
        GameCanvas.units.removeAllElements();
        GameCanvas.units = new Vector();
        GameCanvas.spriteCacheKeys = null;
        GameCanvas.spriteCacheImages = null;
        System.gc();
        GameCanvas.spriteCacheKeys = new String[GameCanvas.spriteCacheSize];
        GameCanvas.spriteCacheImages = new Image[GameCanvas.spriteCacheSize][1];
        GameCanvas.spriteCacheCount = 0;
    }
    
    // Loads frames "<name minus last 5 chars>0.png" .. "<...>n.png" once and caches them by key.
    public static Image[] loadSpriteFrames(final ResourceBundle resourceBundle, String s, final int n) {
        // Linear search by string equality over the filled slots; the slot number fits in a byte
        // because the cache has 15 slots.
        byte slot = -1;
        int n2 = 0;
        while (true) {
            if (n2 < GameCanvas.spriteCacheCount) {
                if (s.compareTo(GameCanvas.spriteCacheKeys[n2]) == 0) {
                    slot = (byte)n2;
                    break;
                }
            }
            else {
                break;
            }
            ++n2;
        }
        // On a miss the key takes the next free slot and n + 1 images are loaded; "/foo0.png" with
        // n = 2 loads "/foo0.png", "/foo1.png" and "/foo2.png".
        if (slot == -1) {
            GameCanvas.spriteCacheKeys[GameCanvas.spriteCacheCount] = s;
            GameCanvas.spriteCacheImages[GameCanvas.spriteCacheCount] = new Image[n + 1];
            for (int i = 0; i <= n; ++i) {
                GameCanvas.spriteCacheImages[GameCanvas.spriteCacheCount][i] = resourceBundle.loadImage(s.substring(0, s.length() - 5) + i + ".png");
            }
            ++GameCanvas.spriteCacheCount;
            return GameCanvas.spriteCacheImages[GameCanvas.spriteCacheCount - 1];
        }
        // Callers holding the same key receive the same cached array object.
        return GameCanvas.spriteCacheImages[slot];
    }
    
    /**
     * Same lookup and loading as loadSpriteFrames, but in the 20-slot frame cache, which survives
     * level loads and is emptied only by resetLevel.
     */
    public static Image[] loadFrameSet(final ResourceBundle resourceBundle, String s, final int n) {
        byte slot = -1;
        int n2 = 0;
        while (true) {
            if (n2 < GameCanvas.frameCacheCount) {
                if (s.compareTo(GameCanvas.frameCacheKeys[n2]) == 0) {
                    slot = (byte)n2;
                    break;
                }
            }
            else {
                break;
            }
            ++n2;
        }
        if (slot == -1) {
            GameCanvas.frameCacheKeys[GameCanvas.frameCacheCount] = s;
            GameCanvas.frameCacheImages[GameCanvas.frameCacheCount] = new Image[n + 1];
            for (int i = 0; i <= n; ++i) {
                GameCanvas.frameCacheImages[GameCanvas.frameCacheCount][i] = resourceBundle.loadImage(s.substring(0, s.length() - 5) + i + ".png");
            }
            ++GameCanvas.frameCacheCount;
            return GameCanvas.frameCacheImages[GameCanvas.frameCacheCount - 1];
        }
        return GameCanvas.frameCacheImages[slot];
    }
    
    /**
     * Switches mainPak to the given map pack. Tiles, units and the sprite cache are dropped and
     * the old pack is released before the new one opens, so both packs are never held at once.
     */
    private void enterMap(final String mapPath) {
        GameCanvas.gameState = 8;
        this.mapPath = mapPath;
        this.clearTiles();
        clearSpriteCache();
        GameCanvas.mainPak.release();
        GameCanvas.mainPak = null;
        System.gc();
        GameCanvas.mainPak = new ResourceBundle(this.mapPath);
    }
    
    /**
     * The offset is zero or negative, so negating it and dividing by tile width gives the leftmost
     * visible column; an offset of -70 with 16 px tiles gives column 4.
     */
    private int getViewCol() {
        return -this.mapOffsetX / this.tileW;
    }
    
    private int getViewRow() {
        return -this.mapOffsetY / this.tileH;
    }
    
    // Map layout: cols, rows, tile width, tile height, then two signed bytes per tile (row-major by row).
    private boolean loadLevelData(final String mapName, final String tileSheet) {
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;
        clearSpriteCache();
        System.gc();
        this.unitCounter = 0;
        // clearSpriteCache has just emptied units, so the player is added first and stays at index
        // 0, and unitCounter restarts so spawned ids begin at 1.
        GameCanvas.units.addElement(GameCanvas.player);
        GameCanvas.player.reset();
        this.parseIndex = 0;
        final byte[] bytes = GameCanvas.mainPak.loadBytes(mapName);
        // The header values are signed bytes, so each dimension is at most 127.
        this.mapCols = bytes[this.parseIndex++];
        this.mapRows = bytes[this.parseIndex++];
        this.tileW = bytes[this.parseIndex++];
        this.tileH = bytes[this.parseIndex++];
        // The file runs through each row in turn, but the arrays are indexed [col][row].
        this.terrainCodes = new byte[this.mapCols][this.mapRows];
        this.terrainFlags = new byte[this.mapCols][this.mapRows];
        this.layer1Tiles = new byte[this.mapCols][this.mapRows];
        this.layer2Tiles = new byte[this.mapCols][this.mapRows];
        for (int i = 0; i < this.mapRows; ++i) {
            for (int j = 0; j < this.mapCols; ++j) {
                this.terrainCodes[j][i] = bytes[this.parseIndex++];
                this.terrainFlags[j][i] = bytes[this.parseIndex++];
                // The absolute values pick the tile images, so the sign of each raw byte only
                // affects walkability.
                this.layer1Tiles[j][i] = (byte)Math.abs(this.terrainCodes[j][i]);
                this.layer2Tiles[j][i] = (byte)Math.abs(this.terrainFlags[j][i]);
            }
        }
        // Rounds up so a partial tile at the edge is covered: 240 / 16 gives exactly 15, while 240
        // / 22 gives 10 with a remainder and becomes 11.
        if (GameCanvas.screenWidth % this.tileW == 0) {
            this.viewCols = GameCanvas.screenWidth / this.tileW;
        }
        else {
            this.viewCols = GameCanvas.screenWidth / this.tileW + 1;
        }
        if (GameCanvas.screenHeight % this.tileH == 0) {
            this.viewRows = GameCanvas.screenHeight / this.tileH;
        }
        else {
            this.viewRows = GameCanvas.screenHeight / this.tileH + 1;
        }
        this.clearTiles();
        // Tile image count per mission, indexed by missionIndex.
        final int[] array = { 96, 16, 78, 108, 9 };
        GameCanvas.mainPak.release();
        int n = 0;
        int n2 = 30;
        this.tileImages = new Image[array[this.missionIndex]];
        int k;
        // Mission 1 reads 16 tiles from /M0.pak: the first four images of each six-image row, for
        // k = 0..3 names 1..4 and for k = 4 name 7; the first three characters of tileSheet ("/d1"
        // for "/d1.png") start each name.
        if (this.missionIndex == 1) {
            GameCanvas.mainPak = new ResourceBundle("/M0.pak");
            for (k = 0; k < array[this.missionIndex]; ++k) {
                this.tileImages[k] = GameCanvas.mainPak.loadImage(tileSheet.substring(0, 3) + "_" + (k / 4 * 6 + k % 4 + 1) + ".png");
            }
            GameCanvas.mainPak.release();
        }
        else if (this.missionIndex == 4) {
            GameCanvas.mainPak = new ResourceBundle("/M6.pak");
            for (k = 0; k < array[this.missionIndex]; ++k) {
                this.tileImages[k] = GameCanvas.mainPak.loadImage(tileSheet.substring(0, 3) + "_" + (6 + k / 3 * 6 + k % 3 + 1) + ".png");
            }
            GameCanvas.mainPak.release();
        }
        else {
            // tiles are split over three packs: 30, 30 and the rest
            k = 0;
            while (k < 3) {
                // Missions 0, 2 and 3 use packs M0 to M2, M3 to M5 and M6 to M8 respectively.
                if (this.missionIndex == 0) {
                    GameCanvas.mainPak = new ResourceBundle("/M" + k + ".pak");
                }
                else if (this.missionIndex == 2) {
                    GameCanvas.mainPak = new ResourceBundle("/M" + (k + 3) + ".pak");
                }
                else if (this.missionIndex == 3) {
                    GameCanvas.mainPak = new ResourceBundle("/M" + (k + 6) + ".pak");
                }
                switch (k) {
                    case 0: {
                        n = 0;
                        n2 = 30;
                        break;
                    }
                    case 1: {
                        n = 30;
                        n2 = 30;
                        break;
                    }
                    case 2: {
                        n = 60;
                        n2 = this.tileImages.length - 60;
                        break;
                    }
                }
                // Image l comes from name l + 1; mission 0 with 96 tiles loads images 1..30,
                // 31..60 and 61..96 from its three packs.
                for (int l = n; l < n + n2; ++l) {
                    this.tileImages[l] = GameCanvas.mainPak.loadImage(tileSheet.substring(0, 3) + "_" + (l + 1) + ".png");
                }
                GameCanvas.mainPak.release();
                ++k;
            }
        }
        // The map pack is open again as mainPak so that beginLoading and the spawn calls that
        // follow run with it in place.
        GameCanvas.mainPak = new ResourceBundle(this.mapPath);
        System.gc();
        return true;
    }
    
    /**
     * Drops the tile images so they can be collected before new ones load.
     */
    private void clearTiles() {
        this.tileImages = null;
        System.gc();
    }
    
    // Folds number keys and soft keys onto the direction/fire codes used by the menus.
    private static int mapKeyCode(final int n) {
        // Any other key gives -100, which matches no menu handler; -6, -5 and KEY_NUM5 all become
        // -5, so the left soft key acts as fire in the menus.
        int n2 = -100;
        switch (n) {
            case Canvas.KEY_NUM2:
            case -1: {
                n2 = -1;
                break;
            }
            case Canvas.KEY_NUM8:
            case -2: {
                n2 = -2;
                break;
            }
            case Canvas.KEY_NUM4:
            case -3: {
                n2 = -3;
                break;
            }
            case Canvas.KEY_NUM6:
            case -4: {
                n2 = -4;
                break;
            }
            case Canvas.KEY_NUM5:
            case -6:
            case -5: {
                n2 = -5;
                break;
            }
            case -7: {
                n2 = -7;
                break;
            }
        }
        return n2;
    }
    
    /**
     * Records only the latest key until the game thread handles it; key code -11 is treated as the
     * right soft key (-7).
     */
    public final void keyPressed(final int n) {
        if (this.inputLocked) {
            return;
        }
        this.keyPending = true;
        this.keyCode = ((n == -11) ? -7 : n);
    }
    
    /**
     * Releasing any key clears all four direction flags and any key not yet handled.
     */
    protected final void keyReleased(final int n) {
        this.keyPending = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.downHeld = false;
        this.upHeld = false;
    }
    
    /**
     * serviceRepaints blocks until the paint is done, so the progress bar appears while loading
     * continues on the same thread.
     */
    private void drawLoadingFrame() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Draws the screen selected by gameState and performs some transitions itself; it always ends
     * by setting renderDone and, while focus is lost, covering everything with a prompt.
     */
    protected final void paint(final Graphics graphics) {
        graphics.setFont(GameCanvas.menuFont);
        switch (GameCanvas.gameState) {
            // Nothing is drawn during startup apart from the focus prompt.
            case 1: {
                break;
            }
            case 2: {
                if (this.mainImage == null) {
                    try {
                        this.mainImage = Image.createImage("/main.png");
                    }
                    catch (IOException ex) {}
                }
                graphics.drawImage(this.mainImage, 0, 0, 0);
                if (this.frameCounter > 10) {
                    graphics.setColor(16776960);
                    // After frame 10 the prompt blinks: frameCounter / 3 % 2 shows it for three
                    // frames and hides it for three.
                    if (this.frameCounter / 3 % 2 == 0) {
                        graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", (GameCanvas.screenWidth - GameCanvas.menuFont.stringWidth("\u6309\u4efb\u610f\u952e\u5f00\u59cb")) / 2, GameCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawTextBox(graphics, GameCanvas.textLines, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            }
            case 4: {
                graphics.setColor(9531);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.mainImage == null) {
                    try {
                        this.mainImage = Image.createImage("/main.png");
                    }
                    catch (IOException ex2) {}
                }
                graphics.drawImage(this.mainImage, 0, 0, 0);
                String s = GameCanvas.mainMenuItems[this.menuIndex];
                if (this.menuIndex == 1) {
                    s += GameCanvas.soundOptions[GameCanvas.soundOn];
                }
                // Centres the text with the arrow images on both sides; the arrows move by one
                // pixel in opposite phases using frameCounter % 2.
                final int n = (GameCanvas.screenWidth - GameCanvas.menuFont.stringWidth(s) - GameCanvas.menuImages[0].getWidth()) / 2 - 14;
                final int n2 = GameCanvas.screenHeight - 50;
                this.drawImageAt(graphics, GameCanvas.menuImages[0], n + this.frameCounter % 2, n2);
                this.drawImageAt(graphics, GameCanvas.menuImages[1], n + GameCanvas.menuFont.stringWidth(s) + 20 + (this.frameCounter + 1) % 2, n2);
                final int n3 = n2 - 5;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawOutlinedText(graphics, s, n + 16, n3, 16711680, 16776960);
                // Entry 4 is drawn a second time with a different outline and fill.
                if (this.menuIndex == GameCanvas.mainMenuItems.length - 2) {
                    drawOutlinedText(graphics, s, n + 16, n3, 16776960, 16187392);
                    break;
                }
                break;
            }
            case 8: {
                // The title and purchase images are dropped while a level loads; paint reloads
                // them when those screens return.
                this.overlayImage = null;
                this.bannerImage = null;
                this.mainImage = null;
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setClip((GameCanvas.screenWidth - 100) / 2, GameCanvas.screenHeight - 50, GameCanvas.loadingImages[0].getWidth(), GameCanvas.loadingImages[0].getHeight());
                graphics.drawImage(GameCanvas.loadingImages[0], (GameCanvas.screenWidth - 100) / 2, GameCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                // The full bar is clipped to 13 px per step, so step 10 shows 130 px.
                graphics.setClip((GameCanvas.screenWidth - 100) / 2, GameCanvas.screenHeight - 50, 13 * this.loadStep, GameCanvas.loadingImages[0].getHeight());
                graphics.drawImage(GameCanvas.loadingImages[1], (GameCanvas.screenWidth - 100) / 2, GameCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                graphics.setClip((GameCanvas.screenWidth - GameCanvas.menuFont.stringWidth("\u52a0\u8f7d\u4e2d...")) / 2, GameCanvas.screenHeight - 90, 100, 50);
                graphics.setColor(65280);
                graphics.drawString("\u52a0\u8f7d\u4e2d...", (GameCanvas.screenWidth - GameCanvas.menuFont.stringWidth("\u52a0\u8f7d\u4e2d...")) / 2, GameCanvas.screenHeight - 80, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14: {
                if (this.tileW != 0 && GameCanvas.gameState != 8) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    final int viewCol = this.getViewCol();
                    final int viewRow = this.getViewRow();
                    // One extra column and row are drawn unless the map's far edge lines up with
                    // the screen edge; an offset of -8 with 16 px tiles leaves half-tiles at both
                    // sides that need the extra column.
                    final int n4 = this.getViewCol() + ((this.mapCols * this.tileW + this.mapOffsetX == GameCanvas.screenWidth) ? this.viewCols : (this.viewCols + 1));
                    final int n5 = this.getViewRow() + ((this.mapRows * this.tileH + this.mapOffsetY == GameCanvas.screenHeight) ? this.viewRows : (this.viewRows + 1));
                    for (int i = viewCol; i < n4; ++i) {
                        if (i >= 0 && i < this.mapCols) {
                            for (int j = viewRow; j < n5; ++j) {
                                if (j >= 0 && j < this.mapRows) {
                                    final int n6 = i * this.tileW + this.mapOffsetX;
                                    final int n7 = j * this.tileH + this.mapOffsetY;
                                    graphics.setClip(n6, n7, this.tileW, this.tileH);
                                    byte b;
                                    // Layer 1 is drawn first and layer 2 over it, each clipped to
                                    // its tile; a value of 0 draws nothing.
                                    if ((b = this.layer1Tiles[i][j]) != 0) {
                                        graphics.drawImage(this.tileImages[b - 1], n6, n7, Graphics.TOP | Graphics.LEFT);
                                    }
                                    if ((b = this.layer2Tiles[i][j]) != 0) {
                                        graphics.drawImage(this.tileImages[b - 1], n6, n7, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawExplosion(graphics);
                    // draw units sorted by their bottom edge so lower ones overlap higher ones
                    final int[] array = new int[GameCanvas.units.size()];
                    final int[] array2 = new int[GameCanvas.units.size()];
                    int n8 = 0;
                    for (int k = 0; k < array.length; ++k) {
                        final Sprite2 sprite2 = (Sprite2)GameCanvas.units.elementAt(k);
                        array[n8] = sprite2.posY + sprite2.frameHeight;
                        array2[n8] = k;
                        ++n8;
                    }
                    for (int l = 0; l < n8 - 1; ++l) {
                        int n9 = array[l];
                        int n10 = array2[l];
                        int n11 = l;
                        for (int n12 = l + 1; n12 < n8; ++n12) {
                            if (array[n12] < n9) {
                                n9 = array[n12];
                                n10 = array2[n12];
                                n11 = n12;
                            }
                        }
                        array[n11] = array[l];
                        array[l] = n9;
                        array2[n11] = array2[l];
                        array2[l] = n10;
                    }
                    for (int n13 = 0; n13 < n8; ++n13) {
                        final Sprite2 sprite3 = (Sprite2)GameCanvas.units.elementAt(array2[n13]);
                        if (this.isOnScreen(sprite3)) {
                            final Graphics clipGraphics = graphics;
                            final Sprite2 sprite4 = sprite3;
                            if (!sprite3.dead) {
                                ++sprite4.lifeTick;
                                int n14 = 0;
                                // A player that moved since the last paint (tick differs from
                                // moveCount) skips the first frame of each direction, which is
                                // kept for standing still.
                                if (sprite4.type == 0 && sprite4.tick != sprite4.moveCount) {
                                    n14 = 1;
                                }
                                switch (sprite4.animState) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4: {
                                        // Straight frames: with straightFrames 3, facing left
                                        // (state 3), moving and moveCount 5, frameIndex is 6 + 1 +
                                        // 5 % 2 = 8; standing still with moveCount 0 gives frame
                                        // 6.
                                        sprite4.frameIndex = (sprite4.animState - 1) * sprite4.straightFrames + n14 + sprite4.moveCount % (sprite4.straightFrames - n14);
                                        break;
                                    }
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8: {
                                        // Diagonal frames follow the straight ones: with
                                        // straightFrames 3, diagonalFrames 2 and state 5,
                                        // frameIndex is 11 + 2 + moveCount % 2, giving 13 or 14.
                                        sprite4.frameIndex = (sprite4.straightFrames << 2) - 1 + (sprite4.animState - 4) * sprite4.diagonalFrames + sprite4.moveCount % sprite4.diagonalFrames;
                                        break;
                                    }
                                }
                                if (sprite4.type == 4 || sprite4.type == 5) {
                                    sprite4.frameIndex = sprite4.subFrame;
                                }
                                if (sprite4.type != 0) {
                                    sprite4.frameWidth = sprite4.frames[sprite4.frameIndex].getWidth();
                                    sprite4.frameHeight = sprite4.frames[sprite4.frameIndex].getHeight();
                                }
                                // Saving moveCount lets the next paint tell whether the unit moved
                                // in between.
                                sprite4.tick = sprite4.moveCount;
                                final int n15 = sprite4.posX + this.mapOffsetX;
                                final int n16 = sprite4.posY + this.mapOffsetY;
                                switch (sprite4.type) {
                                    // The player's hit box origin depends on facing; every
                                    // diagonal uses the same offset as facing left.
                                    case 0: {
                                        switch (sprite4.animState) {
                                            case 1: {
                                                sprite4.srcHitX = 4;
                                                sprite4.srcHitY = 25;
                                                break;
                                            }
                                            case 2: {
                                                sprite4.srcHitX = 4;
                                                sprite4.srcHitY = 35;
                                                break;
                                            }
                                            case 3: {
                                                sprite4.srcHitX = 6;
                                                sprite4.srcHitY = 26;
                                                break;
                                            }
                                            case 4: {
                                                sprite4.srcHitX = 20;
                                                sprite4.srcHitY = 26;
                                                break;
                                            }
                                            case 5: {
                                                sprite4.srcHitX = 6;
                                                sprite4.srcHitY = 26;
                                                break;
                                            }
                                            case 6: {
                                                sprite4.srcHitX = 6;
                                                sprite4.srcHitY = 26;
                                                break;
                                            }
                                            case 7: {
                                                sprite4.srcHitX = 6;
                                                sprite4.srcHitY = 26;
                                                break;
                                            }
                                            case 8: {
                                                sprite4.srcHitX = 6;
                                                sprite4.srcHitY = 26;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                clipGraphics.setColor(0);
                                clipGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                if (sprite4.type != 4 && sprite4.type != 5) {
                                    // Draws a black ellipse under the hit box, 2 px lower, as a
                                    // shadow; for bosses it is centred on the current image.
                                    clipGraphics.fillArc(n15 + sprite4.srcHitX, n16 + sprite4.srcHitY + 2, sprite4.srcHitW, sprite4.srcHitH, 0, 360);
                                }
                                else {
                                    clipGraphics.fillArc(n15 + (sprite4.frames[sprite4.subFrame].getWidth() - sprite4.srcHitW) / 2, n16 + sprite4.srcHitY + 2, sprite4.srcHitW, sprite4.srcHitH, 0, 360);
                                }
                                // Health bar for unit types 1 to 5: 20 px for ordinary enemies and
                                // 80 px centred for bosses, filled in proportion to health, so 50
                                // of 100 hit points fills 10 of 20 px.
                                if (sprite4.type != 0 && sprite4.type <= 5) {
                                    int n17 = 20;
                                    int n18 = n15;
                                    int n19 = n16;
                                    // A boss's hit box is set here to its whole current image.
                                    if (sprite4.type == 4 || sprite4.type == 5) {
                                        n17 = 80;
                                        n18 += (sprite4.frames[sprite4.subFrame].getWidth() - 80) / 2;
                                        n19 -= 5;
                                        sprite4.hitOffsetX = 0;
                                        sprite4.hitOffsetY = 2;
                                        sprite4.hitWidth = sprite4.frames[sprite4.subFrame].getWidth();
                                        sprite4.hitHeight = sprite4.frames[sprite4.subFrame].getHeight();
                                    }
                                    clipGraphics.setColor(16711680);
                                    clipGraphics.fillRect(n18 + 5, n19 - 3, sprite4.hitPoints * n17 / sprite4.maxHitPoints, 3);
                                    clipGraphics.setColor(0);
                                    clipGraphics.drawRect(n18 + 5 - 1, n19 - 4, n17 + 1, 4);
                                }
                                // Types 10 to 13 use one image holding four 23 px frames stacked
                                // vertically, shown through a 23x23 window and advanced every two
                                // frames.
                                if (sprite4.type >= 10 && sprite4.type <= 13) {
                                    clipGraphics.setClip(n15, n16, 23, 23);
                                    clipGraphics.drawImage(sprite4.frames[0], n15, n16 - 23 * (iApp.splash.gameView.frameCounter / 2 % 4), Graphics.TOP | Graphics.LEFT);
                                }
                                else {
                                    iApp.splash.gameView.drawImageAt(clipGraphics, sprite4.frames[sprite4.frameIndex], n15, n16);
                                }
                            }
                        }
                    }
                }
                // Effects are drawn over the units, shifted by the same map offset.
                for (int n20 = 0; n20 < GameCanvas.effects.size(); ++n20) {
                    ((Sprite)GameCanvas.effects.elementAt(n20)).draw(graphics, this.mapOffsetX, this.mapOffsetY);
                }
                final Graphics clipGraphics2 = graphics;
                this.drawImageAt(clipGraphics2, GameCanvas.roleImage, 4, 2);
                this.drawImageAt(clipGraphics2, GameCanvas.hpImage, 25, 8);
                clipGraphics2.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                clipGraphics2.setColor(0);
                // A black bar covers the lost part of the 64 px health bar: at 75 of 100 hit
                // points the bar is 48 px, so 16 px from x = 77 are covered.
                clipGraphics2.fillRect(29 + (GameCanvas.player.hitPoints << 6) / GameCanvas.player.maxHitPoints, 10, 64 - (GameCanvas.player.hitPoints << 6) / GameCanvas.player.maxHitPoints, 4);
                // The icon for the current weapon is loaded on first use; if it cannot be found
                // yet it is requested again on the next paint.
                if (GameCanvas.skillImages[GameCanvas.player.state] == null) {
                    loadSkillImage(GameCanvas.player.state);
                }
                if (GameCanvas.skillImages[GameCanvas.player.state] != null) {
                    final int n21 = GameCanvas.screenWidth - 23 - 4;
                    final int n22 = GameCanvas.screenHeight - 23 - 5;
                    clipGraphics2.setClip(n21, n22, 23, 23);
                    // The icon is animated the same way as pickups: a 23 px window over four
                    // stacked frames, shifted by one frame.
                    clipGraphics2.drawImage(GameCanvas.skillImages[GameCanvas.player.state], n21, n22 - 23 * ((this.frameCounter / 2 + 1) % 4), Graphics.TOP | Graphics.LEFT);
                    clipGraphics2.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (GameCanvas.gameState == 11) {
                    this.drawMenu(graphics, (GameCanvas.screenWidth - GameCanvas.popupWidth) / 2, (GameCanvas.screenHeight - GameCanvas.popupHeight) / 2);
                    break;
                }
                if (GameCanvas.gameState == 13) {
                    // The fixed message is shown for 50 frames, after which the level is dropped
                    // and the title screen returns.
                    if (this.frameCounter >= 50) {
                        this.resetLevel();
                        this.initSprites();
                        break;
                    }
                    final int n23 = GameCanvas.screenHeight / 2 - 17;
                    final Graphics clipGraphics3 = graphics;
                    drawTiledFrame(graphics, GameCanvas.panelImage, 40, n23, GameCanvas.popupWidth, GameCanvas.popupHeight);
                    clipGraphics3.setClip(40, n23, GameCanvas.popupWidth, GameCanvas.popupHeight);
                    clipGraphics3.setColor(255);
                    clipGraphics3.drawString("\u4efb\u52a1\u5931\u8d25", 44, n23 + 5, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                else if (GameCanvas.gameState == 12) {
                    this.drawTextBox(graphics, GameCanvas.textLines, (GameCanvas.screenWidth - GameCanvas.popupWidth) / 2, (GameCanvas.screenHeight - GameCanvas.popupHeight) / 2, GameCanvas.popupWidth, GameCanvas.popupHeight);
                    break;
                }
                else if (GameCanvas.gameState == 14) {
                    // The mission popup on level entry closes itself after 20 frames, which also
                    // unlocks input.
                    if (this.frameCounter < 20) {
                        this.drawTextBox(graphics, GameCanvas.textLines, (GameCanvas.screenWidth - GameCanvas.popupWidth) / 2, (GameCanvas.screenHeight - GameCanvas.popupHeight) / 2, GameCanvas.popupWidth, GameCanvas.popupHeight);
                        break;
                    }
                    GameCanvas.textLines = null;
                    GameCanvas.gameState = 6;
                    this.inputLocked = false;
                    break;
                }
                else {
                    if (GameCanvas.gameState != 7) {
                        break;
                    }
                    // After 20 frames the mission-complete popup advances to the next mission and
                    // loads it from inside paint; after the last mission the game returns to the
                    // title with missionIndex kept on the last mission.
                    if (this.frameCounter < 20) {
                        this.drawTextBox(graphics, GameCanvas.textLines, (GameCanvas.screenWidth - GameCanvas.popupWidth) / 2, (GameCanvas.screenHeight - GameCanvas.popupHeight) / 2, GameCanvas.popupWidth, GameCanvas.popupHeight);
                        break;
                    }
                    GameCanvas.textLines = null;
                    if (++this.missionIndex >= GameCanvas.missionTitles.length) {
                        this.missionIndex = GameCanvas.missionTitles.length;
                    }
                    this.resetLevel();
                    if (this.missionIndex <= GameCanvas.missionTitles.length - 1) {
                        this.loadLevel();
                        break;
                    }
                    this.initSprites();
                    this.missionIndex = GameCanvas.missionTitles.length - 1;
                    break;
                }
            }
            case 9: {
                final Graphics clipGraphics4 = graphics;
                if (!this.confirmMenuOpen) {
                    try {
                        if (this.lastImage == null) {
                            this.lastImage = Image.createImage("/last.png");
                        }
                    }
                    catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                    clipGraphics4.setColor(0);
                    clipGraphics4.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    clipGraphics4.setColor(16777215);
                    clipGraphics4.drawImage(this.lastImage, 0, 0, 0);
                    clipGraphics4.setFont(GameCanvas.exitFont);
                    // Exit screens 1 and 2 show a three-line message with confirm and back soft
                    // key labels; screen 0 shows a single line with two answer labels.
                    if (this.exitChoice == 1 || this.exitChoice == 2) {
                        if (this.exitChoice == 1) {
                            clipGraphics4.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                            clipGraphics4.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                            clipGraphics4.drawString("wap.portal.example", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2 + 8, Graphics.TOP | Graphics.HCENTER);
                            clipGraphics4.drawString("\u786e\u8ba4", 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.LEFT);
                            clipGraphics4.drawString("\u9000\u51fa", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.RIGHT);
                        }
                        else {
                            clipGraphics4.drawString("\u4f60\u662f\u5426\u8981\u8bbf", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                            clipGraphics4.drawString("\u95ee\u6e38\u620f\u9891\u9053", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                            clipGraphics4.drawString("\u5e76\u9000\u51fa\u6e38\u620f", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2 + 8, Graphics.TOP | Graphics.HCENTER);
                            clipGraphics4.drawString("\u786e\u8ba4", 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.LEFT);
                            clipGraphics4.drawString("\u8fd4\u56de", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.RIGHT);
                        }
                    }
                    else {
                        clipGraphics4.drawString("\u9000\u51fa\u6e38\u620f", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        clipGraphics4.drawString("\u5426", 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.LEFT);
                        clipGraphics4.drawString("\u662f", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.RIGHT);
                    }
                }
                else if (this.confirmMenuOpen) {
                    // The confirmation screen puts its labels the other way round from exit screen
                    // 0, matching the key handling in run.
                    clipGraphics4.setColor(0);
                    clipGraphics4.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    clipGraphics4.setColor(16777215);
                    clipGraphics4.drawString("\u786e\u8ba4\u56de\u4e3b\u83dc\u5355", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - GameCanvas.exitFont.getHeight()) / 2 - 30, Graphics.TOP | Graphics.HCENTER);
                    clipGraphics4.drawString("\u662f", 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.LEFT);
                    clipGraphics4.drawString("\u5426", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BASELINE | Graphics.RIGHT);
                    break;
                }
                break;
            }
            case 15: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16776960);
                if (this.bannerImage == null) {
                    try {
                        this.bannerImage = Image.createImage("/t2.png");
                    }
                    catch (IOException ex4) {}
                }
                // the banner slides back and forth
                if (GameCanvas.bannerOffset < this.bannerImage.getWidth() - 200 && !GameCanvas.bannerReverse) {
                    GameCanvas.bannerOffset += 8;
                    if (GameCanvas.bannerOffset >= this.bannerImage.getWidth() - 200) {
                        GameCanvas.bannerReverse = true;
                    }
                }
                else {
                    GameCanvas.bannerOffset -= 8;
                    if (GameCanvas.bannerOffset < 10) {
                        GameCanvas.bannerReverse = false;
                    }
                }
                graphics.drawImage(this.bannerImage, -270 + GameCanvas.bannerOffset, 0, 0);
                if (this.overlayImage == null) {
                    try {
                        this.overlayImage = Image.createImage("/t1.png");
                    }
                    catch (IOException ex5) {}
                }
                graphics.drawImage(this.overlayImage, 0, 0, 0);
                graphics.setFont(GameCanvas.smallFont);
                // The text is rebuilt and wrapped on every paint so the sent count is always
                // current.
                this.wrappedLines = wrapText(String.valueOf(this.smsPrefix) + "\n\u60a8\u5df2\u53d1\u9001" + GameCanvas.smsSentCount + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001" + (0 - GameCanvas.smsSentCount) + "\u6761.\n" + this.smsTail, GameCanvas.screenWidth);
                final Graphics clipGraphics5 = graphics;
                // Text is clipped between the banner and a row kept free at the bottom for the
                // soft key labels, and shifted by scrollY.
                clipGraphics5.setClip(0, this.bannerImage.getHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight - this.bannerImage.getHeight() - GameCanvas.menuFont.getHeight() - 3);
                for (int n25 = 0; n25 < this.wrappedLines.length; ++n25) {
                    clipGraphics5.drawString(this.wrappedLines[n25], 5, n25 * (GameCanvas.menuFont.getHeight() + 3) + this.bannerImage.getHeight() + GameCanvas.scrollY, 0);
                }
                clipGraphics5.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                clipGraphics5.drawString("\u8d2d\u4e70", 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                clipGraphics5.drawString("\u8fd4\u56de", GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
        }
        // Set before the focus prompt is drawn, but still inside paint, so run cannot continue
        // before this paint ends.
        GameCanvas.renderDone = 1;
        if (!this.focused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameCanvas.screenWidth >> 1, 150, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Finds a weapon icon by path in the sprite cache and uses the first image of that entry,
     * otherwise loads it from levelPak while that bundle is open; if neither works the slot stays
     * null.
     */
    private static void loadSkillImage(final int n) {
        byte slot = -1;
        int n2 = 0;
        while (true) {
            if (n2 < GameCanvas.spriteCacheCount) {
                if (GameCanvas.fstImagePaths[n].compareTo(GameCanvas.spriteCacheKeys[n2]) == 0) {
                    slot = (byte)n2;
                    break;
                }
            }
            else {
                break;
            }
            ++n2;
        }
        if (slot != -1) {
            GameCanvas.skillImages[n] = GameCanvas.spriteCacheImages[slot][0];
        }
        else if (GameCanvas.levelPak != null) {
            GameCanvas.skillImages[n] = GameCanvas.levelPak.loadImage(GameCanvas.fstImagePaths[n]);
        }
    }
    
    private void drawMenu(final Graphics graphics, final int n, final int n2) {
        // The height is recomputed every time, and the frame is drawn 10 px wider than the area
        // the text is clipped to.
        GameCanvas.popupHeight = GameCanvas.fontHeight * GameCanvas.pauseMenuItems.length + 10;
        drawTiledFrame(graphics, GameCanvas.panelImage, n, n2, GameCanvas.popupWidth + 10, GameCanvas.popupHeight);
        graphics.setClip(n, n2, GameCanvas.popupWidth, GameCanvas.popupHeight);
        for (int i = 0; i < GameCanvas.pauseMenuItems.length; ++i) {
            graphics.setColor(16711680);
            String s = GameCanvas.pauseMenuItems[i];
            if (i == 1) {
                s = GameCanvas.pauseMenuItems[i] + GameCanvas.soundOptions[GameCanvas.soundOn];
            }
            // The selected entry is drawn outlined; the others are drawn plainly in red.
            if (i == this.menuIndex) {
                drawOutlinedText(graphics, s, n + 4, n2 + 5 + i * GameCanvas.fontHeight, 16711680, 16776960);
            }
            else {
                graphics.drawString(s, n + 4, n2 + 5 + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Turns the player toward the steering direction, tests goal tiles and then moves the player
     * or scrolls the map. Codes 1 to 4 map to animation states 2, 1, 4 and 3 (down, up, right,
     * left); codes 5 to 8 set diagonal states and the scratch pair.
     */
    private void steerPlayer(final int n) {
        final Sprite2 sprite3 = GameCanvas.player;
        switch (n) {
            case 1: {
                sprite3.setAnimState(2);
                break;
            }
            case 2: {
                sprite3.setAnimState(1);
                break;
            }
            case 3: {
                sprite3.setAnimState(4);
                break;
            }
            case 4: {
                sprite3.setAnimState(3);
                break;
            }
            case 5: {
                sprite3.setAnimState(8);
                sprite3.scratch[0] = 2;
                sprite3.scratch[1] = 4;
                break;
            }
            case 6: {
                sprite3.setAnimState(7);
                sprite3.scratch[0] = 2;
                sprite3.scratch[1] = 3;
                break;
            }
            case 7: {
                sprite3.setAnimState(6);
                sprite3.scratch[0] = 1;
                sprite3.scratch[1] = 4;
                break;
            }
            case 8: {
                sprite3.setAnimState(5);
                sprite3.scratch[0] = 1;
                sprite3.scratch[1] = 3;
                break;
            }
        }
        // tile under the centre of the player's hit box; reaching a goal tile completes the mission
        final int n3 = (GameCanvas.player.posY + GameCanvas.player.srcHitY + GameCanvas.player.srcHitH / 2) / this.tileH * this.mapCols;
        final int n4 = n3 + (GameCanvas.player.posX + GameCanvas.player.srcHitX + GameCanvas.player.srcHitW / 2) / this.tileW;
        int n5 = 0;
        for (int i = 0; i < this.goalTiles.length; ++i) {
            if (this.goalTiles[i] >= 0 && n4 == this.goalTiles[i]) {
                n5 = 1;
                break;
            }
        }
        // Completion fires only when the tile under the player changes into a goal tile, not on
        // every frame spent on it.
        if (n5 != 0 && this.lastTile != n4) {
            this.showMissionComplete();
        }
        this.lastTile = n4;
        // Only straight codes move; canMove may remove a pickup and still return true.
        if (n <= 4 && this.canMove(GameCanvas.player)) {
            this.scrollView(n);
        }
    }
    
    /**
     * Shows a one-line completion popup in state 7; paint moves on to the next mission after 20
     * frames.
     */
    private void showMissionComplete() {
        this.frameCounter = 0;
        GameCanvas.textLines = wrapTextLoose("\u5b8c\u6210\u4efb\u52a1", 100);
        GameCanvas.popupWidth = GameCanvas.menuFont.stringWidth(GameCanvas.textLines[0]);
        for (int i = 0; i < GameCanvas.textLines.length; ++i) {
            if (GameCanvas.menuFont.stringWidth(GameCanvas.textLines[i]) > GameCanvas.popupWidth) {
                GameCanvas.popupWidth = GameCanvas.menuFont.stringWidth(GameCanvas.textLines[i]);
            }
        }
        GameCanvas.popupWidth += 8;
        GameCanvas.popupHeight = GameCanvas.textLines.length * GameCanvas.fontHeight + 10;
        GameCanvas.gameState = 7;
    }
    
    // Checks whether the unit can take one step in its current direction (map bounds, terrain, other units).
    public final boolean canMove(final Sprite2 sprite2) {
        // Tests a step of size speed in the current straight direction: the hit box origin and the
        // frame origin are both shifted; diagonal states are tested without a shift.
        int n = 1;
        this.pathBlocked = false;
        int n3 = sprite2.posX + sprite2.srcHitX;
        int n4 = sprite2.posY + sprite2.srcHitY;
        int posX3 = sprite2.posX;
        int posY = sprite2.posY;
        switch (sprite2.animState) {
            case 1: {
                n4 -= sprite2.speed;
                posY -= sprite2.speed;
                break;
            }
            case 2: {
                n4 += sprite2.speed;
                posY += sprite2.speed;
                break;
            }
            case 3: {
                n3 -= sprite2.speed;
                posX3 -= sprite2.speed;
                break;
            }
            case 4: {
                n3 += sprite2.speed;
                posX3 += sprite2.speed;
                break;
            }
        }
        // The whole frame must stay strictly inside the map; if the id-0 unit would leave it,
        // collidedOwner becomes -1.
        if (posX3 < 0 || posY < 0 || posX3 + sprite2.frameWidth >= this.mapCols * this.tileW || posY + sprite2.frameHeight >= this.mapRows * this.tileH) {
            if (sprite2.id == 0) {
                this.collidedOwner = -1;
            }
            return false;
        }
        // Nine probes over the shifted hit box (four corners, four edge midpoints and the centre)
        // must all be on walkable tiles; any failure marks pathBlocked.
        if (!this.isWalkable((n3 + sprite2.srcHitW / 2) / this.tileW, n4 / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable((n3 + sprite2.srcHitW / 2) / this.tileW, (n4 + sprite2.srcHitH) / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable(n3 / this.tileW, (n4 + sprite2.srcHitH / 2) / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable((n3 + sprite2.srcHitW) / this.tileW, (n4 + sprite2.srcHitH / 2) / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable(n3 / this.tileW, n4 / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable((n3 + sprite2.srcHitW) / this.tileW, n4 / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable((n3 + sprite2.srcHitW) / this.tileW, (n4 + sprite2.srcHitH) / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable(n3 / this.tileW, (n4 + sprite2.srcHitH) / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        if (!this.isWalkable((n3 + sprite2.srcHitW / 2) / this.tileW, (n4 + sprite2.srcHitH / 2) / this.tileH)) {
            this.pathBlocked = true;
            return false;
        }
        // Only on-screen units closer than two tiles on both axes are tested, at five points of
        // the mover's shifted hit box, through the other unit's hitsBox.
        for (int i = 0; i < GameCanvas.units.size(); ++i) {
            final Sprite2 sprite3 = (Sprite2)GameCanvas.units.elementAt(i);
            if (this.isOnScreen(sprite3)) {
                final int n5 = Math.abs(sprite3.posX - sprite2.posX) / this.tileW;
                final int n6 = Math.abs(sprite3.posY - sprite2.posY) / this.tileH;
                if (sprite3.id != sprite2.id && n5 < 2 && n6 < 2) {
                    if (sprite3.hitsBox(n3, n4)) {
                        n = 0;
                    }
                    else if (sprite3.hitsBox(n3 + sprite2.srcHitW, n4)) {
                        n = 0;
                    }
                    else if (sprite3.hitsBox(n3, n4 + sprite2.srcHitH)) {
                        n = 0;
                    }
                    else if (sprite3.hitsBox(n3 + sprite2.srcHitW, n4 + sprite2.srcHitH)) {
                        n = 0;
                    }
                    else if (sprite3.hitsBox(n3 + sprite2.srcHitW / 2, n4 + sprite2.srcHitH / 2)) {
                        n = 0;
                    }
                    if (n == 0) {
                        // When the mover is not marked with frameCount 1 and the unit it ran into
                        // is at index 0, the mover's id is recorded.
                        if (sprite2.frameCount != 1 && i == 0 && sprite2.hitPoints > 0) {
                            this.collidedOwner = sprite2.id;
                        }
                        // When the mover is marked with frameCount 1, the other unit's id is
                        // recorded; a pickup of types 10 to 13 passes its frameCount to
                        // player.state, is removed, and the step is allowed.
                        if (sprite2.frameCount == 1) {
                            this.collidedOwner = sprite3.id;
                            switch (sprite3.type) {
                                // pickups: take over the weapon and remove the item
                                case 10:
                                case 11:
                                case 12:
                                case 13: {
                                    GameCanvas.player.state = ((Sprite2)GameCanvas.units.elementAt(i)).frameCount;
                                    GameCanvas.units.removeElementAt(i);
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * moveCount goes up even for invisible units so their animation keeps advancing, but only
     * visible units change position; diagonal states do not move.
     */
    private static void advanceUnit(final Sprite2 sprite2) {
        if (sprite2 == null) {
            return;
        }
        ++sprite2.moveCount;
        if (!sprite2.visible) {
            return;
        }
        switch (sprite2.animState) {
            case 1: {
                sprite2.posY -= sprite2.speed;
                break;
            }
            case 2: {
                sprite2.posY += sprite2.speed;
                break;
            }
            case 3: {
                sprite2.posX -= sprite2.speed;
                break;
            }
            case 4: {
                sprite2.posX += sprite2.speed;
                break;
            }
        }
    }
    
    /**
     * Outside the map counts as blocked; inside, the raw terrain code must be positive and the
     * flag byte non-negative.
     */
    private boolean isWalkable(final int col, final int row) {
        return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && this.terrainCodes[col][row] > 0 && this.terrainFlags[col][row] >= 0;
    }
    
    /**
     * Bosses are always treated as on screen; any other unit must overlap the visible area in map
     * coordinates, which is found from the absolute map offset.
     */
    private boolean isOnScreen(final Sprite2 sprite2) {
        if (sprite2 == null) {
            return false;
        }
        if (sprite2.type == 4 || sprite2.type == 5) {
            return true;
        }
        return sprite2.posX + sprite2.frameWidth > Math.abs(this.mapOffsetX) && sprite2.posY + sprite2.frameHeight > Math.abs(this.mapOffsetY) && sprite2.posX < Math.abs(this.mapOffsetX) + GameCanvas.screenWidth && sprite2.posY < Math.abs(this.mapOffsetY) + GameCanvas.screenHeight;
    }
    
    // Scrolls the map while the player is past the screen centre; otherwise the player moves on screen.
    private void scrollView(final int n) {
        // Codes are 1 down, 2 up, 3 right and 4 left; scrolling happens only when the player's
        // centre is at or beyond the screen centre in the direction of travel.
        boolean b;
        final int n2 = GameCanvas.player.screenX + GameCanvas.player.frameWidth / 2;
        final int n3 = GameCanvas.player.screenY + GameCanvas.player.frameHeight / 2;
        final int n4 = GameCanvas.screenWidth / 2;
        final int n5 = GameCanvas.screenHeight / 2;
        boolean b2 = true;
        if (n == 3) {
            if (n2 < n4) {
                b2 = false;
            }
        }
        else if (n == 4) {
            if (n2 > n4) {
                b2 = false;
            }
        }
        else if (n == 1) {
            if (n3 < n5) {
                b2 = false;
            }
        }
        else if (n == 2) {
            if (n3 > n5) {
                b2 = false;
            }
        }
        if (b2) {
            b = false;
            final int speed = GameCanvas.player.speed;
            switch (n) {
                case 3: {
                    // Rightward scrolling stops at the map's right edge: on a 480 px wide map with
                    // a 240 px screen, the offset can decrease while it is still above -240.
                    if (this.mapOffsetX - speed > GameCanvas.screenWidth - this.mapCols * this.tileW - speed) {
                        this.mapOffsetX -= speed;
                        b = true;
                        break;
                    }
                    break;
                }
                case 4: {
                    // Leftward and upward scrolling stop once the offset is back at 0.
                    if (this.mapOffsetX < 0) {
                        this.mapOffsetX += speed;
                        b = true;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.mapOffsetY - speed > GameCanvas.screenHeight - this.mapRows * this.tileH - speed) {
                        this.mapOffsetY -= speed;
                        b = true;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.mapOffsetY < 0) {
                        this.mapOffsetY += speed;
                        b = true;
                        break;
                    }
                    break;
                }
                default: {
                    b = true;
                    break;
                }
            }
            // A scroll calls player.step; if the map cannot scroll further, the player moves
            // within the screen rectangle through moveLimited.
            if (b) {
                GameCanvas.player.step(n);
            }
            else {
                GameCanvas.player.moveLimited(n, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
        else {
            GameCanvas.player.moveLimited(n, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }
    
    /**
     * Places the view for a new level by resetting offsets and the player and replaying right and
     * then down steps; column 18 with 16 px tiles and speed 4 replays 72 steps.
     */
    private void moveView(int col, int row) {
        this.mapOffsetY = (this.mapOffsetX = 0);
        GameCanvas.player.reset();
        for (int i = 0; i < col * this.tileW; i += GameCanvas.player.speed) {
            this.scrollView(3);
        }
        for (int i = 0; i < row * this.tileH; i += GameCanvas.player.speed) {
            this.scrollView(1);
        }
    }
    
    /**
     * Drops every level resource, empties units, effects and both caches, and reopens m.pak for
     * the title and menus; player is null afterwards until loadLevel runs.
     */
    private void resetLevel() {
        GameCanvas.effects.removeAllElements();
        GameCanvas.effects = new Vector();
        this.mainImage = null;
        this.bannerImage = null;
        this.overlayImage = null;
        this.tileImages = null;
        GameCanvas.roleImage = null;
        GameCanvas.hpImage = null;
        GameCanvas.bombImages = null;
        GameCanvas.skillImages = null;
        GameCanvas.explosionImages = null;
        GameCanvas.player = null;
        clearSpriteCache();
        GameCanvas.frameCacheKeys = null;
        GameCanvas.frameCacheImages = null;
        System.gc();
        GameCanvas.frameCacheKeys = new String[GameCanvas.frameCacheSize];
        GameCanvas.frameCacheImages = new Image[GameCanvas.frameCacheSize][];
        GameCanvas.frameCacheCount = 0;
        this.terrainFlags = null;
        this.terrainCodes = null;
        this.layer2Tiles = null;
        this.layer1Tiles = null;
        GameCanvas.levelPak = null;
        System.gc();
        GameCanvas.mainPak = new ResourceBundle("/m.pak");
    }
    
    /**
     * Places a new unit at the top-left pixel of a tile, gives it the next id and adds it to
     * units.
     */
    public final Sprite2 spawnUnit(final int type, final int facing, final int col, final int row) {
        ++this.unitCounter;
        final Sprite2 sprite2 = new Sprite2(type, this.unitCounter);
        sprite2.setAnimState(facing);
        sprite2.posX = col * this.tileW;
        sprite2.posY = row * this.tileH;
        GameCanvas.units.addElement(sprite2);
        return sprite2;
    }
    
    /**
     * Locks input and resets the frame counter, which the state 14 popup later uses to time
     * itself; the state stays at loading.
     */
    private void beginLoading(final String s) {
        this.inputLocked = true;
        this.frameCounter = 0;
        GameCanvas.gameState = 8;
    }
    
    // Draws a frame from a 3x3 tile image: repeated edges, then the four corners.
    private static void drawTiledFrame(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4) {
        // The background colour fills the whole box first.
        graphics.setColor(12297352);
        graphics.fillRect(n, n2, n3, n4);
        final int n5 = image.getWidth() / 3;
        final int n6 = image.getHeight() / 3;
        // The top and bottom edges repeat the middle cells of the first and last rows; with an 8
        // px cell and a 100 px box, 84 / 8 + 1 = 11 pieces start at x + 8.
        for (int i = 0; i < (n3 - n5 * 2) / n5 + 1; ++i) {
            graphics.setClip(n + n5 + n5 * i, n2, n5, n6);
            graphics.drawImage(image, n + n5 + n5 * i - n5, n2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(n + n5 + n5 * i, n2 + n4 - n6, n5, n6);
            graphics.drawImage(image, n + n5 + n5 * i - n5, n2 + n4 - n6 - n6 * 2, Graphics.TOP | Graphics.LEFT);
        }
        // The left and right edges repeat the first and last cells of the middle row in the same
        // way.
        for (int j = 0; j < (n4 - n6 * 2) / n6 + 1; ++j) {
            graphics.setClip(n, n2 + n6 + n6 * j, n5, n6);
            graphics.drawImage(image, n, n2 + n6 + n6 * j - n6, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(n + n3 - n5, n2 + n6 + n6 * j, n5, n6);
            graphics.drawImage(image, n + n3 - n5 - n5 * 2, n2 + n6 + n6 * j - n6, Graphics.TOP | Graphics.LEFT);
        }
        // Corners are drawn last so they cover any edge piece that ran into them.
        graphics.setClip(n, n2, n5, n6);
        graphics.drawImage(image, n, n2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(n + n3 - n5, n2, n5, n6);
        graphics.drawImage(image, n + n3 - n5 - (n5 << 1), n2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(n, n2 + n4 - n6, n5, n6);
        graphics.drawImage(image, n, n2 + n4 - n6 - n6 * 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(n + n3 - n5, n2 + n4 - n6, n5, n6);
        graphics.drawImage(image, n + n3 - n5 - n5 * 2, n2 + n4 - n6 - n6 * 2, Graphics.TOP | Graphics.LEFT);
    }
    
    private void drawTextBox(final Graphics graphics, final String[] array, int n, int n2, final int n3, final int n4) {
        // Draws the frame and then the lines in blue, clipped to the box, and restores the
        // previous colour.
        drawTiledFrame(graphics, GameCanvas.panelImage, n, n2, n3, n4);
        graphics.setClip(n, n2, n3, n4);
        final int color = graphics.getColor();
        graphics.setColor(255);
        if (GameCanvas.gameState == 3) {
            // the help screen scrolls slowly until the last line is visible
            graphics.setClip(0, 5, GameCanvas.screenWidth, GameCanvas.screenHeight - 10);
            // 30 lines of 20 px make 610 px against a 320 px screen; the offset rises 2 px per
            // paint up to 290, is pulled back to 288 because the last line would fully show, and
            // stays at 288.
            if (10 + GameCanvas.fontHeight * array.length > GameCanvas.screenHeight + this.scrollOffset) {
                this.scrollOffset += 2;
                if (10 + GameCanvas.fontHeight * array.length <= GameCanvas.screenHeight + this.scrollOffset) {
                    this.scrollOffset -= 2;
                }
            }
        }
        else {
            this.scrollOffset = 0;
        }
        for (int i = 0; i < array.length; ++i) {
            graphics.drawString(array[i], n + 4, n2 - this.scrollOffset + 5 + i * GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(color);
    }
    
    // Creates the shots of a unit; offset and velocity tables are indexed by facing direction (1..8).
    private static void spawnAttack(final Sprite2 sprite2) {
        final int type = sprite2.type;
        final byte animState = sprite2.animState;
        switch (type) {
            // The player's shots depend on player.state: state 0 fires one shot, states 1 and 2
            // fire three, state 2 adds two more, and state 3 fires three.
            case 0: {
                switch (GameCanvas.player.state) {
                    case 0: {
                        GameCanvas.player.damage = 15;
                        final int[][] array = { { 0, -4 }, { 0, 12 }, { -14, 12 }, { 45, 12 }, { -4, -4 }, { 6, -6 }, { -2, 0 }, { 4, 0 } };
                        final int[] array2 = { 10 };
                        final int[][] array3 = { { 0, -6 }, { 0, 6 }, { -6, 0 }, { 6, 0 }, { -4, -4 }, { 4, -4 }, { -4, 4 }, { 4, 4 } };
                        // Every position and velocity is passed to Sprite as a one-element array
                        // taken from the row for the current facing.
                        final int[] array4 = { sprite2.posX + array[animState - 1][0] };
                        final int[] array5 = { sprite2.posY + array[animState - 1][1] };
                        final int[] array6 = { array3[animState - 1][0] };
                        final int[] array7 = { array3[animState - 1][1] };
                        GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[0][animState - 1], array2, array4, array5, 1, array6, array7, (byte)1));
                        break;
                    }
                    case 1:
                    case 2: {
                        final int[][] array8 = { { 10, -4 }, { 10, 20 }, { -2, 15 }, { 45, 14 }, { 0, 6 }, { 28, 4 }, { -2, 22 }, { 26, 20 } };
                        final int[][] array9 = { { 7, -4 }, { 7, 20 }, { -2, 15 }, { 45, 14 }, { 0, 6 }, { 28, 4 }, { -2, 22 }, { 26, 20 } };
                        int[][] array10 = array8;
                        // State 2 starts its shots from a slightly different set of offsets from
                        // state 1.
                        if (GameCanvas.player.state == 2) {
                            array10 = array9;
                        }
                        final int[] array11 = { 14 };
                        final int[][] array12 = { { 0, -6 }, { 0, 6 }, { -6, 0 }, { 6, 0 }, { -8, -4 }, { 8, -4 }, { -4, 8 }, { 8, 4 } };
                        final int[][] array13 = { { 1, -8 }, { 1, 8 }, { -8, -1 }, { 8, 1 }, { -6, -6 }, { 6, -6 }, { -6, 6 }, { 6, 6 } };
                        final int[][] array14 = { { -1, -8 }, { -1, 8 }, { -8, 1 }, { 8, -1 }, { -4, -8 }, { 4, -8 }, { -8, 4 }, { 4, 8 } };
                        final int[][] array23 = { { 2, -11 }, { 2, 11 }, { -11, -2 }, { 11, 2 }, { -2, -10 }, { 2, -10 }, { -10, 2 }, { 2, 10 } };
                        final int[][] array24 = { { -2, -11 }, { -2, 11 }, { -11, 2 }, { 11, -2 }, { -10, -2 }, { 10, -2 }, { -2, 10 }, { 10, 2 } };
                        final int[] array15 = { sprite2.posX + array10[animState - 1][0] };
                        final int[] array16 = { sprite2.posY + array10[animState - 1][1] };
                        final int[] array17 = { array12[animState - 1][0] };
                        final int[] array18 = { array12[animState - 1][1] };
                        final int[] array19 = { array13[animState - 1][0] };
                        final int[] array20 = { array13[animState - 1][1] };
                        final int[] array21 = { array14[animState - 1][0] };
                        final int[] array22 = { array14[animState - 1][1] };
                        GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array11, array15, array16, 1, array17, array18, (byte)1));
                        GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array11, array15, array16, 1, array19, array20, (byte)1));
                        GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array11, array15, array16, 1, array21, array22, (byte)1));
                        GameCanvas.player.damage = 10;
                        if (GameCanvas.player.state == 2) {
                            GameCanvas.player.damage = 18;
                            final int[] array25 = { array23[animState - 1][0] };
                            final int[] array26 = { array23[animState - 1][1] };
                            final int[] array27 = { array24[animState - 1][0] };
                            final int[] array28 = { array24[animState - 1][1] };
                            GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array11, array15, array16, 1, array25, array26, (byte)1));
                            GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array11, array15, array16, 1, array27, array28, (byte)1));
                            break;
                        }
                        break;
                    }
                    case 3: {
                        GameCanvas.player.damage = 8;
                        final int[][] array29 = { { 0, -4 }, { 0, 20 }, { -2, 15 }, { 45, 14 }, { 0, 6 }, { 28, 4 }, { -2, 22 }, { 26, 20 } };
                        final int[] array30 = { 14 };
                        final int[][] array31 = { { 0, -8 }, { 0, 8 }, { -8, 0 }, { 8, 0 }, { -6, -6 }, { 6, -6 }, { -6, 6 }, { 6, 6 } };
                        final int[][] array32 = { { 6, -8 }, { 6, 8 }, { -8, -6 }, { 6, 6 }, { -10, -2 }, { 2, -10 }, { -10, 2 }, { 2, 10 } };
                        final int[][] array33 = { { -6, -8 }, { -6, 8 }, { -8, 6 }, { 6, -6 }, { -2, -10 }, { 10, -2 }, { -2, 10 }, { 10, 2 } };
                        final int[] array34 = { sprite2.posX + array29[animState - 1][0] };
                        final int[] array35 = { sprite2.posY + array29[animState - 1][1] };
                        final int[] array36 = { array31[animState - 1][0] };
                        final int[] array37 = { array31[animState - 1][1] };
                        final int[] array38 = { array32[animState - 1][0] };
                        final int[] array39 = { array32[animState - 1][1] };
                        final int[] array40 = { array33[animState - 1][0] };
                        final int[] array41 = { array33[animState - 1][1] };
                        GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array30, array34, array35, 1, array36, array37, (byte)1));
                        GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array30, array34, array35, 1, array38, array39, (byte)1));
                        GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[GameCanvas.player.state][0], array30, array34, array35, 1, array40, array41, (byte)1));
                        break;
                    }
                }
                break;
            }
            // Enemy types 1 to 3 fire one shot with a type-specific start offset, range value and
            // frame for the current facing.
            case 1: {
                final int[][] array42 = { { 0, -7 }, { 0, 0 }, { 0, 0 }, { 6, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
                final int[] array43 = { 20 };
                final int[][] array44 = { { 0, -4 }, { 0, 4 }, { -4, 0 }, { 4, 0 }, { -2, -2 }, { 2, -2 }, { -2, 2 }, { 2, -2 } };
                final int[] array46 = { sprite2.posX + array42[animState - 1][0] };
                final int[] array47 = { sprite2.posY + array42[animState - 1][1] };
                final int[] array48 = { array44[animState - 1][0] };
                final int[] array49 = { array44[animState - 1][1] };
                GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[0][animState - 1], array43, array46, array47, 1, array48, array49, (byte)0));
                break;
            }
            case 2: {
                final int[][] array50 = { { 0, 0 }, { 0, 0 }, { -8, 4 }, { 8, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
                final int[] array51 = { 25 };
                final int[][] array52 = { { 0, -4 }, { 0, 4 }, { -4, 0 }, { 4, 0 }, { -2, -2 }, { 2, -2 }, { -2, 2 }, { 2, -2 } };
                final int[] array54 = { sprite2.posX + array50[animState - 1][0] };
                final int[] array55 = { sprite2.posY + array50[animState - 1][1] };
                final int[] array56 = { array52[animState - 1][0] };
                final int[] array57 = { array52[animState - 1][1] };
                GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[0][animState - 1], array51, array54, array55, 1, array56, array57, (byte)0));
                break;
            }
            case 3: {
                final int[][] array58 = { { 0, -8 }, { 0, 8 }, { -8, 4 }, { 12, 2 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
                final int[] array59 = { 30 };
                final int[][] array60 = { { 0, -4 }, { 0, 4 }, { -4, 0 }, { 4, 0 }, { -2, -2 }, { 2, -2 }, { -2, 2 }, { 2, -2 } };
                final int[] array62 = { sprite2.posX + array58[animState - 1][0] };
                final int[] array63 = { sprite2.posY + array58[animState - 1][1] };
                final int[] array64 = { array60[animState - 1][0] };
                final int[] array65 = { array60[animState - 1][1] };
                GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[0][animState - 1], array59, array62, array63, 1, array64, array65, (byte)0));
                break;
            }
            case 4: {
                // The first boss fires 4, 10 or 20 shots by damage level (subFrame), all from its
                // centre and moving down at 4 px per step.
                switch (sprite2.state) {
                    case 0:
                    case 1: {
                        final int n = sprite2.frameWidth / 2;
                        final int n2 = sprite2.frameHeight / 2;
                        final int[] array66 = { 35 };
                        Math.abs(GameCanvas.random.nextInt() % 8);
                        final int[] array67 = { sprite2.posX + n };
                        final int[] array68 = { sprite2.posY + n2 };
                        int n3 = 4;
                        if (sprite2.subFrame == 1) {
                            n3 = 10;
                        }
                        else if (sprite2.subFrame == 2) {
                            n3 = 20;
                        }
                        for (int i = 0; i < n3; ++i) {
                            int n4;
                            // Half the shots aim along x as 4 * dx / dy, so dx 40 and dy 80 give
                            // 2; the others take a random x speed from -3 to 3.
                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                if (GameCanvas.player.posX - sprite2.posX == 0) {
                                    n4 = 0;
                                }
                                else if (GameCanvas.player.posY - sprite2.posY != 0) {
                                    n4 = 4 * (GameCanvas.player.posX - sprite2.posX) / (GameCanvas.player.posY - sprite2.posY);
                                }
                                else {
                                    n4 = 4 * (GameCanvas.player.posX - sprite2.posX);
                                }
                            }
                            else {
                                n4 = GameCanvas.random.nextInt() % 4;
                            }
                            final int[] array69 = { n4 };
                            final int[] array70 = { 4 };
                            GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[0][sprite2.state], array66, array67, array68, 1, array69, array70, (byte)0));
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (sprite2.state) {
                    case 0: {
                        // Below a third of its health the second boss adds one shot that follows
                        // it (mode 2, moved in run) and six explosions in two columns below it.
                        if (sprite2.hitPoints < sprite2.maxHitPoints / 3) {
                            final int[] array71 = { sprite2.posX + (sprite2.frameWidth - sprite2.frameSets[0][1].getWidth()) / 2 };
                            final int[] array72 = { sprite2.posY + sprite2.frameHeight / 2 };
                            final int[] array73 = { 35 };
                            final int[] array74 = { 0 };
                            final int[] array75 = { 0 };
                            final Sprite sprite3 = new Sprite(sprite2.damage, sprite2.frameSets[0][1], array73, array71, array72, 1, array74, array75, (byte)0);
                            sprite3.mode = 2;
                            GameCanvas.effects.addElement(sprite3);
                            GameCanvas.effects.addElement(new Sprite(sprite2.posX + sprite2.frameWidth / 2 - 30, sprite2.posY + sprite2.frameHeight + 10));
                            GameCanvas.effects.addElement(new Sprite(sprite2.posX + sprite2.frameWidth / 2 - 30, sprite2.posY + sprite2.frameHeight + 60));
                            GameCanvas.effects.addElement(new Sprite(sprite2.posX + sprite2.frameWidth / 2 - 30, sprite2.posY + sprite2.frameHeight + 100));
                            GameCanvas.effects.addElement(new Sprite(sprite2.posX + sprite2.frameWidth / 2 + 10, sprite2.posY + sprite2.frameHeight + 10));
                            GameCanvas.effects.addElement(new Sprite(sprite2.posX + sprite2.frameWidth / 2 + 10, sprite2.posY + sprite2.frameHeight + 60));
                            GameCanvas.effects.addElement(new Sprite(sprite2.posX + sprite2.frameWidth / 2 + 10, sprite2.posY + sprite2.frameHeight + 100));
                        }
                        final int n5 = sprite2.frameWidth / 2;
                        final int n6 = sprite2.frameHeight / 2;
                        final int[] array76 = { 30 };
                        Math.abs(GameCanvas.random.nextInt() % 8);
                        final int[] array77 = { sprite2.posX + n5 };
                        final int[] array78 = { sprite2.posY + n6 };
                        int n7 = 4;
                        if (sprite2.subFrame == 1) {
                            n7 = 10;
                        }
                        else if (sprite2.subFrame == 2) {
                            n7 = 20;
                        }
                        // Below a third of its health the second boss fires 7 shots instead of the
                        // count set by its image.
                        if (sprite2.hitPoints < sprite2.maxHitPoints / 3) {
                            n7 = 7;
                        }
                        for (int j = 0; j < n7; ++j) {
                            int n8;
                            if (Math.abs(GameCanvas.random.nextInt()) % 2 == 0) {
                                if (GameCanvas.player.posX - sprite2.posX == 0) {
                                    n8 = 0;
                                }
                                else if (GameCanvas.player.posY - sprite2.posY != 0) {
                                    n8 = 4 * (GameCanvas.player.posX - sprite2.posX) / (GameCanvas.player.posY - sprite2.posY);
                                }
                                else {
                                    n8 = 4 * (GameCanvas.player.posX - sprite2.posX);
                                }
                            }
                            else {
                                n8 = GameCanvas.random.nextInt() % 4;
                            }
                            final int[] array79 = { n8 };
                            final int[] array80 = { 4 };
                            GameCanvas.effects.addElement(new Sprite(sprite2.damage, sprite2.frameSets[0][sprite2.state], array76, array77, array78, 1, array79, array80, (byte)0));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Adds an explosion centred on the given map point.
     */
    public static void spawnEffect(final int x, final int y) {
        GameCanvas.effects.addElement(new Sprite(x - GameCanvas.bombImages[0].getWidth() / 2, y - GameCanvas.bombImages[0].getHeight() / 2));
    }
    
    /**
     * Starts a 40-frame flash that drawExplosion advances once per paint.
     */
    public static void startExplosion() {
        GameCanvas.explosionFrame = 0;
        GameCanvas.explosionEnd = 40;
        GameCanvas.explosionActive = true;
    }
    
    // Screen flash; on the last frame every visible enemy loses 100 hit points.
    private void drawExplosion(final Graphics graphics) {
        // Frames 1 to 35 alternate a full-screen black and white fill; frames 36 to 40 only show
        // the explosion images.
        if (GameCanvas.explosionActive && GameCanvas.explosionFrame <= GameCanvas.explosionEnd) {
            if (++GameCanvas.explosionFrame <= 35) {
                if (GameCanvas.explosionFrame % 2 == 0) {
                    graphics.setColor(0);
                }
                else {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (GameCanvas.explosionFrame == GameCanvas.explosionEnd) {
                // The loop starts at 1 so the player at index 0 is never damaged.
                for (int i = 1; i < GameCanvas.units.size(); ++i) {
                    if (this.isOnScreen((Sprite2)GameCanvas.units.elementAt(i))) {
                        final Sprite2 sprite2 = (Sprite2)GameCanvas.units.elementAt(i);
                        sprite2.hitPoints -= 100;
                    }
                }
                GameCanvas.explosionActive = false;
            }
            // Five explosion images are drawn at random screen positions on every active frame.
            for (int j = 0; j < 5; ++j) {
                this.drawImageAt(graphics, GameCanvas.explosionImages[j % 2], Math.abs(GameCanvas.random.nextInt()) % GameCanvas.screenWidth, Math.abs(GameCanvas.random.nextInt()) % GameCanvas.screenHeight);
            }
        }
    }
    
    // Reads "buyCode|address" from a UTF-8 resource.
    private String loadSmsConfig(final String s) {
        String s2 = null;
        final InputStream resourceAsStream;
        // A missing resource returns null and leaves smsBuyCode and smsAddress unset.
        if ((resourceAsStream = this.getClass().getResourceAsStream(s)) != null) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                int read;
                // The stream is read byte by byte into memory, then decoded as UTF-8 and trimmed
                // before it is split at the first '|'.
                while ((read = resourceAsStream.read()) != -1) {
                    byteArrayOutputStream.write(read);
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                s2 = new String(byteArray, "UTF-8");
                s2 = s2.trim();
                final int index = s2.indexOf("|");
                GameCanvas.smsBuyCode = s2.substring(0, index);
                GameCanvas.smsAddress = s2.substring(index + 1, s2.length());
                System.out.println("sms_Buy = " + GameCanvas.smsBuyCode);
                System.out.println("sms_Address = " + GameCanvas.smsAddress);
                resourceAsStream.close();
                byteArrayOutputStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return s2;
    }
}
