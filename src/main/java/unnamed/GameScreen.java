package unnamed;

import dk.PMMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game state lives in static fields, so every GameScreen instance shares one set of values. The
 * instance field is a static reference of this type.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    public static PMMIDlet midlet = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static int frameCounter = 0;
    private static int keyStatesHeld = 0;
    private static int keyStatesPressed = 0;
    private static int keyStatesReleased = 0;
    private static int lastKeyCode = 0;
    private static int keyRepeatCount = 0;
    /** Device key codes, one group per logical key. */
    private static short[][] keyCodeGroups = {{53, -6, -5, 32, 10}, {48, 108, 46}, {-7, 8}, {52, -3}, {54, -4}, {50, -1}, {56, -2},
            {49}, {51}, {55}, {57}};
    /**
     * In keyCodeGroups, the values 48–57 equal the MIDP Canvas KEY_NUM0–KEY_NUM9 codes, and the
     * negative codes are device-specific. No code appears in two groups, so a code maps to at most
     * one logical key.
     */
    private static int[] keyGroupStates;
    private static int pendingKey = -1;
    private static boolean keyLocked;
    /**
     * This is a permutation of 0–7 in which every value appears once, so each entry has a unique
     * inverse. Keep it a permutation when editing.
     */
    private static final int[] transformTable = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean paused = false;
    private static final int[][] softKeyLayouts = {{2, 15, 19}, {3, 16, 18}};
    private static boolean exitRequested;
    private static int menuIndex = 0;
    private static int menuTop;
    private static int menuCount;
    private static boolean menuVisible;
    private static int cursorX;
    private static int cursorY;
    private static short scrollX;
    private static short scrollY;
    private static boolean scrolling;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int targetX;
    private static int targetY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeColor;
    private static boolean fadeActive;
    private static short currentTrack;
    private static int soundVolume;
    private static short[] soundQueue = new short[2];
    private static boolean soundEnabled;
    private static boolean vibrationEnabled = false;
    private static byte lastSoundIndex = -1;
    private static GameObject[] loadedObjects;
    private static int loadedObjectCount;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static short[] loadingTextIds = {126, 129, 127, 128, 130, 131, 132};
    private static short loadingProgress;
    private static short loadingTotal;
    private static long loadStartTime;
    private static boolean loadingDone;
    private static GameObject[] sceneObjects;
    private static int sceneObjectCount;
    private static byte sceneState;
    private static int gameSpeed = 2;
    private static boolean demoMode = false;
    private static boolean cheatMode = false;
    private static boolean debugMode = false;
    private static int pathLength;
    private static boolean pathFound = false;
    /** Step offsets for right, down, left, up. */
    private static byte[] dirX = {1, 0, -1, 0};
    /**
     * Read together with dirX by index. Index (d + 2) % 4 always reverses d, since the paired
     * offsets sum to zero. Index (d + 1) % 4 turns clockwise with y growing downward.
     */
    private static byte[] dirY = {0, 1, 0, -1};
    private static int pathNodeCount;
    private static short[] pathNodesX;
    private static short[] pathNodesY;
    private static short[] pathCost;
    private static short[] pathParent;
    private static short[] pathQueue;
    private static short pathQueueHead;
    private static int pathTargetX;
    private static int pathTargetY;
    private static short pathStartX;
    private static short pathStartY;
    private static int pathStep;
    public static byte[] mapData;
    private static short[] mapTiles;
    /**
     * Stored as a byte, so widths above 127 wrap to negative values.
     */
    private static byte mapWidth;
    private static byte[] mapFlags;
    /**
     * The same byte limit as mapWidth applies: 127 at most.
     */
    private static byte mapHeight;
    private static byte mapType;
    public static byte chapter;
    public static byte stage;
    /**
     * itemNameIds and itemDescIds both hold 26 entries and are read at the same index; keep their
     * lengths equal.
     */
    private static short[] itemNameIds = {134, 135, 136, 137, 138, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 148, 149,
            150, 151, 152, 0, 0, 0};
    private static short[] itemDescIds = {153, 154, 155, 156, 157, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 199, 200, 201, 167,
            168, 169, 170, 171, -1, -1, -1};
    private static boolean showHints = true;
    private static boolean autoSave = true;
    public static byte difficulty;
    private static boolean inventoryOpen = false;
    private static short[] inventoryItems = new short[24];
    private static byte[] itemCounts = new byte[30];
    private static byte[] equipSlots = new byte[18];
    private static short[] questFlags = new short[42];
    private static short[] equippedItems = new short[3];
    private static byte[] itemTypes;
    private static boolean[] itemUnlocked;
    private static int inventoryCursor;
    /**
     * Starts equal to inventoryItems.length (24). A larger value lets an index run past that array
     * and throw ArrayIndexOutOfBoundsException.
     */
    private static short inventorySize = 24;
    private static boolean[] slotUsed = new boolean[3];
    private static int saveSlot = 0;
    /**
     * The six upgrade tables from here through upgradeMasks are parallel, with four entries each
     * and one position per upgrade.
     */
    private static byte[] upgradeLevels = {1, 2, 3, 4};
    private static int[][] upgradeItemIds = {{7, 11}, {13, 14, 16, 17, 19, 20, 22, 23}, {25, 26}, {28, 29}};
    private static int[] upgradeRequirement = {-1, 6, -1, -1};
    private static int[] upgradeCost = {9, 0, 0, 0};
    private static int[] upgradeBonus = {-1000, -1, 0, 0};
    /**
     * 63 keeps the low six bits and 127 the low seven; -1 as a short has all 16 bits set.
     */
    private static short[] upgradeMasks = {63, 127, -1, -1};
    private static int maxGold = 1000;
    private static short[] shopItemIds;
    private static short[] shopPrices;
    private static byte[] shopStock;
    private static short[] shopNameIds;
    private static short[] shopDescIds;
    private static short[][] tileLayers;
    private static int[] layerOffsetsX;
    private static int[] layerOffsetsY;
    private static short[][][] roomTiles;
    private static byte[][] roomFlags;
    private static boolean[][][] roomVisited;
    private static byte[][][] roomDoors;
    private static short[][][][] roomObjects;
    private static short[][][] roomTriggers;
    private static byte[][] roomTypes;
    private static short[][][][] roomEnemies;
    private static short[][][] roomItems;
    private static boolean[][][] roomCleared;
    private static byte[][][] roomExits;
    private static int roomCount;
    private static byte[][] mapGrid;
    private static byte[] minimapData;
    private static int[] minimapColors;
    private static int currentRoomX = -1;
    private static int currentRoomY = -1;
    private static int currentRoom;
    private static boolean roomChanged;
    private static boolean roomLoaded;
    private static ImageSet tilesetImage;
    private static ImageSet backgroundImage;
    private static int[] directionOrder = {0, 1, 2, 3};
    /**
     * Each value is a single bit (1 << 30, 1 << 28, 1 << 29, 1 << 27). Directions can therefore be
     * combined with OR and tested with AND without clashing, and they leave the low 27 bits free.
     */
    private static int[] directionFlags = {1073741824, 268435456, 536870912, 134217728};
    private static int[] directionRemap = {0, 3, 1, 2};
    private static byte facing = 0;
    private static byte lastFacing = 0;
    private static int playerX;
    private static int playerY;
    private static int playerFrame;
    private static int[] playerStats;
    private static short[] statBase = new short[3];
    private static short[] statBonus = new short[3];
    private static short[] statMax = new short[3];
    /**
     * In every row, each even entry equals the previous even entry plus the odd entry between
     * them, e.g. 9 + 198 = 207 and 207 + 147 = 354. The last even entry plus 77 gives the next
     * row's first entry (354 + 77 = 431), so rows start 422 apart.
     */
    private static short[][] panelLayouts = {{9, 198, 207, 147, 354, 77}, {431, 198, 629, 147, 776, 77},
            {853, 198, 1051, 147, 1198, 77}, {1275, 198, 1473, 147, 1620, 77}, {1697, 198, 1895, 147, 2042, 77},
            {2119, 198, 2317, 147, 2464, 77}, {2541, 198, 2739, 147, 2886, 77}};
    private static int panelHeight = 40;
    public static int score;
    private static long playTime;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyState;
    private static int enemyCount;
    private static int enemyTarget;
    private static int enemyTimer;
    /**
     * As a short, health and maxHealth cannot exceed 32767.
     */
    public static short health;
    public static short maxHealth;
    private static final int[] healthBarSizes = {12, 18};
    private static final int[] barColors = {16386839, 127128, 54015, 10121262};
    public static byte[] gameFlags = new byte[16];
    private static int[] timerValues = new int[2];
    private static int[] timerLimits = new int[2];
    private static int comboCount;
    private static int comboTimer;
    private static int comboBest;
    private static int[] particleData = new int[32];
    private static int[] hintTextIds = {3347, 3361, 3359};
    private static boolean hintsEnabled = true;
    private static short[] particleTypes = new short[32];
    private static int selectedOption = -2;
    /**
     * This is read once, when GameScreen is initialized, which first initializes Settings. Later
     * changes to Settings.defaultLanguage do not reach this field.
     */
    private static int languageIndex = Settings.defaultLanguage;
    /**
     * effectX through effectDuration share a capacity of 8, so any effect index must stay below 8.
     */
    private static int[] effectX = new int[8];
    private static int[] effectY = new int[8];
    private static int[] effectType = new int[8];
    private static long[] effectStart = new long[8];
    private static int[] effectDuration = new int[8];
    private static int effectCount = 0;
    private static int effectCursor = 0;
    private static int[] effectLayers = new int[4];
    private static int messageId;
    private static int messageLine;
    private static int messageScroll;
    private static long messageTime;
    private static int messageSpeed;
    private static boolean messageVisible;
    private static long dialogTime;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogSpeaker;
    private static int dialogPage;
    private static boolean dialogWaiting;
    private static boolean dialogClosing;
    private static boolean dialogOpen = false;
    private static int choiceIndex;
    private static int choiceCount;
    private static int choiceX;
    private static int choiceY;
    /**
     * Rows 0 and 1 differ only at index 4 (3422 versus 3424).
     */
    private static int[][] statusTextIds = {{3429, 3425, 3431, 3426, 3422, 3428, 3430, 3427, 3432},
            {3429, 3425, 3431, 3426, 3424, 3428, 3430, 3427, 3432},
            {3440, 3434, 3438, 3435, 3441, 3436, 3439, 3433, 3437}};
    /**
     * The same three ids sit at indices 3–5 of statusTextIds row 2.
     */
    private static int[] optionTextIds = {3435, 3441, 3436};
    private static int[] confirmTextIds = {3442, 3444, 3443};
    /**
     * Rows 4 and 5 hold the same values.
     */
    private static byte[][] levelRewards = {{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 1, 0, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}};
    private static GameObject[] dropObjects = new GameObject[30];
    private static final byte[] dropChances = {2, 3, 4};
    private static short[] dropNameIds = {2969, 2970, 2971};
    private static short[] dropOffsets = {20, 20, 17};
    private static boolean dropsActive;
    private static boolean[] dropCollected = new boolean[3];
    private static byte dropType;
    private static int dropTimer;
    private static int dropX = 0;
    private static int dropY = 0;
    private static short[] tutorialTextIds = {2972, 2973, 2974, 2975, 2976, 2977, 2978, 2979, 2980, 2981};
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static int bossTimer;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static int bossPhase;
    private static int bossAttack;
    private static int bossFrame;
    private static int bossDirection;
    private static int bossSpeed;
    private static int bossTargetX;
    private static int bossTargetY;
    private static int bossHitTimer;
    private static int bossDeathTimer;
    private static int bossShotTimer;
    private static int bossShotCount;
    private static int bossPatternIndex;
    private static int bossPatternStep;
    private static int bossOffsetX;
    private static int bossOffsetY;
    private static int bossWidth;
    private static int bossHeight;
    private static int bossFlashTimer;
    private static short bossNameId;
    private static short bossImageId;
    private static short bossSoundId;
    private static int arenaLeft;
    private static int arenaTop;
    private static int arenaRight;
    private static int arenaBottom;
    private static boolean bossActive;
    private static int bossIntroTimer;
    private static int bossOutroTimer;
    private static short[] bossTextIds = {194, 195, 196, 197, 198};
    private static boolean bossDefeated = false;
    private static int bossIndex = -1;
    private static boolean bossIntroShown = false;
    private static boolean bossMusicPlaying = false;
    private static int cachedTileId = -1;
    private static int cachedRoomId = -1;
    private static int cachedLayerId = -1;
    private static int cachedMapId = -1;
    private static int cachedTextId = -1;
    private static int cachedFontId = -1;
    private static int cachedIconId = -1;
    private static int cachedPanelId = -1;
    private static int cachedPortraitId = -1;
    private static int cachedBackgroundId = -1;
    private static int cachedAnimId = -1;
    private static int cachedFrameId = -1;
    private static int cachedSoundId = -1;
    private static int cachedMusicId = -1;
    private static byte transitionType;
    /**
     * Row lengths are 7, 21 and 7, all multiples of seven.
     */
    private static int[][] transitionParams = {{2, 0, 0, 0, 0, 0, 0},
            {3, 0, 59211, 13832, 6324, 2048, 0, 3, 51703, 59211, 13832, 6324, 4096, 0, 2, 0, 0, 65535, 65535, 0, 0},
            {3, 0, 65535, 11796300, 20971200, 1, 0}};
    private static int lastTouchX = -1000;
    private static int lastTouchY = -1000;
    private static boolean touchDown = false;
    private static boolean touchMoved = false;
    private static boolean touchReleased = false;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchDeltaX;
    private static int touchDeltaY;
    /**
     * The first entry of each row counts the groups of four values after it. Rows starting with 2
     * have 1 + 8 = 9 entries, and rows starting with 1 have 1 + 4 = 5.
     */
    private static short[][] panelRects = {{2, 23, 140, 123, 22, 99, 121, 47, 19}, {2, 0, 120, 99, 19, 0, 140, 23, 22},
            {1, 42, 96, 38, 24}, {1, 96, 92, 49, 29}, {1, 57, 66, 38, 34}, {1, 97, 49, 16, 42}, {1, 69, 23, 19, 42}};
    private static byte menuState;
    private static short menuTextId;
    private static byte menuPage;
    private static byte menuPageCount;
    private static short menuTitleId;
    private static byte menuFirstVisible;
    private static byte menuVisibleCount;
    private static int menuScrollX;
    private static int menuScrollY;
    private static byte menuAnimFrame;
    private static int menuAnimTimer;
    private static byte menuResult;
    private static int menuTimeout;
    private static short[][] encodedValues = {{13865, 7021, -4018}, {-4313, -15773, 10560}, {8322}, {-32240, -20652, 17527},
            {-27513, -17981, 21216}};
    private static int[][] achievementTextIds = {{549, 550, 551, 552}, {553, 554, 555}, {556, 557, 558}, {559, 560, 561},
            {562, 563, 564}};
    private static int[] achievementOffsets = {0, 9, 13};
    private static int[] achievementCounts = {6, 0, 1};
    private static byte[] slotTypes = new byte[4];
    private static short[] slotX = new short[4];
    private static short[] slotY = new short[4];
    private static short[] slotValue = new short[4];
    private static int slotCursor;
    private static int slotScroll;
    private static int slotTimer;
    private static int slotSelected;
    public static byte gameMode;
    private static int modeTimer;
    private static int modeStep;
    private static int nextMode = -1;
    private static short[] chapterTitleIds = {56, 57, 58, 59, 60, 61, 62};
    private static short[] chapterDescIds = {111, 112, 113, 114, 115, 116, 117};
    private static int chapterIndex = -1;
    private static int chapterProgress = 0;
    private static int chapterTimer;
    private static long chapterStartTime;
    private static int chapterScroll = 0;
    private static short[] npcX;
    private static short[] npcY;
    private static byte[] npcTypes;
    private static int[] npcStates;
    private static short[] npcTextIds;
    private static short[] npcFlags;
    private static int npcCount = 0;
    private static short activeNpc = -1;
    private static short talkingNpc = -1;
    private static GameObject heldObject = null;
    private static GameObject targetObject = null;
    private static int statusBarY = 306;
    private static int statusBarX;
    private static int statusBarScale = 1;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static byte[] hudFlags;
    private static short[] hudIcons;
    private static GameObject hudCursor;
    private static short hudTitleId = 342;
    private static byte hudState = 0;
    private static GameObject playerObject;
    private static GameObject weaponObject;
    private static GameObject shieldObject;
    private static GameObject companionObject;
    private static GameObject mountObject;
    private static short companionState;
    private static GameObject[] projectiles;
    private static int projectileCount;
    private static int projectileTimer;
    private static int projectileSpeed;
    private static int projectileDamage;
    private static short[] projectileTypes;
    private static byte[] projectileOwners;
    private static short[] rankTextIds = {3532, 3531, 3530};
    private static int rankCount = 4;
    private static boolean rankShown = false;
    private static int rankIndex = 0;
    private static short[] mainMenuTextIds = {315, 316, 317, 319, 321, 320, 318};
    /**
     * This is a permutation of 0–6 with each value once, one per entry of mainMenuTextIds.
     */
    private static byte[] mainMenuOrder = {4, 3, 1, 5, 6, 2, 0};
    private static TextBox titleText;
    private static TextBox subtitleText;
    private static short[] creditsOffsetX = {0, -50, -28, 73, -6, 32, 8};
    private static short[] creditsOffsetY = {10, 44, 71, 81, 109, 140, 160};
    private static int creditsScroll;
    private static boolean creditsActive;
    private static boolean creditsDone;
    private static boolean creditsFast;
    private static short creditsLine;
    private static int creditsTimer = 0;
    private static boolean firstRun = true;
    private static boolean continueAvailable = false;
    private static int continueCount;
    private static int continueTimer = 0;
    private static boolean gameOver = false;
    private static short[] pauseMenuTextIds = {511, 512, 514, 322, 323, 513, 515};
    /**
     * optionsOnTextIds and optionsOffTextIds share entries 0 and 1 and differ in entries 2 and 3.
     */
    private static short[] optionsOnTextIds = {352, 353, 348, 350};
    private static short[] optionsOffTextIds = {352, 353, 349, 351};
    private static short[] difficultyTextIds = {354, 356, 358, 360, 362};
    /**
     * Each description id is the text id at the same index plus one. soundDescIds, trophyDescIds,
     * cardDescIds and itemMenuDescIds follow the same rule.
     */
    private static short[] difficultyDescIds = {355, 357, 359, 361, 363};
    private static short[] soundTextIds = {364, 366, 368, 370};
    private static short[] soundDescIds = {365, 367, 369, 371};
    private static short[] languageTextIds = {-2, -2, -2, -2, -2, 517};
    private static short[] controlsTextIds = {176, 177, 178, 179, 180};
    private static short[] optionValues = new short[4];
    private static boolean optionsChanged = false;
    private static int optionsCursor;
    private static int optionsScroll = -1;
    private static int optionsHighlight = -1;
    private static short[] activeOnTextIds = ((unnamed.GameScreen) null).optionsOnTextIds;
    /**
     * This aliases the same way as activeOnTextIds: it starts as the optionsOffTextIds array
     * itself. It depends on that field being initialized earlier in the file.
     */
    private static short[] activeOffTextIds = ((unnamed.GameScreen) null).optionsOffTextIds;
    private static GameObject portraitObject;
    private static GameObject[] partyMembers = new GameObject[3];
    private static byte[] partyLevels = new byte[3];
    private static byte[] partyClasses = new byte[3];
    private static byte[] partyStatus = new byte[3];
    private static ImageSet[] partyImages = new ImageSet[3];
    /**
     * The outer array has three slots whose rows stay null until assigned; partyStats is built the
     * same way.
     */
    private static byte[][] partySkills = new byte[3][];
    private static short[][] partyStats = new short[3][];
    private static int partyLeader = -1;
    private static short[] classNameIds = {328, 330, 331, 329};
    /**
     * Each description id is the class name id at the same index plus four.
     */
    private static short[] classDescIds = {332, 334, 335, 333};
    private static int[] recordValues = new int[5];
    private static short[] recordTextIds = {395, 396, 389, 390, 391};
    private static short[] mapNameIds = {344, 345, 346, 347};
    private static short[] areaNameIds = {118, 123, 119, 120, 121, 122};
    private static int mapCursorX;
    private static int mapCursorY;
    private static int mapScrollX;
    private static int mapScrollY;
    private static GameObject[] mapMarkers = new GameObject[3];
    /**
     * The three groups together cover 0–29, with each id appearing exactly once.
     */
    private static int[][] tileGroups = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29}};
    private static short[] tileAnimations;
    private static byte[] tileAttributes;
    private static short[] helpTextIds = {337, 338, 339, 340, 341, 343};
    private static int helpPage;
    private static boolean helpVisible;
    private static boolean helpSeen;
    private static byte[] saveBuffer;
    private static boolean saveExists;
    private static boolean saving;
    private static boolean loading;
    private static int[] trophyTextIds = {3600, 3606, 3604, 3602, 3608, 3610, 3612, 3614, 3616, 3618, 3620, 3622};
    private static int[] trophyDescIds = {3601, 3607, 3605, 3603, 3609, 3611, 3613, 3615, 3617, 3619, 3621, 3623};
    private static short[][][] comboSoundTable = {{{0, 3570, -1}, {0, 3570, 3570}, {0, 3570, 3571}, {0, 3570, 3572}},
            {{0, 3552, -1}, {0, 3552, 3552}, {0, 3552, 3553}, {0, 3552, 3554}}};
    /**
     * This lists exactly the ids used in comboSoundTable, apart from 0 and -1.
     */
    private static short[] comboSoundIds = {3570, 3571, 3572, 3552, 3553, 3554};
    private static int[] flashColors = {1044735, 389215, 6813311, 520447, 10439156, 9783636, 15158900, 9914868};
    private static int flashIndex;
    private static int[][] cardGroups = {{0, 1}, {0, 1, 2, 3}};
    private static int[][] cardTextIds = {{3624, 3626}, {3628, 3630, 3632, 3634}, {3638, 3640, 3642, 3644}};
    private static int[][] cardDescIds = {{3625, 3627}, {3629, 3631, 3633, 3635}, {3639, 3641, 3643, 3645}};
    private static int cardX;
    private static int cardY;
    private static int cardSelected;
    private static int cardCount;
    private static int cardFirst = -1;
    private static int cardSecond = -1;
    private static int cardTimer;
    private static short[][] scrambleTable = {{-13501, -25380, -3130, 30614, 169, -9002, -5088, -21665},
            {24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547}};
    private static ImageSet effectImage;
    private static int lightX;
    private static int lightY;
    private static int lightRadius;
    private static int lightLevel;
    private static int weatherType;
    private static int weatherTimer;
    private static int weatherIntensity;
    private static int windX;
    private static int windY;
    private static int rainCount;
    private static int snowCount;
    private static int cloudX;
    private static int cloudY;
    private static int sunX;
    private static int sunY;
    private static int skyColor;
    private static int horizonY;
    private static int waterLevel;
    private static int waterTimer;
    private static int lavaLevel;
    private static int lavaTimer;
    private static int quakeTimer;
    private static int quakeStrength;
    private static int dayTime;
    private static int daySpeed;
    private static int nightLevel;
    private static int[][] lightMap;
    private static boolean lightingEnabled = false;
    private static short lightTextId = 0;
    private static int lightPulse = 0;
    private static GameObject focusObject = null;
    private static ImageSet overlayImage = null;
    private static short[] overlayFrames;
    private static boolean overlayVisible;
    private static short[] confirmMenuTextIds = {190, 191, 322, 323, 192, 193};
    private static short[] itemMenuTextIds = {374, 372, 376, 378};
    /**
     * The first four entries equal itemMenuTextIds, and itemMenuIcons has one entry for each of
     * the eight.
     */
    private static short[] fullItemMenuTextIds = {374, 372, 376, 378, 311, 312, 313, 314};
    private static short[] itemMenuDescIds = {375, 373, 377, 379};
    private static byte[] itemMenuOrder = {0, 1, 2, 3};
    private static byte[] itemMenuIcons = {4, 3, 4, 3, 1, 0, 2, 5};
    private static byte[] itemMenuSlots = {0, 1, 2, 3};
    private static int itemMenuCursor;
    private static Popup activePopup = null;
    private static Object[] popupArgs = new Object[5];
    private static boolean popupEnabled = true;
    private static boolean popupShown = false;
    public static boolean running = false;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static int statusHeight;
    private static int statusIcon;
    private static int statusValue;
    private static int statusTimer;
    private static int statusBlink;
    private static boolean statusVisible = true;
    private static int levelUpTimer;
    private static int levelUpValue;
    private static int[] levelUpTextIds = {3416, 3414, 3415};
    private static int[] statNameIds = {3419, 3420, 3417, 3418};
    private static short[] attributeNameIds = {389, 390, 391};
    private static short[] attributeDescIds = {392, 393, 394};
    /**
     * Each mask is one contiguous run of bits whose low bit sits at the matching attributeShifts
     * entry: 1 is bit 0, 14 is bits 1–3, 48 is bits 4–5, 192 is bits 6–7, 1792 is bits 8–10 and
     * 14336 is bits 11–13. The runs don't overlap and together fill bits 0–13, so six values fit
     * in one short.
     */
    private static short[] attributeMasks = {1, 14, 48, 192, 1792, 14336};
    /**
     * A field reads back as (v & mask) >> shift; for index 4, mask 1792 with shift 8 yields 0–7.
     * Both arrays must change together. Widening a mask into a neighbour's bits corrupts that
     * neighbour.
     */
    private static short[] attributeShifts = {0, 1, 4, 6, 8, 11};
    private static int attributePoints;
    private static short[] skillIds;
    private static int skillCount;
    private static short[][] skillTrees;
    public static int experience;
    private static short[] skillCosts;
    private static short[] skillLevels;
    private static byte[][] skillRequirements;
    private static short[][] skillEffects;
    private static GameObject skillTarget;
    private static byte[] skillCooldowns = {15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
    private static byte[] skillTimers;
    private static int[] questIds;
    private static int[] questProgress;
    private static boolean[] questDone;
    private static int questCount;
    /**
     * Each step doubles the previous one: 1, 2, 4.
     */
    public static byte[] speedSteps = {1, 2, 4};
    public static boolean[] switches;
    /**
     * defaultSettings and settingTextIds both hold 21 entries and are read at the same index.
     * settingValues is a byte array, so a default of 255 placed there reads back as -1 unless
     * masked with 0xFF.
     */
    private static short[] defaultSettings = {0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
    private static short[] settingTextIds = {6, 5, 7, 4, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457,
            458, 459};
    private static byte[] settingValues;
    /**
     * These are the same ids as settingTextIds entries 9 to 12.
     */
    private static short[] settingHelpIds = {448, 449, 450, 451};
    private static boolean[] tileSolid = {true, false, true, true, true, true, true, true, true, true, false, false, true,
            true, true, true, true, true, true, false, false, false, true, true, true, true, true, true, false, false,
            false, false, false, true, true, true};
    private static byte[][] knockbackOffsets = {{0, -3, 3, 0}, {-3, 0, 0, 3}, {0, 3, 0, -3}, {3, 0, -3, 0}};
    /**
     * Each entry is 2 minus the distance between its two indices, so the table is symmetric.
     */
    private static byte[][] distanceTable = {{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
    private static byte[][][] falloffTable = {{{1, 0, 0}, {2, 1, 0}, {3, 2, 1}}, {{0, 1, 0}, {1, 2, 1}, {2, 3, 2}},
            {{0, 0, 1}, {0, 1, 2}, {1, 2, 3}}};
    private static byte[][] signTable = {{1, 0, -1}, {0, 1, 0}, {-1, 0, 1}};
    private static short[] elementTextIds = {380, 381, 382, 383, 384, 385, 386, 387, 388};
    /**
     * Thresholds ascend, and reputationLevels repeats the top three of them.
     */
    private static int[] reputationThresholds = {-100, -50, 0, 50, 120};
    private static int[] reputationLevels = {0, 50, 120};
    private static int[] shopBuyPrices;
    private static int[] shopSellPrices;
    private static int[][] shopInventories;
    private static int[] shopCategories = {4, 5, 6};
    private static int[] shopSubCategories = {7, 8, 9};
    private static int shopCursor;
    private static int shopScroll;
    private static int shopTab;
    private static boolean shopOpen;
    private static int tradeItem;
    private static int tradeAmount;
    private static int tradePrice;
    private static int tradeTimer;
    private static int tradeResult;
    /**
     * Entries are evenly spaced: 3650 + 1208 × i for i from 0 to 6.
     */
    private static int[] areaOffsets = {3650, 4858, 6066, 7274, 8482, 9690, 10898};
    private static byte[] areaData;
    private static short[] areaLinks;
    private static short[] areaSpawn = {0, 0};
    public static ImageSet[] images;
    private static short[] weaponNameIds = {565, 568, 567, 566, 569, 570, 572, 573, 575, 576, 577, 578};
    private static int[] weaponDamage;
    private static int[][] walkFrames = {{11, 0, 14, 15, 13}, {7, 6, 5, 4}, {16, 17, 18, 19}, {20, 21, 22, 23},
            {24, 25, 26, 27}, {28, 29, 30, 31}, {-1}, {32, 33, 34, 35}, {36, 37, 38, 39}, {-1}};
    private static int[][] attackFrames = {{11, 0, 14, 15, 13}, {-1}, {40, 41, 42, 43}, {44, 45, 46, 47}, {68, 69, 70, 71},
            {48, 49, 50, 51}, {52, 53, 54, 55, 10, 3, 8, 11, 12, 0, 1, 2}, {56, 57, 58, 59}, {60, 61, 62, 63},
            {64, 65, 66, 67, 10, 3, 8, 11, 12, 0, 1, 2}};
    private static final short[] verifyTable = {-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063,
            -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
    private static short[] frameDurations;
    private static ImageSet[] effectImages;
    private static byte[] frameFlags;
    private static short[] frameOffsetX;
    private static short[] frameOffsetY;
    private static GameObject[] spawnedObjects;
}
