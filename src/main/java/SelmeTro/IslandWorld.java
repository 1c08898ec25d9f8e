/*
 * Runs the island game's world. It keeps a tile grid for each of five areas, the player's position
 * and walking, a day clock, the camera, three monster slots, the action menus and the quest flags,
 * and it draws all of these. Each tile int packs terrain in bits 0-7, an object number in bits
 * 8-15 and a harvest counter in bits 16-23. mapLayers keeps every area and currentTiles is the
 * working copy of the area on screen, so a lasting edit writes both. The canvas calls update each
 * frame, handleKey on input and render to draw, after resetGame or restartGame has filled the maps
 * and images.
 */
package SelmeTro;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shares static flags (sceneDone, titleScreen, pendingItem, objectsImage) with the canvas and the
 * helper objects, and reads and writes GameState's static menuOpen, mode and equippedSlot to
 * decide what input and time do.
 */
public class IslandWorld {

    /**
     * When set, the next update drops the images, clears the dialog and returns true so the canvas
     * can leave the scene; resetGame and restartGame clear it.
     */
    public static boolean sceneDone;
    private Sound stepSound;
    private Sound dingSound;
    private Sound musicSound;
    /**
     * Tone-format data handed unchanged to the Sound built for background music in the
     * constructor.
     */
    byte[] soundBytes = {2, 74, 58, 64, 4, 0, -121, 26, 101, -120, 56, -60, -107, 97, 118, 25, 97, -90, 28, 97, -90, 25, 97, 86, 20, 97, 86, 23, 97, 38, 23, 97, -106, 26, 97, -58, 40, -109, 18, 113, -122, -104, 101, -123, -40, 85, -124, -104, -125, 44, 73, 38, 20, 97, 86, 23, 97, -106, 23, 97, 86, 20, 97, 38, 32, -29, 18, 73, -120, 46, -61, 76, 56, -60, -110, 97, 86, 20, 66, 14, 33, 36, -104, -125, 44, 73, 38, 20, 97, 86, 25, 98, -119, 20, 0};

    private Font font;
    private Random random;
    private String recordStoreName;
    /**
     * Item store built in the constructor with the font, the gauges and this world; menus, quests
     * and harvesting add to it and check it.
     */
    public GameState inventory;

    /**
     * Pixels walked into the current one-tile step, from 0 up to tileSize in steps of stepSize;
     * zero means the player sits on a tile centre.
     */
    private int moveProgress;
    /**
     * One grid per area, indexed [map][row][column], kept between area changes and written whole
     * by saveGame.
     */
    private int[][][] mapLayers;
    private int currentMap;
    /**
     * Indexed by a tile's terrain byte: column 0 is the frame in the map strip (frame 0 is water
     * and never walkable), column 1 is the transform code matched against the DirectGraphics
     * constants in drawMap.
     */
    private short[][] tileTypes;
    /**
     * Copy of mapLayers[currentMap] rebuilt on each area change; drawing, walking and interaction
     * read it.
     */
    private int[][] currentTiles;
    /**
     * firstRow/firstCol are the first visible tile and endRow/endCol one past the last, all set by
     * updateVisibleRange.
     */
    private int firstRow;
    /**
     * cameraX/cameraY are added to world pixels to get screen pixels; both are set only by
     * centerCameraOn.
     */
    private int cameraY;
    private int firstCol;
    private int endCol;
    private int endRow;
    private int tileSize;
    private int cameraX;
    /**
     * Column indices into tileTypes rows, not tile positions.
     */
    private int walkableColumn;
    private int rotationColumn;
    private Image mapImage;

    public static Image objectsImage;
    private static Image mapObjectsImage;
    private static Image numberImage;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_WALKING = 1;
    private static final byte STATE_DEAD = 2;
    private byte walkState;
    /**
     * Set by a direction key while idle; movePlayer keeps walking tile after tile while it stays
     * set.
     */
    private boolean holdingMove;
    private boolean paused;
    /**
     * Index into dirDeltaX/dirDeltaY: 0 moves left, 1 right, 2 up, 3 down.
     */
    private int facing;
    /**
     * Direction stored when a throw starts, so the projectile keeps flying that way after the
     * player turns.
     */
    private int lastFacing;
    /**
     * With tileSize 24 a step of 6 crosses one tile in four frames.
     */
    private int stepSize;
    /**
     * Per-frame movement per facing; dividing by stepSize gives -1, 0 or 1, and tileSize * delta /
     * stepSize gives one tile ahead, e.g. 24 * 6 / 6 = 24 px.
     */
    private int[] dirDeltaX;
    private int[] dirDeltaY;
    private int playerX;
    private int playerY;
    private int animFrame;
    /**
     * Walking frame order into a facingFrames row; frame 1 is also the standing pose.
     */
    private byte[] walkCycle;
    private int walkIndex;
    private int holdTicks;
    /**
     * Either 0 or 1, taken from bobPattern each frame; drawHud uses it to bob markers.
     */
    public int animIndex;
    /**
     * Five 0s then five 1s, so animIndex flips every five frames.
     */
    private int[] bobPattern;
    private int bobIndex;
    /**
     * Per facing, three {x, y, w, h} player frames in objectsImage picked by animFrame.
     */
    private short[][][] facingFrames;
    /**
     * Sprite rects indexed by object number minus one; most are in mapObjectsImage, indices 16 and
     * 17 in objectsImage.
     */
    private short[][] spriteRects;
    /**
     * Inline dialogue pages for hints; the array index doubles as the messageShown slot that makes
     * each one appear once.
     */
    private String[][] messages;
    private int[] messageShown;
    /**
     * Entries 0 and 1 are the bobbing marker frames, 2 the day icon, 3 the clock icon, 4 the
     * hour/minute separator.
     */
    private short[][] uiRects;
    /**
     * Per area, tile column and row of markers drawn only while viewMargin is 0.
     */
    private byte[][][] npcSpots;
    /**
     * Per area, warp rows {tileX, tileY, facing needed, target map, target column, target row, new
     * facing}.
     */
    private byte[][][] warpTable;
    /**
     * Index into menuLabels of the open action menu, or -1; while not -1 time and monsters are
     * frozen and keys go to handleMenuSelect.
     */
    public static byte pendingItem = -1;
    private int menuIndex;
    private int lineHeight;
    private String[][] menuLabels;
    /**
     * Flags 0 and 1 are set when the sellProgress targets are reached, 3, 4 and 5 form a chain at
     * the castaway, and 2 is set along with 5.
     */
    private boolean[] questDone;
    /**
     * Marks which of the two deliveries waits for its result message; advanceAttack clears it when
     * the swing ends.
     */
    private boolean[] sellPending;
    /**
     * Each row is {amount needed, amount delivered}; only column 1 is reset and saved.
     */
    private int[][] sellProgress;
    /**
     * Pixel offsets from tile (13,1) on map 2, one per pile drawCoins shows.
     */
    private short[][] coinPositions;
    /**
     * Object indices whose position in this array is also the message and menu index, e.g. object
     * index 12 sits at position 5.
     */
    private byte[] triggerIds;
    public DialogBox dialogBox;
    private StatusGauges statusBar;
    /**
     * Pixel offset from the player of the swing or projectile sprite for each facing.
     */
    private short[][] facingOffsets;
    /**
     * Per attackType, eight rects indexed by the values in animSequence.
     */
    private short[][][] playerSprites;
    /**
     * Per facing, six playerSprites indices stepped through by advanceAttack.
     */
    private byte[][] animSequence;
    /**
     * Damage per attackType passed to takeDamage: 10, 30, 20 and 20.
     */
    private short[] actionFrame;
    private int spriteFrame;
    private int attackFrame;
    private boolean attacking;
    private int attackType;
    private boolean throwing;
    private int projectileX;
    private int projectileY;
    /**
     * Per area, spawn rows; element 4 is the spawn flag and the others go to Monster.spawn in the
     * order 2, 0, 1, 3.
     */
    private short[][][] objectSpawns;
    /**
     * Three fixed slots filled in order by rebuildTileView from the current area's spawn rows.
     */
    private Monster[] sprites;
    /**
     * frameCount counts frames per tick, tickCounter counts ticks per clock step and
     * minuteIncrement is the minutes added per step.
     */
    private int tickCounter;
    private int minute;
    private int hour;
    private int day;
    private int frameCount;
    private int tickLimit;
    private int minuteIncrement;
    /**
     * After day 60 advanceTime wraps the day to 0 and shows message 61.
     */
    private int maxDay;
    /**
     * 0 by day; tileSize at night, shrinking the view and the camera clamp by one tile on each
     * edge.
     */
    private int viewMargin;
    /**
     * Day quest 4 was finished, or -1; quest 5 waits four days after it.
     */
    private int lastEventDay;
    private boolean interacting;
    /**
     * Horizontal offset of the title-screen sprites, moved 2 px left per frame by update.
     */
    private int shakeOffset;
    public static boolean titleScreen = false;
    private boolean musicEnabled;
    /**
     * Raised by each catch when fishing, so the success threshold 60 + dangerLevel climbs.
     */
    private int dangerLevel;

    /**
     * Sets the defaults and builds the helpers, but loads no maps or images; resetGame or
     * restartGame must run before update or render.
     */
    public IslandWorld(Font font)
            throws Exception {
        random = new Random();
        recordStoreName = "selmeTroDB";
        moveProgress = 0;
        mapLayers = new int[5][][];
        currentMap = 0;
        // Rows {frame, transform}; rows 8-10 reuse frames 1, 4 and 3 with a 90 or 180 rotation.
        tileTypes = new short[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {1, 90}, {4, 180}, {3, 90}};
        currentTiles = null;
        tileSize = 24;
        walkableColumn = 0;
        rotationColumn = 1;
        walkState = STATE_IDLE;
        holdingMove = false;
        paused = false;
        facing = 0;
        lastFacing = 0;
        stepSize = 6;
        // Built from stepSize, so stepSize must be set first.
        dirDeltaX = new int[]{-stepSize, stepSize, 0, 0};
        dirDeltaY = new int[]{0, 0, -stepSize, stepSize};
        // Start point is the middle of tile column 9, row 13: x = 9 * 24 + 12 = 228 and y = 14 *
        // 24 - 12 = 324, and 324 / 24 = 13.
        playerX = 9 * tileSize + tileSize / 2;
        playerY = 14 * tileSize - tileSize / 2;
        animFrame = 1;
        walkCycle = new byte[]{0, 1, 2, 1};
        walkIndex = 1;
        holdTicks = 0;
        animIndex = 0;
        // Ten entries give a ten-frame bob cycle.
        bobPattern = new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
        bobIndex = 0;
        facingFrames = new short[][][]{{{0, 40, 16, 20}, {16, 39, 16, 21}, {32, 40, 16, 20}}, {{0, 61, 16, 20}, {16, 60, 16, 21}, {32, 61, 16, 20}}, {{37, 0, 16, 19}, {32, 20, 16, 19}, {37, 0, 16, 19}}, {{0, 20, 16, 19}, {16, 20, 16, 19}, {0, 20, 16, 19}}};
        spriteRects = new short[][]{{0, 0, 24, 30}, {24, 0, 24, 30}, {49, 0, 20, 31}, {72, 0, 29, 29}, {101, 0, 30, 36}, {93, 66, 13, 11}, {107, 55, 15, 12}, {0, 30, 25, 24}, {24, 30, 24, 24}, {48, 36, 20, 17}, {88, 36, 22, 18}, {110, 36, 16, 16}, {80, 54, 13, 22}, {48, 36, 20, 17}, {0, 54, 59, 25}, {68, 36, 21, 18}, {18, 7, 19, 13}, {0, 0, 18, 20}, {93, 55, 14, 11}, {122, 55, 8, 11}};
        messages = new String[][]{{"[P][F]\u53d1\u73b0\u4e86\u201c\u8611\u83c7\u201d\uff01"},
                {"[P][F]\u54c7\u567b\uff0c\u8fd9\u5c9b\u8fd8\u6709\u201c\u6728\u74dc\u6811\u201d\uff0c\u771f\u723d\uff01"},
                {"[P][F]\u6709\u201c\u9999\u8549\u6811\u201d,\u53bb\u6458\u51e0\u4e2a\u9999\u8549 \uff01"},
                {"[P][F]\u554a\uff0c\u6709\u201c\u6930\u6811\u201d\uff0c\u6211\u53bb\u6458\u51e0\u4e2a\u6930\u5b50\uff0c\u53c8\u80fd\u89e3\u6e34\u53c8\u80fd\u586b\u9971\u809a\u5b50\uff01"},
                {"[P][F]\u6709\u6d77\u8d1d\uff01"}, {"[P][F]\u85e4\u6761\uff01"}, {"[P][F]\u5929\u7136\u9ebb\uff01"},
                {"[P][F]\u8fd9\u4e0d\u662f\u6a61\u6811\u5417\uff1f"},
                {"[P][F]\u8fd9\u6709\u4e00\u4e2a\u6c34\u6f6d\uff0c\u6c34\u771f\u6e05\u554a\uff0c\u6c34\u91cc\u8fd8\u6709\u9c7c\u3002\u5148\u559d\u70b9\u6c34\u5427\uff0c\u56de\u5934\u505a\u4e2a\u9c7c\u6746\u6765\u9493\u9c7c\u3002"},
                {"[P][F]\u54a6\uff0c\u8fd9\u6709\u8258\u7834\u8239\uff0c\u8fd8\u6709\u4e2a\u9505\uff0c\u53ef\u4ee5\u7528\u6765\u70f9\u8c03\u98df\u7269\uff0c\u8fd9\u7834\u8222\u677f\u4e0a\u7684\u9489\u5b50\u8fd8\u80fd\u7528\uff0c\u6211\u628a\u5b83\u4eec\u5f04\u4e0b\u6765\uff08\u5f97\u5230150\u679a\u94c1\u9489\uff09\u3002\u53ea\u8981\u6211\u4fee\u597d\u5b83\uff0c\u5c31\u53ef\u4ee5\u51fa\u6d77\u5bfb\u627e\u8239\u961f\u4e86\u3002",
                        "[P][F]\u4fee\u8239\u9700\u8981\u6728\u6750\u548c\u5e06\uff0c\u6728\u6750\u8fd9\u5c9b\u4e0a\u6709\u7684\u662f\uff0c\u65a7\u5934\u6709\u4e86\uff0c\u53ef\u6211\u4e0d\u4f1a\u505a\u9488\u7ebf\u6d3b\uff0c\u8239\u5e06\u600e\u4e48\u529e\u5462\uff0c\u8981\u60f3\u529e\u6cd5\u3002"},
                {"[P][F]\u8fd9\u662f\u4ec0\u4e48\u4e1c\u4e1c\u5440,\u539f\u6765\u662f\u201c\u8584\u77f3\u7247\u201d\uff0c\u628a\u4ed6\u6361\u8d77\u6765\u5427\uff01"},
                {"[Q][F]\u54a6\uff0c\u6709\u4e2a\u4eba\u5012\u5728\u5730\u4e0a\uff01"}, {"[P][Q]\u5929\u9ed1\u4e86\uff01"},
                {"[P][Q]\u5929\u4eae\u4e86\uff01"},
                {"[P][Q]\u4f60\u505a\u4e86\u5927\u80cc\u5305\uff0c\u53ef\u4ee5\u88c5\u66f4\u591a\u7684\u4e1c\u897f\u4e86\uff01"}};
        // One flag per inline message, so indices 0..14 are valid.
        messageShown = new int[messages.length];
        uiRects = new short[][]{{121, 96, 7, 15}, {121, 86, 11, 10}, {128, 43, 8, 8}, {126, 33, 10, 10}, {132, 23, 4, 6}};
        // Maps 0 and 2 have one marker each; the others have none.
        npcSpots = new byte[][][]{{{15, 3}}, new byte[0][], {{0, 3}}, new byte[0][], new byte[0][]};
        // For example the first row sends a player standing on tile (11,2) of map 0 and facing up
        // to map 3.
        warpTable = new byte[][][]{{{11, 2, 2, 3, 2, 7, 2}, {2, 8, 2, 4, 2, 5, 2}, {15, 6, 1, 2, 0, 8, 1}, {6, 0, 2, 1, 15, 5, 0}}, {{2, 1, 2, 3, 7, 1, 3}, {15, 4, 1, 0, 6, 0, 3}}, {{0, 7, 0, 0, 15, 7, 0}}, {{2, 7, 3, 0, 11, 2, 3}, {7, 0, 2, 1, 2, 1, 3}}, {{2, 5, 3, 0, 2, 9, 3}}};
        menuIndex = 0;
        lineHeight = 0;
        // Labels per menu index; the first label's width sizes every box of that menu.
        menuLabels = new String[][]{{"采蘑菇", "走啦"}, {"摘木瓜", "走啦"}, {"摘香蕉", "走啦"}, {"摘椰子", "走啦"}, {"拾海贝", "走啦"}, {"拾藤条", "走啦"}, {"摘天然麻", "走啦"}, {"剥树皮", "走啦"}, {"装水", "饮水", "走啦"}, {"拾木材", "走啦"}, {"做桅杆", "修船体", "走啦"}, {"做帆", "走啦"}, {"睡觉", "走啦"}, {"拾肉", "走啦"}};
        questDone = new boolean[]{false, false, false, false, false, false};
        sellPending = new boolean[]{false, false};
        // Targets 8 and 42 with nothing delivered yet.
        sellProgress = new int[][]{{8, 0}, {42, 0}};
        // Six positions, matching the largest pile count drawCoins can reach for a combined target
        // of 50.
        coinPositions = new short[][]{{1, 7}, {23, 10}, {24, 18}, {7, 19}, {16, 9}, {23, 10}};
        triggerIds = new byte[]{5, 2, 3, 4, 6, 12, 7, 8};
        // Left/right effects sit 12 px to the side, up 12 px above and down 10 px below the
        // player.
        facingOffsets = new short[][]{{-12, 0}, {12, 0}, {0, -12}, {0, 10}};
        playerSprites = new short[][][]{{{81, 118, 12, 5}, {90, 105, 10, 9}, {81, 123, 12, 5}, {100, 109, 10, 9}, {98, 118, 5, 12}, {81, 104, 9, 10}, {93, 118, 5, 12}, {110, 108, 9, 10}}, {{103, 118, 13, 8}, {47, 125, 13, 10}, {104, 126, 13, 8}, {47, 135, 13, 10}, {80, 130, 8, 13}, {47, 125, 13, 10}, {89, 130, 8, 13}, {70, 131, 10, 13}}, {{0, 135, 17, 10}, {0, 135, 17, 10}, {0, 125, 17, 10}, {0, 125, 17, 10}, {32, 125, 15, 15}, {32, 125, 15, 15}, {17, 125, 15, 15}, {17, 125, 15, 15}}, {{97, 139, 14, 3}, {97, 139, 14, 3}, {97, 136, 14, 3}, {97, 136, 14, 3}, {120, 118, 3, 14}, {120, 118, 3, 14}, {117, 118, 3, 14}, {117, 118, 3, 14}}};
        animSequence = new byte[][]{{0, 0, 1, 1, 0, 0}, {2, 2, 3, 3, 2, 2}, {4, 4, 5, 5, 4, 4}, {6, 6, 7, 7, 6, 6}};
        actionFrame = new short[]{10, 30, 20, 20};
        spriteFrame = 0;
        attackFrame = 0;
        attacking = false;
        attackType = 0;
        throwing = false;
        projectileX = 0;
        projectileY = 0;
        objectSpawns = new short[][][]{{{1, 2, 0, 16, 1}}, {{10, 2, 2, 8, 1}, {13, 10, 3, 8, 1}, {6, 8, 3, 8, 1}}, {{2, 4, 1, 16, 1}}, new short[0][], new short[0][]};
        sprites = new Monster[3];
        tickCounter = 0;
        minute = 0;
        // Construction time only; resetGame and restartGame set hour 16.
        hour = 8;
        day = 1;
        frameCount = 0;
        // One clock step every (16 + 1) * (5 + 1) = 102 frames, each adding 30 minutes.
        tickLimit = 5;
        minuteIncrement = 30;
        maxDay = 60;
        viewMargin = 0;
        lastEventDay = -1;
        interacting = false;
        shakeOffset = 0;
        musicEnabled = false;
        dangerLevel = 0;
        this.font = font;
        // Menu rows are three pixels taller than the font.
        lineHeight = font.getHeight() + 3;
        musicSound = new Sound(soundBytes, Sound.FORMAT_TONE);
        // The gauges are built before GameState because GameState takes them as an argument.
        statusBar = new StatusGauges(this);
        inventory = new GameState(font, statusBar, this);
        dialogBox = new DialogBox(font, this);
        // Each slot holds a Monster bound to this world; rebuildTileView decides which are alive.
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = new Monster(this);
    }

    void playMusic() {
        // Music needs both the canvas-wide sound switch and this world's musicEnabled toggle,
        // which update checks before calling.
        if ((!IslandGameCanvas.soundEnabled))
            return;
        // Skipped while the tune still plays so each frame does not restart it.
        if (musicSound.getState() == Sound.SOUND_PLAYING)
            return;
        musicSound.setGain(240);
        // Plays the tune once; update calls again when it has finished.
        musicSound.play(1);
    }

    /**
     * Reads one area's grid from the data.png resource into currentTiles, which cacheMapLayers
     * then copies.
     */
    void loadMapData(int mapId)
            throws Exception {
        DataInputStream is = null;
        if (currentTiles != null)
            currentTiles = null;
        is = new DataInputStream((getClass().getResourceAsStream("/data.png")));
        try {
            // The file starts with a table of 4-byte entries; this skips to entry mapId.
            is.skip(mapId * 4);
            // The entry is an offset counted from just after itself to the area's data.
            is.skip(is.readInt());
            // The area is a row count, then per row a length and that many ints.
            currentTiles = new int[is.readShort()][];
            for (int y = 0; y < currentTiles.length; y++) {
                currentTiles[y] = new int[is.readShort()];
                // Each int is cast to short, so only the terrain and object bytes survive,
                // sign-extended, and the harvest counter starts at zero.
                for (int x = 0; x < currentTiles[y].length; x++)
                    currentTiles[y][x] = (short) is.readInt();
            }
        } catch (Exception exception) {
        }
        // A read error is swallowed above, leaving whatever rows were read.
        is.close();
    }

    void cacheMapLayers() {

        // Loads all five areas from the resource, throwing away any edits held in mapLayers.
        for (int m = 0; m < mapLayers.length; m++) {
            try {
                loadMapData(m);
            } catch (Exception e) {
            }
            // currentTiles holds the area just read; it is deep-copied so the next load cannot
            // change this area.
            int rowCount = currentTiles.length;
            mapLayers[m] = new int[rowCount][];
            for (int y = 0; y < rowCount; y++) {
                int colCount = currentTiles[y].length;
                mapLayers[m][y] = new int[colCount];
                for (int x = 0; x < colCount; x++)
                    mapLayers[m][y][x] = currentTiles[y][x];
            }
        }
    }

    /**
     * Starts a new game: resources, clock, quests, player and helpers are reset, then the intro
     * message 47 is shown.
     */
    void resetGame() {
        for (int i = 0; i < messageShown.length; i++)
            messageShown[i] = 0;
        GameState.equippedSlot = -1;
        shakeOffset = 0;
        titleScreen = false;
        // Must come before rebuildTileView, which copies mapLayers[currentMap].
        cacheMapLayers();
        lastEventDay = -1;
        for (int i = 0; i < questDone.length; i++)
            questDone[i] = false;
        for (int i = 0; i < sellProgress.length; i++)
            sellProgress[i][1] = 0;
        dangerLevel = 0;
        GameState.menuOpen = false;
        GameState.mode = -1;
        playerX = 9 * tileSize + tileSize / 2;
        playerY = 14 * tileSize - tileSize / 2;
        walkState = STATE_IDLE;
        moveProgress = 0;
        stopMovement();
        tickCounter = 0;
        minute = 0;
        // A new game starts on day 1 at 16:00 on map 0.
        hour = 16;
        day = 1;
        currentMap = 0;
        viewMargin = 0;
        pendingItem = -1;
        facing = 0;
        sceneDone = false;
        // Images load before the camera and drawing need them.
        loadImages();
        // Builds currentTiles and spawns monsters; centerCameraOn needs its size, so it comes
        // first.
        rebuildTileView();
        statusBar.resetValues();
        inventory.reset();
        inventory.resetCounts();
        centerCameraOn(playerX, playerY);
        sceneDone = false;
        showMessages(47);
    }

    int totalHours() {
        // Hours since day 0, e.g. day 2 hour 5 gives 53.
        return day * 24 + hour;
    }

    void loadImages() {
        // Each image is cleared first so a failed load leaves null rather than the old image.
        objectsImage = null;
        mapImage = null;
        numberImage = null;
        mapObjectsImage = null;
        // A failure stops the remaining loads too, since all four share one try.
        try {
            objectsImage = Image.createImage("/objs.png");
            mapImage = Image.createImage("/map.png");
            mapObjectsImage = Image.createImage("/mobjs.png");
            numberImage = Image.createImage("/num.png");
        } catch (Exception exception) {
        }
    }

    void showMessages(int messageId) {
        // Pages come from the message.png resource; the id is passed along so the dialog knows
        // which message ran.
        dialogBox.start(
                loadMessages(messageId), messageId);
    }

    void showSpecialHint() {
        // Message 14 from the inline table is shown at most once per game.
        if (messageShown[14] == 0) {
            dialogBox.startAgain(
                    messages[14], 14);
            messageShown[14] = 1;
        }
    }

    /**
     * Returns the pages of a message from message.png, or null if reading fails.
     */
    String[] loadMessages(int messageId) {
        String[] result = null;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/message.png"));
            // Same layout as data.png: a table of 4-byte relative offsets, then per message a
            // count and that many UTF strings.
            is.skipBytes(messageId * 4);
            is.skipBytes(is.readInt());
            int count = is.readInt();
            result = new String[count];
            for (int i = 0; i < count; i++)
                result[i] = is.readUTF();
            is.close();
        } catch (Exception e) {
        }
        return result;
    }

    void hurtPlayer(int amount) {
        // With health already 0 the player gets message 39 instead of further damage.
        if (statusBar.getValue(StatusGauges.HEALTH) == 0)
            showMessages(39);
        else
            statusBar.adjust(StatusGauges.HEALTH, -amount);
    }

    void addFood(int food, int amount) {
        inventory.addFood(food, amount);
    }

    /**
     * itemId is not read; each call adds one of material 7.
     */
    void addTusk(int itemId) {
        inventory.addMaterial(7, 1);
    }

    /**
     * Continues a saved game: defaults are rebuilt first, then loadGame overwrites whatever the
     * saved record holds.
     */
    void restartGame() {
        for (int i = 0; i < messageShown.length; i++)
            messageShown[i] = 0;
        GameState.equippedSlot = -1;
        pendingItem = -1;
        walkState = STATE_IDLE;
        moveProgress = 0;
        stopMovement();
        GameState.mode = -1;
        GameState.menuOpen = false;
        // Gives default maps in case no record loads; loadGame replaces mapLayers when one does.
        cacheMapLayers();
        tickCounter = 0;
        minute = 0;
        hour = 16;
        day = 1;
        sceneDone = false;
        objectsImage = null;
        mapImage = null;
        numberImage = null;
        mapObjectsImage = null;
        // Reset before loadGame so saved gauge values replace the defaults, not the other way
        // round.
        statusBar.resetValues();
        // Sets currentMap, the player position, clock and flags, so it must run before
        // rebuildTileView and centerCameraOn.
        loadGame();
        loadImages();
        rebuildTileView();
        centerCameraOn(playerX, playerY);
        sceneDone = false;
    }

    /**
     * Makes currentTiles a copy of the current area and respawns that area's monsters.
     */
    void rebuildTileView() {
        if (currentTiles != null)
            currentTiles = null;
        // Monsters left from the previous area are all killed before respawning.
        for (int i = 0; i < sprites.length; i++)
            sprites[i].setState(Monster.STATE_DEAD);
        // The width comes from row 0, so area rows are taken to be all the same length.
        currentTiles = new int[mapLayers[currentMap].length][mapLayers[currentMap][0].length];
        for (int y = 0; y < mapLayers[currentMap].length; y++)
            for (int x = 0; x < mapLayers[currentMap][y].length; x++)
                currentTiles[y][x] = mapLayers[currentMap][y][x];
        int slot = 0;
        // Rows flagged 1 take the next free slot in order.
        for (int i = 0; i < objectSpawns[currentMap].length; i++) {
            if (objectSpawns[currentMap][i][4] == 1) {
                sprites[slot].spawn(objectSpawns[currentMap][i][2], objectSpawns[currentMap][i][0], objectSpawns[currentMap][i][1], objectSpawns[currentMap][i][3]);
                slot++;
            }
        }
        // Every flag is then set back to 1, so a row flagged otherwise is skipped only for this
        // entry into the area.
        for (int i = 0; i < objectSpawns[currentMap].length; i++)
            objectSpawns[currentMap][i][4] = 1;
    }

    /**
     * Advances the clock, with gauges updated every 17 frames and half an hour passing every 102
     * frames.
     */
    void advanceTime() {

        if (frameCount < 16)
            frameCount++;
        else {
            frameCount = 0;
            // A false return from the gauges shows message 39.
            if (!statusBar.update())
                showMessages(39);
            if (tickCounter < tickLimit)
                tickCounter++;
            else {
                tickCounter = 0;
                // Minutes step 0, 30, then roll into the next hour, e.g. 16:30 becomes 17:00.
                if (minute + minuteIncrement < 60)
                    minute += minuteIncrement;
                else {
                    minute = 0;
                    // The lighting check and checkSpoilage run only on hours 1..23. Rolling to hour
                    // 0 skips both and only advances the day.
                    if (hour + 1 < 24) {
                        hour++;
                        inventory.checkSpoilage();
                        // Hours 7 to 18 count as day, with the full view, and message 13 shows
                        // once; other hours narrow the view by a tile and show message 12 once.
                        if (hour > 6 && hour < 19) {
                            if (viewMargin != 0) {
                                viewMargin = 0;
                                // The camera clamp depends on viewMargin, so the camera is redone
                                // when it changes.
                                centerCameraOn(playerX, playerY);
                                if (messageShown[13] == 0) {
                                    dialogBox.startAgain(messages[13], 13);
                                    messageShown[13] = 1;
                                }
                            }
                        } else if (viewMargin == 0) {
                            viewMargin = tileSize;
                            centerCameraOn(playerX, playerY);
                            if (messageShown[12] == 0) {
                                dialogBox.startAgain(messages[12], 12);
                                messageShown[12] = 1;
                            }
                        }
                    } else {
                        hour = 0;
                        // Day 60 wraps to 0 instead of 61, with message 61.
                        if (day < maxDay)
                            day++;
                        else {
                            day = 0;
                            showMessages(61);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one frame; returns true only when sceneDone ends the scene.
     */
    boolean update(IslandGameCanvas canvas) {
        // A swing animation runs alone: no time, walking or monster moves until it ends.
        if (attacking) {
            advanceAttack();
            canvas.flushFrame();
            return false;
        }
        // An open dialog freezes the world.
        if (!dialogBox.isIdle()) {
            canvas.flushFrame();
            return false;
        }
        if (titleScreen) {
            // The title sprites slide left 2 px per frame until the offset reaches -(SCREEN_WIDTH
            // - 54); then message 62 opens.
            if (shakeOffset > -(IslandGameCanvas.SCREEN_WIDTH - 54)) {
                shakeOffset -= 2;
                canvas.flushFrame();
                return false;
            }
            GameState.menuOpen = false;
            showMessages(62);
        }
        // Images are dropped to free memory before the canvas leaves the scene.
        if (sceneDone) {
            shakeOffset = 0;
            objectsImage = null;
            mapImage = null;
            numberImage = null;
            mapObjectsImage = null;
            GameState.menuOpen = false;
            titleScreen = false;
            dialogBox.clear();
            return true;
        }
        updateProjectile();
        // Time and the music pass only with no inventory mode and no action menu open.
        if (GameState.mode < 0 && pendingItem < 0) {
            advanceTime();
            if (musicEnabled) playMusic();
        }
        if (bobIndex < bobPattern.length - 1)
            bobIndex++;
        else
            bobIndex = 0;
        animIndex = bobPattern[bobIndex];
        movePlayer();
        // Warps are checked against the player's tile every frame, also mid-step.
        changeArea(playerX / tileSize, playerY / tileSize);
        // Monsters freeze under the same condition as time.
        if (GameState.mode < 0 && pendingItem < 0) 
            for (int i = 0; i < sprites.length; i++)
                sprites[i].updateAI();
        canvas.flushFrame();
        return false;
    }

    /**
     * At most one day is added. Hours should stay below 24, e.g. hour 20 + 8 gives hour 4 of the
     * next day. Crossing midnight skips checkSpoilage and the lighting update.
     */
    void addHours(int hours) {
        if (hour + hours < 24) {
            hour += hours;
            inventory.checkSpoilage();
            if (hour > 6 && hour < 19) {
                if (viewMargin != 0) {
                    viewMargin = 0;
                    centerCameraOn(playerX, playerY);
                }
            } else if (viewMargin == 0) {
                viewMargin = tileSize;
                centerCameraOn(playerX, playerY);
            }
        } else {
            hour = (hour + hours) % 24;
            // Day 60 wraps to 0 here too, but without message 61.
            if (day < maxDay)
                day++;
            else
                day = 0;
        }
    }

    /**
     * Places the castaway object on its tile in map 0 or map 4.
     */
    void placeCastaway(int mapId) {
        int col = 0;
        int row = 0;
        int tile = 0;
        switch (mapId) {
            case 0:
                col = 4;
                row = 14;
                // On map 0 any object byte already on tile (4,14) leaves the tile unchanged.
                tile = mapLayers[mapId][row][col] & 0xFF00;
                if (tile > 0) break;
                // 4352 is 0x1100, object number 17, drawn as index 16 from objectsImage.
                mapLayers[mapId][row][col] = 4352 + mapLayers[mapId][row][col];
                break;
            case 4:
                col = 3;
                row = 3;
                // Map 4 tile (3,3) gets the object added without checking what is there.
                mapLayers[mapId][row][col] = 4352 + mapLayers[mapId][row][col];
                break;
        }
    }

    /**
     * Deals the swing's damage to the first live monster found on the player's tile or the tile
     * ahead; at most one is hit.
     */
    void hitMonsterAhead() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].getState() == Monster.STATE_DEAD)
                continue;
            int monsterX = sprites[i].getX();
            int monsterY = sprites[i].getY();
            // Positions are compared by tile, not by pixel.
            if (monsterX / tileSize == playerX / tileSize && monsterY / tileSize == playerY / tileSize) {
                sprites[i].takeDamage(actionFrame[attackType]);
                return;
            }
            // dirDeltaX[facing] / stepSize gives -1, 0 or 1, the tile step ahead.
            if ((monsterX / tileSize == dirDeltaX[facing] / stepSize + playerX / tileSize) && monsterY / tileSize == dirDeltaY[facing] / stepSize + playerY / tileSize) {
                sprites[i].takeDamage(actionFrame[attackType]);
                return;
            }
        }
    }

    void updateProjectile() {
        if (throwing == true) {
            // The projectile moves 12 px per frame, twice the walking step.
            projectileX = projectileX + 2 * dirDeltaX[lastFacing];
            projectileY = projectileY + 2 * dirDeltaY[lastFacing];
            // Flight ends once its drawn position leaves the screen; the hit test still runs this
            // frame.
            if (projectileX + cameraX + facingOffsets[lastFacing][0] < 0 || projectileX + cameraX + facingOffsets[lastFacing][0] > IslandGameCanvas.SCREEN_WIDTH || projectileY + cameraY + facingOffsets[lastFacing][1] < 0 || projectileY + cameraY + facingOffsets[lastFacing][1] > IslandGameCanvas.SCREEN_HEIGHT)
                throwing = false;
            checkProjectileHit();
        }
    }

    void checkProjectileHit() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].getState() == Monster.STATE_DEAD)
                continue;
            int monsterX = sprites[i].getX();
            int monsterY = sprites[i].getY();
            // A hit on the projectile's tile or the tile beyond it stops the flight after damaging
            // one monster.
            if (monsterX / tileSize == projectileX / tileSize && monsterY / tileSize == projectileY / tileSize) {
                sprites[i].takeDamage(actionFrame[attackType]);
                throwing = false;
                return;
            }
            if ((monsterX / tileSize == dirDeltaX[lastFacing] / stepSize + projectileX / tileSize) && monsterY / tileSize == dirDeltaY[lastFacing] / stepSize + projectileY / tileSize) {
                sprites[i].takeDamage(actionFrame[attackType]);
                throwing = false;
                return;
            }
        }
    }

    /**
     * Steps the swing animation; its end launches a throw or reports a delivery.
     */
    void advanceAttack() {
        if (attacking == true) {
            // Six frames per swing, as each animSequence row has six entries.
            if (attackFrame < animSequence[facing].length - 1)
                attackFrame++;
            else {
                attackFrame = 0;
                // A throw wind-up turns into type 3, the flying projectile, starting at the
                // player's position.
                if (attackType == 2) {
                    attackType = 3;
                    projectileX = playerX;
                    projectileY = playerY;
                    throwing = true;
                }
                attacking = false;
                // A delivery swing reports message 44 while the target is unmet, else 22 or 23.
                if (attackType == 1) {
                    if (sellPending[0] == true || sellPending[1] == true) {
                        if (sellPending[0] == true) {
                            sellPending[0] = false;
                            if (sellProgress[0][0] > sellProgress[0][1])
                                showMessages(44);
                            else
                                showMessages(22);
                        }
                        if (sellPending[1] == true) {
                            sellPending[1] = false;
                            if (sellProgress[1][0] > sellProgress[1][1])
                                showMessages(44);
                            else
                                showMessages(23);
                        }
                    }
                }
            }
            // Set after the reset too, so a projectile keeps frame animSequence[facing][0].
            spriteFrame = animSequence[facing][attackFrame];
        }
    }

    void drawEffects(Graphics g) {
        // The swing sprite sits beside the player at facingOffsets[facing].
        if (attacking)
            drawSprite(g, objectsImage, playerX + cameraX + facingOffsets[facing][0], playerY + cameraY + facingOffsets[facing][1], -1, playerSprites[attackType][spriteFrame], false);
        // The projectile is placed from lastFacing, so turning does not move it.
        if (throwing)
            drawSprite(g, objectsImage, projectileX + cameraX + facingOffsets[lastFacing][0], projectileY + cameraY + facingOffsets[lastFacing][1], -1, playerSprites[attackType][spriteFrame], false);
    }

    /**
     * Starts walking after a held key and moves the player one tile over four frames, then decides
     * whether to go on.
     */
    void movePlayer() {
        if (holdingMove == true) {
            holdTicks++;
            // More than two frames of holding are needed, so a tap only turns the player.
            if (holdTicks > 2 && isWalkable(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize))
                walkState = STATE_WALKING;
        }
        switch (walkState) {
            case STATE_WALKING:


                // At 0, 6, 12 and 18 px the player moves another 6 px; at 24 the tile is done.
                if (moveProgress < tileSize) {
                    if (walkIndex < walkCycle.length - 1)
                        walkIndex++;
                    else
                        walkIndex = 0;
                    animFrame = walkCycle[walkIndex];
                    playerX += dirDeltaX[facing];
                    playerY += dirDeltaY[facing];
                    centerCameraOn(playerX, playerY);
                    moveProgress += stepSize;
                    break;
                }
                // Each tile walked counts toward fatigue. A false return shows message
                // 39.
                if (statusBar.addWalkingFatigue(1) == false) {
                    showMessages(39);
                }
                // Message 11 fires once when the castaway object lies on map 0 tile (4,14) and
                // that tile's corner is on screen.
                if (currentMap == 0 && (mapLayers[0][14][4] & 0xFF00) > 0 && messageShown[11] == 0 && 4 * tileSize + cameraX > 0 && 4 * tileSize + cameraX < IslandGameCanvas.SCREEN_WIDTH && 14 * tileSize + cameraY > 0 && 14 * tileSize + cameraY < IslandGameCanvas.SCREEN_HEIGHT) {
                    dialogBox.startAgain(messages[11], 11);
                    messageShown[11] = 1;
                }
                // Progress restarts before the next tile so a blocked move leaves the player
                // centred.
                moveProgress = 0;
                if (!isWalkable(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize)) {
                    animFrame = 1;
                    walkState = STATE_IDLE;
                    break;
                }
                // With the key still held, the first step of the next tile is taken now to avoid a
                // pause.
                if (holdingMove) {
                    moveProgress += stepSize;
                    playerX += dirDeltaX[facing];
                    playerY += dirDeltaY[facing];
                    centerCameraOn(playerX, playerY);
                    break;
                } else {
                    walkState = STATE_IDLE;
                    animFrame = 1;
                    break;
                }

            default:
                break;
        }
    }

    /**
     * By day any tile counts as near; at night only the player's tile and its four direct
     * neighbours do, e.g. from tile (5,5) row 5 column 6 is near but row 6 column 6 is not.
     */
    boolean isAdjacentTo(int row, int col) {
        int playerTileX = playerX / tileSize;
        int playerTileY = playerY / tileSize;
        if (hour > 6 && hour < 19)
            return true;
        if (playerTileX == col && playerTileY == row)
            return true;
        if (playerTileX - 1 == col && playerTileY == row)
            return true;
        if (playerTileX + 1 == col && playerTileY == row)
            return true;
        if (playerTileX == col && playerTileY - 1 == row)
            return true;
        return playerTileX == col && playerTileY + 1 == row;
    }

    private void drawMap(Graphics g) {

        // saveGame drops mapImage, so it is loaded again here on the next draw.
        if (mapImage == null) {
            try {
                mapImage = Image.createImage("/map.png");
            } catch (Exception e) {
            }
        }

        DirectGraphics dc = DirectUtils.getDirectGraphics(g);
        int py = cameraY + (firstRow * tileSize);
        // map.png is a horizontal strip of 24 px frames; its width is needed to place rotated
        // frames.
        int mapSize = mapImage.getWidth();
        for (int y = firstRow; y < endRow; y++) {
            int px = cameraX + (firstCol * tileSize);
            for (int x = firstCol; x < endCol; x++) {
                // Each tile is clipped so only one frame of the strip shows.
                g.setClip(px, py, tileSize, tileSize);
                // Only the terrain byte picks the frame and transform.
                int type = currentTiles[y][x] & 0xFF;
                if (type <= tileTypes.length && type >= 0) {
                    int rowFrame = tileTypes[type][walkableColumn];
                    switch (tileTypes[type][rotationColumn]) {
                        case 0:
                            // On maps 3 and 4 frame 0 is not drawn and the black background shows.
                            if (currentMap == 3 || currentMap == 4) {
                                if (rowFrame != 0)
                                    g.drawImage(mapImage, px - rowFrame * tileSize, py,
                                            Graphics.TOP | Graphics.LEFT);
                            } else
                                g.drawImage(mapImage, px - rowFrame * tileSize, py,
                                        Graphics.TOP | Graphics.LEFT);
                            break;
                        // For ROTATE_90 and ROTATE_180 the strip is turned, so the frame is
                        // counted from its far end with -mapSize + (rowFrame + 1) * tileSize.
                        case DirectGraphics.ROTATE_90:

                            dc.drawImage(mapImage, px, py - mapSize + (rowFrame + 1) * tileSize,
                                    Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                            break;
                        case DirectGraphics.ROTATE_180:

                            dc.drawImage(mapImage, px - mapSize + (rowFrame + 1) * tileSize, py,
                                    Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                            break;
                        // ROTATE_270 turns the strip the other way, so the frame is counted from
                        // its start, vertically.
                        case DirectGraphics.ROTATE_270:

                            dc.drawImage(mapImage, px, py - rowFrame * tileSize,
                                    Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
                            break;
                        case DirectGraphics.FLIP_HORIZONTAL:
                            dc.drawImage(mapImage, px - mapSize + (rowFrame + 1) * tileSize, py,
                                    Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case DirectGraphics.FLIP_VERTICAL:
                            dc.drawImage(mapImage, px - rowFrame * tileSize, py,
                                    Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                            break;
                        default:
                            break;
                    }
                }
                px += tileSize;
            }
            py += tileSize;
        }
        // The clip is restored for later drawing.
        g.setClip(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
    }

    /**
     * Draws each visible tile's object centred on the tile.
     */
    void drawObjects(Graphics g) {
        if (currentTiles == null) return;

        // Nothing is drawn until the map objects image exists.
        if (mapObjectsImage == null) return;

        int py = (cameraY + (firstRow * tileSize)) + tileSize / 2;
        for (int y = firstRow; y < endRow; y++) {
            int px = (cameraX + (firstCol * tileSize)) + tileSize / 2;
            for (int x = firstCol; x < endCol; x++) {
                // bits 8-15 of a tile hold the object number, 0 meaning none
                int objNumber = currentTiles[y][x] & 0xFF00;
                if (objNumber != 0) {
                    // Object number to rect index, e.g. 0x1300 gives 19 and then index 18.
                    int objFrame = objNumber / 256;
                    objFrame--;
                    // Object indices 16 and 17 come from the objects image. All others come from
                    // the map objects image, centred on the tile.
                    if (objFrame < spriteRects.length)
                        if (objFrame == 16 || objFrame == 17)
                            drawSprite(g, objectsImage, px, py, -1, spriteRects[objFrame], false);
                        else
                            drawSprite(g, mapObjectsImage, px, py, -1, spriteRects[objFrame], false);
                }
                px += tileSize;
            }
            py += tileSize;
        }
        // drawSprite already restores the clip; this covers a pass with no objects.
        g.setClip(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
    }

    private void updateVisibleRange() {
        // cameraX never exceeds viewMargin, so this never goes negative; e.g. cameraX -100 gives
        // column 4.
        firstCol = (viewMargin - cameraX) / tileSize;
        // Adding tileSize - 1 before dividing rounds up, so a partly visible tile is drawn.
        endCol = ((IslandGameCanvas.SCREEN_WIDTH - viewMargin - cameraX) + tileSize) - 1;
        endCol /= tileSize;
        // Capped to the grid so loops never index past the last column or row.
        if (endCol > currentTiles[0].length)
            endCol = currentTiles[0].length;
        firstRow = (viewMargin - cameraY) / tileSize;
        endRow = ((IslandGameCanvas.SCREEN_HEIGHT - viewMargin - cameraY) + tileSize) - 1;
        endRow /= tileSize;
        if (endRow > currentTiles.length)
            endRow = currentTiles.length;
    }

    int getCameraX() {
        return cameraX;
    }

    int getCameraY() {
        return cameraY;
    }

    /**
     * Width from row 0, as elsewhere in the grid code.
     */
    int getMapWidth() {
        return tileSize * currentTiles[0].length;
    }

    int getMapHeight() {
        return tileSize * currentTiles.length;
    }

    /**
     * Puts the point at the screen centre, then clamps so no more than viewMargin of empty space
     * shows past the map edges.
     */
    boolean centerCameraOn(int objectX, int objectY) {
        int lastX = cameraX;
        int lastY = cameraY;
        cameraX = IslandGameCanvas.SCREEN_WIDTH / 2 - objectX;
        cameraY = IslandGameCanvas.SCREEN_HEIGHT / 2 - objectY;
        int mapWidth = getMapWidth();
        int mapHeight = getMapHeight();
        // The left/top clamp is tested first, so a map smaller than the screen sticks to that
        // edge.
        if (cameraX > 0 + viewMargin)
            cameraX = 0 + viewMargin;
        else if (cameraX + mapWidth < IslandGameCanvas.SCREEN_WIDTH - viewMargin)
            cameraX = (IslandGameCanvas.SCREEN_WIDTH - mapWidth) - viewMargin;
        if (cameraY > 0 + viewMargin)
            cameraY = 0 + viewMargin;
        else if (cameraY + mapHeight < IslandGameCanvas.SCREEN_HEIGHT - viewMargin)
            cameraY = (IslandGameCanvas.SCREEN_HEIGHT - mapHeight) - viewMargin;
        // The visible tile range follows every camera move.
        updateVisibleRange();
        return true;
    }

    boolean isNearPlayer(int targetX, int targetY) {
        // A square test: both axes must be within two tiles (48 px).
        if (Math.abs(targetX - playerX) <= tileSize * 2 && Math.abs(targetY - playerY) <= tileSize * 2)
            return true;
        return false;
    }

    int getPlayerX() {
        return playerX;
    }

    int getPlayerY() {
        return playerY;
    }

    boolean isWalkable(int checkX, int checkY) {
        // Points off the map are never walkable.
        if (checkX < 0 || checkY < 0 || checkX / tileSize > currentTiles[0].length - 1 || checkY / tileSize > currentTiles.length - 1)
            return false;
        int type = currentTiles[checkY / tileSize][checkX / tileSize] & 0xFF;
        // Terrain frame 0 (water) blocks.
        if (tileTypes[type][walkableColumn] == 0)
            return false;
        int objNumber = currentTiles[checkY / tileSize][checkX / tileSize] & 0xFF00;
        if (objNumber == 0)
            return true;
        // Object indices up to 18 block the tile, e.g. 0x1300 is index 18; higher ones can be
        // walked over.
        if (objNumber / 256 - 1 < spriteRects.length - 1)
            return false;
        return true;
    }

    void changeArea(int tileX, int tileY) {
        // Only the first matching warp runs, and only when the player faces its direction.
        for (int i = 0; i < warpTable[currentMap].length; i++)
            if (warpTable[currentMap][i][0] == tileX && warpTable[currentMap][i][1] == tileY && warpTable[currentMap][i][2] == facing) {
                // The target row field lies one below the landing tile: row 7 gives y = 156, tile
                // row 6.
                playerX = warpTable[currentMap][i][4] * tileSize + tileSize / 2;
                playerY = warpTable[currentMap][i][5] * tileSize - tileSize / 2;
                facing = warpTable[currentMap][i][6];
                // The map changes only after every field of the row is read from the old map's
                // table.
                currentMap = warpTable[currentMap][i][3];
                // After day 10, until message 11 has shown, returning to map 0 places the
                // castaway.
                if (messageShown[11] == 0 && currentMap == 0 && day > 10)
                    placeCastaway(currentMap);
                rebuildTileView();
                centerCameraOn(playerX, playerY);
                moveProgress = 0;
                holdingMove = false;
                // Any step in progress ends so the player starts the new area centred and still.
                return;
            }
    }

    boolean allQuestsDone() {
        // Only the first three quest flags are checked.
        for (int i = 0; i < 3; i++)
            if (!questDone[i])
                return false;
        return true;
    }

    void carryCastawayToHut() {
        // Removes the castaway from map 0 tile (4,14), keeping the terrain.
        mapLayers[0][14][4] = mapLayers[0][14][4] & 0xFF;
        currentMap = 4;
        playerX = 2 * tileSize + tileSize / 2;
        playerY = 4 * tileSize - tileSize / 2;
        // The castaway goes onto map 4 tile (3,3), to the right of the player's tile (2,3), facing
        // right.
        placeCastaway(currentMap);
        facing = 1;
        rebuildTileView();
        centerCameraOn(playerX, playerY);
        moveProgress = 0;
        holdingMove = false;
        showMessages(25);
    }

    private boolean isInsideRect(int rectX, int rectY, int rectW, int rectH, int pointX, int pointY) {
        // Edges count as inside.
        if (pointX >= rectX && pointY >= rectY)
            if (pointX <= rectX + rectW && pointY <= rectY + rectH)
                return true;
        return false;
    }

    /**
     * Acts on the tile ahead: water may open the water menu, and an object may show its hint, open
     * a menu, give items or advance the castaway quests.
     */
    void interactTile(int checkX, int checkY) {
        int x = 0;

        // Points off the grid do nothing.
        if (checkX / tileSize < 0 || checkX / tileSize >= currentTiles[0].length || checkY / tileSize < 0 || checkY / tileSize >= currentTiles.length)
            return;
        int type = currentTiles[checkY / tileSize][checkX / tileSize] & 0xFF;
        int rowFrame = tileTypes[type][walkableColumn];
        // Water is used only when facing left or right, on maps 0 and 2.
        if (facing == 0 || facing == 1) {
            x = 8;
            // The first time shows inline message 8; later tries open menu 8.
            if (rowFrame == 0 && (currentMap == 0 || currentMap == 2))
                if (messageShown[x] == 0) {
                    dialogBox.startAgain(messages[x], 100 + x);
                    messageShown[x] = 1;
                } else {
                    pendingItem = (byte) x;
                    GameState.menuOpen = true;
                }
        }
        // Object number minus one; an empty tile gives -1, which matches no case.
        int objectType = ((currentTiles[checkY / tileSize][checkX / tileSize] & 0xFF00) / 256) - 1;
        switch (objectType) {
            case 5:
            case 2:
            case 3:
            case 4:
            case 6:
            case 12:
            case 7:
            case 8:
                // The object's position in triggerIds picks the message and the menu.
                for (int i = 0; i < triggerIds.length; i++) {
                    if (triggerIds[i] != objectType)
                        continue;
                    if (messageShown[i] == 0) {
                        dialogBox.startAgain(messages[i], 100 + i);
                        messageShown[i] = 1;
                    } else {
                        pendingItem = (byte) i;
                        GameState.menuOpen = true;
                    }
                    break;
                }

                break;
            case 14:
                // The first visit gives 150 of material 8, tool 3 and message 9; later ones open
                // menu 10.
                if (messageShown[9] == 0) {
                    messageShown[9] = 1;
                    dialogBox.startAgain(messages[9], 110);
                    inventory.addMaterial(8, 150);
                    inventory.addTool(3);
                } else {
                    pendingItem = 10;
                    GameState.menuOpen = true;
                }
                break;
            case 15:
                pendingItem = 9;
                GameState.menuOpen = true;
                break;
            case 11:
                // Object index 11 acts by area: a one-time pickup on map 3, a once-only item on
                // map 4, a starter kit on map 0.
                switch (currentMap) {
                    case 3:
                        collectTile(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                        break;
                    case 4:
                        if (messageShown[10] == 0) {
                            messageShown[10] = 1;
                            inventory.addMaterial(9, 1);
                            dialogBox.startAgain(messages[10], 10);
                        } else
                            showMessages(1);
                        break;
                    case 0:
                        // The kit is given while weapon 0 is missing, with message 0 from
                        // message.png.
                        if (inventory.getWeaponCount(0) == 0) {
                            showMessages(0);
                            inventory.addWeapon(0);
                            inventory.addTool(4);
                            inventory.addTool(5);
                        } else
                            showMessages(1);
                        break;
                }
                break;
            case 16:
            case 17:
                // On map 0 the castaway only shows message 24; elsewhere quests 3, 4 and 5 run in
                // order.
                if (currentMap == 0)
                    showMessages(24);
                else if (!questDone[3]) {
                    // Quest 3 takes one cooked item 8.
                    if (inventory.getCookedCount(8) > 0) {
                        questDone[3] = true;
                        inventory.consumeCooked(8);
                        showMessages(27);
                        mapLayers[4][3][3] = mapLayers[4][3][3] & 0xFF;
                        // The object becomes number 18 (index 17, drawn from objectsImage), also
                        // copied into currentTiles so it shows at once.
                        mapLayers[4][3][3] = 256 * 18 + mapLayers[4][3][3];
                        currentTiles[3][3] = mapLayers[4][3][3];
                    } else
                        showMessages(26);
                } else if (!questDone[4]) {
                    // Quest 4 needs weapon 2, at least 20 of material 11 and 10 of material 12.
                    if (inventory.getWeaponCount(2) > 0 && inventory.getMaterialCount(11) >= 20 && inventory.getMaterialCount(12) >= 10) {
                        questDone[4] = true;
                        showMessages(29);
                        inventory.giveSewingSupplies();
                        // Starts the wait for quest 5: finished on day 12, days 12 to 15 show
                        // message 30 and day 16 completes it.
                        lastEventDay = day;
                    } else
                        showMessages(28);
                } else if (!questDone[5])
                    if (lastEventDay != -1 && day - lastEventDay < 4)
                        showMessages(30);
                    else {
                        // Finishing quest 5 also sets quest 2, one of the three allQuestsDone
                        // checks.
                        questDone[5] = true;
                        questDone[2] = true;
                        inventory.addMaterial(15, 1);
                        showMessages(31);
                    }


                break;
            case 18:
                // Object index 18, the dropped meat, opens menu 13.
                pendingItem = 13;
                GameState.menuOpen = true;
                break;
        }
    }

    void collectTile(int px, int py) {
        // A set counter bit marks the tile as picked, so each tile gives one item.
        if ((currentTiles[py / tileSize][px / tileSize] & 0xFF0000) == 0) {
            // The first pickup ever gives tool 8; later ones give material 10.
            if (inventory.getToolCount(8) == 0) {
                showMessages(16);
                inventory.addTool(8);
            } else {
                showMessages(15);
                inventory.addMaterial(10, 1);
            }
            // 0x10000 sets the counter to 1 in both arrays.
            mapLayers[currentMap][py / tileSize][px / tileSize] = currentTiles[py / tileSize][px / tileSize] = 0x10000 + currentTiles[py / tileSize][px / tileSize];
        } else
            showMessages(1);
    }

    void resetTileAt(int px, int py) {
        int tileY = py / tileSize;
        int tileX = px / tileSize;
        int tile = currentTiles[tileY][tileX];
        // Drops the object and counter, keeping only terrain, in both arrays.
        mapLayers[currentMap][tileY][tileX] = currentTiles[tileY][tileX] = tile & 0xFF;
    }

    /**
     * Acts on the tile ahead with the equipped tool: fishing at water and cutting or clearing
     * objects.
     */
    void useToolAt(int checkX, int checkY) {
        int x = 0;
        int objectType = 0;
        if (checkX / tileSize < 0 || checkX / tileSize >= currentTiles[0].length || checkY / tileSize < 0 || checkY / tileSize >= currentTiles.length)
            return;
        if (facing == 0 || facing == 1) {
            int type = currentTiles[checkY / tileSize][checkX / tileSize] & 0xFF;
            int rowFrame = tileTypes[type][walkableColumn];
            // Fishing needs water facing left or right on map 0 or 2 and slot 4.
            if (rowFrame == 0 && (currentMap == 0 || currentMap == 2))
                if (GameState.equippedSlot == 4) {
                    // A true return means the player is too tired: message 8 and nothing else
                    // happens.
                    if (statusBar.addFatigue(10)) {
                        showMessages(8);
                        return;
                    }
                    // abs(nextInt() % 100) is 0..99, so at first 39 of 100 rolls (61..99) succeed;
                    // each catch raises the bar by one.
                    if (Math.abs(random.nextInt() % 100) > 60 + dangerLevel) {
                        if (!inventory.hasRoom(1))
                            showMessages(64);
                        else {
                            // The catch is 0..2: message 9 + x and food x + 1.
                            x = Math.abs(random.nextInt() % 3);
                            showMessages(9 + x);
                            inventory.addFood(x + 1, 1);
                            // A catch also costs an hour.
                            addHours(1);
                            if (x == 1)
                                inventory.addMaterial(4, 1);
                            dangerLevel++;
                        }
                    } else
                        showMessages(12);
                } else
                    showMessages(5);
        }
        int tileY = checkY / tileSize;
        int tileX = checkX / tileSize;
        // The object switch runs even after fishing, on the same tile.
        objectType = ((currentTiles[tileY][tileX] & 0xFF00) / 256) - 1;
        switch (objectType) {
            case 10:
                // With slot 0 the object goes; above 50 (49 of 100 rolls) it also gives material
                // 5.
                if (GameState.equippedSlot == 0) {
                    int tile = currentTiles[tileY][tileX];
                    mapLayers[currentMap][tileY][tileX] = currentTiles[tileY][tileX] = tile & 0xFF;
                    if (Math.abs(random.nextInt() % 100) > 50) {
                        showMessages(7);
                        inventory.addMaterial(5, 1);
                    }
                } else
                    showMessages(2);
                break;
            case 13:
            case 9:
                // With slot 1 object indices 9 and 13 are removed.
                if (GameState.equippedSlot == 1) {
                    int tile = currentTiles[tileY][tileX];
                    mapLayers[currentMap][tileY][tileX] = currentTiles[tileY][tileX] = tile & 0xFF;
                } else
                    showMessages(3);
                break;
            case 8:
                if (GameState.equippedSlot == 1) {
                    int tile = currentTiles[tileY][tileX];
                    currentTiles[tileY][tileX] = tile & 0xFF;
                    // With slot 1 object index 8 becomes number 16 (0x1000, index 15), then menu 9
                    // opens to pick up wood.
                    mapLayers[currentMap][tileY][tileX] = currentTiles[tileY][tileX] = currentTiles[tileY][tileX] + 4096;
                    pendingItem = 9;
                    GameState.menuOpen = true;
                } else
                    showMessages(4);
                break;
        }
    }

    void drawHud(Graphics g) {
        int init_x = 0;
        int init_y = 0;
        // Markers show only by day and bob up 8 px when animIndex is 1.
        if (viewMargin == 0) {
            for (int i = 0; i < npcSpots[currentMap].length; i++) {
                int px = npcSpots[currentMap][i][0] * tileSize + cameraX + tileSize / 2;
                int py = npcSpots[currentMap][i][1] * tileSize + cameraY;
                drawSprite(g, objectsImage, px, py - animIndex * 8, -1, uiRects[animIndex], false);
            }
        }
        init_x = 8;
        init_y = 8;
        // HUD row at (8,8): day icon and day, then clock icon, hour, separator and minute.
        drawSprite(g, objectsImage, init_x, init_y, -1, uiRects[2], false);
        init_x += uiRects[2][2] + 2;
        drawNumber(init_x, init_y - 4, g, Integer.toString(day), 4);
        init_x += 36;
        drawSprite(g, objectsImage, init_x, init_y, -1, uiRects[3], false);
        init_x += uiRects[3][2] + 2;
        
        // Single digits get a leading zero drawn 8 px earlier, e.g. 7 shows as 07.
        if (hour < 10) {
            drawNumber(init_x, init_y - 4, g, Integer.toString(0), 4);
            drawNumber(init_x + 8, init_y - 4, g, Integer.toString(hour), 4);
        } else
            drawNumber(init_x, init_y - 4, g, Integer.toString(hour), 4);
        init_x += 16;
        drawSprite(g, objectsImage, init_x, init_y, -1, uiRects[4], false);
        init_x += 6;
    
        if (minute < 10) {
            drawNumber(init_x, init_y - 4, g, Integer.toString(0), 4);
            drawNumber(init_x + 8, init_y - 4, g, Integer.toString(minute), 4);
        } else
            drawNumber(init_x, init_y - 4, g, Integer.toString(minute), 4);
        // Piles show only on map 2.
        if (currentMap == 2)
            drawCoins(g);
    }

    void drawCoins(Graphics g) {
        // Remaining amount over ten, plus one while any is left: 50 left gives 6 piles, 1 gives 1,
        // 0 gives none.
        int x = (sellProgress[0][0] + sellProgress[1][0] - sellProgress[0][1] - sellProgress[1][1]) / 10;
        if (sellProgress[0][0] + sellProgress[1][0] - sellProgress[0][1] - sellProgress[1][1] > 0)
            x += 1;
        for (int i = 0; i < x; i++) {
            // Piles are placed relative to tile (13,1) and move with the camera.
            int px = tileSize * 13 + coinPositions[i][0] + cameraX;
            int py = tileSize * 1 + coinPositions[i][1] + cameraY;
            drawSprite(g, mapObjectsImage, px, py, -1, spriteRects[19], false);
        }
    }

    void drawTitle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
        int px = 0;
        int py = 0;
        // Frame 0 of the map strip fills the background.
        short[] rect = {0, 0, 24, 24};
        // One extra column and row cover the partial tile at the right and bottom edges.
        for (int x = 0; x < 1 + IslandGameCanvas.SCREEN_WIDTH / tileSize; x++) {
            py = 0;
            for (int y = 0; y < 1 + IslandGameCanvas.SCREEN_HEIGHT / tileSize; y++) {
                drawSprite(g, mapImage, px, py, -1, rect, false);
                py += 24;
            }
            px += 24;
        }
        // Sprite 14 is 59 px wide and centred, so it starts flush with the right edge; shakeOffset
        // slides it left.
        px = IslandGameCanvas.SCREEN_WIDTH - spriteRects[14][2] / 2;
        py = IslandGameCanvas.SCREEN_HEIGHT / 2;
        // The player frame and rect 17 ride on it with the same offset.
        drawSprite(g, mapObjectsImage, px + shakeOffset, py, -1, spriteRects[14], false);
        drawSprite(g, objectsImage, px + 4 + shakeOffset, py - 8, -1, facingFrames[0][1], false);
        drawSprite(g, objectsImage, px + 16 + shakeOffset, py - 6, -1, spriteRects[17], false);
    }

    /**
     * Draws one frame, back to front.
     */
    void render(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
        // The title screen draws only the title and any dialog.
        if (titleScreen) {
            drawTitle(g);
            if (!dialogBox.isIdle())
                dialogBox.paint(g);
            return;
        }
        drawMap(g);
        for (int i = 0; i < sprites.length; i++)
            sprites[i].paint(g);
        // Objects come after monsters, so they cover them.
        drawObjects(g);
        drawEffects(g);
        // The player is drawn over objects and effects.
        drawSprite(g, objectsImage, playerX + cameraX, playerY + cameraY, -1, facingFrames[facing][animFrame], false);
        // At night the outer margin is blacked out, and so is each inner corner square the player
        // is not in, rounding the visible window.
        if (viewMargin > 0) {
            g.fillRect(0, 0, IslandGameCanvas.SCREEN_WIDTH, viewMargin);
            g.fillRect(0, IslandGameCanvas.SCREEN_HEIGHT - viewMargin, IslandGameCanvas.SCREEN_WIDTH, viewMargin);
            g.fillRect(0, 0, viewMargin, IslandGameCanvas.SCREEN_HEIGHT);
            g.fillRect(IslandGameCanvas.SCREEN_WIDTH - viewMargin, 0, viewMargin, IslandGameCanvas.SCREEN_HEIGHT);
            if (!isInsideRect(viewMargin, viewMargin, viewMargin, viewMargin, playerX + cameraX, playerY + cameraY))
                g.fillRect(viewMargin, viewMargin, viewMargin, viewMargin);
            if (!isInsideRect(viewMargin, IslandGameCanvas.SCREEN_HEIGHT - viewMargin * 2, viewMargin, viewMargin, playerX + cameraX, playerY + cameraY))
                g.fillRect(viewMargin, IslandGameCanvas.SCREEN_HEIGHT - viewMargin * 2, viewMargin, viewMargin);
            if (!isInsideRect(IslandGameCanvas.SCREEN_WIDTH - viewMargin * 2, viewMargin, viewMargin, viewMargin, playerX + cameraX, playerY + cameraY))
                g.fillRect(IslandGameCanvas.SCREEN_WIDTH - viewMargin * 2, viewMargin, viewMargin, viewMargin);
            if (!isInsideRect(IslandGameCanvas.SCREEN_WIDTH - viewMargin * 2, IslandGameCanvas.SCREEN_HEIGHT - viewMargin * 2, viewMargin, viewMargin, playerX + cameraX, playerY + cameraY))
                g.fillRect(IslandGameCanvas.SCREEN_WIDTH - viewMargin * 2, IslandGameCanvas.SCREEN_HEIGHT - viewMargin * 2, viewMargin, viewMargin);
        }
        // HUD, gauges, action menu, inventory and dialog come last, in stacking order.
        drawHud(g);
        statusBar.paint(g);
        if (pendingItem != -1)
            drawMenu(g);
        if (GameState.menuOpen)
            inventory.drawScreen(g);
        if (!dialogBox.isIdle())
            dialogBox.paint(g);
    }

    int drawMenu(Graphics g) {
        // Every box takes the first label's width plus 3 px each side.
        int rect_w = font.stringWidth(menuLabels[pendingItem][0]) + 3 * 2;
        int rect_h = lineHeight + 2;
        int rect_y = 1;
        for (int i = 0; i < menuLabels[pendingItem].length; i++) {
            int rect_x = 2;
            g.setColor(102, 51, 0);
            g.fillRect(rect_x + 1, rect_y + 1, rect_w, rect_h);
            g.setColor(138, 84, 31);
            g.drawRect(rect_x, rect_y, rect_w + 1, rect_h + 1);
            g.setColor(151, 117, 82);
            g.drawLine(rect_x, rect_y + rect_h + 1, rect_x + rect_w + 1, rect_y + rect_h + 1);
            g.drawLine(rect_x + rect_w + 1, rect_y, rect_x + rect_w + 1, rect_y + rect_h + 1);
            // Each label is centred in its box.
            int textX = rect_x + (rect_w - font.stringWidth(menuLabels[pendingItem][i])) / 2;
            // The selected row gets a second outline and yellow text; the others are white.
            if (menuIndex == i) {
                g.setColor(138, 84, 31);
                g.drawRect(2, rect_y, rect_w + 1, rect_h + 1);
                g.setColor(255, 255, 0);
            } else
                g.setColor(255, 255, 255);
            g.drawString(menuLabels[pendingItem][i], textX, rect_y + 2, Graphics.LEFT | Graphics.TOP);
            rect_y += rect_h + 2;
        }
        // Returns the y just below the last box.
        return rect_y;
    }

    // draws digits from the 7x11 glyph strip; anything that is not a digit uses glyph 11
    public static int drawNumber(int init_x, int init_y, Graphics g, String num, int anchor) {
        // Anchor 1 centres the text and 8 right-aligns it, as Graphics HCENTER and RIGHT; other
        // values draw from the left.
        int x = init_x;
        int y = init_y;
        switch (anchor) {
            case 1:
                x -= 3 * num.length();
                break;
            case 8:
                x -= 7 * num.length();
                break;
        }
        for (int i = 0; i < num.length(); i++) {
            char c = num.charAt(i);
            if (c != ' ') {
                int n = c - '0';
                // c - '0' maps '0'..'9' to glyphs 0..9 and ':' to glyph 10. Everything else uses
                // glyph 11. Spaces are skipped but still take 7 px.
                if (n < 0 || n > 10)
                    n = 11;
                // Each glyph is 7 x 11; the strip is shifted left by 7 px per glyph index.
                g.setClip(x, y, 7, 11);
                g.drawImage(numberImage, x - n * 7, y, Graphics.LEFT | Graphics.TOP);
            }
            x += 7;
        }
        // Returns the width, 7 px per character, spaces included; the clip is left on the last
        // glyph.
        return num.length() * 7;
    }

    /**
     * Draws a rect {x, y, w, h[, anchorX, anchorY]} of image so the anchor lands on (x,y); the
     * anchor defaults to the rect centre. e.g. {0,40,16,20} at (100,50) clips (92,40,16,20).
     * Returns the rect width.
     */
    public static int drawSprite(Graphics g, Image image, int x, int y, int clip_h, short[] rect, boolean measureOnly) {
        int anchor_x = 0;
        int anchor_y = 0;
        // A negative clip_h or one over h draws the full height; a smaller value cuts the sprite
        // from the bottom.
        if (clip_h < 0 || clip_h > rect[3])
            clip_h = rect[3];
        if (rect.length > 4) {
            anchor_x = rect[4];
            anchor_y = rect[5];
        } else {
            anchor_x = rect[2] >> 1;
            anchor_y = rect[3] >> 1;
        }
        y -= anchor_y;
        // With measureOnly nothing is drawn and only the width is returned.
        if (!measureOnly) {
            x -= anchor_x;
            g.setClip(x, y, rect[2], clip_h);
            g.drawImage(image, x - rect[0], y - rect[1], Graphics.LEFT | Graphics.TOP);
        }
        // The full-screen clip is always restored.
        g.setClip(0, 0, IslandGameCanvas.SCREEN_WIDTH, IslandGameCanvas.SCREEN_HEIGHT);
        return rect[2];
    }

    void dropMeat() {
        int tileY, tileX;
        tileY = playerY / tileSize;
        tileX = playerX / tileSize;
        // The player's own tile keeps its terrain and gets object number 19 (0x1300, index 18).
        mapLayers[currentMap][tileY][tileX] = mapLayers[currentMap][tileY][tileX] & 0xFF;
        mapLayers[currentMap][tileY][tileX] = currentTiles[tileY][tileX] = 0x1300 + mapLayers[currentMap][tileY][tileX];
    }

    /**
     * Returns true if the tree ahead gives a fruit now, counting its counter down in both arrays.
     */
    boolean advanceCropStage(int px, int py) {
        int tile;
        int tileY = py / tileSize;
        int tileX = px / tileSize;
        // bits 16-23 of a tile count down until it can be harvested again
        int counterBits = currentTiles[tileY][tileX] & 0xFF0000;
        int count = counterBits / 65536;
        // A zero counter (never picked) gives a fruit and sets the counter to 5..9.
        if (count == 0) {
            tile = currentTiles[tileY][tileX] & 0xFFFF;
            int maxStage = 5;
            // abs(nextInt() % 5) is 0..4, so seedStage is 1..5.
            int seedStage = 1 + Math.abs(random.nextInt() % maxStage);
            // e.g. seedStage 2 puts 6 in bits 16-23: picks at 0, 6, 5, 4, 3 and 2 give six fruits,
            // then a counter of 1 refuses.
            int quantity = 65536 * (seedStage + maxStage - 1);
            mapLayers[currentMap][tileY][tileX] = currentTiles[tileY][tileX] = quantity + tile;
            return true;
        } else if (count == 1)
            return false;
        else {
            // Counts down and gives a fruit; at 1 the tree stops.
            count = count - 1;
            tile = currentTiles[tileY][tileX] & 0xFFFF;
            mapLayers[currentMap][tileY][tileX] = currentTiles[tileY][tileX] = 65536 * count + tile;
            return true;
        }
    }

    /**
     * Keys 2 and 3 move the selection with wrap-around, and key 4 confirms. A blocked addFatigue
     * shows message 8 and returns with the menu still open. Every other path closes it.
     */
    void handleMenuSelect(int key) {
        switch (key) {
            // Key 2 moves up; from the top it wraps to the last option.
            case 2:
                if (menuIndex > 0)
                    menuIndex--;
                else
                    menuIndex = menuLabels[pendingItem].length - 1;
                break;
            case 3:
                if (menuIndex < menuLabels[pendingItem].length - 1)
                    menuIndex++;
                else
                    menuIndex = 0;
                break;
            case 4:
                // Option 0 does each menu's main action.
                if (menuIndex == 0) {
                    switch (pendingItem) {
                        // Mushrooms: fatigue 2, food 8 if there is room, and the object is
                        // removed.
                        case 0:
                            if (statusBar.addFatigue(2)) {
                                showMessages(8);
                                return;
                            }
                            if (inventory.hasRoom(1)) {
                                inventory.addFood(8, 1);
                                resetTileAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            } else
                                showMessages(46);
                            break;
                        // Papaya, banana and coconut trees in menus 1-3 cost fatigue 5 and give
                        // food 6, 5 or 7 while the counter allows, else message 38.
                        case 1:
                            if (statusBar.addFatigue(5)) {
                                showMessages(8);
                                return;
                            }
                            if (advanceCropStage(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize)) {
                                if (inventory.hasRoom(1))
                                    inventory.addFood(6, 1);
                                else
                                    showMessages(46);
                            } else
                                showMessages(38);
                            break;
                        case 2:
                            if (statusBar.addFatigue(5)) {
                                showMessages(8);
                                return;
                            }
                            if (advanceCropStage(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize)) {
                                if (inventory.hasRoom(1))
                                    inventory.addFood(5, 1);
                                else
                                    showMessages(46);
                            } else
                                showMessages(38);
                            break;
                        case 3:
                            if (statusBar.addFatigue(5)) {
                                showMessages(8);
                                return;
                            }
                            if (advanceCropStage(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize)) {
                                if (inventory.hasRoom(1))
                                    inventory.addFood(7, 1);
                                else
                                    showMessages(46);
                            } else
                                showMessages(38);
                            break;
                        // Menus 4-6 cost fatigue 2, give food 4, one material 3 or four material
                        // 6, and remove the object.
                        case 4:
                            if (statusBar.addFatigue(2)) {
                                showMessages(8);
                                return;
                            }
                            if (inventory.hasRoom(1)) {
                                inventory.addFood(4, 1);
                                resetTileAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            } else
                                showMessages(46);
                            break;
                        case 5:
                            if (statusBar.addFatigue(2)) {
                                showMessages(8);
                                return;
                            }
                            if (inventory.hasRoom(1)) {
                                inventory.addMaterial(3, 1);
                                resetTileAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            } else
                                showMessages(46);
                            break;
                        case 6:
                            if (statusBar.addFatigue(2)) {
                                showMessages(8);
                                return;
                            }
                            if (inventory.hasRoom(1)) {
                                inventory.addMaterial(6, 4);
                                resetTileAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            } else
                                showMessages(46);
                            break;
                        case 7:
                            if (statusBar.addFatigue(2)) {
                                showMessages(8);
                                return;
                            }
                            // Menu 7 leaves the object, so it can be used again and again.
                            inventory.addMaterial(1, 1);
                            break;
                        case 8:
                            // Menu 8 option 0 gives three of food 9 and costs no fatigue.
                            inventory.addFood(9, 3);
                            break;
                        case 9:
                            // Menu 9 picks up wood only while fewer than two are held.
                            if (inventory.getMaterialCount(2) < 2) {
                                inventory.addMaterial(2, 1);
                                resetTileAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            } else
                                showMessages(63);
                            break;
                        case 10:
                            // Menu 10 option 0 delivers all held material 2 toward the first
                            // target, needing slot 1 and fatigue 10.
                            if (!questDone[0]) {
                                if (GameState.equippedSlot != 1) {
                                    showMessages(45);
                                    return;
                                }
                                if (statusBar.addFatigue(10)) {
                                    showMessages(8);
                                    return;
                                }
                                if (inventory.getMaterialCount(2) == 0) {
                                    showMessages(20);
                                    break;
                                }
                                // The result message waits for the swing started below;
                                // advanceAttack shows it.
                                sellPending[0] = true;
                                sellProgress[0][1] += inventory.getMaterialCount(2);
                                // Each unit delivered costs an hour and 2 fatigue.
                                addHours(inventory.getMaterialCount(2));
                                statusBar.adjust(StatusGauges.FATIGUE, inventory.getMaterialCount(2) * 2);
                                inventory.addMaterial(2, -inventory.getMaterialCount(2));
                                attacking = true;
                                attackType = 1;
                                // The excess over the target is given back, e.g. 7 delivered plus
                                // 2 held makes 9, so 1 returns and the quest closes, using 20 of
                                // material 8.
                                if (sellProgress[0][1] >= sellProgress[0][0]) {
                                    inventory.addMaterial(2, sellProgress[0][1] - sellProgress[0][0]);
                                    sellProgress[0][1] = sellProgress[0][0];
                                    questDone[0] = true;
                                    inventory.addMaterial(8, -20);
                                }
                                break;
                            }
                            showMessages(55);
                            break;
                        case 12:
                            // Sleep: 8 hours pass, fatigue falls by 100 and hunger and thirst grow
                            // by 20.
                            addHours(8);
                            statusBar.adjust(StatusGauges.FATIGUE, -100);
                            statusBar.adjust(StatusGauges.HUNGER, 20);
                            statusBar.adjust(StatusGauges.THIRST, 20);
                            showMessages(40);
                            break;
                        case 13:
                            if (inventory.hasRoom(1)) {
                                inventory.addFood(0, 1);
                                resetTileAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            } else
                                showMessages(46);
                            break;
                    }
                } else if (menuIndex == 1) {
                    // Option 1 exists only in menus 8 and 10.
                    switch (pendingItem) {
                        case 8:
                            // Drinking lowers thirst by 100.
                            statusBar.adjust(StatusGauges.THIRST, -100);
                            showMessages(53);
                            break;
                        case 10:
                            // The second delivery works like the first but toward 42, with 10
                            // fatigue per unit.
                            if (!questDone[1]) {
                                if (GameState.equippedSlot != 1) {
                                    showMessages(45);
                                    return;
                                }
                                if (statusBar.addFatigue(10)) {
                                    showMessages(8);
                                    return;
                                }
                                if (inventory.getMaterialCount(2) == 0) {
                                    showMessages(21);
                                    break;
                                }
                                sellPending[1] = true;
                                sellProgress[1][1] += inventory.getMaterialCount(2);
                                addHours(inventory.getMaterialCount(2));
                                statusBar.adjust(StatusGauges.FATIGUE, inventory.getMaterialCount(2) * 10);
                                inventory.addMaterial(2, -inventory.getMaterialCount(2));
                                attacking = true;
                                attackType = 1;
                                if (sellProgress[1][1] >= sellProgress[1][0]) {
                                    inventory.addMaterial(2, sellProgress[1][1] - sellProgress[1][0]);
                                    questDone[1] = true;
                                    sellProgress[1][1] = sellProgress[1][0];
                                    // Closing the second target uses 80 of material 8.
                                    inventory.addMaterial(8, -80);
                                }
                                break;
                            }
                            showMessages(56);
                            break;
                    }
                }
                // Every path that reaches here closes the menu; the early returns keep it open.
                pendingItem = -1;
                GameState.menuOpen = false;
                break;
        }
    }

    /**
     * Sends a key to the first layer that wants it: dialog, title screen, action menu, inventory,
     * then the player.
     */
    void handleKey(int key) {
        if (!dialogBox.isIdle()) {
            dialogBox.advance(key);
            return;
        }
        if (titleScreen)
            return;
        if (pendingItem != -1) {
            handleMenuSelect(key);
            return;
        }
        if (GameState.menuOpen) {
            inventory.handleKey(key);
            return;
        }
        switch (walkState) {
            case STATE_IDLE:
                // Keys 0-3 are directions; a new direction only turns, the current one starts a
                // step if the tile ahead is walkable.
                if (key < 4) {
                    holdingMove = true;
                    holdTicks = 0;
                    if (facing != key) {
                        facing = key;
                        break;
                    }
                    if (isWalkable(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize))
                        walkState = STATE_WALKING;
                    break;
                }
                if (key == 6) {
                    // Key 6 uses the equipped slot: 0 and 1 swing and cost 5 or 10 fatigue, 2 and
                    // 3 throw, and any other slot only uses the tile ahead.
                    switch (GameState.equippedSlot) {
                        default:
                            useToolAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            break;
                        case 0:
                            if (statusBar.addFatigue(5)) {
                                showMessages(8);
                                break;
                            }
                            attackType = 0;
                            attacking = true;
                            // The swing damages a monster and works the tile ahead in the same
                            // press.
                            hitMonsterAhead();
                            useToolAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            break;
                        case 1:
                            if (statusBar.addFatigue(10)) {
                                showMessages(8);
                                break;
                            }
                            attackType = 1;
                            attacking = true;
                            hitMonsterAhead();
                            useToolAt(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                            break;
                        case 3:
                        case 2:
                            // A new throw is refused while one is still winding up.
                            if (throwing && attacking)
                                return;
                            if (attackType == 2 && attackFrame > 0)
                                return;
                            // Slot 2 needs tool 1 and slot 3 needs tool 0, else messages 37 and
                            // 36.
                            if (GameState.equippedSlot == 2 && inventory.getToolCount(1) < 1) {
                                showMessages(37);
                                break;
                            }
                            if (GameState.equippedSlot == 3 && inventory.getToolCount(0) < 1) {
                                showMessages(36);
                                break;
                            }
                            // The throw's direction is fixed now; advanceAttack launches it when
                            // the wind-up ends.
                            lastFacing = facing;
                            attacking = true;
                            attackType = 2;
                            break;
                    }
                    break;
                }
                if (key == 7) {
                    // Key 7 on a tile whose terrain frame is 7 opens the sleep menu.
                    int type = currentTiles[playerY / tileSize][playerX / tileSize] & 0xFF;
                    if (tileTypes[type][walkableColumn] == 7) {
                        pendingItem = 12;
                        GameState.menuOpen = true;
                    }
                    // The tile ahead is still checked and may replace the sleep menu.
                    interactTile(playerX + tileSize * dirDeltaX[facing] / stepSize, playerY + tileSize * dirDeltaY[facing] / stepSize);
                    break;
                }
                // Key 5 opens the inventory in mode 0, which also stops time.
                if (key == 5) {
                    if (!GameState.menuOpen) {
                        GameState.menuOpen = true;
                        GameState.mode = 0;
                    }
                    break;
                }
                // Key 8 toggles music and stops any tune playing.
                if (key == 8) {
                    musicEnabled = !musicEnabled;
                    if (!musicEnabled)
                        musicSound.stop();
                }
                break;
            case STATE_WALKING:
                break;
        }
    }

    void stopMovement() {
        holdingMove = false;
        animFrame = 1;
    }

    /**
     * Writes the world to a new record store in a fixed order that loadGame reads back.
     */
    void saveGame() {
        DataOutputStream os = null;
        // Frees the map image; drawMap loads it again.
        mapImage = null;
        byte[] buffer = null;
        RecordStore database;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        os = new DataOutputStream(out);
        try {
            try {
                // Each map is its row count, then per row a length and the tile ints.
                int k = mapLayers.length;
                os.writeInt(k);
                for (int i = 0; i < k; i++) {
                    int m = mapLayers[i].length;
                    os.writeInt(m);
                    for (int j = 0; j < m; j++) {
                        int n = mapLayers[i][j].length;
                        os.writeInt(n);
                        for (int l = 0; l < n; l++) {
                            os.writeInt(mapLayers[i][j][l]);
                        }
                    }
                }
                os.writeInt(playerX);
                os.writeInt(playerY);
                for (int i = 0; i < questDone.length; i++) {
                    os.writeBoolean(questDone[i]);
                }
                for (int i = 0; i < messageShown.length; i++) {
                    os.writeInt(messageShown[i]);
                }
                // Only the spawn flags are saved, one short per row.
                for (int i = 0; i < objectSpawns.length; i++) {
                    for (int j = 0; j < objectSpawns[i].length; j++) {
                        os.writeShort(objectSpawns[i][j][4]);
                    }
                }
                // Inventory and gauges write their own fields between these.
                inventory.save(os);
                statusBar.save(os);
                os.writeInt(lastEventDay);
                os.writeInt(day);
                os.writeInt(hour);
                os.writeInt(minute);
                os.writeInt(tickCounter);
                os.writeInt(dangerLevel);
                os.writeInt(currentMap);
                for (int i = 0; i < sellProgress.length; i++) {
                    os.writeInt(sellProgress[i][1]);
                }
                os.writeInt(viewMargin);
                os.writeInt(GameState.equippedSlot);
                // Deleting the old store is last in this try, so a failure here, as when no store
                // exists yet, skips no field and the record is still written.
                RecordStore.deleteRecordStore(recordStoreName);
            }
            catch (Exception exception) {
            }
            // close stream
            os.close();
            // get array of bytes from output stream
            buffer = out.toByteArray();
            // The store is created fresh and holds one record.
            database = RecordStore.openRecordStore(recordStoreName, true);
            database.addRecord(buffer, 0, buffer.length);
            database.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Reads the first non-empty record back in saveGame's order; with no record the current values
     * stay.
     */
    void loadGame() {
        int index;
        try {
            RecordStore database = RecordStore.openRecordStore(recordStoreName, true);
            // Record ids start at 1, and a new empty store has none to read.
            for (index = 1; index < database.getNextRecordID(); index++) {
                byte[] buffer = null;
                DataInputStream is = null;
                if (database.getRecordSize(index) > 0) {
                    buffer = database.getRecord(index);
                    if (buffer != null) {
                        ByteArrayInputStream in = new ByteArrayInputStream(buffer, 0, buffer.length);
                        is = new DataInputStream(in);
                        try {
                            // Fields read before a failure keep their new values; later ones keep
                            // the old.
                            mapLayers = null;
                            int k = is.readInt();
                            mapLayers = new int[k][][];
                            for (int i = 0; i < k; i++) {
                                int m = is.readInt();
                                mapLayers[i] = new int[m][];
                                for (int j = 0; j < m; j++) {
                                    int n = is.readInt();
                                    mapLayers[i][j] = new int[n];
                                    for (int l = 0; l < n; l++) {
                                        mapLayers[i][j][l] = is.readInt();
                                    }
                                }
                            }
                            playerX = is.readInt();
                            playerY = is.readInt();
                            // Flags, messages and spawn rows are read by the current array
                            // lengths, which must match those when saving.
                            for (int i = 0; i < questDone.length; i++) {
                                questDone[i] = is.readBoolean();
                            }
                            for (int i = 0; i < messageShown.length; i++) {
                                messageShown[i] = is.readInt();
                            }
                            for (int i = 0; i < objectSpawns.length; i++) {
                                for (int j = 0; j < objectSpawns[i].length; j++) {
                                    objectSpawns[i][j][4] = is.readShort();
                                }
                            }
                            inventory.load(is);
                            statusBar.load(is);
                            lastEventDay = is.readInt();
                            day = is.readInt();
                            hour = is.readInt();
                            minute = is.readInt();
                            tickCounter = is.readInt();
                            dangerLevel = is.readInt();
                            currentMap = is.readInt();
                            for (int i = 0; i < sellProgress.length; i++) {
                                sellProgress[i][1] = is.readInt();
                            }
                            viewMargin = is.readInt();
                            GameState.equippedSlot = is.readInt();
                        }
                        catch (Exception exception) {
                        }
                        is.close();
                        // Only the first record is used.
                        break;
                    }
                }
            }
            database.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }
}
