package unnamed;

import dk.PMMIDlet;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in static fields, so every GameScreen instance shares one set of values. The
 * instance field is a static reference of this type.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    public static PMMIDlet midlet = null;
    private static int currentKeys = 0;
    private static int previousKeys = 0;
    public static int keyState = 0;
    private static int releasedKeys = 0;
    private static int currentExtKeys = 0;
    private static int previousExtKeys = 0;
    private static int extKeyState = 0;
    private static int extReleasedKeys = 0;
    /** Device key codes, one group per logical key. */
    private static short[][] keyMap = {{53, -6, -5, 32, 10}, {48, 108, 46}, {-7, 8}, {52, -3}, {54, -4}, {50, -1}, {56, -2},
            {49}, {51}, {55}, {57}};
    /**
     * In keyMap, the values 48–57 equal the MIDP Canvas KEY_NUM0–KEY_NUM9 codes, and the
     * negative codes are device-specific. No code appears in two groups, so a code maps to at most
     * one logical key.
     */
    private static int[] touchAreas;
    private static int activeTableIndex = -1;
    private static boolean touchAreasChanged;
    /**
     * This is a permutation of 0–7 in which every value appears once, so each entry has a unique
     * inverse. Keep it a permutation when editing.
     */
    private static final int[] transformTable = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int renderWidth;
    private static int renderHeight;
    private static boolean soundsRegistered = false;
    private static final int[][] voiceSoundIds = {{2, 15, 19}, {3, 16, 18}};
    private static boolean ambientPlayed;
    private static int idleFrames = 0;
    private static int cameraX;
    private static int cameraY;
    private static boolean cameraMoving;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static short cameraFocus;
    private static short savedCameraFocus;
    private static boolean cameraFocusLocked;
    private static int dragFocusX;
    private static int dragFocusY;
    private static int cameraFocusY;
    private static int viewShiftX;
    private static int viewShiftY;
    private static int boardX;
    private static int boardY;
    private static int cursorSpeedX;
    private static int cursorSpeedY;
    private static int inputDx;
    private static int inputDy;
    private static int cursorStartX;
    private static int cursorStartY;
    private static boolean dirty;
    private static short pickedEntity;
    private static int pathIndex;
    private static short[] lastPosition = new short[2];
    private static boolean tapsPaused;
    private static boolean baseImagesLoaded = false;
    private static byte languageIndex = -1;
    private static GameObject[] textRing;
    private static int textRingIndex;
    private static long lastSeekTime;
    private static long lastLoadingDrawTime;
    private static short[] loadingTipIds = {126, 129, 127, 128, 130, 131, 132};
    private static short loadingTipId;
    private static short lastTipId;
    private static long lastTipTime;
    private static boolean tipsReady;
    private static GameObject[] loadingLabels;
    private static int loadingDotsTimer;
    private static byte loadingDots;
    private static int loadingLabelSlot = 2;
    private static boolean inputLocked = false;
    private static boolean settingsMissing = false;
    private static boolean initialized = false;
    private static int savedVolume;
    private static boolean inUpdatePhase = false;
    /** Step offsets for right, down, left, up. */
    private static byte[] dirDx = {1, 0, -1, 0};
    /**
     * Read together with dirDx by index. Index (d + 2) % 4 always reverses d, since the paired
     * offsets sum to zero. Index (d + 1) % 4 turns clockwise with y growing downward.
     */
    private static byte[] dirDy = {0, 1, 0, -1};
    private static int openCount;
    private static short[] openList;
    private static short[] nodeScores;
    private static short[] nodeCosts;
    private static short[] nodeParents;
    private static short[] nodeSlots;
    private static short nodeCount;
    private static int goalDx;
    private static int goalDy;
    private static short goalNode;
    private static short pathStart;
    private static int nodeGridWidth;
    public static byte[] pathBuffer;
    private static short[] blockedTiles;
    /**
     * Stored as a byte, so counts above 127 wrap to negative values.
     */
    private static byte blockedCount;
    private static byte[] tileGrid;
    /**
     * The same byte limit as blockedCount applies: 127 at most.
     */
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte mapOriginX;
    public static byte mapOriginY;
    /**
     * hintTitles and hintTexts both hold 26 entries and are read at the same index; keep their
     * lengths equal.
     */
    private static short[] hintTitles = {134, 135, 136, 137, 138, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 148, 149,
            150, 151, 152, 0, 0, 0};
    private static short[] hintTexts = {153, 154, 155, 156, 157, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 199, 200, 201, 167,
            168, 169, 170, 171, -1, -1, -1};
    private static boolean freeWillOn = true;
    private static boolean savePromptOn = true;
    public static byte levelIndex;
    private static boolean savePromptDue = false;
    private static short[] slotNameChars = new short[24];
    private static byte[] slotBoardSettings = new byte[30];
    private static byte[] slotFlagBytes = new byte[18];
    private static short[] savedCardStats = new short[42];
    private static short[] savedColors = new short[3];
    private static byte[] savedExits;
    private static boolean[] savedRuleActive;
    private static int shownHints;
    /**
     * Starts equal to slotNameChars.length (24). A larger value lets an index run past that array
     * and throw ArrayIndexOutOfBoundsException.
     */
    private static short openZones = 24;
    private static boolean[] slotUsed = new boolean[3];
    private static int currentSaveSlot = 0;
    /**
     * The six upgrade tables from here through exitOpenZones are parallel, with four entries each
     * and one position per upgrade.
     */
    private static byte[] exitIds = {1, 2, 3, 4};
    private static int[][] exitRequirements = {{7, 11}, {13, 14, 16, 17, 19, 20, 22, 23}, {25, 26}, {28, 29}};
    private static int[] exitStages = {-1, 6, -1, -1};
    private static int[] exitNextStates = {9, 0, 0, 0};
    private static int[] exitNextArgs = {-1000, -1, 0, 0};
    /**
     * 63 keeps the low six bits and 127 the low seven; -1 as a short has all 16 bits set.
     */
    private static short[] exitOpenZones = {63, 127, -1, -1};
    private static int ruleTimer = 1000;
    private static short[] routeGivers;
    private static short[] routeStartEvents;
    private static byte[] routeStepCounts;
    private static short[] routeActions;
    private static short[] routeExtras;
    private static short[][] routePoints;
    private static int[] routeRequiredMask;
    private static int[] routeFlags;
    private static short[][][] stepPoints;
    private static byte[][] stepRuleCounts;
    private static boolean[][][] ruleActive;
    private static byte[][][] ruleTypes;
    private static short[][][][] ruleParams;
    private static short[][][] ruleEvents;
    private static byte[][] stepExitCounts;
    private static short[][][][] exitPoints;
    private static short[][][] exitEvents;
    private static boolean[][][] exitFinal;
    private static byte[][][] stepExtras;
    private static int doneRoutes;
    private static byte[][] chosenExits;
    private static byte[] readyRoutes;
    private static int[] actionValues;
    private static int currentRoute = -1;
    private static int lastDoneRoute = -1;
    private static int currentStep;
    private static boolean routeJustDone;
    private static boolean needsRefresh;
    private static ImageSet routeMarkerAnim;
    private static ImageSet stepMarkerAnim;
    private static int[] TIER_VALUES = {0, 1, 2, 3};
    /**
     * Each value is a single bit (1 << 30, 1 << 28, 1 << 29, 1 << 27). Directions can therefore be
     * combined with OR and tested with AND without clashing, and they leave the low 27 bits free.
     */
    private static int[] TIER_MASKS = {1073741824, 268435456, 536870912, 134217728};
    private static int[] TIER_ROUTES = {0, 3, 1, 2};
    private static byte mapColumns = 0;
    private static byte mapRows = 0;
    private static int worldMaxX;
    private static int worldMaxY;
    private static int backgroundColor;
    private static int[] levelData;
    private static short[] tilesetFirstTiles = new short[3];
    private static short[] tilesetFirstImages = new short[3];
    private static short[] tilesetImageCounts = new short[3];
    /**
     * In every row, each even entry equals the previous even entry plus the odd entry between
     * them, e.g. 9 + 198 = 207 and 207 + 147 = 354. The last even entry plus 77 gives the next
     * row's first entry (354 + 77 = 431), so rows start 422 apart.
     */
    private static short[][] zoneTilesets = {{9, 198, 207, 147, 354, 77}, {431, 198, 629, 147, 776, 77},
            {853, 198, 1051, 147, 1198, 77}, {1275, 198, 1473, 147, 1620, 77}, {1697, 198, 1895, 147, 2042, 77},
            {2119, 198, 2317, 147, 2464, 77}, {2541, 198, 2739, 147, 2886, 77}};
    private static int frameDelta = 40;
    public static int frameSeconds;
    private static long lastFrameMillis;
    private static int[] tileCacheX;
    private static int[] tileCacheY;
    private static int[] tileCacheAge;
    private static int tileCacheClock;
    private static int projectedX;
    private static int projectedY;
    /**
     * As a short, health and pixelPosY cannot exceed 32767.
     */
    public static short pixelPosX;
    public static short pixelPosY;
    private static final int[] barSizes = {12, 18};
    private static final int[] barColors = {16386839, 127128, 54015, 10121262};
    public static byte[] gameFlags = new byte[16];
    private static int[] pinPoint = new int[2];
    private static int[] timerLimits = new int[2];
    private static int listSide;
    private static int selectedIndex;
    private static int itemCount;
    private static int[] itemIcons = new int[32];
    private static int[] iconFrames = {3347, 3361, 3359};
    private static boolean listActive = true;
    private static short[] itemTextIds = new short[32];
    private static int listTitle = -2;
    /**
     * This is read once, when GameScreen is initialized, which first initializes Settings. Later
     * changes to TextRenderer.lineLimit do not reach this field.
     */
    private static int unlimitedLines = TextRenderer.lineLimit;
    /**
     * marqueeIds through marqueeLimits share a capacity of 8, so any effect index must stay below 8.
     */
    private static int[] marqueeIds = new int[8];
    private static int[] marqueeOffsets = new int[8];
    private static int[] marqueeStates = new int[8];
    private static long[] marqueeTimes = new long[8];
    private static int[] marqueeLimits = new int[8];
    private static int marqueeSlot = 0;
    private static int marqueeOverflow = 0;
    private static int[] savedClip = new int[4];
    private static int listSelection;
    private static int textScrollLine;
    private static int autoScrollOffset;
    private static long autoScrollTime;
    private static int autoScrollPhase;
    private static boolean blinkOn;
    private static long blinkNextTime;
    private static int dragAnchorX;
    private static int dragAnchorY;
    private static int dropX;
    private static int dropY;
    private static int dragX;
    private static int dragY;
    private static boolean dragging;
    private static boolean pressed;
    private static boolean dragPending = false;
    private static int dragStartDx;
    private static int dragStartDy;
    private static int dragBaseX;
    private static int dragBaseY;
    /**
     * Rows 0 and 1 differ only at index 4 (3422 versus 3424).
     */
    private static int[][] frameTiles = {{3429, 3425, 3431, 3426, 3422, 3428, 3430, 3427, 3432},
            {3429, 3425, 3431, 3426, 3424, 3428, 3430, 3427, 3432},
            {3440, 3434, 3438, 3435, 3441, 3436, 3439, 3433, 3437}};
    /**
     * The same three ids sit at indices 3–5 of frameTiles row 2.
     */
    private static int[] tabTiles = {3435, 3441, 3436};
    private static int[] tabTilesSelected = {3442, 3444, 3443};
    /**
     * Rows 4 and 5 hold the same values.
     */
    private static byte[][] boxStyles = {{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 1, 0, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}};
    private static GameObject[] dynamicTexts = new GameObject[30];
    private static final byte[] alertHintIds = {2, 3, 4};
    private static short[] alertIconIds = {2969, 2970, 2971};
    private static short[] iconWidths = {20, 20, 17};
    private static boolean dialogScreenOpen;
    private static boolean[] itemVisible = new boolean[3];
    private static byte alertBarState;
    private static int alertBarY;
    private static int alertBarWidth = 0;
    private static int alertBarTargetWidth = 0;
    private static short[] queueIconIds = {2972, 2973, 2974, 2975, 2976, 2977, 2978, 2979, 2980, 2981};
    private static int infoPanelBottom;
    private static int amountBoxBottom;
    private static int queueStripBottom;
    private static int infoPanelTimer;
    private static int infoPanelUnit;
    private static int iconIndexA;
    private static int iconIndexB;
    private static int iconWidthA;
    private static int iconHeightA;
    private static int iconXA;
    private static int iconWidthB;
    private static int iconHeightB;
    private static int iconXB;
    private static int iconColumnHeight;
    private static int statsMinHeight;
    private static int iconColumnWidth;
    private static int statsWidth;
    private static int statsInnerWidth;
    private static int infoX;
    private static int statsCenterX;
    private static int infoPanelWidth;
    private static int infoPanelHeight;
    private static int infoPanelTargetWidth;
    private static int infoPanelTargetHeight;
    private static short rankTextId;
    private static short infoPrimaryLabelId;
    private static short infoSecondaryLabelId;
    private static int primaryBarColor;
    private static int infoWidth;
    private static int infoTargetWidth;
    private static int animStep;
    private static boolean fadeActive;
    private static int fadeLevel;
    private static int fadeLevelTarget;
    private static short[] dialogTextIds = {194, 195, 196, 197, 198};
    private static boolean dialogShown = false;
    private static int dialogTextIndex = -1;
    private static boolean dialogClosed = false;
    private static boolean dialogMultiLine = false;
    private static int dialogW = -1;
    private static int dialogH = -1;
    private static int dialogBoxX = -1;
    private static int dialogBoxY = -1;
    private static int dialogInnerW = -1;
    private static int dialogInnerH = -1;
    private static int dialogTextX = -1;
    private static int dialogTextY = -1;
    private static int leftAction = -1;
    private static int leftActionArg = -1;
    private static int leftActionArg2 = -1;
    private static int rightAction = -1;
    private static int rightActionArg = -1;
    private static int rightActionArg2 = -1;
    private static byte dialogResult;
    /**
     * Row lengths are 7, 21 and 7, all multiples of seven.
     */
    private static int[][] touchTables = {{2, 0, 0, 0, 0, 0, 0},
            {3, 0, 59211, 13832, 6324, 2048, 0, 3, 51703, 59211, 13832, 6324, 4096, 0, 2, 0, 0, 65535, 65535, 0, 0},
            {3, 0, 65535, 11796300, 20971200, 1, 0}};
    private static int pressX = -1000;
    private static int pressY = -1000;
    private static boolean pressNotDragged = false;
    private static boolean tapPending = false;
    private static boolean pressIgnored = false;
    private static int dragCameraX;
    private static int dragCameraY;
    private static int moveDx;
    private static int moveDy;
    /**
     * The first entry of each row counts the groups of four values after it. Rows starting with 2
     * have 1 + 8 = 9 entries, and rows starting with 1 have 1 + 4 = 5.
     */
    private static short[][] zoneTable = {{2, 23, 140, 123, 22, 99, 121, 47, 19}, {2, 0, 120, 99, 19, 0, 140, 23, 22},
            {1, 42, 96, 38, 24}, {1, 96, 92, 49, 29}, {1, 57, 66, 38, 34}, {1, 97, 49, 16, 42}, {1, 69, 23, 19, 42}};
    private static byte stageIndex;
    private static short startedStageBits;
    private static byte substageIndex;
    private static byte shapeIndex;
    private static short stageTextId;
    private static byte phase;
    private static byte nextPhase;
    private static int stageTimer;
    private static int phaseStartTime;
    private static byte afterStageState;
    private static int afterStageParam;
    private static byte pendingStage;
    private static int actionDelay;
    private static short[][] stageShapes = {{13865, 7021, -4018}, {-4313, -15773, 10560}, {8322}, {-32240, -20652, 17527},
            {-27513, -17981, 21216}};
    private static int[][] stageSequences = {{549, 550, 551, 552}, {553, 554, 555}, {556, 557, 558}, {559, 560, 561},
            {562, 563, 564}};
    private static int[] commandNextState = {0, 9, 13};
    private static int[] commandNextParam = {6, 0, 1};
    private static byte[] commandTypes = new byte[4];
    private static short[] commandTitleIds = new short[4];
    private static short[] commandTextIds = new short[4];
    private static short[] commandDelay = new short[4];
    private static int commandWrite;
    private static int commandRead;
    private static int commandCount;
    private static int commandTimer;
    public static byte mode;
    private static int modeTimer;
    private static int modeStep;
    private static int musicTier = -1;
    private static short[] tipIdsA = {56, 57, 58, 59, 60, 61, 62};
    private static short[] tipIdsB = {111, 112, 113, 114, 115, 116, 117};
    private static int startScreen = -1;
    private static int titleStep = 0;
    private static int modeElapsed;
    private static long modeStartTimeLong;
    private static int highlightedStage = 0;
    private static short[] stageLabelTable;
    private static short[] stageDescriptionTable;
    private static byte[] stageFlags;
    private static int[] stageIconIds;
    private static short[] stageLabels;
    private static short[] stageDescriptions;
    private static int selectedEntry = 0;
    private static short primaryLabelId = -1;
    private static short secondaryLabelId = -1;
    private static GameObject entryTitle = null;
    private static GameObject entryDescription = null;
    private static int descriptionTextId = 306;
    private static int descriptionLines;
    private static int descriptionFont = 1;
    private static int primaryValue;
    private static int secondaryValue;
    private static int primaryColor;
    private static int secondaryColor;
    private static byte[] metPersonIds;
    private static short[] metPersonNameIds;
    private static GameObject nobodyMetText;
    private static short defaultTextId = 342;
    private static byte hudState = 0;
    private static GameObject stepHeading;
    private static GameObject pageLabel;
    private static GameObject pageText;
    private static GameObject headingCaption;
    private static GameObject pageCaption;
    private static short requestedRoute;
    private static GameObject[] pageTexts;
    private static int pageLineCount;
    private static int pageHeight;
    private static int pageCount;
    private static int pageIndex;
    private static short[] listedRouteLabels;
    private static byte[] listedRoutes;
    private static short[] iconIds = {3532, 3531, 3530};
    private static int listRows = 4;
    private static boolean listEnabled = false;
    private static int listOffset = 0;
    private static short[] zoneNameIds = {315, 316, 317, 319, 321, 320, 318};
    /**
     * This is a permutation of 0–6 with each value once, one per entry of zoneNameIds.
     */
    private static byte[] zoneLevels = {4, 3, 1, 5, 6, 2, 0};
    private static Gauge markerXGauge;
    private static Gauge markerYGauge;
    private static short[] offsetsX = {0, -50, -28, 73, -6, 32, 8};
    private static short[] offsetsY = {10, 44, 71, 81, 109, 140, 160};
    private static int lastZone;
    private static boolean zoneTappedAgain;
    private static boolean pendingAction;
    private static boolean pendingSwap;
    private static short zoneLabelWidth;
    private static int blinkTimer = 0;
    private static boolean arrowsBlinkOn = true;
    private static boolean restartMusic = false;
    private static int screenState;
    private static int toggleBit = 0;
    private static boolean openedFromGame = false;
    private static short[] mainMenuItems = {511, 512, 514, 322, 323, 513, 515};
    /**
     * menuItemsA and menuSubItemsA share entries 0 and 1 and differ in entries 2 and 3.
     */
    private static short[] menuItemsA = {352, 353, 348, 350};
    private static short[] menuSubItemsA = {352, 353, 349, 351};
    private static short[] menuItemsB = {354, 356, 358, 360, 362};
    /**
     * Each description id is the text id at the same index plus one. menuSubItemsC, tabIconIds,
     * normalIcons and levelDescIds follow the same rule.
     */
    private static short[] menuSubItemsB = {355, 357, 359, 361, 363};
    private static short[] menuItemsC = {364, 366, 368, 370};
    private static short[] menuSubItemsC = {365, 367, 369, 371};
    private static short[] buttonIds = {-2, -2, -2, -2, -2, 517};
    private static short[] languageTextIds = {176, 177, 178, 179, 180};
    private static short[] buttonRow = new short[4];
    private static boolean inSubMenu = false;
    private static int chosenSlot;
    private static int selectedMenu = -1;
    private static int selectedSub = -1;
    private static short[] menuIds = menuItemsA;
    /**
     * This aliases the same way as menuIds: it starts as the menuSubItemsA array
     * itself. It depends on that field being initialized earlier in the file.
     */
    private static short[] menuSubIds = menuSubItemsA;
    private static GameObject aboutText;
    private static GameObject[] slotNameTexts = new GameObject[3];
    private static byte[] slotCategories = new byte[3];
    private static byte[] slotBodies = new byte[3];
    private static byte[] slotDifficulties = new byte[3];
    private static ImageSet[] slotAnims = new ImageSet[3];
    /**
     * The outer array has three slots whose rows stay null until assigned; slotOutfits is built the
     * same way.
     */
    private static byte[][] slotSettings = new byte[3][];
    private static short[][] slotOutfits = new short[3][];
    private static int hoverSlot = -1;
    private static short[] difficultyNameIds = {328, 330, 331, 329};
    /**
     * Each description id is the class name id at the same index plus four.
     */
    private static short[] difficultyDescIds = {332, 334, 335, 333};
    private static int[] itemLevels = new int[5];
    private static short[] itemLevelLabels = {395, 396, 389, 390, 391};
    private static short[] playMenuIds = {344, 345, 346, 347};
    private static short[] mainMenuIds = {118, 123, 119, 120, 121, 122};
    private static int menuState;
    private static int menuSelection;
    private static int menuCount;
    private static int menuScroll;
    private static GameObject[] exitChoiceTexts = new GameObject[3];
    /**
     * The three groups together cover 0–29, with each id appearing exactly once.
     */
    private static int[][] routesByTier = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29}};
    private static short[] slotLabelIds;
    private static byte[] slotStages;
    private static short[] gameMenuIds = {337, 338, 339, 340, 341, 343};
    private static int gameMenuChoice;
    private static boolean newGamePending;
    private static boolean continuePending;
    private static byte[] originalValues;
    private static boolean settingsChanged;
    private static boolean canMoveUp;
    private static boolean canMoveDown;
    private static int[] selectedTabIconIds = {3600, 3606, 3604, 3602, 3608, 3610, 3612, 3614, 3616, 3618, 3620, 3622};
    private static int[] tabIconIds = {3601, 3607, 3605, 3603, 3609, 3611, 3613, 3615, 3617, 3619, 3621, 3623};
    private static short[][][] outfitLayouts = {{{0, 3570, -1}, {0, 3570, 3570}, {0, 3570, 3571}, {0, 3570, 3572}},
            {{0, 3552, -1}, {0, 3552, 3552}, {0, 3552, 3553}, {0, 3552, 3554}}};
    /**
     * This lists exactly the ids used in outfitLayouts, apart from 0 and -1.
     */
    private static short[] outfitParts = {3570, 3571, 3572, 3552, 3553, 3554};
    private static int[] tabMasks = {1044735, 389215, 6813311, 520447, 10439156, 9783636, 15158900, 9914868};
    private static int visibleTabCount;
    private static int[][] itemChoices = {{0, 1}, {0, 1, 2, 3}};
    private static int[][] selectedIcons = {{3624, 3626}, {3628, 3630, 3632, 3634}, {3638, 3640, 3642, 3644}};
    private static int[][] normalIcons = {{3625, 3627}, {3629, 3631, 3633, 3635}, {3639, 3641, 3643, 3645}};
    private static int selectedTabHeight;
    private static int tabHeight;
    private static int marginRight;
    private static int contentHeight;
    private static int tabIndex = -1;
    private static int optionIndex = -1;
    private static int optionCount;
    private static short[][] bodyAnimIds = {{-13501, -25380, -3130, 30614, 169, -9002, -5088, -21665},
            {24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547}};
    private static ImageSet painter;
    private static int tabPanelTop;
    private static int tabPanelWidth;
    private static int tabPanelHeight;
    private static int tabArrowX;
    private static int upArrowY;
    private static int downArrowY;
    private static int listTop;
    private static int listBottom;
    private static int tabIconX;
    private static int optionPanelX;
    private static int optionPanelY;
    private static int optionPanelWidth;
    private static int labelX;
    private static int dividerY;
    private static int barMid;
    private static int arrowY;
    private static int leftArrowX;
    private static int rightArrowX;
    private static int optionLeft;
    private static int optionRight;
    private static int optionContentWidth;
    private static int cellSize;
    private static int listScroll;
    private static int listScrollTarget;
    private static int optionScroll;
    private static int optionScrollTarget;
    private static int[][] colorOptions;
    private static boolean cursorVisible = false;
    private static short enteredChar = 0;
    private static int nameCursor = 0;
    private static GameObject nameEntryTitle = null;
    private static ImageSet nameEntryPainter = null;
    private static short[] nameEntryLayout;
    private static boolean resumePending;
    private static short[] pauseMenuIds = {190, 191, 322, 323, 192, 193};
    private static short[] levelIds = {374, 372, 376, 378};
    /**
     * The first four entries equal levelIds, and startLevels has one entry for each of
     * the eight.
     */
    private static short[] categoryTextIds = {374, 372, 376, 378, 311, 312, 313, 314};
    private static short[] levelDescIds = {375, 373, 377, 379};
    private static byte[] levelIndexMap = {0, 1, 2, 3};
    private static byte[] startLevels = {4, 3, 4, 3, 1, 0, 2, 5};
    private static byte[] levelStyleIndex = {0, 1, 2, 3};
    private static int selectedLevel;
    private static Popup moreGamesPopup = null;
    private static Object[] moreGamesItems = new Object[5];
    private static boolean moreGamesUnbuilt = true;
    private static boolean moreGamesReady = false;
    public static boolean suspended = false;
    private static int phaseStep;
    private static int returnMode;
    private static int targetMode;
    private static int targetModeArg;
    private static int phaseStart;
    private static int phaseElapsed;
    private static int phaseDuration;
    private static int transitionKind;
    private static boolean keyEnabled = true;
    private static int transitionBase;
    private static int holdTime;
    private static int[] attr3Images = {3416, 3414, 3415};
    private static int[] attr2Images = {3419, 3420, 3417, 3418};
    private static short[] attr3LabelIds = {389, 390, 391};
    private static short[] attributeDescIds = {392, 393, 394};
    /**
     * Each mask is one contiguous run of bits whose low bit sits at the matching bitShifts
     * entry: 1 is bit 0, 14 is bits 1–3, 48 is bits 4–5, 192 is bits 6–7, 1792 is bits 8–10 and
     * 14336 is bits 11–13. The runs don't overlap and together fill bits 0–13, so six values fit
     * in one short.
     */
    private static short[] bitMasks = {1, 14, 48, 192, 1792, 14336};
    /**
     * A field reads back as (v & mask) >> shift; for index 4, mask 1792 with shift 8 yields 0–7.
     * Both arrays must change together. Widening a mask into a neighbour's bits corrupts that
     * neighbour.
     */
    private static short[] bitShifts = {0, 1, 4, 6, 8, 11};
    private static int hintTimer;
    private static short[] needRates;
    private static int needTimer;
    private static short[][] unitNeeds;
    public static int playerMoney;
    private static short[] personNameIds;
    private static short[] personAttrBits;
    private static byte[][] personOutfits;
    private static short[][] relationStats;
    private static GameObject playerName;
    private static byte[] playerOutfit = {15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
    private static byte[] playerAttrs;
    private static int[] opposedLevels;
    private static int[] attr3Levels;
    private static boolean[] statusFlags;
    private static int statusFlagCount;
    /**
     * Each step doubles the previous one: 1, 2, 4.
     */
    public static byte[] speedSteps = {1, 2, 4};
    public static boolean[] listedPersons;
    /**
     * actionHideMasks and scoredActionIds both hold 21 entries and are read at the same index.
     * actionScores is a byte array, so a default of 255 placed there reads back as -1 unless
     * masked with 0xFF.
     */
    private static short[] actionHideMasks = {0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
    private static short[] scoredActionIds = {6, 5, 7, 4, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457,
            458, 459};
    private static byte[] actionScores;
    /**
     * These are the same ids as scoredActionIds entries 9 to 12.
     */
    private static short[] bonusIds = {448, 449, 450, 451};
    private static boolean[] bonusFlags = {true, false, true, true, true, true, true, true, true, true, false, false, true,
            true, true, true, true, true, true, false, false, false, true, true, true, true, true, true, false, false,
            false, false, false, true, true, true};
    private static byte[][] attr2ScoreTable = {{0, -3, 3, 0}, {-3, 0, 0, 3}, {0, 3, 0, -3}, {3, 0, -3, 0}};
    /**
     * Each entry is 2 minus the distance between its two indices, so the table is symmetric.
     */
    private static byte[][] weightTable = {{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
    private static byte[][][] scoreTable = {{{1, 0, 0}, {2, 1, 0}, {3, 2, 1}}, {{0, 1, 0}, {1, 2, 1}, {2, 3, 2}},
            {{0, 0, 1}, {0, 1, 2}, {1, 2, 3}}};
    private static byte[][] shiftTable = {{1, 0, -1}, {0, 1, 0}, {-1, 0, 1}};
    private static short[] rankTextIds = {380, 381, 382, 383, 384, 385, 386, 387, 388};
    /**
     * Thresholds ascend, and secondaryThresholds repeats the top three of them.
     */
    private static int[] primaryThresholds = {-100, -50, 0, 50, 120};
    private static int[] secondaryThresholds = {0, 50, 120};
    private static int[] historyKeys;
    private static int[] historyTimes;
    private static int[][] historyValues;
    private static int[] positiveIds = {4, 5, 6};
    private static int[] negativeIds = {7, 8, 9};
    private static int moveTarget;
    private static int moveKind;
    private static int moveStars;
    private static boolean bonusActive;
    private static int pendingScore;
    private static int playerAttr2;
    private static int targetAttr2;
    private static int playerAttr3;
    private static int targetAttr3;
    /**
     * Entries are evenly spaced: 3650 + 1208 × i for i from 0 to 6.
     */
    private static int[] slotPaletteIds = {3650, 4858, 6066, 7274, 8482, 9690, 10898};
    private static byte[] slotUnits;
    private static short[] poseData;
    private static short[] slotPair = {0, 0};
    public static ImageSet[] poseAnims;
    private static short[] outfitTabLabels = {565, 568, 567, 566, 569, 570, 572, 573, 575, 576, 577, 578};
    private static int[] colorPalette;
    private static int[][] childOutfitOptions = {{11, 0, 14, 15, 13}, {7, 6, 5, 4}, {16, 17, 18, 19}, {20, 21, 22, 23},
            {24, 25, 26, 27}, {28, 29, 30, 31}, {-1}, {32, 33, 34, 35}, {36, 37, 38, 39}, {-1}};
    private static int[][] adultOutfitOptions = {{11, 0, 14, 15, 13}, {-1}, {40, 41, 42, 43}, {44, 45, 46, 47}, {68, 69, 70, 71},
            {48, 49, 50, 51}, {52, 53, 54, 55, 10, 3, 8, 11, 12, 0, 1, 2}, {56, 57, 58, 59}, {60, 61, 62, 63},
            {64, 65, 66, 67, 10, 3, 8, 11, 12, 0, 1, 2}};
    private static final short[] spriteAnimIds = {-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063,
            -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
    private static short[] spriteOwners;
    private static ImageSet[] animators;
    private static byte[] animKinds;
    private static short[] spriteOffsetX;
    private static short[] animTimers;
    private static GameObject[] spriteTexts;
   /**
    * One row per character, each with nine groups of frame ids. Each character's ids sit 1208
    * above the previous one's, e.g. 3650 then 4858. Within character 0, consecutive ids differ by
    * the matching layerImageCounts entry, e.g. 3650 + 122 = 3772.
    */
   private static short[][][] characterFrameIds = {{{3650, 3772}, {3894, 3945}, {4110, 4129, 4148}, {4167, 4197}, {4227, 4316, 4405},
         {4566, 4639, 4712, 4785}, {4494}, {4495}, {4561}},
         {{4858, 4980}, {5102, 5153}, {5318, 5337, 5356}, {5375, 5405}, {5435, 5524, 5613}, {5774, 5847, 5920, 5993},
         {5702}, {5703}, {5769}},
         {{6066, 6188}, {6310, 6361}, {6526, 6545, 6564}, {6583, 6613}, {6643, 6732, 6821}, {6982, 7055, 7128, 7201},
         {6910}, {6911}, {6977}},
         {{7274, 7396}, {7518, 7569}, {7734, 7753, 7772}, {7791, 7821}, {7851, 7940, 8029}, {8190, 8263, 8336, 8409},
         {8118}, {8119}, {8185}},
         {{8482, 8604}, {8726, 8777}, {8942, 8961, 8980}, {8999, 9029}, {9059, 9148, 9237}, {9398, 9471, 9544, 9617},
         {9326}, {9327}, {9393}},
         {{9690, 9812}, {9934, 9985}, {10150, 10169, 10188}, {10207, 10237}, {10267, 10356, 10445},
         {10606, 10679, 10752, 10825}, {10534}, {10535}, {10601}},
         {{10898, 11020}, {11142, 11193}, {11358, 11377, 11396}, {11415, 11445}, {11475, 11564, 11653},
         {11814, 11887, 11960, 12033}, {11742}, {11743}, {11809}}};
   private static short[] shadowIds = {3646, 3647, 3648, 3649};
   /**
    * Pose ids follow the same 1208 step per character, e.g. 3996 then 5204. Within a group they
    * step by 19.
    */
   private static short[][][] characterPoseIds = {{{3996, 4015, 4034}, {4053, 4072, 4091}}, {{5204, 5223, 5242}, {5261, 5280, 5299}},
         {{6412, 6431, 6450}, {6469, 6488, 6507}}, {{7620, 7639, 7658}, {7677, 7696, 7715}},
         {{8828, 8847, 8866}, {8885, 8904, 8923}}, {{10036, 10055, 10074}, {10093, 10112, 10131}},
         {{11244, 11263, 11282}, {11301, 11320, 11339}}};
   private static int[][][] characterLayouts = {{{-1, 1, -1, 1, 1, 3, -1, -1, -1, -1}, {-1, 1, -1, 0, 0, 1, -1, 0, -1, -1}},
         {{-1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {-1, 0, -1, 0, 1, 0, -1, -1, -1, -1}},
         {{1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {0, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
         {{-1, 1, -1, 1, 2, 3, 0, -1, -1, -1}, {-1, 0, -1, 0, 0, 0, -1, -1, -1, -1}},
         {{-1, 1, 2, 1, 1, 3, -1, -1, 0, 3}, {-1, 1, 2, 0, 0, 1, -1, 0, 0, 3}},
         {{-1, 0, 0, 1, 2, 2, -1, -1, 0, 1}, {-1, 0, 0, 0, 1, 0, -1, -1, 0, 1}},
         {{1, 0, 1, 1, 2, 2, -1, -1, 0, 0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0}},
         {{-1, 1, 2, 1, 2, 3, 0, -1, 0, 2}, {-1, 0, 2, 0, 0, 0, -1, -1, 0, 2}}};
   private static short[][] slotLayers;
   public static short[] layerBaseIds = {3650, 3894, 4129, 4167, 4227, 4566, 4494, 4495, 4561, 3646, 4053};
   /**
    * Parallel to layerBaseIds, and the two must keep one length (11). Entry i is the gap to the
    * next id in that group, e.g. 3894 + 51 = 3945.
    */
   public static short[] layerImageCounts = {122, 51, 19, 30, 89, 73, 1, 66, 5, 1, 19};
   public static int entityCount;
   public static int baseIndex;
   static short[] entityFlags;
   private static short[] entityDrawFlags;
   public static int[] xs;
   public static int[] ys;
   private static boolean[] hasEffect;
   public static short[] entitySpriteX;
   public static short[] entitySpriteY;
   public static short[] tapBoxOffsets;
   public static short[] tapBoxSizes;
   private static short[] entitySizes;
   private static byte[] reservedSpots;
   static short[] entityDataIndex;
   private static short[] entityGroups;
   private static short[] entityKinds;
   private static ImageSet[] animations;
   private static short[] drawOrder;
   public static int boardDirtyFlags;
   private static short loadedEntityCount;
   private static short animatedEntityCount;
   static short[] recordTable;
   private static short[] tripleTable;
   public static short[] actionTable;
   public static short[] actionOffsets;
   public static byte noMove = -1;
   private static byte allSpotsMask = 127;
   private static int[] effectOwners;
   private static ImageSet[] effectAnims;
   private static short sortStart;
   public static Panel[] panels;
   private static byte panelCount;
   public static byte[] boardUnits;
   private static int[] spawnPoints;
   private static byte spawnPointCount;
   private static int usedSpawnPoints;
   private static short[] zonePoints;
   public static byte zonePointCount;
   public static byte companionUnit = -1;
   public static byte stayingUnit = -1;
   public static byte stayingUnitZone = -1;
   private static int playerIdleTime;
   private static int freeWillTimer;
   public static byte cursorMinX;
   public static byte cursorMinY;
   public static byte cursorMaxX;
   public static byte cursorMaxY;
   private static short[] levelFileIds = {14977, 29548, -9459, 15389, 602, 11027, 29703};
   private static MenuItem eventHandler;
   public static MenuItem[] menuItems;
   private static short[] queuedCommands;
   public static short[] queuedTargets;
   private static byte[] queuedParam0;
   private static byte[] queuedParam1;
   private static byte[] queuedParam2;
   private static byte queueCount;
   private static boolean inputEnabled;
   private static boolean cancelEnabled;
   private static short[] menuActions;
   private static short[] menuIconAndGroup;
   private static byte menuRowCount;
   private static short[][] groupActions;
   private static short[][] groupLabels;
   private static byte[][] groupIcons;
   private static boolean groupOpen;
   private static short[] topMenuActions;
   private static short[] topMenuLabels;
   private static short[] topMenuIconAndGroup;
   private static byte topMenuRowCount;
   private static short topMenuTitle;
   private static byte topMenuSelection;
   public static short[][] layoutTable = {{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
   private static short[] groupTitleIds = {229, 230, 231, 232, 233, 234, 235};
   private static int playerFrame = 0;
   private static int timeMeterWidth = 168;
   // Positions with a "Fixed" suffix hold 16.16 fixed-point values.
   private static int panelFullWidth = 168 << 16;
   private static int panelCenterX = 90;
   private static int playerSpeed = 0;
   private static int scenePanelHeight;
   private static int panelFullHeight;
   private static int scenePanelY;
   private static int cursorRestY;
   private static int[] balanceButtonCenterX;
   private static int balanceButtonCenterY;
   private static int sceneEdgeX;
   private static int[] buttonX;
   private static int[] buttonY;
   private static int[] buttonWidth;
   private static int[] buttonHeight;
   private static final int[] BUTTON_KEYS = {8, 16};
   private static int balancePanelX;
   private static int balancePanelY;
   private static int panelWidth;
   private static int balancePanelHeight;
   private static Gauge leftCursorX;
   private static Gauge leftCursorY;
   private static Gauge rightCursorX;
   private static Gauge rightCursorY;
   private static Gauge bounceOffset;
   private static int[] leftMarkerSprites = {3477, 3478, 3479};
   private static int[] rightMarkerSprites = {3477, 3480, 3481};
   private static boolean leftPressed;
   private static final int[] STEPS_PER_LEVEL = {3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 7};
   private static int[] balanceRates = {22282, 22282, 22282, 16384, 16384, 16384, 16384, 16384, 13107, 13107, 11141, 11141, 9830};
   private static int stepsLeft;
   private static boolean[] expectedSides;
   private static int[] timeLimits = {5500, 5000, 4500, 5000, 4800, 4600, 4200, 5800, 5600, 5400, 6000, 5400, 6000};
   private static int timeLimit;
   private static final int[] PENALTY_DURATIONS = {100, 100, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
   private static int balanceLevel;
   private static int balanceRate;
   private static int[] levelPoints = {1, 1, 1, 2, 2, 2, 2, 5, 5, 5, 10, 10, 20};
   private static int livesLeft;
   private static int balancePhase;
   private static int exchangeTime;
   private static boolean playedForQuest;
   private static Gauge balanceBar;
   private static Gauge balancePointer;
   private static int balanceMomentum;
   private static boolean correctPress;
   private static ImageSet[] feedbackAnims;
   private static final short[] sceneAnimIds = {-7199, 9277};
   private static int feedbackIndex;
   private static int effectY;
   private static int shakeX;
   private static int shakeY;
   private static int balancePhaseTime;
   private static boolean won;
   private static int fightCenterX = 90;
   private static int bonusPlayerSpeed = 0;
   private static int bonusPlayerY = 168;
   /**
    * Starts at the same y as bonusPlayerY, in 16.16 form.
    */
   private static int fightPanelFullWidth = 168 << 16;
   private static int bonusPlayerFrame = 0;
   private static int fightPanelHeight;
   private static int fightPanelFullHeight;
   private static int powerBarY;
   private static int fieldX;
   private static int fieldY;
   private static int fieldWidth;
   private static int fieldHeight;
   private static boolean resultButtonsShown;
   private static int bonusCount = 0;
   private static int fightButtonOffset;
   private static int fightButtonFullWidth;
   private static int bonusHits = 0;
   private static int fightButtonSize;
   private static int fightButtonFullHeight;
   private static int fightButtonCenterY;
   private static int[] fightButtonX = {0, 0};
   private static int[] fightButtonY = {0, 0};
   private static int[] fightButtonWidth = {0, 0};
   private static int[] fightButtonHeight = {0, 0};
   private static int[] fightButtonCenterX = {0, 0};
   private static int[] fightButtonKeys = {8, 16};
   private static int laneIndex = 0;
   private static int duelButtonWidth;
   private static int duelButtonWidthFx;
   private static int duelButtonY;
   private static int[] duelButtonX = {0, 0};
   private static int shotCount = 0;
   private static int duelButtonHeight;
   private static int duelButtonHeightFx;
   private static int[] resultButtonX = {0, 0};
   private static int[] resultBoxY = {0, 0};
   private static int[] resultButtonWidth = {0, 0};
   private static int[] resultBoxHeight = {0, 0};
   private static boolean hitSoundPending = true;
   private static boolean hitPending = true;
   private static int leftButtonX;
   private static int rightButtonX;
   private static Gauge powerBalance;
   private static Gauge fightPointer;
   private static int gaugeX;
   private static int meterWidth;
   private static int powerBarX;
   private static int powerBarWidth;
   private static int gaugeSegments;
   private static int playerAction;
   private static int opponentAction;
   private static int nextDecisionTime;
   private static int playerActionTime;
   private static int opponentActionTime;
   private static int fightPhase;
   private static boolean opponentWindingUp;
   private static boolean opponentRecovering;
   private static GameObject bannerText;
   private static int bannerFont;
   private static int bannerTextId;
   private static int idleTime;
   private static int idleLimit;
   private static int opponentIndex;
   private static int fightResult;
   private static int fightTimer;
   private static int mainBoxX;
   private static int mainBoxY;
   private static int mainBoxWidth;
   private static int mainBoxHeight;
   private static int buttonBoxX;
   private static int buttonBoxY;
   private static int buttonBoxWidth;
   private static int buttonBoxHeight;
   private static int buttonBoxCenterY;
   private static int mainBoxCenterY;
   private static int galleryBoardX;
   private static int galleryBoardY;
   private static int targetWidth;
   private static int[] targetPos;
   private static boolean[] targetLive;
   private static int maxTargets;
   private static int targetCount;
   private static int flipTimer;
   private static boolean boardFlipped;
   private static int missCount;
   private static int[] missX;
   private static short[] missSprites;
   private static int sweepPeriodBase;
   private static int[] galleryScores;
   private static int[] levelTargetCounts;
   private static int[] levelSpeeds;
   private static int galleryMarkerX;
   private static int galleryMarkerY;
   private static int galleryMarkerSprite;
   private static int sweepTime;
   private static int markerPos;
   private static int sweepDirection;
   private static int savedSweepTime;
   private static boolean shotActive;
   private static boolean galleryQuestMode;
   private static boolean levelCleared;
   private static int galleryState;
   private static int screenPhase;
   private static int levelCount;
   private static int galleryTime;
   private static boolean galleryWon;
   private static int stageBoxX;
   private static int stageBoxY;
   private static int stageBoxWidth;
   private static int stageBoxHeight;
   private static int[] stageButtonX;
   private static int[] stageButtonY;
   private static int[] stageButtonWidth;
   private static int[] stageButtonHeight;
   private static final int[] STAGE_BUTTON_KEYS;
   private static final int[] STAGE_BUTTON_SPRITES;
   private static int stageButtonCenterY;
   private static int[] stageColumnX;
   private static int stageBoardY;
   private static final int[] ICON_IDS;
   private static final int[] COLORS;
   private static final int[] GAUGE_THRESHOLDS;
   private static int stageCellWidth;
   private static int cellHeight;
   private static int stageCellX;
   private static int stageCellY;
   private static int timerBarWidth;
   private static int timerBarHeight;
   private static int timerBarX;
   private static int timerBarY;
   private static int[] stageSlotX;
   private static final int[] DRAIN_CHANCES;
   private static Gauge[] gauges;
   private static boolean stageQuestMode;
   private static final int[] STAGE_SCORES;
   private static final int[] STAGE_TIMES;
   private static int stageTimeLeft;
   private static Gauge stageCursor;
   private static int stageCursorY;
   private static int pickIndex;
   private static int stageState;
   private static int stageLevel;
   private static ImageSet stageWinEffect;
   private static ImageSet stageFailEffect;
   private static int phaseTime;
   private static boolean stageWon;
   private static boolean stageFailShown;
   private static int dialWidth;
   private static int dialWidthFx;
   private static int dialHeight;
   private static int dialHeightFx;
   private static int dialBoxX;
   private static int dialBoxY;
   private static int dialBoxWidth;
   private static int dialBoxHeight;
   private static int dialCenterX;
   private static int dialCenterY;
   private static int knobX;
   private static int knobY;
   private static int knobW;
   private static int knobH;
   private static int knobCenterY;
   private static int dialPeriodBase;
   private static boolean dialSweepBack;
   private static int[] dialScores;
   private static int[] dialSpeeds;
   private static int[] dialZoneWidths;
   private static int dialZoneX;
   private static int dialZoneWidth;
   private static int power;
   private static int dialMarkerX;
   private static int dialMarkerY;
   private static int[] dialMarkerSprites;
   private static int dialSweepTime;
   private static boolean confirmed;
   private static boolean dialQuestMode;
   private static int dialState;
   private static int shotIndex;
   private static byte facing;
   private static int activeSlot;
   private static int screenTime;
   private static boolean dialWon;
   private static short gameTargetId;
   public static int activeMinigame;
   private static int touchButtonCount;
   private static int[] touchButtonX;
   private static int[] touchButtonY;
   private static int[] touchButtonWidth;
   private static int[] touchButtonHeight;
   private static int[] touchButtonKeys;
   private static int tickMillis;
   private static int tick;
   private static boolean tickPaused;
   private static short[] trackData;
   private static short[] activeSegments;
   private static int segmentIndex;
   private static int segmentAccum;
   private static int segmentPos;
   private static int segmentEnd;
   private static short currentShape;
   private static byte[][] partPrograms;
   private static short[] partIds;
   private static short[] partSlots;
   private static short[] partXs;
   private static short[] partYs;
   private static short[] partScales;
   private static short[] partAngles;
   private static boolean[] partMirrored;
   private static boolean[] partVisible;
   private static short[] partOrder;
   private static long randomSeed;
   private static int[] angleCos;
   private static int[] sinTable;
   private static boolean wrongOrientation;
   private static boolean stateChangePending;
   private static int previousMode;
   public static int gameMode;
   private static int nextState;
   private static int pendingArg;
   public static boolean paused;
   private static long lastFrameStart;
   private static long frameEnd;
   private static boolean vibrationOn;
   private static DataInputStream fileStream;
   private static int dataLength;
   private static boolean loadingScreenOn;
   private static int streamPos;
   private static int openArchiveId;
   private static int cacheIndex;
   private static boolean fromCache;
   private static byte[][] fileCache;
   private static int cachePos;
   private static short[] fileIds;
   private static byte[] cacheFlags;
   private static int[] fileOffsets;
   private static byte[] archiveIds;
   private static int[] fileSizes;
   private static int fileCount;
   private static int crcPoly;
   private static int[] crc16Table;
   private static String recordName;
   private static int leftLabel;
   private static int rightLabel;
   private static int[] labelWidths;
   private static int[] labelHeights;
   private static int[] labelSprites;
   private static byte[] pngTemplate;
   private static int paletteFlags;
   private static int paletteSize;
   private static int paletteCrc;
   private static byte[] paletteData;
   private static int[] cachedOffsets;
   private static int[] cachedBanks;
   private static byte[][] cachedPalettes;
   private static byte[] cachedFlags;
   private static int[] cachedSizes;
   private static int[] cachedCrcs;
   private static int nextCacheSlot;
   private static int[] crcTable;
   private static int spriteTypeCount;
   private static short[] imageCollection;
   private static short[] imageWidths;
   private static short[] imageHeights;
   private static short[] imageTransforms;
   private static short[] imageOffsetX;
   private static short[] imageOffsetY;
   private static short[] regionOffsetsX;
   private static short[] regionOffsetsY;
   private static int imageCount;
   private static Image[] collectionImages;
   private static byte[] collectionModes;
   private static short[] collectionFileIds;
   private static short[] collectionPaletteIds;



   static {
      // Every per-level table here and above has 13 entries, indexed by level 0..12. Lengthening
      // one table means lengthening all of them.
      bannerFont = 1;
      bannerTextId = 547;
      idleLimit = 5000;
      targetWidth = 9830;
      missSprites = new short[]{3455, 3456, 3455};
      sweepPeriodBase = 1000;
      galleryScores = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
      levelTargetCounts = new int[]{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3};
      levelSpeeds = new int[]{19660, 22282, 26214, 30146, 34078, 39321, 45219, 52428, 60293, 68812, 79298, 91095, 104857};
      sweepDirection = 1;
      STAGE_BUTTON_KEYS = new int[]{8, 1, 16};
      STAGE_BUTTON_SPRITES = new int[]{3470, 3469, 3471};
      ICON_IDS = new int[]{3473, 3474, 3475};
      // These are Graphics 0xRRGGBB values, e.g. 16711680 is 0xFF0000 and 65280 is 0x00FF00. Entry
      // i goes with ICON_IDS[i].
      COLORS = new int[]{16711680, 16735779, 65280};
      // The thresholds step by 65536 / 3: 21845, then 43690, then 65536. They are ascending, so a
      // scan can stop at the first one not yet passed.
      GAUGE_THRESHOLDS = new int[]{21845, 43690, 65536};
      DRAIN_CHANCES = new int[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
      STAGE_SCORES = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
      STAGE_TIMES = new int[]{6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000, 12500};
      stageLevel = 0;
      dialWidth = 168;
      // Must agree with dialWidth, as 168 << 16.
      dialWidthFx = 168 << 16;
      dialHeight = 10;
      dialCenterX = 90;
      dialPeriodBase = 750;
      dialScores = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
      dialSpeeds = new int[]{19660, 20971, 22937, 24903, 26869, 28835, 31457, 33423, 36700, 39321, 42598, 45219, 49152};
      dialZoneWidths = new int[]{32768, 32768, 32768, 32768, 29491, 29491, 26214, 26214, 22937, 19660, 16384, 13107, 9830};
      dialMarkerSprites = new int[]{3466, 3467, 3468};
      activeMinigame = -1;
      currentShape = -1;
      wrongOrientation = false;
      stateChangePending = true;
      gameMode = -2;
      vibrationOn = true;
      fileStream = null;
      loadingScreenOn = false;
      streamPos = -1;
      openArchiveId = -1;
      cacheIndex = -1;
      cachePos = 0;
      crcPoly = 4129;
      crc16Table = new int[256];
      recordName = "PMDATA";
      // The six cache arrays are parallel, indexed by slot, and must share one length (14).
      // nextCacheSlot stays below that length.
      cachedOffsets = new int[14];
      cachedBanks = new int[14];
      cachedPalettes = new byte[14][];
      cachedFlags = new byte[14];
      cachedSizes = new int[14];
      cachedCrcs = new int[14];
      nextCacheSlot = 10;
   }
   public GameScreen() {
      // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. The
      // masks below depend on those callbacks.
      super(false);
      this.setFullScreenMode(true);
      instance = this;
   }
   /**
    * On losing the screen, the game pauses and zeroes keyState so no key stays stuck down. Sounds
    * are stopped and released before the sound state changes.
    */
   public final void hideNotify() {
      keyState = 0;
      paused = true;
      SoundManager.stopAll();
      SoundManager.releaseAll();
      setActiveTable(2);
      SoundManager.stopAll();
   }
   public final void showNotify() {
   }
   /** A size change gives the canvas a new off-screen buffer: the game draws into it from then on. */
   protected final void sizeChanged(int width, int height) {
      bufferGraphics = this.getGraphics();
      setRenderTarget(-1);
   }
   public final void launch(PMMIDlet owner) {
      midlet = owner;
      Thread thread = new Thread(this);
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
   }
   public final void run() {
      bufferGraphics = this.getGraphics();
      setRenderTarget(-1);
      // All drawing uses a fixed 180x320 portrait area, whatever the real canvas size.
      setClipRect(0, 0, 180, 320);
      setPending(8, 0);
      paused = false;

      do {
         // Landscape orientation is not supported: blank the screen until it turns back.
         if (instance.getWidth() > instance.getHeight()) {
            SoundManager.stopAll();
            SoundManager.releaseAll();
            graphics.setColor(0);
            setClipRect(0, 0, instance.getWidth(), instance.getHeight());
            fillRect(0, 0, instance.getWidth(), instance.getHeight());
            instance.flushGraphics();
            wrongOrientation = true;
         }

         if (wrongOrientation) {
            // A square screen (width == height) does not leave this state; only a strictly taller
            // screen does.
            if (instance.getWidth() < instance.getHeight()) {
               setClipRect(0, 0, 180, 320);
               graphics.setColor(0);
               fillRect(0, 0, 180, 320);
               instance.flushGraphics();
               wrongOrientation = false;
               paused = false;
            }

            // Keys are cleared on every frame spent here, so presses made while rotated are never
            // seen after rotating back.
            clearKeys();
         } else if (paused) {
            // The pause screen resources are set up once per run, not once per pause.
            if (!initialized) {
               initFileTable();
               TextRenderer.init();
               initialized = true;
            }

            graphics.setColor(0);
            fillRect(0, 0, 180, 320);
            // Pause bar colour 0xCCCCCC.
            graphics.setColor(13421772);
            fillRect(0, 140, 180, 40);
            int value;
            // A negative value is clamped to 0 before it is used as a string index.
            if ((value = TextRenderer.current()) < 0) {
               value = 0;
            }

            TextRenderer.draw(90, 160, TextRenderer.getString(value, 1), 1, 3);
            // This resumes when paused was cleared during this frame, or when a group-0 key goes
            // down without bit 2048 set. Soft key -6 sets both bits, so it alone does not resume.
            if (!paused || isKeyPressed(1) && !isKeyHeld(2048)) {
               paused = false;
               clearKeys();
               initTiming();
               setActiveTable(1);
               // Only these modes restart music on resume. In mode 1 the intro must be done; in
               // mode 7 loading must have reached stage 2.
               if (gameMode == 1) {
                  if (!openedFromGame) {
                     playSoundLoaded(1, -1);
                  }
               } else if (gameMode == 7) {
                  if (startScreen >= 2) {
                     playSoundLoaded(1, -1);
                  }
               } else if (gameMode == 11 || gameMode == 10 || gameMode == 9 || gameMode == 12) {
                  playSoundLoaded(1, -1);
               }
            }

            drawSoftKeyLabels();
            instance.flushGraphics();
            // Only this branch advances the key masks here. Without it, isKeyPressed above could
            // not see a new press.
            updateKeys();
         } else if (stateChangePending) {
            // State handler phases: 0 enters, 1 updates, 2 leaves a state.
            handleState(gameMode, 2);
            previousMode = gameMode;
            // The flag is cleared before the enter phase runs, so a change requested while
            // entering is kept for the next pass.
            stateChangePending = false;
            handleState(gameMode = nextState, 0);
            // A dialog whose answer started this change closes now (saving first for dialog 1).
            closeDialog();
            // Clearing keys stops a key held across the change from counting as a fresh press in
            // the new state.
            clearKeys();
         } else {
            handleState(gameMode, 1);
         }
      } while (gameMode != -1);

      SoundManager.stopAll();
      SoundManager.releaseAll();
      midlet.exitApp();
   }
   // Shifts the current key masks into the previous ones and drops released keys.
   private static void updateKeys() {
      // A short sleep per frame keeps this loop from starving the event thread.
      sleep(5L);
      // The previous mask must be saved before the current one is overwritten, or press edges are
      // lost.
      previousKeys = currentKeys;
      currentKeys = keyState;
      // Released bits are dropped only after currentKeys has taken its copy. A press and release
      // between two frames is therefore still seen for one frame.
      keyState &= ~releasedKeys;
      releasedKeys = 0;
      previousExtKeys = currentExtKeys;
      currentExtKeys = extKeyState;
      extKeyState &= ~extReleasedKeys;
      extReleasedKeys = 0;
   }
   /**
    * The first match wins, e.g. -3 is in group 3 and gives mask 8. With 11 groups, masks reach
    * 1024. That leaves 2048 and 4096 for the soft-key bits set in keyPressed.
    */
   private static int keyCodeToMask(int keyCode) {
      for(int group = 0; group < keyMap.length; ++group) {
         for(int index = 0; index < keyMap[group].length; ++index) {
            if (keyCode == keyMap[group][index]) {
               return 1 << group;
            }
         }
      }

      // Unmapped codes all share bit 30 (1 << 30). It sits below bit 31, which marks the extended
      // set, so it is never read as extended.
      return 1073741824;
   }
   protected final void keyPressed(int keyCode) {
      // Only mode 14, unpaused and unlocked, feeds keys to moreGamesPopup. The key still updates
      // keyState afterwards either way.
      if (moreGamesPopup != null && keyEnabled && gameMode == 14 && !paused && !suspended && moreGamesPopup.handleKey(keyCode) == 1) {
         moreGamesReady = moreGamesPopup.isReady();
      }

      keyState |= keyCodeToMask(keyCode);
      super.keyPressed(keyCode);
      if (keyCode == -6) {
         // The release is queued at once, so bit 2048 lasts exactly one frame, even if the key is
         // still held.
         releasedKeys |= 2048;
         keyState |= 2048;
      }

      if (keyCode == -7) {
         // Key -7 sets group bit 4 and bit 4096. Both are queued for release, so they act as a
         // one-frame tap.
         releasedKeys |= 4;
         releasedKeys |= 4096;
         keyState |= 4096;
      }

      if (keyCode == 8) {
         // Key 8 maps to the same group as -7 and gets the same one-frame treatment.
         releasedKeys |= 4;
         releasedKeys |= 4096;
         keyState |= 4096;
      }

   }
   protected final void keyReleased(int keyCode) {
      // The release only takes effect at the next updateKeys. A tap shorter than a frame still
      // counts.
      releasedKeys |= keyCodeToMask(keyCode);
      super.keyReleased(keyCode);
   }
   // A mask with the high bit set addresses the extended key set.
   private static void pressKey(int mask) {
      // Bit 31 is stripped before storing, so extKeyState never has its sign bit set.
      if ((mask & -2147483648) != 0) {
         extKeyState |= mask & 2147483647;
         return;
      }

      keyState |= mask;
   }
   private static void releaseKey(int mask) {
      // Like keyReleased, this only queues the release. The bits drop at the next updateKeys.
      if ((mask & -2147483648) != 0) {
         extReleasedKeys |= mask & 2147483647;
         return;
      }

      releasedKeys |= mask;
   }
   private static boolean isKeyHeld(int mask) {
      if ((currentKeys & mask) != 0) {
         return true;
      }

      return false;
   }
   // True only in the frame in which the key went down.
   private static boolean isKeyPressed(int mask) {
      // Extended masks are compared without their flag bit, matching how pressKey stored them.
      if ((mask & -2147483648) != 0) {
         int extMask = mask & 2147483647;
         if ((currentExtKeys & extMask) != 0 && (previousExtKeys & extMask) == 0) {
            return true;
         }

         return false;
      }

      if ((currentKeys & mask) != 0 && (previousKeys & mask) == 0) {
         return true;
      }

      return false;
   }
   /**
    * Zeroes current, previous and pending masks for both key sets. No edge can fire until a new
    * press arrives.
    */
   private static void clearKeys() {
      currentKeys = 0;
      previousKeys = 0;
      keyState = 0;
      releasedKeys = 0;
      currentExtKeys = 0;
      previousExtKeys = 0;
      extKeyState = 0;
      extReleasedKeys = 0;
   }
   public final void pointerPressed(int x, int y) {
      // Phase codes for handleTouch: 1 press, 2 drag, 3 release.
      handleTouch(x, y, 1);
   }
   public final void pointerDragged(int x, int y) {
      handleTouch(x, y, 2);
   }
   public final void pointerReleased(int x, int y) {
      handleTouch(x, y, 3);
   }

    private static void handleTouch(int touchX, int touchY, int eventType) {
        // While active, a press sets bit 0 of keyState and a release sets bit 0 of releasedKeys.
        // Processing then carries on.
        if (paused) {
            switch (eventType) {
                case 1:
                    keyState |= 1;
                    break;
                default:
                    break;
                case 3:
                    releasedKeys |= 1;
                    break;
            }
        }
        // In game mode 14, when not active, the pointer goes only to moreGamesPopup and the action
        // list is skipped. A drag returns like the default case.
        if (gameMode == 14 && !paused) {
            int kind = eventType;
            int py = touchY;
            int px = touchX;

            if (moreGamesPopup != null) {
                switch (kind) {
                    case 1:
                        moreGamesPopup.pointerPressed(px, py);
                        return;
                    case 2:
                        moreGamesPopup.pointerDragged(px, py);
                    default:
                        return;
                    case 3:
                        moreGamesPopup.pointerReleased(px, py);
                        break;
                }
            }
            return;
        }
        if (touchAreas == null)
            return;
        // Touch position as 16.16 fixed point relative to the 180x320 screen
        int fx = (touchX << 16) / 180;
        int fy = (touchY << 16) / 320;
        // Cleared here so a leftover value does not stop the first entry. Once it is set while an
        // entry is handled, the remaining entries do not see this event.
        touchAreasChanged = false;
        // Each entry takes 7 ints: type and flags, x, y, width, height, action id, state
        for (int idx = 0; idx < touchAreas.length; idx += 7) {
            int type;
            switch (type = touchAreas[idx] & 0xf) {
                case 0:
                    int base = idx;
                    if (eventType != 3 && hitTest(fx, fy, base)) {
                        // Tracks held state so a press or drag inside sends one press, and a
                        // release or moving out sends one release.
                        if (touchAreas[base + 6] == 0) {
                            pressKey(touchAreas[base + 5]);
                            touchAreas[base + 6] = 1;
                        }
                    } else if (touchAreas[base + 6] == 1) {
                        releaseKey(touchAreas[base + 5]);
                        touchAreas[base + 6] = 0;
                    }
                    break;
                case 2: {
                    base = idx;
                    int act = eventType;
                    int cy = fy;
                    int cx = fx;

                    // A pointer outside the area is ignored unless this surface is held. If it is
                    // held, the event is treated as a release, so a drag that leaves the area
                    // still ends.
                    if (!hitTest(cx, cy, base)) {
                        if (touchAreas[base + 6] == 0)
                            break;
                        act = 3;
                    }
                    int dx = fixedDiv(cx - touchAreas[base + 1], touchAreas[base + 3]);
                    int dy = fixedDiv(cy - touchAreas[base + 2], touchAreas[base + 4]);
                    if (touchAreas[base + 6] == 0) {
                        switch (act) {
                            case 1: {
                                int yy = dy, xx = dx;

                                if (inUpdatePhase && keyEnabled) {
                                    // Scales the 16.16 fraction back to 180x320 pixels; 0x8000
                                    // (one half) gives x 90 and y 160.
                                    int sx = xx * 180 >> 16;
                                    int sy = yy * 320 >> 16;

                                    int py = sy;

                                    dragX = sx;
                                    dragAnchorX = sx;
                                    dragY = py;
                                    dragAnchorY = py;
                                    dropX = -1;
                                    dropY = -1;
                                    dragPending = true;
                                    dragStartDy = 0;
                                    dragStartDx = 0;

                                    if (gameMode == 0) {
                                        if (mode == 0) {
                                            int ty = sy;
                                            int tx = sx;
                                            pressIgnored = false;
                                            // A press made while paused or while dialogShown is set is
                                            // marked ignored. The drag and release that follow
                                            // then skip scrolling and picking in mode 0.
                                            if (!tapsPaused && !dialogShown) {
                                                pressX = tx;
                                                pressY = ty;
                                                pressNotDragged = true;
                                                moveDy = 0;
                                                moveDx = 0;
                                            } else {
                                                pressIgnored = true;
                                            }
                                        } else if (mode == 2) {
                                            int ty = sy;
                                            int tx = sx;
                                            for (int n = 0; n < touchButtonCount; n++) {
                                                // Button edges are excluded. A hit sends press and
                                                // release together, as a single tap.
                                                if (tx > touchButtonX[n] && tx < touchButtonX[n] + touchButtonWidth[n]
                                                        && ty > touchButtonY[n] && ty < touchButtonY[n] + touchButtonHeight[n]) {
                                                    pressKey(touchButtonKeys[n]);
                                                    releaseKey(touchButtonKeys[n]);
                                                }
                                            }
                                        }
                                    } else if (gameMode == 13) {
                                        int ty = sy;
                                        int tx = sx;
                                        for (int n = 0; n < zoneTable.length; n++) {
                                            int zone = n;
                                            int yy2 = ty;
                                            int xx2 = tx;
                                            short[] zoneRects;
                                            // A zone row holds a rectangle count, then x, y, width
                                            // and height for each rectangle, offset by (16, 78).
                                            // Example: {1, 42, 96, 38, 24} covers x 58..96 and y
                                            // 174..198, edges excluded.
                                            short rectCount = (zoneRects = zoneTable[zone])[0];
                                            int rectIndex = 0;
                                            int rectOffset = 0;
                                            int found;
                                            while (true) {
                                                if (rectIndex >= rectCount) {
                                                    found = 0;
                                                    break;
                                                }
                                                int rx = zoneRects[rectOffset + 1] + 16;
                                                int ry = zoneRects[rectOffset + 2] + 78;
                                                short rw = zoneRects[rectOffset + 3];
                                                short rh = zoneRects[rectOffset + 4];
                                                if (xx2 > rx && xx2 < rx + rw
                                                        && yy2 > ry && yy2 < ry + rh) {
                                                    found = 1;
                                                    break;
                                                }
                                                rectIndex++;
                                                rectOffset += 4;
                                            }
                                            if (found != 0) {
                                                int hitZone = n;

                                                int stopSearch;
                                                // Only a zone whose zoneLevels flag is set ends the
                                                // search. Hitting the same zone twice in a row sets
                                                // zoneTappedAgain. A zone without the flag lets later
                                                // zones be tried.
                                                if (hasFlag((int) zoneLevels[hitZone])) {
                                                    if (lastZone == hitZone)
                                                        zoneTappedAgain = true;
                                                    lastZone = hitZone;
                                                    stopSearch = 1;
                                                } else {
                                                    stopSearch = 0;
                                                }
                                                if (stopSearch != 0)
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // Only a press starts holding this surface. Drags or releases with
                                // no prior press leave it untouched.
                                touchAreas[base + 6] = 1;
                                break;
                            }
                        }
                        break;
                    }
                    switch (act) {
                        case 2: {
                            int yy = dy;
                            int xx = dx;
                            if (inUpdatePhase && keyEnabled) {
                                int sx = xx * 180 >> 16;
                                int sy = yy * 320 >> 16;

                                int dxDelta;
                                int dyDelta;
                                int py = sy;
                                int px = sx;

                                dxDelta = 0;
                                dyDelta = 0;
                                // Each axis moves only after it passes 14 pixels from the anchor.
                                // On the first such move, that delta is stored and subtracted
                                // later, so the dragged point does not jump. Example: anchor x 50,
                                // finger at 66 gives dragX 50; finger at 70 gives dragX 54.
                                if (!dragPending || Math.abs(px - dragAnchorX) > 14)
                                    dxDelta = px - dragAnchorX;
                                if (!dragPending || Math.abs(py - dragAnchorY) > 14)
                                    dyDelta = py - dragAnchorY;
                                if (dxDelta != 0 || dyDelta != 0) {
                                    if (dragPending) {
                                        dragPending = false;
                                        dragStartDx = dxDelta;
                                        dragStartDy = dyDelta;
                                        dragBaseX = dragAnchorX;
                                        dragBaseY = dragAnchorY;
                                    }
                                    int ddx = dxDelta - dragStartDx;
                                    int ddy = dyDelta - dragStartDy;
                                    dragX = dragBaseX + ddx;
                                    dragY = dragBaseY + ddy;
                                    dragging = true;
                                }

                                if (gameMode == 0 && mode == 0) {
                                    int ty = sy;
                                    int tx = sx;
                                    if (!pressIgnored) {
                                        int pdx = 0;
                                        int pdy = 0;
                                        // The scroll uses a smaller 8-pixel threshold. When it is
                                        // first crossed, the current slot is saved and locked, the
                                        // slot is set to -2, the view is paused, and the camera
                                        // start is recorded.
                                        if (!pressNotDragged || Math.abs(tx - pressX) > 8)
                                            pdx = tx - pressX;
                                        if (!pressNotDragged || Math.abs(ty - pressY) > 8)
                                            pdy = ty - pressY;
                                        if (pdx != 0 || pdy != 0) {
                                            if (pressNotDragged) {
                                                pressNotDragged = false;
                                                moveDx = pdx;
                                                moveDy = pdy;
                                                saveCameraFocus(true);
                                                cameraFocus = -2;
                                                setPaused(true);
                                                dragCameraX = cameraX;
                                                dragCameraY = cameraY;
                                            }
                                            int mx = pdx - moveDx;
                                            int my = pdy - moveDy;
                                            // The camera moves opposite to the finger, in 16.16.
                                            // Example: 10 more pixels to the right gives dragFocusX
                                            // = dragCameraX - 655360.
                                            dragFocusX = dragCameraX - (mx << 16);
                                            dragFocusY = dragCameraY - (my << 16);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 3:
                            if (touchAreas[base + 6] == 1) {
                                int yy = dy;
                                int xx = dx;

                                if (inUpdatePhase && keyEnabled) {
                                    int sx = xx * 180 >> 16;
                                    int sy = yy * 320 >> 16;

                                    int py = sy;
                                    int px = sx;

                                    // A release within 14 pixels of the anchor, before any drag
                                    // started, counts as a tap and records the drop point. Exactly
                                    // 14 pixels counts as neither a drag nor a tap.
                                    if (dragPending && Math.abs(px - dragAnchorX) < 14 && Math.abs(py - dragAnchorY) < 14) {
                                        dropX = px;
                                        dropY = py;
                                    }
                                    dragAnchorX = -1;
                                    dragAnchorY = -1;
                                    dragging = false;

                                    if (gameMode == 0 && mode == 0) {
                                        int ty = sy;
                                        int tx = sx;
                                        if (!pressIgnored) {
                                            // A pick happens only if the scroll never started
                                            // (pressNotDragged still true) and the release is within 8
                                            // pixels of the press. Both points are turned into
                                            // 16.16 world coordinates by adding the camera offset,
                                            // then boxed together.
                                            if (pressNotDragged && Math.abs(tx - pressX) < 8 && Math.abs(ty - pressY) < 8) {
                                                setOrigin(tx << 16, ty << 16, true);
                                                int ox = (tx << 16) + cameraX, oy = (ty << 16) + cameraY;
                                                int px0 = (pressX << 16) + cameraX, py0 = (pressY << 16) + cameraY;
                                                int ax0 = ox, ay0 = oy, bx0 = px0, by0 = py0;
                                                int minX = (ox < bx0 ? ax0 : bx0) >> 16;
                                                int minY = (oy < py0 ? ay0 : by0) >> 16;
                                                int spanX = Math.abs(ax0 - bx0) >> 16;
                                                int spanY = Math.abs(ay0 - by0) >> 16;
                                                int tapBoxW = spanX;
                                                int tapBoxTop = minY;
                                                int tapBoxLeft = minX;
                                                short[] drawOrderTab = drawOrder;
                                                short[] cardFlagTab = entityFlags;
                                                short[] spriteXs = entitySpriteX;
                                                short[] spriteYs = entitySpriteY;
                                                short[] orientTab = entityDrawFlags;
                                                short[] offsetTab = tapBoxOffsets;
                                                short[] halfSizeTab = tapBoxSizes;
                                                int hw = tapBoxW >> 1, hh = spanY >> 1;
                                                int cxCenter = tapBoxLeft + hw, cyCenter = tapBoxTop + hh;
                                                int orderPos = entityCount, firstUnitId = baseIndex;
                                                short found;
                                                // Search from the top of the draw list for an entity under the tap area
                                                while (true) {
                                                    if (--orderPos < 0) {
                                                        found = -1;
                                                        break;
                                                    }
                                                    short id;
                                                    // Skips empty slots, entities without bit 1 in
                                                    // entityFlags, entities with bit 16 in entityDrawFlags,
                                                    // and the entity at baseIndex itself.
                                                    if ((id = drawOrderTab[orderPos]) < 0
                                                            || (cardFlagTab[id] & 1) == 0
                                                            || (orientTab[id] & 16) != 0 || id == firstUnitId)
                                                        continue;
                                                    short entityX = spriteXs[id];
                                                    short entityY = spriteYs[id];
                                                    short packedOffset = offsetTab[id];
                                                    short packedHalfSize = halfSizeTab[id];
                                                    // tapBoxOffsets and tapBoxSizes each pack two signed
                                                    // bytes. The low byte of tapBoxOffsets is an x offset
                                                    // times 16 and its high byte a y offset times 8; the low
                                                    // byte of tapBoxSizes is a half width times 8 and its
                                                    // high byte a half height times 4. Example: 0x02FE gives
                                                    // gx = -32 and gy = 16.
                                                    int gx = (byte) packedOffset << 4;
                                                    int gy = (byte) (packedOffset >> 8 & 255) << 3;
                                                    int gw = (byte) packedHalfSize << 3;
                                                    int gh = (byte) (packedHalfSize >> 8 & 255) << 2;
                                                    // Ids at or above baseIndex whose unit is active get
                                                    // a box 16 pixels wider on each side.
                                                    if (id >= firstUnitId && isUnitWalking(id - firstUnitId)) {
                                                        gx -= 16;
                                                        gw += 16;
                                                    }
                                                    // Box overlap test: the tap box's centre and half
                                                    // size against the entity box centred at
                                                    // (sx+gx+gw-8, sy+gy+gh-4) with half size (gw, gh).
                                                    if (Math.abs(cxCenter - (entityX + gx + gw - 8)) < hw + gw
                                                            && Math.abs(cyCenter - (entityY + gy + gh - 4)) < hh + gh) {
                                                        found = id;
                                                        break;
                                                    }
                                                }
                                                // Becomes -1 when nothing is under the tap.
                                                // tapPending is set either way.
                                                pickedEntity = found;
                                                short pickB = found;
                                                tapPending = true;
                                                if (pickB != -1) {
                                                    getPickedIndex();
                                                }
                                            }
                                            // -1000 returns the press point to the same off-screen
                                            // value it starts with.
                                            resetLayout();
                                            pressX = -1000;
                                            pressY = -1000;
                                        }
                                    }
                                }
                                touchAreas[base + 6] = 0;
                                break;
                            }
                            break;
                    }
                    break;
                }
                case 3:
                    base = idx;
                    // A one-shot button: a press inside sends press and release at once. Drags and
                    // releases are ignored.
                    if (eventType == 1 && hitTest(fx, fy, base)) {
                        pressKey(touchAreas[base + 5]);
                        releaseKey(touchAreas[base + 5]);
                    }
                    break;
                case 4:
                    base = idx;
                    int act = eventType;
                    int cy = fy;
                    int cx = fx;

                    int mask = touchAreas[base] & 0xfffffff0;
                    boolean hit = hitTest(cx, cy, base);
                    int stateVal = touchAreas[base + 6];

                    int wasON;
                    int action;
                    if ((wasON = (stateVal != 0) ? 1 : 0) != 0 && act == 3) {
                        action = 3;
                    } else if (!hit && wasON != 0) {
                        action = 5;
                    } else if (hit) {
                        if (wasON != 0 && act == 2) {
                            action = 2;
                        } else if (wasON == 0 && act == 1) {
                            action = 1;
                        } else if (wasON == 0 && act == 2) {
                            action = 4;
                        } else {
                            action = 0;
                        }
                    } else {
                        action = 0;
                    }
                    // The upper bits hold one 4-bit command set per transition
                    int shift = action;
                    int bits;
                    if ((bits = mask >> (shift << 2) & 0xf) != 0) {
                        // Nibble bits are applied in order: 1 sets the state on, 2 sets it off, 4
                        // sends a press, 8 sends a release. If bits 1 and 2 are both set, the
                        // entry ends up off.
                        if ((bits & 1) > 0)
                            touchAreas[base + 6] = 1;
                        if ((bits & 2) > 0)
                            touchAreas[base + 6] = 0;
                        if ((bits & 4) > 0)
                            pressKey(touchAreas[base + 5]);
                        if ((bits & 8) > 0)
                            releaseKey(touchAreas[base + 5]);
                    }
                    break;
                default:
                    break;
            }
            if (touchAreasChanged)
                return;
        }
    }
    /**
     * Inclusive on all four edges. Coordinates and sizes are all 16.16 fractions of the screen.
     */
    private static boolean hitTest(int x, int y, int index) {
        int dx0 = x - touchAreas[index + 1];
        int dy0 = y - touchAreas[index + 2];
        if (dx0 >= 0 && dy0 >= 0 && dx0 <= touchAreas[index + 3] && dy0 <= touchAreas[index + 4])
            return true;
        return false;
    }
    /**
     * -1 selects the 180x320 back buffer. Any other index draws into images[imageCollection[index]],
     * with clip sizes taken from the same index. fillTriangle relies on these sizes.
     */
    private static void setRenderTarget(int index) {
        if (index == -1) {
            graphics = bufferGraphics;
            renderWidth = 180;
            renderHeight = 320;
            return;
        }
        short regionId = imageCollection[index];
        graphics = collectionImages[regionId].getGraphics();
        renderWidth = imageWidths[index];
        renderHeight = imageHeights[index];
    }
    private static void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }
    private static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }
    private static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }
    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Skips a triangle only when all three corners lie beyond the same edge. Partly visible
        // triangles are still drawn.
        if ((x1 < 0 && x2 < 0 && x3 < 0) || (y1 < 0 && y2 < 0 && y3 < 0)
                || (x1 > renderWidth && x2 > renderWidth && x3 > renderWidth)
                || (y1 > renderHeight && y2 > renderHeight && y3 > renderHeight))
            return;
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    private static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
    private static void resetClip() {
        graphics.setClip(0, 0, 180, 320);
    }
    private static boolean playSound(int soundId) {
        return playSoundLoaded(soundId, 1);
    }
    private static boolean playSoundLoaded(int soundId, int volume) {
        // All sounds are registered on the first play only, with soundsRegistered as the guard.
        if (!soundsRegistered) {
            SoundManager.register(1, "main_menu_music", 1);
            SoundManager.register(3, "male_0", 6);
            SoundManager.register(16, "male_1", 6);
            SoundManager.register(18, "male_2", 6);
            SoundManager.register(2, "female_0", 6);
            SoundManager.register(15, "female_1", 6);
            SoundManager.register(19, "female_2", 6);
            SoundManager.register(0, "ui_toggle", 6);
            SoundManager.register(8, "sfx_bad_stuff", 1);
            SoundManager.register(14, "sfx_bell", 1);
            SoundManager.register(23, "sfx_bubbly", 6);
            SoundManager.register(20, "sfx_complete_chapter", 1);
            SoundManager.register(10, "sfx_crafting", 1);
            SoundManager.register(12, "sfx_drama", 1);
            SoundManager.register(9, "sfx_fighting_cheer", 1);
            SoundManager.register(24, "sfx_horse_snort", 6);
            SoundManager.register(21, "sfx_horse_whinny", 6);
            SoundManager.register(5, "sfx_lose_minigame", 1);
            SoundManager.register(22, "sfx_metal_clash", 6);
            SoundManager.register(7, "sfx_quest_complete", 1);
            SoundManager.register(17, "sfx_romantic", 1);
            SoundManager.register(13, "sfx_seething", 1);
            SoundManager.register(11, "sfx_violin", 1);
            SoundManager.register(4, "sfx_win_minigame", 1);

            soundsRegistered = true;
        }
        return SoundManager.play(soundId, volume);
    }
    private static void stopMusic(int soundId) {
        SoundManager.stop(1);
    }
    public static void playRandomSound(int kind, int index) {
        int sound = -1;
        switch (kind) {
            case 0:
                sound = 8;
                break;
            case 1:
                sound = 17;
                break;
            case 2:
                sound = 7;
                break;
            case 3:
                sound = 6;
                break;
            case 4: {
                int length;
                if ((length = voiceSoundIds[index].length) > 0) {
                    // voiceSoundIds row 0 holds the ids registered as female_0..2 and row 1 those
                    // registered as male_0..2. Index must be 0 or 1.
                    sound = voiceSoundIds[index][nextRandomHigh() % length];
                }
                break;
            }
            default:
                break;
        }
        // Unknown kinds leave sound at -1 and play nothing.
        if (sound != -1) {
            playSoundLoaded(sound, 1);
        }
    }
    private static void resetCamera() {
        // Zeroes camera and scroll values and clears both the lock and the cameraMoving flag.
        viewShiftY = 0;
        viewShiftX = 0;
        dragFocusY = 0;
        dragFocusX = 0;
        cameraY = 0;
        cameraX = 0;
        cameraFocusLocked = false;
        cameraMoving = false;
    }
    private static void saveCameraFocus(boolean lockState) {
        // Saves the slot only when not locked. Passing false saves without locking, so a later
        // call can overwrite it.
        if (!cameraFocusLocked) {
            savedCameraFocus = cameraFocus;
            cameraFocusLocked = lockState;
        }
    }
    private static void restoreCameraFocus(boolean force) {
        // -8 means nothing is saved. Restoring clears the saved value, so a second call does
        // nothing. force restores even when locked and also unlocks.
        if ((!cameraFocusLocked || force) && savedCameraFocus != -8) {
            cameraFocus = savedCameraFocus;
            savedCameraFocus = -8;
            if (force)
                cameraFocusLocked = false;
        }
    }
    public static void setCameraFocus(int value) {
        cameraFocus = (short) value;
    }
    public static void initViewPosition(int x, int y) {
        projectToScreen(x, y);
        // 5898240 is 90 << 16 and 10485760 is 160 << 16, half of 180 and 320, so the camera
        // centres on the cursor.
        cameraX = (pixelPosX << 16) - 5898240;
        cameraY = (pixelPosY << 16) - 10485760;
    }
    public static final boolean isCameraMoving() {
        return cameraMoving;
    }
    private static void resetPointer() {
        inputDy = 0;
        inputDx = 0;
        pickedEntity = -1;
        tapsPaused = false;
        dirty = false;
        pathIndex = 0;
    }
    private static int getPickedIndex() {
        short first = pickedEntity;
        return first;
    }
    public static final short getSelection() {
        return pickedEntity;
    }
    public static void setPaused(boolean pausedValue) {
        tapsPaused = pausedValue;
        // Unpausing also clears the pointer state, including the selection, which becomes -1.
        if (!pausedValue)
            resetPointer();
    }
    public static final boolean isTapsPaused() {
        return tapsPaused;
    }
    private static GameObject getText(int index) {
        // Negative indices map to dynamicTexts[index + 50], so only -50..-21 fit its 30 entries.
        if (index < 0)
            return dynamicTexts[index - -50];
        // Cycles textRingIndex over 0..24 before use, so the first call uses entry 1 and an entry
        // comes back every 25 calls. textRing needs at least 25 entries.
        if (++textRingIndex >= 25)
            textRingIndex = 0;
        return TextRenderer.load(index, textRing[textRingIndex]);
    }
    private static void initLabels() {
        // loadingLabels needs at least four entries: the label with zero to three dots.
        GameObject label = TextRenderer.get(172);
        loadingLabels[0] = label;
        loadingLabels[1] = TextRenderer.append(label, ".");
        loadingLabels[2] = TextRenderer.append(label, "..");
        loadingLabels[3] = TextRenderer.append(label, "...");
    }
    private static void pickLoadingTip() {
        int length = loadingTipIds.length;
        int tries = 8;
        int idx;
        // Retry a few times to avoid picking the same entry twice in a row
        do {
            idx = nextRandomHigh() % length;
        } while ((loadingTipId = loadingTipIds[idx]) == lastTipId && tries-- > 0);
        lastTipId = loadingTipId;
    }
    public static void endGame() {
        setActiveTable(2);
        SoundManager.stopAll();
    }
    private static void setInputEnabled(boolean enabled) {
        inUpdatePhase = enabled;
    }
    private static void reloadLabels() {
        initLabels();
    }
    private static short packCoords(int x, int y) {
        // The x offset goes in the high byte and the y offset in the low byte. Example: offsets 3
        // and 5 give 0x0305 = 773. The y offset must be 0..255; a negative one sets every upper
        // bit through the OR.
        return (short) ((x - mapOriginX) << 8 | (y - mapOriginY));
    }

	// A* search on the tile grid; nodes are packed as (x << 8 | y). The path is written to pathBuffer
	// as (x, y) byte pairs from start to goal, and its length in bytes is returned, or -1 if none.
	public static int findPath(int startX, int startY, int goalX, int goalY, byte heading, boolean useHeading) {
		int goalTile = tileAt(goalX, goalY);
		if (goalTile == 3) return -1;
		// Every call starts with an empty open list and no slots. Clearing the cell-to-slot map is
		// what drops all per-node costs, scores and parents from the previous search.
		openCount = 0;
		nodeCount = 0;
		short[] indexMap = nodeSlots;
		int slot = indexMap.length - 1;
		for (; slot >= 0; slot--) indexMap[slot] = -1;
		short startNode = packCoords(startX, startY);
		pathStart = startNode;
		short targetNode = packCoords(goalX, goalY);
		goalNode = targetNode;
		// The goal is kept in local coordinates because heuristic() compares it with packed nodes,
		// which are local.
		goalDx = goalX - mapOriginX;
		goalDy = goalY - mapOriginY;
		pushOpen(startNode);
		setCost(startNode, (short) 0);
		setScore(startNode, heuristic(startNode));
		// 30920 is a parent that no packed node here produces. Path rebuilding stops when it
		// reaches this value, so the start node's pair is written last.
		setParent(startNode, (short) 30920);
		// Without a heading, neighbours are tried starting from this direction. Order only matters
		// for ties, since the pick below keeps the first of equal scores.
		byte direction = directionTo(startX, startY, goalX, goalY);
		while (openCount > 0) {
			short bestScore = Short.MAX_VALUE;
			int bestIndex = -1;
			int i = 0;
			for (; i < openCount; i++) {
				short candidate = openList[i];
				int candidateIndex = nodeIndex(candidate);
				short score;
				// Strict < keeps the earliest-pushed node among equal scores.
				if ((score = nodeScores[candidateIndex]) < bestScore) {
					bestScore = score;
					bestIndex = i;
				}
			}
			short current = openList[bestIndex];
			if (current == goalNode) {
				byte[] path = pathBuffer;
				short length = 0;
				short node = goalNode;
				while (node != 30920) {
					path[length] = (byte) (node >> 8);
					path[length + 1] = (byte) node;
					length += 2;
					int nodeSlot = nodeIndex(node);
					node = nodeParents[nodeSlot];
				}
				// The pairs are reversed in place so the path runs start to goal. For length 6
				// (three nodes), k takes 0 and 2. Pair 0 swaps with pair 2, and pair 1 swaps with
				// itself.
				int half = length >> 1;
				int k = 0;
				for (; k < half; k += 2) {
					byte savedX = path[k];
					byte savedY = path[k + 1];
					path[k] = path[length - 2 - k];
					path[k + 1] = path[length - 1 - k];
					path[length - 2 - k] = savedX;
					path[length - 1 - k] = savedY;
				}
				return length;
			}
			// Removing the node shifts the later entries down, so the open list keeps its push
			// order.
			short removed = current;
			int j = 0;
			while (j < openCount) {
				if (openList[j] == removed) {
					for (int k = j; k < openCount - 1; k++) openList[k] = openList[k + 1];
					openCount--;
					break;
				}
				j++;
			}
			// Index is x + nodeGridWidth * y, the same one nodeIndex() uses. A cell with a slot counts
			// as reached.
			int closedIndex = (current >> 8) + nodeGridWidth * (current & 255);
			if (nodeSlots[closedIndex] == -1) {
				nodeSlots[closedIndex] = nodeCount;
				nodeCount++;
			}
			int currentX = current >> 8;
			int currentY = current & 255;
			for (int dir = 0; dir < 4; dir++) {
				int side;
				if (!useHeading) {
					side = dir + direction;
				} else {
					side = dir + heading;
					if (dir == 2) continue;
				}
				if (side >= 4) side -= 4;
				int nextX = currentX + dirDx[side];
				int nextY = currentY + dirDy[side];
				byte tile = 3;
				// Neighbour bounds use the local grid, mapWidth by mapHeight. Anything outside
				// counts as blocked (3).
				if (nextX >= 0 && nextY >= 0 && nextX < mapWidth && nextY < mapHeight) {
					tile = tileGrid[mapWidth * nextY + nextX];
				}
				if (tile == 3) continue;
				// The search fails once 600 node slots have been handed out, which caps the work
				// per call.
				if (nodeCount >= 600) return -1;
				short next = (short) (nextX << 8 | nextY);
				int nextIndex = (next >> 8) + nodeGridWidth * (next & 255);
				// Any cell that already owns a slot has been reached before, so it is not pushed
				// again.
				if (nodeSlots[nextIndex] != -1) continue;
				boolean inOpen = false;
				int k = 0;
				for (; k < openCount; k++) {
					if (openList[k] == next) {
						inOpen = true;
						break;
					}
				}
				if (inOpen) {
					int cost = getCost(current) + stepCost(tile);
					if (cost > getCost(next)) {
						setParent(next, current);
						setCost(next, (short) cost);
						setScore(next, (short) (cost + heuristic(next)));
					}
					continue;
				}
				setParent(next, current);
				short cost = (short) (getCost(current) + stepCost(tile));
				short estimate = heuristic(next);
				setCost(next, cost);
				setScore(next, (short) (cost + estimate));
				pushOpen(next);
			}
			useHeading = false;
		}
		return -1;
	}
	private static boolean isWalkable(int x, int y) {
		int tile = tileAt(x, y);
		if (tile != 3) return true;
		return false;
	}
	// Maps a packed node to its slot in the search tables, allocating a new slot on first use
	private static int nodeIndex(short node) {
		int cell = (node >> 8) + nodeGridWidth * (node & 255);
		short index = nodeSlots[cell];
		if (index == -1) {
			nodeSlots[cell] = nodeCount;
			index = nodeCount;
			nodeCount++;
		}
		return index;
	}
	// Tile type at a map position; 3 (blocked) outside the grid
	private static int tileAt(int x, int y) {
		int localX = x - mapOriginX;
		int localY = y - mapOriginY;
		byte tile = 3;
		if (localX >= 0 && localY >= 0 && localX < mapWidth && localY < mapHeight) {
			tile = tileGrid[mapWidth * localY + localX];
		}
		return tile;
	}
	private static void pushOpen(short node) {
		openList[openCount] = node;
		openCount++;
	}
	/**
	 * Tile 0 costs 10, tile 1 costs 8 and any other walkable tile costs 12. Tile 3 never gets
	 * here.
	 */
	private static short stepCost(int tile) {
		if (tile == 0) return 10;
		if (tile == 1) return 8;
		return 12;
	}
	// Manhattan distance to the goal, scaled
	private static short heuristic(short node) {
		int dx = goalDx - (node >> 8);
		int dy = goalDy - (node & 255);
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		return (short) ((dx + dy) * 15);
	}
	private static void setParent(short node, short parent) {
		int index = nodeIndex(node);
		nodeParents[index] = parent;
	}
	private static void setScore(short node, short score) {
		int index = nodeIndex(node);
		nodeScores[index] = score;
	}
	private static void setCost(short node, short cost) {
		int index = nodeIndex(node);
		nodeCosts[index] = cost;
	}
	private static short getCost(short node) {
		int index = nodeIndex(node);
		return nodeCosts[index];
	}
	// Marks a tile as blocked, remembering its old value for restoreTiles()
	public static void blockTile(int x, int y) {
		int localX = x - mapOriginX;
		int localY = y - mapOriginY;
		int entry = blockedCount << 1;
		int cell = mapWidth * localY + localX;
		short oldTile = (short) tileGrid[cell];
		blockedTiles[entry] = (short) cell;
		blockedTiles[entry + 1] = oldTile;
		tileGrid[cell] = 3;
		blockedCount++;
	}
	public static void blockRow(int x1, int x2, int y, int skip1, int skip2) {
		short[] saved = blockedTiles;
		byte[] grid = tileGrid;
		int fromX = x1 - mapOriginX;
		int toX = x2 - mapOriginX;
		int localY = y - mapOriginY;
		int skipA = skip1 - mapOriginX;
		int skipB = skip2 - mapOriginX;
		// Endpoints may come in either order and both are included: x1 = 5, x2 = 2 covers four
		// cells. skipA and skipB are compared with the step counter k.
		if (fromX > toX) {
			int swap = fromX;
			fromX = toX;
			toX = swap;
		}
		int entry = blockedCount << 1;
		int rowStart = mapWidth * localY + fromX;
		int count = toX - fromX + 1;
		int k = 0;
		for (; k < count; k++) {
			if (k != skipA && k != skipB) {
				int cell = rowStart + k;
				saved[entry] = (short) cell;
				saved[entry + 1] = (short) grid[cell];
				grid[cell] = 3;
				blockedCount++;
				entry += 2;
			}
		}
	}
	public static void blockColumn(int y1, int y2, int x, int skip1, int skip2) {
		short[] saved = blockedTiles;
		byte[] grid = tileGrid;
		int localX = x - mapOriginX;
		int fromY = y1 - mapOriginY;
		int toY = y2 - mapOriginY;
		int skipA = skip1 - mapOriginY;
		int skipB = skip2 - mapOriginY;
		if (fromY > toY) {
			int swap = fromY;
			fromY = toY;
			toY = swap;
		}
		int entry = blockedCount << 1;
		int cell = mapWidth * fromY + localX;
		int count = toY - fromY + 1;
		int k = 0;
		for (; k < count; k++) {
			// A skipped step still moves cell down one row, so later cells stay aligned.
			if (k == skipA || k == skipB) cell += mapWidth;
			else {
				int current = cell;
				saved[entry] = (short) current;
				saved[entry + 1] = (short) grid[current];
				grid[current] = 3;
				blockedCount++;
				entry += 2;
				cell += mapWidth;
			}
		}
	}
	public static void blockRect(int x1, int y1, int x2, int y2) {
		short[] saved = blockedTiles;
		byte[] grid = tileGrid;
		int fromX = x1 - mapOriginX;
		int toX = x2 - mapOriginX;
		int fromY = y1 - mapOriginY;
		int toY = y2 - mapOriginY;
		// Both axes are normalised, so any two opposite corners give the same inclusive rectangle.
		if (fromX > toX) {
			int swap = fromX;
			fromX = toX;
			toX = swap;
		}
		if (fromY > toY) {
			int swap = fromY;
			fromY = toY;
			toY = swap;
		}
		int entry = blockedCount << 1;
		int rowStart = mapWidth * fromY + fromX;
		int rows = toY - fromY + 1;
		int columns = toX - fromX + 1;
		int row = 0;
		while (row < rows) {
			int column = 0;
			while (column < columns) {
				int cell = rowStart + column;
				saved[entry] = (short) cell;
				saved[entry + 1] = (short) grid[cell];
				grid[cell] = 3;
				blockedCount++;
				entry += 2;
				column++;
			}
			rowStart += mapWidth;
			row++;
		}
	}
	// Puts back every tile changed by the block methods, newest first
	public static void restoreTiles() {
		if (blockedCount == 0) return;
		short[] saved = blockedTiles;
		byte[] grid = tileGrid;
		for (int k = blockedCount; --k >= 0; ) {
			int entry = k << 1;
			grid[saved[entry]] = (byte) saved[entry + 1];
		}
		blockedCount = 0;
	}
	private static void saveSlot() {
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column <= 20; column++) savedCardStats[row * 21 + column] = relationStats[row][column];
		}
		for (int k = 0; k < 3; k++) savedColors[k] = unitNeeds[0][k];
		int total = 0;
		// All 30 chosenExits rows are flattened one after another, so every row must be non-null.
		for (int level = 0; level < 30; level++) {
			for (int k = 0; k < chosenExits[level].length; k++) total++;
		}
		savedExits = new byte[total];
		fillBytes(savedExits, (byte) -1);
		int index = 0;
		for (int level = 0; level < 30; level++) {
			for (int k = 0; k < chosenExits[level].length; k++) savedExits[index++] = chosenExits[level][k];
		}
		// savedRuleActive is refreshed only when both the stage and the level are set. Otherwise whatever
		// savedRuleActive already holds is written, or a zero count if it is null.
		if (currentRoute != -1 && currentStep != -1) {
			savedRuleActive = new boolean[ruleActive[currentRoute][currentStep].length];
			for (int k = 0; k < savedRuleActive.length; k++) savedRuleActive[k] = ruleActive[currentRoute][currentStep][k];
		}
		int slot = currentSaveSlot;
		// 80 is the fixed part: eight ints (32 bytes), two shorts (4), four bytes (4), plus ten
		// 4-byte array counts (40).
		int size = 80;
		if (playerOutfit != null) size += playerOutfit.length;
		if (playerAttrs != null) size += playerAttrs.length;
		if (savedExits != null) size += savedExits.length;
		if (statusFlags != null) size += statusFlags.length;
		if (listedPersons != null) size += listedPersons.length;
		if (savedRuleActive != null) size += savedRuleActive.length;
		if (savedColors != null) size += savedColors.length << 1;
		if (savedCardStats != null) size += savedCardStats.length << 1;
		if (opposedLevels != null) size += opposedLevels.length << 2;
		if (attr3Levels != null) size += attr3Levels.length << 2;
		byte[] data = new byte[size];
		int pos = 0;
		// All multi-byte values are little-endian, lowest byte first. The field order and widths
		// here define the layout of the stored record.
		data[pos++] = (byte) playerMoney;
		data[pos++] = (byte) (playerMoney >> 8);
		data[pos++] = (byte) (playerMoney >> 16);
		data[pos++] = (byte) (playerMoney >>> 24);
		data[pos++] = (byte) statusFlagCount;
		data[pos++] = (byte) (statusFlagCount >> 8);
		data[pos++] = (byte) (statusFlagCount >> 16);
		data[pos++] = (byte) (statusFlagCount >>> 24);
		data[pos++] = (byte) needTimer;
		data[pos++] = (byte) (needTimer >> 8);
		data[pos++] = (byte) (needTimer >> 16);
		data[pos++] = (byte) (needTimer >>> 24);
		data[pos++] = (byte) currentRoute;
		data[pos++] = (byte) (currentRoute >> 8);
		data[pos++] = (byte) (currentRoute >> 16);
		data[pos++] = (byte) (currentRoute >>> 24);
		data[pos++] = (byte) lastDoneRoute;
		data[pos++] = (byte) (lastDoneRoute >> 8);
		data[pos++] = (byte) (lastDoneRoute >> 16);
		data[pos++] = (byte) (lastDoneRoute >>> 24);
		data[pos++] = (byte) currentStep;
		data[pos++] = (byte) (currentStep >> 8);
		data[pos++] = (byte) (currentStep >> 16);
		data[pos++] = (byte) (currentStep >>> 24);
		data[pos++] = (byte) doneRoutes;
		data[pos++] = (byte) (doneRoutes >> 8);
		data[pos++] = (byte) (doneRoutes >> 16);
		data[pos++] = (byte) (doneRoutes >>> 24);
		data[pos++] = (byte) shownHints;
		data[pos++] = (byte) (shownHints >> 8);
		data[pos++] = (byte) (shownHints >> 16);
		data[pos++] = (byte) (shownHints >>> 24);
		data[pos++] = (byte) openZones;
		data[pos++] = (byte) (openZones >> 8);
		data[pos++] = (byte) startedStageBits;
		data[pos++] = (byte) (startedStageBits >> 8);
		data[pos++] = companionUnit;
		data[pos++] = stayingUnit;
		data[pos++] = stayingUnitZone;
		data[pos++] = levelIndex;
		int settingsCount = 0;
		if (playerOutfit == null) settingsCount = 0;
		else settingsCount = playerOutfit.length;
		data[pos++] = (byte) settingsCount;
		data[pos++] = (byte) (settingsCount >> 8);
		data[pos++] = (byte) (settingsCount >> 16);
		data[pos++] = (byte) (settingsCount >>> 24);
		for (int k = 0; k < settingsCount; k++) data[pos++] = playerOutfit[k];
		int flagCount = 0;
		if (playerAttrs == null) flagCount = 0;
		else flagCount = playerAttrs.length;
		data[pos++] = (byte) flagCount;
		data[pos++] = (byte) (flagCount >> 8);
		data[pos++] = (byte) (flagCount >> 16);
		data[pos++] = (byte) (flagCount >>> 24);
		for (int k = 0; k < flagCount; k++) data[pos++] = playerAttrs[k];
		int mapByteCount = 0;
		if (savedExits == null) mapByteCount = 0;
		else mapByteCount = savedExits.length;
		data[pos++] = (byte) mapByteCount;
		data[pos++] = (byte) (mapByteCount >> 8);
		data[pos++] = (byte) (mapByteCount >> 16);
		data[pos++] = (byte) (mapByteCount >>> 24);
		for (int k = 0; k < mapByteCount; k++) data[pos++] = savedExits[k];
		int firstFlagCount = 0;
		if (statusFlags == null) firstFlagCount = 0;
		else firstFlagCount = statusFlags.length;
		data[pos++] = (byte) firstFlagCount;
		data[pos++] = (byte) (firstFlagCount >> 8);
		data[pos++] = (byte) (firstFlagCount >> 16);
		data[pos++] = (byte) (firstFlagCount >>> 24);
		for (int k = 0; k < firstFlagCount; k++) data[pos++] = (byte) (statusFlags[k] ? 1 : 0);
		int secondFlagCount = 0;
		if (listedPersons == null) secondFlagCount = 0;
		else secondFlagCount = listedPersons.length;
		data[pos++] = (byte) secondFlagCount;
		data[pos++] = (byte) (secondFlagCount >> 8);
		data[pos++] = (byte) (secondFlagCount >> 16);
		data[pos++] = (byte) (secondFlagCount >>> 24);
		for (int k = 0; k < secondFlagCount; k++) data[pos++] = (byte) (listedPersons[k] ? 1 : 0);
		int hitCount = 0;
		if (savedRuleActive == null) hitCount = 0;
		else hitCount = savedRuleActive.length;
		data[pos++] = (byte) hitCount;
		data[pos++] = (byte) (hitCount >> 8);
		data[pos++] = (byte) (hitCount >> 16);
		data[pos++] = (byte) (hitCount >>> 24);
		for (int k = 0; k < hitCount; k++) data[pos++] = (byte) (savedRuleActive[k] ? 1 : 0);
		int initialCount = 0;
		if (savedColors == null) initialCount = 0;
		else initialCount = savedColors.length;
		data[pos++] = (byte) initialCount;
		data[pos++] = (byte) (initialCount >> 8);
		data[pos++] = (byte) (initialCount >> 16);
		data[pos++] = (byte) (initialCount >>> 24);
		for (int k = 0; k < initialCount; k++) {
			data[pos++] = (byte) savedColors[k];
			data[pos++] = (byte) (savedColors[k] >> 8);
		}
		int statCount = 0;
		if (savedCardStats == null) statCount = 0;
		else statCount = savedCardStats.length;
		data[pos++] = (byte) statCount;
		data[pos++] = (byte) (statCount >> 8);
		data[pos++] = (byte) (statCount >> 16);
		data[pos++] = (byte) (statCount >>> 24);
		for (int k = 0; k < statCount; k++) {
			data[pos++] = (byte) savedCardStats[k];
			data[pos++] = (byte) (savedCardStats[k] >> 8);
		}
		int intCount = 0;
		if (opposedLevels == null) intCount = 0;
		else intCount = opposedLevels.length;
		data[pos++] = (byte) intCount;
		data[pos++] = (byte) (intCount >> 8);
		data[pos++] = (byte) (intCount >> 16);
		data[pos++] = (byte) (intCount >>> 24);
		for (int k = 0; k < intCount; k++) {
			data[pos++] = (byte) opposedLevels[k];
			data[pos++] = (byte) (opposedLevels[k] >> 8);
			data[pos++] = (byte) (opposedLevels[k] >> 16);
			data[pos++] = (byte) (opposedLevels[k] >>> 24);
		}
		int slotCount = 0;
		if (attr3Levels == null) slotCount = 0;
		else slotCount = attr3Levels.length;
		data[pos++] = (byte) slotCount;
		data[pos++] = (byte) (slotCount >> 8);
		data[pos++] = (byte) (slotCount >> 16);
		data[pos++] = (byte) (slotCount >>> 24);
		for (int k = 0; k < slotCount; k++) {
			data[pos++] = (byte) attr3Levels[k];
			data[pos++] = (byte) (attr3Levels[k] >> 8);
			data[pos++] = (byte) (attr3Levels[k] >> 16);
			data[pos++] = (byte) (attr3Levels[k] >>> 24);
		}
		// Each slot has its own record, named PMDATA followed by the slot number.
		writeRecord(data, new StringBuffer().append("PMDATA").append(slot).toString());
		slotUsed[currentSaveSlot] = true;
		// Per-slot summaries live in flat arrays: 10 bytes of playerOutfit, 6 of playerAttrs and 8
		// sprite values per slot. This needs playerOutfit.length >= 10, playerAttrs.length >= 6 and
		// at most 8 values in playerName.
		int from = currentSaveSlot * 10;
		int to = from + 10;
		int source = 0;
		for (int k = from; k < to; k++) {
			slotBoardSettings[k] = playerOutfit[source];
			source++;
		}
		from = currentSaveSlot * 6;
		to = from + 6;
		source = 0;
		for (int k = from; k < to; k++) {
			slotFlagBytes[k] = playerAttrs[source];
			source++;
		}
		from = currentSaveSlot << 3;
		to = from + 8;
		// Unused sprite entries stay -1 when playerName holds fewer than 8 values.
		for (int k = from; k < to; k++) {
			slotNameChars[k] = -1;
		}
		source = 0;
		for (int k = from; k < from + playerName.size(); k++) {
			slotNameChars[k] = TextRenderer.getChar(playerName, source);
			source++;
		}
		saveSettings();
	}
	private static void resetLevel() {
		shownHints = 4194304;
		openZones = 24;
		initGameData();
		resetSprites();
		loadRoutes();
		resetState();
		resetHud();
	}
	private static void resetGame() {
		freeWillOn = true;
		savePromptOn = true;
		languageIndex = -1;
		resetLevel();
		for (int k = 0; k < 3; k++) slotUsed[k] = false;
		saveSettings();
	}
	private static boolean isSlotUsed(int slot) {
		return slotUsed[slot];
	}
	private static boolean noSlotsUsed() {
		for (int k = 0; k < 3; k++) {
			if (slotUsed[k]) return false;
		}
		return true;
	}
	private static void setZone(int stage) {
		// ambientPlayed is cleared only when the stage actually changes. Setting the same stage again
		// leaves it as it is.
		if (stage != levelIndex) ambientPlayed = false;
		levelIndex = (byte) stage;
	}
	/**
	 * Tests one bit of openZones. With the default 24, only bits 3 and 4 report true.
	 */
	public static final boolean hasFlag(int bit) {
		if ((openZones & 1 << bit) != 0) return true;
		return false;
	}

	/**
	 * Bit hintIndex of shownHints, so hintIndex must stay below 26, the table length. Hints 0 and
	 * 1 count as one, so showing either marks both.
	 */
	public static void showHintOnce(int hintIndex, int commandType, int delayMs) {
		if ((shownHints & 1 << hintIndex) != 0)
			return;
		enqueueCommand(commandType, hintTitles[hintIndex], hintTexts[hintIndex], delayMs);
		shownHints |= 1 << hintIndex;
		if (hintIndex == 0 || hintIndex == 1) {
			shownHints |= 1;
			shownHints |= 2;
		}
	}
	public static boolean isHintShown(int hintIndex) {
		if ((shownHints & 1 << hintIndex) != 0)
			return true;
		else
			return false;
	}
	private static void markHintShown(int hintIndex) {
		shownHints |= 1 << hintIndex;
	}
	private static void clearHint(int hintIndex) {
		shownHints &= ~(1 << hintIndex);
	}
	/**
	 * 0x18 is the starting cap and maps to 0, and 0x3f maps to 1. Every other cap, including 127
	 * and -1, maps to 2.
	 */
	private static int getTier() {
		switch (openZones) {
		case 0x18:
			return 0;

		case 0x3f:
			return 1;
		}
		return 2;
	}
	private static void loadRoutes() {
		collectGarbage();
		routeGivers = new short[30];
		routeStartEvents = new short[30];
		routeStepCounts = new byte[30];
		routeActions = new short[30];
		routeExtras = new short[30];
		routePoints = new short[30][];
		routeRequiredMask = new int[30];
		routeFlags = new int[30];
		stepPoints = new short[30][][];
		stepRuleCounts = new byte[30][];
		stepExitCounts = new byte[30][];
		ruleActive = new boolean[30][][];
		ruleTypes = new byte[30][][];
		ruleParams = new short[30][][][];
		ruleEvents = new short[30][][];
		exitEvents = new short[30][][];
		exitFinal = new boolean[30][][];
		exitPoints = new short[30][][][];
		stepExtras = new byte[30][][];

		// all values in the table are big-endian, 16 bits unless noted
		byte[] dados = loadFileById( (short) 0x6b0d );
		// Read cursor into the table. Every field advances it, so the read order must match the
		// file exactly. Example: the bytes 0x01 0x2C read as 300.
		int i = 0;

		for( int e = 0; e < 30; e++ ) {
            routeGivers[e] = (short)( (dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff) );
            i += 2;
            
            routeStartEvents[e] = (short)( (dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff) );
            i += 2;
            
            // numero de passos da rota
            byte steps = routeStepCounts[e] = (byte) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            routeActions[e] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            short pointCount = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            routeExtras[e] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            // Lists hold count + 1 entries, so a count of 0 still reads one value. Example:
            // pointCount 2 reads 3 shorts, which is 6 bytes.
            routePoints[e] = new short[ pointCount + 1 ];
            for( int g = 0; g < pointCount + 1; g++ ) {
	            routePoints[e][g] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
	            i += 2;
            }
            
            // 32-bit masks
            routeRequiredMask[e] = dados[i] << 24 & ~0xffffff | dados[i+1] << 16 & 0xff0000 | dados[i+2] << 8 & 0xff00
            		| dados[i+3] & 0xff;
            i += 4;
            routeFlags[e] = dados[i] << 24 & ~0xffffff | dados[i+1] << 16 & 0xff0000 | dados[i+2] << 8 & 0xff00
            		| dados[i+3] & 0xff;
            i += 4;
            
            stepPoints[e] = new short[ steps ][];
            stepRuleCounts[e] = new byte[ steps ];
            stepExitCounts[e] = new byte[ steps ];
            ruleActive[e] = new boolean[ steps ][];
            ruleTypes[e] = new byte[ steps ][];
            ruleParams[e] = new short[ steps ][][];
            ruleEvents[e] = new short[ steps ][];
            exitEvents[e] = new short[ steps ][];
            exitFinal[e] = new boolean[ steps ][];
            exitPoints[e] = new short[ steps ][][];
            stepExtras[e] = new byte[ steps ][];
            
            for( int f = 0; f < steps; f++ ) {
	            short stepPointCount = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
	            i += 2;
	            stepPoints[e][f] = new short[ stepPointCount + 1 ];
	            for( int g = 0; g < stepPointCount + 1; g++ ) {
		            stepPoints[e][f][g] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
	            }
	            
	            // regras do passo
	            byte rules = stepRuleCounts[e][f] = (byte) (dados[i] << 8 & 0xff00 | dados[i+1] & 0xff);
	            i += 2;
	            
	            ruleActive[e][f] = new boolean[ rules ];
	            ruleTypes[e][f] = new byte[ rules ];
	            ruleParams[e][f] = new short[ rules ][];
	            ruleEvents[e][f] = new short[ rules ];
	            
	            for( int h = 0; h < rules; h++ ) {	            	
		            ruleActive[e][f][h] = (byte) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)) > 0;
		            i += 2;
		            
		            byte type = ruleTypes[e][f][h] = (byte) ( (dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
		            
					// Type 0 carries 4 params and types 1 and 2 carry 3. Any other type has no
					// params and its ruleParams entry stays null. The rule event word follows in
					// every case.
					switch( type ) {
						case 0:
							ruleParams[e][f][h] = new short[4];
							for( int k = 0; k < 4; k++ ) {
								ruleParams[e][f][h][k] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
								i += 2;
							}
							break;

						case 1:
							ruleParams[e][f][h] = new short[3];
							for( int k = 0; k < 3; k++ ) {
								ruleParams[e][f][h][k] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
								i += 2;
							}
							break;

						case 2:
							ruleParams[e][f][h] = new short[3];
							for( int k = 0; k < 3; k++ ) {
								ruleParams[e][f][h][k] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
								i += 2;
							}
							break;

						default:
							break;
					}

					// evento da regra
					ruleEvents[e][f][h] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
					i += 2;
	            }
	            
	            // saidas do passo (8 bits, low byte only)
	            byte exits = stepExitCounts[e][f] = dados[i+1];
	            i += 2;
	            
	            exitEvents[e][f] = new short[ exits ];
	            exitFinal[e][f] = new boolean[ exits ];
	            exitPoints[e][f] = new short[ exits ][];
	            
	            for( int h = 0; h < exits; h++ ) {
		            // evento
		            exitEvents[e][f][h] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
		            
		            // 1 encerra a rota nesta saida
		            short finalFlag = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            exitFinal[e][f][h] = finalFlag == 1;
		            i += 2;
		            
		            short exitPointCount = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
		            exitPoints[e][f][h] = new short[ exitPointCount + 1 ];
		            
		            for( int g = 0; g < exitPointCount + 1; g++ ) {
			            exitPoints[e][f][h][g] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
			            i += 2;
		            }
	            }
	            
	            byte stepExtraCount = (byte) (dados[i] << 8 & 0xff00 | dados[i+1] & 0xff);
	            i += 2;
	            
	            // A count of 0 or less stores null, so readers must check for it.
	            if( stepExtraCount > 0 ) {
	            	stepExtras[e][f] = new byte[stepExtraCount];
	            	for( int h = 0; h < stepExtraCount; h++ ) {
	            		 stepExtras[e][f][h] = (byte) (dados[i] << 8 & 0xff00 | dados[i+1] & 0xff);
	            		 i += 2;
	            	}
	            }else{
	            	stepExtras[e][f] = null;
	            }
            }
        }
        
		routeMarkerAnim = ImageSet.create( (short) -24285 );
		routeMarkerAnim.stop();
		stepMarkerAnim = ImageSet.create( (short) 14277 );
		stepMarkerAnim.stop();
		currentRoute = -1;
		lastDoneRoute = -1;
		currentStep = -1;
		doneRoutes = 0;
		// The list is allocated once and reused across loads. -1 marks an empty slot and ends the
		// list.
		if (readyRoutes == null) {
			readyRoutes = new byte[15];
		}
		fillBytes(readyRoutes, -1);
		// -1 means no exit has been chosen for that step. chooseExit can also write -2 after a
		// final exit.
		chosenExits = new byte[30][];
		for (int k2 = 0; k2 < chosenExits.length; k2++) {
			chosenExits[k2] = new byte[ routeStepCounts[k2] ];
			for (int i3 = 0; i3 < chosenExits[k2].length; i3++) {
				chosenExits[k2][i3] = -1;
			}
		}
	}
	/**
	 * Ignored while no route is active or when flags is 12. Every active rule of this kind that
	 * matches fires its event, unless the event is -1.
	 */
	public static void onTrigger(int kind, int key, int flags, int f1, int f2) {

		if (currentRoute == -1 || flags == 12)
			return;
		for (int j = 0, l = ruleActive[currentRoute][currentStep].length; j < l; j++) {

			// pula regras inativas e avalia somente as do tipo atual
			if (!ruleActive[currentRoute][currentStep][j] || ruleTypes[currentRoute][currentStep][j] != kind)
				continue;

			// flag
			boolean accept = false;

			// pego os requisitos
			short[] req = ruleParams[currentRoute][currentStep][j];
			short evt = ruleEvents[currentRoute][currentStep][j];

			// analiza o tipo se aplica
			switch (kind) {

				case 0:
					accept = (req[1] ==
							key) && (req[0] == flags);
					break;

				// Conditions 1 and 4 also compare f2, and a req[2] of 0 accepts any f2.
				case 1:
					if (req[0] == 4 || req[0] == 1) {
						accept = (req[0] == flags) && (req[1] == f1) &&
								(req[2] == f2 || req[2] == 0);
					} else {
						// comportamento padrao
						accept = (req[0] == flags) && (req[1] == f1);
					}
					break;

				// Type 2 accepts any flags value of at least req[2].
				case 2:
					{
						accept = (req[1] ==
								key) && (req[2] <= flags);
						break;
					}

			}

			// redireciona a chamada
			if (evt != -1 && accept) {
				eventHandler.handle(evt);
			}

		}
	}
	/**
	 * Looks for a ready route on tile targetId, scanning until the first -1 entry. The step 0
	 * markers are placed before the start event runs. collectReadyEvents then empties the ready
	 * list, because a route is now active.
	 */
	public static boolean startRoute(int targetId) {

		boolean dialog = false;
		playVibration(4);

		// procura a rota para iniciar
		for (int i = 0; i < readyRoutes.length; i++) {
			if (readyRoutes[i] == -1)
				return false;
			if (routeGivers[ readyRoutes[i] ] == targetId) {
				currentRoute = readyRoutes[i];

				// chama a rotina para iniciar
				currentStep = 0;
				markStepTargets();

				if (eventHandler.handle((int) routeStartEvents[ currentRoute ])) {
					dialog = true;
				}

				// seta variaveis
				changeState(4, -1, -1);
				collectReadyEvents();
				break;
			}
		}

		// retorna a flag
		return dialog;
	}
	/**
	 * With no active route, returns {12, action, 0} for the ready route on tile targetId, or null.
	 * Otherwise it returns triples (param0, param2, param3) for matching type 0 rules that
	 * hasBits flags, and leaves pairs (code, value) in actionValues. Both arrays are sized
	 * for every rule of the step, and unused slots stay -1.
	 */
	private static int[] collectActions(int targetId) {
		actionValues = null;

		if (currentRoute == -1) {
			for (int i = 0; i < readyRoutes.length; i++)
				if (readyRoutes[i] == -1)
					break;
				else if (readyRoutes[i] != -1 && routeGivers[readyRoutes[i]] == targetId) {
					return new int[] { 12, routeActions[readyRoutes[i]], 0 };
				}
			return null;
		}

		// temporario de pesquisa
		int[] searches = new int[ ruleTypes[currentRoute][currentStep].length * 3 ];
		actionValues = new int[ ruleTypes[currentRoute][currentStep].length << 1 ];
		fillInts(searches, -1);
		fillInts(actionValues, -1);
		int tableTearOffIndex = 0;
		int actionTableTearOffIndex = 0;

		for (int i = 0, l = ruleTypes[currentRoute][currentStep].length; i < l; i++) {

			// pula regras inativas
			if (!ruleActive[currentRoute][currentStep][i])
				continue;

			// pega a entrada pra avaliar
			short[] current = ruleParams[currentRoute][currentStep][i];

			if (ruleTypes[currentRoute][currentStep][i] == 0) {

				// aceita o valor exato, ou 0 quando o valor e menor que 21
				int ol = targetId;
				// Example: targetId 15 matches a rule whose param1 is 15 or 0. targetId 30 matches only
				// a param1 of 30.
				if (current[1] == ol || (ol < 21 && current[1] == 0)) {
					if (hasBits(current[0], 1)) {
						searches[tableTearOffIndex] = current[0];
						searches[tableTearOffIndex + 1] = current[2];
						searches[tableTearOffIndex + 2] = current[3];
						tableTearOffIndex += 3;
					} else {
						actionValues[actionTableTearOffIndex] = current[0];
						actionValues[actionTableTearOffIndex + 1] = current[3];
						actionTableTearOffIndex += 2;
					}
				}

			} else if (ruleTypes[currentRoute][currentStep][i] == 1) {

				boolean pass = true;

				// analiza a condicao
				short ruleCondition = current[0];
				short conditionTarget = current[2];

				// Conditions 1 and 4 also require param2 to equal targetId or be 0, otherwise no pair
				// is written.
				switch (ruleCondition) {

					case 0:
						{
							actionValues[actionTableTearOffIndex] = 31;
							break;
						}

					case 1:
						{
							if (conditionTarget != targetId && conditionTarget != 0) {
								pass = false;
								break;
							}
							actionValues[actionTableTearOffIndex] = 49;
							break;
						}

					case 2:
						{
							actionValues[actionTableTearOffIndex] = 50;
							break;
						}

					case 3:
						{
							actionValues[actionTableTearOffIndex] = 32;
							break;
						}

					case 4:
						{
							if (conditionTarget != targetId && conditionTarget != 0) {
								pass = false;
								break;
							}
							actionValues[actionTableTearOffIndex] = 80;
							break;
						}

					default:
						break;

				}

				if (pass) {
					actionValues[actionTableTearOffIndex + 1] = 0;
					actionTableTearOffIndex += 2;
				}

			}
		}

		return searches;
	}
	/**
	 * actionValues holds (action, value) pairs. Returns the value of the first pair whose action
	 * matches, or -1 when there is no match or no list.
	 */
	private static byte findActionValue(int action) {
		if (actionValues == null) {
			return -1;
		}
		for (int t = 0; t < actionValues.length; t += 2) {
			if (actionValues[t] == action) {
				return (byte) actionValues[t + 1];
			}
		}
		return -1;
	}
	/**
	 * Rebuilds the ready list and its layer 3 markers. It only fills the list while no route is
	 * active, and it stops at 15 entries.
	 */
	private static void collectReadyEvents() {

		// limpa todos
		for (int u = 0; u < readyRoutes.length; u++) {
			readyRoutes[u] = -1;
		}
		removeSprite(-1000, 3);

		if (currentRoute != -1)
			return;
		int prim = 0;

		// analizar todas as rotas disponiveis para eventuais ativacoes
		for (int r = 0; r < 30; r++) {

			// caso ja tenha visitado nao testa
			if (isRouteDone(r))
				continue;

			// vai: nenhuma condicao de tipo encontrada; ok: rota liberada
			boolean vai = true;
			boolean ok = false;
			for (int i = 0; i < TIER_VALUES.length; i++) {

				// The tier masks are bits 30, 28, 29 and 27, never bit 31, so the > 0 test is
				// enough. A route that carries any tier bit is ready only when state value (0, 4)
				// equals that tier.
				if ((routeFlags[r] & TIER_MASKS[i]) > 0) {

					vai = false;

					// se nao tem este tipo, ignora
					if (getItemBits(0, 4) != TIER_VALUES[i])
						continue;

					ok = true;
					break;
				}
			}

			// caso haja condicoes anteriores
			if (vai && (routeFlags[r] & 1 << 24) > 0) {
				for (int i = 0; i < TIER_VALUES.length; i++) {
					vai = false;
					if (getItemBits(0, 4) == TIER_VALUES[i] && isRouteDone(TIER_ROUTES[i])) {
						ok = true;
						break;
					}
				}
			}

			if (vai) {
				// todas as rotas requeridas precisam estar concluidas
				ok = true;
				for (int i = 0; i < 30; i++) {

					if (i >= 32) {
						if ((routeFlags[r] & 1 << (i - 32)) > 0) {
							if (!isRouteDone(i - 32)) {
								ok = false;
								break;
							}
						}
					} else {
						// Bit i of routeRequiredMask means route i must be done. Example: a mask
						// of 0x5 requires routes 0 and 2.
						if ((routeRequiredMask[r] & 1 << (i)) > 0) {
							if (!isRouteDone(i)) {
								ok = false;
								break;
							}

						}
					}
				}
			}

			// Bit 26 needs opposedLevels[0] > opposedLevels[1], and bit 25 needs the opposite.
			// Either one can veto a route already found ready.
			if ((routeFlags[r] & 1 << 26) != 0) {
				if (opposedLevels[0] <= opposedLevels[1]) {
					ok = false;
				}
			}

			if ((routeFlags[r] & 1 << 25) != 0) {
				if (opposedLevels[0] > opposedLevels[1]) {
					ok = false;
				}
			}

			// entao voce esta apto...
			if (ok) {
				readyRoutes[prim] = (byte) r;
				prim++;
				addSprite(routeGivers[r], 3, -1);

				// limite alcancavel
				if (prim >= readyRoutes.length)
					return;
			}
		}

	}
	/**
	 * One bit per route, and route ids stay below 30.
	 */
	private static boolean isRouteDone(int quadro) {
		if ((doneRoutes & 1 << quadro) > 0) {
			return true;
		}

		return false;
	}
	/**
	 * Replaces the layer 2 markers with the tiles of the step's active rules. These are param1 for
	 * type 0, param1 of type 2 when param0 is 0, and param2 of type 1 condition 4.
	 */
	private static void markStepTargets() {

		if (currentRoute == -1 || currentStep == -1)
			return;
		removeSprite(-1000, 2);

		boolean[] on = ruleActive[currentRoute][currentStep];
		short[][] pts = ruleParams[currentRoute][currentStep];

		for (int i = 0; i < on.length; i++) {

			// pula regras inativas
			if (!on[i])
				continue;

			// ve o tipo
			byte type = ruleTypes[currentRoute][currentStep][i];
			if (type == 0) {
				addSprite(pts[i][1], 2, -1);
			} else if (type == 2) {
				short action = pts[i][0];
				short ruleTarget = pts[i][1];
				if (action == 0) {
					addSprite(ruleTarget, 2, -1);
				}
			} else if (type == 1) {
				short ruleCondition = pts[i][0];
				if (ruleCondition == 4) {
					short conditionTarget = pts[i][2];
					addSprite(conditionTarget, 2, -1);
				}
			}

		}

	}
	/**
	 * Records the chosen exit and advances the step before its event runs, so the handler already
	 * sees the next step. A final exit, or passing the last step, ends the route: its done bit is
	 * set, the ready list is rebuilt, and the exit groups are rechecked.
	 */
	public static boolean chooseExit(int exitIndex) {

		playVibration(4);

		// retorno
		boolean ok = false;

		// verifica se a saida encerra a rota
		boolean finalExit = (exitFinal[currentRoute][currentStep][exitIndex]);
		chosenExits[currentRoute][currentStep] = (byte) exitIndex;

		short evt = exitEvents[currentRoute][currentStep][exitIndex];

		// conta o acumulador
		currentStep++;

		// analiza se há evento para chamar
		if (eventHandler.handle(evt)) {
			ok = true;
		}

		if (finalExit && currentStep < chosenExits[currentRoute].length) {
			chosenExits[currentRoute][currentStep] = -2;
		}

		// analiza se ainda tem mais passos para seguir
		if (currentStep >= routeStepCounts[currentRoute] || finalExit) {

			// limpa os eventos atuais
			removeSprite(-1000, 2);

			// fim da rota
			playVibration(6);
			doneRoutes |= 1 << currentRoute;
			lastDoneRoute = currentRoute;
			currentRoute = -1;
			currentStep = -1;

			routeJustDone = true;

			// pesquisa novos caminhos
			collectReadyEvents();

			// analiza se bateu os requisitos para acoes futuras
			checkStageGroups(true);
			changeState(4, -1, 1);

		} else {
			markStepTargets();
			changeState(4, -1, 1);
		}

		return ok;
	}
	/**
	 * An exit slot fires once all of its required routes are done. Example: finishing routes 7 and
	 * 11 sets openZones to 63, so getTier returns 1, and exit id 1 gets item 9.
	 */
	private static void checkStageGroups(boolean changeAct) {

		// pesquisa saidas
		for (int i = 0; i < exitIds.length; i++) {
			if (isStageBitSet(exitIds[i])) {
				continue;
			}

			// todas as rotas requeridas precisam estar concluidas
			boolean allDone = true;
			for (int j = 0; j < exitRequirements[i].length; j++) {
				if (!isRouteDone(exitRequirements[i][j])) {
					allDone = false;
				}
			}

			if (allDone) {

				openZones = exitOpenZones[i];

				// quadro (-1 = nenhum)
				if (exitStages[i] != -1) {
					setZone(exitStages[i]);
				}

				setExitParams(exitIds[i], exitNextStates[i], exitNextArgs[i], 0);
			}
		}

		if (changeAct && savePromptOn) {
			savePromptDue = true;
		}

	}
	public static void setRuleActive(int ruleIndex, boolean active) {
		ruleActive[currentRoute][currentStep][ruleIndex] = active;
		needsRefresh = true;
	}
	// combina os sprites do vetor num unico sprite
	private static GameObject buildText(short[] textIds) {
		GameObject joinedText;

		// tem mais de um elemento?
		int len = textIds.length - 1;
		if (len > 0) {

			// combina os sprites
			joinedText = TextRenderer.get(textIds[0]);
			GameObject extraTexts[] = new GameObject[len];
			for (int i = 0; i < len; i++) {
				extraTexts[i] = TextRenderer.get(textIds[i + 1]);
			}

			joinedText = TextRenderer.format(joinedText, extraTexts);

			// libera o vetor
			for (int o2 = 0; o2 < len; o2++) {
				extraTexts[o2] = null;
			}
		} else {
			joinedText = TextRenderer.get(textIds[0]);
		}

		// devolve
		return joinedText;
	}
	/**
	 * Backdated 24 ms so the first update measures a real interval.
	 */
	private static void initTiming() {
		lastFrameMillis = System.currentTimeMillis() - 24L;
		frameDelta = 10 << 2;
		frameSeconds = fixedMul(frameDelta << 16, 65);
	}
	private static void updateTiming() {
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastFrameMillis);
		// Clamped to 12..200 ms, so a long stall advances at most 200 ms in one frame.
		if (elapsed < 12) {
			elapsed = 12;
		} else if (elapsed > 200) {
			elapsed = 200;
		}
		lastFrameMillis = now;
		frameDelta = elapsed;
		frameSeconds = fixedMul(frameDelta << 16, 65);
	}
	public static void idleUpdate() {
	}
	public static int zeroValue() {
		return 0;
	}
	private static void fillInts(int[] target, int value) {
		int j = target.length;
		while (--j >= 0) {
			target[j] = -1;
		}
	}
	private static void fillBytes(byte[] target, int value) {
		int j = target.length;
		while (--j >= 0) {
			target[j] = (byte) value;
		}
	}
	/**
	 * Scans the first count entries from the end, so the last match wins, and returns -1 when
	 * there is none.
	 */
	private static int indexOfShort(int needle, short[] values, int count) {
		int i = count;
		while (--i >= 0) {
			if (values[i] == needle) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * The arrays may be null after releaseTileCache. -131072000 is -2000 << 16, which parks each
	 * effect far off screen.
	 */
	private static void resetTileCache() {
		tileCacheClock = 0;
		if (tileCacheAge != null) {
			for (int i = 0; i < tileCacheAge.length; i++) {
				tileCacheY[i] = -131072000;
				tileCacheAge[i] = 0;
			}
		}
	}
	private static void releaseTileCache() {
		releaseRange(12106, 20);
		tileCacheAge = null;
		tileCacheX = null;
		tileCacheY = null;
		collectGarbage();
	}
	/**
	 * Same transform as projectToScreen, but relative to the camera offset.
	 */
	private static void projectToView(int mapX, int mapY) {
		int isoX = fixedMul(fixedMul(mapX - mapY, 58617), 1172343);
		int isoY = fixedMul(fixedMul(mapX + mapY, 29308), 1172343);
		pixelPosX = (short) (8 + (((isoX - cameraX) >> 16)));
		pixelPosY = (short) (4 + (((isoY - cameraY) >> 16)));
	}
	public static void projectToScreen(int mapX, int mapY) {
		int isoX = fixedMul(fixedMul(mapX - mapY, 58617), 1172343);
		int isoY = fixedMul(fixedMul(mapX + mapY, 29308), 1172343);
		pixelPosX = (short) (8 + (isoX >> 16));
		pixelPosY = (short) (4 + (isoY >> 16));
	}
	/**
	 * Items are pushed in reverse order and then popped in forward order.
	 */
	private static void reloadImages(short[] bytes) {
		// processa a fila de itens de tras para frente
		for (int i = bytes.length; --i >= 0;) {
			releaseImage(bytes[i]);
		}

		for (int j = 0; j < bytes.length; j++) {
			loadImageAt(bytes[j]);
		}

	}

	// interpolates between from and to over duration with the curve chosen by type (16.16 tables)
	private static int tween(int type, int from, int to, int time, int duration) {
		// Checking time against duration first keeps the curves from dividing by a zero duration,
		// and keeps every table index below 90, or 180 for types 3 and 4.
		if (time >= duration) {
			return to;
		}
		if (time <= 0) {
			return from;
		}
		switch (type) {
			case 0:
				return from + (to - from) * time / duration;
			case 1: {
				int angle = time * 90 / duration;
				// The tables are indexed by whole degrees and hold 16.16 values, so 65536 means
				// 1.0. The product (to - from) times a table value must fit in an int, so the
				// result is exact only while |to - from| is below 32768.
				return from + ((to - from) * (65536 - angleCos[angle]) >> 16);
			}
			case 2: {
				int angle = time * 90 / duration;
				return from + ((to - from) * sinTable[angle] >> 16);
			}
			case 3: {
				int angle;
				if ((angle = time * 180 / duration) < 90) {
					// Ease in and out. The first half climbs sin/2 from 0 to 0.5, and the second
					// half mirrors it from 0.5 up to 1.
					return from + ((to - from) * (sinTable[angle] / 2) >> 16);
				}
				return from + ((to - from) * (65536 - sinTable[angle] / 2) >> 16);
			}
			case 4: {
				// The angle runs from 90 to 269, so sinTable needs at least 270 entries. 32768 -
				// sin/2 goes from 0 at 90° to 1.0 at 270°.
				int angle = 90 + time * 180 / duration;
				return from + ((to - from) * (32768 - sinTable[angle] / 2) >> 16);
			}
			default:
				// An unknown type returns -1, not from or to.
				return -1;
		}
	}
	// moves current towards target by speed/256 of the distance, snapping when closer than 1.0
	private static int approach(int current, int target, int speed, int mode) {
		if (current != target) {
			int diff;
			// Values are 16.16. Closer than 1.0 (65536) snaps straight to the target.
			if (Math.abs(diff = target - current) < 65536) {
				return target;
			}
			int step;
			// Example: a diff of 10.0 (655360) at speed 64 gives a step of 163840, which is 2.5. A
			// speed above 256 would overshoot, so the step is then cut to the remaining diff.
			if ((step = diff * speed >> 8) == 0) {
				step = diff > 0 ? 1 : diff < 0 ? -1 : 0;
			} else if (diff > 0 && current + step > target || diff < 0 && current + step < target) {
				step = diff;
			}
			current += step;
		}
		return current;
	}
	private static void drawBar(int x, int y, int w, int size, int percent, int flags, int colorIndex, int textId) {
		int h = barSizes[size];
		// 0x20: vertical bar
		if ((flags & 0x20) > 0) {
			h = w;
			w = barSizes[size];
		}
		graphics.setColor(barColors[3]);
		fillRect(x, y, w, h);
		graphics.setColor(barColors[colorIndex]);
		// The 0x20 flag swaps the sizes so that w becomes the bar's length.
		int ratio = fixedDiv(percent, 100 << 16);
		if ((flags & 0x20) > 0) {
			int fill = fixedMul(h << 16, ratio) >> 16;
			// 0x10: fill from the opposite side
			if ((flags & 0x10) > 0) {
				fillRect(x, y, w, fill);
			} else {
				fillRect(x, y + h - fill, w, fill);
			}
		} else {
			int fill = fixedMul(w << 16, ratio) >> 16;
			if ((flags & 0x10) > 0) {
				fillRect(x + w - fill, y, fill, h);
			} else {
				fillRect(x, y, fill, h);
			}
		}
		graphics.setColor(0);
		if ((flags & 1) > 0) {
			drawLine(x, y, x, y + h);
		}
		if ((flags & 2) > 0) {
			drawLine(x + w, y, x + w, y + h);
		}
		if ((flags & 4) > 0) {
			drawLine(x, y, x + w, y);
		}
		if ((flags & 8) > 0) {
			// The bottom line is one pixel longer so it also covers the corner pixel.
			drawLine(x, y + h, x + w + 1, y + h);
		}
		// Vertical bars never get a label.
		if (textId != -1 && (flags & 0x20) == 0) {
			drawMarqueeText(x + 3, y, w - 3, h, textId, 1);
		}
	}
	private static void drawSeparator(int y) {
		int color = graphics.getColor();
		graphics.setColor(14269252);
		drawLine(16, y, 165, y);
		graphics.setColor(color);
	}
	private static int statTrend(int index, boolean secondRow) {
		if (secondRow) {
			// The second row gives 1 when the delta is positive, otherwise 3. The first row gives
			// 2 for no change, 1 for a rise and 0 for a fall.
			if (relationStats[1][index] > 0) {
				return 1;
			}
		} else {
			if (relationStats[0][index] == 0 || relationStats[0][index] == 0) {
				return 2;
			}
			if (relationStats[0][index] > 0) {
				return 1;
			}
			if (relationStats[0][index] < 0) {
				return 0;
			}
		}
		return 3;
	}
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
	private static int mulDiv(int value, int numerator, int denominator) {
		return fixedMul(value, fixedDiv(numerator, denominator)) >> 16;
	}
	private static int toPercent(int value, int total) {
		return fixedDiv(fixedMul(value, 100 << 16), total);
	}
	public static final int randomRange(int min, int max) {
		return nextRandomLow() % (max - min + 1) + min;
	}
	public static final boolean inRect(int x, int y, int left, int top, int right, int bottom) {
		// Bounds are inclusive on all four sides.
		if (left <= x && x <= right && top <= y && y <= bottom) {
			return true;
		}
		return false;
	}
	// 0 = right, 1 = down, 2 = left, 3 = up, by the dominant axis
	public static byte directionTo(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy;
		// Identical points fall through to 2. When |dx| equals |dy|, the vertical direction wins.
		if ((dy = y2 - y1) == 0) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dx == 0) {
			if (dy > 0) {
				return 1;
			}
			return 3;
		}
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dy > 0) {
			return 1;
		}
		return 3;
	}
	public static final byte opposite(int direction) {
		// Masking with 3 wraps in both directions, so rotate(0, -1) gives 3.
		return (byte) (direction + 2 & 3);
	}
	public static final byte rotate(int direction, int steps) {
		return (byte) (direction + steps & 3);
	}
	// tiles the screen outside the given area and draws a border around it
	private static void drawBorderedArea(int x, int y, int w, int h) {
		// The screen is taken as 180 by 320. Background tiles are 23 by 18, and the tiles that
		// overlap the area are skipped.
		int top = Math.max(0, y);
		int bottom = Math.min(y + h, 320);
		int left = Math.max(0, x);
		int right = Math.min(x + w, 180);
		int tileLeft = x - 23;
		int tileTop = y - 18;
		for (int ty = 0; ty < 320; ty += 18) {
			for (int tx = 0; tx < 180; tx += 23) {
				if (ty < tileTop || ty > bottom || tx < tileLeft || tx > right) {
					drawImageAt(3410, tx, ty);
				}
			}
		}
		for (int tx = left; tx < right; tx += 18) {
			// An edge is drawn only where the area does not reach the screen border.
			if (top > 0) {
				drawImageAt(3404, tx, top);
			}
			if (bottom < 320) {
				drawImageAt(3405, tx, bottom);
			}
		}
		for (int ty = top; ty < bottom; ty += 18) {
			if (left > 0) {
				drawImageAt(3402, left, ty);
			}
			if (right < 180) {
				drawImageAt(3403, right, ty);
			}
		}
		drawImageAt(3406, left, top);
		drawImageAt(3407, right, top);
		drawImageAt(3408, left, bottom);
		drawImageAt(3409, right, bottom);
	}
	private static void addListItem(int textId, int iconIndex) {
		// The arrays hold 32 items and nothing checks the count, so a 33rd add overruns them.
		int index = itemCount;
		itemCount++;
		itemTextIds[index] = (short) textId;
		itemIcons[index] = -1;
		if (iconIndex >= 0) {
			itemIcons[index] = iconFrames[iconIndex];
		}
		// Adding an item clears the selection and all input, marquee and drag state.
		selectedIndex = -1;
		resetInput();
	}
	private static int getListItemCount() {
		return itemCount;
	}
	private static boolean isListEnabled() {
		return listActive;
	}
	private static int getListHeight() {
		return measureListHeight(itemTextIds, itemIcons, listTitle != -2);
	}
	private static void setListTitle(int title) {
		listTitle = title;
	}
	private static int getSelectedIndex() {
		return selectedIndex;
	}
	private static void clearList() {
		itemCount = 0;
		listTitle = -2;
		for (int i = 0; i < itemTextIds.length; i++) {
			// -2 marks an empty text slot. It is the same marker listTitle uses for "no title",
			// which getListHeight tests.
			itemTextIds[i] = -2;
		}
		selectedIndex = -1;
		resetUiState();
	}
	private static void setListEnabled(boolean value) {
		listActive = value;
	}
	private static void saveClip() {
		// There is one saved slot and no nesting. drawMarqueeText overwrites it, so a caller must
		// not hold a saved clip across a text or label draw.
		int[] clip = savedClip;
		clip[0] = graphics.getClipX();
		clip[1] = graphics.getClipY();
		clip[2] = graphics.getClipWidth();
		clip[3] = graphics.getClipHeight();
	}
	private static void restoreClip() {
		int[] clip = savedClip;
		setClipRect(clip[0], clip[1], clip[2], clip[3]);
	}
	// draws a text centred in the box, or scrolls it back and forth when it is wider than the box
	private static void drawMarqueeText(int x, int y, int w, int h, int textId, int font) {
		if (textId == -1) {
			return;
		}
		GameObject text;
		int textWidth;
		if ((textWidth = TextRenderer.width(text = getText(textId), font)) < w) {
			TextRenderer.draw(x + (w >> 1), y + (h + 1 >> 1), text, font, 3);
			return;
		}
		// This is the scroll distance in pixels, plus 6 for the 3-pixel margins on both sides.
		marqueeOverflow = textWidth - w + 6;
		saveClip();
		// Only the horizontal extent is clipped. The full screen height stays drawable.
		setClipRect(x, 0, w, 320);
		x += 3;
		int slot = 0;
		// The eight slots are keyed by text id. An unseen id takes the next slot round-robin and
		// evicts whatever text it held.
		while (slot < 8 && marqueeIds[slot] != textId) {
			slot++;
		}
		int offset;
		if (slot >= 8) {
			if (++marqueeSlot >= 8) {
				marqueeSlot = 0;
			}
			marqueeIds[marqueeSlot] = textId;
			marqueeOffsets[marqueeSlot] = 0;
			marqueeStates[marqueeSlot] = 0;
			marqueeTimes[marqueeSlot] = System.currentTimeMillis();
			marqueeLimits[marqueeSlot] = marqueeOverflow << 16;
			offset = 0;
		} else {
			long now;
			long elapsed = (now = System.currentTimeMillis()) - marqueeTimes[slot];
			switch (marqueeStates[slot]) {
				case 0:
					// pause at the start
					if (elapsed > 1200L) {
						// State 2 scrolls. Moving the phase start to now makes each frame add only
						// the time since the previous frame.
						marqueeStates[slot] = 2;
						marqueeTimes[slot] = now;
					}
					break;
				case 1:
					// pause at the end, then jump back
					if (elapsed > 1200L) {
						marqueeStates[slot] = 0;
						marqueeTimes[slot] = now;
						marqueeOffsets[slot] = 0;
					}
					break;
				case 2: {
					marqueeTimes[slot] = now;
					int step = fixedMul((int) elapsed << 16, 500);
					marqueeOffsets[slot] += step;
					// The offset stops at the overflow and then waits in state 1 before jumping
					// back to 0.
					if (marqueeOffsets[slot] > marqueeLimits[slot]) {
						marqueeOffsets[slot] = marqueeLimits[slot];
						marqueeStates[slot] = 1;
						marqueeTimes[slot] = now;
					}
					break;
				}
				default:
					break;
			}
			offset = marqueeOffsets[slot] >> 16;
		}
		TextRenderer.draw(x - offset, y + (h + 1 >> 1), text, font, 6);
		restoreClip();
	}
	private static void resetMarquees() {
		for (int i = 0; i < 8; i++) {
			marqueeOffsets[i] = 0;
			// -999 can never match a real id, because -1 returns before the slot search.
			marqueeIds[i] = -999;
		}
	}
	private static void drawTextBlock(int x, int y, int w, int h, GameObject text, int textId, int font, int firstLine,
			int lineCount) {
		drawTextBlock(x, y, w, h, text, textId, font, firstLine, lineCount, 0, 0, 0);
	}
	private static void drawTextBlock(int x, int y, int w, int h, int textId, int font, int firstLine, int lineCount,
			int flags, int padding) {
		drawTextBlock(x, y, w, h, getText(textId), textId, font, firstLine, lineCount, flags, padding, padding);
	}
	/**
	 * Flags: 1 centres horizontally and 8 right-aligns. 0x20 anchors at the bottom unless 0x40 is
	 * set. 2 centres the whole block vertically and is then swapped for 0x10 once the offset has
	 * been applied. 4 centres a single line only.
	 */
	private static void drawTextBlock(int x, int y, int w, int h, GameObject text, int textId, int font, int firstLine,
			int lineCount, int flags, int padX, int padY) {
		int textX = x + padX;
		int textY = y + padY;
		int innerWidth = w - (padX << 1);
		int innerHeight = h - (padY << 1);
		// Horizontal centring takes precedence over right alignment.
		if ((flags & 1) != 0) {
			textX += innerWidth >> 1;
		} else if ((flags & 8) != 0) {
			textX += innerWidth;
		}
		if ((flags & 0x40) == 0 && (flags & 0x20) != 0) {
			textY += innerHeight;
		}
		TextRenderer.setFont(font);
		int lines = TextRenderer.wrap(text, textId, innerWidth, font);
		if ((flags & 2) != 0) {
			textY += innerHeight - TextRenderer.lineHeight() * lines >> 1;
			flags = (flags ^ 2) | 0x10;
		}
		if (lines > 1) {
			TextRenderer.drawWrapped(text, textId, innerWidth, font, firstLine, lineCount, textX, textY, flags);
			return;
		}
		int drawX = textX;
		if ((flags & 4) != 0) {
			flags = (flags & ~4) | 1;
			drawX += innerWidth >> 1;
		}
		TextRenderer.draw(drawX, textY, text, font, flags);
	}
	private static boolean isDropInside(int x, int y, int w, int h) {
		// Inclusive on both ends, so the hit area is w + 1 by h + 1 pixels.
		if (dropX >= x && dropX <= x + w && dropY >= y && dropY <= y + h) {
			return true;
		}
		return false;
	}
	private static boolean isAnchorInside(int x, int y, int w, int h) {
		if (dragAnchorX >= x && dragAnchorX <= x + w && dragAnchorY >= y && dragAnchorY <= y + h) {
			return true;
		}
		return false;
	}
	private static void resetEvent() {
		textScrollLine = -1;
		autoScrollOffset = 0;
		autoScrollTime = 0L;
		autoScrollPhase = 1;
	}
	private static void resetDrag() {
		dragY = -1;
		dragX = -1;
		dropY = -1;
		dropX = -1;
		dragAnchorY = -1;
		dragAnchorX = -1;
		pressed = false;
		dragging = false;
	}
	private static void resetInput() {
		listSelection = -1;
		resetEvent();
		resetMarquees();
		resetDrag();
	}
	private static void drawTab(int x, int y, int w, int h, boolean selected, int textId, int style, int indent) {
		// Text 514 gets a gradient header instead of tiles.
		if (textId == 514) {
			fillGradient(x, y, w, h, selected ? 12303291 : 24371, 5085229);
			graphics.setColor(11944222);
			drawLine(x, y + h - 1, x + w, y + h - 1);
			drawLabel(x, y, w, h, textId, 0);
			return;
		}
		if (style == 5) {
			int innerHeight = h - 2;
			int[] tiles = selected ? tabTilesSelected : tabTiles;
			int leftTile = tiles[0];
			int rightTile = tiles[2];
			// The side tiles are clipped at the bottom of the shortened height, and they step by
			// the left tile's height.
			setClipRect(0, 0, 180, y + innerHeight);
			short step = imageHeights[leftTile];
			for (int ty = y; ty < y + innerHeight; ty += step) {
				drawImageAt(leftTile, x, ty);
				drawImageAt(rightTile, x + w, ty);
			}
			tileRect(x, y, w, innerHeight, tiles[1]);
			drawLabel(x, y, w, innerHeight, textId, 1);
			return;
		}
		if (style != 3) {
			if (selected) {
				tileRect(x, y, w, h, 3423);
			} else {
				tileRect(x, y, w, h, 3422);
			}
		} else {
			tileRect(x, y, w, h, 3424);
		}
		// The underline is skipped for style 2, and for style 3 while the list is empty.
		if (style != 2 && (style != 3 || style == 3 && itemCount > 0)) {
			graphics.setColor(11944222);
			int lineY = y + h - 1;
			drawLine(x, lineY, x + w, lineY);
		}
		drawLabel(x + indent, y, w - indent, h, textId, 0);
	}
	// fills the rectangle with the tile, clipped to it
	private static void tileRect(int x, int y, int w, int h, int tile) {
		short tileWidth = imageWidths[tile];
		short tileHeight = imageHeights[tile];
		// resetClip at the end drops any clip the caller had set. That is why drawFrame draws its
		// corners last, unclipped.
		setClipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += tileHeight) {
			for (int tx = x; tx < x + w; tx += tileWidth) {
				drawImageAt(tile, tx, ty);
			}
		}
		resetClip();
	}
	private static int frameTopHeight(int style) {
		int tile = frameTiles[style][1];
		return imageHeights[tile];
	}
	private static int frameLeftWidth(int style) {
		int tile = frameTiles[style][3];
		return imageWidths[tile];
	}
	private static int frameOuterHeight(int innerHeight, int style) {
		int tile = frameTiles[style][1];
		// This assumes the bottom edge is as tall as the top edge.
		return (imageHeights[tile] << 1) + innerHeight;
	}
	private static void drawFrame(int x, int y, int w, int h, int style) {
		drawFrame(x, y, w, h, style, true);
	}
	private static void drawFrame(int x, int y, int w, int h, int style, boolean bordered) {
		if (bordered) {
			int[] tiles = frameTiles[style];
			int topTile = tiles[1];
			int bottomTile = tiles[7];
			short stepX = imageWidths[topTile];
			// Clipping to x + w keeps the last edge tile from running into the right corner. The
			// same applies to the bottom when clipping to y + h below.
			setClipRect(0, 0, x + w, 320);
			for (int tx = x; tx < x + w; tx += stepX) {
				drawImageAt(topTile, tx, y);
				drawImageAt(bottomTile, tx, y + h);
			}
			int leftTile = tiles[3];
			int rightTile = tiles[5];
			short stepY = imageHeights[leftTile];
			setClipRect(0, 0, 180, y + h);
			for (int ty = y; ty < y + h; ty += stepY) {
				drawImageAt(leftTile, x, ty);
				// The right and bottom edges and corners are placed at x + w and y + h, outside
				// the w by h area filled by the centre tile.
				drawImageAt(rightTile, x + w, ty);
			}
			tileRect(x, y, w, h, tiles[4]);
			drawImageAt(tiles[0], x, y);
			drawImageAt(tiles[2], x + w, y);
			drawImageAt(tiles[6], x, y + h);
			drawImageAt(tiles[8], x + w, y + h);
			return;
		}
		tileRect(x, y, w, h, frameTiles[style][4]);
	}
	private static void drawLabel(int x, int y, int w, int h, int textId, int font) {
		drawMarqueeText(x, y, w, h, textId, font);
	}
	/**
	 * Keep this in step with column 0 of boxStyles.
	 */
	private static int frameStyleFor(int boxStyle) {
		switch (boxStyle) {
			case 0:
				return 1;
			case 1:
			case 2:
				return 0;
			case 3:
			case 4:
			case 5:
				return 2;
			default:
				return 0;
		}
	}
	private static void drawBox(int x, int y, int w, int h, GameObject text, int textId, int style) {
		drawFrame(x, y, w, h, boxStyles[style][0]);
		if (style == 5) {
			// Box style 5 moves its text down by 7 pixels.
			y += 7;
		}
		if (boxStyles[style][2] == 0) {
			drawMarqueeText(x + 3, y + 3, w - 6, h - 6, textId, boxStyles[style][1]);
			return;
		}
		drawTextBlock(x, y, w, h, text, textId, boxStyles[style][1], 0, unlimitedLines, boxStyles[style][3], 3, 3);
	}
	private static void drawPanel(int x, int y, int w, int h, int textId, int style) {
		drawPanel(x, y, w, h, getText(textId), textId, style);
	}
	private static void drawPanel(int x, int y, int w, int h, GameObject text, int textId, int style) {
		drawTextPanel(x, y, w, h, text, textId, style, false);
	}
	private static void drawPanel(int x, int y, int w, int h, int textId, int style, boolean highlighted) {
		drawTextPanel(x, y, w, h, getText(textId), textId, style, highlighted);
	}

	/**
	 * Draws a text block in a frame. Modes 0, 3 and unknown modes use the plain styled frame.
	 * Other modes scroll when the text is taller than the frame: automatically when autoScroll is
	 * set, otherwise by arrows, drag or keys.
	 */
	private static void drawTextPanel(int x, int y, int w, int h, GameObject rowText,
			int rowTextId, int mode, boolean autoScroll) {

		int frameStyle;
		switch (mode) {
			case 0:
			case 3:
				frameStyle = 0;
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				frameStyle = 1;
				break;
			default:
				frameStyle = 0;
				break;
		}

		if (frameStyle == 0) {
			// This path takes the text from getText(rowTextId), not the rowText argument.
			drawBox(x, y, w, h, getText(rowTextId), rowTextId, mode);
			return;
		}

		int innerW = w - 6;
		int innerH = h;

		if (mode == 5) {
			// Mode 5 reserves 6 more pixels of height, matching the extra 7/15/17 pixel offsets
			// used below.
			innerH -= 6;
		}

		byte rowFont = boxStyles[mode][1];
		int totalLines = TextRenderer.wrap(rowText, rowTextId, innerW,
				rowFont);
		int lineH = TextRenderer.lineHeight(rowFont);
		int totalH = totalLines * lineH;

		if (innerH <= totalH) {
			if (autoScroll) {
				drawFrame(x, y, w, h, frameStyleFor(mode));
				int rowY = y;
				if (mode == 5) {
					rowY += 7;
				}
				drawAutoScrollText(x, rowY, h, totalLines, innerW, rowText, rowTextId, mode);
				return;
			}

			// -1 means no scroll position yet; start at the first line.
			if (textScrollLine == -1) {
				textScrollLine = 0;
			}

			boolean isMode5 = (mode == 5);
			int pad = isMode5 ? 15 : 0;
			int scrollFrameStyle = frameStyleFor(mode);
			int frameEdgeH = frameTopHeight(scrollFrameStyle);
			byte[] boxStyleRow = boxStyles[mode];
			byte innerFont = boxStyleRow[1];
			int innerLineH = TextRenderer.lineHeight(innerFont);
			int textAreaH = h - 6 - pad;
			int visibleRows = textAreaH / innerLineH;
			// Last valid first-line index. For example, 10 lines with 4 visible gives 6.
			int maxRows = totalLines - visibleRows;
			int rowsLeft = maxRows - textScrollLine;
			boolean upTapped = false;
			boolean downTapped = false;

			drawFrame(x, y, w, h, scrollFrameStyle);

			// The up arrow appears only when scrolled down. It blinks with blinkOn, but the drag
			// hit area stays active while it is hidden.
			if (textScrollLine != 0) {
				if (blinkOn) {
					int arrowY = y + 3 - frameEdgeH;
					if (isMode5) {
						arrowY += 17;
					}
					drawImageAt(3445, x + (w >> 1), arrowY);
				}
				upTapped = isAnchorInside(x, y - 14, w, 35);
			}

			if (rowsLeft > 0) {
				if (blinkOn) {
					drawImageAt(3446, x + (w >> 1), y + h
							- 3 + frameEdgeH);
				}
				downTapped = isAnchorInside(x, y + h - 21, w, 35);
			}

			drawTextBlock(x + 3, y + pad + 3, w - 6, h - 6,
					rowText, rowTextId, innerFont, textScrollLine, visibleRows);

			// Bits 32 and 64 are the up and down inputs. The result is clamped so the cursor stays
			// within 0..maxRows.
			if (upTapped || isKeyPressed(32)) {
				textScrollLine = Math.max(--textScrollLine, 0);
			}

			if (downTapped || isKeyPressed(64)) {
				textScrollLine = Math.min(++textScrollLine, maxRows);
			}

			return;
		}

		drawBox(x, y, w, h, rowText, rowTextId, mode);
	}
	/**
	 * Scrolls text that does not fit, pausing 1200 ms at the top and at the bottom. autoScrollOffset holds
	 * the offset in 16.16, so autoScrollOffset >> 16 is pixels.
	 */
	private static void drawAutoScrollText(int x, int y, int h, int totalLines, int innerW,
			GameObject rowText, int rowTextId, int mode) {
		byte rowFont = boxStyles[mode][1];
		int lineH = TextRenderer.lineHeight(rowFont);
		int innerH = h - 6;
		int totalH = totalLines * lineH;
		// Scroll limit in 16.16 fixed point
		int maxScroll = totalH - innerH + 3 << 16;
		long now = System.currentTimeMillis();
		long dt = now - autoScrollTime;

		// 0: pause at top, 2: scrolling, 1: pause at bottom
		switch (autoScrollPhase) {
			case 0:
				if (dt > 1200L) {
					autoScrollPhase = 2;
					autoScrollTime = now;
				}
				break;
			case 1:
				if (dt > 1200L) {
					// Jumps back to the top after the bottom pause; the cycle then repeats.
					autoScrollPhase = 0;
					autoScrollTime = now;
					autoScrollOffset = 0;
				}
				break;
			case 2:
				// Time is re-stamped every frame, so dt is only the time since the last frame.
				autoScrollTime = now;
				int deltaFP = fixedMul((int) dt << 16, 500);
				autoScrollOffset += deltaFP;
				if (autoScrollOffset > maxScroll) {
					autoScrollOffset = maxScroll;
					autoScrollPhase = 1;
					autoScrollTime = now;
				}
				break;
			default:
				break;
		}

		// The clip spans the full 180-pixel width and hides the 3-pixel bottom border area.
		setClipRect(0, y, 180, h - 3);
		drawTextBlock(x + 3, y + 3 - (autoScrollOffset >> 16), innerW, innerH,
				rowText, rowTextId, rowFont, 0, unlimitedLines);
		resetClip();
	}
	private static int drawFullList(int x, int y, int width, int height, short[] items,
			int selected) {
		return drawList(x, 39, width, 248, -2, items, null, 5002, 5);
	}
	/**
	 * Returns the tallest glyph plus 1 pixel of spacing. Negative indices are skipped; null or
	 * all-negative input gives 0.
	 */
	private static int maxGlyphHeight(int[] indices) {
		int maxH = 0;
		if (indices != null) {
			for (int i = 0; i < indices.length; i++) {
				int index = indices[i];
				if (index >= 0) {
					maxH = Math.max(maxH, imageHeights[index] + 1);
				}
			}
		}
		return maxH;
	}
	/**
	 * -2 marks an empty slot that takes no row.
	 */
	private static int countValidItems(short[] items) {
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != -2) {
				count++;
			}
		}
		return count;
	}
	private static int layoutItemsCentered(int x, int y, int width, int height, short[] items, int selected,
			int style, int extraA, int extraB) {
		return layoutItemsWithIcons(50, y, 81, 0, items, null, 5000, 5, extraA, extraB);
	}
	private static int layoutItemsAt(int x, int y, int width, int height, short[] items, int style,
			int flags, int extraA, int extraB) {
		return drawList(x, y, width, height, -2, items, null, style, flags);
	}
	private static int layoutItemsWithIcons(int x, int y, int width, int height, short[] items, int[] icons,
			int style, int flags, int extraA, int extraB) {
		return drawList(x, y, width, height, -2, items, icons, style, flags);
	}
	/**
	 * Draws a list and returns the index of the confirmed row, or -1. A header of -2 means no
	 * header. A height of 0 or less means unbounded, with a limit of 9999 rows. Rows are at least
	 * 25 pixels tall.
	 */
	/** The list selection was last moved with the keys, so drawList shows it. */
	private static boolean listKeyMoved;
	private static int drawList(int x, int y, int width, int height, int header,
			short[] items, int[] icons, int style, int flags) {
		int selIndex = listSelection;
		boolean hasHeader = header != -2;
		int iconH = 0;

		if (icons != null) {
			iconH = maxGlyphHeight(icons);
		}

		int firstIndex = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != -2) {
				firstIndex = i;
				break;
			}
		}

		int lineH = Math.max(iconH, 25);
		// listSelection is the shared selection. It is seeded below with the first selectable row
		// when it is -1.
		int selected = listSelection != -1 ? listSelection : firstIndex;
		// Up (32) and down (64) move the selection to the previous or next row that is shown.
		if (isKeyPressed(32) || isKeyPressed(64)) {
			int step = isKeyPressed(32) ? -1 : 1;
			for (int i = selected + step; i >= 0 && i < items.length; i += step) {
				if (items[i] != -2) {
					listSelection = selected = i;
					listKeyMoved = true;
					break;
				}
			}
		}
		if (hasHeader && height > 0) {
			height -= 14;
		}

		int maxVisible = height > 0 ? height / lineH : 9999;
		int centerOffset = maxVisible >> 1;
		int numItems = countValidItems(items);
		boolean needsScroll = numItems > maxVisible;
		int scrollbarW = needsScroll ? 6 : 0;
		int visibleCount = needsScroll ? maxVisible : numItems;
		int winStart;
		int shownCount;
		if (needsScroll) {
			// The window starts at the selected row, but never so late that fewer rows than fit
			// are shown.
			winStart = Math.min(selected, numItems - maxVisible + firstIndex);
			shownCount = Math.min(numItems, maxVisible);
		} else if (selected - firstIndex >= centerOffset && maxVisible < numItems) {
			winStart = Math.max(firstIndex, selected - firstIndex - centerOffset);
			winStart = Math.min(winStart, numItems - maxVisible + firstIndex);
			shownCount = Math.min(maxVisible, numItems - winStart);
		} else {
			winStart = firstIndex;
			shownCount = Math.min(numItems, maxVisible);
		}

		// Bit 1 is cleared for every row.
		int rowFlags = flags & ~1;
		int confirmedRow = -1;
		// With flag 8, a row counts as confirmed as soon as it is highlighted (state 2); otherwise
		// it must be activated (state 4).
		int confirmState = (rowFlags & 8) != 0 ? 2 : 4;
		int yCursor = y;
		int totalH = lineH * visibleCount;

		if (hasHeader) {
			totalH += 14;
		}

		if (style == 5001) {
			totalH += 20;
		}

		if (style != 5002) {
			drawFrame(x, y, width, totalH, 0);
		}

		if (hasHeader) {
			drawTab(x, y, width, 14, false, header, 3, 0);
			yCursor += 14;
		}

		int visIndex = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == -2) {
				continue;
			}

			boolean inWindow = i >= winStart && visIndex < visibleCount;
			// 96 sets both 0x20 and 0x40, so rows outside the window are neither selectable nor
			// drawn.
			int hiddenFlags = inWindow ? 0 : 96;
			int iconW = 0;
			boolean isLastVisible = style == 5001 && i == numItems - 1;
			if (icons != null && icons[i] >= 0) {
				iconW = imageWidths[icons[i]] + 2;
			}

			if (isLastVisible) {
				yCursor += 20;
			}

			int tabStyle = style == 5002 ? 5 : 0;
			int entryFlags = rowFlags | hiddenFlags;
			int entryW = width - scrollbarW;
			int rowState = 1;
			boolean isSelectable = (entryFlags & 0x20) == 0;
			boolean isHidden = (entryFlags & 0x40) != 0;

			if (listSelection == -1 && isSelectable) {
				listSelection = i;
			}

			boolean isPending = listSelection == i;
			if (isPending) {
				rowState = 2;
			}

			int keyMask = 0;
			if ((entryFlags & 4) != 0) {
				keyMask = 1;
			}

			if ((entryFlags & 1) != 0) {
				keyMask |= 0x800;
			}

			boolean touched = false;
			boolean isOverlapping = isDropInside(x, yCursor, entryW, lineH - 2);

			if (isSelectable && isOverlapping) {
				boolean noConfirm = (entryFlags & 8) == 0;

				// A tap activates at once unless the row needs confirming. Under flag 8 it
				// activates only if it is already selected; under flag 0x10 a first tap only
				// selects.
				if ((noConfirm && (entryFlags & 0x10) == 0) || (noConfirm && isPending)) {
					rowState = 4;
				} else {
					listSelection = i;
					rowState = 2;
				}

				resetDrag();
				touched = true;
				listKeyMoved = false;
			}

			// inputLocked blocks key activation of the selected row.
			if (rowState == 2 && isKeyPressed(keyMask) && !inputLocked) {
				rowState = 4;
			}

			if (!isHidden) {
				boolean highlighted = listSelection == i;
				// A row selected with the keys is shown until the next tap.
				if ((entryFlags & 8) == 0 && !listKeyMoved) {
					highlighted = false;
				}

				drawTab(x, yCursor, entryW, lineH,
						highlighted || touched, items[i], tabStyle, iconW);
			}

			if (rowState == confirmState) {
				confirmedRow = i;
			}

			if (inWindow) {
				if (icons != null && icons[i] >= 0) {
					int icon = icons[i];
					short glyphH = imageHeights[icon];
					drawImageAt(icon, x + 1, yCursor + (lineH >> 1) - (glyphH >> 1) - (glyphH & 1));
				}

				visIndex++;
				yCursor += lineH;
			}

			if (isLastVisible) {
				graphics.setColor(11944222);
				int lineY = yCursor - lineH - 1;
				drawLine(x, lineY, x + width, lineY);
			}
		}

		// The selection changed during this draw, so the drag gesture is reset.
		if (selIndex != listSelection) {
			resetDrag();
		}

		if (needsScroll) {
			int barY = hasHeader ? y + 14 : y;
			int barH = visibleCount * lineH;
			int barX = x + width - scrollbarW;

			if (style == 5002) {
				barH -= 2;
				barX += frameLeftWidth(2);
			}

			// Example: barH 100, 4 visible of 10 items gives thumbH 40. A window starting at the
			// 4th item gives thumbY = barY + 60*3/6 = barY + 30. The divisor is at least 1 here
			// because the list only scrolls when numItems exceeds maxVisible.
			int thumbH = barH * visibleCount / numItems;
			int thumbY = barY + (barH - thumbH) * (winStart - firstIndex) / (numItems - shownCount);

			graphics.setColor(9120787);
			fillRect(barX, barY, scrollbarW, barH);
			graphics.setColor(15028263);
			fillRect(barX, thumbY, scrollbarW, thumbH);
			graphics.setColor(1118481);
			drawRect(barX, barY, scrollbarW, barH);
			drawRect(barX, thumbY, scrollbarW, thumbH);
		}

		boolean mouseInside = dragX >= x && dragX <= x + width
				&& dragAnchorY >= y && dragAnchorY <= y + height;

		// Dragging over a scrollable list moves the selection by one row
		if (needsScroll && mouseInside && selIndex == listSelection && dragging) {
			int delta = dragAnchorY - dragY;
			int moves = Math.abs(delta);
			int maxScroll2 = numItems - shownCount;

			if (moves >= 0) {
				if (delta < 0 && listSelection > 0) {
					--listSelection;
					dragging = false;
				} else if (delta > 0 && listSelection < maxScroll2) {
					++listSelection;
					dragging = false;
				}
			}
		}

		return confirmedRow;
	}
	private static void drawDialog(int width, int title, int textId) {
		drawDialogSized(width, title, textId, 6);
	}
	/**
	 * Dialog centred on (90, 160). Height is a 14-pixel title plus 12 pixels per line plus 6,
	 * capped at 256. For example, 3 lines gives 56.
	 */
	private static void drawDialogSized(int width, int title, int textId, int maxLines) {
		GameObject sizingText = getText(textId);
		int dialogHeight = 14 + TextRenderer.wrap(sizingText, textId, width - 6, 0) * 12 + 6;
		if (dialogHeight > 256) {
			dialogHeight = 256;
		}
		int left = 90 - (width >> 1);
		int top = 160 - (dialogHeight >> 1);

		drawFrame(left, top, width, dialogHeight, 1);
		drawLabel(left, top, width, 14, title, 0);
		drawFrame(left, top + 14, width, dialogHeight - 14, 0, false);

		int textW = width - 6;
		GameObject body = getText(textId);
		int lines = TextRenderer.wrap(body, textId,
				textW, 0);
		// Counts one spare line, so text that only just fits still scrolls.
		boolean needScroll = (lines + 1) * 12 > dialogHeight - 6;

		if (needScroll) {
			drawAutoScrollText(left, top + 14, dialogHeight - 14, lines,
					textW, body, textId, 0);
			return;
		}
		drawTextBlock(left + 3, top + 14,
				textW, dialogHeight - 14, textId, 0,
				0, unlimitedLines, maxLines, 0);
	}
	/**
	 * The arguments are unused. The result is twice the width of one button sprite plus 22.
	 */
	private static int computeIconOffset(int totalW, int reps) {
		int idx = 0;
		int pad = 22;
		int spriteId = frameTiles[idx][3];
		return (imageWidths[spriteId] << 1) + pad;
	}
	private static void drawBox(int x, int y, int w, int h, int frame) {
		drawFrame(x, y, w, h, frame);
	}
	private static int measureListHeight(short[] items, int[] icons,
			boolean drawBackground) {
		int count = countValidItems(items);
		int glyphH = maxGlyphHeight(icons);
		int lineH = Math.max(glyphH, 25);
		frameTopHeight(0);
		// The list height plus a border of frameTopHeight(0) on each side.
		return count * lineH + (frameTopHeight(0) << 1);
	}
	/**
	 * Toggles blinkOn at most once every 500 ms, giving a 1-second blink cycle.
	 */
	private static void updateBlink() {
		long now = System.currentTimeMillis();
		if (now > blinkNextTime) {
			blinkNextTime = now + 500L;
			blinkOn = !blinkOn;
		}
	}
	private static void resetUiState() {
		resetInput();
		resetMarquees();
		clearKeys();
		for (int i = 0; i < dynamicTexts.length; i++) {
			dynamicTexts[i] = null;
		}
	}
	private static void resetHud() {
		releaseImage(2963);
		releaseImage(2965);
		releaseImage(2966);
		releaseImage(2967);
		releaseImage(2968);
		releaseImage(2972);
		// 20971520 is 320 << 16, so the bar starts hidden at y 320.
		alertBarY = 20971520;
		alertBarState = 2;
		infoPanelBottom = 0;
		fadeActive = false;
		fadeLevelTarget = 0;
		fadeLevel = 0;
		infoPanelUnit = -1;
		infoPanelTimer = -1;
		infoPanelTargetWidth = 0;
		infoPanelWidth = 0;
		infoPanelTargetHeight = 0;
		infoPanelHeight = 0;
	}
	private static void updateNeedsBar() {
		short[] progress = unitNeeds[0];

		boolean anyVisible = false;
		for (int i = 0; i < 3; i++) {
			// A value of exactly 8960 leaves that item's visibility unchanged.
			if (progress[i] < 8960) {
				itemVisible[i] = true;
				anyVisible = true;
			} else if (progress[i] > 8960) {
				itemVisible[i] = false;
			}
		}

		if (alertBarState != 2) {
			if (anyVisible) {
				int totalW = 0;
				for (int i = 0; i < 3; i++) {
					if (itemVisible[i]) {
						// Each visible icon adds its width plus a 6-pixel gap, and the last gap is
						// dropped. All three give 20+20+17+12 = 69 pixels.
						totalW += 6 + iconWidths[i];
					}
				}
				if (totalW > 0) {
					totalW -= 6;
				}
				alertBarTargetWidth = totalW << 16;
			} else {
				alertBarTargetWidth = 0;
			}

			// The step snaps to the target when within max(1.0, 2*animStep) in 16.16, which stops
			// it overshooting back and forth.
			int speed = Math.max(65536, animStep << 1);
			if (Math.abs(alertBarTargetWidth - alertBarWidth) <= speed) {
				alertBarWidth = alertBarTargetWidth;
			} else {
				int dir = alertBarTargetWidth < alertBarWidth ? -1 : 1;
				alertBarWidth += dir * animStep;
			}
		}

		if (!anyVisible && alertBarState == 2) {
			return;
		}

		// 0: sliding in, 3: shown, 1: sliding out, 2: hidden
		switch (alertBarState) {
			case 0:
				if (!anyVisible) {
					alertBarState = 1;
				}
				alertBarY -= animStep;
				// 18415616 is 281 << 16, the resting y when fully shown.
				if (alertBarY <= 18415616) {
					alertBarY = 18415616;
					alertBarState = 3;
					return;
				}
				break;
			case 1:
				if (!dialogScreenOpen && anyVisible) {
					alertBarState = 0;
				}
				alertBarY += animStep;
				if (alertBarY >= 20971520) {
					alertBarY = 20971520;
					alertBarState = 2;
				}
				break;
			case 2:
				if (!dialogScreenOpen && anyVisible) {
					playVibration(4);
					alertBarState = 0;
					return;
				}
				break;
			case 3:
				for (int i = 0; i < 3; i++) {
					if (itemVisible[i]) {
						// Called on every update while shown, once per visible item.
						showHintOnce(alertHintIds[i], 0, 750);
					}
				}
				if (!anyVisible) {
					alertBarState = 1;
					return;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * -1, or any open dialog, clears the box. Repeating the current index only re-arms
	 * infoPanelTimer to 5000 without recomputing the layout.
	 */
	private static void showPersonInfo(int index) {
		if (index == -1 || activeMinigame != -1) {
			infoPanelTargetHeight = 0;
			infoPanelTargetWidth = 0;
			infoPanelTimer = 0;
			infoPanelUnit = -1;
			return;
		}

		if (index != infoPanelUnit) {
			infoPanelUnit = index;
			iconIndexA = attr2Images[getItemBits(infoPanelUnit, 2)];
			iconIndexB = attr3Images[getItemBits(infoPanelUnit, 3)];
			iconWidthA = imageWidths[iconIndexA];
			iconHeightA = imageHeights[iconIndexA];
			iconWidthB = imageWidths[iconIndexB];
			iconHeightB = imageHeights[iconIndexB];
			iconColumnHeight = 6 + iconHeightA + iconHeightB;
			statsMinHeight = 8 + (barSizes[1] << 1) + 12;
			iconColumnWidth = 4 + Math.max(iconWidthA, iconWidthB);
			// 5898240 is 90 << 16, so statsWidth is 90 - iconColumnWidth.
			statsWidth = (5898240 >> 16) - iconColumnWidth;
			statsInnerWidth = statsWidth - 4;
			iconXA = 90 + (iconColumnWidth - iconWidthA >> 1);
			iconXB = 90 + (iconColumnWidth - iconWidthB >> 1);
			statsCenterX = 90 + iconColumnWidth + (statsWidth >> 1);
			infoX = statsCenterX - (statsInnerWidth >> 1);
			infoPanelTargetHeight = Math.max(iconColumnHeight, statsMinHeight) << 16;
			infoPanelTargetWidth = 5898240;
			infoPanelTimer = 5000;
		} else if (index == infoPanelUnit) {
			infoPanelTimer = 5000;
		}
	}
	private static void drawNeedsBar() {
		if (alertBarState == 2) {
			return;
		}
		int y = alertBarY >> 16;
		int maxW = alertBarWidth >> 16;
		// Subtraction binds before the shift: (180 - maxW) / 2 centres the bar. A width of 69
		// gives x 55.
		int x = 180 - maxW >> 1;
		int barTileX = x;
		drawImageAt(2966, x, y);
		setClipRect(x, y, maxW, 34);
		// The 4-pixel tile is drawn at least once even when maxW is 0; the clip limits it to the
		// bar width.
		do {
			drawImageAt(2968, barTileX, y);
			barTileX += 4;
		} while (barTileX < x + maxW);

		int barIconX = x;
		for (int i = 0; i < 3; i++) {
			if (itemVisible[i]) {
				drawImageAt(alertIconIds[i], barIconX, y + 17);
				barIconX += iconWidths[i] + 6;
			}
		}
		resetClip();
		drawImageAt(2967, x + maxW, y);
	}
	private static boolean isLetterboxShown() {
		return fadeActive;
	}
	public static void setLetterboxHidden(boolean val) {
		if (val) {
			fadeLevelTarget = 0;
		} else {
			fadeActive = true;
			// Sets the fade target to 91 << 16.
			fadeLevelTarget = Math.max(91, 23) << 16;
		}
	}
	/**
	 * Ignored while a dialog is already open, so the first request wins. messageIndex indexes
	 * dialogTextIds and must be 0..4.
	 */
	private static void openDialog(int messageIndex, int yesCommand, int yesArgA, int yesArgB, int noCommand, int noArgA, int noArgB) {
		if (dialogShown) {
			return;
		}

		dialogTextIndex = messageIndex;
		dialogShown = true;
		leftAction = yesCommand;
		leftActionArg = yesArgA;
		leftActionArg2 = yesArgB;
		rightAction = noCommand;
		rightActionArg = noArgA;
		rightActionArg2 = noArgB;
		dialogResult = 0;

		GameObject messageText = getText(dialogTextIds[dialogTextIndex]);
		int strWidth = 138;
		int wrappedLinesCount = TextRenderer.wrap(messageText, -1, strWidth, 0);

		final int FRAME_PADDING = 6;
		final int LINE_HEIGHT = 12;

		dialogW = 144;
		dialogH = FRAME_PADDING + (wrappedLinesCount + 1)
				* LINE_HEIGHT;
		// Subtraction binds before the shift: (180 - 144) >> 1 = 18. With 2 wrapped lines, dialogH
		// is 6 + 3*12 = 42 and dialogBoxY is (320 - 42) >> 1 = 139.
		dialogBoxX = 180 - dialogW >> 1;
		dialogBoxY = 320 - dialogH >> 1;
		dialogMultiLine = wrappedLinesCount > 1;
		dialogInnerW = dialogW - FRAME_PADDING;
		dialogInnerH = dialogH - FRAME_PADDING;
		dialogTextX = dialogBoxX + 3;
		dialogTextY = dialogBoxY + 3;

		// Input is cleared so the key that opened the dialog does not also act on it.
		clearKeys();
	}

    private static void drawOpenDialog() {
        // dialogClosed stays true from the close in closeDialog until the next call here.
        dialogClosed = false;
        if (!dialogShown) return;

        resetClip();
        drawBox(dialogBoxX, dialogBoxY, dialogW, dialogH, 0);

        // dialogTextIndex must index dialogTextIds (0..4) whenever dialogShown is set.
        short txt = dialogTextIds[dialogTextIndex];
        if (dialogMultiLine) {
            drawTextBlock(dialogTextX, dialogTextY, dialogInnerW, dialogInnerH, txt, 0, 0, unlimitedLines, 3, 0);
        } else {
            drawMarqueeText(dialogTextX, dialogTextY, dialogInnerW, dialogInnerH, txt, 0);
        }
        readSoftKeys(1, 0);
    }
    private static boolean handleDialogKeys() {
        if (!dialogShown) return false;

        int softKeyChoice = readSoftKeysOrSelect(1, 0, true);
        if (softKeyChoice == 1) {
            dialogResult = 1;
            // -500 marks "no follow-up action", and the dialog closes at once. Kind 3 arises only
            // for key index 1 on confirm, which makes closeDialog save.
            if (leftAction != -500) {
                dialogResult = 2;
                if (dialogTextIndex == 1) {
                    dialogResult = 3;
                }
                changeState(leftAction, leftActionArg, leftActionArg2);
            } else {
                closeDialog();
            }
        } else if (softKeyChoice == 0) {
            dialogResult = 1;
            if (rightAction != -500) {
                dialogResult = 2;
                changeState(rightAction, rightActionArg, rightActionArg2);
            } else {
                closeDialog();
            }
        }

        // resetInput runs whether or not a choice was made. Returning true tells the caller the open
        // dialog took this frame's input.
        resetInput();
        return true;
    }
    private static void closeDialog() {
        if (!dialogShown) return;
        // Only kinds 1 to 3 close the dialog. Kind 0 leaves dialogShown set, but dialogResult is still
        // reset.
        switch (dialogResult) {
            case 1:
            case 2:
            case 3:
                if (dialogResult == 3) {
                    saveSlot();
                }
                dialogShown = false;
                clearKeys();
                dialogClosed = true;
                break;
        }
        dialogResult = 0;
    }
    // Builds a 16.16 fixed-point table of count steps running from 0 to 65536:
    // 1 linear, 3 quarter sine, anything else half cosine.
    public static int[] makeTable(int count, int type) {
        switch (type) {
            case 1: {
                int steps = count;
                int[] result = new int[count];
                // count must be at least 2 here, since there is no single-entry case and count 1
                // divides by zero. For count 5 the step is 16384, giving 0, 16384, 32768, 49152,
                // 65536.
                int step = 65536 / (steps - 1);
                int value = 0;
                for (int i = 0; i < steps; ++i) {
                    result[i] = value;
                    value += step;
                }
                // Integer division can fall short of the end: for count 4 the step is 21845 and
                // the last value would be 65535, so it is forced to 65536.
                result[steps - 1] = 65536;
                return result;
            }
            case 2:
                return makeHalfTable(count);
            case 3: {
                int steps = count;
                if (count < 2) {
                    int[] single = new int[1];
                    single[0] = 65536;
                    return single;
                }
                int[] result = new int[steps];
                // 5898240 is 90 << 16, so angle holds degrees in 16.16. For count 3 the step is 45
                // degrees and the middle entry reads sinTable[45].
                int step = 5898240 / (steps - 1);
                int angle = 0;
                for (int i = 0; i < steps; ++i) {
                    // angle >> 8 leaves degrees times 256, so degree is the whole part and frac is
                    // the 1/256 remainder used to blend neighbouring table entries.
                    int fineAngle = angle >> 8;
                    int degree = fineAngle >> 8;
                    int nextDegree = (degree + 1) % 360;
                    int from = sinTable[degree % 360];
                    int to = sinTable[nextDegree];
                    int frac = fineAngle % 256;
                    // Shift has the lowest precedence, so the whole weighted sum is divided by
                    // 256.
                    result[i] = from * (256 - frac) + (to * frac) >> 8;
                    angle += step;
                }
                result[steps - 1] = 65536;
                return result;
            }
            default:
                return makeHalfTable(count);
        }
    }
    private static int[] makeHalfTable(int count) {
        if (count < 2) {
            int[] result = new int[1];
            result[0] = 65536;
            return result;
        }
        int[] halfCurve = new int[count];
        // 11796480 is 180 << 16. For count 3 the step is 90 degrees and the middle entry is (65536
        // - angleCos[90]) >> 1.
        int step = 11796480 / (count - 1);
        int angle = 0;
        for (int i = 0; i < count; ++i) {
            int fineAngle = angle >> 8;
            int degree = fineAngle >> 8;
            int nextDegree = (degree + 1) % 360;
            int from = angleCos[degree % 360];
            int to = angleCos[nextDegree];
            int frac = fineAngle % 256;
            // The shift applies to the whole difference, halving 65536 minus the interpolated
            // cosine.
            halfCurve[i] = 65536 - (from * (256 - frac) + (to * frac) >> 8) >> 1;
            angle += step;
        }
        halfCurve[count - 1] = 65536;
        return halfCurve;
    }
    private static void setActiveTable(int index) {
        int[] table = touchTables[index];
        int newIndex = index;
        // Reselecting the current index returns early, so the per-record fields are not cleared
        // again.
        if (activeTableIndex == newIndex) {
            return;
        }
        touchAreas = table;
        activeTableIndex = newIndex;
        if (touchAreas != null) {
            touchAreasChanged = true;
            // Tables are records of 7 ints; field 6 of each is cleared. touchTables[1] holds three
            // records, so entries 6, 13 and 20 are reset.
            for (int i = 0; i < touchAreas.length; i += 7) {
                // touchAreas is the same array as touchTables[index], so this reset persists in
                // the stored table.
                touchAreas[i + 6] = 0;
            }
        }
        touchAreasChanged = true;
    }
    public static void resetLayout() {
        if (pressNotDragged) {
            return;
        }
        setPaused(false);
        // Positions are 16.16, so 90 * 65536 is pixel 90. The camera is added here because
        // relative is false.
        setOrigin(cameraX + 90 * 65536, cameraY + 160 * 65536, false);
        restoreCameraFocus(true);
    }
    private static void clearFlags() {
        tapPending = false;
        pressNotDragged = false;
    }
    private static void setOrigin(int x, int y, boolean relative) {
        // relative adds the camera offset on both axes. Board and cursor start on the same point,
        // with drag, fade and scroll cleared.
        int baseX = x + (relative ? cameraX : 0);
        int cameraOffsetY = relative ? cameraY : 0;
        int originX = baseX;
        int originY = y + cameraOffsetY;
        boardX = baseX;
        cursorStartX = originX;
        boardY = originY;
        cursorStartY = originY;
        dirty = false;
        pickedEntity = -1;
        cursorSpeedY = 0;
        cursorSpeedX = 0;
        inputDy = 0;
        inputDx = 0;
    }
    private static void resetState() {
        stageIndex = 0;
        startedStageBits = 0;
        pendingStage = -1;
    }
    private static boolean isStageBitSet(int bit) {
        if ((startedStageBits & 1 << bit) != 0) {
            return true;
        }
        return false;
    }
    private static void startStage(int stage) {
        clearCommands();
        // -1 resumes the phase saved in nextPhase without restarting the stage.
        if (stage == -1) {
            phase = nextPhase;
            return;
        }
        // Stage 0 starts without the sound cue.
        if (stage != 0) {
            int stageSound = 20;
            playSoundLoaded(stageSound, 1);
        }
        phase = 0;
        stageIndex = (byte) stage;
        // Each started stage sets its bit in startedStageBits, which isStageBitSet reads. Stage numbers
        // must stay below 16 to fit the short.
        startedStageBits |= (short) (1 << stage);
        substageIndex = 0;
        shapeIndex = -1;
        int soundId = 7;
        playSound(soundId);
        stageTextId = (short) stageSequences[stageIndex][0];
        initTiming();
        phaseStartTime = 0;
        stageTimer = 0;
        setActiveTable(1);
    }
    private static void setExitParams(int state, int exitCommand, int exitArg, int delay) {
        pendingStage = (byte) state;
        afterStageState = (byte) exitCommand;
        afterStageParam = exitArg;
        actionDelay = 0;
        stageTimer = 0;
    }
    private static void endPhase() {
        inUpdatePhase = false;
        // Only the exit phase 2 stops sound 7 and switches back to table 0.
        if (phase != 2) {
            return;
        }
        int soundId = 7;
        SoundManager.stop(soundId);
        releaseTracks();
        setActiveTable(0);
    }
    private static void updatePhase() {
        inUpdatePhase = true;
        updateTiming();

        int leaveStage = 0;
        // Phase 0 holds a still frame until stageTimer is 10000 past phaseStartTime; at the
        // default frameDelta of 40 that is 250 calls. shapeIndex starts at -1, so the first
        // timeout selects frame 0. Running past the last frame moves to the next substage or ends
        // the stage.
        if (phase == 0 && stageTimer - phaseStartTime > 10000) {
            ++shapeIndex;
            if (shapeIndex >= stageShapes[stageIndex].length) {
                ++substageIndex;
                if (substageIndex < stageSequences[stageIndex].length) {
                    nextPhase = 0;
                    advanceSubstage();
                } else {
                    leaveStage = 1;
                }
            } else {
                nextPhase = 1;
                releaseTracks();
                short shape = stageShapes[stageIndex][shapeIndex];
                // Shape data and track positions are reloaded only when the shape changes.
                // Repeating the same shape keeps segmentIndex and segmentAccum where they were.
                if (shape != currentShape) {
                    currentShape = shape;
                    clearTrackData();
                    seekFile(shape);
                    segmentEnd = readShort();
                    partIds = new short[readShort()];
                    for (int i = 0; i < partIds.length; ++i) {
                        partIds[i] = readShort();
                    }
                    short partCount = readShort();
                    short sliceCount = partCount;
                    partSlots = new short[partCount];
                    partXs = new short[sliceCount];
                    partYs = new short[sliceCount];
                    partScales = new short[sliceCount];
                    partAngles = new short[sliceCount];
                    partOrder = new short[sliceCount];
                    partMirrored = new boolean[sliceCount];
                    partVisible = new boolean[sliceCount];
                    for (int i = 0; i < partSlots.length; ++i) {
                        partSlots[i] = 0;
                        partXs[i] = 0;
                        partYs[i] = 0;
                        partScales[i] = 4096;
                        partAngles[i] = 0;
                        partOrder[i] = (short) i;
                        partMirrored[i] = false;
                        partVisible[i] = true;
                    }
                    activeSegments = new short[readShort()];
                    short trackCount = readShort();
                    trackData = new short[trackCount];
                    for (int i = 0; i < trackCount; ++i) {
                        trackData[i] = readShort();
                    }
                    if (partPrograms == null) {
                        partPrograms = new byte[partIds.length][];
                    }
                    // Parts sharing an id share one loaded shape program
                    for (int i = 0; i < partIds.length; ++i) {
                        partPrograms[i] = null;
                        for (int j = 0; j < i; ++j) {
                            if (partIds[i] == partIds[j]) {
                                partPrograms[i] = partPrograms[j];
                                break;
                            }
                        }
                        if (partPrograms[i] == null) {
                            shape = partIds[i];
                            partPrograms[i] = loadFileById(shape);
                        }
                    }
                    segmentIndex = 0;
                    segmentPos = 0;
                    segmentAccum = 0;
                    for (int i = 0; i < activeSegments.length; ++i) {
                        activeSegments[i] = -1;
                    }
                }
                // The start is set one frame ahead because stageTimer gets frameDelta added at
                // the end of this call.
                phaseStartTime = stageTimer + frameDelta;
                changeState(15, -1, -1);
            }
        }
        if (phase == 1) {
            // segmentAccum sums frameDelta and segmentPos is that sum divided by 10. At frameDelta
            // 40 the position advances 4 per call.
            segmentPos = (segmentAccum += frameDelta) / 10;
            for (int i = 0; i < activeSegments.length; ++i) {
                if (activeSegments[i] >= 0) {
                    applyTrack(activeSegments[i]);
                    // A running segment stays active until the position reaches the end stored at
                    // offset 3 of its record.
                    if (segmentPos >= trackData[activeSegments[i] + 3]) {
                        activeSegments[i] = -1;
                    }
                }
            }
            // trackData is a packed list of records with the start position at offset 1.
            // Records that applyTrack accepts take 5 shorts and carry their end at offset 3; the
            // others take 3.
            while (segmentIndex < trackData.length
                    && segmentPos >= trackData[segmentIndex + 1]) {
                if (applyTrack(segmentIndex)) {
                    if (segmentPos < trackData[segmentIndex + 3]) {
                        // If every activeSegments slot is taken, the record is stepped once but
                        // not kept running.
                        for (int j = 0; j < activeSegments.length; ++j) {
                            if (activeSegments[j] == -1) {
                                activeSegments[j] = (short) segmentIndex;
                                break;
                            }
                        }
                    }
                    segmentIndex += 5;
                    continue;
                }
                segmentIndex += 3;
            }
            if ((segmentPos >= segmentEnd ? 1 : 0) != 0) {
                ++substageIndex;
                if (substageIndex >= stageSequences[stageIndex].length) {
                    leaveStage = 1;
                } else {
                    nextPhase = 0;
                    advanceSubstage();
                }
            }
        }
        saveClip();
        // The 144x90 clip at (18,115) is centred on (90,160), the same point used below as the
        // drawing centre and by resetLayout.
        setClipRect(18, 115, 144, 90);
        if (phase == 0) {
            drawPanel(18, 115, 144, 90, stageTextId, 2, true);
        } else if (phase == 1) {
            int centerX = 90;
            int centerY = 160;
            for (int order = 0; order < partOrder.length; ++order) {
                short part = partOrder[order];
                if (partVisible[part]) {
                    int partX = centerX + (fixedMul(partXs[part], 28311552) >> 16);
                    int partY = centerY + (fixedMul(partYs[part], 28311552) >> 16);
                    int scale = fixedMul((partScales[part] & 0xffff) << 4, 35389);
                    // partSlots picks which loaded program in partPrograms a part draws, so several
                    // parts can share one program.
                    byte[] program = partPrograms[partSlots[part]];
                    short angle = partAngles[part];
                    boolean mirror = partMirrored[part];
                    // Byte 0 of each program is skipped, so opcodes start at index 1.
                    int pc = 1;
                    // Scale is folded into the rotation, so a point (x,y) lands at partX + (cosV*x
                    // - sinV*y >> 16), partY + (sinV*x + cosV*y >> 16). angle indexes the trig
                    // tables directly and must stay within 0..359.
                    int cosV = fixedMul(scale, angleCos[angle]);
                    int sinV = fixedMul(scale, sinTable[angle]);
                    // Shape program opcodes: 0 colour, 1 disc, 2 triangle,
                    // 3 quad (an axis-aligned rectangle when unrotated), 4 line
                    while (pc < program.length) {
                        switch (program[pc]) {
                            case 0:
                                setColor(program[pc + 1] & 255, program[pc + 2] & 255, program[pc + 3] & 255);
                                pc += 4;
                                continue;

                            case 1: {
                                int px = program[pc + 1];
                                byte py = program[pc + 2];
                                byte radius = program[pc + 3];
                                pc += 4;
                                // Mirroring negates x before rotation, so the part flips about its
                                // own vertical axis.
                                if (mirror) {
                                    px = -px;
                                }
                                // The shift applies after the multiply: (radius*scale)*2 >> 16 is
                                // the diameter in pixels.
                                int diameter = (radius * scale << 1) >> 16;
                                int cy = partY + ((sinV * px + cosV * py) >> 16);
                                int cx = partX + ((cosV * px - sinV * py) >> 16);
                                int half = diameter >> 1;
                                graphics.fillArc(cx - half, cy - half, diameter, diameter, 0, 360);
                                continue;
                            }

                            case 2: {
                                pc++;
                                int x1 = program[pc++];
                                byte y1 = program[pc++];
                                int x2 = program[pc++];
                                byte y2 = program[pc++];
                                int x3 = program[pc++];
                                byte y3 = program[pc++];
                                if (mirror) {
                                    x1 = -x1;
                                    x2 = -x2;
                                    x3 = -x3;
                                }
                                fillTriangle(partX + ((cosV * x1 - sinV * y1) >> 16),
                                        partY + ((sinV * x1 + cosV * y1) >> 16),
                                        partX + ((cosV * x2 - sinV * y2) >> 16),
                                        partY + ((sinV * x2 + cosV * y2) >> 16),
                                        partX + ((cosV * x3 - sinV * y3) >> 16),
                                        partY + ((sinV * x3 + cosV * y3) >> 16));
                                continue;
                            }

                            case 3: {
                                pc++;
                                int x1 = program[pc++];
                                byte y1 = program[pc++];
                                int x2 = program[pc++];
                                byte y2 = program[pc++];
                                int x3 = program[pc++];
                                byte y3 = program[pc++];
                                if (mirror) {
                                    x1 = -x1;
                                    x2 = -x2;
                                    x3 = -x3;
                                }
                                // Quad records always hold four points, 9 bytes in all. The
                                // unrotated form reads three points and skips the fourth with pc
                                // += 2. It fills from the left one of points 1 and 2 with width
                                // |x2-x1| (a mirrored part swaps them) and height y3-y1, and the
                                // +1 keeps both edges.
                                if (angle != 0) {
                                    int x4 = program[pc++];
                                    byte y4 = program[pc++];
                                    if (mirror) {
                                        x4 = -x4;
                                    }
                                    int ax = partX + ((cosV * x1 - sinV * y1) >> 16);
                                    int ay = partY + ((sinV * x1 + cosV * y1) >> 16);
                                    int bx = partX + ((cosV * x2 - sinV * y2) >> 16);
                                    int by = partY + ((sinV * x2 + cosV * y2) >> 16);
                                    int cx = partX + ((cosV * x3 - sinV * y3) >> 16);
                                    int cy = partY + ((sinV * x3 + cosV * y3) >> 16);
                                    int dx = partX + ((cosV * x4 - sinV * y4) >> 16);
                                    int dy = partY + ((sinV * x4 + cosV * y4) >> 16);
                                    // A rotated quad is split along the a-c diagonal into two
                                    // triangles.
                                    fillTriangle(ax, ay, bx, by, cx, cy);
                                    fillTriangle(ax, ay, cx, cy, dx, dy);
                                    continue;
                                }
                                pc += 2;
                                fillRect(partX + ((Math.min(x1, x2) * scale) >> 16), partY + ((y1 * scale) >> 16),
                                        ((Math.abs(x2 - x1) * scale) >> 16) + 1, (((y3 - y1) * scale) >> 16) + 1);
                                continue;
                            }

                            case 4: {
                                int x1 = program[pc + 1];
                                byte y1 = program[pc + 2];
                                int x2 = program[pc + 3];
                                byte y2 = program[pc + 4];
                                pc += 5;
                                if (mirror) {
                                    x1 = -x1;
                                    x2 = -x2;
                                }
                                drawLine(partX + ((cosV * x1 - sinV * y1) >> 16),
                                        partY + ((sinV * x1 + cosV * y1) >> 16),
                                        partX + ((cosV * x2 - sinV * y2) >> 16),
                                        partY + ((sinV * x2 + cosV * y2) >> 16));
                                continue;
                            }

                            default:
                                continue;
                        }
                    }
                }
            }
        }
        restoreClip();
        drawBorderedArea(18, 115, 144, 90);
        // Choice 4 skips ahead. In phase 0 it pushes the timer past the 10000 limit so the next
        // call advances; in phase 1, zeroing segmentEnd ends playback on the next call. Choice 5
        // leaves at once.
        int choice = readSoftKeysOrSelect(4, 5, true);
        if (choice == 4) {
            if (phase == 0) {
                stageTimer += 10000;
            } else if (phase == 1) {
                segmentEnd = 0;
            }
        } else if (choice == 5) {
            leaveStage = 1;
        }
        // Leaving sets phase 2 and begins the exit action stored by setExitParams.
        if (leaveStage != 0) {
            phase = 2;
            changeState(afterStageState, afterStageParam, 1);
        }

        stageTimer += frameDelta;
        drawTransitionFrame();
    }
    private static void advanceSubstage() {
        stageTextId = (short) stageSequences[stageIndex][substageIndex];
        phaseStartTime = stageTimer + frameDelta;
        changeState(15, -1, -1);
    }
    /**
     * This is a four-slot ring: commandWrite is the write slot, commandRead the read slot and commandCount
     * the count. A full queue returns false and overwrites nothing. Arguments are narrowed to
     * short and type to byte.
     */
    public static boolean enqueueCommand(int type, int argA, int argB, int delay) {
        if (commandCount < 4) {
            commandTypes[commandWrite] = (byte) type;
            commandTitleIds[commandWrite] = (short) argA;
            commandTextIds[commandWrite] = (short) argB;
            commandDelay[commandWrite] = (short) delay;
            commandWrite = (commandWrite + 1) % 4;
            ++commandCount;
            return true;
        }
        return false;
    }
    private static void tickCommand(int elapsed) {
        if (commandCount > 0) {
            // The wait uses the delay of the head command. The timer is zeroed and then this
            // call's elapsed time is added, so the next wait counts from there.
            if (commandTimer >= commandDelay[commandRead]) {
                commandTimer = 0;
                changeState(3, 0, -1);
            }
            commandTimer += elapsed;
        } else {
            commandTimer = 0;
        }
    }
    private static void runCommand() {
        inUpdatePhase = true;
        updateTiming();
        switch (commandTypes[commandRead]) {
            case 0:
                renderFrame();
                break;
            case 1:
                drawOutfitMenu();
                break;
            case 2:
                drawZoneMap();
                break;
        }
        switch (commandTypes[commandRead]) {
            case 0:
            case 1:
                drawDialog(144, commandTitleIds[commandRead], commandTextIds[commandRead]);
                break;
            case 2:
                drawDialog(144, 202, commandTextIds[commandRead]);
                break;
        }

        if (readSoftKeys(1, -1) == 1 || isKeyPressed(1)) {
            // Steps are read before the slot is cleared, because clearing sets its type to 0.
            // commandNextState and commandNextParam are indexed by type, so only types 0..2 are valid.
            int stepA = commandNextState[commandTypes[commandRead]];
            int stepB = commandNextParam[commandTypes[commandRead]];
            if (commandCount > 0) {
                commandTypes[commandRead] = 0;
                commandTextIds[commandRead] = 0;
                commandTitleIds[commandRead] = 0;
                commandDelay[commandRead] = 0;
                commandRead = (commandRead + 1) % 4;
                --commandCount;
            }

            // The step action begins even when the queue was already empty.
            changeState(stepA, stepB, -1);
        }
        drawTransitionFrame();
    }
    private static void updateTierSound() {
        int current = getTier();
        if (current == musicTier) {
            return;
        }
        int soundA = 9;
        SoundManager.stop(soundA);
        int soundB = 10;
        SoundManager.stop(soundB);
        int soundC = 11;
        SoundManager.stop(soundC);
        // All three loops are stopped first so only one plays. Any index other than 0 or 1 selects
        // sound 11.
        musicTier = -1;
        if (current == 0) {
            soundA = 9;
            playSound(soundA);
        } else if (current == 1) {
            soundB = 10;
            playSound(soundB);
        } else {
            soundC = 11;
            playSound(soundC);
        }

        musicTier = current;
    }
    private static void releaseResources() {
        releaseTileCache();
        int count = 0;
        if (panels != null) {
            count = 21;
            // Slots 20 down to 1 are released and slot 0 is kept, so panels needs at least 21
            // entries.
            while (--count >= 0) {
                int slot = count;
                if (panelCount >= 0
                        && slot != 0 && panels[slot] != null) {
                    panels[slot].release();
                    panels[slot] = null;
                    --panelCount;
                    collectGarbage();
                }

            }

        }
        boardUnits = null;
        entitySpriteY = null;
        xs = null;
        entitySizes = null;
        entityDataIndex = null;
        entityGroups = null;
        entityKinds = null;
        drawOrder = null;
        ys = null;
        entitySpriteX = null;
        entityDrawFlags = null;
        entityFlags = null;
        tapBoxSizes = null;
        tapBoxOffsets = null;
        reservedSpots = null;
        zonePoints = null;

        count = 0;
        while (count < 3) {
            releaseImage(tilesetFirstImages[count]);
            ++count;
        }
        levelData = null;
        tileGrid = null;

        endMiniGame(true);
        collectGarbage();
    }

    /**
     * Runs one frame. Ambient sound, HUD, queue and world updates run first, then the
     * mode-specific logic, then drawOpenDialog and drawTransitionFrame. The game-over branch and a
     * fired exit return early and skip those last two calls for that frame.
     */
    private static void updateFrame() {
        // The level's ambient sound starts once, after more than 5 frames. ambientPlayed latches only for
        // levelIndex 0..6, so other values repeat this check every frame.
        if (!ambientPlayed) {
            idleFrames++;
            if (idleFrames > 5) {
                switch (levelIndex) {
                    case 0:
                        playSoundLoaded(13, 1);
                        ambientPlayed = true;
                        break;
                    case 1:
                        playSoundLoaded(10, 1);
                        ambientPlayed = true;
                        break;
                    case 2:
                        playSoundLoaded(9, 1);
                        ambientPlayed = true;
                        break;
                    case 3:
                        playSoundLoaded(14, 1);
                        ambientPlayed = true;
                        break;
                    case 4:
                        playSoundLoaded(10, 1);
                        ambientPlayed = true;
                        break;
                    case 5:
                        playSoundLoaded(12, 1);
                        ambientPlayed = true;
                        break;
                    case 6:
                        playSoundLoaded(11, 1);
                        ambientPlayed = true;
                        break;
                    default:
                        break;
                }
            }
        }

        inUpdatePhase = true;
        updateBlink();
        boolean triggered = handleDialogKeys();
        steerCursor();
        int dt = frameDelta;
        routeMarkerAnim.update(dt);
        stepMarkerAnim.update(dt);
        // Both indexes must be valid, since they select ruleTypes and paths rows. -1 disables
        // the timed events.
        if (currentRoute != -1 && currentStep != -1) {
            if (needsRefresh) {
                needsRefresh = false;
                markStepTargets();
            }
            ruleTimer -= dt;
            // About once per second of frameDelta, every cell marked 2 enqueues event 2 for its
            // path target. The timer restarts at 1000 and drops any overshoot.
            if (ruleTimer <= 0) {
                ruleTimer = 1000;
                int k = 0;
                int len = ruleTypes[currentRoute][currentStep].length;
                while (true) {
                    if (!(k < len)) {
                        break;
                    }
                    if (ruleTypes[currentRoute][currentStep][k] == 2) {
                        short target = ruleParams[currentRoute][currentStep][k][1];
                        onTrigger(2, target, countStars(0, target), -1, -1);
                    }
                    k++;
                }
            }
        }
        eventHandler.update(dt);

        MenuItem selectedItem = menuItems[0];
        selectedItem.update(dt);
        short[] queueCommands = queuedCommands;
        short[] queueTargets = queuedTargets;
        byte[] queueArg1 = queuedParam0;
        byte[] queueArg2 = queuedParam1;
        byte[] queueArg3 = queuedParam2;
        short selectedType = selectedItem.getType();
        {
            // queuedCommands, queuedTargets and queuedParam0/1/2 are parallel arrays holding the command
            // queue, and queueCount is its length. Entry 0 is the command being run. The head is dropped
            // only when cancelEnabled is set and panel 0 is idle.
            if (queueCount > 0) {
                if (cancelEnabled) {
                    if (panels[0].isIdle()) {
                        queueCount--;
                        int cq = 0;
                        // Shifts entries 1→0 and 2→1, so the queue holds at most three entries and
                        // every parallel array needs at least three slots.
                        do {
                            if (!(cq < 2)) {
                                break;
                            }
                            queueCommands[cq + 0] = queueCommands[cq + 1];
                            queueTargets[cq + 0] = queueTargets[cq + 1];
                            queueArg1[cq + 0] = queueArg1[cq + 1];
                            queueArg2[cq + 0] = queueArg2[cq + 1];
                            queueArg3[cq + 0] = queueArg3[cq + 1];
                            cq++;
                        } while (true);
                        // -1 marks the slot freed by the shift in queuedTargets. The next head is
                        // issued right away, so the following command starts in the same frame.
                        queueTargets[queueCount + 0] = -1;
                        if (queueCount > 0) {
                            issueCommandFull(queueCommands[0], queueTargets[0], queueArg1[0], queueArg2[0],
                                    queueArg3[0]);
                        }
                    } else if (queueCommands[0] != selectedItem.getType()) {
                    }
                }
            } else if (!selectedItem.isActive()) {
                // With an empty queue, a pending command on menuItems[0] is copied into slot 0 as
                // the queue head without being issued again. Its target is stored in internal
                // index form.
                if (selectedItem.isPending()) {
                    queueCommands[0 + 0] = selectedType;
                    queueTargets[0 + 0] = toInternalIndex(selectedItem.target);
                    queueArg1[0 + 0] = selectedItem.params[0];
                    queueArg2[0 + 0] = selectedItem.params[1];
                    queueArg3[0 + 0] = selectedItem.params[2];
                    queueCount = 1;
                }
            }
            if (selectedItem.getType() != -1) {
                if (isUnitSlot(queuedTargets[0])) {
                    showPersonInfo(toExternalIndex(queuedTargets[0]));
                }
            } else {
                if (!inputEnabled && (mode == 0 || mode == 1)) {
                    inputEnabled = true;
                }
                // Type -1 means menuItems[0] has no command, so it is reset to type 30. Input is
                // also re-enabled in modes 0 and 1.
                selectedItem.setType(30);
            }
        }
        {
            if (mode != 3) {
                MenuItem[] items = menuItems;
                int i = 1;
                do {
                    if (!(i < 7)) {
                        break;
                    }
                    // boardUnits[1..6] map slots to unit ids. Unit 0's item was updated above, and
                    // mode 3 freezes the other units' items.
                    MenuItem item = items[boardUnits[i]];
                    item.update(dt);
                    i++;
                } while (true);
            }
        }

        boolean wasGameOver = savePromptDue;
        boolean exitActive = pendingStage >= 0;
        // The world, camera and HUD advance only while no exit is pending and the game is not
        // over.
        if (!exitActive && !wasGameOver) {
            int step = frameDelta;
            // inputDx and inputDy are per-frame accelerations that are zeroed after use, so input
            // must set them again each frame. Without input, a speed within ±104856 (≈1.6) snaps
            // to 0. Otherwise it moves 52428 (≈0.8) toward 0.
            if (inputDx == 0 && inputDy == 0) {
                // no input: let the scroll speed decay
                if (Math.abs(cursorSpeedX) < 104856) {
                    cursorSpeedX = 0;
                } else if (cursorSpeedX > 0) {
                    cursorSpeedX -= 52428;
                } else if (cursorSpeedX < 0) {
                    cursorSpeedX += 52428;
                }
                if (Math.abs(cursorSpeedY) < 104856) {
                    cursorSpeedY = 0;
                } else if (cursorSpeedY > 0) {
                    cursorSpeedY -= 52428;
                } else if (cursorSpeedY < 0) {
                    cursorSpeedY += 52428;
                }
                // While dragging with no input, the board cursor is pinned to the dragged entity's
                // anchor. Cards add an offset packed in recordTable, and panels add
                // Panel.offsetX/offsetY.
                if (pickedEntity >= 0) {
                    short unitIndex = pickedEntity;
                    int[] point = pinPoint;
                    int cx = entitySpriteX[unitIndex];
                    int cy = entitySpriteY[unitIndex];
                    if (unitIndex < baseIndex) {
                        short offset = recordTable[entityDataIndex[unitIndex] + 9];
                        // Sign-extends the low byte of the packed anchor offset. The cast to byte
                        // already extends it, and the <<7 >>7 pair leaves that value unchanged.
                        // Example: offset 0x03FE gives mx = -2 and a vertical part of +3. A
                        // flipped card (orient bit 8) mirrors only the horizontal part.
                        int mx = (byte) offset << 7 >> 7;
                        cx += (entityDrawFlags[unitIndex] & 8) != 0 ? -mx : mx;
                        cy += (byte) (offset >> 8 & 0xff) << 7 >> 7;
                    } else {
                        int k = unitIndex - baseIndex;
                        cx += Panel.offsetX[k];
                        cy += Panel.offsetY[k];
                    }
                    point[0] = cx;
                    point[1] = cy;
                    boardX = pinPoint[0] << 16;
                    boardY = pinPoint[1] << 16;
                }
            } else {
                // Input against the current speed is quadrupled so the cursor reverses faster.
                // Example: inputDx 2 while cursorSpeedX < 0 becomes 8.
                if ((inputDx > 0 && cursorSpeedX < 0) || (inputDx < 0 && cursorSpeedX > 0)) {
                    inputDx <<= 2;
                }
                if ((inputDy > 0 && cursorSpeedY < 0) || (inputDy < 0 && cursorSpeedY > 0)) {
                    inputDy <<= 2;
                }
                cursorSpeedX += inputDx * (step >> 1);
                cursorSpeedY += inputDy * (step >> 1);
            }

            // Speed is limited to ±16777 (≈0.256 per ms). The cursor then moves by speed × step
            // and is kept 943718 (≈14.4) inside the world bounds.
            cursorSpeedX = clamp(cursorSpeedX, -16777, 16777);
            cursorSpeedY = clamp(cursorSpeedY, -16777, 16777);
            boardX = clamp(boardX + cursorSpeedX * step, 943718, worldMaxX - 943718);
            boardY = clamp(boardY + cursorSpeedY * step, 943718, worldMaxY - 943718);
            inputDy = 0;
            inputDx = 0;
            if (pickedEntity != -1 && pathIndex > 0) {
                pathIndex -= step;
            }

            getPickedIndex();

            {
                short[] orient = entityDrawFlags;
                short[] groups = entityGroups;
                short[] kinds = entityKinds;
                boolean[] occupied = hasEffect;
                ImageSet[] sprites = animations;
                int index = baseIndex;
                // Walks entities from baseIndex - 1 down to 0. Those with orient bit 0x10 clear
                // and group bit 2 set are animated. Occupied ones update their matching entries
                // among the 10 actor effects instead of the shared kind sprite, and finished
                // effects are removed.
                while (--index >= 0) {
                    if ((orient[index] & 0x10) == 0 && (groups[index] & 2) != 0) {
                        if (occupied[index]) {
                            short external = toExternalIndex(index);
                            for (int k = 0; k < 10; k++) {
                                if (effectOwners[k] == external) {
                                    effectAnims[k].update(step);
                                    if (effectAnims[k].isFinished()) {
                                        removeEffect(effectOwners[k]);
                                    }
                                }
                            }
                            continue;
                        }
                        sprites[kinds[index]].update(step);
                    }
                }
            }

            for (int k = 0; k < 7; k++) {
                panels[boardUnits[k]].animate(step);
            }

            Panel[] panelList = panels;
            // Every 3000+ ms, units 1..6 either stop or get a fresh behaviour mask. Paused play
            // clears mask bit 4.
            if ((freeWillTimer += step) > 3000) {
                freeWillTimer = 0;
                for (int k = 1; k < 7; k++) {
                    byte id = boardUnits[k];
                    if (!panelList[id].hasState(647)) {
                        panelList[id].stop();
                    } else {
                        int mask = computeMask(id);
                        if (isMiniGameOn()) {
                            mask &= ~4;
                        }
                        if (mask != 0) {
                            panelList[id].applyMask(mask);
                        }
                    }
                }
            }

            Panel panel = panelList[0];
            if (freeWillOn) {
                // playerIdleTime stops growing past 20000. From then on, an idle panel 0 gets a new
                // mask every frame, with bits 1, 2 and 4 cleared while paused.
                if (playerIdleTime > 20000) {
                    if (panel.isIdle()) {
                        int mask = computeMask(0);
                        if (isMiniGameOn()) {
                            mask &= ~7;
                        }
                        panel.applyMask(mask);
                    }
                } else {
                    playerIdleTime += step;
                }
            } else {
                panel.stop();
            }
            // With music off, slot 0 is stopped above and left out of the per-frame update.
            for (int k = freeWillOn ? 0 : 1; k < 7; k++) {
                panelList[boardUnits[k]].update(step);
            }

            // Bit 2 of boardDirtyFlags requests re-projection of entities flagged 0x40.
            // projectToScreen leaves the result in pixelPosX/pixelPosY. Bit 1 records that something
            // moved, and bit 2 is consumed here.
            if ((boardDirtyFlags & 2) != 0) {
                short[] orient = entityDrawFlags;
                int[] xList = xs;
                int[] yList = ys;
                short[] screenX = entitySpriteX;
                short[] screenY = entitySpriteY;
                boolean moved = false;
                int index = baseIndex;
                while (--index >= 0) {
                    if ((orient[index] & 0x40) != 0) {
                        moved = true;
                        orient[index] &= ~0x40;
                        projectToScreen(xList[index], yList[index]);
                        screenX[index] = pixelPosX;
                        screenY[index] = pixelPosY;
                    }
                }
                if (moved) {
                    boardDirtyFlags |= 1;
                }
                boardDirtyFlags &= ~2;
            }

            int focusX;
            int focusY;
            // cameraFocus -1 follows the board cursor and -2 a fixed point. Values below baseIndex
            // follow a card, and any other value follows a panel entity 40 px above its base.
            if (cameraFocus == -1) {
                focusX = boardX;
                focusY = boardY;
            } else if (cameraFocus == -2) {
                focusX = dragFocusX + 5898240;
                focusY = dragFocusY + 10485760;
            } else if (cameraFocus < baseIndex) {
                int slotX = xs[cameraFocus];
                int slotY = ys[cameraFocus];
                int size = entitySizes[cameraFocus] & 0xffff;
                int targetX;
                int targetY;
                if ((entityDrawFlags[cameraFocus] & 8) != 0) {
                    // The card size packs two 8-bit dimensions. <<14 turns each into a quarter
                    // unit in 16.16, and flipping swaps which one applies to X. Example: size
                    // 0x0804 unflipped moves the target by (-1.0, -2.0).
                    targetX = slotX - ((size >> 8 & 0xff) << 14);
                    targetY = slotY - ((size & 0xff) << 14);
                } else {
                    targetX = slotX - ((size & 0xff) << 14);
                    targetY = slotY - ((size >> 8 & 0xff) << 14);
                }
                projectToScreen(targetX, targetY);
                focusX = pixelPosX << 16;
                focusY = pixelPosY << 16;
            } else {
                focusX = entitySpriteX[cameraFocus] << 16;
                focusY = entitySpriteY[cameraFocus] - 40 << 16;
            }
            cameraFocusY = focusY;
            // 5898240 is 90<<16 and 10485760 is 160<<16. The camera origin is the focus minus (90,
            // 160), which puts the focus at that screen point. The -2 focus at 486 adds the same
            // offsets back, so there the camera origin equals (dragFocusX, dragFocusY).
            int wantX = focusX - 5898240;
            int wantY = focusY - 10485760;
            if (viewShiftX != 0) {
                // A non-zero viewShiftX pushes the view by nearly a half-width. A positive v adds
                // (90<<16) - v and a negative v subtracts (90<<16) + v. Example: viewShiftX =
                // 1<<16 shifts wantX by 89<<16. viewShiftY does the same with 160.
                wantX += viewShiftX > 0 ? 5898240 - viewShiftX : -(5898240 + viewShiftX);
            }
            if (viewShiftY != 0) {
                wantY += viewShiftY > 0 ? 10485760 - viewShiftY : -(10485760 + viewShiftY);
            }
            int clampedX = clamp(wantX, 0, cameraMaxX);
            int clampedY = clamp(wantY, 0, cameraMaxY);
            int diffX = clampedX - cameraX;
            int diffY = clampedY - cameraY;
            int absX = diffX >= 0 ? diffX : -diffX;
            int absY = diffY >= 0 ? diffY : -diffY;
            // Outside focus -2, gaps under 314572 (≈4.8 px) are ignored, so small movements do not
            // jitter the camera. Focus -2 jumps straight to the target.
            if (cameraFocus != -2) {
                if (absX < 314572) {
                    diffX = 0;
                }
                if (absY < 314572) {
                    diffY = 0;
                }
            }
            int moveX;
            int moveY;
            if (diffX == 0 && diffY == 0) {
                moveY = 0;
                moveX = 0;
                cameraMoving = false;
            } else {
                if (cameraFocus == -2) {
                    moveX = diffX;
                    moveY = diffY;
                } else {
                    // Eases by diff × 3.0 × frameSeconds per frame. Example: frameSeconds 6554 (≈0.1) closes
                    // about 30% of the gap. cameraMoving stays true while the camera moves.
                    moveX = fixedMul(frameSeconds, fixedMul(diffX, 196608));
                    moveY = fixedMul(frameSeconds, fixedMul(diffY, 196608));
                }
                cameraMoving = true;
            }
            cameraX = clamp(cameraX + moveX, 0, cameraMaxX);
            cameraY = clamp(cameraY + moveY, 0, cameraMaxY);

            // Whole seconds move into tick and the remainder is kept. Example: 1040 gives tick + 1
            // and 40 left. The test is > 1000, so exactly 1000 waits for the next frame.
            if ((tickMillis += step) > 1000) {
                int seconds = tickMillis / 1000;
                tickMillis -= seconds * 1000;
                tick += seconds;
            }

            boolean skipPlayer = mode == 2;
            if (!fadeActive) {
                needTimer += step;
                if (hintTimer > 0) {
                    hintTimer = Math.max(0, hintTimer - step);
                }
                // Every unit's three stats drift once per 500+ ms. needRates holds 8 shorts per
                // stat: [1] is the base rate, [4]/[5] the low and high bounds, and [6]/[7] the
                // multipliers used below or above them. Changes are in 8.8 units. Example: rate -2
                // plus a random 0..-12 subtracts just over 2 whole points, and the stat stays
                // within 0..25600 (100<<8).
                if (needTimer > 500) {
                    needTimer = 0;
                    short[] rates = needRates;
                    int slot = 7;
                    while (--slot >= 0) {
                        byte unit = boardUnits[slot];
                        // Units whose menu item has type 0 are skipped, and unit 0 is also skipped
                        // in mode 2.
                        if (skipPlayer && unit == 0 || menuItems[unit] != null && menuItems[unit].getType() == 0) {
                            continue;
                        }
                        short[] stats = unitNeeds[unit];
                        int stat = 0;
                        int offset = 0;
                        while (stat < 3) {
                            // In level 6, stat 1 of every unit other than unit 0 is frozen.
                            if (unit == 0 || levelIndex != 6 || stat != 1) {
                                int change = (rates[offset + 1] << 8) + randomRange(-12, 0);
                                short value = stats[stat];
                                if (value < rates[offset + 4]) {
                                    change = fixedMul(change, rates[offset + 6] << 8);
                                } else if (value > rates[offset + 5]) {
                                    change = fixedMul(change, rates[offset + 7] << 8);
                                }
                                stats[stat] = (short) clamp(value + (change >> 8), 0, 25600);
                                if (unit == 0) {
                                    short state = menuItems[0].getType();
                                    if (state != 0 && state != 2) {
                                        if (hintTimer <= 0) {
                                            short[] playerStats = unitNeeds[0];
                                            // When the player's stat 0 or 1 reaches zero, both
                                            // stats are refilled to 19200 (75<<8) and a stage is
                                            // entered from startLevels. getItemBits(0, 4) must
                                            // yield 0..7 to index that 8-entry table. The
                                            // threshold checks below then read the refilled
                                            // values.
                                            if (playerStats[1] == 0 || playerStats[0] == 0) {
                                                playVibration(4);
                                                showPersonInfo(-1);
                                                clearHint(22);
                                                playerStats[0] = 19200;
                                                playerStats[1] = 19200;
                                                byte pick = getItemBits(0, 4);
                                                enterZone(startLevels[pick]);
                                            }
                                            short level = playerStats[stat];
                                            // Thresholds are 2560 (10<<8) and 7680 (30<<8). Below
                                            // 2560 grants unlock 21, and 2560..7679 grants 20.
                                            // Above each threshold the matching item is released
                                            // again. At exactly 2560 or 7680 neither branch for
                                            // that threshold runs.
                                            if (stat == 1) {
                                                if (level < 2560) {
                                                    if (!isHintShown(21)) {
                                                        showHintOnce(21, 0, 0);
                                                    }
                                                } else if (level < 7680 && !isHintShown(20)) {
                                                    showHintOnce(20, 0, 0);
                                                }
                                                if (level > 7680) {
                                                    clearHint(20);
                                                }
                                                if (level > 2560) {
                                                    clearHint(21);
                                                }
                                            } else if (stat == 0) {
                                                if (level < 2560) {
                                                    if (!isHintShown(19)) {
                                                        showHintOnce(19, 0, 0);
                                                    }
                                                } else if (level < 7680 && !isHintShown(18)) {
                                                    showHintOnce(18, 0, 0);
                                                }
                                                if (level > 7680) {
                                                    clearHint(18);
                                                }
                                                if (level > 2560) {
                                                    clearHint(19);
                                                }
                                            }
                                        }
                                    } else {
                                        // While the player's command type is 0 or 2, the low-stat
                                        // checks are held off. Once that state ends they stay off
                                        // for a further 10000 ms.
                                        hintTimer = 10000;
                                    }
                                }
                            }
                            stat++;
                            offset += 8;
                        }
                    }
                }
            }

            // 25 effect slots. Kind 16 respawns from its own timer at 1100 or more, and other
            // kinds respawn when their animator finishes.
            for (int k = 0; k < 25; k++) {
                switch (animKinds[k]) {
                    case 16:
                        animTimers[k] += step;
                        if (animTimers[k] >= 1100) {
                            removeSprite(spriteOwners[k], animKinds[k]);
                        }
                        break;
                    default:
                        if (animators[k] != null) {
                            animators[k].update(step);
                            if (animators[k].isFinished()) {
                                removeSprite(spriteOwners[k], animKinds[k]);
                            }
                        }
                        break;
                }
            }

            animStep = fixedMul(frameSeconds, 4194304);
            updateNeedsBar();
            // While disabled, infoPanelTimer counts down frameDelta. Once it goes below zero, the
            // current index is dropped and the dialog collapses toward size 0.
            if (!listActive && (infoPanelTimer -= frameDelta) < 0) {
                infoPanelUnit = -1;
            }
            if (infoPanelTimer <= 0 || infoPanelUnit < 0) {
                infoPanelTargetWidth = 0;
                infoPanelTargetHeight = 0;
            }
            // speed = frameSeconds × 96 and the snap window is max(1.0, 4 × speed). The X step (2 ×
            // speed) and the Y step (speed) are smaller than the window, so the panel settles on
            // its target without overshooting back and forth.
            int speed = fixedMul(frameSeconds, 6291456);
            int limit = Math.max(65536, speed << 2);
            if (Math.abs(infoPanelTargetWidth - infoPanelWidth) <= limit) {
                infoPanelWidth = infoPanelTargetWidth;
            } else {
                int sign = 1;
                if (infoPanelTargetWidth < infoPanelWidth) {
                    sign = -1;
                }
                infoPanelWidth += sign * (speed << 1);
            }
            if (Math.abs(infoPanelTargetHeight - infoPanelHeight) <= limit) {
                infoPanelHeight = infoPanelTargetHeight;
            } else {
                int sign = 1;
                if (infoPanelTargetHeight < infoPanelHeight) {
                    sign = -1;
                }
                infoPanelHeight += sign * speed;
            }
            if ((infoPanelBottom = infoPanelHeight >> 16) > 0) {
                infoPanelBottom += frameTopHeight(0);
            }

            // Info panel height is 35 px for the head entry plus 26 px for each other queued
            // entry. Example: queueCount 3 gives 87. While the dialog is open, the height is
            // capped at 180 - dialog px - 2 - twice the button height.
            int height = 0;
            if (queueCount > 0) {
                height += 35;
            }
            for (int k = 1; k < queueCount; k++) {
                height += 26;
            }
            if (infoPanelWidth > 0) {
                int maxHeight = 180 - (infoPanelWidth >> 16) - 2 - (frameLeftWidth(0) << 1);
                if (height > maxHeight) {
                    height = maxHeight;
                }
            }
            infoTargetWidth = height << 16;
            int infoLimit = Math.max(65536, animStep << 2);
            if (Math.abs(infoTargetWidth - infoWidth) <= infoLimit) {
                infoWidth = infoTargetWidth;
            } else {
                int sign = 1;
                if (infoTargetWidth < infoWidth) {
                    sign = -1;
                }
                infoWidth += sign * (animStep << 1);
            }
            // queueStripBottom is 0 only when the info panel is fully collapsed and its target is also 0.
            if (infoWidth == infoTargetWidth && infoWidth == 0) {
                queueStripBottom = 0;
            } else {
                queueStripBottom = 28 + frameTopHeight(0);
            }

            // Fades by frameSeconds × 64 per frame and stops exactly on the target. fadeActive is
            // cleared only when the fade falls to its target, and it also pauses the stat drift
            // above.
            if (fadeActive && fadeLevelTarget != fadeLevel) {
                boolean rising = fadeLevelTarget - fadeLevel > 0;
                int fadeStep = fixedMul(frameSeconds, 4194304);
                fadeLevel += rising ? fadeStep : -fadeStep;
                if (rising) {
                    if (fadeLevel >= fadeLevelTarget) {
                        fadeLevel = fadeLevelTarget;
                    }
                } else if (fadeLevel <= fadeLevelTarget) {
                    fadeLevel = fadeLevelTarget;
                    fadeActive = false;
                }
            }

            renderFrame();
        }

        switch (mode) {
            case 0:
                // Options 2 and 3 start actions 6 and 5. Otherwise a pending key press is consumed
                // once.
                if (!triggered && !exitActive) {
                    switch (readSoftKeys(2, 3)) {
                        case 2:
                            changeState(6, 0, -1);
                            resetInput();
                            break;
                        case 3:
                            changeState(5, 0, -1);
                            resetInput();
                            break;
                        default:
                            if (!tapsPaused) {
                                boolean pressed = false;
                                if (tapPending) {
                                    tapPending = false;
                                    pressed = true;
                                }
                                if (pressed) {
                                    boolean dragging;
                                    if (pickedEntity >= 0) {
                                        dirty = false;
                                        dragging = true;
                                    } else {
                                        dragging = false;
                                    }
                                    // A press while dragging opens the context menu for the
                                    // dragged entity and switches to mode 1. The break leaves the
                                    // switch, so the tile move below is skipped.
                                    if (dragging) {
                                        short dragged = pickedEntity;
                                        clearActionEntries();
                                        clearList();
                                        groupOpen = false;
                                        int queued = indexOfShort(dragged, queuedTargets, queueCount);
                                        boolean isUnit = isUnitSlot(dragged);
                                        // An entity already in the queue only gets the cancel
                                        // option (-2).
                                        if (queued >= 0) {
                                            setListTitle(isUnit ? getNameTextId(toUnitOrder(dragged)) : recordTable[entityDataIndex[dragged]]);
                                            addActionEntry(-2, 241, (byte) -1);
                                        } else if (isUnit) {
                                            int unit = dragged - baseIndex;
                                            setListTitle(topMenuTitle = getNameTextId(unit));
                                            boolean disabled = panels[unit].isDisabled();
                                            boolean friendly = unit == stayingUnit || isAlly(unit);
                                            boolean active = !disabled;
                                            boolean listAll = !disabled && !friendly;
                                            int added = 0;
                                            int[] actions;
                                            // Actions are flat triples (id, argument, icon),
                                            // ending at a -1 id or the end of the array.
                                            if (active && (actions = collectActions(unit)) != null) {
                                                for (int k = 0; k < actions.length && actions[k] != -1; k += 3) {
                                                    addGroupedAction(actions[k], actions[k + 1], (byte) actions[k + 2], -1);
                                                    added++;
                                                }
                                            }
                                            if (listAll) {
                                                short[] links = actionTable;
                                                short[] indexes = actionOffsets;
                                                // Lists every link entry with flag bit 2. Entries
                                                // that also appear in scoredActionIds are hidden when bit (1
                                                // << stars) is set in the matching actionHideMasks entry.
                                                // Example: mask 15 hides them for 0..3 stars.
                                                // scoredActionIds and actionHideMasks are parallel and must
                                                // stay the same length.
                                                for (int k = 0; k < 565; k++) {
                                                    short flags;
                                                    if (((flags = links[indexes[k] + 1]) & 2) != 0) {
                                                        int cardSlot = -1;
                                                        for (int c = 0; c < scoredActionIds.length; c++) {
                                                            if (scoredActionIds[c] == k) {
                                                                cardSlot = c;
                                                                break;
                                                            }
                                                        }
                                                        if (cardSlot == -1 || ((1 << countStars(0, unit)) & actionHideMasks[cardSlot]) == 0) {
                                                            int icon = -1;
                                                            if ((flags & 0x3f8) != 0) {
                                                                // index of the lowest set flag bit
                                                                int bits = (flags & 0x3f8) >> 3;
                                                                int bit;
                                                                for (bit = 0; bit < 7 && (bits & 1) == 0; bit++, bits >>= 1) {}
                                                                icon = bit;
                                                            }
                                                            addGroupedAction(k, 0, findActionValue(k), icon);
                                                        }
                                                    }
                                                }
                                            } else if (disabled) {
                                                addGroupedAction(460, 0, (byte) -1, -1);
                                            } else if (friendly && added == 0) {
                                                addGroupedAction(5, 0, (byte) -1, -1);
                                            }
                                            showPersonInfo(unit);
                                        } else {
                                            short slot = dragged;
                                            short[] cardRecords = recordTable;
                                            short cardBase = entityDataIndex[slot];
                                            setListTitle(cardRecords[cardBase]);
                                            int[] actions;
                                            if ((actions = collectActions(toExternalIndex(slot))) != null) {
                                                for (int k = 0; k < actions.length && actions[k] != -1; k += 3) {
                                                    addActionEntry(actions[k], actions[k + 1], (byte) actions[k + 2]);
                                                }
                                            }
                                            short extra;
                                            if ((extra = cardRecords[cardBase + 10]) >= 0) {
                                                addActionEntry(extra, actionTable[actionOffsets[extra]], findActionValue(extra));
                                            }
                                            boolean special;
                                            switch (toExternalIndex(slot)) {
                                                case 4173:
                                                case 8210:
                                                case 12324:
                                                case 12335:
                                                case 16397:
                                                case 20525:
                                                case 20531:
                                                case 24603:
                                                case 28685:
                                                case 28701:
                                                    special = true;
                                                    break;
                                                default:
                                                    special = false;
                                                    break;
                                            }
                                            if (special) {
                                                addActionEntry(406, 0, (byte) -1);
                                            }
                                            short owner;
                                            // Cards with recordTable bit 4 offer option -3 unless the
                                            // menu already belongs to this slot or the visible
                                            // player stands on one of the card's cells. Cell
                                            // offsets are signed bytes, x low and y high, swapped
                                            // when flipped.
                                            if ((cardRecords[cardBase + 5] & 4) != 0
                                                    && ((owner = getRootUnit().getOwner()) == -1 || owner != slot)) {
                                                // is the player standing on one of the card's cells?
                                                boolean adjacent = false;
                                                if (!panels[0].isHidden()) {
                                                    int[] xList = xs;
                                                    int[] yList = ys;
                                                    int cellX = xList[slot] >> 16;
                                                    int cellY = yList[slot] >> 16;
                                                    short count = cardRecords[cardBase + 1];
                                                    boolean flipped = (entityDrawFlags[slot] & 8) != 0;
                                                    int player = baseIndex + 0;
                                                    int k = 0;
                                                    int pos = cardBase + 11;
                                                    while (k < count) {
                                                        short cellOffset = cardRecords[pos];
                                                        int testX;
                                                        int testY;
                                                        if (flipped) {
                                                            testX = cellX + (byte) (cellOffset >> 8 & 0xff);
                                                            testY = cellY + (byte) cellOffset;
                                                        } else {
                                                            testX = cellX + (byte) cellOffset;
                                                            testY = cellY + (byte) (cellOffset >> 8 & 0xff);
                                                        }
                                                        if (xList[player] >> 16 == testX && yList[player] >> 16 == testY) {
                                                            adjacent = true;
                                                            break;
                                                        }
                                                        k++;
                                                        pos++;
                                                    }
                                                }
                                                if (!adjacent) {
                                                    addActionEntry(-3, 242, findActionValue(-3));
                                                }
                                            }
                                        }
                                        updateScrollTarget();
                                        setListEnabled(true);
                                        setMode((byte) 1);
                                        break;
                                    }
                                    // project the board cursor onto the tile grid
                                    int px = boardX - 524288;
                                    int py = boardY - 262144;
                                    projectedX = fixedDiv(fixedMul(px, 29308) - fixedMul(py, -58617), 937846);
                                    projectedY = fixedDiv(fixedMul(px, -29308) + fixedMul(py, 58617), 937846);
                                    int tileX = projectedX + 32768 >> 16;
                                    int tileY = projectedY + 32768 >> 16;
                                    // A move is issued only to a walkable tile that no visible
                                    // unit occupies. The byte casts limit tile coordinates to
                                    // -128..127.
                                    if (isWalkable(tileX, tileY)) {
                                        boolean occupied = false;
                                        for (int k = 0; k < 7; k++) {
                                            byte unitId = boardUnits[k];
                                            int entity = unitId + baseIndex;
                                            if (!panels[unitId].isHidden() && xs[entity] >> 16 == tileX && ys[entity] >> 16 == tileY) {
                                                occupied = true;
                                                break;
                                            }
                                        }
                                        if (!occupied) {
                                            issueCommandFull(-3, -1, (byte) tileX, (byte) tileY, (byte) -1);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                // Game over is handled only in mode 0. It opens screen 1 and ends the frame.
                if (wasGameOver) {
                    savePromptDue = false;
                    openDialog(1, 0, 0, -1, 0, 0, -1);
                    return;
                }
                if (!triggered) {
                    tickCommand(dt);
                    boolean fired;
                    // A non-negative pendingStage fires once stageTimer passes actionDelay and no
                    // state change (such as a quest page) is waiting. States 1 and 2 switch to
                    // mode 3 first, and the state returns to -1.
                    if (pendingStage < 0) {
                        stageTimer = 0;
                        fired = false;
                    } else if (!stateChangePending && (stageTimer += dt) > actionDelay) {
                        if (pendingStage == 1 || pendingStage == 2) {
                            setMode((byte) 3);
                        }
                        changeStateWithTransition(15, pendingStage);
                        pendingStage = -1;
                        fired = true;
                    } else {
                        fired = false;
                    }
                    if (fired) {
                        return;
                    }
                }
                break;

            case 1: {
                if (listActive) {
                    int listX = 49;
                    int listY = 0;
                    switch (listSide) {
                        case 0:
                            listX = 92;
                            listY = (frameTopHeight(0) << 1) + amountBoxBottom;
                            break;
                        case 1:
                            listX = 7;
                            if (infoPanelBottom <= 0 && queueStripBottom <= 0) {
                                break;
                            }
                            listY = (frameTopHeight(0) << 1) + Math.max(infoPanelBottom, queueStripBottom);
                            break;
                        default:
                            break;
                    }
                    // A list shorter than the space left is centred. Example: bottom 290, listY 40
                    // and rows 150 give listY 90. Rows are laid out only once the dialog has
                    // finished opening.
                    int bottom = 304 - frameTopHeight(0);
                    if (getListHeight() < bottom - listY) {
                        listY += bottom - listY - getListHeight() >> 1;
                    }
                    if (infoPanelHeight >= infoPanelTargetHeight) {
                        selectedIndex = drawList(listX, listY, 81, bottom - listY, listTitle, itemTextIds, itemIcons, 5000, 5);
                    }
                }
                boolean done = false;
                clearFlags();
                // A result of 0 closes the menu. When groupOpen is set it restores the saved state
                // instead and stays in mode 1.
                if (readSoftKeysOrSelect(-1, 0, true) == 0) {
                    if (groupOpen) {
                        showActionGroup(-1);
                        break;
                    }
                    done = true;
                }
                int moveSelection = getSelectedIndex();
                if (!done && moveSelection >= 0) {
                    short selectionIndex = getSelection();
                    short moveType;
                    boolean handled;
                    // A loot id of -1 restores a saved state and keeps the menu open. -2 cancels
                    // the queued command, and other ids are issued when input is enabled. A non -1
                    // loot type disables input.
                    if ((moveType = menuActions[moveSelection]) != -1) {
                        if (moveType != -2) {
                            if (isInputEnabled()) {
                                issueCommand(moveType, selectionIndex);
                            }
                            if ((byte) menuIconAndGroup[moveSelection] != -1) {
                                setCommandInputEnabled(false);
                            }
                        } else {
                            cancelQueued(selectionIndex);
                        }
                        handled = true;
                    } else {
                        showActionGroup(moveSelection);
                        handled = false;
                    }
                    if (handled) {
                        done = true;
                    }
                }
                if (done) {
                    closeActionMenu();
                    setMode((byte) 0);
                    resetPlayerFreeWill();
                }
                break;
            }

            case 2:
                tickCommand(dt);
                switch (activeMinigame) {
                    case 0: {
                        // galleryTime is the transition clock. Kind 0 grows the menu box over 450
                        // and then moves on. Kind 6 shrinks it and leaves once the clock passes
                        // 450.
                        galleryTime += frameDelta;
                        int leftChoice = 1;
                        int rightChoice = 3;
                        if (galleryState == 0 || galleryState == 3 || galleryState == 6) {
                            leftChoice = -1;
                        }
                        if (galleryState == 0 || galleryState == 1 || galleryState == 4 || galleryState == 3
                                || galleryState == 5 || galleryState == 6) {
                            rightChoice = -1;
                        }
                        int clicked = readSoftKeysOrSelect(leftChoice, rightChoice, galleryState != 2);
                        switch (galleryState) {
                            case 0:
                                if (isKeyPressed(Integer.MAX_VALUE)) {
                                    galleryTime = 450;
                                }
                                break;
                            case 1:
                                if (clicked == 1) {
                                    if (galleryQuestMode) {
                                        markHintShown(24);
                                    } else {
                                        markHintShown(7);
                                    }
                                    setShootingPhase(0);
                                }
                                break;
                            case 2:
                                if (clicked == 1) {
                                    if (levelCount > 0 && !galleryQuestMode) {
                                        galleryWon = true;
                                        setShootingPhase(6);
                                        break;
                                    }
                                    galleryWon = false;
                                    setShootingPhase(6);
                                    break;
                                }
                                if (clicked == 3) {
                                    changeState(5, 1, -1);
                                }
                                // A shot hits the first live target whose centre targetPos[k] lies
                                // strictly within targetWidth/2 of the marker. Only that one is
                                // cleared and scored, at galleryScores[max(0, levelCount - 1)]. The
                                // timer value at the shot is saved in savedSweepTime.
                                if (isKeyPressed(1) && !shotActive) {
                                    shotActive = true;
                                    savedSweepTime = sweepTime;
                                    sweepTime = 0;
                                    galleryMarkerSprite = 3459;
                                    playSound(22);
                                    boolean hit = false;
                                    for (int k = 0; k < targetCount; k++) {
                                        if (!targetLive[k]) {
                                            continue;
                                        }
                                        int low = targetPos[k] - (targetWidth >> 1);
                                        int high = targetPos[k] + (targetWidth >> 1);
                                        if (markerPos <= low || markerPos >= high) {
                                            continue;
                                        }
                                        targetLive[k] = false;
                                        hit = true;
                                        addScore(galleryScores[Math.max(0, levelCount - 1)]);
                                        break;
                                    }
                                    if (!hit) {
                                        panels[0].playEffect(10);
                                        // A miss is recorded at the marker clamped to about
                                        // 0.08..0.92 of the track. The third miss (missCount reaching
                                        // 3) moves to menu state 5.
                                        int pos = clamp(markerPos, 5242, 60293);
                                        missX[missCount] = galleryBoardX + (fixedMul(toFixed(108), pos) >> 16);
                                        if (++missCount >= 3) {
                                            setShootingPhase(5);
                                        } else {
                                            panels[0].animation.setAction(14);
                                        }
                                    } else {
                                        levelCleared = true;
                                        for (int k = 0; k < targetCount; k++) {
                                            if (targetLive[k]) {
                                                levelCleared = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (clicked == 1) {
                                    if (galleryQuestMode) {
                                        galleryWon = true;
                                        endShooting();
                                        break;
                                    }
                                    markHintShown(12);
                                    setShootingPhase(2);
                                }
                                break;
                            case 5:
                                if (clicked == 1) {
                                    setShootingPhase(6);
                                }
                                break;
                            default:
                                break;
                        }
                        switch (galleryState) {
                            case 0:
                                if (galleryTime > 450) {
                                    galleryTime = 450;
                                }
                                mainBoxWidth = mulDiv(11010048, toFixed(galleryTime), toFixed(450));
                                mainBoxHeight = mulDiv(2424832, toFixed(galleryTime), toFixed(450));
                                mainBoxX = 90 - (mainBoxWidth >> 1);
                                mainBoxY = mainBoxCenterY - (mainBoxHeight >> 1);
                                buttonBoxWidth = mulDiv(1310720, toFixed(galleryTime), toFixed(450));
                                buttonBoxHeight = mulDiv(1441792, toFixed(galleryTime), toFixed(450));
                                buttonBoxX = 90 - (buttonBoxWidth >> 1);
                                buttonBoxY = buttonBoxCenterY - (buttonBoxHeight >> 1);
                                if (galleryTime >= 450) {
                                    setShootingPhase(2);
                                    galleryTime = 450;
                                }
                                break;
                            case 2: {
                                // Toggles boardFlipped every 500+ ms.
                                if ((flipTimer += frameDelta) > 500) {
                                    flipTimer = 0;
                                    boardFlipped = !boardFlipped;
                                }
                                sweepTime += frameDelta;
                                if (shotActive) {
                                    // Waits more than 250 ms and for panel 0 to return to action
                                    // 14. If every target is cleared, the level advances (capped
                                    // at levelSpeeds.length) and targets are re-prepared. Otherwise
                                    // the saved timer is restored, so the sweep resumes where the
                                    // shot paused it.
                                    if (sweepTime > 250 && panels[0].animation.action == 14) {
                                        if (levelCleared) {
                                            levelCount = Math.min(levelCount + 1, levelSpeeds.length);
                                            prepareTargets(false);
                                            levelCleared = false;
                                            if (levelCount == 3) {
                                                if (galleryQuestMode) {
                                                    galleryWon = true;
                                                    setShootingPhase(6);
                                                } else if (!isHintShown(12)) {
                                                    setShootingPhase(3);
                                                }
                                            }
                                        } else {
                                            sweepTime = savedSweepTime;
                                            galleryMarkerSprite = 3458;
                                            shotActive = false;
                                        }
                                    }
                                    break;
                                }
                                int level = Math.max(0, levelCount - 1);
                                // Sweep period is (budget<<12) / (levelSpeeds[level]>>4). Example:
                                // budget 1 and rate 256 give 4096 / 16 = 256. Rates below 16 make
                                // the divisor zero.
                                int period = (sweepPeriodBase << 12) / (levelSpeeds[level] >> 4);
                                if (sweepTime > period) {
                                    sweepTime = 0;
                                    sweepDirection = -sweepDirection;
                                }
                                // markerPos is the sweep fraction in 16.16, from 0 to 65536. It
                                // runs back from 65536 when sweepDirection is negative, so the marker
                                // moves to and fro across the 108 px track.
                                markerPos = fixedDiv(toFixed(sweepTime), toFixed(period));
                                if (sweepDirection < 0) {
                                    markerPos = 65536 - markerPos;
                                }
                                galleryMarkerX = galleryBoardX + (fixedMul(toFixed(108), markerPos) >> 16);
                                break;
                            }
                            case 3:
                                if (panels[0].animation.isFinished()) {
                                    setShootingPhase(4);
                                }
                                break;
                            case 6:
                                if (galleryTime > 450) {
                                    if (galleryQuestMode && galleryWon) {
                                        setShootingPhase(3);
                                        break;
                                    }
                                    endShooting();
                                    break;
                                }
                                mainBoxWidth = 168 - mulDiv(11010048, toFixed(galleryTime), toFixed(450));
                                mainBoxHeight = 37 - mulDiv(2424832, toFixed(galleryTime), toFixed(450));
                                mainBoxX = 90 - (mainBoxWidth >> 1);
                                mainBoxY = mainBoxCenterY - (mainBoxHeight >> 1);
                                buttonBoxWidth = 20 - mulDiv(1310720, toFixed(galleryTime), toFixed(450));
                                buttonBoxHeight = 22 - mulDiv(1441792, toFixed(galleryTime), toFixed(450));
                                buttonBoxX = 90 - (buttonBoxWidth >> 1);
                                buttonBoxY = buttonBoxCenterY - (buttonBoxHeight >> 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1:
                        updateDial();
                        break;
                    case 2:
                        updateStage();
                        break;
                    case 3:
                        updateBalanceGame();
                        break;
                    case 4:
                        updateFight();
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Runs every frame except when an early return above ends it.
        drawOpenDialog();
        drawTransitionFrame();
    }

    private static void renderFrame() {
        resetClip();
        // The camera position is 16.16 fixed point, so shifting by 16 gives whole pixels. The same
        // conversion is repeated below as scrollX and scrollY.
        int viewX = cameraX >> 16;
        int viewY = cameraY >> 16;
        // The background is cached in 20 off-screen sprites, ids 12106 to 12125, each holding one
        // 67x89 block of map. Their sizes must be written before loadRange so the buffers
        // are created at that size.
        if (tileCacheAge == null) {
            tileCacheAge = new int[20];
            tileCacheX = new int[20];
            tileCacheY = new int[20];
            for (int slot = 0; slot < 20; slot++) {
                int spriteId = slot + 12106;
                imageWidths[spriteId] = 67;
                imageHeights[spriteId] = 89;
            }
            loadRange(12106, 20);
            resetTileCache();
        }
        // This is the fallback grid origin, half a block (33, 44) up and left of the view. It is
        // used only when no cached block overlaps the screen.
        int startX = viewX - 33;
        int startY = viewY - 44;
        int probe = 0;
        // align the block grid to a cached block that is still on screen
        while (probe < tileCacheX.length) {
            int cachedX = tileCacheX[probe];
            int cachedY = tileCacheY[probe];
            if (cachedX - viewX >= 180 || cachedY - viewY >= 320 || cachedX - viewX + 67 < 0 || cachedY - viewY + 89 < 0) {
                probe++;
                continue;
            }
            startX = cachedX;
            for (startY = cachedY; startY > viewY; startY -= 89) {}
            for (; startX > viewX; startX -= 67) {}
            break;
        }
        for (int blockY = startY; blockY < viewY + 320; blockY += 89) {
            for (int blockX = startX; blockX < viewX + 180; blockX += 67) {
                int oldestAge = 999999;
                int slot = -1;
                // The scan tracks the slot with the smallest age (least recently drawn) as the
                // eviction choice. An exact position match overrides it, and oldestAge -1 marks
                // that hit.
                for (int k = 0; k < tileCacheX.length; k++) {
                    if (tileCacheAge[k] < oldestAge) {
                        oldestAge = tileCacheAge[k];
                        slot = k;
                    }
                    if (tileCacheX[k] == blockX && tileCacheY[k] == blockY) {
                        slot = k;
                        oldestAge = -1;
                        break;
                    }
                }
                // On a miss, the slot's old block is overwritten. Its recorded position changes
                // only after rendering, at the end of this branch.
                if (oldestAge >= 0) {
                    // block not cached: render it into the least recently used slot
                    int originY = blockY;
                    int originX = blockX;
                    int target = slot;
                    setRenderTarget(target + 12106);
                    int offsetY = originY;
                    int offsetX = originX;
                    // A negative backgroundColor skips the fill.
                    if (backgroundColor >= 0) {
                        int color = backgroundColor;
                        graphics.setColor(color);
                        fillRect(0, 0, 180, 320);
                    }
                    int[] cells = levelData;
                    short[] bases = tilesetFirstTiles;
                    short[] offsets = tilesetFirstImages;
                    // Tiles are 16 px wide and 8 px tall. A 67x89 block spans about 4 columns and
                    // 11 rows, so 2 extra of each cover partial tiles at both edges. The range is
                    // then clamped to the map size.
                    int firstColumn = Math.max(0, offsetX >> 4);
                    int firstRow = Math.max(0, offsetY >> 3);
                    byte columns = mapColumns;
                    byte rows = mapRows;
                    int endColumn = firstColumn + 4 + 2;
                    int endRow = firstRow + 11 + 2;
                    if (endColumn > columns) {
                        endColumn = columns;
                    }
                    if (endRow > rows) {
                        endRow = rows;
                    }
                    int row = firstRow;
                    int rowStart = firstRow * columns;
                    while (row < endRow) {
                        int cellIndex = rowStart + firstColumn;
                        int column = firstColumn;
                        while (column < endColumn) {
                            int tileX = (column << 4) - offsetX;
                            int tileY = (row << 3) - offsetY;
                            int cell = cells[cellIndex];
                            // each cell packs two 16-bit layers: tile index, tileset and flip bits
                            for (int layer = 0; layer < 2; layer++) {
                                int tile;
                                if ((tile = cell & 0x3ff) > 0) {
                                    tile--;
                                    int tileset = (cell & 0xc00) >> 10;
                                    int localTile;
                                    // The global tile number is rebased into the tileset, then
                                    // moved to where that tileset's sprites start.
                                    int spriteId = (localTile = tile - bases[tileset]) + offsets[tileset];
                                    int flip;
                                    // A flipped tile is drawn from the opposite edge, +16 for
                                    // horizontal and +8 for vertical, so it still covers its own
                                    // 16x8 cell.
                                    switch (flip = (cell & 0xc000) >> 14) {
                                        case 0:
                                            drawImageAt(spriteId, tileX, tileY);
                                            break;
                                        case 1:
                                            drawImageFull(spriteId, tileX + 16, tileY, true, 0);
                                            break;
                                        case 2:
                                            drawImageFull(spriteId, tileX, tileY + 8, true, 180);
                                            break;
                                        case 3:
                                            drawImageFull(spriteId, tileX + 16, tileY + 8, false, 180);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                cell >>= 16;
                            }
                            column++;
                            cellIndex++;
                        }
                        row++;
                        rowStart += columns;
                    }
                    tileCacheX[target] = originX;
                    tileCacheY[target] = originY;
                    setRenderTarget(-1);
                }
                // The draw runs on both hit and miss; a slot's age is refreshed only when it is
                // drawn this frame. The clock advances once per frame, so blocks left off screen
                // longest are evicted first.
                drawImageAt(slot + 12106, tileCacheX[slot] - viewX, tileCacheY[slot] - viewY);
                tileCacheAge[slot] = tileCacheClock;
            }
        }
        tileCacheClock++;
        // Bit 0 of boardDirtyFlags requests a re-sort and is cleared once done, so sorting happens
        // only on frames that ask for it.
        if ((boardDirtyFlags & 1) != 0) {
            // re-sort the draw order so overlapping objects are painted back to front
            short[] order = drawOrder;
            int[] posX = xs;
            int[] posY = ys;
            short[] extents = entitySizes;
            int index = sortStart;
            int length = order.length;
            short current;
            // Sorting starts at sortStart, and a negative id ends the list.
            for (; index < length && (current = order[index]) >= 0; index++) {
                int right = posX[current];
                int bottom = posY[current];
                int extent = extents[current] & 0xffff;
                // Extents pack width in the low byte and height in the high byte. Shifting by 15
                // halves them into 16.16 fixed point, so the box runs from the position back by
                // half the width and up by half the height. Example: extent 0x1020 gives 16 px
                // left and 8 px up.
                int left = right - ((extent & 0xff) << 15);
                int top = bottom - ((extent & 0xff00) << 7);
                int insertAt = index;
                for (int other = index + 1; other < length; other++) {
                    short candidate;
                    if ((candidate = order[other]) >= 0) {
                        int otherRight = posX[candidate];
                        int otherBottom = posY[candidate];
                        int otherExtent = extents[candidate] & 0xffff;
                        int otherLeft = otherRight - ((otherExtent & 0xff) << 15);
                        int otherTop = otherBottom - ((otherExtent & 0xff00) << 7);
                        // When the two boxes overlap horizontally, a later object whose top is
                        // above this object's bottom is pulled in front of it in the list, so it
                        // is painted first.
                        if (otherLeft < right && otherRight > left || otherRight > left && otherRight < right) {
                            if (bottom > otherTop) {
                                short moved = order[other];
                                // Entries shift right by one to open insertAt. insertAt then
                                // advances so several pulled objects keep their relative order,
                                // all ahead of the current object.
                                for (int shift = other; shift > insertAt; shift--) {
                                    order[shift] = order[shift - 1];
                                }
                                order[insertAt] = moved;
                                insertAt++;
                            }
                        } else if ((otherTop < bottom && otherBottom > top || otherBottom > top && otherBottom < bottom) && right > otherLeft) {
                            short moved = order[other];
                            for (int shift = other; shift > insertAt; shift--) {
                                order[shift] = order[shift - 1];
                            }
                            order[insertAt] = moved;
                            insertAt++;
                        }
                    }
                }
            }
            boardDirtyFlags &= ~1;
        }
        short[] order = drawOrder;
        short[] pixelX = entitySpriteX;
        short[] pixelY = entitySpriteY;
        short[] flags = entityDrawFlags;
        short[] groupBits = entityGroups;
        short[] sprites = entityKinds;
        boolean[] shared = hasEffect;
        short[] data = recordTable;
        short[] dataIndex = entityDataIndex;
        ImageSet[] anims = animations;
        Panel[] actorList = panels;
        int scrollX = cameraX >> 16;
        int scrollY = cameraY >> 16;
        int count = entityCount;
        int staticCount = baseIndex;
        short id;
        // Drawing stops at entityCount or at the first negative entry, whichever comes first. Ids
        // below baseIndex are static objects; the rest index actors offset by that count.
        drawLoop: for (int pos = 0; pos < count && (id = order[pos]) >= 0; pos++) {
            short objFlags;
            // Flag 0x10 hides an object and flag 8 draws it mirrored.
            if (((objFlags = flags[id]) & 0x10) == 0) {
                int drawX = pixelX[id] - scrollX;
                int drawY = pixelY[id] - scrollY;
                if (id < staticCount) {
                    short sprite = sprites[id];
                    // When groupBits bit 2 is set, the sprite value indexes animations instead of a
                    // sprite.
                    if ((groupBits[id] & 2) != 0) {
                        if (anims[sprite].isVisible(drawX, drawY)) {
                            if (shared[id]) {
                                // The key combines the low 12 bits of the id with levelIndex + 1
                                // in the bits above. Example: id 37 on layer 0 gives 37 | 4096 =
                                // 4133. The +1 keeps the key nonzero for levelIndex 0 or more.
                                int key = id & 0xfff | levelIndex + 1 << 12;
                                int s = 0;
                                // Only 10 shared animation slots are searched. If the key is not
                                // found, the object is not drawn this frame.
                                while (true) {
                                    if (s >= 10) {
                                        continue drawLoop;
                                    }
                                    if (effectOwners[s] == key) {
                                        effectAnims[s].draw(drawX, drawY, (objFlags & 8) != 0);
                                        continue drawLoop;
                                    }
                                    s++;
                                }
                            }
                            // Bit 0x40 of the object's sixth data entry selects cached drawing,
                            // under the same key as the shared lookup.
                            if ((data[dataIndex[id] + 5] & 0x40) != 0) {
                                anims[sprite].drawCached(drawX, drawY, (objFlags & 8) != 0, null, 3355, id & 0xfff | levelIndex + 1 << 12);
                            } else {
                                anims[sprite].draw(drawX, drawY, (objFlags & 8) != 0);
                            }
                        }
                    } else {
                        boolean flipped = (objFlags & 8) != 0;
                        short width;
                        int halfWidth = (width = imageWidths[sprite]) >> 1;
                        int halfHeight = imageHeights[sprite] >> 1;
                        // Mirroring moves the anchor to the other side. Example: width 20 with
                        // anchor 4 becomes 16, so drawX 10 puts the center at 10 - 16 + 10 = 4.
                        int anchorX = getOffsetX(sprite);
                        if (flipped) {
                            anchorX = width - anchorX;
                        }
                        int centerX = drawX - anchorX + halfWidth;
                        int centerY = drawY - getOffsetY(sprite) + halfHeight;
                        // The sprite is drawn unless its center lies more than half its size
                        // outside the 180x320 screen.
                        if ((centerX < 0 ? -centerX <= halfWidth : centerX - 180 < halfWidth) && (centerY < 0 ? -centerY <= halfHeight : centerY - 320 < halfHeight)) {
                            drawImageFull(sprite, drawX, drawY, flipped, 0);
                        }
                    }
                } else {
                    Panel actor;
                    // Actors are culled by their anchor with a 32 px margin sideways and 80 px
                    // vertically. Null actor slots are skipped.
                    if ((actor = actorList[id - staticCount]) != null
                            && ((drawX >= 0 ? drawX - 180 : -drawX) < 32 && (drawY >= 0 ? drawY - 320 : -drawY) < 80)) {
                        actor.draw(drawX, drawY);
                    }
                }
            }
        }
        resetClip();
        // The amount box is right-aligned with a margin of twice spacing(0). Its width is the text
        // width plus 7 for the icon and 6 of padding.
        int margin = frameTopHeight(0) << 1;
        int amountBoxY = infoPanelBottom + margin;
        int amountBoxHeight = Math.max(8, 7) + 4;
        int textY = amountBoxY + (amountBoxHeight >> 1);
        GameObject amountText;
        int amountBoxWidth = TextRenderer.width(amountText = TextRenderer.format(133, playerMoney), 2) + 7 + 6;
        int boxX;
        drawBox(boxX = 180 - amountBoxWidth - margin, amountBoxY, amountBoxWidth, amountBoxHeight, 0);
        // Records the bottom edge of the amount box plus one spacing.
        amountBoxBottom = amountBoxY + amountBoxHeight + frameTopHeight(0);
        TextRenderer.draw(boxX + 2, textY, amountText, 2, 6);
        drawImageAt(2965, boxX + amountBoxWidth - 2, amountBoxY + 2);
        drawNeedsBar();
        // The info panel keeps drawing while it is shown or while its size is still animating.
        // Sizes are in 16.16 fixed point.
        if (infoPanelTimer > 0 && infoPanelUnit >= 0 || infoPanelWidth != infoPanelTargetWidth || infoPanelHeight != infoPanelTargetHeight) {
            int panelHeight = infoPanelHeight >> 16;
            int panelW = infoPanelWidth >> 16;
            int panelX = 180 - panelW;
            if (panelHeight != 0 || panelW != 0) {
                drawBox(panelX, 0, panelW, panelHeight, 0);
                drawFrame(panelX, 0, iconColumnWidth, panelHeight, 1, false);
                // Contents appear only once the panel has reached its target size, not while it
                // grows or shrinks.
                if (infoPanelWidth == infoPanelTargetWidth && infoPanelHeight == infoPanelTargetHeight) {
                    graphics.setColor(14269252);
                    drawLine(panelX + iconColumnWidth, 0, panelX + iconColumnWidth, panelHeight);
                    int iconY = 0 + (panelHeight - iconColumnHeight >> 1) + 2;
                    drawImageAt(iconIndexA, iconXA, iconY);
                    int bottomIconY = iconY + (2 + iconHeightA);
                    drawImageAt(iconIndexB, iconXB, bottomIconY);
                    int unit = infoPanelUnit;
                    int rank = 0;
                    short primaryScore = relationStats[0][unit];
                    short bonusScore = relationStats[1][unit];
                    int[] thresholds = primaryThresholds;
                    short score = primaryScore;
                    // A positive bonus score switches to the veteran scale starting at rank 5. A
                    // positive bonus always passes threshold 0, so veteran ranks are 6 to 8 and
                    // normal ranks 0 to 5, matching the 9 rank sprites. Example: primary 60 with
                    // no bonus gives rank 4; bonus 50 gives rank 7.
                    if (bonusScore > 0) {
                        rank = 5;
                        thresholds = secondaryThresholds;
                        score = bonusScore;
                    }
                    for (int k = 0; k < thresholds.length; k++) {
                        if (score >= thresholds[k]) {
                            rank++;
                        }
                    }
                    // rankTextId, primaryBarColor, infoPrimaryLabelId and infoSecondaryLabelId are refreshed
                    // here every frame the panel is open.
                    rankTextId = rankTextIds[rank];
                    drawLabel(infoX, 2, statsWidth, 12, rankTextId, 0);
                    primaryBarColor = statTrend(infoPanelUnit, false);
                    infoPrimaryLabelId = pickFrame(0, infoPanelUnit, false);
                    drawBar(infoX, 16, statsWidth, 1, computeRatio(0, infoPanelUnit, false), 15, primaryBarColor, infoPrimaryLabelId);
                    // The second bar sits below the first at 16 + 18 + 2 = 36.
                    int barY = 16 + barSizes[1];
                    barY += 2;
                    infoSecondaryLabelId = pickFrame(0, infoPanelUnit, true);
                    drawBar(infoX, barY, statsWidth, 1, computeRatio(0, infoPanelUnit, true), 15, 1, infoSecondaryLabelId);
                }
            }
        }
        // The inventory strip draws while it holds items or while its 16.16 width is still
        // sliding.
        if (queueCount != 0 || infoWidth != infoTargetWidth) {
            int visibleWidth = infoWidth >> 16;
            drawBox(0, 0, visibleWidth, 28, 0);
            setClipRect(0, 0, visibleWidth, 28);
            int slotX = 2;
            for (int k = 0; k < queueCount; k++) {
                int itemIndex = k;
                short item = queuedCommands[itemIndex];
                // Slot 0 shows -4 whenever the player's current item is -4, even if the stored
                // first item differs.
                if (itemIndex == 0) {
                    short held = menuItems[0].getType();
                    if (item != held) {
                        switch (held) {
                            case -4:
                                item = -4;
                                break;
                            default:
                                break;
                        }
                    }
                }
                int icon;
                // Maps item ids onto the 10 queueIconIds entries. Unlisted ids use icon 2.
                switch (item) {
                    case -4:
                        icon = 9;
                        break;
                    case -3:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 61:
                        icon = 0;
                        break;
                    case 0:
                        icon = 7;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 460:
                        icon = 1;
                        break;
                    case 11:
                        icon = 4;
                        break;
                    case 12:
                        icon = 6;
                        break;
                    case 32:
                        icon = 3;
                        break;
                    case 49:
                        icon = 8;
                        break;
                    case 50:
                        icon = 5;
                        break;
                    default:
                        icon = 2;
                        break;
                }
                int iconIndex = icon;
                if (icon >= 0) {
                    int frameSprite;
                    drawImageAt(frameSprite = k == 0 ? 2963 : 2964, slotX, 2);
                    drawImageAt(queueIconIds[iconIndex], slotX + 12, 14);
                    // Slot 0 is 33 px wide and later slots 26 px. Drawing stops once the next slot
                    // starts past the visible width. Example: width 60 draws slots at 2 and 35,
                    // then stops at 61.
                    if ((slotX += k == 0 ? 33 : 26) > visibleWidth) {
                        break;
                    }
                }
            }
            resetClip();
        }
        if (fadeActive) {
            // fadeLevel is 16.16. The dimmed area is the band between a top and a bottom bar
            // of that height.
            int barHeight = fadeLevel >> 16;
            drawBorderedArea(0, barHeight, 180, 320 - (barHeight << 1));
        }
        minigameDraw: switch (activeMinigame) {
            case 0:
                switch (galleryState) {
                    case 0:
                    case 6:
                        drawBox(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, 0);
                        drawBox(buttonBoxX, buttonBoxY, buttonBoxWidth, buttonBoxHeight, 0);
                        break;
                    case 1:
                        if (galleryQuestMode) {
                            drawDialog(153, 141, 526);
                            break;
                        }
                        drawDialog(153, 141, 160);
                        break;
                    case 2:
                        {
                            drawBox(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, 0);
                            drawBox(buttonBoxX, buttonBoxY, buttonBoxWidth, buttonBoxHeight, 0);
                            int buttonSprite = 3458;
                            int buttonOffset = 5;
                            if (shotActive) {
                                buttonSprite = 3459;
                                buttonOffset = 4;
                            }
                            drawImageAt(buttonSprite, buttonBoxX + (buttonBoxWidth >> 1), buttonBoxY + (buttonBoxHeight >> 1) + buttonOffset);
                            drawShootingTargets();
                            for (int k = 0; k < missCount; k++) {
                                drawImageAt(missSprites[k], missX[k], galleryBoardY);
                            }
                            drawImageAt(galleryMarkerSprite, galleryMarkerX, galleryMarkerY);
                            if (shotActive && sweepTime < 250) {
                                drawImageAt(3457, galleryMarkerX, mainBoxCenterY);
                            }
                            break;
                        }
                    case 4:
                        if (galleryQuestMode) {
                            drawDialog(153, 521, 523);
                            break;
                        }
                        drawDialog(153, 521, 522);
                        break;
                    case 5:
                        drawBox(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, 0);
                        drawShootingTargets();
                        if (galleryTime > 1500) {
                            drawDialog(153, 524, 525);
                        }
                        return;
                    default:
                        break;
                }
                break;
            case 1:
                {
                    // States 4 and 5 leave this inner switch with a plain break and fall through
                    // to the track and runner drawing below. The other states exit the outer
                    // switch directly.
                    switch (dialState) {
                        case 0:
                        case 9:
                            drawBox(dialBoxX, dialBoxY, dialBoxWidth, dialBoxHeight, 0);
                            drawBox(knobX, knobY, knobW, knobH, 0);
                            break minigameDraw;
                        case 2:
                            if (dialQuestMode) {
                                drawDialog(153, 143, 532);
                                break minigameDraw;
                            }
                            drawDialog(153, 143, 162);
                            break minigameDraw;
                        case 4:
                            {
                                drawBox(knobX, knobY, knobW, knobH, 0);
                                int labelY = knobY + (knobH + 6 >> 1);
                                drawImageAt(3468, knobX + (knobW >> 1), labelY);
                                drawFrame(knobX, knobY, knobW, knobH, 1);
                                break;
                            }
                        case 5:
                            break;
                        case 6:
                            if (dialQuestMode) {
                                drawDialog(153, 527, 529);
                                break minigameDraw;
                            }
                            drawDialog(153, 527, 528);
                            break minigameDraw;
                        case 7:
                            if (panels[0].animation.isFinished()) {
                                drawDialogSized(153, 530, 531, 17);
                                break minigameDraw;
                            }
                            return;
                        case 8:
                            drawBox(dialBoxX, dialBoxY, dialBoxWidth, dialBoxHeight, 0);
                            drawDialBar();
                            drawDialog(153, 527, 528);
                            return;
                        default:
                            break minigameDraw;
                    }
                    drawBox(dialBoxX, dialBoxY, dialBoxWidth, dialBoxHeight, 0);
                    drawDialBar();
                    int frame = 0;
                    if (dialState == 7) {
                        frame = 1;
                    }
                    if (dialState == 5) {
                        frame = 2;
                    }
                    drawImageAt(dialMarkerSprites[frame], dialMarkerX, dialMarkerY);
                    break;
                }
            case 2:
                switch (stageState) {
                    case 0:
                    case 7:
                        drawStage(false);
                        break;
                    case 1:
                        if (stageQuestMode) {
                            drawDialog(153, 142, 538);
                            break;
                        }
                        drawDialog(153, 142, 161);
                        break;
                    case 2:
                        drawStage(true);
                        break;
                    case 4:
                        if (stageQuestMode) {
                            drawDialog(153, 533, 535);
                            break;
                        }
                        drawDialog(153, 533, 534);
                        break;
                    case 6:
                        drawDialog(153, 536, 537);
                        return;
                    default:
                        break;
                }
                break;
            case 3:
                {
                    int baseY = balancePanelY + balancePanelHeight - 3;
                    // States 5 and 6 while the animation is still running, and state 7, break out
                    // of this inner switch only and reach the return below without drawing more.
                    switch (balancePhase) {
                        case 2:
                            if (playedForQuest) {
                                drawDialog(153, 139, 544);
                                break minigameDraw;
                            }
                            drawDialog(153, 139, 158);
                            break minigameDraw;
                        case 3:
                        case 4:
                        case 9:
                            {
                                drawBox(balancePanelX, balancePanelY, panelWidth, balancePanelHeight, 0);
                                for (int side = 0; side < 2; side++) {
                                    drawBox(buttonX[side], buttonY[side], buttonWidth[side], buttonHeight[side], 0);
                                }
                                drawFilledIcon(balanceButtonCenterX[0], balanceButtonCenterY, 0, 32768, 3477);
                                drawFilledIcon(balanceButtonCenterX[1], balanceButtonCenterY, 65536, 32768, 3477);
                                // Rows stack upward from the board bottom: the slot strip first,
                                // then the time meter 19 px higher, then the target 19 px above
                                // that.
                                int stripY = baseY;
                                // The strip is a 29 px window centered on panelCenterX.
                                int stripLeft = panelCenterX - 14;
                                int stripRight = panelCenterX + 14;
                                int stripTop = stripY - 16;
                                int markY = stripY - 8;
                                graphics.setColor(0);
                                drawRect(stripLeft, stripTop, 29, 16);
                                setClipRect(stripLeft, stripTop, 29, 16);
                                int markX = stripLeft + bounceOffset.getValue();
                                // Marks are 26 px apart, offset by the scroll tween, starting at
                                // an index taken from STEPS_PER_LEVEL. The do-while draws at least
                                // one mark.
                                int slot = STEPS_PER_LEVEL[balanceLevel] - stepsLeft;
                                int markSprite = 3497;
                                do {
                                    // Once a hit slot has been seen, every later mark in this pass
                                    // uses the hit sprite.
                                    if (expectedSides[slot]) {
                                        markSprite = 3496;
                                    }
                                    drawImageAt(markSprite, markX + 3, markY);
                                    markX += 26;
                                    slot++;
                                } while (markX < stripRight && slot < expectedSides.length);
                                resetClip();
                                baseY -= 19;
                                int meterY = baseY;
                                // Remaining time as a 16.16 fraction. timeLimit must be nonzero,
                                // and timeLimit - exchangeTime must stay at most 32767 to avoid int
                                // overflow. Example: half the time left gives 32768, filling 81 of
                                // the 162 px.
                                int fraction = 65536 * (timeLimit - exchangeTime) / timeLimit;
                                int meterInnerWidth = timeMeterWidth - 6;
                                int meterTop = meterY - 16;
                                // With timeMeterWidth 168 the inner width is 162, so the left edge is
                                // 90 - 81 = 9.
                                int meterLeft = panelCenterX - meterInnerWidth / 2;
                                graphics.setColor(46029);
                                fillRect(meterLeft, meterTop, meterInnerWidth * fraction / 65536, 16);
                                graphics.setColor(0);
                                drawRect(meterLeft, meterTop, meterInnerWidth, 16);
                                baseY -= 19;
                                int targetY = baseY;
                                drawFilledIcon(panelCenterX + shakeX, targetY + shakeY, balancePointer.getValue(), balanceBar.getValue(), 3476);
                                if (feedbackIndex != -1) {
                                    feedbackAnims[feedbackIndex].drawAt(panelCenterX, effectY);
                                }
                                // The marker frame grows with its height above the target row: 3
                                // frames over 31 px, clamped to the frame range. Example: 20 px
                                // above gives frame 20 * 3 / 31 = 1; below the row gives 0.
                                int leftFrame = (targetY - leftCursorY.getValue()) * leftMarkerSprites.length / 31;
                                int rightFrame = (targetY - rightCursorY.getValue()) * rightMarkerSprites.length / 31;
                                int leftIndex = Math.max(0, Math.min(leftMarkerSprites.length - 1, leftFrame));
                                int rightIndex = Math.max(0, Math.min(rightMarkerSprites.length - 1, rightFrame));
                                drawFilledIcon(leftCursorX.getValue(), leftCursorY.getValue(), 0, 32768, leftMarkerSprites[leftIndex]);
                                drawFilledIcon(rightCursorX.getValue(), rightCursorY.getValue(), 65536, 32768, rightMarkerSprites[rightIndex]);
                                break minigameDraw;
                            }
                        case 5:
                            if (panels[0].animation.isFinished()) {
                                drawDialog(153, 539, 540);
                                break minigameDraw;
                            }
                            break;
                        case 6:
                            if (panels[0].animation.isFinished()) {
                                drawDialog(153, 542, 543);
                                break minigameDraw;
                            }
                            break;
                        case 7:
                            drawDialog(153, 539, 541);
                            break;
                        default:
                            drawBox(balancePanelX, balancePanelY, panelWidth, balancePanelHeight, 0);
                            for (int side = 0; side < 2; side++) {
                                drawBox(buttonX[side], buttonY[side], buttonWidth[side], buttonHeight[side], 0);
                            }
                            break minigameDraw;
                    }
                    return;
                }
            case 4:
                switch (fightPhase) {
                    case 0:
                        drawBox(fieldX, fieldY, fieldWidth, fieldHeight, 0);
                        drawFightButtons();
                        return;
                    case 2:
                        drawDialog(153, 140, 159);
                        return;
                    case 3:
                        {
                            drawBox(fieldX, fieldY, fieldWidth, fieldHeight, 0);
                            drawFightButtons();
                            int barTop = powerBarY;
                            int power = powerBalance.getValue();
                            int top = barTop;
                            // The green share of the red bar is power / 65536 of its width.
                            int filled = powerBarWidth * power / 65536;
                            graphics.setColor(16711680);
                            fillRect(powerBarX, top, powerBarWidth, 7);
                            graphics.setColor(65280);
                            fillRect(powerBarX, top, filled, 7);
                            int gaugeY = powerBarY;
                            // Gauge layout: start cap, +38 px, gaugeSegments pieces of 7 px,
                            // center piece, +37 px, the same number of pieces again, then end cap.
                            int segmentX = gaugeX;
                            drawImageAt(3501, segmentX, gaugeY);
                            segmentX += 38;
                            for (int k = 0; k < gaugeSegments; k++) {
                                drawImageAt(3499, segmentX, gaugeY);
                                segmentX += 7;
                            }
                            drawImageAt(3500, segmentX, gaugeY);
                            segmentX += 37;
                            for (int k = 0; k < gaugeSegments; k++) {
                                drawImageAt(3499, segmentX, gaugeY);
                                segmentX += 7;
                            }
                            drawImageAt(3502, segmentX, gaugeY);
                            drawImageAt(3498, fightPointer.getValue(), fightButtonY[0] - 6);
                            int leftSprite = 3503;
                            if (opponentWindingUp) {
                                leftSprite = 3505;
                            }
                            drawImageAt(leftSprite, leftButtonX, fightButtonCenterY);
                            int rightSprite = 3504;
                            if (opponentRecovering) {
                                rightSprite = 3506;
                            }
                            drawImageAt(rightSprite, rightButtonX, fightButtonCenterY);
                            return;
                        }
                    case 4:
                        if (panels[0].animation.isFinished() && panels[opponentIndex].animation.isFinished()) {
                            drawDialogSized(153, 546, 548, 17);
                            return;
                        }
                        break;
                    case 5:
                        for (int k = 0; k < resultButtonWidth.length; k++) {
                            drawBox(resultButtonX[k], resultBoxY[k], resultButtonWidth[k], resultBoxHeight[k], 0);
                        }
                        drawDialogSized(153, 545, 547, 17);
                        // The result sprites appear only once fightTimer reaches 450.
                        if (fightTimer >= 450) {
                            drawImageAt(3516, duelButtonX[0], resultBoxY[0] + resultBoxHeight[0] - 3);
                            drawImageAt(3517, duelButtonX[1], resultBoxY[1] + resultBoxHeight[1] - 3);
                        }
                        resetClip();
                        break;
                    case 8:
                        drawBox(fieldX, fieldY, fieldWidth, fieldHeight, 0);
                        drawFightButtons();
                        return;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
    }

    private static void quitPlay() {
        releaseResources();
        clearCommands();
        setMode((byte) (-1));
    }
    private static void closeActionMenu() {
        listActive = false;
        viewShiftX = 0 << 16;
    }
    private static void setMode(byte mode) {
        GameScreen.mode = mode;
    }
    private static boolean isMiniGameOn() {
        // Mode 2 is the paused state.
        if (mode == 2) {
            return true;
        }
        return false;
    }
    public static void enterZone(int stageId) {
        setZone(stageId);
        setMode((byte) 3);
        changeState(0, -1, 1);
    }
    public static void showRandomTipA() {
        final int randomValue = nextRandomHigh();
        final int tipIndex = randomValue % tipIdsA.length;
        enqueueCommand(0, 55, tipIdsA[tipIndex], 0);
    }
    public static void showRandomTipB() {
        final int randomValue = nextRandomHigh();
        final int tipIndex = randomValue % tipIdsB.length;
        enqueueCommand(0, 110, tipIdsB[tipIndex], 0);
    }
    private static void enterStartup(int subMode) {
        inUpdatePhase = false;
        GameScreen.startScreen = subMode;
        setActiveTable(1);
        // Groups 3 and 4 are loaded only if not already resident, so reentering this mode does not
        // reload them.
        if (!TextRenderer.isLoaded(3)) {
            TextRenderer.load(3);
        }
        if (!TextRenderer.isLoaded(4)) {
            TextRenderer.load(4);
        }
        // The cue started for sub-mode 2 keeps playing into sub-mode 3, where exitStartup stops it.
        if (GameScreen.startScreen == 2) {
            loadImageAt(3401);
            playSoundLoaded(1, -1);
        }
        // Restamping here makes the first frame of updateStartup measure from mode entry.
        modeStartTimeLong = System.currentTimeMillis();
        modeElapsed = 0;
        initTiming();
    }
    private static void exitStartup() {
        inUpdatePhase = false;
        // Only sub-mode 3 stops cue 3401. Sub-mode 2 always advances to 3 in updateStartup before
        // leaving.
        if (GameScreen.startScreen == 3) {
            releaseImage(3401);
        }
        resetUiState();
    }
    private static void updateStartup() {
        inUpdatePhase = true;
        final long currentTimeMillis = System.currentTimeMillis();
        // The start stamp moves forward each frame, so modeElapsed sums frame deltas. Resetting
        // modeElapsed to 0 restarts a phase timer.
        modeElapsed += (int) (currentTimeMillis - modeStartTimeLong);
        modeStartTimeLong = currentTimeMillis;
        updateBlink();
        switch (GameScreen.startScreen) {
            case 2: {
                graphics.setColor(0);
                fillRect(0, 0, 180, 320);
                drawImageAt(3401, 90, 160);
                // The splash lasts just over 3000 ms, then hands over to sub-mode 3 with a fresh
                // timer.
                if (modeElapsed > 3000) {
                    GameScreen.startScreen = 3;
                    modeElapsed = 0;
                }
                break;
            }
            case 3: {
                drawHeaderBar();
                switch (titleStep) {
                    default: {
                        break;
                    }
                    case 0: {
                        // The next step starts only when the returned y lands exactly on 126.
                        final int slideInY = tween(2, -68, 126, modeElapsed, 1400);
                        drawTitle(90, slideInY);
                        if (slideInY == 126) {
                            titleStep = 1;
                        }
                        break;
                    }
                    case 1: {
                        drawTitle(90, 126);
                        // The number blinks in 700 ms windows: shown from 700 to 1399 ms, hidden
                        // from 1400 to 2099 ms, and so on.
                        if ((modeElapsed / 700 & 0x1) > 0) {
                            int shownNumber = TextRenderer.current();
                            // A negative clock value is shown as 0.
                            if (shownNumber < 0) {
                                shownNumber = 0;
                            }
                            final GameObject numberText = TextRenderer.getString(shownNumber, 1);
                            TextRenderer.draw(90 - TextRenderer.width(numberText, 2) / 2, 204, numberText, 2);
                        }
                        // This advances on key 1 (unless special key 2048 is held) or as soon as
                        // either drag anchor differs from -1.
                        if ((isKeyPressed(1) && !isKeyHeld(2048)) || dragAnchorX != -1 || dragAnchorY != -1) {
                            modeElapsed = 0;
                            titleStep = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final int slideOutY = tween(4, 126, 5, modeElapsed, 900);
                        drawTitle(90, slideOutY);
                        if (slideOutY == 5) {
                            changeState(1, 0, -1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                drawBackdrop();
                drawDialogSized(81, 181, 182, 3);
                final int option = readSoftKeysOrSelect(1, 0, true);
                if (option != -1) {
                    SoundManager.enabled = (option == 1);
                    SoundManager.configure(25);
                    // savedVolume keeps the volume read before muting, so the stored level survives
                    // turning sound off.
                    savedVolume = SoundManager.getVolume();
                    if (!SoundManager.enabled) {
                        SoundManager.setVolume(0);
                    }
                    SoundManager.apply();
                    changeState(8, 1, -1);
                    break;
                }
                break;
            }
            case 0: {
                drawBackdrop();
                // Subtraction binds tighter than the shift, so this is (320 - listHeight) / 2,
                // which centres the list vertically. With five languages, 5*25+14 = 139, and
                // (320-139)>>1 = 90.
                final int languageListY = 320 - (GameScreen.languageTextIds.length * 25 + 14) >> 1;
                final short[] hl2 = GameScreen.languageTextIds;
                final int pickFromList = drawList(50, languageListY, 81, 0, 175, hl2, null, 5000, 5);
                // This continues when a row was picked or readSoftKeys returns 1. In the latter
                // case, with no pick, language becomes -1.
                if (readSoftKeys(-1, -1) != 1 && pickFromList == -1) {
                    break;
                }
                final byte language = (byte) pickFromList;
                // The language and level state are reset only on a real change. Texts are reloaded
                // every time.
                if (language != languageIndex) {
                    TextRenderer.select(language);
                    pickLoadingTip();
                    languageIndex = language;
                }
                reloadLabels();
                changeState(7, 1, -1);
                break;
            }
        }
        drawTransitionFrame();
    }
    private static void drawTitle(int n, int panelTop) {
        loadImageAt(3411);
        drawImageAt(3411, 90, panelTop);
        TextRenderer.draw(74, panelTop + 28, getText(13), 3, 40);
        TextRenderer.draw(90, panelTop + 48, getText(14), 4, 33);
    }
    private static void drawLevelList() {
        inUpdatePhase = true;
        updateBlink();
        updateTiming();
        drawBackdrop();
        drawScreenTitle(340);
        highlightedStage = layoutItemsWithIcons(26, 32, 128, 0, stageLabels, stageIconIds, 5000, 8, -1, -1);
        int descTop = 32;
        final int measureListHeight = measureListHeight(stageLabels, stageIconIds, false);
        final int frameTop = frameTopHeight(0);
        // The description box starts below the list (32 + list height + 14, less 2 per valid item)
        // and fills down to y 299.
        descTop = descTop + measureListHeight + 14 - 2 * frameTop;
        drawPanel(26, descTop, 128, 299 - descTop, stageDescriptions[highlightedStage], 1);
        if (readSoftKeys(-1, 0) == 0) {
            changeState(6, 0, 3);
        }
        drawTransitionFrame();
    }
    private static void loadLevelList() {
        inUpdatePhase = false;
        TextRenderer.load(4);
        stageDescriptions = new short[3];
        stageLabels = new short[3];
        stageIconIds = new int[3];
        for (int i = 0; i < 3; ++i) {
            stageLabels[i] = 399;
            stageDescriptions[i] = 400;
            stageIconIds[i] = -1;
        }
        stageFlags = loadFileById((short) 13907);
        stageLabelTable = loadShortArray((short) 14453);
        stageDescriptionTable = loadShortArray((short) (-11209));
        // Unlocked entries fill the three slots in order. Slots left unfilled keep placeholder
        // texts 399/400 and icon -1. The three-slot arrays rely on no more than three of the 55
        // flags being set.
        if (statusFlagCount > 0) {
            int filledSlots = 0;
            for (int j = 0; j < 55; ++j) {
                if (statusFlags[j]) {
                    stageLabels[filledSlots] = stageLabelTable[j];
                    stageDescriptions[filledSlots] = stageDescriptionTable[j];
                    // The icon id is 2 plus the stage flag.
                    stageIconIds[filledSlots++] = 2 + stageFlags[j];
                }
            }
        }
        loadRange(2, 4);
        setActiveTable(1);
        resetInput();
    }
    private static void unloadLevelList() {
        inUpdatePhase = false;
        releaseRange(2, 4);
        stageFlags = null;
        stageLabelTable = null;
        stageDescriptionTable = null;
        TextRenderer.unload(4);
        resetUiState();
    }
    private static void drawFriendPage() {
        inUpdatePhase = true;
        updateTiming();
        updateBlink();
        dynamicTexts[0] = entryTitle;
        drawBorderedScreen(-50);
        final byte firstType = getItemBits(selectedEntry, 2);
        final byte secondType = getItemBits(selectedEntry, 3);
        // firstType indexes the four-entry attr2Images and difficultyNameIds arrays, and secondType
        // the three-entry attr3Images and attributeDescIds arrays. Attributes 2 and 3 must therefore stay
        // in 0..3 and 0..2.
        final short firstHeight = imageHeights[attr2Images[firstType]];
        final short secondHeight = imageHeights[attr3Images[secondType]];
        final short firstWidth = imageWidths[attr2Images[firstType]];
        final short secondWidth = imageWidths[attr3Images[secondType]];
        final GameObject firstLabel = getText(difficultyNameIds[firstType]);
        final GameObject secondLabel = getText(attributeDescIds[secondType]);
        final int totalWidth = Math.max(firstWidth + TextRenderer.width(firstLabel, 1),
                secondWidth + TextRenderer.width(secondLabel, 1)) + 2;
        final int maxHeight = Math.max(firstHeight, secondHeight);
        final int maxWidth = Math.max(firstWidth, secondWidth);
        // Centres the icon-and-label block on x 90, half the 180-wide screen.
        final int left = 90 - (totalWidth >> 1);
        TextRenderer.drawWrapped(entryDescription, descriptionTextId, 141, descriptionFont, 0, descriptionLines, 90, 40, 17);
        int y = 40 + (TextRenderer.lineHeight(descriptionFont) * descriptionLines + 8);
        drawSeparator(y);
        y += 8;
        // Each icon is bottom-aligned within the taller of the two icon heights.
        int iconY = y + (maxHeight - firstHeight);
        drawImageAt(attr2Images[firstType], left, iconY);
        int rowY = iconY + firstHeight;
        TextRenderer.draw(left + maxWidth + 8, rowY, firstLabel, 1, 36);
        rowY += 2;
        iconY = rowY + (maxHeight - secondHeight);
        drawImageAt(attr3Images[secondType], left, iconY);
        rowY = iconY + secondHeight;
        TextRenderer.draw(left + maxWidth + 8, rowY, secondLabel, 1, 36);
        rowY += 8;
        drawSeparator(rowY);
        rowY += 20;
        TextRenderer.draw(90, rowY, getText(305), 0, 33);
        rowY += 2;
        drawBar(24, rowY, 132, 1, primaryValue, 15, primaryColor, primaryLabelId);
        // barSizes[1] is 18, so with the +2 below, the second row sits 20 pixels under the
        // first.
        int secondRowY = rowY + barSizes[1];
        secondRowY += 2;
        drawBar(24, secondRowY, 132, 1, secondaryValue, 15, secondaryColor, secondaryLabelId);
        if (readSoftKeys(-1, 0) == 0) {
            changeState(18, 0, 3);
        }
        drawTransitionFrame();
    }
    private static void selectEntry(int entry) {
        inUpdatePhase = false;
        selectedEntry = entry;
        primaryLabelId = pickFrame(0, selectedEntry, false);
        secondaryLabelId = pickFrame(0, selectedEntry, true);
        // A positive stat is replaced by 100 << 16 (6553600). Zero or negative results keep their
        // raw value.
        if ((primaryValue = computeRatio(0, selectedEntry, false)) > 0) {
            primaryValue = 100 << 16;
        }
        primaryColor = statTrend(selectedEntry, false);
        if ((secondaryValue = computeRatio(0, selectedEntry, true)) > 0) {
            secondaryValue = 100 << 16;
        }
        secondaryColor = statTrend(selectedEntry, true);
        final byte type = getItemBits(selectedEntry, 1);
        // zoneLevels holds no duplicates, so at most one entry matches. If none does,
        // entryDescription and descriptionLines keep their previous values.
        for (int i = 0; i < zoneLevels.length; i++) {
            if (type == zoneLevels[i]) {
                descriptionLines = TextRenderer.wrap(
                        entryDescription = TextRenderer.append(getText(descriptionTextId), getText(zoneNameIds[i]).toString()),
                        descriptionTextId, 141, descriptionFont);
            }
        }
        final GameObject[] parts = new GameObject[2];
        parts[0] = TextRenderer.get(getNameTextId(selectedEntry));
        // Attribute 4 indexes the eight category text ids.
        parts[1] = TextRenderer.get(categoryTextIds[getItemBits(selectedEntry, 4)]);
        entryTitle = TextRenderer.format(getText(304), parts);
        setActiveTable(1);
        resetInput();
    }
    private static void leaveEntry() {
        inUpdatePhase = false;
    }
    private static void drawFriendList() {
        inUpdatePhase = true;
        updateTiming();
        updateBlink();
        drawBackdrop();
        drawBorderedScreen(341);
        if (metPersonIds != null) {
            final int pickFromList = drawFullList(23, 32, 135, 262, metPersonNameIds, 5);
            if (pickFromList != -1) {
                changeState(17, metPersonIds[pickFromList], 2);
            }
            else if (readSoftKeys(-1, 0) == 0) {
                changeState(6, 0, 2);
            }
        }
        else {
            TextRenderer.drawWrapped(nobodyMetText, defaultTextId, 135, 0, 0, TextRenderer.wrappedLines, 90, 32, 17);
        }
        final int readSelection = readSoftKeys(-1, 0);
        if (readSelection == 0) {
            changeState(6, 0, 3);
        }
        drawTransitionFrame();
    }
    private static void buildFriendList() {
        inUpdatePhase = false;
        int unlockedCount = 0;
        for (int i = 0; i < personNameIds.length; ++i) {
            // Item i maps to slot i+1. This test must match the one in the fill loop below, or the
            // arrays would be sized wrongly.
            if (countStars(0, i + 1) > 0 || listedPersons[i]) {
                ++unlockedCount;
            }
        }
        if (unlockedCount > 0) {
            metPersonIds = new byte[unlockedCount];
            metPersonNameIds = new short[unlockedCount];
            int nextSlot = 0;
            for (int j = 0; j < personNameIds.length; ++j) {
                if (countStars(0, j + 1) > 0 || listedPersons[j]) {
                    metPersonIds[nextSlot] = (byte) (j + 1);
                    metPersonNameIds[nextSlot] = personNameIds[j];
                    ++nextSlot;
                }
            }
        }
        else {
            // With nothing unlocked, the lists are null and drawFriendList shows the wrapped
            // default text instead.
            metPersonIds = null;
            metPersonNameIds = null;
            nobodyMetText = TextRenderer.get(defaultTextId);
            TextRenderer.wrap(nobodyMetText, defaultTextId, 135, 0);
        }
        setActiveTable(1);
        resetInput();
    }
    private static void hideView() {
        inUpdatePhase = false;
        resetUiState();
    }
    private static void drawRoutePages() {
        inUpdatePhase = true;
        updateTiming();
        updateBlink();
        drawBorderedScreen(338);
        drawTextPanel(26, 46, 128, 28, stepHeading, -1, 5, true);
        headingCaption = TextRenderer.load(302, headingCaption);
        TextRenderer.draw(26, 40, headingCaption, 0);
        graphics.setColor(11944222);
        drawLine(26, 53, 154, 53);
        if (!TextRenderer.equals(pageText, null)) {
            drawPanel(26, 95, 128, 185, pageText, -2, 5);
        }
        pageCaption = TextRenderer.load(303, pageCaption);
        TextRenderer.draw(26, 89, pageCaption, 0);
        graphics.setColor(11944222);
        drawLine(26, 102, 154, 102);
        if (!TextRenderer.equals(pageLabel, null)) {
            TextRenderer.draw(154, 89, pageLabel, 0, 8);
        }
        boolean prevPressed = false;
        boolean nextPressed = false;
        // Arrows and their touch areas appear only on a multi-page view, and only in directions
        // that have a page.
        if (pageCount > 1 && pageIndex > 0) {
            if (blinkOn) {
                drawImageAt(3447, 23, 187);
            }
            if (isDropInside(9, 163, 28, 48)) {
                prevPressed = true;
                resetDrag();
            }
        }
        if (pageCount > 1 && pageIndex < pageCount - 1) {
            if (blinkOn) {
                drawImageAt(3448, 157, 187);
            }
            if (isDropInside(143, 163, 28, 48)) {
                nextPressed = true;
                resetDrag();
            }
        }
        if (readSoftKeys(-1, 0) == 0) {
            // Targets 0 and 16 return through transition 0 with argument 4. Any other target is
            // reopened directly.
            if (returnMode == 0 || returnMode == 16) {
                changeState(0, 4, 3);
            }
            else {
                changeState(returnMode, 0, 3);
            }
        }
        else if (pageCount > 1) {
            final int oldPageIndex = pageIndex;
            // A page step comes from either the touched arrow or keys 8/16.
            if (!prevPressed && !isKeyPressed(8)) {
                prevPressed = false;
            }
            else {
                prevPressed = true;
            }
            if (!nextPressed && !isKeyPressed(16)) {
                nextPressed = false;
            }
            else {
                nextPressed = true;
            }
            if (prevPressed && pageCount > 1 && pageIndex > 0) {
                pageIndex = Math.max(pageIndex - 1, 0);
            }
            if (nextPressed && pageCount > 1 && pageIndex < pageCount - 1) {
                pageIndex = Math.min(pageIndex + 1, pageCount);
            }
            // The page is re-wrapped only when the index actually moved.
            if (pageIndex != oldPageIndex) {
                refreshPage();
            }
        }
        drawTransitionFrame();
    }
    private static void openPage(int page) {
        inUpdatePhase = false;
        final short n = (short) page;
        requestedRoute = n;
        // Text 297 is used when a specific page was asked for or a stage change is pending.
        // Otherwise the current stage's cell text is used, falling back to 298 when there is no
        // stage or currentStep is out of range.
        stepHeading = n == -1 && !routeJustDone
                ? (currentRoute != -1 && currentStep != -1 && currentStep < stepPoints[currentRoute].length
                        ? buildText(stepPoints[currentRoute][currentStep])
                        : TextRenderer.get(298))
                : TextRenderer.get(297);
        GameObject[] newPageTexts;
        buildPages: {
            int stage;
            // A requested page of -1 means the current stage. A pending stage change wins once and
            // clears its flag, so the next call uses currentRoute again. With no stage at all,
            // only text 299 is shown.
            if ((stage = requestedRoute) == -1) {
                if (routeJustDone) {
                    routeJustDone = false;
                    stage = lastDoneRoute;
                }
                else {
                    if (currentRoute == -1) {
                        newPageTexts = new GameObject[] { TextRenderer.get(299) };
                        break buildPages;
                    }
                    stage = currentRoute;
                }
            }
            // Entry 0 is the joined layer text and each stage sprite adds one more. Slots the loop
            // below does not fill stay null, and the count below stops at the first null.
            final GameObject[] array = new GameObject[exitPoints[stage].length + 1];
            array[0] = buildText(routePoints[stage]);
            byte choice;
            // pages of the current stage stop after the reached one; -2 ends the list
            for (int i = 1; i < array.length && (currentRoute == -1 || i <= currentStep || currentRoute != stage)
                    && (choice = chosenExits[stage][i - 1]) != -2; i++) {
                array[i] = buildText(exitPoints[stage][i - 1][choice]);
            }
            newPageTexts = array;
        }
        pageTexts = newPageTexts;
        pageCount = 0;
        pageIndex = 0;
        if (pageTexts != null && !TextRenderer.equals(pageTexts[0], null)) {
            // pageCount counts only the leading non-null pages. If the first page is null, it
            // stays 0.
            for (int i = 0; i < pageTexts.length && !TextRenderer.equals(pageTexts[i], null); i++) {
                pageCount++;
            }
        }
        pageIndex = 0;
        // Opening the current stage shows its last reached page first.
        if (requestedRoute == -1) {
            pageIndex = pageCount - 1;
        }
        refreshPage();
        setActiveTable(1);
        resetInput();
    }
    private static void refreshPage() {
        if (pageCount > 1) {
            // The label is text 203 + (index+1) + text 205 + count + text 204, so page 2 of 5
            // inserts "2" and "5". With a single page, pageLabel keeps whatever it held before.
            pageLabel = TextRenderer.concat(pageLabel = TextRenderer.concat(pageLabel = TextRenderer.concat(pageLabel = TextRenderer.get(203), TextRenderer.number(pageIndex + 1)), TextRenderer.get(205)), TextRenderer.number(pageCount));
            pageLabel = TextRenderer.concat(pageLabel, TextRenderer.get(204));
        }
        if (!TextRenderer.equals(pageText = pageTexts[pageIndex], null)) {
            pageLineCount = TextRenderer.wrap(pageText, -2, 128, 1);
            pageHeight = 16;
        }
        resetEvent();
    }
    private static void resetPage() {
        inUpdatePhase = false;
        pageLabel = null;
        pageText = null;
        stepHeading = null;
        pageLineCount = -1;
        pageIndex = -1;
        pageCount = -1;
    }
    private static void drawDoneRouteList() {
        inUpdatePhase = true;
        updateBlink();
        drawBorderedScreen(338);
        int pickFromList = -1;
        if (listedRouteLabels != null) {
            pickFromList = drawFullList(18, 32, 144, 262, listedRouteLabels, 5);
        }
        if (readSoftKeys(-1, 0) == 0) {
            changeState(6, 0, 3);
        }
        if (pickFromList != -1) {
            final byte optionId = listedRoutes[pickFromList];
            int i = 0;
            int optionGroup = -1;
        // Finds which routesByTier group holds optionId (0-11 is group 0, 12-23 is group 1, 24-29 is
        // group 2). If it is not found, optionGroup stays -1 and falls into the set 11 branch below.
        Label_0115:
            while (i < routesByTier.length) {
                for (int j = 0; j < routesByTier[i].length; ++j) {
                    if (routesByTier[i][j] == optionId) {
                        optionGroup = i;
                        break Label_0115;
                    }
                }
                ++i;
            }
            // A resource set is loaded only when the group differs from the current slot count.
            if (optionGroup != getTier()) {
                if (optionGroup == 0) {
                    TextRenderer.load(9);
                }
                else if (optionGroup == 1) {
                    TextRenderer.load(10);
                }
                else {
                    TextRenderer.load(11);
                }
            }
            changeState(4, optionId, 3);
        }
        drawTransitionFrame();
    }
    private static void buildBitmaskList() {
        inUpdatePhase = false;
        setActiveTable(1);
        // count the set bits of the unlock mask
        int remainingBits = doneRoutes;
        int setBitCount = 0;
        while (remainingBits != 0) {
            setBitCount += (remainingBits & 0x1);
            remainingBits >>= 1;
        }
        if (setBitCount == 0) {
            listedRouteLabels = null;
            listedRoutes = null;
            return;
        }
        listedRouteLabels = new short[setBitCount];
        listedRoutes = new byte[setBitCount];
        int nextEntry = 0;
        // Labels follow bit order: bit i gives label routeExtras[i] and flag i. For example, mask
        // 0b101 yields entries for 0 and 2. Only bits 0 to 29 are scanned, so the count above
        // sizes the arrays correctly only while bits 30 and 31 are clear.
        for (int i = 0; i < 30; ++i) {
            if ((1 << i & doneRoutes) != 0) {
                listedRouteLabels[nextEntry] = routeExtras[i];
                listedRoutes[nextEntry] = (byte) i;
                ++nextEntry;
            }
        }
    }
    private static void clearBitmaskList() {
        inUpdatePhase = false;
        resetUiState();
        listedRouteLabels = null;
        listedRoutes = null;
        // Action 6 also resets the pointer on leaving this view.
        if (targetMode == 6) {
            resetPointer();
        }
    }
    private static void drawStatPages() {
        inUpdatePhase = true;
        updateTiming();
        updateBlink();
        drawBorderedScreen(339);
        listEnabled = true;
        if (true) {
            // Offsets 0 to 2 draw a menu row and offset 3 draws the option pair. listRows is 4, so
            // the offset stays within 0..3.
            if (listOffset < 3) {
                drawStatRow(listOffset, 14, 39, 152, 248);
            }
            else {
                drawStatPair(39, 248);
            }
            if (listOffset > 0 && blinkOn) {
                drawImageAt(3447, 14, 160);
            }
            if (listOffset < listRows - 1 && blinkOn) {
                drawImageAt(3448, 166, 160);
            }
        }
        else {
            for (int i = 0; i < 3; ++i) {
                drawStatRow(i, 14 + i * 50, 39, 50, 124);
            }
            drawStatPair(163, 124);
        }
        if (readSoftKeys(-1, 0) == 0) {
            changeState(6, 0, 3);
        }
        if (listEnabled) {
            boolean leftTouched = false;
            boolean rightTouched = false;
            // Left and right 36x32 touch strips at y 144 act like keys 8 and 16.
            if (isDropInside(0, 144, 36, 32)) {
                leftTouched = true;
                resetDrag();
            }
            else if (isDropInside(144, 144, 36, 32)) {
                rightTouched = true;
                resetDrag();
            }
            // Each frame moves at most one row, kept within 0..listRows-1.
            if ((leftTouched || isKeyPressed(8)) && listOffset > 0) {
                --listOffset;
            }
            else if ((rightTouched || isKeyPressed(16)) && listOffset < listRows - 1) {
                ++listOffset;
            }
        }
        drawTransitionFrame();
    }
    private static void enterStatPages() {
        inUpdatePhase = false;
        loadRange(3518, 18);
        setActiveTable(1);
        listOffset = 0;
    }
    private static void exitStatPages() {
        inUpdatePhase = false;
        releaseRange(3518, 18);
    }

  private static void drawStatRow(int pair, int rowLeft, int rowTop, int rowWidth, int height)
  {
    int iconSprite = attr3Images[pair];
    int iconWidth = imageWidths[iconSprite];
    int y = 39 + (height - 74) / 2;
    drawImageAt(iconSprite, rowLeft + rowWidth / 2 - iconWidth / 2, y);
    drawLabel(rowLeft, y + 18, rowWidth, 18, attr3LabelIds[pair], 0);

    int hi = barSizes[0];
    int iconRowY = y + 18 + 18;
    short[] keys = iconIds;
    int iconPick = 0;
    // values are percentages, compared in 16.16 fixed point
    int percentFixed = attr3Levels[pair] << 16;
    int hundredFixed = 100 << 16;

    // A value of 0 exceeds no threshold, so iconPick keeps its default and icon 0 is drawn.
    int bandStep = fixedDiv(hundredFixed, keys.length << 16);
    // pick the last icon whose threshold the value exceeds
    for (int i3 = 0; i3 < keys.length; i3++)
    {
        int tempValue = (i3 << 16);
        if (percentFixed > fixedMul(tempValue, bandStep))
        {
            iconPick = i3;
        }
    }

    short levelIcon = iconIds[iconPick];
    // The group is the icon plus barSizes[0] (12) plus a 2 pixel gap, centred on the row. The
    // icon sits at the right end of the group and the progress bar starts at its left end.
    int groupWidth = imageWidths[levelIcon] + hi + 2;
    drawImageAt(levelIcon, (rowLeft + rowWidth / 2 - groupWidth / 2 + groupWidth - imageWidths[levelIcon]), iconRowY);

    drawBar((rowLeft + rowWidth / 2 - groupWidth / 2), iconRowY, 26, 0, toPercent(attr3Levels[pair] << 16, 100 << 16), 47, 1, -1);
  }
  private static void drawStatPair(int areaTop, int areaHeight)
  {
    // Example: 18 + 12 + 2 = 32 pixels for the text line, the bar and the gaps below the icon.
    int barBlockHeight = barSizes[1] + 12 + 2;
    int iconId = 3533;
    int overlayId = -1;
    int overlayDx = 0;
    int overlayDy = 0;
    if (opposedLevels[1] > opposedLevels[0])
    {
      iconId = 3534;
      overlayId = 3535;
      // When the second value is larger, the overlay is placed at 45% of the icon width and one
      // icon height down. Example: a 40 pixel wide icon puts it 18 pixels to the right.
      overlayDx = 45 * imageWidths[iconId] / 100;
      overlayDy = imageHeights[iconId];
    }
    int iconHeight = imageHeights[iconId];
    // Centres the block of icon height plus barBlockHeight plus 2 inside the span areaHeight,
    // starting at areaTop.
    int iconTop = areaTop + (areaHeight / 2 - (barBlockHeight + iconHeight + 2) / 2);
    drawImageAt(iconId, 90, iconTop);
    drawImageAt(overlayId, 90 + overlayDx, iconTop + overlayDy);

    int valueFixed = opposedLevels[0];
    // Both bars take 16.16 fixed point values on a 0 to 100 scale.
    valueFixed = valueFixed << 16;
    int maxFixed = 100;
    maxFixed = maxFixed << 16;
    drawBar(90, iconTop + iconHeight + 2, 74, 1, toPercent(valueFixed, maxFixed), 14, 2, -1);
    valueFixed = opposedLevels[1];
    valueFixed = valueFixed << 16;
    maxFixed = 100;
    maxFixed = maxFixed << 16;
    drawBar(16, iconTop + iconHeight + 2, 74, 1, toPercent(valueFixed, maxFixed), 29, 0, -1);

    TextRenderer.draw(164, iconTop + iconHeight + 2 + barSizes[1] + 2, getText(395), 0, 24);
    TextRenderer.draw(16, iconTop + iconHeight + 2 + barSizes[1] + 2, getText(396), 0, 20);
  }
  private static void enterZoneMap(int mode)
  {
    inUpdatePhase = false;
    // Mode 1 keeps lastZone, the gauges and zoneLabelWidth from the previous entry and skips the
    // difficulty feedback.
    if (mode != 1)
    {
      for (int i = 0; i < zoneLevels.length; i++)
      {
        // If levelIndex is not in zoneLevels, lastZone keeps its old value.
        if (zoneLevels[i] == levelIndex)
        {
          lastZone = i;
          break;
        }
      }
      int maxW = 0;
      for (int i = zoneNameIds.length; --i >= 0;)
      {
        int k = TextRenderer.width(getText(zoneNameIds[i]), 0);
        if (k > maxW)
        {
          maxW = k;
        }
      }
      // One fixed width for every zone label: the widest label plus 12, so the box does not resize
      // while browsing.
      zoneLabelWidth = (short)(maxW + 12);
      // The gauges are built only once and reused on later entries.
      if (markerXGauge == null)
      {
        markerXGauge = new Gauge(offsetsX[lastZone], 5);
      }
      if (markerYGauge == null)
      {
        markerYGauge = new Gauge(offsetsY[lastZone], 5);
      }
      pendingSwap = false;
      pendingAction = false;
      // Any difficulty other than 0, 1 or 2 shows no feedback.
      switch (getTier())
      {
       case 0: 
        showHintOnce(15, 2, 1000);
        break;
       case 1: 
        showHintOnce(16, 2, 1000);
        break;
       case 2: 
        showHintOnce(17, 2, 1000);
      }
    }
    zoneTappedAgain = false;
    loadRange(2982, 15);
    setActiveTable(1);
    initQueue();
    Panel rootPanel = panels[0];
    rootPanel.setCommandTarget(-1, 0);
    rootPanel.setOrderState(0);
    resetInput();
  }
  private static void exitZoneMap()
  {
    inUpdatePhase = false;
    setActiveTable(0);
    resetUiState();
  }
  private static void updateZoneMap()
  {
    updateTiming();
    inUpdatePhase = true;
    updateBlink();
    tickCommand(frameDelta);
    markerXGauge.update();
    markerYGauge.update();
    markerXGauge.moveTo(offsetsX[lastZone]);
    markerYGauge.moveTo(offsetsY[lastZone]);

    boolean closeMenu = false;
    boolean confirmPicked = false;
    boolean stepRight = false;
    boolean stepLeft = false;
    pendingSwap = false;
    pendingAction = false;
    // The arrow hit boxes are 13 by 18 and sit on the label row at y 79, just outside the label
    // box on each side.
    int halfSpan = (zoneLabelWidth >> 1) + 14;
    if (isAnchorInside(90 - halfSpan - 2 * 5, 79, 13, 18)) {
      // The touch is consumed so one tap moves only one step.
      resetDrag();
      stepLeft = true;
    } else if (isAnchorInside(halfSpan + 90 - 3, 79, 13, 18)) {
      resetDrag();
      stepRight = true;
    }
    blinkTimer += frameDelta;
    // With frameDelta at 40 this toggles every 13 frames (520 ms), because the check is >= 500.
    if (blinkTimer >= 500) {
      arrowsBlinkOn = !arrowsBlinkOn;
      blinkTimer = 0;
    }
    drawZoneMap();
    switch (readSoftKeys(1, 0)) {
      case 0:
        closeMenu = true;
        break;
      case 1:
        confirmPicked = true;
        break;
    }
    // A zone change coming from elsewhere counts as a confirm.
    if (zoneTappedAgain) {
      confirmPicked = true;
      zoneTappedAgain = false;
    }
    if (stepLeft) {
      // Steps left until an unlocked zone is found. Index 0 ends the search whether or not that
      // zone is unlocked.
      do {
        if (--lastZone >= 0) continue;
        lastZone = 0;
      } while (!(hasFlag(zoneLevels[lastZone]) || lastZone <= 0));
    } else if (stepRight) {
      // step right until an unlocked zone is found, else stay where we were
      int lastUnlocked = lastZone;
      boolean found;
      do {
        if (++lastZone >= offsetsX.length) {
          lastZone = offsetsX.length - 1;
        }
        found = hasFlag(zoneLevels[lastZone]);
        if (found) {
          lastUnlocked = lastZone;
        }
      } while (!found && lastZone < offsetsX.length - 1);
      lastZone = lastUnlocked;
    } else if (confirmPicked) {
      byte type = zoneLevels[lastZone];
      // Confirming the zone that is already loaded acts the same as choice 0 instead of reloading
      // it.
      if (levelIndex != type) {
        enterZone(type);
        releaseResources();
      } else {
        closeMenu = true;
      }
    }
    if (closeMenu) {
      changeState(0, 0, 1);
    }
    drawTransitionFrame();
  }
  private static void drawZoneMap()
  {
    graphics.setColor(4269582);
    fillRect(9, 70, 162, 180);
    drawImageAt(2982, 90, 241);
    for (int i = zoneLevels.length; --i >= 0;) {
      if (hasFlag(zoneLevels[i])) {
        int zoneSprite = lastZone == i ? 2983 : 2990;
        // Sprite ids run one per zone: 2983 + i when selected and 2990 + i otherwise.
        drawImageAt(zoneSprite + i, 90, 241);
      }
    }
    // The marker moves with the gauges. markerYGauge is subtracted, so positive values move it up.
    drawImageAt(3472, 90 + markerXGauge.getValue(), 241 - markerYGauge.getValue());
    drawBorderedArea(9, 70, 162, 180);
    // Shift binds looser than minus, so this is (180 - zoneLabelWidth) / 2, which centres the label on
    // the 180 pixel width.
    drawPanel(180 - zoneLabelWidth >> 1, 79, zoneLabelWidth, 18, zoneNameIds[lastZone], 0);
    int halfSpan = (zoneLabelWidth >> 1) + 14;
    boolean hasLeft = false;
    for (int i = lastZone; --i >= 0;) {
      if (hasFlag(zoneLevels[i])) {
        hasLeft = true;
        break;
      }
    }
    // An arrow blinks only if an unlocked zone exists in that direction.
    if ((hasLeft) && (arrowsBlinkOn)) {
      drawImageAt(3449, 90 - halfSpan, 88);
    }
    boolean hasRight = false;
    for (int i = lastZone + 1; i < zoneLevels.length; i++) {
      if (hasFlag(zoneLevels[i])) {
        hasRight = true;
        break;
      }
    }
    if ((hasRight) && (arrowsBlinkOn))
      drawImageAt(3450, halfSpan + 90, 88);
  }
  private static void changeScreen(int index)
  {
    inUpdatePhase = false;
    screenState = index;
    if (!TextRenderer.isLoaded(3)) TextRenderer.load(3);
    if (!TextRenderer.isLoaded(4)) TextRenderer.load(4);

    tipsReady = true;
    boolean allSlotsUsed = false;
    // Plays the sound when leaving mode 14, or when leaving mode 5 for any screen except 7 and 8.
    if ((returnMode == 14) || ((returnMode == 5) && (index != 7) && (index != 8)))
    {
      playSoundLoaded(1, -1);
    }
    switch (index) {
      case 0:
        // The more-games menu is built only on the first visit. Entry 2 is never set back after it
        // becomes -2.
        if (moreGamesUnbuilt) {
          moreGamesUnbuilt = false;
          moreGamesPopup = new Popup(180, 320);
          for (int j = 0; j < 5; j++) {
            moreGamesItems[j] = TextRenderer.fonts[0];
          }
          moreGamesPopup.setItems(moreGamesItems);
          moreGamesPopup.setIcon(loadFileByName("moregames"));
          moreGamesReady = moreGamesPopup.isReady();
        }
        if (!moreGamesReady) {
          mainMenuItems[2] = -2;
        }
        screenState = 0;
        stayingUnitZone = -1;
        stayingUnit = -1;
        companionUnit = -1;
        // Entries 0 and 1 are reset on every visit before their -2 checks run.
        mainMenuItems[0] = 511;
        allSlotsUsed = true;
        // Entry 0 is disabled only when all three slots are in use.
        for (int i = 0; i < 3; i++) {
          if (!slotUsed[i]) {
            allSlotsUsed = false;
            break;
          }
        }
        if (allSlotsUsed) {
          mainMenuItems[0] = -2;
        }
        mainMenuItems[1] = 512;
        if (noSlotsUsed()) {
          mainMenuItems[1] = -2;
        }
        break;
      case 2:
        listSelection = TextRenderer.current();
        break;
      case 4:
        aboutText = TextRenderer.get((516));
        aboutText = TextRenderer.append(aboutText, midlet.getAppProperty("MIDlet-Version"));
        break;
      case 5:
        hoverSlot = -1;
        for (int i = 0; i < 3; i++) {
          buttonRow[i] = 519;
          loadSettings();
          if (slotUsed[i])
          {
            int numberOfItems = 0;
            // Each slot owns 8 slotNameChars entries. Example: slot 2 uses entries 16 to 23.
            int firstEntry = i<<3;
            for (int k = firstEntry; k < firstEntry + 8; k++)
                if (slotNameChars[k] != -1)
                    numberOfItems++;

            slotNameTexts[i] = new GameObject(numberOfItems, 0);

            slotNameTexts[i].setLength(numberOfItems);
            // Frames are taken from the first numberOfItems entries of the slot, in order.
            for (int k = firstEntry, l = 0; k < firstEntry + numberOfItems; k++, l++)
            {
                TextRenderer.setChar(slotNameTexts[i], l, slotNameChars[k]);
            }

            // Used slots get ids -50, -49 and -48. Empty slots keep 519.
            buttonRow[i] = (short)(i - 50);
            // slotFlagBytes holds 6 bytes per slot (18 = 3 * 6), and bytes 0, 2, 4 and 5 are read.
            int dataIndex = i * 6;
            slotCategories[i] = slotFlagBytes[dataIndex + 4];
            slotBodies[i] = slotFlagBytes[dataIndex];
            slotDifficulties[i] = slotFlagBytes[dataIndex + 2];
            byte layoutIndex = slotFlagBytes[dataIndex + 5];
            slotOutfits[i] = outfitLayouts[slotBodies[i]][layoutIndex];
            
            // Every byte of this 10 byte template is overwritten from slotBoardSettings, which holds 10
            // bytes per slot.
            slotSettings[i] = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
            int saveOffset = i * 10;
            for (int k = saveOffset, l = 0; k < saveOffset + slotSettings[i].length; k++, l++)
            {
                slotSettings[i][l] = slotBoardSettings[k];
            }
            short id = bodyAnimIds[slotBodies[i]][slotCategories[i]];
            slotAnims[i] = ImageSet.create(id, 12258552);
          }
          dynamicTexts[i] = slotNameTexts[i];
        }
        // The fourth row is always id 518.
        buttonRow[buttonRow.length - 1] = 518;
        inSubMenu = false;
        break;
      case 7:
        openedFromGame = true;
        screenState = 1;
        onMenuFromGame();
        break;
      case 8:
        openedFromGame = true;
        screenState = 3;
        onMenuFromGame();
        break;
      case 9:
      case 10:
        // Index 9 also clears and saves the chosen slot. Both indexes return to screen 0 when no
        // slot is left, otherwise to screen 5.
        boolean clearChosen = index == 9;
        if (clearChosen) {
          slotUsed[chosenSlot] = false;
          saveSettings();
        }
        inSubMenu = false;
        if (noSlotsUsed()) startTransition(0); else {
          startTransition(5);
        }
        screenState = 5;
        break;
      case 11:
        resetGame();
        playVibration(1);
        // Consumed just below, so this screen change always plays the sound.
        restartMusic = true;
        startTransition(0);
        break;
    }
    if (restartMusic) {
      restartMusic = false;
      playSoundLoaded(1, -1);
    }
    loadImageAt(3411);
    setActiveTable(1);
    resetInput();
  }
  private static void startTransition(int kind)
  {
    resetUiState();
    // Alternates the last argument between 2 and 3 on successive calls.
    toggleBit ^= 1;
    changeState(1, kind, 2 + toggleBit);
  }
  private static void drawScreenTitle(int titleId)
  {
    // A non-negative id draws a pattern. A negative one draws a box with a bar instead.
    if (titleId >= 0) {
      drawPanel(7, 7, 166, 14, titleId, 0);
    } else {
      drawBox(7, 7, 166, 14, 1);
      drawLabel(7, 7, 166, 14, titleId, 0);
    }
  }
  private static void drawFrame()
  {
    drawBox(7, 32, 166, 267, 0);
  }
  /**
   * Bands of 32 pixels at top and bottom and 7 pixels at each side around the 180 by 320 screen.
   */
  private static void drawBorderedScreen(int titleId)
  {
    graphics.setColor(9266272);
    fillRect(0, 0, 180, 32);
    fillRect(0, 288, 180, 32);
    fillRect(0, 0, 7, 320);
    fillRect(173, 0, 7, 320);
    drawScreenTitle(titleId);
    drawFrame();
  }
  private static void fillGradient(int x, int y, int w, int h, int topColor, int bottomColor)
  {
    int r0 = topColor >> 16 & 0xFF;
    int g0 = topColor >> 8 & 0xFF;
    int b0 = topColor & 0xFF;
    int r1 = bottomColor >> 16 & 0xFF;
    int g1 = bottomColor >> 8 & 0xFF;
    int b1 = bottomColor & 0xFF;
    int endX = x + w;
    // Row yy gets start + (end - start) * yy / h, so the last row stops one step short of
    // bottomColor. Example: blue from 0 to 255 over h = 4 gives 0, 63, 127, 191. When h is 0
    // nothing is drawn.
    for (int yy = 0; yy < h; yy++) {
      int rr = r0 + (r1 - r0) * yy / h & 0xFF;
      int gg = g0 + (g1 - g0) * yy / h & 0xFF;
      int bb = b0 + (b1 - b0) * yy / h & 0xFF;
      setColor(rr, gg, bb);
      drawLine(x, y + yy, endX, y + yy);
    }
  }
  private static void drawBackdrop()
  {
    graphics.setColor(16777215);
    fillRect(0, 0, 180, 71);
    // 30 tiles of 6 pixels cover the 180 pixel width.
    for (int x = 0; x < 180; x += 6) {
      drawImageAt(3412, x, 71);
      drawImageAt(3413, x, 161);
    }
    graphics.setColor(854281);
    fillRect(0, 251, 180, 69);
  }
  private static void drawHeaderBar()
  {
    loadImageAt(3398);
    drawImageAt(3398, 0, 0);
    loadImageAt(3399);
    // Three middle tiles at x 76, 82 and 88 fill the gap between the two end pieces.
    for (int x = 76; x < 94; x += 6) {
      drawImageAt(3399, x, 0);
    }
    loadImageAt(3400);
    drawImageAt(3400, 180, 0);
    graphics.setColor(3945785);
    fillRect(0, 166, 180, 154);
  }
  private static void enterTraitSelect()
  {
    inUpdatePhase = false;
    setActiveTable(1);
    resetInput();
    listSelection = getItemBits(0, 2);
  }
  private static void exitTraitSelect()
  {
    inUpdatePhase = false;
    resetUiState();
  }
  private static void runSelectScreen()
  {
    inUpdatePhase = true;
    updateTiming();
    updateBlink();
    drawBackdrop();
    drawScreenTitle(325);
    int selected = layoutItemsWithIcons(7, 31, 166, 0, difficultyNameIds, attr2Images, 5000, 8, 1, 0);
    int baseY = 31 + (measureListHeight(difficultyNameIds, attr2Images, false) - 2 * frameTopHeight(0) + 10);
    drawPanel(7, baseY, 166, 299 - baseY, difficultyDescIds[selected], 1, true);
    // Stores the chosen index for later use.
    playerAttrs[2] = (byte)selected;
    // Only results 0 and 1 act. Any other result stays on this screen.
    int action = readSoftKeysOrSelect(1, 0, true);
    if (action == 1)
      changeState(12, 0, 2);
    else if (action == 0) {
      changeState(9, 0, 3);
    }
    drawTransitionFrame();
  }

  private static void updateDebugMenu() {
    inUpdatePhase = true;
    updateBlink();
    updateNeedsBar();
    if (menuState != 0) {
      renderFrame();
    }
    switch (menuState) {
      case 0:
        {
          int choice;
          // The list is centred on 160, half of the 320-pixel height cleared in clearScreen.
          if ((choice = layoutItemsAt(
                  9, 160 - (measureListHeight(playMenuIds, null, false) >> 1), 162,
                  0, playMenuIds, 5000, 5, 1, -1)) != -1) {
            char[] label = {'\u0050', '\u004c', '\u0041', '\u0059', '\u0045', '\u0052'};
            switch (playMenuIds[choice]) {
              case 344:
                {
                  int x = 2;
                  changeState(7, x, 1);
                  break;
                }
              case 345:
                {
                  resetLevel();
                  initFlags();
                  (playerName = new GameObject(8, 0)).setLength(label.length);
                  for (int i = 0; i < label.length; i++) {
                    TextRenderer.setChar(playerName, i, (short)label[i]);
                  }
                  setZone(4);
                  int x = -1;
                  changeState(0, x, 1);
                  break;
                }
              case 346:
                {
                  resetLevel();
                  initFlags();
                  (playerName = new GameObject(8, 0)).setLength(label.length);
                  for (int i = 0; i < label.length; i++) {
                    TextRenderer.setChar(playerName, i, (short)label[i]);
                  }
                  // This entry differs from the one above only by setting playerAttrs[4] to 1 and
                  // using stage 3 instead of 4.
                  playerAttrs[4] = 1;
                  setZone(3);
                  int x = -1;
                  changeState(0, x, 1);
                  break;
                }
              case 347:
                {
                  int x = 0;
                  changeState(1, x, 1);
                  break;
                }
              default:
            }
          }
          break;
        }
      case 1:
        {
          int choice = layoutItemsAt(
              23, 160 - measureListHeight(mainMenuIds, null, false) / 2, 135, 0,
              mainMenuIds, 5000, 5, -1, -1);
          int anyFull = 0;
          if (choice != -1) {
            switch (mainMenuIds[choice]) {
              case 118:
                addScore(100);
                resetDrag();
                break;
              case 119:
                changeState(16, 4, -1);
                break;
              case 120:
                {
                  int slot;
                  if ((slot = getTier()) != 2) {
                    openZones = exitOpenZones[slot];
                    if (exitStages[slot] != -1) {
                      setZone(exitStages[slot]);
                    }
                    setExitParams(exitIds[slot], exitNextStates[slot], exitNextArgs[slot],
                        0);
                    changeState(6, 0, -1);
                  }
                  break;
                }
              case 121:
                {
                  // At most three sprites are loaded because exitChoiceTexts has three slots. All
                  // three are cleared first so sprites from an earlier stage do not linger past
                  // menuCount.
                  int min = Math.min(stepExitCounts[currentRoute][currentStep], 3);
                  for (int i = 0; i < 3; i++) {
                    exitChoiceTexts[i] = null;
                  }
                  for (int i = 0; i < min; i++) {
                    exitChoiceTexts[i] =
                        buildText(exitPoints[currentRoute][currentStep][i]);
                  }
                  menuCount = min;
                  // With exactly one sprite, that slot opens directly instead of showing the
                  // picker.
                  if (min == 1) {
                    chooseExit(0);
                    break;
                  }
                  changeState(16, 3, -1);
                  break;
                }
              case 122:
                changeState(16, 2, -1);
                break;
              case 123:
                // If any of the first three values is above 24320, all three become 1280;
                // otherwise all become 25600. Repeated picks therefore alternate between the two
                // values.
                for (int i = 0; i < 3; i++) {
                  if (unitNeeds[0][i] > 24320) {
                    anyFull = 1;
                  }
                }
                for (int i = 0; i < 3; i++) {
                  if (anyFull != 0) {
                    unitNeeds[0][i] = 1280;
                  } else {
                    unitNeeds[0][i] = 25600;
                  }
                }
                resetDrag();
                break;
              default:
            }
          }
          if (readSoftKeys(1, 0) == 0) {
            changeState(6, 0, -1);
          }
          break;
        }
      case 2:
        {
          // Levels are copied out of opposedLevels and attr3Levels, edited, and written back every
          // frame, so the edit screen shares its state with those tables.
          itemLevels[0] = opposedLevels[0];
          itemLevels[1] = opposedLevels[1];
          itemLevels[2] = attr3Levels[0];
          itemLevels[3] = attr3Levels[1];
          itemLevels[4] = attr3Levels[2];
          drawBox(23, 32, 135, 256, 0);
          // Rows split 256 pixels evenly. With five items each row is 51 high, with a 24-pixel
          // label and a 51 - 24 - 3 = 24 pixel bar.
          int rowSpan = 256 / itemLevels.length;
          int y = 32;
          for (int index = 0; index < itemLevels.length; index++) {
            int slot = index;
            int slotH = rowSpan;
            int by = y;
            drawLabel(47, by, 87, 24, itemLevelLabels[slot], 0);
            int barY = by + 24;
            int barH = slotH - 24 - 3;
            graphics.setColor(65280);
            // The fill scales the 87-pixel bar by the level; level 50 gives 87 * 50 / 100 = 43
            // pixels.
            fillRect(47, barY + 1, 87 * itemLevels[slot] / 100, barH - 1);
            graphics.setColor(0);
            drawRect(47, barY, 87, barH);
            int savedSelection = menuSelection;
            if (blinkOn) {
              drawImageAt(3447, 35, barY + barH / 2);
              drawImageAt(3448, 146, barY + barH / 2);
            }
            boolean leftHeld = isAnchorInside(23, by, 24, slotH);
            boolean rightHeld = isAnchorInside(134, by, 24, slotH);
            // Decreasing wins when both directions are active. Each step is 10, clamped to 0..100.
            // The keys act on the selected row only.
            if (!(isKeyPressed(8) && slot == savedSelection) && !leftHeld) {
              if (isKeyPressed(16) && slot == savedSelection || rightHeld) {
                itemLevels[slot] = Math.min(100, itemLevels[slot] + 10);
              }
            } else {
              itemLevels[slot] = Math.max(0, itemLevels[slot] - 10);
            }
            y += rowSpan;
          }
          if (isKeyPressed(32)) {
            menuSelection = Math.max(0, menuSelection - 1);
          } else if (isKeyPressed(64)) {
            menuSelection = Math.min(itemLevels.length - 1, menuSelection + 1);
          }
          opposedLevels[0] = itemLevels[0];
          opposedLevels[1] = itemLevels[1];
          attr3Levels[0] = itemLevels[2];
          attr3Levels[1] = itemLevels[3];
          attr3Levels[2] = itemLevels[4];
          if (readSoftKeys(-1, 0) == 0) {
            changeState(16, 1, -1);
          }
          break;
        }
      case 3:
        {
          int cardGap = 3 + 2 * frameTopHeight(0);
          // Centres the cards on 160. For example, 3 cards with a gap of 5 give 160 - (2 * 5 + 3 *
          // 73) / 2 = 160 - 114 = 46.
          int nextCardTop = 160 - ((menuCount - 1) * cardGap + menuCount * 73 >> 1);
          for (int index = 0; index < menuCount; index++) {
            int slot = index;
            int cardTop = nextCardTop;
            drawFrame(9, cardTop, 162, 73, 0);
            drawTextBlock(11, cardTop, 160, 73, exitChoiceTexts[slot], slot - 20, 0, 0, unlimitedLines);
            if (isAnchorInside(9, cardTop, 162, 73)) {
              chooseExit(slot);
            }
            nextCardTop += cardGap + 73;
          }
          if (isKeyPressed(64)) {
            menuScroll = Math.min(menuScroll + 1, menuCount - 1);
          } else if (isKeyPressed(32)) {
            menuScroll = Math.max(menuScroll - 1, 0);
          }
          int action;
          // Soft key result 0 goes back to state 1. Result 1 or key 1 opens the card at
          // menuScroll, after every panel is deactivated.
          if ((action = readSoftKeys(-1, 0)) == 0) {
            changeState(16, 1, -1);
            break;
          }
          if (action != 1 && !isKeyPressed(1)) {
            break;
          }
          for (int index = 0; index < panels.length; index++) {
            if (panels[index] != null) {
              panels[index].setSelected(false);
            }
          }
          chooseExit(menuScroll);
          break;
        }
      case 4:
        {
          drawFrame();
          int idx = -1;
          if (slotLabelIds != null) {
            idx = drawFullList(18, 32, 144, 262, slotLabelIds, 5);
          }
          if (readSoftKeys(1, 0) == 0) {
            changeState(16, 1, -1);
          }
          if (idx != -1) {
            // The list index maps back to a stage number through slotStages, which was filled in
            // step with slotLabelIds.
            byte stage = slotStages[idx];
            playVibration(4);
            currentRoute = stage;
            currentStep = 0;
            markStepTargets();
            eventHandler.handle(routeStartEvents[currentRoute]);
            collectReadyEvents();
            changeState(4, -1, -1);
          }
          break;
        }
      default:
        break;
    }
    drawNeedsBar();
    drawTransitionFrame();
  }
  private static void enterDebugMenu(int state) {
    inUpdatePhase = false;
    tipsReady = true;
    // Entering state 4 with a stage already chosen, or with no unmarked stage of the selected
    // type, falls back to state 1.
    if (state == 4) {
      if (currentRoute != -1) {
        state = 1;
      } else {
        int count = 0;
        int type = getTier();
        // count the stages of this type that are not yet marked in the save bits
        for (int bit = 0; bit < 30; bit++) {
          if ((1 << bit & doneRoutes) == 0) {
            int inGroup = 0;
            for (int j = 0; j < routesByTier[type].length; j++) {
              if (routesByTier[type][j] == bit) {
                inGroup = 1;
              }
            }
            if (inGroup != 0) {
              count++;
            }
          }
        }
        if (count == 0) {
          state = 1;
        } else {
          // Both arrays are sized by the counting pass above, so this pass must test the same two
          // conditions (bit clear in doneRoutes, bit listed in routesByTier[type]). If they differ,
          // fill runs past the end or leaves trailing entries unset.
          slotLabelIds = new short[count];
          slotStages = new byte[count];
          int fill = 0;
          for (int bit = 0; bit < 30; bit++) {
            int done;
            if ((done = (1 << bit & doneRoutes) != 0 ? 1 : 0) == 0) {
              int inGroup = 0;
              for (int j = 0; j < routesByTier[type].length; j++) {
                if (routesByTier[type][j] == bit) {
                  inGroup = 1;
                }
              }
              if (inGroup != 0) {
                slotLabelIds[fill] = blockedTiles[bit];
                slotStages[fill] = (byte)bit;
                fill++;
              }
            }
          }
        }
      }
    } else if (state == 1) {
      // Entries are set to -2 in place of an id, so the choice switch in updateDebugMenu never matches
      // them. With a current stage, 121 shows and 119/120 are replaced; without one, 119 shows,
      // and 120 shows only when the selected type is not 2.
      if (currentRoute != -1) {
        mainMenuIds[2] = -2;
        mainMenuIds[4] = 121;
        mainMenuIds[3] = -2;
      } else {
        mainMenuIds[2] = 119;
        mainMenuIds[4] = -2;
        if (getTier() == 2) {
          mainMenuIds[3] = -2;
        } else {
          mainMenuIds[3] = 120;
        }
      }
    }
    menuState = state;
    menuSelection = 0;
    menuScroll = 0;
    setActiveTable(1);
  }
  private static void exitDebugMenu() {
    inUpdatePhase = false;
    resetUiState();
  }
  private static void updateConfirm() {
    inUpdatePhase = true;
    updateTiming();
    updateBlink();
    if (readSoftKeys(-1, 0) == 0) {
      changeState(0, 0, -1);
    }
    renderFrame();
    // The range check keeps a negative or out-of-range result from indexing gameMenuIds.
    if ((gameMenuChoice =
                layoutItemsCentered(50, 160 - measureListHeight(gameMenuIds, null, true) / 2,
                            81, 0, gameMenuIds, 5000, 5, 1, 0)) >= 0 &&
        gameMenuChoice < gameMenuIds.length) {
      short item;
      switch (item = gameMenuIds[gameMenuChoice]) {
        case 337:
          changeState(4, -1, 2);
          break;
        case 338:
          changeState(19, 0, 2);
          break;
        case 339:
          changeState(20, 0, 2);
          break;
        case 340:
          changeState(21, 0, 2);
          break;
        case 341:
          changeState(18, 0, 2);
          break;
        case 343:
          changeState(16, 1, -1);
          break;
        default:
      }
    }
    drawTransitionFrame();
  }
  private static void setupConfirmMenu() {
    inUpdatePhase = false;
    // Entries 0 and 1 are replaced by -2 when there is no current stage or no save bits. Entry 5
    // is always -2, so case 343 below never matches after setup.
    gameMenuIds[0] = currentRoute != -1 ? (short)337 : (short)-2;
    gameMenuIds[1] = doneRoutes != 0 ? (short)338 : (short)-2;
    gameMenuIds[5] = -2;
    setActiveTable(1);
    resetInput();
  }
  private static void exitMenu() {
    inUpdatePhase = false;
    setActiveTable(0);
    resetUiState();
  }
  private static boolean hasOutfitTab(int slot, int level, int index) {
    if (index >= 0 && index < 12) {
      // Index 2 ignores the mask and depends only on getItemBits(0, 5). Indices outside 0..11 are
      // never set.
      if (index == 2) {
        if (getItemBits(0, 5) != 0) {
          return true;
        }
        return false;
      }
      // Each level uses its own 12-bit group of tabMasks[slot]. For example, level 1 and index 3
      // test bit 1 * 12 + 3 = 15.
      if ((tabMasks[slot] >> level * 12 + index & 1) > 0) {
        return true;
      }
      return false;
    }
    return false;
  }
  private static void enterOutfitMenu(int action) {
    inUpdatePhase = false;
    // loadingScreenOn is forced on while loading and restored at the end, so the caller's setting
    // survives.
    boolean savedCache = loadingScreenOn;
    loadingScreenOn = true;
    TextRenderer.load(8);
    int kind;
    // Kinds 4 and above use adultOutfitOptions and the rest use childOutfitOptions. kind also indexes
    // startLevels, tabMasks and bodyAnimIds rows, which have 8 entries, so it must stay within
    // 0..7.
    if ((kind = getItemBits(0, 4)) >= 4) {
      colorOptions = adultOutfitOptions;
    } else {
      colorOptions = childOutfitOptions;
    }
    if (action == -1000) {
      // A new game moves kinds 0..3 up by 4, both in playerAttrs[4] and locally, so the difficulty
      // and board settings below use the shifted kind.
      if (kind < 4) {
        playerAttrs[4] = (byte)(kind + 4);
        kind += 4;
      }
      byte difficultyCode = startLevels[kind];
      playerAttrs[1] = difficultyCode;
      playerAttrs[5] = 0;
      byte[] slotCodes = {-1, -1, 40, 44, 68, 48, 52, 56, 60, 64};
      // Indices 0 and 1 of playerOutfit are kept; only 2..9 are overwritten.
      for (int i = 2; i < slotCodes.length; i++) {
        playerOutfit[i] = slotCodes[i];
      }
      enqueueCommand(1, 397, 398, 0);
      newGamePending = true;
    } else if (action == -1002) {
      // This copy of playerOutfit is taken before anything below changes it. updateOutfitMenu restores
      // it when a continue is cancelled after a snapshot.
      originalValues = new byte[playerOutfit.length];
      for (int i = 0; i < originalValues.length; i++) {
        originalValues[i] = playerOutfit[i];
      }
      continuePending = true;
      settingsChanged = false;
    }
    if (previousMode != 3) {
      // For kinds 1 and 5, setting 3 is made equal to setting 2 before the palette is built from
      // the settings.
      if (kind == 1 || kind == 5) {
        playerOutfit[3] = playerOutfit[2];
      }
      int[] palette;
      if ((palette = buildPalette(playerOutfit, true)) != null) {
        storeColorTable(3536, palette);
      }
      loadAll(tabIconIds);
      loadAll2D(normalIcons);
      loadAll(selectedTabIconIds);
      loadAll2D(selectedIcons);
      byte side = getItemBits(0, 0);
      (painter = ImageSet.create(bodyAnimIds[side][kind], 12258552)).stop();
      painter.start();
    }
    // Clearing tabIndex lets the loop below select the first set cell from scratch. If no cell
    // of 0..11 is set, nothing is selected.
    tabIndex = -1;
    byte side = getItemBits(0, 0);
    for (int i = 0; i < 12; i++) {
      if (hasOutfitTab(kind, side, i)) {
        selectTab(i, true);
        break;
      }
    }
    setActiveTable(1);
    resetInput();
    loadingScreenOn = savedCache;
  }
  private static void exitOutfitMenu() {
    inUpdatePhase = false;
    if (targetMode != 3) {
      releaseAll(tabIconIds);
      releaseAll2D(normalIcons);
      releaseAll(selectedTabIconIds);
      releaseAll2D(selectedIcons);
      painter.stop();
      painter = null;
      TextRenderer.unload(8);
    }
    // Leaving a continue after a snapshot was taken costs 50 through adjustStats. Both flags
    // are cleared either way, so the penalty applies once.
    if (continuePending) {
      if (settingsChanged) {
        adjustStats(0, 16, -50);
      }
      continuePending = false;
      settingsChanged = false;
    }
    resetUiState();
  }
  private static void updateOutfitMenu() {
    inUpdatePhase = true;
    updateTiming();
    updateBlink();
    tickCommand(frameDelta);
    listScroll = approach(listScroll, listScrollTarget, frameDelta, 8);
    optionScroll = approach(optionScroll, optionScrollTarget, frameDelta, 8);
    painter.update(frameDelta);
    drawOutfitMenu();
    if (isKeyPressed(32)) {
      selectTab(tabIndex - 1, false);
    } else if (isKeyPressed(64)) {
      selectTab(tabIndex + 1, false);
    }
    if (isKeyPressed(8)) {
      selectOption(optionIndex - 1, false);
    } else if (isKeyPressed(16)) {
      selectOption(optionIndex + 1, false);
    }
    // readSoftKeysOrSelect gets -1 instead of the normal choice when a new game is pending (rightChoice) or
    // when continuing without a snapshot (leftChoice). It returns 1 to confirm and 0 to cancel.
    int rightChoice = 0;
    int leftChoice = 1;
    if (newGamePending) {
      rightChoice = -1;
    }
    if (continuePending && !settingsChanged) {
      leftChoice = -1;
    }
    int result;
    if ((result = readSoftKeysOrSelect(leftChoice, rightChoice, true)) == 1) {
      // newGamePending is cleared before the stage is set, so a later confirm takes the plain
      // path.
      if (newGamePending) {
        newGamePending = false;
        setZone(getItemBits(0, 1));
        changeState(0, -1, 2);
      } else if (continuePending) {
        changeState(0, -1, 2);
      } else {
        changeState(10, 0, 2);
      }
    } else if (result == 0) {
      if (continuePending) {
        // restore the board settings saved when continuing
        if (settingsChanged) {
          for (int i = 0; i < originalValues.length; i++) {
            playerOutfit[i] = originalValues[i];
          }
          settingsChanged = false;
        }
        changeState(0, -1, 3);
      } else {
        changeState(11, 0, 3);
      }
    }
    drawTransitionFrame();
  }
  private static void clearScreen() {
    fillGradient(0, 0, 180, 320, 0, 3541516);
  }

    private static void drawOutfitMenu() {
        byte body = getItemBits(0, 0);
        byte character = getItemBits(0, 4);
        byte outfit = getItemBits(0, 5);
        drawBackdrop();
        drawScreenTitle(326);

        // Tab list with its up and down arrows
        drawFrame(7, tabPanelTop, tabPanelWidth, tabPanelHeight, 1);
        // Dragging over the square at the top of the tab panel acts as key 32, and the square at
        // the bottom as key 64.
        if (canMoveUp) {
            drawImageAt(3445, tabArrowX, upArrowY);
            if (isAnchorInside(7, tabPanelTop, tabPanelWidth, tabPanelWidth)) {
                resetDrag();
                clearKeys();
                pressKey(32);
            }
        }
        if (canMoveDown) {
            drawImageAt(3446, tabArrowX, downArrowY);
            if (isAnchorInside(7, tabPanelTop + tabPanelHeight - tabPanelWidth, tabPanelWidth, tabPanelWidth)) {
                resetDrag();
                clearKeys();
                pressKey(64);
            }
        }
        // The clip extends one pixel above and below the list so tab edges on its bounds are not
        // cut.
        setClipRect(7, listTop - 1, tabPanelWidth, listBottom - listTop + 2);
        // Only the integer part of the 16.16 scroll value is used as a pixel offset.
        int tabY = listTop - 1 + (listScroll >> 16);
        int icon = -1;
        for (int tab = 0; tab < 12; tab++) {
            if (hasOutfitTab(character, body, tab)) {
                icon = tabIconIds[tab];
                if (tabIndex == tab) {
                    icon = selectedTabIconIds[tab];
                }
                drawImageAt(icon, tabIconX, tabY);
                if (tabIndex == tab) {
                    tabY += selectedTabHeight + 3;
                } else {
                    tabY += tabHeight + 3;
                }
            }
        }
        resetClip();

        // Option bar with the tab's label
        drawFrame(optionPanelX, optionPanelY, optionPanelWidth, 42, 1);
        graphics.setColor(11944222);
        drawLine(optionPanelX, dividerY, optionPanelX + optionPanelWidth, dividerY);
        // tabIndex must already lie in 0..11 from selectTab; the initial -1 would not index
        // outfitTabLabels.
        short label = outfitTabLabels[tabIndex];
        if ((character == 1 || character == 5) && tabIndex == 4) {
            label = 579;
        }
        if ((character == 3 || character == 7) && tabIndex == 7) {
            label = 574;
        }
        if (body == 0 && tabIndex == 5) {
            label = 571;
        }
        int labelWidth = optionPanelWidth - 14;
        drawLabel(labelX - (labelWidth >> 1), barMid - 6, labelWidth, 12, label, 0);
        if (optionIndex > 0) {
            drawImageAt(3449, leftArrowX, arrowY);
            // The left and right 21-pixel squares in the lower half of the option bar act as keys
            // 8 and 16.
            if (isAnchorInside(optionPanelX, optionPanelY + 21, 21, 21)) {
                clearKeys();
                resetDrag();
                pressKey(8);
            }
        }
        if (optionIndex < optionCount - 1) {
            drawImageAt(3450, rightArrowX, arrowY);
            if (isAnchorInside(optionPanelX + optionPanelWidth - 21, optionPanelY + 21, 21, 21)) {
                clearKeys();
                resetDrag();
                pressKey(16);
            }
        }
        int extraWidth = 1;
        // The last option gets one more clip pixel so its right border, drawn one pixel past the
        // width by drawRect, stays visible.
        if (optionIndex == optionCount - 1) {
            extraWidth = 2;
        }
        setClipRect(optionLeft, dividerY, optionRight - optionLeft + extraWidth, optionPanelY + 42 - dividerY);
        int optionX = optionLeft + (optionScroll >> 16);
        for (int option = 0; option < optionCount; option++) {
            if (tabIndex >= 2) {
                int colorSet = colorOptions[tabIndex - 2][option];
                int highlight = -1;
                if (option == optionIndex) {
                    highlight = 11944222;
                }
                int top = arrowY - (cellSize >> 1);
                // Colour swatch: three stripes followed by the border colour
                int width = Math.max(5, cellSize);
                int colorIndex = colorSet << 2;
                int stripeWidth = (width - 2) / 3;
                int stripeX = optionX;
                for (int stripe = 0; stripe < 3; stripe++) {
                    graphics.setColor(colorPalette[colorIndex]);
                    fillRect(stripeX + 2, top + 2, stripeWidth, cellSize - 2);
                    stripeX += stripeWidth;
                    colorIndex++;
                }
                // A selected swatch gets two highlight rings with its own border colour drawn
                // inside them.
                graphics.setColor(highlight != -1 ? highlight : colorPalette[colorIndex]);
                drawRect(optionX, top, width, cellSize);
                drawRect(optionX + 1, top + 1, width - 2, cellSize - 2);
                if (highlight != -1) {
                    graphics.setColor(colorPalette[colorIndex]);
                    drawRect(optionX + 2, top + 2, width - 4, cellSize - 4);
                }
            } else {
                switch (tabIndex) {
                    case 0:
                        icon = normalIcons[tabIndex][option];
                        if (option == optionIndex) {
                            icon = selectedIcons[tabIndex][option];
                        }
                        break;
                    case 1:
                        {
                            int row = 0;
                            // Tab 1 reads icon row 1 for body 0 and row 2 for body 1.
                            if (body == 1) {
                                row = 1;
                            }
                            icon = normalIcons[tabIndex + row][option];
                            if (option == optionIndex) {
                                icon = selectedIcons[tabIndex + row][option];
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (icon != -1) {
                    drawImageAt(icon, optionX + (cellSize >> 1), arrowY);
                }
            }
            optionX += cellSize + 3;
        }
        resetClip();
        painter.draw(108, 252, outfitLayouts[body][outfit]);
    }
    private static void selectTab(int tab, boolean refresh) {
        int previous = tabIndex;
        tabIndex = clamp(tab, 0, 11);
        boolean found = false;
        byte body = getItemBits(0, 0);
        byte character = getItemBits(0, 4);
        // The new tab is searched for only in the direction of travel. If no available tab lies
        // that way, found stays false and the previous tab is restored below.
        if (tabIndex > previous) {
            for (int next = tabIndex; next < 12; next++) {
                if (hasOutfitTab(character, body, next)) {
                    tabIndex = next;
                    found = true;
                    break;
                }
            }
        } else if (tabIndex < previous) {
            for (int next = tabIndex; next >= 0; next--) {
                if (hasOutfitTab(character, body, next)) {
                    tabIndex = next;
                    found = true;
                    break;
                }
            }
        }
        // The arrow flags are recomputed before the early return, so they are refreshed even when
        // the tab does not change.
        canMoveUp = false;
        for (int other = tabIndex - 1; other >= 0; other--) {
            if (hasOutfitTab(character, body, other)) {
                canMoveUp = true;
                break;
            }
        }
        canMoveDown = false;
        for (int other = tabIndex + 1; other < 12; other++) {
            if (hasOutfitTab(character, body, other)) {
                canMoveDown = true;
                break;
            }
        }
        if (!found) {
            tabIndex = previous;
        }
        // A request for the current tab leaves found false and ends here, so nothing is
        // re-selected or redrawn.
        if (tabIndex == previous) {
            return;
        }
        int[] palette;
        if (refresh && (palette = buildPalette(playerOutfit, true)) != null) {
            storeColorTable(3536, palette);
            painter.stop();
            painter.start();
            reloadImages(outfitParts);
        }
        if (tabIndex >= 2) {
            optionCount = colorOptions[tabIndex - 2].length;
            // The option cell takes 60% of the option area below the divider and is bumped to an
            // even size, so cellSize >> 1 centres icons and swatches exactly. For example, a
            // 25-pixel area gives 15, which becomes 16.
            if ((cellSize = (optionPanelY + 42 - dividerY) * 6 / 10) % 2 == 1) {
                cellSize++;
            }
            // For colour tabs the option whose grid value equals the stored board setting is
            // selected; if none matches, the first option is used. force is true so the setting is
            // rewritten even when the index is unchanged.
            boolean matched = false;
            for (int option = 0; option < colorOptions[tabIndex - 2].length; option++) {
                if (colorOptions[tabIndex - 2][option] == playerOutfit[tabIndex - 2]) {
                    selectOption(option, true);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                selectOption(0, true);
            }
        } else {
            optionCount = itemChoices[tabIndex].length;
            byte current = 0;
            switch (tabIndex) {
                case 0:
                    current = getItemBits(0, 0);
                    cellSize = 16;
                    break;
                case 1:
                    current = getItemBits(0, 5);
                    cellSize = 16;
                    break;
                default:
                    break;
            }
            selectOption(current, true);
        }
        updateTabScroll();
    }
    private static void selectOption(int option, boolean force) {
        int previous = optionIndex;
        // Returns early only when the clamped index is unchanged and force is false.
        if ((optionIndex = clamp(option, 0, optionCount - 1)) == previous && !force) {
            return;
        }
        updateOptionScroll();
        if (tabIndex >= 2) {
            // Tabs 2 to 11 store into playerOutfit[tabIndex - 2], so playerOutfit must hold at
            // least ten entries.
            playerOutfit[tabIndex - 2] = (byte) colorOptions[tabIndex - 2][optionIndex];
            checkChanges();
            byte character;
            // For characters 1 and 5, tab 4 also drives slot 3, so the colour just chosen is
            // copied there. The tab label is replaced to match in drawOutfitMenu.
            if (tabIndex == 4 && ((character = getItemBits(0, 4)) == 1 || character == 5)) {
                playerOutfit[3] = playerOutfit[2];
                checkChanges();
            }
            int[] palette;
            if ((palette = buildPalette(playerOutfit, true)) != null) {
                storeColorTable(3536, palette);
                // Tab 2 only reloads the outfit parts and skips the painter refresh.
                if (tabIndex == 2) {
                    reloadImages(outfitParts);
                    return;
                }
                painter.stop();
                painter.start();
            }
            return;
        }
        switch (tabIndex) {
            case 0:
                playerAttrs[0] = (byte) optionIndex;
                // The painter id comes from bodyAnimIds[body][character], so it is recreated only
                // when changing the body picks a different id.
                if (painter.getId() != bodyAnimIds[getItemBits(0, 0)][getItemBits(0, 4)]) {
                    (painter = ImageSet.create(bodyAnimIds[getItemBits(0, 0)][getItemBits(0, 4)], 12258552)).stop();
                    painter.start();
                }
                reloadImages(outfitParts);
                return;
            case 1:
                playerAttrs[5] = (byte) optionIndex;
                updateTabScroll();
                break;
            default:
                return;
        }
    }
    // Scroll targets are 16.16 fixed-point values
    private static void updateTabScroll() {
        visibleTabCount = 0;
        byte character = getItemBits(0, 4);
        byte body = getItemBits(0, 0);
        int selectedPosition = 0;
        for (int tab = 0; tab < 12; tab++) {
            if (hasOutfitTab(character, body, tab)) {
                if (tab == tabIndex) {
                    selectedPosition = visibleTabCount;
                }
                visibleTabCount++;
            }
        }
        // Total list height is the selected tab, the other tabs, and one 3-pixel gap per tab plus
        // two more. For example, 5 tabs with heights 30 and 20 give 30 + 80 + 21 = 131.
        contentHeight = selectedTabHeight + (visibleTabCount - 1) * tabHeight + (visibleTabCount + 2) * 3;
        int selectedOffset = 0;
        // selectedOffset is the top of the selected tab within the list. The first tab sits at 0,
        // and the last tab gets 3 more so its bottom gap stays visible.
        if (selectedPosition > 0) {
            selectedOffset = selectedTabHeight + (selectedPosition - 1) * tabHeight + (selectedPosition + 1) * 3;
        }
        if (selectedPosition == visibleTabCount - 1) {
            selectedOffset += 3;
        }
        // overflow is in 16.16 fixed point. The list scrolls by a share of the overflow that grows
        // with the selected tab's offset, so the first tab shows the top and the last shows the
        // bottom.
        int overflow = (contentHeight - (listBottom - listTop)) << 16;
        if (overflow > 0) {
            listScrollTarget = -fixedDiv(fixedMul(selectedOffset << 16, overflow), contentHeight << 16);
            return;
        }
        // When everything fits, the list is centred, with half the spare height as the offset. The
        // value is never negative here.
        listScrollTarget = (listBottom - listTop - contentHeight) << 16 >> 1;
    }
    private static void updateOptionScroll() {
        // Option strip width is one cell per option plus 3-pixel gaps, with two extra. For
        // example, 4 options of 18 pixels give 72 + 18 = 90.
        optionContentWidth = optionCount * cellSize + (optionCount + 2) * 3;
        optionScrollTarget = 0;
        // The first option uses -3 so its leading gap lies outside the view.
        int selectedOffset = -3;
        if (optionIndex > 0) {
            selectedOffset = optionIndex * cellSize + (optionIndex - 1) * 3;
        }
        int overflow = (optionContentWidth - (optionRight - optionLeft) + 3) << 16;
        if (overflow > 0) {
            optionScrollTarget = -fixedDiv(fixedMul(selectedOffset << 16, overflow), optionContentWidth << 16);
            return;
        }
        // When all options fit, they are centred between the two arrow positions rather than
        // between optionLeft and optionRight.
        optionScrollTarget = (rightArrowX - leftArrowX - optionContentWidth) << 16 >> 1;
    }
    /**
     * Recomputes settingsChanged by comparing every snapshot byte against playerOutfit, and does nothing
     * until a snapshot exists. playerOutfit must be at least as long as originalValues.
     */
    private static void checkChanges() {
        if (continuePending) {
            settingsChanged = false;
            for (int index = 0; index < originalValues.length; index++) {
                if (originalValues[index] != playerOutfit[index]) {
                    settingsChanged = true;
                }
            }
        }
    }
    private static void enterNameEntry(int previousState) {
        inUpdatePhase = false;
        // Coming back from state 7 commits the name: the shown letter is written at the cursor and
        // the length is cut to cursor + 1 before storing and saving.
        if (previousState == 7) {
            TextRenderer.setChar(playerName, nameCursor, enteredChar);
            playerName.setLength(nameCursor + 1);
            setExitParams(0, 0, 0, 0);
            resetLevel();
            saveSlot();
            playVibration(1);
            changeState(0, -1, -1);
            return;
        }
        // A new name starts as eight spaces with the cursor on 'A'. Letters cycle within 'A' to
        // 'Z' (65 to 90).
        nameCursor = 0;
        enteredChar = 65;
        (playerName = new GameObject(8, 0)).setLength(8);
        for (int index = 0; index < 8; index++) {
            TextRenderer.setChar(playerName, index, (short) 32);
        }
        GameObject title = getText(327);
        byte difficulty = getItemBits(0, 2);
        byte character = getItemBits(0, 4);
        GameObject difficultyText = getText(difficultyNameIds[difficulty]);
        GameObject characterText = getText(categoryTextIds[character]);
        nameEntryTitle = TextRenderer.format(title, new GameObject[]{difficultyText, characterText});
        byte body = getItemBits(0, 0);
        byte style = getItemBits(0, 4);
        byte outfit = getItemBits(0, 5);
        nameEntryPainter = ImageSet.create(bodyAnimIds[body][style], 12258552);
        int[] palette;
        if ((palette = buildPalette(playerOutfit, true)) != null) {
            storeColorTable(3536, palette);
            nameEntryPainter.stop();
            nameEntryPainter.start();
            reloadImages(outfitParts);
        }
        nameEntryLayout = outfitLayouts[body][outfit];
        setActiveTable(1);
        resetInput();
    }
    private static void exitNameEntry() {
        nameEntryPainter = null;
        inUpdatePhase = false;
        releaseTileCache();
        resetUiState();
    }
    private static void updateNameEntry() {
        inUpdatePhase = true;
        updateTiming();
        updateBlink();
        if (!handleDialogKeys()) {
            // While the cursor blinks off the current letter shows as '?'
            short shown = (cursorVisible = blinkOn) ? enteredChar : 63;
            TextRenderer.setChar(playerName, nameCursor, shown);
            drawBackdrop();
            dynamicTexts[0] = nameEntryTitle;
            drawPanel(7, 7, 166, 18, -50, 0);
            drawFrame(24, 39, 132, 18, 0);
            TextRenderer.draw(90, 48, playerName, 0, 3);
            nameEntryPainter.draw(90, 252, nameEntryLayout);
            drawKeyButton(7, 71, 30, 32, 3447, 8);
            drawKeyButton(52, 71, 30, 32, 3448, 16);
            drawKeyButton(97, 71, 30, 32, 3445, 32);
            drawKeyButton(142, 71, 30, 32, 3446, 64);
            boolean erased = false;
            if (isKeyPressed(16)) {
                // The cursor stops at index 7, the last of the eight slots. The next letter keeps
                // the existing character only if it is already 'A' to 'Z'.
                if (nameCursor < 7) {
                    TextRenderer.setChar(playerName, nameCursor, enteredChar);
                    nameCursor++;
                    if ((enteredChar = TextRenderer.getChar(playerName, nameCursor)) < 65 || enteredChar > 90) {
                        enteredChar = 65;
                    }
                }
            } else if (isKeyPressed(12)) {
                // Erasing blanks the current slot and steps back, making the previous letter
                // editable again.
                if (nameCursor > 0) {
                    TextRenderer.setChar(playerName, nameCursor, (short) 32);
                    nameCursor--;
                    enteredChar = TextRenderer.getChar(playerName, nameCursor);
                    erased = true;
                }
            } else if (isKeyPressed(64)) {
                if (++enteredChar > 90) {
                    enteredChar = 65;
                }
            } else if (isKeyPressed(32) && --enteredChar < 65) {
                enteredChar = 90;
            }
            int softkey;
            if ((softkey = readSoftKeysOrSelect(1, 0, true)) == 1) {
                openDialog(4, 12, 7, -1, -500, -1, -1);
            } else if (softkey == 0 && !erased) {
                changeState(10, 0, 3);
            }
        }
        if (dialogShown) {
            clearScreen();
        }
        drawOpenDialog();
        drawTransitionFrame();
    }
    /**
     * Only x is used for placement. Every button is a 30x32 box at y 71 with its icon centred at x
     * + 15, 87, and dragging over it queues key.
     */
    private static void drawKeyButton(int x, int y, int width, int height, int icon, int key) {
        drawFrame(x, 71, 30, 32, 0);
        drawImageAt(icon, x + 15, 87);
        if (isAnchorInside(x, 71, 30, 32)) {
            resetDrag();
            clearKeys();
            pressKey(key);
        }
    }
    private static void updatePauseMenu() {
        inUpdatePhase = true;
        updateTiming();
        renderFrame();
        updateBlink();
        if (!handleDialogKeys()) {
            int choice;
            // The menu is centred vertically on y 160 using half the list height.
            if ((choice = layoutItemsCentered(50, 160 - (measureListHeight(pauseMenuIds, null, true) >> 1), 81, 0, pauseMenuIds, 5000, 5, -1, -1)) != -1) {
                switch (pauseMenuIds[choice]) {
                    case 190:
                        resumeFromMenu();
                        break;
                    case 191:
                        saveSlot();
                        resumeFromMenu();
                        break;
                    case 192:
                        // In play mode 2 the mode is reset to 0 and the game unpaused before
                        // returning to the main menu.
                        switch (mode) {
                            case 2:
                                setMode((byte) 0);
                                clearKeys();
                                setPaused(false);
                                break;
                            default:
                                break;
                        }
                        // resumePending is cleared so no later resume goes to substate 2. On the
                        // first run a dialog is shown instead of saving.
                        resumePending = false;
                        if (savePromptOn) {
                            openDialog(1, 1, 0, 1, 1, 0, 1);
                            break;
                        }
                        saveSlot();
                        changeState(1, 0, 1);
                        break;
                    case 193:
                        openDialog(0, -1, 0, 1, -500, -1, -1);
                        break;
                    case 322:
                        changeState(1, 7, -1);
                        break;
                    case 323:
                        changeState(1, 8, -1);
                        break;
                    default:
                        break;
                }
            }
            if (readSoftKeys(-1, 0) == 0) {
                resumeFromMenu();
            }
        }
        drawOpenDialog();
        drawTransitionFrame();
    }
    private static void closeSubmenu() {
        resetUiState();
        changeState(5, 0, -1);
    }
    private static void resumeFromMenu() {
        // If the pause came from state 1, the game resumes into substate 2 instead of 0.
        if (resumePending) {
            resumePending = false;
            changeState(0, 2, -1);
            return;
        }
        changeState(0, 0, -1);
    }
    private static void enterPauseMenu(int previousState) {
        inUpdatePhase = false;
        if (previousState == 1) {
            resumePending = true;
        }
        setActiveTable(1);
        SoundManager.stopAll();
        resetInput();
    }
    private static void exitPauseMenu() {
        inUpdatePhase = false;
        setActiveTable(0);
        resetUiState();
        releaseTileCache();
        // Actors are rebuilt only when targetMode is 1 and targetModeArg is neither 7 nor 8. entities[0]
        // must be non-null here.
        if (targetMode == 1 && targetModeArg != 7 && targetModeArg != 8) {
            panels[0].release();
            panels[0] = null;
            quitPlay();
            endGame();
        }
    }
    private static void enterLevelSelect() {
        inUpdatePhase = false;
        listSelection = getItemBits(0, 4);
        setActiveTable(1);
        resetInput();
    }
    private static void exitLevelSelect() {
        inUpdatePhase = false;
        resetUiState();
    }
    private static void updateLevelSelect() {
        inUpdatePhase = true;
        updateTiming();
        updateBlink();
        clearScreen();
        drawScreenTitle(324);
        selectedLevel = layoutItemsAt(7, 35, 166, 0, levelIds, 5000, 8, 1, 0);
        // The description box starts below the level list, adjusted by 14 minus twice the margin,
        // and runs down to y 299.
        int boxTop = 35 + (measureListHeight(levelIds, null, false) + 14 - 2 * frameTopHeight(0));
        drawPanel(7, boxTop, 166, 299 - boxTop, levelDescIds[selectedLevel], 1, true);
        int softkey;
        if ((softkey = readSoftKeysOrSelect(1, 0, true)) == 1) {
            // With the current tables, level i sets profile[4] to i and profile[1] to
            // startLevels[i]. For example, level 2 gives style 4.
            playerAttrs[4] = levelIndexMap[selectedLevel];
            playerAttrs[1] = startLevels[levelStyleIndex[selectedLevel]];
            setZone(getItemBits(0, 1));
            changeState(9, 0, 2);
        } else if (softkey == 0) {
            changeState(1, 0, 3);
        }
        drawTransitionFrame();
    }
    private static void updateMoreGames() {
        // suspended is re-checked at each step, so a suspension raised during update skips
        // painting and flushing for this frame.
        if (!suspended) {
            moreGamesPopup.update();
        }
        if (!suspended && moreGamesPopup.isRunning()) {
            moreGamesPopup.paint(graphics);
        }
        if (!suspended && !moreGamesPopup.isRunning()) {
            changeState(1, 0, 1);
        }
        if (!suspended) {
            drawTransitionFrame();
        }
    }
    private static void enterMoreGames() {
        setActiveTable(1);
        TextRenderer.load(12);
        // If the handler cannot start, the intro is skipped straight to state 1.
        if (!moreGamesPopup.start()) {
            changeState(1, 0, 1);
            return;
        }
        moreGamesPopup.play("MAIN_MENU");
    }
    private static void exitMoreGames() {
        moreGamesUnbuilt = true;
        moreGamesReady = false;
        moreGamesPopup = null;
        clearKeys();
        resetUiState();
        TextRenderer.unload(12);
    }

		//----------------------统一命令--------------------------------------
        public static void changeStateWithTransition(int command, int param) {
            // Passes 1, so this always goes through state 2 and never enters the target directly.
            changeState(command, param, 1);
        }
        //发出命令
        //统一的命令处理方法
        public static void changeState(int newCommand, int commandParam, int transitionStyle) {
            returnMode = gameMode;//  返回命令  用于恢复主界面 
            targetMode = newCommand;//命令
            targetModeArg = commandParam;//新状态
            transitionKind = transitionStyle;

            // 统一的资源管理
            readSoftKeys(-1, -1);//重置状态

            // 统一的状态转换逻辑
            if (transitionStyle == -1) {
                // A third argument of -1 enters the new state at once. Any other value goes
                // through state 2 first, with targetMode and targetModeArg kept for later and returnMode
                // holding the mode to return to.
                setPending(newCommand, commandParam);//进入新状态  立即设置
            } else {
                setPending(2, 0);//新状态=2
            }

            clearKeys();
        }
		//-------------------------------方法库----------------------------------
        private static void resetLoading(int entryParam) {
            if (entryParam == 0) {
                phaseStep = -1;
            }

        }
        // 分步加载 每次调用执行一步
        private static void runLoadStep() {
            // Post-increment: the switch runs the old value. resetLoading(0) sets phaseStep to -1,
            // so the first call matches no case and only draws the progress bar. Each later call
            // runs the next step, 0 through 10.
            int stepToRun = phaseStep++;
            collectGarbage();
            switch (stepToRun) {
                //初始化文件
                case 0:
                    // The file table and Renderer are set up only once, even when the step
                    // sequence restarts.
                    if (!initialized) {
                        initFileTable();
                        TextRenderer.init();
                        initialized = true;
                    }
                    break;
                //初始化渲染数据  图片表
                case 1: {
                    // Masking with 2147483647 keeps the timestamp in 0..2^31-1, so it never goes
                    // negative.
                    randomSeed = System.currentTimeMillis() & 2147483647L ;
                    seekFile((short) 4278);
                    spriteTypeCount = readShort();
                    imageCount = readShort();
                    imageCollection = new short[spriteTypeCount];
                    imageWidths = new short[spriteTypeCount];
                    imageHeights = new short[spriteTypeCount];
                    imageTransforms = new short[spriteTypeCount];
                    regionOffsetsX = new short[spriteTypeCount];
                    regionOffsetsY = new short[spriteTypeCount];
                    imageOffsetX = new short[spriteTypeCount];
                    imageOffsetY = new short[spriteTypeCount];
                    collectionImages = new Image[imageCount];
                    collectionModes = new byte[imageCount];
                    collectionFileIds = new short[imageCount];
                    collectionPaletteIds = new short[imageCount];

                    int iIndex;
                    for(iIndex = 0; iIndex < spriteTypeCount; ++iIndex) {
                        imageCollection[iIndex] = readShort();
                        imageWidths[iIndex] = readShort();
                        imageHeights[iIndex] = readShort();
                        imageTransforms[iIndex] = readShort();
                        regionOffsetsX[iIndex] = readShort();
                        regionOffsetsY[iIndex] = readShort();
                        imageOffsetX[iIndex] = readShort();
                        imageOffsetY[iIndex] = readShort();
                    }

                    for(iIndex = 0; iIndex < imageCount; ++iIndex) {
                        collectionModes[iIndex] = readByte();
                        collectionFileIds[iIndex] = readShort();
                        collectionPaletteIds[iIndex] = readShort();
                    }

                    // The angle tables are built only once, even when the load steps are run
                    // again.
                    if (angleCos == null) {
                        sinTable = new int[360];
                        angleCos = new int[360];
                        seekFile((short) 31687);
                        for(iIndex = 0; iIndex < 360; ++iIndex) {
                            // Cosine values from the file are scaled by 4. Since sin(a) = cos(a -
                            // 90), cos at i is also sin at i + 90: angleCos[0] fills sinTable[90],
                            // and angleCos[300] fills sinTable[30].
                            angleCos[iIndex] = readShort() << 2;
                            sinTable[(iIndex + 90) % 360] = angleCos[iIndex];
                        }
                    }

                    labelSprites = null;
                    labelWidths = null;
                    labelHeights = null;
                    labelSprites = new int[6];
                    labelWidths = new int[6];
                    labelHeights = new int[6];
                    leftLabel = -1;
                    rightLabel = -1;
                    // Rows 3392..3397 are registered. imageWidths and imageHeights are indexed by
                    // these ids, so spriteTypeCount must be at least 3398.
                    iIndex = 3392;

                    for(int j = 0; j < 6; ++j) {
                        int iTmp = iIndex;
                        int jTmp = j;
                        // This always holds here: labelSprites has 6 entries and j stays below 6.
                        if (labelSprites != null && jTmp >= 0 && jTmp < labelSprites.length) {
                            labelSprites[jTmp] = iTmp;
                            labelWidths[jTmp] = imageWidths[iTmp];
                            labelHeights[jTmp] = imageHeights[iTmp];
                        }

                        loadImageAt(iIndex);
                        ++iIndex;
                    }
                    break;
                }
                //初始化精灵+渲染数据
                case 2: {
                    textRingIndex = 0;
                    textRing = new GameObject[25];
                    int i1 = 25;

                    while(--i1 >= 0) {
                        textRing[i1] = new GameObject();
                    }

                    i1 = 3;
                    TextRenderer.load(3);
                    i1 = 5;
                    TextRenderer.load(5);
                    i1 = 6;
                    TextRenderer.load(6);
                    break;
                }
                //初始化游戏全局数据
                case 3:
                    resetInput();//初始化全局状态
                    loadRange(3422, 23);
                    loadRange(3445, 8);
                    loadRange(3412, 2);
                    loadRange(3414, 8);
                    lastSeekTime = -5000L;
                    lastLoadingDrawTime = 0L;
                    loadingTipId = 0;
                    lastTipId = 0;
                    lastTipTime = 0L;
                    tipsReady = false;
                    loadingLabels = new GameObject[4];
                    initLabels();
                    pickLoadingTip();
                    loadingDotsTimer = 0;
                    loadingDots = 0;
                    // True when loadSettings returns false. Step 4 then resets languageIndex to -1 and
                    // step 9 calls resetGame.
                    settingsMissing = !loadSettings();
                    break;
                case 4: {
                    if (settingsMissing) {
                        languageIndex = -1;
                    }

                    int noLanguage = 0;
                    byte chosenLanguage;

                    // A negative result is mapped back with -1 - r (e.g. -3 becomes 2) and marks
                    // the record as new.
                    if ((chosenLanguage = (byte) TextRenderer.find(languageIndex)) < 0) {
                        chosenLanguage = (byte) (-1 - chosenLanguage);
                        noLanguage = 1;
                    }

                    TextRenderer.select(chosenLanguage);
                    pickLoadingTip();
                    languageIndex = chosenLanguage;
                    // Passes 0 only when more than one entry exists and the record was new;
                    // otherwise 1.
                    boolean skipLanguageList = (TextRenderer.count <= 1 ? 0 : noLanguage) != 0 ? false : true;
                    setPending(7, skipLanguageList ? 1 : 0);
                    break;
                }
                //加载数据表 全局状态
                case 5: {
                    loadingScreenOn = true;
                    collectGarbage();
                    needRates = loadShortArray((short) 24172);
                    personNameIds = new short[20];
                    personAttrBits = new short[20];
                    personOutfits = new byte[21][10];
                    seekFile((short) -24395);
                    for(int item = 0; item < 20; ++item) {
                        personNameIds[item] = readShort();
                        personAttrBits[item] = readShort();
                        for(int card = 0; card < 10; ++card) {
                            personOutfits[item][card] = (byte) readShort();
                        }
                    }
                    playerAttrs = new byte[6];
                    initFlags();
                    initGameData();

                    resetState();//初始化全局状态
                    collectGarbage();
                    byte[] data = loadFileById((short) -4122);
                    recordTable = new short[304];

                    short value;

                    int base = 0;
                    int pos = 0;

                    int record;
                    //19 条记录 每条占 16 个 short
                    for(record = 0; record < 19 ; ++record) {
                        // Big-endian 16-bit read. Masking the high byte with 0xff00 and the low
                        // byte with 255 stops sign extension: bytes 0x01, 0xFF give 0x01FF = 511,
                        // not -1.
                        int header = data[pos] << 8 & '\uff00' | data[pos + 1] & 255;

                        pos += 2;
                        // Header bits 0-2 give firstCount and bits 3-5 give extraCount, each 0..7.
                        // Bits 8-9 go to slot 7 of the record.
                        int firstCount = header & 7;
                        int extraCount = (header & 56) >> 3;

                        recordTable[base + 7] = (short)((header & 768) >> 8);
                        recordTable[base] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        for(int k = 0; k <= 0; ++k) {
                            // The leading value is stored only when firstCount is nonzero;
                            // otherwise slot 10 gets -1 and no bytes are consumed.
                            if (k < firstCount) {
                                value = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                                pos += 2;
                            } else {
                                value = -1;
                            }
                            recordTable[base + 10 + k] = value;

                        }

                        recordTable[base + 8] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        recordTable[base + 9] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        for(int k = 0; k < 5; ++k) {
                            short extra = 0;
                            // Extras past extraCount are stored as 0 without reading, so the next
                            // record starts at the right byte.
                            if (k < extraCount) {
                                extra = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                                pos += 2;
                            }

                            recordTable[base + 11 + k] = extra;
                        }

                        recordTable[base + 1] = (short)extraCount;
                        recordTable[base + 5] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        recordTable[base + 6] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        recordTable[base + 2] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        recordTable[base + 3] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        recordTable[base + 4] = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        base += 16;
                    }

                    collectGarbage();
                    data = loadFileById((short) 10303);
                    tripleTable = new short[288];
                    base = 0;
                    pos = 0;
                    // 96 fixed 6-byte records, 3 shorts each (96 × 3 = 288). Only the low byte of
                    // the first word is kept.
                    for(record = 0; record < 96; ++record) {
                        short first = 0;
                        short third = 0;

                        int header = data[pos] << 8 & '\uff00' | data[pos + 1] & 255;

                        pos += 2;
                        first = (short)(header & 255);
                        value = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        third = (short)(data[pos] << 8 & '\uff00' | data[pos + 1] & 255);
                        pos += 2;
                        tripleTable[base] = first;
                        tripleTable[base + 1] = value;
                        tripleTable[base + 2] = third;
                        base += 3;
                    }

                    collectGarbage();
                    actionTable = loadShortArray((short) 27937);
                    actionOffsets = new short[565];
                    int offset = 0;

                    // actionTable holds variable-length glyphs: 3 header shorts, the third giving
                    // the number of trailing shorts. actionOffsets[g] is each glyph's start offset.
                    // If glyph 0 has actionTable[2] = 5, glyph 1 starts at 8.
                    for(int glyph = 0; glyph < 565; ++glyph) {
                        actionOffsets[glyph] = (short)offset;
                        offset += actionTable[offset + 2] + 3;
                    }
                    break;
                }
                case 6: {
                    int[] palette = null;
                    if (!seekFile((short)12804)) {
                        palette = null;
                    } else {
                        // One palette entry per 4 bytes; any remainder under 4 bytes is ignored.
                        // If the seek fails, colorPalette becomes null.
                        palette = new int[dataLength / 4];

                        for(int p = 0; p < palette.length; ++p) {
                            palette[p] = readInt();
                        }
                    }

                    colorPalette = palette;
                    seekFile((short) -22541);
                    poseData = new short[156];
                    int slotPos = 0;

                    int slot;
                    // Three shorts per slot (52 × 3 = 156). Group 0 reads both values, 1 only the
                    // first, 2 only the second. Unread values, and both values for any other
                    // group, stay 0.
                    for(slot = 0; slot < 52; ++slot) {
                        poseData[slotPos] = readShort();
                        int group = getSlotGroup(slot);
                        switch (group) {
                            case 0:
                                poseData[slotPos + 1] = readShort();
                                poseData[slotPos + 2] = readShort();
                                break;
                            case 1:
                                poseData[slotPos + 1] = readShort();
                                poseData[slotPos + 2] = 0;
                                break;
                            case 2:
                                poseData[slotPos + 1] = 0;
                                poseData[slotPos + 2] = readShort();
                        }

                        slotPos += 3;
                    }

                    // Two entries per slot (52 × 2 = 104). Step 7 fills them from poseData, so it
                    // must run after this step.
                    poseAnims = new ImageSet[104];
                    slotUnits = new byte[7];
                    fillBytes(slotUnits, -1);

                    slotLayers = new short[7][12];

                    // Each row copies the 11 layerBaseIds values into 12 columns; the last column
                    // stays 0.
                    for(slot = 0; slot < 7; ++slot) {
                        for(int col = 0; col < layerBaseIds.length; ++col) {
                            slotLayers[slot][col] = layerBaseIds[col];
                        }
                    }

                    resetSprites();//重置精灵
                    updateTabScroll();
                    updateOptionScroll();
                    selectedTabHeight = 16;
                    tabHeight = 14;
                    marginRight = 16;
                    int offsetArg = 0;
                    // Derived layout: tabPanelWidth = 16 + 6 = 22 and tabArrowX = 7 + 11 = 18. optionPanelX =
                    // 21 + 22 = 43, optionPanelWidth = 173 - 43 = 130, labelX = 43 + 65 = 108. leftArrowX
                    // = 53, rightArrowX = 163, optionLeft = 56, optionRight = 160.
                    tabPanelTop = frameOuterHeight(14, offsetArg) + 14;
                    tabPanelWidth = marginRight + 6;
                    tabPanelHeight = 290 - tabPanelTop - 0;
                    tabArrowX = 7 + (tabPanelWidth >> 1);
                    upArrowY = tabPanelTop + 3 + 3;
                    // Always 290 - 6 = 284, since tabPanelHeight is 290 - tabPanelTop; listBottom is then
                    // 278.
                    downArrowY = tabPanelTop + tabPanelHeight - 3 - 3;
                    listTop = upArrowY + 3 + 3;
                    listBottom = downArrowY - 3 - 3;
                    tabIconX = 7 + (tabPanelWidth >> 1);
                    optionPanelX = 21 + tabPanelWidth;
                    optionPanelY = tabPanelTop;
                    optionPanelWidth = 173 - optionPanelX;
                    labelX = optionPanelX + (optionPanelWidth >> 1);
                    dividerY = optionPanelY + 18;
                    // Shift binds looser than minus, so this halves (dividerY - optionPanelY) = 18 and
                    // barMid is optionPanelY + 9. Likewise arrowY is optionPanelY + 42 - 12 = optionPanelY +
                    // 30.
                    barMid = optionPanelY + (dividerY - optionPanelY >> 1);
                    arrowY = optionPanelY + 42 - (optionPanelY + 42 - dividerY >> 1);
                    leftArrowX = optionPanelX + 10;
                    rightArrowX = optionPanelX + optionPanelWidth - 10;
                    optionLeft = leftArrowX + 3;
                    optionRight = rightArrowX - 3;
                    break;
                }
                case 7: {//加载精灵表
                    short[] slots = poseData;
                    ImageSet[] list = poseAnims;
                    int slotPos = 0;
                    int entryPos = 0;

                    // Entry 2·slot comes from the slot's first value and 2·slot+1 from the second;
                    // a 0 leaves that entry null.
                    for(int slot = 0; slot < 52; ++slot) {
                        short first = slots[slotPos + 1];
                        short second = slots[slotPos + 2];
                        if (first != 0) {
                            //参数是编号
                            list[entryPos] = ImageSet.create(first);
                        }

                        if (second != 0) {
                            list[entryPos + 1] = ImageSet.create(second);
                        }

                        entryPos += 2;
                        slotPos += 3;
                    }
                    break;
                }
                case 8:
                    loadRange(2982, 15);
                    break;
                case 9: {
                    int index = 4;
                    while(--index >= 0) {
                        commandTypes[index] = 0;
                        commandTitleIds[index] = 0;
                        commandTextIds[index] = 0;
                        commandDelay[index] = 0;
                    }

                    commandTimer = 0;
                    commandCount = 0;
                    commandRead = 0;
                    commandWrite = 0;
                    resetHud();
                    openList = new short[600];
                    openCount = 0;
                    nodeScores = new short[600];
                    nodeCosts = new short[600];
                    nodeParents = new short[600];
                    pathBuffer = new byte[300];
                    blockedTiles = new short[160];
                    blockedCount = 0;
                    nodeSlots = null;
                    tileGrid = null;
                    menuItems = new MenuItem[21];

                    for(index = 0; index < 21; ++index) {
                        menuItems[index] = new MenuItem(index);
                    }

                    eventHandler = new MenuItem(22);
                    queuedCommands = new short[3];
                    queuedTargets = new short[3];
                    queuedParam0 = new byte[3];
                    queuedParam1 = new byte[3];
                    queuedParam2 = new byte[3];
                    initQueue();
                    menuActions = new short[28];
                    menuIconAndGroup = new short[28];
                    menuRowCount = 0;
                    topMenuActions = new short[28];
                    topMenuLabels = new short[28];
                    topMenuIconAndGroup = new short[28];
                    topMenuRowCount = 0;
                    topMenuTitle = 0;
                    groupActions = new short[7][8];
                    groupLabels = new short[7][8];
                    groupIcons = new byte[7][8];
                    panels = new Panel[21];

                    index = panels.length;

                    while(--index >= 0) {
                        panels[index] = null;
                    }

                    Panel.resetAll();
                    spawnPoints = new int[15];

                    for(index = 0; index < itemTextIds.length; ++index) {
                        itemTextIds[index] = -2;
                        itemIcons[index] = -1;
                    }

                    listTitle = -2;
                    listSide = 2;
                    // Read before loadSettings runs again below, so the decision uses the result from
                    // step 3.
                    boolean freshStart = settingsMissing;

                    levelIndex = 4;
                    loadSettings();
                    if (freshStart) {
                        resetGame();
                    }

                    shownHints = 4194304;
                    loadingScreenOn = false;
                    break;
                }
                case 10: {
                    int param = 2;
                    int command = 7;
                    changeState(command, param, 1);
                    break;
                }
            }
            // phaseStep is already incremented here, so the bar is drawn only after steps -1 to 3.
            // Its width grows 22 px per step (step 4 gives 88). The cap of 90 keeps it inside the
            // 96 px frame with a 3 px border (45..135 within 42..138).
            if (phaseStep < 5) {
                //加载进度条
                graphics.setColor(9266272);
                fillRect(0, 0, 180, 320);
                graphics.setColor(13548469);
                fillRect(42, 149, 96, 21);
                if (phaseStep > 0) {
                    int progressWidth = phaseStep * 22;
                    if (progressWidth > 90) {
                        progressWidth = 90;
                    }

                    graphics.setColor(0);
                    fillRect(45, 152, progressWidth, 15);
                }

                drawTransitionFrame();
            }
    }
        public static void addSlotTotal(int slotIndex, int amount) {
            // The result is kept in 0..100.
            attr3Levels[slotIndex] = clamp(attr3Levels[slotIndex] + amount, 0, 100);
        }
        public static void addSlotCount(int slotIndex, int amount) {
            if (slotIndex == 0) {
                addSprite(0, 10, -1);
            } else {
                addSprite(0, 11, -1);
            }

            opposedLevels[slotIndex] = clamp(opposedLevels[slotIndex] + amount, 0, 100);
        }
        private static void initFlags() {
            if (playerAttrs == null) {
                playerAttrs = new byte[6];
            }

            fillBytes(playerAttrs, 0);
            playerAttrs[5] = 1;
        }
        private static short getNameTextId(int itemIndex) {
            // Item 0 has a fixed level of 4. Items 1..20 read personNameIds shifted down by one.
            return itemIndex == 0 ? 4 : personNameIds[itemIndex - 1];
        }
        //位域映射
        public static byte getItemBits(int itemIndex, int bitIndex) {
            if (itemIndex == 0) {
                return playerAttrs[bitIndex];//返回标识
            } else {
                short mask = bitMasks[bitIndex];//位掩码
                short shift = bitShifts[bitIndex];//位偏移量
                //提取状态位
                return (byte) ((personAttrBits[itemIndex - 1] & mask) >> shift);
            }
        }
        private static void initGameData() {
            tickMillis = 0;
            tick = 840;
            tickPaused = false;
            if (unitNeeds == null) {
                unitNeeds = new short[21][3];
            }

            int itemIndex = 21;
            while (--itemIndex >= 0) {
                int slotIndex = 3;
                while (--slotIndex >= 0) {
                    //随机偏移 上限 25600
                    short value = (short) Math.min(25600, (24320 - ((nextRandomHigh() % 39 - 20) << 8)));
                    unitNeeds[itemIndex][slotIndex] = value;
                }
            }

            needTimer = 0;
            playerMoney = 5;
            relationStats = new short[2][21];

            int i;
            for (i = 0; i < 2; ++i) {
                for (int i3 = 0; i3 < 21; ++i3) {
                    relationStats[i][i3] = -101;
                }
            }

            statusFlags = new boolean[55];
            statusFlagCount = 0;
            opposedLevels = new int[2];
            i = 3;
            attr3Levels = new int[i];
            i = 20;
            listedPersons = new boolean[i];
        }
        /**
         * At 1000 each bar is 1 + 160 = 161 px, so the top and bottom bars overlap and cover all
         * 320 rows. At 0 and 2000 they are 1 px.
         */
        private static void drawFadeIn(int fadePhase) {
            //fadePhase 取 0-2000  超过 1000 时反向
            if(fadePhase > 1000) {
                fadePhase = 2000 - fadePhase;
            }
            int coverHeight = 1 + fadePhase * 320 / 2000;
            // The caller's color is restored at the end, since this only paints black.
            int currentColor = graphics.getColor();//保存当前颜色
            graphics.setColor(0);//设置颜色
            setClipRect(0, 0, 180, 320);//设置裁剪区  整个画面
            fillRect(0, 0, 180, coverHeight);//绘制上部
            fillRect(0, 320 - coverHeight, 180, coverHeight);//绘制下部
            graphics.setColor(currentColor);//还原颜色状态
        }
        private static void drawWipe(int wipePhase) {
            // Edge position: 0 at wipePhase = 0, 180 (fully covered) at 1000, 360 (off screen) at 2000.
            int x = wipePhase * 180 / 1000;

            int currentColor = graphics.getColor();//保存当前颜色
            graphics.setColor(0);//设置颜色
            setClipRect(0, 0, 180, 320);//设置裁剪区  整个画面
            fillRect(x - 180, 0, 180, 320);
            int stripeLeft = x + 1;
            if(wipePhase > 1000) {
                // Starting at 181 leaves a 1 px gap before the block edge, matching the x + 1
                // start used on the way in.
                int stripeOffset = 181;
                //6 条竖条
                for(int iter = 6; iter > 0; iter--) {
                    fillRect(x - stripeOffset - iter, 0 , iter, 320);
                    // Always adds 8, so stripes of width 6 down to 1 sit on an 8 px pitch.
                    stripeOffset += iter + (8 - iter);
                }
            } else {
                for(int iter = 6; iter > 0; --iter) {
                    fillRect(stripeLeft, 0, iter, 320);
                    stripeLeft += iter + (8 - iter);
                }
            }
            graphics.setColor(currentColor);//还原颜色状态
        }
        public static void addNeed(int itemIndex, int slotIndex, int amount) {
            // The sum is taken in int before clamping, so it cannot wrap as a short first.
            int value = unitNeeds[itemIndex][slotIndex] + amount;
            unitNeeds[itemIndex][slotIndex] = (short) clamp(value, 0, 25600);
        }
        private static int computeMask(int statUnit) {
            // needRates is read as 8-short records, one per cell. A cell below the threshold at
            // offset 3 ORs in the bits at offset 2.
            short[] unitStats = unitNeeds[statUnit];
            short[] statRules = needRates;
            int upgrades = 0;
            int statIndex = 0;
            int ruleOffset = 0;
            while (statIndex < 3) {
                if (unitStats[statIndex] < statRules[ruleOffset + 3]) {
                    upgrades |= statRules[ruleOffset + 2];
                }
                ++statIndex;
                ruleOffset += 8;
            }
            return upgrades;
        }
        public static void addScore(int amount) {
            addSprite(0, 16, amount);
            int total;
            // Capped at 30000 from above only; negative amounts are not floored.
            playerMoney = (short) ((total = playerMoney + amount) > 30000 ? 30000 : total);
        }
        public static void unlockFlag(int flagIndex) {
            // Once 3 or more flags are set, further unlocks are ignored. The count is always
            // recomputed over all 55 flags, so repeated unlocks don't inflate it.
            if (statusFlagCount >= 3) {
                return;
            }
            statusFlags[flagIndex] = true;
            statusFlagCount = 0;
            int i = 0;
            while (i < 55) {
                if (statusFlags[i]) {
                    ++statusFlagCount;
                }
                ++i;
            }
        }
        public static void lockFlag(int flagIndex) {
            // Unlike unlockFlag there is no limit here; the count is recomputed the same way.
            statusFlags[flagIndex] = false;
            statusFlagCount = 0;
            int i = 0;
            while (i < 55) {
                if (statusFlags[i]) {
                    ++statusFlagCount;
                }
                ++i;
            }
        }

    // ======================================================================
    //  applyMove
    // ======================================================================
    /**
     * Scores a move of the given kind on card newId and stores the result in
     * pendingScore. Returns false when the move history changed the score.
     */
    public static boolean applyMove(int newId, int newKind) {
        // Id 0 is skipped and leaves pendingScore and all move state untouched.
        if (newId == 0) {
            return true;
        }
        moveTarget = newId;
        moveKind = newKind;
        // playerAttr2 and targetAttr2 index the 4-wide attr2ScoreTable, so they must be 0..3. playerAttr3 and
        // targetAttr3 index 3-wide tables, so they must be 0..2.
        playerAttr2 = getItemBits(0, 2);
        targetAttr2 = getItemBits(moveTarget, 2);
        playerAttr3 = getItemBits(0, 3);
        targetAttr3 = getItemBits(moveTarget, 3);
        if ((moveStars = countStars(0, moveTarget)) == 0) {
            setPrimaryStat(moveTarget, 0);
            clearSecondaryStat(moveTarget, 0);
        }
        int kindIndex = -1;
        for (int k = scoredActionIds.length - 1; k >= 0; k--) {
            if (scoredActionIds[k] == moveKind) {
                kindIndex = k;
                break;
            }
        }
        // actionScores holds 9 entries per kind, one per star level 0..8. A byte cannot hold -1000,
        // so this sentinel only ever means the kind is not in scoredActionIds. In that case pendingScore
        // is left at -1000.
        int j = kindIndex == -1 ? -1000 : actionScores[kindIndex * 9 + moveStars];
        pendingScore = j;
        if (j == -1000) {
            return true;
        }
        // bonusActive changes only for bonus kinds; otherwise it keeps its value until endTurn
        // clears it.
        for (j = 0; j < bonusIds.length; j++) {
            if (newKind == bonusIds[j]) {
                bonusActive = bonusFlags[moveStars];
            }
        }
        pendingScore += attr2ScoreTable[targetAttr2][playerAttr2];
        pendingScore += weightTable[playerAttr3][targetAttr3];

        final int[] levels = new int[]{0, 1, 2};
        // Each active slot value is cut into three bands, with fixedDiv and fixedMul working in
        // 16.16. The step is 100/3, so 0..33 gives level 0, 34..66 level 1, and 67 and up level 2
        // (50 -> 1). attr3Levels may have at most 3 entries, one per scoreTable row.
        for (j = 0; j < attr3Levels.length; j++) {
            final int value = attr3Levels[j] << 16;
            final int step = fixedDiv(100 << 16, levels.length << 16);
            int level = 0;
            for (int k = 0; k < levels.length; k++) {
                if (value > fixedMul(k << 16, step)) {
                    level = k;
                }
            }
            pendingScore += scoreTable[j][level][targetAttr3];
        }

        int score = pendingScore;
        int slot = -1;
        for (int k = historyKeys.length - 1; k >= 0; k--) {
            if (historyKeys[k] == moveTarget) {
                slot = k;
                break;
            }
        }
        if (slot != -1) {
            historyTimes[slot] = tick;
            int[] history = historyValues[slot];
            // Shifts the ten-entry history right so index 0 holds the newest kind and the oldest
            // drops off.
            for (int k = 9; k > 0; k--) {
                history[k] = history[k - 1];
            }
            history[0] = moveKind;
            boolean repeated = true;
            boolean frequent = false;
            // Repeated means the two previous moves on this card had the same kind, making three
            // in a row.
            for (int k = 1; k < 3; k++) {
                if (history[k] != moveKind) {
                    repeated = false;
                    break;
                }
            }
            if (!repeated) {
                // count starts at 1 for the new entry. Six of the last ten moves having this kind
                // counts as frequent.
                int count = 1;
                for (int k = 1; k < 10; k++) {
                    if (history[k] == moveKind && ++count >= 6) {
                        frequent = true;
                        break;
                    }
                }
            }
            // repeating the same move is penalised
            if (repeated || frequent) {
                // A positive score flips sign (7 -> -7) and a non-positive one doubles (-3 -> -6).
                // A score of 0 stays 0 and so does not count as a change.
                if (score > 0) {
                    score = -score;
                } else {
                    score <<= 1;
                }
            }
        } else {
            // replace the oldest history entry
            int oldest = Integer.MAX_VALUE;
            for (int k = 0; k < 5; k++) {
                if (historyTimes[k] < oldest) {
                    slot = k;
                    oldest = historyTimes[k];
                }
            }
            historyTimes[slot] = tick;
            historyKeys[slot] = moveTarget;
            historyValues[slot][0] = moveKind;
            for (int k = 1; k < 10; k++) {
                historyValues[slot][k] = 0;
            }
        }
        boolean changed = score != pendingScore;
        pendingScore = score;
        if (!changed) {
            return true;
        }
        return false;
    }
    // ======================================================================
    //  endTurn
    // ======================================================================
    /**
     * Apply the pending score to the current move, update slot totals, and
     * reset move state.
     */
    public static void endTurn() {
        int feedbackKind = -1;
        int bandEdge = 0;
        // Picks a feedback sprite kind in bands of 5 points: 1..5 -> positiveIds[0], 6..10 -> [1],
        // above 10 -> [2]. Negative scores mirror this with negativeIds, and a score of 0 shows
        // nothing.
        if (pendingScore > 0) {
            for (int j = 0; j < positiveIds.length;) {
                if (pendingScore <= bandEdge) {
                    break;
                }
                bandEdge += 5;
                feedbackKind = positiveIds[j];
                j++;
            }
        } else if (pendingScore < 0) {
            for (int j = 0; j < negativeIds.length;) {
                if (pendingScore >= bandEdge) {
                    break;
                }
                bandEdge -= 5;
                feedbackKind = negativeIds[j];
                j++;
            }
        }
        // For a bonus kind, the score goes to the secondary stat instead of the primary.
        if (bonusActive) {
            adjustStats(moveTarget, 0, pendingScore);
        } else {
            adjustStats(moveTarget, pendingScore, 0);
        }
        int index;
        // The shiftTable row for targetAttr3 moves each of the three slot totals by -1, 0 or +1.
        for (int k = 0; k < shiftTable[targetAttr3].length;) {
            index = k++;
            addSlotTotal(index, shiftTable[targetAttr3][index]);
        }
        // Compares with the star count taken in applyMove. Six or more stars only happens with a
        // positive secondary, and then sprite kind 13 replaces the score sprite.
        if ((index = countStars(0, moveTarget)) != moveStars) {
            onTrigger(2, moveTarget, index, -1, -1);
            if (index >= 6) {
                feedbackKind = 13;
            }
        }
        if (feedbackKind != -1) {
            addSprite(moveTarget, feedbackKind, -1);
        }
        // Clears the move so the next applyMove starts fresh.
        moveKind = 0;
        pendingScore = 0;
        bonusActive = false;
        moveTarget = 0;
        moveStars = 0;
    }
    // ======================================================================
    //  countStars
    // ======================================================================
    public static int countStars(final int group, final int id) {
        int stars = 0;
        if (group == 0) {
            final short primary = relationStats[0][id];
            final short secondary = relationStats[1][id];
            int[] thresholds = primaryThresholds;
            short value = primary;
            if (secondary > 0) {
                stars = 5;
                thresholds = secondaryThresholds;
                value = secondary;
            }
            for (int k = 0; k < thresholds.length; k++) {
                if (value >= thresholds[k]) {
                    stars++;
                }
            }
        }
        return stars;
    }
    // ======================================================================
    //  pickIcon
    // ======================================================================
    private static short pickIcon(final int group, final int id, final boolean useSecondary) {
        short value;
        if ((value = relationStats[0][id]) == -101 && !useSecondary) {
            return rankTextIds[0];
        }
        int icon = 0;
        int offset = 0;
        int[] thresholds = primaryThresholds;
        if (useSecondary) {
            if ((value = relationStats[1][id]) <= 0) {
                return rankTextIds[0];
            }
            offset = 5;
            thresholds = secondaryThresholds;
        }
        for (int j = 0; j < thresholds.length; j++) {
            if (value >= thresholds[j]) {
                icon = offset + j + 1;
            }
        }
        return rankTextIds[icon];
    }
    // ======================================================================
    //  pickFrame
    // ======================================================================
    private static short pickFrame(final int group, final int id, final boolean useSecondary) {
        // 380 equals rankTextIds[0], so keep the two in step.
        if (countStars(0, id) == 0) {
            return 380;
        }
        int level = 0;
        int iconSlot;
        if (useSecondary) {
            short value;
            if ((value = relationStats[1][id]) <= 0) {
                iconSlot = 0;
            } else {
                // A positive secondary gives index 7 for 0..49 and 8 for 50 and up. The 9 that 120
                // would give is capped by the table length.
                for (int k = 0; k < 3; k++) {
                    if (value >= secondaryThresholds[k]) {
                        level = k + 7;
                    }
                }
                iconSlot = Math.min(level, rankTextIds.length - 1);
            }
        } else {
            short value = relationStats[0][id];
            // Finds the threshold equal to 0 (index 2 with the current table); zeroIndex stays 0
            // if there is none.
            int zeroIndex = 0;
            for (int k = 0; k < 5; k++) {
                if (primaryThresholds[k] == 0) {
                    zeroIndex = k;
                }
            }
            // The comparison is strictly above each threshold: 0 -> index 0, 1..50 -> 4, 51 and up
            // -> 5, with the 6 for above 120 capped. Every negative primary uses index 1.
            if (value >= 0) {
                for (int k = zeroIndex; k < 5; k++) {
                    if (value > primaryThresholds[k]) {
                        level = 4 + (k - zeroIndex);
                    }
                }
                iconSlot = Math.min(level, 5);
            } else {
                iconSlot = 1;
            }
        }
        return rankTextIds[iconSlot];
    }
    // ======================================================================
    //  computeRatio
    // ======================================================================
    /** Progress towards the next threshold as a 16.16 fixed-point value. */
    private static int computeRatio(final int group, final int id, final boolean useSecondary) {
        short value;
        if ((value = relationStats[0][id]) == -101 && !useSecondary) {
            return 0;
        }
        int current = 0;
        int low = 0;
        int high = 0;
        if (useSecondary) {
            if (relationStats[1][id] <= 0) {
                return 0;
            }
            // A positive secondary means 6..8 stars. 8 is full, while 6 and 7 select the
            // secondaryThresholds band 0..50 or 50..120. For example, 80 gives 7 stars and
            // toPercent(30<<16, 70<<16).
            int level = countStars(0, id);
            current = relationStats[1][id] << 16;
            if (level == 8) {
                return 100 << 16;
            }
            level -= 6;
            low = secondaryThresholds[level] << 16;
            high = secondaryThresholds[level + 1] << 16;
        } else if (value >= 0) {
            // Above 120 is full. Otherwise the band is the last non-negative threshold below the
            // value: 1..50 uses 0..50 and 51..120 uses 50..120. A primary of exactly 0 finds no
            // band and returns 0 below.
            if (value > primaryThresholds[4]) {
                return 100 << 16;
            }
            current = value << 16;
            for (int k = 0; k < 4; k++) {
                if (primaryThresholds[k] >= 0 && value > primaryThresholds[k]) {
                    low = primaryThresholds[k] << 16;
                    high = primaryThresholds[k + 1] << 16;
                }
            }
        } else {
            // Negative progress runs away from zero. Below -50 is full, and -50..-1 measures
            // |value| against 0..50, so -20 -> toPercent(20<<16, 50<<16).
            if (value < primaryThresholds[1]) {
                return 100 << 16;
            }
            for (int k = 2; k < 4 && value <= primaryThresholds[k] && primaryThresholds[k] <= 0; k++) {
                if (value < primaryThresholds[k]) {
                    current = Math.abs(value) << 16;
                    low = Math.abs(primaryThresholds[k]) << 16;
                    high = Math.abs(primaryThresholds[k - 1]) << 16;
                }
            }
        }
        // Guards against a zero span, so toPercent never gets an empty range.
        if (high - low == 0) {
            return 0;
        }
        return toPercent(current - low, high - low);
    }
    // ======================================================================
    //  adjustStats
    // ======================================================================
    /**
     * Add deltaA to relationStats[0][id] and deltaB to relationStats[1][id],
     * clamped to ranges [-100,150] and [-1,150] respectively.
     * If the card has 0 stars, resets both stat channels first.
     */
    private static void adjustStats(final int id, final int deltaA, final int deltaB) {
        // Zero stars resets both stats before the deltas, so a -101 primary plus 10 becomes 10.
        if (countStars(0, id) == 0) {
            setPrimaryStat(id, 0);
            clearSecondaryStat(id, 0);
        }
        relationStats[0][id] = (short) clamp(relationStats[0][id] + deltaA, -100, 150);
        relationStats[1][id] = (short) clamp(relationStats[1][id] + deltaB, -1, 150);
    }
    // ======================================================================
    //  setPrimaryStat
    // ======================================================================
    private static void setPrimaryStat(final int id, final int val) {
        relationStats[0][id] = (short) clamp(val, -100, 150);
    }
    // ======================================================================
    //  clearSecondaryStat
    // ======================================================================
    private static void clearSecondaryStat(final int id, final int val) {
        // val is ignored; the secondary stat is always set to 0.
        relationStats[1][id] = 0;
    }
    // ======================================================================
    //  allocSlot
    // ======================================================================
    /** Assign a type to slot 0 (type 0) or the next free slot (max 7). Returns slot index or -1. */
    public static byte allocSlot(final int type) {
        // Slot 0 is reserved for type 0 and is overwritten without a check. Other types take the
        // first free (-1) slot among 1..6.
        if (type == 0) {
            slotUnits[0] = (byte) type;
            return 0;
        }
        for (int i = 1; i < 7;) {
            if (slotUnits[i] == -1) {
                slotUnits[i] = (byte) type;
                return (byte) i;
            }
            i++;
        }
        return -1;
    }
    // ======================================================================
    //  loadSlot
    // ======================================================================
    /**
     * Builds and applies the palette of the given slot, then replaces the
     * slot's layout bonuses.
     */
    public static void loadSlot(final int palslot) {
        if (slotUnits[palslot] == -1) {
            return;
        }
        byte[] indices;
        // Kind 0 uses playerOutfit, and kind n uses personOutfits[n - 1].
        if (slotUnits[palslot] == 0) {
            indices = playerOutfit;
        } else {
            indices = personOutfits[slotUnits[palslot] - 1];
        }
        int[] palette = buildPalette(indices, false);
        storeColorTable(slotPaletteIds[palslot], palette);
        // Removing the slot's bonuses before adding the same entries again keeps repeated loads
        // from counting them twice.
        removeCardTiles(palslot);
        // Layout positions 1..11 of the slotLayers row pair with layerImageCounts by index.
        for (int j = 0; j < 11;) {
            if (slotLayers[palslot][j + 1] != -1) {
                loadRange(slotLayers[palslot][j + 1], layerImageCounts[j]);
            }
            j++;
        }
    }
    // ======================================================================
    //  freeSlot
    // ======================================================================
    public static void freeSlot(final byte slot) {
        slotUnits[slot] = -1;
        removeCardTiles(slot);
    }
    // ======================================================================
    //  getSlotPair
    // ======================================================================
    public static short[] getSlotPair(final int slot) {
        // poseData holds 3 shorts per slot: a packed word, then the pair.
        final int base = slot * 3;
        // The returned array is shared and overwritten by the next call, so copy it to keep both
        // values.
        slotPair[0] = poseData[base + 1];
        slotPair[1] = poseData[base + 2];
        return slotPair;
    }
    // ======================================================================
    //  hasSlotFlag
    // ======================================================================
    public static boolean hasSlotFlag(final int slot, final int flag) {
        // Bits 2..5 of the packed word hold four flags, numbered 0..3. For example, word 0x8345
        // sets flag 0 only, and has type 1, group 1 and value 131.
        if ((((poseData[slot * 3] & 0x3c) >> 2) >> flag & 1) > 0) {
            return true;
        }
        return false;
    }
    // ======================================================================
    //  getSlotType
    // ======================================================================
    public static int getSlotType(final int slot) {
        return poseData[slot * 3] & 3;
    }
    // ======================================================================
    //  getSlotValue
    // ======================================================================
    public static int getSlotValue(final int slot) {
        // Masking after the shift drops the sign bits a negative short brings in, so the value is
        // always 0..255.
        return poseData[slot * 3] >> 8 & 0xff;
    }
    // ======================================================================
    //  getSlotGroup
    // ======================================================================
    public static int getSlotGroup(final int slot) {
        return (poseData[slot * 3] & 0xc0) >> 6;
    }
    // ======================================================================
    //  buildPalette
    // ======================================================================
    private static int[] buildPalette(final byte[] indices, final boolean flag) {
        if (indices == null) {
            return null;
        }
        // One key colour plus 10 groups of 4 colours makes 41 entries, and flag adds one more at
        // the end. indices needs at least 10 entries, each below colorPalette.length / 4.
        int entryLimit = 41;
        if (flag) {
            entryLimit++;
        }
        final int palette[] = new int[entryLimit];
        // Entry 0 is always 0xFF00FF.
        palette[0] = 16711935;
        entryLimit = palette.length;
        if (flag) {
            entryLimit--;
        }
        for (int j = 1, k = 0; j < entryLimit;) {
            // Each index selects 4 consecutive colours, so index 5 reads colorPalette[20..23].
            final int colorBase = indices[k] << 2;
            for (int shadeIdx = 0; shadeIdx < 4;) {
                palette[j + shadeIdx] = colorPalette[colorBase + shadeIdx];
                shadeIdx++;
            }
            j += 4;
            k++;
        }
        if (flag) {
            // The extra last entry is 0x404049.
            palette[palette.length - 1] = 4210761;
        }
        return palette;
    }
    // ======================================================================
    //  resetSprites
    // ======================================================================
    private static void resetSprites() {
        if (animators != null) {
            int i = 0;
            while (i < animators.length) {
                animators[i] = null;
                i++;
            }
            animators = null;
            spriteOwners = null;
            animKinds = null;
            spriteOffsetX = null;
            animTimers = null;

            i = 0;
            while (i < spriteTexts.length) {
                spriteTexts[i] = null;
                i++;
            }
            spriteTexts = null;
        }
        // There are 25 slots. A spriteOwners entry of -1 marks a free slot and an animKinds entry of
        // -1 marks no kind. Offsets and timers start at 0.
        animators = new ImageSet[25];
        spriteOwners = new short[25];
        for (int i = spriteOwners.length - 1; i >= 0; i--) {
            spriteOwners[i] = -1;
        }
        animKinds = new byte[25];
        fillBytes(animKinds, -1);
        spriteOffsetX = new short[25];
        animTimers = new short[25];
        spriteTexts = new GameObject[25];
    }
    // ======================================================================
    //  addSprite
    // ======================================================================
    public static void addSprite(final int id, final int kind, final int variant) {
        // Free slots are always at the end because removeSprite shifts the rest down, so every
        // slot before the first free one is in use. When all 25 are taken, the sprite is silently
        // dropped.
        for (int spriteSlot = 0; spriteSlot < 25;) {
            if (spriteOwners[spriteSlot] == -1) {
                // Kinds other than 16 are added once per owner and kind; kind 16 may repeat for
                // the same owner.
                if (kind != 16) {
                    int i = 0;
                    do {
                        if (i >= spriteSlot) {
                            break;
                        }
                        if (spriteOwners[i] == id && animKinds[i] == kind) {
                            return;
                        }
                        i++;
                    } while (true);
                    // kind indexes spriteAnimIds, so it must be below 20.
                    animators[spriteSlot] = ImageSet.create(spriteAnimIds[kind]);
                } else {
                    // Random horizontal offset, -6..5 when nextRandomHigh is non-negative. Kind 16
                    // keeps animators null and uses its own image.
                    spriteOffsetX[spriteSlot] = (short) (nextRandomHigh() % 12 - 6);
                    animTimers[spriteSlot] = 0;
                    spriteTexts[spriteSlot] = TextRenderer.format(133, variant);
                }
                spriteOwners[spriteSlot] = (short) id;
                animKinds[spriteSlot] = (byte) kind;
                return;
            }
            spriteSlot++;
        }
    }
    // ======================================================================
    //  removeSprite
    // ======================================================================
    /** Removes sprites of the given kind owned by id (-1000 for any owner). */
    public static void removeSprite(final int id, final int kind) {
        for (int i = 0; i < 25; i++) {
            if (animKinds[i] == kind && (spriteOwners[i] == id || id == -1000)) {
                spriteOwners[i] = -1;
                animators[i] = null;
                animKinds[i] = -1;
                spriteOffsetX[i] = -1;
                animTimers[i] = -1;
                spriteTexts[i] = null;
                // Later entries shift down so occupied slots stay contiguous from 0.
                for (int j = i; j < 24; j++) {
                    spriteOwners[j] = spriteOwners[j + 1];
                    animators[j] = animators[j + 1];
                    animKinds[j] = animKinds[j + 1];
                    spriteOffsetX[j] = spriteOffsetX[j + 1];
                    animTimers[j] = animTimers[j + 1];
                    spriteTexts[j] = spriteTexts[j + 1];
                }
                // The last slot is cleared after the shift. Timers and offsets become -1 here, not
                // the 0 that resetSprites uses.
                spriteOwners[24] = -1;
                animators[24] = null;
                spriteTexts[24] = null;
                animKinds[24] = -1;
                spriteOffsetX[24] = -1;
                animTimers[24] = -1;
                // Re-check index i, which now holds the entry that moved into it.
                i--;
            }
        }
    }
    // ======================================================================
    //  paintSprites
    // ======================================================================
    public static void paintSprites(final int ownerId, final int x, final int y) {
        for (int j = 0; j < 25;) {
            if (spriteOwners[j] == ownerId) {
                switch (animKinds[j]) {
                    case 2:
                        if (animators[j] != null) {
                            // Kind 2 is raised 10 px while the owner's panel is visible. panels is
                            // only consulted for owners below 21.
                            if (ownerId < 21 && panels[ownerId] != null && panels[ownerId].isVisible()) {
                                animators[j].drawAt(x, y - 10);
                                break;
                            }
                            animators[j].drawAt(x, y);
                        }
                        break;
                    case 16: {
                        // The offset comes from interpolate over animTimers, which this method
                        // does not advance. Other kinds are only positioned here.
                        int offsetY = 10 - tween(2, 0, 20, animTimers[j], 1100);
                        TextRenderer.draw(x + spriteOffsetX[j], y + offsetY, spriteTexts[j], 0, 33);
                        break;
                    }
                    default:
                        if (animators[j] != null) {
                            animators[j].drawAt(x, y);
                        }
                        break;
                }
            }
            j++;
        }
    }
    // ======================================================================
    //  loadCardLayout
    // ======================================================================
    public static void loadCardLayout(final int slot) {
        if (slotUnits[slot] == -1) {
            return;
        }
        final byte group = getItemBits(slotUnits[slot], 4);
        final byte index = getItemBits(slotUnits[slot], 0);
        final byte kind = slotUnits[slot];
        // Entries 1..9 come from characterFrameIds via layout[0..8], and entry 10 is a shadow id chosen
        // by layout[9] (0..3). -1 marks an unused position, and each row needs 12 entries.
        slotLayers[slot][0] = 1;
        final int layout[] = characterLayouts[group][index];

        for (int j = 0; j < 9;) {
            if (layout[j] != -1) {
                slotLayers[slot][j + 1] = characterFrameIds[slot][j][layout[j]];
            } else {
                slotLayers[slot][j + 1] = -1;
            }
            j++;
        }

        if (layout[9] != -1) {
            slotLayers[slot][10] = shadowIds[layout[9]];
        } else {
            slotLayers[slot][10] = -1;
        }
        // A 0 from getItemBits(kind, 5) means entry 11 is left unused.
        final int poseChoice = getItemBits(kind, 5) - 1;
        if (poseChoice != -1) {
            slotLayers[slot][11] = characterPoseIds[slot][index][poseChoice];
            return;
        } else {
            slotLayers[slot][11] = -1;
            return;
        }
    }
    // ======================================================================
    //  getCardLayout
    // ======================================================================
    public static short[] getCardLayout(final int slot) {
        // Returns the live row, not a copy. Changes go straight into slotLayers and are what
        // removeCardTiles later reads.
        return slotLayers[slot];
    }
    // ======================================================================
    //  removeCardTiles
    // ======================================================================
    private static void removeCardTiles(final int slot) {
        // This reads the same row and layerImageCounts pairing as loadSlot, so it has to run before the
        // row is rebuilt for the removal to match the earlier additions.
        for (int i = 0; i < 11;) {
            if (slotLayers[slot][i + 1] != -1) {
                releaseRange(slotLayers[slot][i + 1], layerImageCounts[i]);
            }
            i++;
        }
    }
    // ======================================================================
    //  compactTable
    // ======================================================================
    /** Moves non-negative entries forward into free (negative) places. */
    private static void compactTable() {
        final short table[] = drawOrder;
        final int length = table.length;
        // Keeps the order of the remaining entries, so {5,-1,-1,7,8} becomes {5,7,8,-1,-1}.
        for (int i = 0; i < length; i++) {
            if (table[i] < 0) {
                for (int j = i + 1; j < length; j++) {
                    if (table[j] >= 0) {
                        table[i] = table[j];
                        table[j] = -1;
                        break;
                    }
                }
            }
        }
    }
    // ======================================================================
    //  removeFromTable
    // ======================================================================
    public static void removeFromTable(final int removedEntity) {
        final short table[] = drawOrder;

        // Every copy of removedEntity is cleared, then the gaps are closed.
        for (int j = table.length; --j >= 0;) {
            if (table[j] == removedEntity) {
                table[j] = -1;
            }
        }

        compactTable();
    }
    // ======================================================================
    //  hasBits
    // ======================================================================
    public static boolean hasBits(final int commandId, final int bitMask) {
        // True when any bit of bitMask is set in the word after the one actionOffsets[commandId] points at.
        if ((bitMask & actionTable[actionOffsets[commandId] + 1]) != 0) {
            return true;
        }
        return false;
    }
    // ======================================================================
    //  getObjectFlags
    // ======================================================================
    private static short getObjectFlags(final int cardEntity) {
        // recordTable records start at entityDataIndex[cardEntity]. Offset 1 is the exit count, and exits
        // start at offset 11.
        return recordTable[entityDataIndex[cardEntity] + 5];
    }
    // ======================================================================
    //  getObjectAction
    // ======================================================================
    public static final short getObjectAction(final int cardEntity, final int variant) {
        // variant is not read.
        return recordTable[entityDataIndex[cardEntity] + 10];
    }
    // ======================================================================
    //  setPickable
    // ======================================================================
    public static void setPickable(final int boardEntity, final boolean highlightOn) {
        // Only bit 0 of entityFlags changes; the other bits are kept.
        if (highlightOn) {
            entityFlags[boardEntity] |= 1;
            return;
        }
        entityFlags[boardEntity] &= ~1;
    }
    // ======================================================================
    //  computeMove
    // ======================================================================
    /**
     * Computes the neighbouring cell of object slot when leaving in direction dir.
     * Writes out[0] = x, out[1] = y and out[2] = the direction of arrival.
     * Returns false when the object has no exit for dir.
     */
    public static boolean computeMove(final int slot, final int dir, final byte[] out, final int commandFlag) {
        int zDelta = 0;
        int xDelta = 0;
        byte direction;
        if (slot < baseIndex) {
            final short base = entityDataIndex[slot];
            if (dir >= recordTable[base + 1]) {
                return false;
            }
            final short exit = recordTable[base + 11 + dir];
            // entitySizes packs width in the low byte and depth in the high byte, so 0x0604 gives
            // halfWidth 2 and halfDepth 3.
            final int size = entitySizes[slot] & 0xffff;
            final int halfWidth = (size & 0xff) >> 1;
            final int halfDepth = (size & 0xff00) >> 9;
            // Exit offsets are two signed bytes, and orientation bit 3 swaps which byte is x and
            // which is z.
            if ((entityDrawFlags[slot] & 8) != 0) {
                xDelta = (byte) (exit >> 8 & 0xff);
                zDelta = (byte) exit;
            } else {
                xDelta = (byte) exit;
                zDelta = (byte) (exit >> 8 & 0xff);
            }
            // For a shape wider than deep, the z offset decides first; otherwise the x offset
            // does. For example, halfWidth 3, halfDepth 1 and exit (x 2, z -1) give direction 2.
            if (halfWidth > halfDepth) {
                if (zDelta > 0) {
                    direction = 3;
                } else if (zDelta >= -halfDepth) {
                    direction = xDelta > 0 ? (byte) 2 : (byte) 0;
                } else {
                    direction = 1;
                }
            } else {
                if (xDelta > 0) {
                    direction = 2;
                } else if (xDelta < -halfWidth) {
                    direction = 0;
                } else if (zDelta > 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            }
        } else {
            // The grid step is 2 when the low bit of commandFlag is set, else 1. Arrival is from the
            // opposite side, so leaving by 1 arrives from 3. A dir outside 0..3 gives no offset
            // but still returns true.
            final int step = (commandFlag & 1) == 0 ? 1 : 2;
            switch (dir) {
                case 0:
                    xDelta = step;
                    break;
                case 1:
                    zDelta = step;
                    break;
                case 2:
                    xDelta = -step;
                    break;
                case 3:
                    zDelta = -step;
                    break;
                default:
                    break;
            }
            direction = (byte) (dir + 2 & 3);
        }

        // xs and ys are 16.16, and only the integer part is kept. The cast to byte wraps results
        // outside -128..127. The z offset goes into out[1].
        out[0] = (byte) ((xs[slot] >> 16) + xDelta);
        out[1] = (byte) ((ys[slot] >> 16) + zDelta);
        out[2] = direction;

        return true;
    }

    /**
     * Picks the walkable move whose end lies closest, by Manhattan distance, to the target cell
     * (refCellX, refCellY). xs and ys are 16.16 fixed point, so >> 16 gives the cell. With skipReserved set,
     * moves whose bit is set in reservedSpots[boardEntity] are skipped. If no move qualifies, the result is
     * noMove.
     */
    public static int findPathStep(int boardEntity, int refCellX, int refCellY, boolean skipReserved, int commandFlag) {
        int ux = xs[boardEntity] >> 16;
        int uy = ys[boardEntity] >> 16;
        int dx = refCellX - ux;
        int dy = refCellY - uy;
        int bestDir = noMove;
        int bestDist = Integer.MAX_VALUE;
        if (boardEntity >= baseIndex) {
            // Units move 1 cell, or 2 cells when bit 0 of commandFlag is set. Directions 0 to 3 are +x, +y,
            // -x and -y.
            int step = (commandFlag & 1) == 0 ? 1 : 2;
            int dir = 4;
            while (--dir >= 0) {
                if (skipReserved && (reservedSpots[boardEntity] & 1 << dir) != 0) {
                    continue;
                }
                int ddx = 0;
                int ddy = 0;
                switch (dir) {
                    case 0:
                        ddx = step;
                        break;
                    case 1:
                        ddy = step;
                        break;
                    case 2:
                        ddx = -step;
                        break;
                    case 3:
                        ddy = -step;
                        break;
                    default:
                        break;
                }
                if (isWalkable(ux + ddx, uy + ddy)) {
                    int ex = ddx - dx;
                    int ey = ddy - dy;
                    int dist;
                    // The strict < keeps the first best move. Because dir counts down, ties go to
                    // the higher direction.
                    if ((dist = (ex < 0 ? -ex : ex) + (ey < 0 ? -ey : ey)) < bestDist) {
                        bestDir = dir;
                        bestDist = dist;
                    }
                }
            }
        } else {
            short recordBase = entityDataIndex[boardEntity];
            // In recordTable, the entry at +1 is the card's move count and the offsets start at +11,
            // one per move. Each offset holds x in the low byte and y in the high byte as signed
            // bytes. Orientation bit 8 swaps the two.
            short count = recordTable[recordBase + 1];
            int mirrored = (entityDrawFlags[boardEntity] & 8) != 0 ? 1 : 0;
            int k = 0;
            int pos = recordBase + 11;
            while (k < count) {
                if (!skipReserved || (reservedSpots[boardEntity] & 1 << k) == 0) {
                    short entry = recordTable[pos];
                    byte cx;
                    byte cy;
                    if (mirrored != 0) {
                        cx = (byte) (entry >> 8 & 0xFF);
                        cy = (byte) entry;
                    } else {
                        cx = (byte) entry;
                        cy = (byte) (entry >> 8 & 0xFF);
                    }
                    if (isWalkable(ux + cx, uy + cy)) {
                        int ex = cx - dx;
                        int ey = cy - dy;
                        int dist;
                        if ((dist = (ex < 0 ? -ex : ex) + (ey < 0 ? -ey : ey)) < bestDist) {
                            bestDir = k;
                            bestDist = dist;
                        }
                    }
                }
                k++;
                pos++;
            }
        }
        return bestDir;
    }
    /**
     * Unit slots, and sprites whose width has bit 32 set, keep one bit per move. All others are
     * all-or-nothing and take allSpotsMask (127) as a whole. Returns true only when the flag
     * actually changed.
     */
    public static boolean reserveSpot(int boardEntity, int moveDir) {
        short flagBits;
        if (((flagBits = isUnitSlot(boardEntity) ? 32 : getObjectFlags(boardEntity)) & 32) != 0) {
            if ((reservedSpots[boardEntity] & 1 << moveDir) == 0) {
                reservedSpots[boardEntity] |= 1 << moveDir;
                return true;
            }
        } else if (reservedSpots[boardEntity] == 0) {
            reservedSpots[boardEntity] = allSpotsMask;
            return true;
        }
        return false;
    }
    public static void releaseSpot(int boardEntity, int moveDir) {
        short flagBits;
        if (((flagBits = isUnitSlot(boardEntity) ? 32 : getObjectFlags(boardEntity)) & 32) != 0) {
            reservedSpots[boardEntity] &= ~(1 << moveDir);
            return;
        }
        reservedSpots[boardEntity] = 0;
    }
    public static final boolean hasNoReservedSpot(int boardEntity) {
        if (reservedSpots[boardEntity] == 0) {
            return true;
        }
        return false;
    }
    /**
     * Returns true while some move bit is still clear. Units have 4 moves, so their full mask is
     * 15; a card with 3 moves is full at 7.
     */
    public static boolean hasFreeSpot(int boardEntity) {
        if (hasNoReservedSpot(boardEntity)) {
            return true;
        }
        short exitCount = isUnitSlot(boardEntity) ? 4 : recordTable[entityDataIndex[boardEntity] + 1];
        if (reservedSpots[boardEntity] < (1 << exitCount) - 1) {
            return true;
        }
        return false;
    }
    /**
     * Returns the internal index of a unit with no flags set. preferredEntity wins if it
     * qualifies. Otherwise the 7 boardUnits entries are scanned from a random start, wrapping around
     * and skipping excludedUnit. Returns -1 if none qualifies. hasNoReservedSpot already implies hasFreeSpot.
     */
    public static int findFreePerson(int excludedUnit, int preferredEntity, boolean z1) {
        int base = baseIndex;
        Panel[] panelsLocal = panels;
        if (preferredEntity != -1 && preferredEntity >= base && panelsLocal[preferredEntity - base] != null && hasFreeSpot(preferredEntity) && hasNoReservedSpot(preferredEntity)) {
            return preferredEntity;
        }
        int scanStart = nextRandomHigh() % 7;
        int scanStep = 7;
        while (--scanStep >= 0) {
            int tilePos;
            if ((tilePos = scanStart + scanStep) >= 7) {
                tilePos -= 7;
            }
            byte candidateUnit;
            if ((candidateUnit = boardUnits[tilePos]) != excludedUnit && panelsLocal[candidateUnit].isEnabled()) {
                int candidateEntity;
                if (hasFreeSpot(candidateEntity = candidateUnit + base) && hasNoReservedSpot(candidateEntity)) {
                    return candidateEntity;
                }
            }
        }
        return -1;
    }
    public static int findNearestObject(int needMask, int askerUnit, boolean z1) {
        int base = baseIndex;
        int bestDist = Integer.MAX_VALUE;
        int bestIdx = -1;
        int unitEntity = askerUnit + base;
        int refX = xs[unitEntity];
        int refY = ys[unitEntity];
        for (int cardEntity = 0; cardEntity < base; cardEntity++) {
            // A card counts only if it has flag bit 16, its mask at recordTable offset +6 shares a bit
            // with needMask, and it has a move left.
            if ((entityFlags[cardEntity] & 16) != 0 && (needMask & recordTable[entityDataIndex[cardEntity] + 6]) != 0 && hasFreeSpot(cardEntity)) {
                int gapX = xs[cardEntity] - refX;
                int gapY = ys[cardEntity] - refY;
                int cellDist;
                // The >> 16 applies to the sum, turning the 16.16 Manhattan distance into whole
                // cells. Ties keep the lower index.
                if ((cellDist = (gapX < 0 ? -gapX : gapX) + (gapY < 0 ? -gapY : gapY) >> 16) < bestDist) {
                    bestIdx = cardEntity;
                    bestDist = cellDist;
                }
            }
        }
        if (bestIdx != -1) {
            return bestIdx;
        }
        return -1;
    }
    /**
     * Holds up to 10 effects, keyed by external index. An id already present is ignored, and when
     * all 10 slots are full the request is dropped. hasEffect is indexed by internal index.
     */
    public static void addEffect(int externalId, int effectAnimId) {
        for (int effectSlot = 0; effectSlot < 10; effectSlot++) {
            if (effectOwners[effectSlot] == externalId) {
                return;
            }
        }
        for (int effectSlot = 0; effectSlot < 10; effectSlot++) {
            if (effectOwners[effectSlot] == -1) {
                effectOwners[effectSlot] = externalId;
                effectAnims[effectSlot] = ImageSet.create((short) effectAnimId);
                effectAnims[effectSlot].start();
                effectAnims[effectSlot].setFrame(0);
                short effectEntity = toInternalIndex(externalId);
                hasEffect[effectEntity] = true;
                return;
            }
        }
    }
    private static void attachEffect(int externalId, ImageSet sprite) {
        for (int effectSlot = 0; effectSlot < 10; effectSlot++) {
            if (effectOwners[effectSlot] == externalId) {
                return;
            }
        }
        for (int effectSlot = 0; effectSlot < 10; effectSlot++) {
            if (effectOwners[effectSlot] == -1) {
                effectOwners[effectSlot] = externalId;
                effectAnims[effectSlot] = sprite;
                effectAnims[effectSlot].setFrame(0);
                short effectEntity = toInternalIndex(externalId);
                hasEffect[effectEntity] = true;
                return;
            }
        }
    }
    /**
     * Clears every slot holding the id, not only the first.
     */
    public static void removeEffect(int externalId) {
        for (int effectSlot = 0; effectSlot < 10; effectSlot++) {
            if (effectOwners[effectSlot] == externalId) {
                short effectEntity = toInternalIndex(externalId);
                hasEffect[effectEntity] = false;
                effectOwners[effectSlot] = -1;
                effectAnims[effectSlot] = null;
            }
        }
    }
    private static boolean spawnUnit(int unitOrder) {
        // Slots outside 0..20 report success without spawning.
        if (unitOrder >= 0 && unitOrder < 21) {
            // At most 7 units are counted in panelCount. The cap is checked before anything else
            // changes.
            if (panelCount >= 7) {
                return false;
            }
            if (unitOrder == stayingUnit && levelIndex != stayingUnitZone) {
                return true;
            }
            collectGarbage();
            // Slot 0 is reset and respawned in place. Any other slot that already has a panel
            // counts as success.
            if (panels[unitOrder] != null) {
                if (unitOrder != 0) {
                    return true;
                }
                panels[0].reset();
            }
            byte paletteSlot;
            if ((paletteSlot = allocSlot(unitOrder)) == -1) {
                return false;
            }
            int spawnPoint = 0;
            if (unitOrder != 0) {
                int now;
                randomSeed = now = (int) (System.currentTimeMillis() & 0x7fffffffL);
                // Candidates are indices 1..span, so span = spawnPointCount - 2 must be positive here
                // or the modulo divides by zero. Slot 0 always takes entry 0.
                int span = spawnPointCount - 2;
                int tries = 100;
                // pick a random spawn point not used yet, giving up after a number of tries
                while (true) {
                    int usedBefore = 1;
                    int candidatePoint = nextRandomHigh() % span + 1;
                    // usedSpawnPoints holds one bit per spawn point already used. After 100 tries, a
                    // used point is accepted anyway.
                    if ((usedSpawnPoints & 1 << candidatePoint) == 0) {
                        usedBefore = 0;
                    }
                    if (usedBefore == 0 || --tries <= 0) {
                        spawnPoint = candidatePoint;
                        break;
                    }
                }
            }
            // A zero entry means there is no spawn point. The spawn then fails without touching
            // panelCount or usedSpawnPoints.
            if (spawnPoints[spawnPoint] == 0) {
                return false;
            }
            int spawnEntry;
            // A spawn entry packs signed bytes: x in bits 0-7, y in bits 8-15 and kind in bits
            // 16-23. For example, 0x020A05 places the unit at cell (5, 10) with kind 2. Positions
            // are stored in 16.16 fixed point.
            int xPos = (byte) (spawnEntry = spawnPoints[spawnPoint]) << 16;
            int yPos = (byte) (spawnEntry >> 8 & 0xFF) << 16;
            byte kindVal = (byte) (spawnEntry >> 16 & 0xFF);
            int typeVal = unitOrder == 0 ? 64 : 65;
            int slotNo = unitOrder;
            int slotIdx = baseIndex + slotNo;
            entityFlags[slotIdx] = (short) typeVal;
            entityDrawFlags[slotIdx] &= ~16;
            boardDirtyFlags |= 2;
            xs[slotIdx] = xPos;
            ys[slotIdx] = yPos;
            drawOrder[slotIdx] = (short) slotIdx;
            Panel.offsetX[slotNo] = 0;
            Panel.offsetY[slotNo] = -40;
            tapBoxOffsets[slotIdx] = -1536;
            tapBoxSizes[slotIdx] = 1793;
            entitySizes[slotIdx] = 257;
            short shortSlot = (short) slotIdx;
            if (panels[unitOrder] == null) {
                panels[unitOrder] = new Panel(unitOrder, shortSlot, kindVal, paletteSlot);
            } else {
                panels[0].respawn(shortSlot, kindVal);
            }
            if (unitOrder == stayingUnit) {
                panels[unitOrder].setState(21);
                panels[unitOrder].setSubState(1);
            }
            panelCount++;
            usedSpawnPoints |= 1 << spawnPoint;
            return true;
        }
        return true;
    }
    private static short getDefaultSpawn(int i1) {
        return (short) spawnPoints[0];
    }
    public static final short getZonePoint(int pointIndex) {
        return zonePoints[pointIndex];
    }
    private static Panel getRootUnit() {
        return panels[0];
    }
    public static final Panel getUnit(int unitOrder) {
        return panels[unitOrder];
    }
    public static final void setUnitState(int unitOrder, int unitState) {
        panels[unitOrder].setState(unitState);
    }
    public static final boolean isUnitWalking(int unitOrder) {
        return panels[unitOrder].isActive();
    }
    public static final boolean isUnitDone(int unitOrder) {
        return panels[unitOrder].isDone();
    }
    public static final void setUnitStatus(int unitOrder, int unitStatus) {
        panels[unitOrder].setStatus(unitStatus);
    }
    public static final void makeCompanion(int unitOrder) {
        panels[unitOrder].setSelected(true);
    }
    public static final boolean isUnitReady(int unitOrder) {
        return panels[unitOrder].isReady();
    }
    public static void clearCompanions() {
        for (int activePos = 1; activePos < 7; activePos++) {
            panels[boardUnits[activePos]].setSelected(false);
        }
    }
    /**
     * Cards encode as index | (levelIndex + 1) << 12, so the top nibble is non-zero even on level
     * 0. For example, card 5 on level 0 gives 0x1005 = 4101. Units become their order counted from
     * baseIndex, and negative input maps to -1.
     */
    public static short toExternalIndex(int boardEntity) {
        if (boardEntity < 0) {
            return -1;
        }
        if (boardEntity < baseIndex) {
            return (short) (boardEntity & 4095 | levelIndex + 1 << 12);
        }
        return (short) (boardEntity - baseIndex);
    }
    /**
     * This reverses toExternalIndex. A non-zero top nibble marks a card, whose low 12 bits are the
     * internal index. Any other value is a unit order, offset by baseIndex.
     */
    public static short toInternalIndex(int externalIdx) {
        if (externalIdx == -1) {
            return -1;
        }
        if ((externalIdx & 61440) != 0) {
            return (short) (externalIdx & 4095);
        }
        return (short) (externalIdx + baseIndex);
    }
    public static final boolean isUnitAnimationDone(int unitOrder) {
        return panels[unitOrder].animation.isFinished();
    }
    public static final boolean isUnitSlot(int boardEntity) {
        if (boardEntity >= baseIndex) {
            return true;
        }
        return false;
    }
    public static final byte toUnitOrder(int boardEntity) {
        return (byte) (boardEntity - baseIndex);
    }
    public static byte directionBetween(int fromEntity, int toEntity) {
        int fromPosX = xs[fromEntity];
        int fromPosY = ys[fromEntity];
        int toPosX = xs[toEntity];
        int toPosY = ys[toEntity];
        if (toEntity >= baseIndex) {
            return directionTo(fromPosX, fromPosY, toPosX, toPosY);
        }
        int packedSize;
        // This aims at the card's centre. (w & 255) << 15 is w/2 in 16.16, and (field & 0xFF00) <<
        // 7 is h/2. A 4x2 card therefore moves the target by 2 and 1 cells.
        return directionTo(fromPosX, fromPosY, toPosX - (((packedSize = entitySizes[toEntity] & 65535) & 255) << 15), toPosY - ((packedSize & 65280) << 7));
    }
    private static void resetPlayerFreeWill() {
        playerIdleTime = 0;
        if (panels != null && panels[0] != null) {
            panels[0].cancelOrders();
        }
    }
    public static void updateCursorBounds(int boardEntity) {
        int rootCellX = xs[baseIndex] >> 16;
        int rootCellY = ys[baseIndex] >> 16;
        int otherCellX = xs[boardEntity] >> 16;
        int otherCellY = ys[boardEntity] >> 16;
        int boundMinY;
        int boundMaxY;
        int boundMaxX;
        int boundMinX;
        if (rootCellX == otherCellX) {
            if (rootCellY < otherCellY) {
                boundMinY = rootCellY;
                boundMaxY = otherCellY;
            } else {
                boundMinY = otherCellY;
                boundMaxY = rootCellY;
            }
            boundMaxX = rootCellX;
            boundMinX = rootCellX;
        } else {
            if (rootCellX < otherCellX) {
                boundMinX = rootCellX;
                boundMaxX = otherCellX;
            } else {
                boundMinX = otherCellX;
                boundMaxX = rootCellX;
            }
            boundMaxY = rootCellY;
            boundMinY = rootCellY;
        }
        // This is the bounding box between the root unit and unit boardEntity, with a 1-cell margin. When
        // the columns differ, only the root's row is used.
        cursorMinX = (byte) (boundMinX - 1);
        cursorMinY = (byte) (boundMinY - 1);
        cursorMaxX = (byte) (boundMaxX + 1);
        cursorMaxY = (byte) (boundMaxY + 1);
    }
    private static void clearCommands() {
        eventHandler.clear();
        int length = menuItems.length;
        while (--length >= 0) {
            menuItems[length].clear();
        }
        setInputState(true, true);
    }
    private static void updateScrollTarget() {
        short dragIndex;
        if ((dragIndex = pickedEntity) != -1) {
            int farFromRight;
            int offset;
            // scroll towards the side with more room left on the map
            viewShiftX = (offset = (farFromRight = 104 < (mapColumns << 4) - entitySpriteX[dragIndex] ? 1 : 0) != 0 ? 46 : -46) << 16;
            int side;
            listSide = (byte) (side = farFromRight != 0 ? 0 : 1);
        }
    }
    private static void addActionEntry(int commandId, int labelTextId, byte iconIdx) {
        storeActionEntry(commandId, 0, iconIdx, (byte) -1, false);
        if (labelTextId == 0) {
            labelTextId = actionTable[actionOffsets[commandId]];
        }
        addListItem(labelTextId, iconIdx);
    }
    private static void addGroupedAction(int commandId, int labelTextId, byte iconIdx, int groupIdx) {
        int listedCommand;
        byte listedIcon;
        int listedLabel;
        if (groupIdx >= 0) {
            listedCommand = -1;
            listedIcon = -1;
            int groupColumn = 0;
            while (groupColumn < 8) {
                // A negative id marks a free column; clearActionEntries fills the rows with -1. When all 8
                // columns are taken nothing is stored, but the group's code can still be pushed.
                if (groupActions[groupIdx][groupColumn] >= 0) {
                    groupColumn++;
                    continue;
                }
                groupActions[groupIdx][groupColumn] = (short) commandId;
                short commandLabel = actionTable[actionOffsets[commandId]];
                groupLabels[groupIdx][groupColumn] = commandLabel;
                groupIcons[groupIdx][groupColumn] = iconIdx;
                if (iconIdx != -1) {
                    listedIcon = 0;
                }
                break;
            }
            listedLabel = groupTitleIds[groupIdx];
        } else {
            listedCommand = commandId;
            listedIcon = iconIdx;
            if (labelTextId == 0) {
                labelTextId = actionTable[actionOffsets[commandId]];
            }
            listedLabel = labelTextId;
        }
        int listPos = menuRowCount;
        while (--listPos >= 0) {
            // A group already in the move list is not pushed twice. For groupIdx < 0 the saved high byte
            // is 0xFF, which never equals -1, so ungrouped commands always push.
            if (groupIdx == (menuIconAndGroup[listPos] >> 8 & 255)) {
                return;
            }
        }
        storeActionEntry(listedCommand, listedLabel, listedIcon, (byte) groupIdx, true);
        addListItem(listedLabel, listedIcon);
    }
    /**
     * A non-negative moveEntry expands the group of move entry moveEntry from groupActions, groupLabels and
     * groupIcons. A negative moveEntry restores the saved backup list.
     */
    private static void showActionGroup(int moveEntry) {
        if (moveEntry >= 0) {
            topMenuSelection = (byte) selectedIndex;
            clearList();
            groupOpen = true;
            byte groupIdx = (byte) (menuIconAndGroup[moveEntry] >> 8 & 255);
            listTitle = groupTitleIds[groupIdx];
            menuRowCount = 0;
            for (int listEntry = 0; listEntry < 8; listEntry++) {
                if (groupActions[groupIdx][listEntry] >= 0) {
                    storeActionEntry(groupActions[groupIdx][listEntry], 0, groupIcons[groupIdx][listEntry], (byte) -1, false);
                    addListItem(groupLabels[groupIdx][listEntry], groupIcons[groupIdx][listEntry]);
                }
            }
        } else {
            groupOpen = false;
            clearList();
            listTitle = topMenuTitle;
            menuRowCount = topMenuRowCount;
            for (int listEntry = 0; listEntry < topMenuRowCount; listEntry++) {
                menuActions[listEntry] = topMenuActions[listEntry];
                menuIconAndGroup[listEntry] = topMenuIconAndGroup[listEntry];
                addListItem(topMenuLabels[listEntry], (byte) menuIconAndGroup[listEntry]);
            }
        }
        updateScrollTarget();
    }
    public static boolean issueCommand(int commandId, int targetEntity) {
        return issueCommandFull(commandId, targetEntity, (byte) 0, (byte) 0, (byte) 0);
    }
    private static boolean issueCommandFull(int cmd, int target, byte arg1, byte arg2, byte arg3) {
        resetPlayerFreeWill();
        Panel panel;
        // When the root unit is done, the command runs at once. Otherwise it is queued, but only
        // while input is enabled. The method always returns true.
        if ((panel = panels[0]).isDone()) {
            panel.setOrderState(0);
            if (target == -1 || cmd == -3) {
                panel.setCommandTarget(target, getCommandFlag(cmd));
            }
            if (target != -1 && isUnitSlot(target)) {
                setUnitStatus((byte) (target - baseIndex), 2);
            }
            menuItems[0].setCommand((short) cmd, (short) target, arg1, arg2, arg3);
        } else if (inputEnabled) {
            byte queueSlot;
            // The queue has three entries. Once it is full, each new command overwrites the last
            // slot instead of growing the queue.
            if (queueCount == 3) {
                queueSlot = 2;
            } else {
                queueSlot = queueCount++;
            }
            queuedCommands[queueSlot] = (short) cmd;
            queuedTargets[queueSlot] = (short) target;
            queuedParam0[queueSlot] = arg1;
            queuedParam1[queueSlot] = arg2;
            queuedParam2[queueSlot] = arg3;
        }
        return true;
    }
    public static void cancelQueued(int targetEntity) {
        resetPlayerFreeWill();
        if (targetEntity == -1) {
            return;
        }
        Panel panel;
        (panel = panels[0]).setOrderState(0);
        panel.setCommandTarget(-1, 0);
        if (queueCount > 0) {
            int queuePos;
            // A match at index 0 is the running command: it is stopped with status 0 and left in
            // place. Later matches are removed by shifting the tail down, and the freed queuedTargets
            // slot is set to -1. A negative result changes nothing.
            if ((queuePos = indexOfShort(targetEntity, queuedTargets, queueCount)) == 0) {
                panel.setStatus(0);
                return;
            }
            if (queuePos > 0) {
                queueCount--;
                for (int shiftPos = queuePos; shiftPos < queueCount; shiftPos++) {
                    queuedCommands[shiftPos] = queuedCommands[shiftPos + 1];
                    queuedTargets[shiftPos] = queuedTargets[shiftPos + 1];
                    queuedParam0[shiftPos] = queuedParam0[shiftPos + 1];
                    queuedParam1[shiftPos] = queuedParam1[shiftPos + 1];
                    queuedParam2[shiftPos] = queuedParam2[shiftPos + 1];
                }
                queuedTargets[queueCount] = -1;
            }
        }
    }
    public static byte getCommandFlag(int commandId) {
        // Negative commands never carry the flag. Bit 1024 or command 29 gives 1.
        if (commandId < 0) {
            return 0;
        }
        int flagValue = 0;
        if (hasBits(commandId, 1024)) {
            flagValue = 1;
        } else if (commandId == 29) {
            flagValue = 1;
        }
        return (byte) flagValue;
    }
    private static void clearActionEntries() {
        menuRowCount = 0;
        topMenuRowCount = 0;
        int groupRow = 7;
        while (--groupRow >= 0) {
            short[] rowCommands = groupActions[groupRow];
            byte[] rowIcons = groupIcons[groupRow];
            int rowCol = 8;
            while (--rowCol >= 0) {
                rowCommands[rowCol] = -1;
                rowIcons[rowCol] = -1;
            }
        }
    }
    private static void storeActionEntry(int id, int entryLabel, byte entryIcon, byte entryGroup, boolean toBackup) {
        // The low byte holds entryIcon and the high byte holds entryGroup. The group is later read back from
        // the high byte.
        menuIconAndGroup[menuRowCount] = (short) (entryIcon & 255 | entryGroup << 8 & 65280);
        menuActions[menuRowCount] = (short) id;
        // toBackup mirrors the entry into the backup arrays that showActionGroup(-1) replays.
        if (toBackup) {
            topMenuIconAndGroup[menuRowCount] = menuIconAndGroup[menuRowCount];
            topMenuActions[menuRowCount] = menuActions[menuRowCount];
            topMenuLabels[menuRowCount] = (short) entryLabel;
            topMenuRowCount = (byte) (menuRowCount + 1);
        }
        menuRowCount++;
    }
    private static void initQueue() {
        queueCount = 0;
        cancelEnabled = true;
        inputEnabled = true;
        int queueSlotIdx = 3;
        // -1 in queuedCommands and queuedTargets marks an empty queue slot; cancelQueued matches
        // entries on queuedTargets.
        while (--queueSlotIdx >= 0) {
            queuedCommands[queueSlotIdx] = -1;
            queuedTargets[queueSlotIdx] = -1;
            queuedParam2[queueSlotIdx] = 0;
            queuedParam1[queueSlotIdx] = 0;
            queuedParam0[queueSlotIdx] = 0;
        }
    }
    public static final void setInputState(boolean inputOn, boolean cancelOn) {
        inputEnabled = inputOn;
        cancelEnabled = cancelOn;
    }
    private static void setCommandInputEnabled(boolean inputOn) {
        inputEnabled = inputOn;
    }
    public static final boolean isInputEnabled() {
        return inputEnabled;
    }
    public static final boolean isCancelEnabled() {
        return cancelEnabled;
    }
    private static void resetScene(boolean fromExit) {
        // Passing false leaves the current state before the HUD bars are zeroed.
        if (!fromExit) {
            endMiniGame(false);
        }
        balancePanelX = 0;
        balancePanelY = 0;
        panelWidth = 0;
        balancePanelHeight = 0;
        balancePhaseTime = 0;
        exchangeTime = 0;
        releaseRange(3476, 22);
    }

	private static void setBalancePhase(int phase) {
		// balancePhaseTime doubles as the timer of the phase being entered, so every phase change restarts it
		// from 0.
		balancePhaseTime = 0;
		balancePhase = phase;
		switch (phase) {
			case 2:
				if (playedForQuest) {
					// Phase 2 skips straight to phase 0 once its hint has been seen. Hint 23
					// applies when playedForQuest is set, hint 5 otherwise.
					if (isHintShown(23)) {
						setBalancePhase(0);
						return;
					}
					break;
				}
				if (isHintShown(5)) {
					setBalancePhase(0);
					return;
				}
				break;
			case 3:
				for (int side = 0; side < 2; side++) {
					addTouchButton(buttonX[side], buttonY[side], buttonWidth[side], buttonHeight[side], BUTTON_KEYS[side]);
				}
				leftCursorX.moveTo(panelCenterX - 22);
				leftCursorY.moveTo(cursorRestY);
				rightCursorX.moveTo(panelCenterX + 22);
				rightCursorY.moveTo(cursorRestY);
				balanceRate = balanceRates[balanceLevel];
				timeLimit = timeLimits[balanceLevel];
				return;
			case 4:
				{
					if (leftPressed) {
						leftCursorX.moveTo(panelCenterX - 16);
						leftCursorY.moveTo(cursorRestY - 31 - 3);
					} else {
						rightCursorX.moveTo(panelCenterX + 16);
						rightCursorY.moveTo(cursorRestY - 31 - 3);
					}
					// This is the index of the current step. stepsLeft runs from
					// STEPS_PER_LEVEL[balanceLevel] down to 1, so the index stays in 0..6, well
					// inside the 100-entry expectedSides.
					int step = STEPS_PER_LEVEL[balanceLevel] - stepsLeft;
					// This only ever sets correctPress. It is cleared after the press is resolved
					// in updateBalanceGame, so a wrong press leaves it false.
					if (expectedSides[step] == leftPressed) {
						correctPress = true;
					}
					if (correctPress) {
						int target = balancePointer.getTarget();
						int next;
						// Each correct press pushes less as momentum builds up
						if (leftPressed) {
							// Worked example at level 0 (rate 22282): the first press moves the
							// pointer by a full 65536, the second by 65536 / (1 + 22282 / 22282) =
							// 32768, and the third by 65536 / 3 = 21845. Once momentum caps at
							// 65536, the divisor stays at 1 + 2 = 3.
							next = target - 65536 / (1 + balanceMomentum / balanceRate);
						} else {
							next = target + 65536 / (1 + balanceMomentum / balanceRate);
						}
						// Momentum never exceeds 65536. It also drives the balance bar every tick,
						// so the bar shows how far the push has weakened.
						balanceMomentum = Math.min(65536, balanceMomentum + balanceRate);
						// The pointer stays within 0..65536; resetBalance puts it back at the
						// centre, 32768.
						balancePointer.moveTo(Math.min(65536, Math.max(0, next)));
					}
					panels[0].setAnimation(3);
					return;
				}
			case 5:
				playVibration(4);
				leftCursorX.snapTo(panelCenterX - 27);
				leftCursorY.snapTo(cursorRestY);
				rightCursorX.snapTo(panelCenterX + 27);
				rightCursorY.snapTo(cursorRestY);
				markHintShown(10);
				exchangeTime = 0;
				panels[0].setAnimation(18);
				return;
			case 6:
				panels[0].setAnimation(15);
				addSprite(0, 14, -1);
				won = false;
				break;
			default:
				leftCursorX.moveTo(panelCenterX - 22);
				leftCursorY.moveTo(cursorRestY);
				rightCursorX.moveTo(panelCenterX + 22);
				rightCursorY.moveTo(cursorRestY);
				return;
		}
	}
	private static void updateBalanceGame() {
		balancePhaseTime += frameDelta;
		exchangeTime += frameDelta;
		leftCursorX.update();
		leftCursorY.update();
		rightCursorX.update();
		rightCursorY.update();
		bounceOffset.update();
		int leftKey = 1;
		int rightKey = 3;
		// In the loss phase, both soft keys stay off until the loss animation has finished.
		if (balancePhase == 6 && !panels[0].animation.isFinished()) {
			leftKey = -1;
			rightKey = -1;
		}
		if (balancePhase == 6 || balancePhase == 8 || balancePhase == 7 || balancePhase == 5 || balancePhase == 0 || balancePhase == 2) {
			rightKey = -1;
		}
		int softKey = readSoftKeysOrSelect(leftKey, rightKey, balancePhase != 3);
		switch (balancePhase) {
			case 0:
				// Any key skips the grow-in by jumping the timer to its end.
				if (isKeyPressed(Integer.MAX_VALUE)) {
					balancePhaseTime = 450;
				}
				break;
			case 2:
				if (softKey == 1) {
					if (playedForQuest) {
						markHintShown(23);
					} else {
						markHintShown(5);
					}
					setBalancePhase(0);
				}
				break;
			case 3:
				if (softKey == 1) {
					// Leaving with the left soft key counts as a win once at least one level has
					// been cleared, unless playedForQuest is set.
					if (balanceLevel > 0 && !playedForQuest) {
						won = true;
						endBalanceGame();
						break;
					}
					won = false;
					endBalanceGame();
					break;
				}
				if (softKey == 3) {
					changeState(5, 1, -1);
				}
				if (isKeyPressed(8)) {
					leftPressed = true;
					setBalancePhase(4);
					break;
				}
				if (isKeyPressed(16)) {
					leftPressed = false;
					setBalancePhase(4);
				}
				break;
			case 5:
				if (softKey == 1) {
					beginExchange();
				}
				break;
			case 6:
			case 7:
				if (softKey == 1) {
					endBalanceGame();
				}
				break;
			default:
				break;
		}
		balanceBar.update();
		balancePointer.update();
		balanceBar.moveTo(balanceMomentum);
		// The feedback animation plays once, is rewound to frame 0, and is then hidden.
		if (feedbackIndex != -1) {
			feedbackAnims[feedbackIndex].update(frameDelta);
			if (feedbackAnims[feedbackIndex].isFinished()) {
				feedbackAnims[feedbackIndex].setFrame(0);
				showFeedback(-1);
			}
		}
		switch (balancePhase) {
			case 0:
				if (balancePhaseTime >= 450) {
					beginExchange();
					return;
				}
				layoutBalance(balancePhaseTime);
				return;
			case 3:
				checkTimeout();
				layoutBalance(450);
				return;
			case 4:
				checkTimeout();
				layoutBalance(450);
				// A press resolves once balancePhaseTime passes 250. At 40 per tick, that is the 7th tick
				// after setBalancePhase(4) cleared it (7 × 40 = 280).
				if (balancePhaseTime > 250) {
					if (correctPress) {
						if (--stepsLeft <= 0) {
							addScore(levelPoints[balanceLevel]);
							// balanceLevel stops at index 12, so every per-level table must keep
							// 13 entries. Reaching level 3 either ends the round as a win (when
							// playedForQuest) or shows the one-time phase 5 screen.
							if ((balanceLevel = Math.min(STEPS_PER_LEVEL.length - 1, balanceLevel + 1)) == 3) {
								if (playedForQuest) {
									won = true;
									setBalancePhase(8);
									playSoundLoaded(23, 1);
									return;
								}
								if (!isHintShown(10)) {
									setBalancePhase(5);
									return;
								}
							}
							beginExchange();
						} else {
							// Each correct step before the last one bumps the offset 23 above its
							// current value and sends it back toward 0.
							int offset = bounceOffset.getValue();
							bounceOffset.snapTo(offset + 23);
							bounceOffset.moveTo(0);
						}
						showFeedback(0);
						setBalancePhase(3);
					} else {
						showFeedback(1);
						setBalancePhase(9);
					}
					playSoundLoaded(23, 1);
					correctPress = false;
					return;
				}
				break;
			case 5:
				layoutBalance(450);
				return;
			case 8:
				layoutBalance(450 - balancePhaseTime);
				if (balancePhaseTime >= 450) {
					setBalancePhase(7);
				}
				break;
			case 9:
				layoutBalance(450);
				// The shake lasts PENALTY_DURATIONS[balanceLevel] timer units before play resumes.
				// The offsets are reset first so the panel ends where it started.
				if (balancePhaseTime > PENALTY_DURATIONS[balanceLevel]) {
					shakeX = 0;
					shakeY = 0;
					setBalancePhase(3);
					return;
				}
				shakeX = nextRandomHigh() % 2;
				if (nextRandomHigh() > 128) {
					shakeX = -shakeX;
				}
				shakeY = nextRandomHigh() % 5;
				if (nextRandomHigh() > 128) {
					shakeY = -shakeY;
					return;
				}
				break;
			default:
				layoutBalance(450);
				return;
		}
	}
	/**
	 * -1 hides the feedback; any other index restarts that animation from frame 0.
	 */
	private static void showFeedback(int index) {
		if (index == -1) {
			feedbackIndex = -1;
			return;
		}
		if (index != feedbackIndex) {
			feedbackIndex = index;
		}
		feedbackAnims[feedbackIndex].setFrame(0);
	}
	// Scales the balance panel and its buttons by progress out of 450
	private static void layoutBalance(int progress) {
		for (int side = 0; side < 2; side++) {
			buttonWidth[side] = 0 + mulDiv(1507328, progress << 16, 450 << 16);
			buttonHeight[side] = 0 + mulDiv(1376256, progress << 16, 450 << 16);
			buttonX[side] = balanceButtonCenterX[side] - (buttonWidth[side] >> 1);
			buttonY[side] = balanceButtonCenterY - (buttonHeight[side] >> 1);
		}
		panelWidth = 0 + mulDiv(panelFullWidth, progress << 16, 450 << 16);
		balancePanelHeight = 0 + mulDiv(panelFullHeight, progress << 16, 450 << 16);
		balancePanelX = panelCenterX - (panelWidth >> 1);
		balancePanelY = scenePanelY - (balancePanelHeight >> 1);
	}
	/**
	 * This ends the balance minigame: it reports won or lost, restores game mode 0 and releases
	 * input.
	 */
	private static void endBalanceGame() {
		if (won) {
			panels[0].setAnimation(18);
			onTrigger(1, -1, 3, 1, gameTargetId);
			playSoundLoaded(4, 1);
		} else {
			panels[0].setAnimation(38);
			onTrigger(1, -1, 3, 0, gameTargetId);
			playSoundLoaded(5, 1);
		}
		resetScene(false);
		setMode((byte) 0);
		clearKeys();
		restoreCameraFocus(false);
	}
	private static void beginExchange() {
		resetBalance();
		// The array is allocated once; 100 entries cover the largest step count of 7.
		if (expectedSides == null) {
			expectedSides = new boolean[100];
		}
		stepsLeft = STEPS_PER_LEVEL[balanceLevel];
		for (int step = 0; step < expectedSides.length; step++) {
			// Each side is a coin flip: a 16.16 fraction compared against 0.5. The whole array is
			// redrawn on every exchange, not only the steps in use.
			expectedSides[step] = nextRandomLow() > 32768;
		}
		exchangeTime = 0;
		setBalancePhase(3);
	}
	// Draws an icon over a bar whose height follows the 16.16 fill ratio
	private static void drawFilledIcon(int x, int y, int tint, int fill, int icon) {
		short width = imageWidths[icon];
		short height = imageHeights[icon];
		int halfWidth = width / 2;
		// fill is 16.16, so 65536 fills the full icon height, and 32768 on a height of 20 gives
		// 10.
		int fillHeight = height * fill / 65536;
		setColor(blend(226, 169, tint), blend(224, 14, tint), blend(27, 6, tint));
		fillRect(x - halfWidth, y - fillHeight, width - 1, fillHeight - 1);
		drawImageAt(icon, x, y);
	}
	// Mixes two values by a 16.16 weight
	private static int blend(int from, int to, int weight) {
		// The shift applies to the whole sum, since + binds tighter than >>. Weight 0 gives from
		// and 65536 gives to; for example, blend(226, 169, 32768) = 395 × 32768 >> 16 = 197.
		return from * (65536 - weight) + to * weight >> 16;
	}
	private static void resetBalance() {
		balanceMomentum = 0;
		balanceBar.snapTo(0);
		balancePointer.moveTo(32768);
	}
	private static void checkTimeout() {
		// The timer counts from beginExchange, so the limit covers a whole exchange, not a single
		// press. Each timeout costs a life, and the last one leads to the loss phase.
		if (exchangeTime > timeLimit) {
			resetBalance();
			if (--livesLeft <= 0) {
				setBalancePhase(6);
				return;
			}
			beginExchange();
		}
	}
	private static void resetFight(boolean fromExit) {
		if (!fromExit) {
			endMiniGame(false);
		}
		fieldX = 0;
		fieldY = 0;
		fieldWidth = 0;
		fieldHeight = 0;
		fightTimer = 0;
		releaseRange(3498, 20);
	}
	private static void setFightPhase(int phase) {
		// Re-entering the current phase is ignored, so its timer is not restarted.
		if (phase == fightPhase) {
			return;
		}
		fightTimer = 0;
		fightPhase = phase;
		switch (phase) {
			case 2:
				if (isHintShown(6)) {
					setFightPhase(0);
					return;
				}
				break;
			case 3:
				for (int side = 0; side < fightButtonWidth.length; side++) {
					addTouchButton(fightButtonX[side], fightButtonY[side], fightButtonWidth[side], fightButtonHeight[side], fightButtonKeys[side]);
				}
				idleTime = 0;
				return;
			case 4:
				resetTileCache();
				panels[0].setAnimation(20);
				panels[opponentIndex].setAnimation(37);
				return;
			case 5:
				{
					playVibration(4);
					fightPointer.moveTo(fightCenterX);
					TextRenderer.wrap(bannerText = TextRenderer.load(547, bannerText), bannerTextId, duelButtonWidth, bannerFont);
					resetTileCache();
					fightResult = 0;
					panels[opponentIndex].setAnimation(20);
					panels[0].setAnimation(27);
					return;
				}
			case 6:
				{
					panels[0].setAnimation(37);
					addSlotCount(1, 5);
					addScore(20);
					short opponentStat = relationStats[0][opponentIndex];
					// The new opponentStat is at least 20 lower than before and never above -51.
					setPrimaryStat(opponentIndex, Math.min(-51, opponentStat - 20));
					break;
				}
			case 7:
				panels[opponentIndex].setAnimation(34);
				panels[0].setAnimation(18);
				addSlotCount(0, 5);
				adjustStats(opponentIndex, -20, 0);
				return;
			default:
				break;
		}
	}
	private static void updateFight() {
		fightTimer += frameDelta;
		playerActionTime += frameDelta;
		opponentActionTime += frameDelta;
		idleTime += frameDelta;
		int leftKey = 1;
		int rightKey = 3;
		// && binds tighter than ||. The left soft key is off in phase 0, or in phase 5 while the
		// pointer is not resting on a button.
		if (fightPhase == 0 || fightPhase == 5 && fightPointer.getTarget() != leftButtonX && fightPointer.getTarget() != rightButtonX) {
			leftKey = -1;
		}
		// The right soft key is off in phases 0 and 2, and in phase 4 once both animations have
		// finished.
		if (fightPhase == 0 || fightPhase == 2 || fightPhase == 4 && panels[0].animation.isFinished() && panels[opponentIndex].animation.isFinished()) {
			rightKey = -1;
		}
		if (fightPhase == 5) {
			leftKey = -1;
		}
		boolean outsidePlay = true;
		if (fightPhase == 3) {
			outsidePlay = false;
		}
		int softKey = readSoftKeysOrSelect(leftKey, rightKey, outsidePlay);
		switch (fightPhase) {
			case 0:
				if (isKeyPressed(Integer.MAX_VALUE)) {
					fightTimer = 450;
				}
				break;
			case 2:
				if (softKey == 1) {
					markHintShown(6);
					setFightPhase(0);
				}
				break;
			case 3:
				if (softKey == 1) {
					setFightPhase(8);
					break;
				}
				if (softKey == 3) {
					changeState(5, 1, -1);
					break;
				}
				if (isKeyPressed(8)) {
					if (playerAction == 0) {
						// Pressing left while the opponent winds up makes it attack at once, with
						// both timers restarted.
						if (opponentAction == 1) {
							opponentAction = 2;
							panels[opponentIndex].setAnimation(11);
							opponentActionTime = 0;
							playerActionTime = 0;
						} else if (opponentAction == 2) {
							// Against an attack already under way, the press counts only within
							// its first 600. It then jumps both timers to 1200, so the exchange
							// resolves on the next tick.
							if (opponentActionTime >= 600) {
								break;
							}
							opponentActionTime = 1200;
							playerActionTime = 1200;
						} else {
							playerActionTime = 0;
						}
						idleTime = 0;
						hitSoundPending = true;
						hitPending = true;
						playerAction = 3;
						panels[0].setAnimation(12);
						fightPointer.moveTo(leftButtonX);
					}
					break;
				}
				if (isKeyPressed(16) && playerAction == 0) {
					hitSoundPending = true;
					hitPending = true;
					playerAction = 2;
					panels[0].setAnimation(11);
					fightPointer.moveTo(rightButtonX);
					playerActionTime = 0;
					idleTime = 0;
				}
				break;
			case 4:
				if (panels[0].animation.isFinished() && panels[opponentIndex].animation.isFinished()) {
					if (softKey == 1) {
						endFight();
						break;
					}
					if (softKey == 3) {
						changeState(5, 1, -1);
					}
				}
				break;
			case 5:
				if (fightTimer >= 450) {
					if (softKey == 3) {
						changeState(5, 1, -1);
						break;
					}
					if (isKeyPressed(8)) {
						fightPointer.moveTo(leftButtonX);
						setFightPhase(7);
						break;
					}
					if (isKeyPressed(16)) {
						fightPointer.moveTo(rightButtonX);
						setFightPhase(6);
					}
				}
				break;
			default:
				break;
		}
		// Worked values: 45 / 7 / 2 = 3 segments, width 113 + 6 × 7 = 155, left edge (180 − 155) /
		// 2 = 12, inner area starting at 21 with width 137.
		gaugeSegments = Math.max(0, 45) / 7 / 2;
		meterWidth = 113 + (gaugeSegments << 1) * 7;
		powerBarX = (gaugeX = (180 - meterWidth) / 2) + 9;
		powerBarWidth = meterWidth - 18;
		fightPointer.update();
		int change = 0;
		int hitActor = 0;
		switch (fightPhase) {
			case 0:
				if (fightTimer >= 450) {
					fightTimer = 450;
					setFightPhase(3);
					return;
				}
				layoutFightPanel(fightTimer);
				layoutFightButtons(fightTimer);
				return;
			case 3:
				// An action lasts 2000; after that the player returns to action 0 and can press
				// again.
				if (playerAction != 0 && playerActionTime > 2000) {
					playerAction = 0;
				}
				// Resolve the exchange once an attack has landed
				if (hitPending) {
					// An attack lands once its timer passes 1200. The changes are 16.16 shares of
					// the balance: 8192 is one eighth, 3120 is under 5 %, and 655 is about 1 %
					// when two attacks meet. hitPending limits this to one change per attack.
					if (playerActionTime > 1200 && playerAction == 2) {
						if (opponentAction != 0 && opponentAction != 1) {
							if (opponentAction == 3) {
								hitActor = 0;
								change = -3120;
								new StringBuffer().append(" --> Player knocked back, change: ").append(-3120).toString();
							} else if (opponentAction == 2) {
								panels[opponentIndex].setAnimation(17);
								panels[0].setAnimation(17);
								change = 655;
							}
						} else {
							hitActor = opponentIndex;
							change = 8192;
							new StringBuffer().append(" --> Opponent got hit, change: ").append(8192).toString();
						}
					} else if (opponentActionTime > 1200 && opponentAction == 2) {
						if (playerAction == 0) {
							hitActor = 0;
							change = -8192;
							new StringBuffer().append(" --> Player got hit, change: ").append(-8192).toString();
						} else if (playerAction == 3) {
							hitActor = opponentIndex;
							change = 3120;
							new StringBuffer().append(" --> Opponent knocked back, change: ").append(3120).toString();
						} else if (playerAction == 2) {
							panels[opponentIndex].setAnimation(17);
							panels[0].setAnimation(17);
							change = 655;
						}
					}
					if (change != 0) {
						int balance = powerBalance.getTarget() + change;
						powerBalance.moveTo(clamp(balance, 0, 65536));
						// Only hits larger than the 655 clash animate the hit actor; the clash has
						// already set both animations.
						if (Math.abs(change) > 655) {
							panels[hitActor].setAnimation(17);
						}
						hitPending = false;
					}
				}
				if (hitSoundPending && (playerAction == 2 && playerActionTime > 1200 || opponentAction == 2 && opponentActionTime > 1200)) {
					playSoundLoaded(22, 1);
					hitSoundPending = false;
				}
				// Opponent decisions
				if (playerAction != 2) {
					// An opponent in action 2 or 3 returns to idle after 2000 and then waits 1000
					// before deciding again.
					if (opponentAction != 2 && opponentAction != 3 || opponentActionTime <= 2000) {
						// A roll below attackChance makes the opponent wind up; a roll from there
						// up to 60 gives action 3; anything higher keeps it idle. It decides at
						// most once per 1000, and always winds up once the player has been idle
						// past idleLimit.
						int roll = nextRandomHigh() % 100;
						int attackChance = 30;
						switch (opponentAction) {
							case 0:
								if (fightTimer > nextDecisionTime) {
									nextDecisionTime = fightTimer + 1000;
									if (idleTime > idleLimit) {
										attackChance = 100;
									}
									if (roll < attackChance) {
										nextDecisionTime = fightTimer + 1000;
										opponentAction = 1;
										opponentWindingUp = true;
										opponentRecovering = false;
										break;
									}
									if (roll < 60) {
										opponentAction = 3;
										opponentActionTime = 0;
										panels[opponentIndex].setAnimation(12);
									}
								}
								break;
							case 1:
								// The wind-up lasts until nextDecisionTime, 1000 after it began.
								if (fightTimer > nextDecisionTime) {
									opponentActionTime = 0;
									opponentWindingUp = false;
									opponentRecovering = false;
									hitSoundPending = true;
									hitPending = true;
									opponentAction = 2;
									panels[opponentIndex].setAnimation(11);
								}
								break;
							default:
								break;
						}
					} else {
						opponentActionTime = 0;
						opponentWindingUp = false;
						opponentRecovering = true;
						opponentAction = 0;
						nextDecisionTime = fightTimer + 1000;
					}
				}
				layoutFightPanel(450);
				layoutFightButtons(450);
				powerBalance.update();
				// Win and loss are only judged while the player is in action 0.
				if (playerAction == 0) {
					if (powerBalance.getValue() <= 0) {
						fightResult = 2;
						setFightPhase(8);
					} else if (powerBalance.getValue() >= 65536) {
						setFightPhase(5);
					}
				}
				if (playerActionTime >= 2000) {
					fightPointer.moveTo(fightCenterX);
					return;
				}
				break;
			case 5:
				if (fightTimer >= 450) {
					// The result buttons register their touch areas only once, when they reach
					// full size.
					if (!resultButtonsShown) {
						resultButtonsShown = true;
						for (int side = 0; side < resultButtonWidth.length; side++) {
							addTouchButton(resultButtonX[side], resultBoxY[side], resultButtonWidth[side], resultBoxHeight[side], fightButtonKeys[side]);
						}
					}
					fightTimer = 450;
				}
				// The fight panel and buttons shrink while the result buttons grow over the same
				// 450.
				layoutFightButtons(450 - fightTimer);
				layoutFightPanel(450 - fightTimer);
				layoutResultButtons(fightTimer);
				if (fightTimer >= 450 && panels[opponentIndex].animation.isFinished()) {
					panels[opponentIndex].setAnimation(44);
					return;
				}
				break;
			case 6:
			case 7:
				if (fightTimer >= 450) {
					fightTimer = 450;
				}
				layoutResultButtons(450 - fightTimer);
				if (panels[0].animation.isFinished()) {
					endFight();
				}
				break;
			case 8:
				if (fightTimer >= 450) {
					fightTimer = 450;
					// A loss (fightResult 2) goes through phase 4 first; any other result ends the
					// fight directly.
					if (fightResult == 2) {
						setFightPhase(4);
					} else {
						endFight();
					}
				}
				layoutFightPanel(450 - fightTimer);
				layoutFightButtons(450 - fightTimer);
				return;
			default:
				layoutFightPanel(0);
				layoutFightButtons(0);
				layoutResultButtons(0);
				return;
		}
	}
	private static void layoutFightPanel(int progress) {
		fieldWidth = 0 + mulDiv(fightPanelFullWidth, progress << 16, 450 << 16);
		fieldHeight = 0 + mulDiv(fightPanelFullHeight, progress << 16, 450 << 16);
		fieldX = fightCenterX - (fieldWidth >> 1);
		fieldY = powerBarY - (fieldHeight >> 1);
	}
	private static void layoutFightButtons(int progress) {
		for (int side = 0; side < fightButtonWidth.length; side++) {
			fightButtonWidth[side] = 0 + mulDiv(fightButtonFullWidth, progress << 16, 450 << 16);
			fightButtonHeight[side] = 0 + mulDiv(fightButtonFullHeight, progress << 16, 450 << 16);
			fightButtonX[side] = fightButtonCenterX[side] - (fightButtonWidth[side] >> 1);
			fightButtonY[side] = fightButtonCenterY - (fightButtonHeight[side] >> 1);
		}
		leftButtonX = fightButtonCenterX[0];
		rightButtonX = fightButtonCenterX[1];
	}
	private static void layoutResultButtons(int progress) {
		for (int side = 0; side < resultButtonWidth.length; side++) {
			resultButtonWidth[side] = 0 + mulDiv(duelButtonWidthFx, progress << 16, 450 << 16);
			resultBoxHeight[side] = 0 + mulDiv(duelButtonHeightFx, progress << 16, 450 << 16);
			resultButtonX[side] = duelButtonX[side] - (resultButtonWidth[side] >> 1);
			resultBoxY[side] = duelButtonY - (resultBoxHeight[side] >> 1);
		}
	}
	private static void endFight() {
		// Only results 0 and 2 are reported; other values end the fight without a report.
		if (fightResult == 0) {
			onTrigger(1, -1, 4, 1, gameTargetId);
			playSoundLoaded(4, 1);
		} else if (fightResult == 2) {
			onTrigger(1, -1, 4, 0, gameTargetId);
			playSoundLoaded(5, 1);
		}
		panels[opponentIndex].setAnimation(0);
		panels[0].setAnimation(0);
		setMode((byte) 0);
		resetFight(false);
		clearKeys();
		restoreCameraFocus(false);
	}
	private static void drawFightButtons() {
		for (int side = 0; side < fightButtonWidth.length; side++) {
			drawBox(fightButtonX[side], fightButtonY[side], fightButtonWidth[side], fightButtonHeight[side], 0);
		}
	}

    /**
     * Initialise targets and per-level state.
     */
    private static void prepareTargets(boolean reset)
    {
        // targetPos and targetLive are sized by maxTargets but filled up to targetCount, so targetCount must
        // not exceed maxTargets.
        targetPos = new int[maxTargets];
        targetLive = new boolean[maxTargets];
        // With levelCount 0 or below this reads entry 0, never a negative index.
        targetCount = levelTargetCounts[Math.max(0, levelCount - 1)];

        // Target positions use a 65536-wide scale that drawShootingTargets maps onto the 108-wide row.
        // Only the first targetCount flags are set; the rest stay false and are never drawn.
        for (int target = 0; target < targetCount; target++)
        {
            targetLive[target] = true;
            int tries = 0;
            boolean valid;
            int value;

            do
            {
                valid = true;
                value = clamp(nextRandomLow(), 5242, 60293);

                for (int other = 0; other < target; other++)
                {
                    // Targets must be at least 1.1 board widths apart. With targetWidth 10000 the
                    // gap is 11000.
                    if (Math.abs(targetPos[other] - value) < targetWidth * 11 / 10)
                    {
                        valid = false;
                    }
                }

                // Too many attempts: spread the targets evenly instead
                if (++tries > 1000)
                {
                    // This fallback overwrites every slot and leaves valid false, so targetPos[target]
                    // is not assigned below. Later targets start a fresh search with tries at 0
                    // and may replace these spread values. With targetCount 3 the slots get 16384,
                    // 32768 and 49152.
                    for (int idx = 0; idx < targetCount; idx++)
                    {
                        targetPos[idx] = (idx + 1) * (65536 / (targetCount + 1));
                    }

                    break;
                }
            }
            while (!valid);

            if (valid)
            {
                targetPos[target] = value;
            }
        }

        if (reset)
        {
            sweepTime = 0;
            galleryMarkerX = galleryBoardX;
            shotActive = false;
            savedSweepTime = 0;
            galleryTime = 0;
            galleryWon = false;
        }
    }
    /**
     * Reset the board screen state; leaves the current state first unless fromExit is set.
     */
    private static void resetShooting(boolean fromExit)
    {
        // A reset skips endMiniGame, so it can run when no state was entered.
        if (!fromExit)
        {
            endMiniGame(false);
        }

        galleryTime = 0;
        mainBoxX = 0;
        mainBoxY = 0;
        mainBoxWidth = 0;
        mainBoxHeight = 0;
        shotActive = false;
        sweepTime = 0;
        savedSweepTime = 0;
        sweepDirection = 1;
        // Clearing galleryTime here and in setShootingPhase means a score never carries into the next
        // entry.
        releaseRange(3453, 12);
    }
    /**
     * Transition the board screen into a specific state.
     *
     * @param state target state
     */
    private static void setShootingPhase(int state)
    {
        // Each transition clears galleryTime before the state-specific work.
        galleryState = state;
        galleryTime = 0;

        switch (galleryState)
        {
            case 1:
                // State 1 is skipped straight to state 0 when its flag is already set. The flag
                // checked depends on galleryQuestMode: 24 if set, 7 if not. The return stops this call
                // from going on after the nested one.
                if (galleryQuestMode)
                {
                    if (isHintShown(24))
                    {
                        setShootingPhase(0);
                        return;
                    }
                }
                else
                {
                    if (isHintShown(7))
                    {
                        setShootingPhase(0);
                        return;
                    }
                }

                break;

            case 2:
                addTouchButton(buttonBoxX, buttonBoxY, buttonBoxWidth, buttonBoxHeight, 1);
                panels[0].setAnimation(14);
                screenPhase = 0;
                galleryMarkerSprite = 3458;
                break;

            case 3:
                playVibration(4);
                screenPhase = 0;
                galleryMarkerSprite = 3458;
                playSoundLoaded(4, 1);
                panels[0].setAnimation(19);
                break;

            case 5:
                screenPhase = 2;
                galleryMarkerSprite = 3458;
                missCount = 3;
                break;
        }
    }
    /**
     * Show the board result and close the screen.
     */
    private static void endShooting()
    {
        // galleryWon picks the success or failure result, animation and sound.
        if (galleryWon)
        {
            panels[0].setAnimation(19);
            onTrigger(1, -1, 0, 1, gameTargetId);
            playSoundLoaded(4, 1);
        }
        else
        {
            panels[0].setAnimation(38);
            onTrigger(1, -1, 0, 0, gameTargetId);
            playSoundLoaded(5, 1);
        }

        // Teardown order is fixed: leave and reset the board, return to state 0, drop pending
        // input, then restore the saved state.
        resetShooting(false);
        setMode((byte)0x00);
        clearKeys();
        restoreCameraFocus(false);
    }
    /**
     * Draw the board screen.
     */
    private static void drawShootingTargets()
    {
        switch (screenPhase)
        {
            case 0:
                drawImageAt(3460, galleryBoardX, galleryBoardY);
                drawImageAt(3461, galleryBoardX, galleryBoardY);
                int size = targetWidth;
                int rowWidthPx = 108;
                // Target width in row pixels, scaled the same way as each target's x offset below
                // so the clip matches the drawn column.
                int targetW = fixedMul(size, rowWidthPx << 16) >> 16;

                for (int idx = 0; idx < targetCount; idx++)
                {
                    if (targetLive[idx])
                    {
                        // targetPos holds the target centre, so half a board width is subtracted to
                        // get its left edge.
                        int x = targetPos[idx] - (targetWidth >> 1);
                        int rowY2 = 108;
                        int offsetX;
                        int drawX;
                        // Each live target repaints the board image clipped to its own column,
                        // over the full 320-pixel height. resetClip must follow so the next target
                        // and later drawing are not clipped.
                        setClipRect(drawX = (offsetX = fixedMul(x, rowY2 << 16) >> 16) + galleryBoardX, 0,
                                targetW, 320);

                        int targetImage = 3462;

                        if (boardFlipped)
                        {
                            targetImage = 3463;
                        }

                        drawImageAt(targetImage, galleryBoardX, galleryBoardY);
                        resetClip();
                    }
                }

                break;

            // Phase 2 draws a fixed overlay and no targets.
            case 2:
                drawImageAt(3460, galleryBoardX, galleryBoardY);
                drawImageAt(3464, galleryBoardX, galleryBoardY);

                break;
        }
    }
    /**
     * Reset the gauge screen and release its sprites.
     */
    private static void resetStage(boolean fromExit)
    {
        // A reset skips endMiniGame, as in resetShooting.
        if (!fromExit)
        {
            endMiniGame(false);
        }

        stageBoxX = 0;
        stageBoxY = 0;
        stageBoxWidth = 0;
        stageBoxHeight = 0;
        phaseTime = 0;
        releaseRange(3469, 7);
        // Both entities must be non-null here. They are released and nulled, so they must be
        // created again before this screen is used.
        stageWinEffect.stop();
        stageWinEffect = null;
        stageFailEffect.stop();
        stageFailEffect = null;
    }
    /**
     * Transition the gauge screen into a specific state.
     *
     * @param state target stage state
     */
    private static void setStageState(int state)
    {
        stageState = state;
        phaseTime = 0;

        switch (stageState)
        {
            // State 1 is skipped to state 0 when its flag is set: 25 with stageQuestMode, 8 without.
            case 1:
                if (stageQuestMode)
                {
                    if (isHintShown(25))
                    {
                        setStageState(0);
                        return;
                    }
                }
                else
                {
                    if (isHintShown(8))
                    {
                        setStageState(0);
                        return;
                    }
                }

                break;
            case 2:
                // Entering play queues one event per item box, sized from STAGE_BUTTON_KEYS.
                for (int index = 0; index < 3; index++)
                {
                    addTouchButton(stageButtonX[index], stageButtonY[index], stageButtonWidth[index], stageButtonHeight[index],
                            STAGE_BUTTON_KEYS[index]);
                }

                break;
            case 3:
                playVibration(4);
                panels[0].setAnimation(18);
                break;
        }
    }
    /**
     * Advance the gauge screen by one frame.
     */
    private static void updateStage()
    {
        phaseTime += frameDelta;
        int leftSoftKey = 1;
        int rightSoftKey = 3;

        // These states use rightSoftKey -1, and state 5 also uses leftSoftKey -1. The rest keep 1 and 3.
        // State 2 passes false as the third argument.
        if ((stageState == 1) || (stageState == 6) || (stageState == 5) || (stageState == 4))
        {
            rightSoftKey = -1;
        }

        if (stageState == 5)
        {
            leftSoftKey = -1;
        }

        int input = readSoftKeysOrSelect(leftSoftKey, rightSoftKey, (stageState != 2));

        switch (stageState)
        {
            case 1:
                if (input == 1)
                {
                    if (stageQuestMode)
                    {
                        markHintShown(25);
                    }
                    else
                    {
                        markHintShown(8);
                    }

                    setStageState(0);
                }

                break;

            case 2:
                if (input == 1)
                {
                    if ((stageLevel > 0) && (!stageQuestMode))
                    {
                        stageWon = true;
                        setStageState(7);
                    }
                    else
                    {
                        panels[0].setAnimation(0);
                        stageWon = false;
                        setStageState(7);
                    }
                }
                else
                {
                    if (input == 3)
                    {
                        changeState(5, 1, -1);
                    }

                    if (isKeyPressed(8))
                    {
                        // pickIndex wraps through 0, 1, 2 in both directions.
                        if (--pickIndex < 0)
                        {
                            pickIndex = 2;
                        }

                        stageCursor.moveTo(stageSlotX[pickIndex]);
                    }
                    else if (isKeyPressed(16))
                    {
                        if (++pickIndex >= 3)
                        {
                            pickIndex = 0;
                        }

                        stageCursor.moveTo(stageSlotX[pickIndex]);
                    }
                    else if (isKeyPressed(33))
                    {
                        int value = gauges[pickIndex].getValue();
                        // Each press adds 0x2000 (one eighth of the 65536 scale) and is capped at
                        // GAUGE_THRESHOLDS[2].
                        gauges[pickIndex].moveTo(Math.min(GAUGE_THRESHOLDS[2], value + 0x2000));
                    }
                }

                break;

            case 4:
                if (input == 1)
                {
                    if (stageQuestMode)
                    {
                        stageWon = true;
                        finishStage();
                    }
                    else
                    {
                        markHintShown(13);
                        setStageState(2);
                    }
                }

                break;

            case 6:
                if (input == 1)
                {
                    finishStage();
                }

                break;
        }

        // The active gauge updates after input so a selection made this frame takes effect at
        // once.
        stageCursor.update();

        switch (stageState)
        {
            case 0:
                // setStageState resets phaseTime to 0, so the clamp to 450 must come after it.
                // That way this frame still draws the box at full size.
                if (phaseTime >= 450)
                {
                    setStageState(2);
                    phaseTime = 450;
                }

                // The box grows over 450 time units to 168 by 63 (0xa8, 0x3f), centred on x 90 and
                // stageBoardY. Items grow to 22 by 22 (0x16).
                stageBoxWidth = mulDiv(0x00a80000, phaseTime << 16, 450 << 16);
                stageBoxHeight = mulDiv(0x003f0000, phaseTime << 16, 450 << 16);
                stageBoxX = (90 - (stageBoxWidth >> 1));
                stageBoxY = (stageBoardY - (stageBoxHeight >> 1));

                for (int slot = 0; slot < 3; slot++)
                {
                    stageButtonWidth[slot] = mulDiv(0x00160000, phaseTime << 16, 450 << 16);
                    stageButtonHeight[slot] = mulDiv(0x00160000, phaseTime << 16, 450 << 16);
                    stageButtonX[slot] = (stageColumnX[slot] - (stageButtonWidth[slot] >> 1));
                    stageButtonY[slot] = (stageButtonCenterY - (stageButtonHeight[slot] >> 1));
                }

                break;

            case 2:

                for (int slot = 0; slot < 3; slot++)
                {
                    gauges[slot].update();
                    int value = gauges[slot].getValue();

                    // The chance of a drain per gauge per frame is set by DRAIN_CHANCES[stageLevel].
                    // The drain (r << 13) / 65536 is r / 8 for non-negative r, and the value is
                    // floored at 0.
                    if (nextRandomHigh() < DRAIN_CHANCES[stageLevel])
                    {
                        int nv = value - ((nextRandomLow() << 0x000d) / 65536);
                        gauges[slot].moveTo(Math.max(0, nv));
                    }
                }

                // When the countdown runs out, any gauge below GAUGE_THRESHOLDS[0] fails the round.
                // Otherwise stageLevel advances, capped at the last STAGE_SCORES index. If none is below
                // GAUGE_THRESHOLDS[1], the player scores STAGE_SCORES for the new slot.
                if ((stageTimeLeft -= frameDelta) <= 0)
                {
                    int low = 0;
                    int mid = 0;

                    for (int slot = 0; slot < 3; slot++)
                    {
                        // The else-if means a gauge below GAUGE_THRESHOLDS[0] sets only low, never mid.
                        if (gauges[slot].getValue() < GAUGE_THRESHOLDS[0])
                        {
                            low = 1;
                        }
                        else if (gauges[slot].getValue() < GAUGE_THRESHOLDS[1])
                        {
                            mid = 1;
                        }
                    }

                    if (low != 0)
                    {
                        setStageState(5);
                    }
                    else
                    {
                        stageLevel = Math.min((STAGE_SCORES.length - 1), stageLevel + 1);

                        if (mid == 0)
                        {
                            attachEffect(gameTargetId, stageWinEffect);

                            // Slot 3 ends the round and plays its own sound below, so the per-step
                            // sound is skipped there.
                            if (stageLevel != 3)
                            {
                                playSoundLoaded(21, 1);
                            }

                            addScore(STAGE_SCORES[stageLevel]);
                        }
                        else if (stageLevel != 3)
                        {
                            playSoundLoaded(24, 1);
                        }

                        // The next countdown length comes from the new slot. drawStage divides by
                        // this same value for the timer bar.
                        stageTimeLeft = STAGE_TIMES[stageLevel];

                        if (stageLevel == 3)
                        {
                            if (stageQuestMode)
                            {
                                stageWon = true;
                                setStageState(7);
                                playSoundLoaded(4, 1);
                            }
                            else
                            {
                                // If flag 13 is already set, the screen stays in state 2 at slot
                                // 3. Each later countdown then replays sound 21.
                                if (!isHintShown(13))
                                {
                                    setStageState(3);
                                    playSoundLoaded(4, 1);
                                }
                                else
                                {
                                    playSoundLoaded(21, 1);
                                }
                            }
                        }
                    }
                }

                // The panel goes back to animation 3 once its current animation finishes.
                if (panels[0].animation.isFinished())
                {
                    panels[0].setAnimation(3);
                }

                break;

            case 3:
                if (panels[0].animation.isFinished())
                {
                    setStageState(4);

                    return;
                }

                break;

            case 5:
                // Failure shows its result once, guarded by stageFailShown, after 450 units. It then
                // restarts phaseTime and moves to state 6 after a further 1500.
                if ((!stageFailShown) && (phaseTime > 450))
                {
                    panels[0].setAnimation(38);
                    onTrigger(1, -1, 2, 0, gameTargetId);
                    playSoundLoaded(5, 1);
                    attachEffect(gameTargetId, stageFailEffect);
                    stageFailShown = true;
                    phaseTime = 0;

                    return;
                }
                else if (phaseTime > 1500)
                {
                    setStageState(6);

                    return;
                }

                break;

            case 7:

                if (phaseTime > 450)
                {
                    if (stageQuestMode && stageWon)
                    {
                        setStageState(3);
                    }
                    else
                    {
                        finishStage();
                    }

                    return;
                }
                else
                {
                    // This closing animation mirrors state 0, shrinking from 168 by 63 and 22 by
                    // 22 down to zero.
                    stageBoxWidth = (168 - mulDiv(0x00a80000, phaseTime << 16, 450 << 16));
                    stageBoxHeight = (63 - mulDiv(0x003f0000, phaseTime << 16, 450 << 16));
                    stageBoxX = (90 - (stageBoxWidth >> 1));
                    stageBoxY = (stageBoardY - (stageBoxHeight >> 1));

                    for (int slot = 0; slot < 3; slot++)
                    {
                        stageButtonWidth[slot] = (22 - mulDiv(0x00160000, phaseTime << 16, 450 << 16));
                        stageButtonHeight[slot] = (22 - mulDiv(0x00160000, phaseTime << 16, 450 << 16));
                        stageButtonX[slot] = (stageColumnX[slot] - (stageButtonWidth[slot] >> 1));
                        stageButtonY[slot] = (stageButtonCenterY - (stageButtonHeight[slot] >> 1));
                    }
                }

                return;
        }
    }
    /**
     * Finalize the stage results.
     */
    private static void finishStage()
    {
        // stageWon picks the success or failure result, and which entity gameTargetId is attached to.
        if (stageWon)
        {
            panels[0].setAnimation(18);
            onTrigger(1, -1, 2, 1, gameTargetId);
            playSoundLoaded(4, 1);
            attachEffect(gameTargetId, stageWinEffect);
        }
        else
        {
            panels[0].setAnimation(38);
            onTrigger(1, -1, 2, 0, gameTargetId);
            playSoundLoaded(5, 1);
            attachEffect(gameTargetId, stageFailEffect);
        }

        // Teardown order matches endShooting: reset, state 0, clear input, restore.
        resetStage(false);
        setMode((byte)0x00);
        clearKeys();
        restoreCameraFocus(false);
    }
    /**
     * Draw the gauge screen.
     *
     * @param withItems whether to draw the gauges and labels
     */
    private static void drawStage(boolean withItems)
    {
        drawBox(stageBoxX, stageBoxY, stageBoxWidth, stageBoxHeight, 0);

        if (withItems)
        {
            int baseX = stageCellX;

            for (int slot = 0; slot < 3; slot++)
            {
                // Every column uses stageCellY as its top. Columns start at stageCellX and step by twice
                // stageCellWidth.
                int top = stageCellY;
                int value = gauges[slot].getValue();
                int y = top;
                int x = baseX;
                graphics.setColor(0x00555555);
                fillRect(x, y, stageCellWidth, cellHeight);
                // Colour is the first band whose GAUGE_THRESHOLDS threshold the value is under, otherwise
                // the last colour.
                int color = COLORS[(COLORS.length - 1)];

                for (int level = 0; level < 2; level++)
                {
                    if (value < GAUGE_THRESHOLDS[level])
                    {
                        color = COLORS[level];

                        break;
                    }
                }

                // Fill height on the 65536 scale: value 32768 with cellHeight 40 gives 20 pixels,
                // drawn up from the bottom.
                int fillH = ((value * cellHeight) / 65536);
                graphics.setColor(color);
                fillRect(x, ((y + cellHeight) - fillH), stageCellWidth, fillH);
                graphics.setColor(0);
                drawRect(x, y, stageCellWidth, cellHeight);
                drawImageAt(ICON_IDS[slot], baseX, (stageCellY + cellHeight));
                baseX += (stageCellWidth << 1);
            }

            graphics.setColor(0x00555555);
            fillRect(timerBarX, timerBarY, timerBarWidth, timerBarHeight);
            graphics.setColor(0x00b3cd);

            // The timer bar shrinks with the remaining countdown: stageTimeLeft half of
            // STAGE_TIMES[stageLevel] fills half of timerBarWidth.
            int fillW = mulDiv(timerBarWidth << 16, stageTimeLeft << 16,
                    STAGE_TIMES[stageLevel] << 16);
            fillRect(timerBarX, timerBarY, fillW, timerBarHeight);
            graphics.setColor(0);
            drawRect(timerBarX, timerBarY, timerBarWidth, timerBarHeight);
            // The active gauge's value is used as the x of the cursor label.
            drawImageAt(3472, stageCursor.getValue(), stageCursorY);
        }

        for (int slot = 0; slot < 3; slot++)
        {
            // Item boxes are drawn even without items, so the open and close animations stay
            // visible.
            drawBox(stageButtonX[slot], stageButtonY[slot], stageButtonWidth[slot], stageButtonHeight[slot], 0);

            if (withItems)
            {
                drawImageAt(STAGE_BUTTON_SPRITES[slot], stageColumnX[slot], stageButtonCenterY);
            }
        }
    }
    /**
     * Reset the dial screen; leaves the current state first unless fromExit is set.
     */
    private static void resetDial(boolean fromExit)
    {
        if (!fromExit)
        {
            endMiniGame(false);
        }

        dialBoxX = 0;
        dialBoxY = 0;
        dialBoxWidth = 0;
        dialBoxHeight = 0;
        screenTime = 0;
        // 29 is the left end of the 122-pixel dial bar drawn in drawDialBar. Its centre is at 90.
        dialMarkerX = 29;
        releaseRange(3465, 4);
    }
    /**
     * Transition the dial screen into a state.
     *
     * @param state target dial state
     */
    private static void setDialState(int state)
    {
        dialState = state;
        screenTime = 0;

        switch (state)
        {
            case 2:
                // State 2 goes straight to state 3 when flag 9 is already set.
                if (isHintShown(9))
                {
                    setDialState(3);
                }

                return;

            case 3:
                panels[0].setAnimation(51);
                return;

            case 4:
                panels[0].setAnimation(50);
                return;

            case 6:
                playVibration(4);
                dialSweepBack = false;
                dialSweepTime = 0;
                return;

            case 7:
                screenTime = 0;
                panels[activeSlot].setFacing(facing);
                panels[activeSlot].setAnimation(6);
                panels[0].setAnimation(7);
                break;
        }
    }
    /**
     * Advance the dial screen by one frame.
     */
    private static void updateDial()
    {
        screenTime += frameDelta;
        // dialMarkerY tracks dialCenterY every frame, so it follows any change to the dial centre.
        dialMarkerY = (dialCenterY - 5);

        switch (dialState)
        {
            case 0:
                if (screenTime >= 450)
                {
                    setDialState(4);
                    break;
                }

                // The bar grows to dialWidthFx by dialHeightFx and the knob to 26 by 26 (0x1a) over
                // 450 units.
                dialBoxWidth = mulDiv(dialWidthFx, screenTime << 16, 450 << 16);
                dialBoxHeight = mulDiv(dialHeightFx, screenTime << 16, 450 << 16);
                dialBoxX = (dialCenterX - (dialBoxWidth >> 1));
                dialBoxY = (dialCenterY - (dialBoxHeight >> 1));
                knobW = mulDiv(0x001a0000, screenTime << 16, 450 << 16);
                knobH = mulDiv(0x001a0000, screenTime << 16, 450 << 16);
                knobX = (dialCenterX - (knobW >> 1));
                knobY = (knobCenterY - (knobH >> 1));

                break;

            case 3:
                if (panels[0].animation.isFinished())
                {
                    // Facing turns two steps around its four values, so 1 becomes 3 and 3 becomes
                    // 1.
                    byte next = (byte)(((facing + 2) & 3));
                    panels[activeSlot].setFacing(next);
                    screenTime = 450;
                    dialSweepBack = false;
                    dialSweepTime = 0;
                    setDialState(0);
                }

                break;

            case 4:
                dialBoxX = (dialCenterX - (dialBoxWidth >> 1));
                dialBoxY = (dialCenterY - (dialBoxHeight >> 1));
                // The target zone narrows by 13107 per 1000 time units, about 524 per 40-unit
                // frame, and stops at 6553.
                dialZoneWidth -= ((13107 * frameDelta) / 1000);
                dialZoneWidth = Math.max(6553, dialZoneWidth);
                knobW = 26;
                knobH = 26;
                knobX = (dialCenterX - (knobW >> 1));
                knobY = (knobCenterY - (knobH >> 1));

                if (confirmed)
                {
                    int scaled;
                    // Half the zone width in bar pixels. dialZoneWidth 32768 gives 61 px, so half is 30.
                    int half = (((scaled = dialZoneWidth * 122) >> 16) / 2);

                    // The marker has to stop inside the target zone
                    if ((dialMarkerX <= (dialZoneX - half)) || (dialMarkerX >= (dialZoneX + half)))
                    {
                        adjustStats(activeSlot, -20, 0);
                        setDialState(7);

                        break;
                    }
                    else
                    {
                        addScore(dialScores[shotIndex]);
                        shotIndex = Math.min((shotIndex + 1), (dialSpeeds.length - 1));
                        panels[0].setAnimation(13);

                        // After the third hit, state 6 is entered unless flag 14 is set and
                        // dialQuestMode is false.
                        if ((shotIndex == 3) && ((!isHintShown(14)) || dialQuestMode))
                        {
                            setDialState(6);
                        }

                        // The re-check keeps a switch to state 6 from being overwritten by state
                        // 5.
                        if (dialState == 4)
                        {
                            setDialState(5);
                        }
                    }
                }

                // A confirm is judged on only one frame. It is set by the input handling below and
                // read here on the next frame.
                confirmed = false;

                if (panels[0].animation.action == 50)
                {
                    if (dialSweepBack)
                    {
                        dialSweepTime -= frameDelta;
                    }
                    else
                    {
                        dialSweepTime += frameDelta;
                    }

                    // dialSpeeds[shotIndex] must be at least 16, or the shift gives 0 and this
                    // divides by zero. A higher rate shortens the sweep.
                    int limit = ((dialPeriodBase << 0x000c) / (dialSpeeds[shotIndex] >> 4));

                    // dialSweepTime bounces between 0 and limit, reversing direction and clamping at each
                    // end.
                    if ((dialSweepTime < 0) || (dialSweepTime > limit))
                    {
                        dialSweepBack = !dialSweepBack;
                        dialSweepTime = Math.max(0, Math.min(dialSweepTime, limit));
                    }

                    power = fixedDiv(dialSweepTime << 16, (limit << 16));
                    // Marker position on the bar: dialSweepTime at half of limit gives power 32768 and
                    // dialMarkerX 29 + 61 = 90.
                    dialMarkerX = (29 + ((fixedMul(122 << 16, power)) >> 16));
                }

                break;

            case 5:
                if (panels[0].animation.isFinished())
                {
                    dialZoneWidth = dialZoneWidths[shotIndex];
                    int scaled;
                    // dialZoneX is chosen so the whole zone fits on the bar. With dialZoneWidth 32768 and
                    // dialCenterX 90, half is 30 and dialZoneX falls in [59, 121). If that range is
                    // empty, dialZoneX keeps its old value.
                    int half = ((scaled = dialZoneWidth * 61) >> 16);
                    int min = ((dialCenterX - 61) + half);
                    int max;

                    if ((max = ((dialCenterX + 61) - half)) > min)
                    {
                        dialZoneX = (min + (nextRandomLow() % (max - min)));
                    }

                    setDialState(4);
                }

                break;

            case 9:
                if (screenTime > 450)
                {
                    // State 6 is entered on exit only when dialQuestMode and dialWon are both set.
                    // Otherwise the dial finishes.
                    if (dialQuestMode && dialWon)
                    {
                        setDialState(6);
                    }
                    else
                    {
                        finishDial();
                    }

                    break;
                }
                else
                {
                    int time = screenTime << 16;
                    // This closing animation shrinks the bar from dialWidth by dialHeight and the knob
                    // from 26 down to zero.
                    dialBoxWidth = (dialWidth - mulDiv(dialWidthFx, time, 450 << 16));
                    int time2 = screenTime << 16;
                    dialBoxHeight = (dialHeight - mulDiv(dialHeightFx, time2, 450 << 16));
                    dialBoxX = (dialCenterX - (dialBoxWidth >> 1));
                    dialBoxY = (dialCenterY - (dialBoxHeight >> 1));

                    int time3 = screenTime << 16;
                    knobW = (26 - mulDiv(0x001a0000, time3, 450 << 16));
                    int time4 = screenTime << 16;
                    knobH = (26 - mulDiv(0x001a0000, time4, 450 << 16));
                    knobX = (dialCenterX - (knobW >> 1));
                    knobY = (knobCenterY - (knobH >> 1));

                    break;
                }
        }

        int leftSoftKey = 1;
        int rightSoftKey = 3;

        // The input settings depend on the state reached after the update above. State 4 passes
        // false as the third argument.
        if ((dialState == 7) || (dialState == 2) || (dialState == 8) || (dialState == 6) || (dialState == 3))
        {
            rightSoftKey = -1;
        }

        if ((dialState == 3) || (dialState == 7 && !panels[0].animation.isFinished()))
        {
            leftSoftKey = -1;
        }

        int input = readSoftKeysOrSelect(leftSoftKey, rightSoftKey, (dialState != 4));

        switch (dialState)
        {
            case 0:
                // Any key bit skips the opening. Setting screenTime to 450 completes it on the
                // next frame.
                if (isKeyPressed(2147483647))
                {
                    screenTime = 450;
                }

                break;

            case 2:
                if (input == 1)
                {
                    markHintShown(9);
                    setDialState(3);
                }

                break;

            case 4:
                if (input == 1)
                {
                    // Leaving with at least one hit and not dialQuestMode counts as a bonus exit.
                    if ((shotIndex > 0) && (!dialQuestMode))
                    {
                        dialWon = true;
                    }
                    else
                    {
                        dialWon = false;
                    }

                    setDialState(9);
                }
                else if (input == 3)
                {
                    changeState(5, 1, -1);
                }

                // A confirm resets dialSweepTime and returns at once. The hit test runs at the top of
                // state 4 on the next frame.
                if (isKeyPressed(1) && (!confirmed))
                {
                    confirmed = true;
                    dialSweepTime = 0;

                    return;
                }

                break;

            case 6:
                if (input == 1)
                {
                    // When dialQuestMode is set, confirming here finishes the dial as a success. Otherwise
                    // the dial returns to state 4 for another shot.
                    if (dialQuestMode)
                    {
                        dialWon = true;
                        finishDial();

                        return;
                    }

                    markHintShown(14);
                    setDialState(4);
                }

                break;

            case 7:
                // The failure animation must finish before input can close the screen.
                if (panels[0].animation.isFinished() && (input == 1))
                {
                    finishDial();

                    return;
                }

                break;
            case 8:

                if (input == 1)
                {
                    setDialState(9);

                    return;
                }

                break;
        }
    }
    /**
     * Finalize the dial results.
     */
    private static void finishDial()
    {
        // dialWon picks the success or failure result and sound.
        if (dialWon)
        {
            panels[0].setAnimation(18);
            onTrigger(1, -1, 1, 1, gameTargetId);
            playSoundLoaded(4, 1);
        }
        else
        {
            panels[0].setAnimation(38);
            onTrigger(1, -1, 1, 0, gameTargetId);
            playSoundLoaded(5, 1);
        }

        resetDial(false);
        setMode((byte)0x00);
        clearKeys();
        restoreCameraFocus(false);
    }
    /**
     * Draw the dial bar and prompt.
     */
    private static void drawDialBar()
    {
        int centerY = dialCenterY;
        // Zone width drawn to match the hit test: dialZoneWidth 65536 fills all 122 pixels.
        int w = ((122 * dialZoneWidth) / 65536);
        graphics.setColor(0x00008800);
        fillRect(29, (centerY - 4), 122, 8);
        graphics.setColor(0x0000ff00);
        fillRect((dialZoneX - (w / 2)), (centerY - 4), w, 8);
        drawImageAt(3465, 90, centerY);
    }

	/**
	 * Rebuilds the three-entry queue and sets the fields of the chosen screen before switching to
	 * state 2. An unknown screen only gets the common steps.
	 */
	public static void startMiniGame(int screen, int targetExternalId, int index)
	{
		activeMinigame = screen;
		gameTargetId = (short) targetExternalId;

		touchButtonX = new int[3];
		touchButtonY = new int[3];
		touchButtonWidth = new int[3];
		touchButtonHeight = new int[3];
		touchButtonKeys = new int[3];
		touchButtonCount = 0;

		int scrollY = -1;

		// an event of type 1 pointing at this screen marks it as already seen
		boolean ruleForScreen = false;
		// Runs only when both stage and level are set. visited, ruleTypes and paths are indexed
		// in parallel.
		if (currentRoute != -1 && currentStep != -1)
		{
			int length = ruleActive[currentRoute][currentStep].length;
			for (int ruleIdx = 0; ruleIdx < length; ruleIdx++)
			{
				if (ruleActive[currentRoute][currentStep][ruleIdx] && ruleTypes[currentRoute][currentStep][ruleIdx] == 1
						&& ruleParams[currentRoute][currentStep][ruleIdx][0] == screen)
				{
					ruleForScreen = true;
					break;
				}
			}
		}

		switch (screen)
		{
			case 0:
			{
				loadRange(3453, 12);
				setShootingPhase(1);

				galleryQuestMode = ruleForScreen;
				maxTargets = levelTargetCounts[levelTargetCounts.length - 1];
				targetCount = 0;
				missCount = 0;
				levelCount = 0;
				buttonBoxCenterY = 318 - (frameOuterHeight(22, 0) >> 1);
				galleryBoardY = mainBoxCenterY = 314 - frameOuterHeight(22, 0) - (frameOuterHeight(37, 0) >> 1);

				missX = new int[3];
				galleryBoardX = 54;
				galleryMarkerY = mainBoxCenterY - 5;
				prepareTargets(true);
				scrollY = mainBoxCenterY - 18;
			}
			break;
			case 1:
			{
				loadRange(3465, 4);
				setDialState(2);

				dialMarkerY = dialCenterY - 5;
				dialZoneWidth = dialZoneWidths[0];
				dialZoneX = dialCenterX;
				dialQuestMode = ruleForScreen;
				shotIndex = 0;

				// Raises dialHeight to at least 16 and keeps its 16.16 copy in step.
				dialHeightFx = (dialHeight = Math.max(16, dialHeight)) << 16;

				// index is counted from baseIndex, and the difference must land inside entities.
				activeSlot = (byte) (index - baseIndex);
				facing = panels[activeSlot].facing;

				dialSweepTime = 0;
				screenTime = 0;
				confirmed = false;
				dialWon = false;

				knobCenterY = 318 - (frameOuterHeight(26, 0) >> 1);
				dialCenterY = 314 - frameOuterHeight(26, 0) - (frameOuterHeight(dialHeight, 0) >> 1);

				scrollY = dialCenterY - 60;
			}
			break;
			case 2:
			{
				stageQuestMode = ruleForScreen;
				loadRange(3469, 7);
				stageFailShown = false;

				stageButtonX = new int[3];
				stageButtonY = new int[3];
				stageButtonWidth = new int[3];
				stageButtonHeight = new int[3];
				stageColumnX = new int[3];
				stageButtonCenterY = 316 - (frameOuterHeight(22, 0) >> 1);

				stageColumnX[1] = 90;
				stageColumnX[0] = stageColumnX[1] - computeIconOffset(22, 0) - 6;
				stageColumnX[2] = stageColumnX[1] + computeIconOffset(22, 0) + 6;

				stageBoardY = stageButtonCenterY - (frameOuterHeight(22, 0) >> 1) - 2 - (frameOuterHeight(63, 0) >> 1);

				stageCellWidth = 24;
				cellHeight = 31;
				stageCellX = 6 + stageCellWidth;
				stageCellY = stageBoardY - 31 + 6;

				timerBarWidth = 151;
				timerBarHeight = 12;
				timerBarX = 90 - (timerBarWidth >> 1);
				timerBarY = stageBoardY - 31 + 44;

				stageSlotX = new int[3];
				// Cells sit at 0, 2 and 4 cell widths past stageCellX, plus half a cell. With
				// width 24 that gives 42, 90 and 138, symmetric around 90.
				stageSlotX[0] = stageCellX + 0 + (stageCellWidth >> 1);
				stageSlotX[1] = stageCellX + (stageCellWidth << 1) + (stageCellWidth >> 1);
				stageSlotX[2] = stageCellX + (stageCellWidth << 2) + (stageCellWidth >> 1);

				// The 256 possible values split over 3 slots: slot 0 gets 86 of them, slots 1 and
				// 2 get 85 each.
				pickIndex = nextRandomHigh() % 3;
				stageCursor = new Gauge(stageSlotX[pickIndex], 6);
				stageCursorY = stageCellY;

				gauges = new Gauge[3];
				int minRand = GAUGE_THRESHOLDS[1];
				for (int marker = 0; marker < 3; marker++)
				{
					int rnd;
					// Redraws until the value reaches GAUGE_THRESHOLDS[1], so markers start within
					// [GAUGE_THRESHOLDS[1], 65535]. A bound above 65535 would never end.
					while ((rnd = nextRandomLow()) < minRand)
					{
					}
					gauges[marker] = new Gauge(GAUGE_THRESHOLDS[2], 6);
					gauges[marker].moveTo(rnd);
				}

				stageLevel = 0;
				stageTimeLeft = STAGE_TIMES[stageLevel];
				stageWon = false;

				stageWinEffect = ImageSet.create((short) 29101);
				stageWinEffect.start();
				stageFailEffect = ImageSet.create((short) 13430);
				stageFailEffect.start();

				setStageState(1);

				scrollY = stageBoardY - 31;
			}
			break;
			case 3:
			{
				loadRange(3476, 22);
				playedForQuest = ruleForScreen;

				balanceMomentum = 0;
				balanceLevel = 0;
				stepsLeft = 0;
				panelWidth = 0;
				balancePanelHeight = 0;
				livesLeft = 3;
				timeLimit = 0;

				balanceBar = new Gauge(balanceMomentum, 5);
				balancePointer = new Gauge(32768, 5);
				leftCursorX = new Gauge(panelCenterX - 22, 6);
				leftCursorY = new Gauge(cursorRestY, 6);
				rightCursorX = new Gauge(panelCenterX + 22, 6);
				rightCursorY = new Gauge(cursorRestY, 6);
				bounceOffset = new Gauge(0, 6);
				resetBalance();

				balancePhaseTime = 0;
				balancePhase = 0;

				// tallest of the scene's text lines
				short maxTextHeight = 0;
				for (int n = 0; n < leftMarkerSprites.length; n++)
				{
					if (imageHeights[leftMarkerSprites[n]] > maxTextHeight)
					{
						maxTextHeight = imageHeights[leftMarkerSprites[n]];
					}
				}
				// 31 + 16 + 16 + 15 adds 78 to the tallest line. imageHeights must cover ids up to
				// 3479.
				scenePanelHeight = maxTextHeight + 31 + 16 + 16 + 15;
				panelFullHeight = scenePanelHeight << 16;

				buttonWidth = new int[2];
				buttonHeight = new int[2];
				buttonX = new int[2];
				buttonY = new int[2];

				scenePanelY = 320 - (frameOuterHeight(scenePanelHeight, 0) >> 1) - frameOuterHeight(21, 0) - 6;
				balanceButtonCenterX = new int[2];
				// The buttons leave a 12 pixel gap centred on 90.
				balanceButtonCenterX[0] = 84 - frameOuterHeight(21, 0) / 2;
				balanceButtonCenterX[1] = 96 + frameOuterHeight(21, 0) / 2;
				balanceButtonCenterY = 317 - frameOuterHeight(21, 0) / 2;
				sceneEdgeX = 320 - frameTopHeight(0) - 6;

				cursorRestY = scenePanelY + scenePanelHeight / 2 - 16 - 16 - 9;
				effectY = cursorRestY - 31;

				feedbackAnims = new ImageSet[2];
				for (int anim = 0; anim < 2; anim++)
				{
					feedbackAnims[anim] = ImageSet.create(sceneAnimIds[anim]);
					feedbackAnims[anim].start();
				}
				showFeedback(-1);
				setBalancePhase(2);
				scrollY = -1;
			}
			break;
			case 4:
			{
				loadRange(3498, 20);

				showPersonInfo(-1);
				setFightPhase(2);

				powerBalance = new Gauge(32768, 7);
				fightPointer = new Gauge(90, 5);
				playerActionTime = 0;
				opponentActionTime = 0;
				opponentWindingUp = false;
				opponentRecovering = true;
				nextDecisionTime = fightTimer + 1000;
				fightResult = 1;
				powerBalance.moveTo(32768);

				opponentIndex = toExternalIndex(index);
				playerAction = 0;
				panels[0].setAnimation(16);

				opponentAction = 0;
				panels[opponentIndex].setAnimation(16);

				// The constants resolve to bar height 32, mark size 30 and offset 30. Below,
				// button height is 38 and width 58. Each has a 16.16 copy.
				fightPanelFullHeight = (fightPanelHeight = Math.max(18, 26) + 6) << 16;
				powerBarY = 28 + frameTopHeight(0) + 3 + (frameOuterHeight(fightPanelHeight, 0) >> 1);
				resultButtonsShown = false;

				fightButtonFullHeight = (fightButtonSize = Math.max(15, 13) << 1) << 16;
				fightButtonFullWidth = (fightButtonOffset = fightButtonSize) << 16;
				fightButtonCenterX[0] = fightCenterX - fightButtonOffset;
				fightButtonCenterX[1] = fightCenterX + fightButtonOffset;
				fightButtonCenterY = 320 - (frameOuterHeight(fightButtonSize, 0) >> 1) - 4 - 12;

				duelButtonHeightFx = (duelButtonHeight = Math.max(32, 26) + 6) << 16;
				duelButtonWidthFx = (duelButtonWidth = Math.max(52, 27) + 6) << 16;
				duelButtonY = 320 - (frameOuterHeight(duelButtonHeight, 0) >> 1) - 4 - 12;

				// Shift binds looser than minus. With width 58 this gives (122 >> 1) - 6 = 55, and
				// the next line gives 119 + 6 = 125.
				duelButtonX[0] = (180 - duelButtonWidth >> 1) - 6;
				duelButtonX[1] = (180 + duelButtonWidth >> 1) + 6;

				scrollY = -1;
			}
			break;
			default:
				break;
		}

		// -1 means the screen asks for no scroll. Otherwise the player's slot is scrolled up only
		// when it sits below scrollY, and viewShiftY takes the gap in 16.16.
		if (scrollY != -1)
		{
			cameraFocus = toInternalIndex(0);
			int slotScreenY = entitySpriteY[cameraFocus] - (cameraFocusY >> 16) + 40;
			if (slotScreenY - scrollY > 0)
			{
				viewShiftY = (slotScreenY - scrollY) << 16;
			}
		}
		else
		{
			saveCameraFocus(false);
			cameraFocus = (short) index;
		}

		inputEnabled = false;
		dialogScreenOpen = true;
		alertBarState = 1;

		setMode((byte) 2);
	}
	/**
	 * Always clears scroll, slot and queue. The screen's own reset runs only when resetScreen is true.
	 * activeMinigame is -1 afterwards.
	 */
	private static void endMiniGame(boolean resetScreen)
	{
		setInputState(true, true);

		viewShiftY = 0 << 16;
		cameraFocus = -1;
		resetPlayerFreeWill();
		dialogScreenOpen = false;

		if (resetScreen)
		{
			switch (activeMinigame)
			{
				case 0:
					resetShooting(true);
					break;
				case 1:
					resetDial(true);
					break;
				case 2:
					resetStage(true);
					break;
				case 3:
					resetScene(true);
					break;
				case 4:
					resetFight(true);
					break;
				default:
					break;
			}
		}
		activeMinigame = -1;
	}
	/**
	 * Holds at most 3 entries. Extra calls are dropped without notice. The five arrays are filled
	 * in parallel by touchButtonCount.
	 */
	private static void addTouchButton(int areaX, int areaY, int areaW, int areaH, int areaKey)
	{
		if (touchButtonCount >= 3)
		{
			return;
		}
		touchButtonX[touchButtonCount] = areaX;
		touchButtonY[touchButtonCount] = areaY;
		touchButtonWidth[touchButtonCount] = areaW;
		touchButtonHeight[touchButtonCount] = areaH;
		touchButtonKeys[touchButtonCount] = areaKey;
		touchButtonCount++;
	}
	/**
	 * Gives the same empty queue that startMiniGame builds.
	 */
	private static void clearTouchButtons()
	{
		touchButtonX = new int[3];
		touchButtonY = new int[3];
		touchButtonWidth = new int[3];
		touchButtonHeight = new int[3];
		touchButtonKeys = new int[3];
		touchButtonCount = 0;
	}
	// Applies one key of the track table at the current track time; returns false for instant keys
	private static boolean applyTrack(int offset)
	{
		// Key layout: word 0 packs target (bits 8-15), easing (bits 4-7) and property (bits 0-3).
		// Easing 15 reads only word 2; the others read start time at +1, from at +2, end time at
		// +3, to at +4.
		int target = trackData[offset] >> 8 & 0xff;
		int easing = (trackData[offset] & 0xf0) >> 4;
		int property = trackData[offset] & 0xf;
		if (easing == 15)
		{
			setTrackValue(target, property, trackData[offset + 2]);
			return false;
		}
		int elapsed = segmentPos - trackData[offset + 1];
		int duration = trackData[offset + 3] - trackData[offset + 1];
		int from = trackData[offset + 2];
		int to = trackData[offset + 4];
		// Property 3 reads its shorts as unsigned, so a value stored as -2048 runs from 63488. The
		// cast when storing turns it back into the same bit pattern.
		if (property == 3)
		{
			from &= 0xffff;
			to &= 0xffff;
		}
		int value = 0;
		// The end and start checks run before any division, so a zero duration never divides: it
		// yields to when elapsed is 0 or more, else from.
		if (elapsed >= duration)
		{
			value = to;
		}
		else if (elapsed <= 0)
		{
			value = from;
		}
		else
		{
			switch (easing)
			{
				case 0:
					// Linear: from 10, to 50, elapsed 5 of 20 gives 10 + 40 * 5 / 20 = 20.
					value = from + (to - from) * elapsed / duration;
					break;
				case 1:
				{
					int angle = elapsed * 90 / duration;
					// The tables are used with 1024 as 1.0. Here elapsed is below duration, so
					// angle stays within 0..89.
					value = from + ((to - from) * (1024 - angleCos[angle]) >> 10);
					break;
				}
				case 2:
				{
					int angle = elapsed * 90 / duration;
					value = from + ((to - from) * sinTable[angle] >> 10);
					break;
				}
				case 3:
				{
					int angle;
					// This is two half curves joined at angle 90. There sin is 1024, so both
					// halves give from plus half the distance.
					if ((angle = elapsed * 180 / duration) < 90)
					{
						value = from + ((to - from) * (sinTable[angle] / 2) >> 10);
						break;
					}
					value = from + ((to - from) * (1024 - sinTable[angle] / 2) >> 10);
					break;
				}
				case 4:
				{
					// Angle runs 90..269, so sinTable needs at least 270 entries. The factor goes
					// 0 at 90, 512 at 180 and 1024 at 270.
					int angle = 90 + elapsed * 180 / duration;
					value = from + ((to - from) * (512 - sinTable[angle] / 2) >> 10);
					break;
				}
				default:
					break;
			}
		}
		setTrackValue(target, property, (short) value);
		return true;
	}
	/**
	 * After this, applyTrack and setTrackValue would throw on the null arrays until new track data
	 * is set.
	 */
	private static void releaseTracks()
	{
		clearTrackData();
		activeSegments = null;
		trackData = null;
	}
	private static void setTrackValue(int target, int property, short value)
	{
		switch (property)
		{
			case 0:
				partSlots[target] = value;
				return;
			case 1:
				partXs[target] = value;
				return;
			case 2:
				partYs[target] = value;
				return;
			case 3:
				partScales[target] = value;
				return;
			case 4:
				// angle is kept in [0, 360)
				if (value >= 360 || value < 0)
				{
					value %= 360;
				}
				if (value < 0)
				{
					value += 360;
				}
				partAngles[target] = value;
				return;
			case 5:
				partMirrored[target] = value == 1;
				return;
			case 6:
				partVisible[target] = value == 1;
				return;
			case 7:
			{
				// moves the target by value places in the draw order
				int from = 0;
				// If target is not in partOrder, from stays 0. to must stay inside the array or
				// the store below throws.
				for (int n = 0; n < partOrder.length; n++)
				{
					if (partOrder[n] == target)
					{
						from = n;
						break;
					}
				}
				// Order [4,7,2,9] with target 7 and value 2 gives from 1, to 3 and result
				// [4,2,9,7].
				int to = from + value;
				if (value < 0)
				{
					for (int n = from; n > to; n--)
					{
						partOrder[n] = partOrder[n - 1];
					}
				}
				if (value > 0)
				{
					for (int n = from; n < to; n++)
					{
						partOrder[n] = partOrder[n + 1];
					}
				}
				partOrder[to] = (short) target;
				break;
			}
			default:
				break;
		}
	}
	private static void clearTrackData()
	{
		partPrograms = null;
		partIds = null;
		partSlots = null;
		partXs = null;
		partYs = null;
		partScales = null;
		partAngles = null;
		partOrder = null;
		partMirrored = null;
		partVisible = null;
	}
	// 16.16 fixed point helpers
	private static int toFixed(int value)
	{
		return value << 16;
	}
	/**
	 * Widening to long keeps the product from overflowing: 1.5 (98304) times 2.0 (131072) gives
	 * 196608, which is 3.0.
	 */
	public static final int fixedMul(int a, int b)
	{
		return (int) ((long) a * b >> 16);
	}
	public static final int fixedDiv(int a, int b)
	{
		// Returns Integer.MAX_VALUE for any a, even negative, when b is zero. Quotients outside
		// int range are cut by the cast.
		if (b == 0)
		{
			return Integer.MAX_VALUE;
		}
		return (int) (((long) a << 16) / b);
	}
	// 48-bit linear congruential generator
	public static final int nextRandomHigh()
	{
		// Same multiplier, addend and 48-bit mask as java.util.Random. Shifting by 40 keeps the
		// top 8 bits, 0..255. Both methods advance the one shared seed.
		return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 40);
	}
	private static int nextRandomLow()
	{
		// Shifting by 32 keeps the top 16 bits, so results are 0..65535 and never negative.
		return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 32);
	}
	/**
	 * The position stays until the next call. stateChangePending is only set here, never cleared.
	 */
	private static void setPending(int newMode, int modeArg)
	{
		nextState = newMode;
		pendingArg = modeArg;
		stateChangePending = true;
	}

    /**
     * Runs one step of the given state.
     *
     * @param state  the state id
     * @param action 0 = enter, 1 = update, 2 = exit; other values do nothing
     */
    private static void handleState(int state, int action) {
        // Negative state ids do nothing.
        if (state < 0) {
            return;
        }
        switch (state) {
            case 0:
                switch (action) {
                    case 0: {
                        // pendingArg selects the entry path. -1 loads the level from its file;
                        // other values only re-enter the running level.
                        int entryArg = pendingArg;
                        inUpdatePhase = false;
                        resetUiState();

                        int rebuild = 0;
                        int playMusic = 0;
                        int missingResources;
                        // missingResources is 1 when resource 0 had to be loaded, and it later
                        // suppresses the music start and the idleFrames reset. A full load passes
                        // 5 to loadResources; re-entry passes 0.
                        if ((missingResources = !TextRenderer.isLoaded(0) ? 1 : 0) != 0) {
                            loadResources(0, 0, entryArg == -1 ? 5 : 0, 0);
                        }
                        int transition = 0;
                        if (entryArg == -1) {
                            loadingScreenOn = true;
                            collectGarbage();
                            byte level = levelIndex;
                            collectGarbage();

                            for (int command = 0; command < 3; command++) {
                                // Each zoneTilesets row holds three id/argument pairs, with ids at
                                // even positions and arguments at odd ones.
                                tilesetFirstImages[command] = zoneTilesets[level][command << 1];
                                tilesetImageCounts[command] = zoneTilesets[level][(command << 1) + 1];
                                loadImageAt(tilesetFirstImages[command]);
                            }

                            backgroundColor = -1;
                            switch (level) {
                                case 0:
                                case 2:
                                case 6:
                                    backgroundColor = 149366;
                                    break;
                                default:
                                    break;
                            }

                            // Header: three big-endian words holding the table sizes
                            byte[] levelBytes = loadFileById(levelFileIds[level]);
                            // Each mask after a shift strips the sign extension of the byte. The
                            // low 4 bits of word 0 give the link count (0..15). Word 1 holds the
                            // static entities in its low byte and the moving ones in its high
                            // byte. Word 2 holds the parameter low and the lookup count high.
                            // Example: bytes 0x03 0x05 at offsets 2 and 3 give 5 static and 3
                            // moving entities.
                            int header0 = levelBytes[0] << 8 & 0xff00 | levelBytes[1] & 0xff;
                            int header1 = levelBytes[2] << 8 & 0xff00 | levelBytes[3] & 0xff;
                            int header2 = levelBytes[4] << 8 & 0xff00 | levelBytes[5] & 0xff;
                            short linkTotal = (short) (header0 & 0xf);
                            short staticTotal = (short) (header1 & 0xff);
                            short movingTotal = (short) (header1 >> 8 & 0xff);
                            short paramValue = (short) (header2 & 0xff);
                            short lookupTotal = (short) (header2 >> 8 & 0xff);
                            sortStart = paramValue;
                            panelCount = 0;
                            int scoreIndex = spawnPoints.length;
                            while (--scoreIndex >= 0) {
                                spawnPoints[scoreIndex] = 0;
                            }
                            spawnPointCount = 0;
                            usedSpawnPoints = 0;
                            int lookupIndex = (zonePoints = new short[lookupTotal]).length;
                            while (--lookupIndex >= 0) {
                                zonePoints[lookupIndex] = 0;
                            }
                            zonePointCount = 0;

                            // Room for the level entities plus 21 actors
                            int total = (baseIndex = staticTotal + movingTotal) + 21;
                            entityCount = total;
                            entityFlags = new short[total];
                            entityDrawFlags = new short[total];
                            xs = new int[total];
                            ys = new int[total];
                            hasEffect = new boolean[total];
                            entitySpriteX = new short[total];
                            entitySpriteY = new short[total];
                            tapBoxOffsets = new short[total];
                            tapBoxSizes = new short[total];
                            entitySizes = new short[total];
                            reservedSpots = new byte[total];
                            entityDataIndex = new short[total];
                            entityKinds = new short[total];
                            entityGroups = new short[total];
                            drawOrder = new short[total];

                            boardDirtyFlags = 3;
                            fillInts(effectOwners = new int[10], -1);
                            effectAnims = new ImageSet[10];
                            playerIdleTime = 0;
                            freeWillTimer = 0;
                            historyKeys = new int[5];
                            historyTimes = new int[5];
                            historyValues = new int[5][10];
                            actionScores = loadFileById((short) -26973);

                            short[] orientArray = entityDrawFlags;
                            int[] xArray = xs;
                            int[] yArray = ys;
                            short[] gridXArray = entitySpriteX;
                            short[] gridYArray = entitySpriteY;
                            short[] offsetArray = tapBoxOffsets;
                            short[] sizeArray = tapBoxSizes;
                            short[] widthArray = entitySizes;
                            byte[] byteArray = reservedSpots;
                            short[] colorArray = drawOrder;

                            // Defaults: orientation 80, grid -1 for a slot not yet placed, and
                            // color -1 for none.
                            for (int index = 0; index < entityCount; index++) {
                                orientArray[index] = 80;
                                yArray[index] = 0;
                                xArray[index] = 0;
                                gridYArray[index] = -1;
                                gridXArray[index] = -1;
                                sizeArray[index] = 0;
                                offsetArray[index] = 0;
                                widthArray[index] = 0;
                                byteArray[index] = 0;
                                colorArray[index] = -1;
                            }
                            loadedEntityCount = 0;
                            animatedEntityCount = 0;

                            // The 6 header bytes are followed by the row count, then the column
                            // count.
                            int pos = 6;
                            byte rows = levelBytes[pos++];
                            byte columns = levelBytes[pos++];
                            int cellTotal = columns * rows;
                            mapColumns = columns;
                            mapRows = rows;
                            // World bounds are 16.16 fixed point, with a column 16 pixels wide and
                            // a row 8 pixels high, so 20 columns give 320 << 16. The camera limits
                            // subtract the 180 by 320 view and go negative when the map is smaller
                            // than that.
                            worldMaxX = columns << 4 << 16;
                            worldMaxY = rows << 3 << 16;
                            cameraMaxX = worldMaxX - 180 * 65536;
                            cameraMaxY = worldMaxY - 320 * 65536;

                            int[] cells = levelData = new int[cellTotal];
                            for (int cell = 0; cell < cellTotal; cell++) {
                                // Each cell starts as its 16-bit big-endian low half; the runs
                                // below add the upper half.
                                cells[cell] = (levelBytes[pos] << 8 & 0xff00 | levelBytes[pos + 1] & 0xff) & 0xffff;
                                pos += 2;
                            }

                            int runBytes = levelBytes[pos] << 8 & 0xff00 | levelBytes[pos + 1] & 0xff;
                            pos += 2;
                            int runStart = pos;
                            int cell = 0;

                            // Run-length encoded high halves of the cells
                            while (cell < cellTotal) {
                                // Each run is three bytes: an unsigned count byte, then a 16-bit
                                // value OR-ed into the upper half of that many cells. The do-while
                                // writes at least one cell, so a count of 0 acts like 1. The
                                // counts must add up to exactly cellTotal, or the write runs past
                                // the array.
                                int runLength = levelBytes[pos] & 0xff;
                                // Example: bytes 0x04 0x00 0x12 OR 0x00120000 into four cells.
                                int high = (levelBytes[pos + 1] << 8 & 0xff00 | levelBytes[pos + 2] & 0xff) << 16 & ~0xffff;

                                do {
                                    cells[cell++] |= high;
                                } while (--runLength > 0);

                                pos += 3;
                            }

                            // The section is skipped by its declared byte length, not by where the
                            // run loop stopped, so runBytes must match the run data.
                            int offset = runBytes + runStart;

                            byte tileColumns = levelBytes[offset++];
                            byte tileRows = levelBytes[offset++];
                            byte originXByte = levelBytes[offset++];
                            byte originYByte = levelBytes[offset++];
                            mapWidth = tileColumns;
                            mapHeight = tileRows;
                            mapOriginX = originXByte;
                            mapOriginY = originYByte;

                            nodeGridWidth = tileColumns;
                            int tileTotal;
                            tileGrid = new byte[tileTotal = tileColumns * tileRows];
                            nodeSlots = new short[tileTotal];

                            byte[] tiles = tileGrid;
                            int tile = 0;
                            int tileCount = tiles.length;

                            // Run-length encoded tile bytes
                            while (tile < tileCount) {
                                // Unlike the cell runs, the tile count is read as a signed byte.
                                // Counts 128..255 become negative and, like 0, write a single
                                // tile.
                                int run = levelBytes[offset];
                                byte value = levelBytes[offset + 1];

                                do {
                                    tiles[tile++] = value;
                                } while (--run > 0);

                                offset += 2;
                            }

                            // tilesetFirstTiles has room for three values, so a count above 3 throws
                            // ArrayIndexOutOfBoundsException.
                            int offsetCount = levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff;
                            offset += 2;

                            for (int offsetIndex = 0; offsetIndex < offsetCount; offsetIndex++) {
                                tilesetFirstTiles[offsetIndex] = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                offset += 2;
                            }

                            int entityTotal = staticTotal + movingTotal;

                            // Each record is type (2 bytes), flags (2), tile Y (1) and tile X (1),
                            // with Y before X. When flag 4 is set, a 16-bit count and that many
                            // 2-byte pairs follow. Flag 0x10 takes data from recordTable with a stride
                            // of 16 and wins over flag 0x20, which uses tripleTable with a stride of
                            // 3.
                            for (int entity = 0; entity < entityTotal; entity++) {
                                short typeIndex = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                offset += 2;
                                short flags = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                offset += 2;
                                byte tileY = levelBytes[offset++];
                                short tileX = (short) levelBytes[offset++];
                                short index = loadedEntityCount;
                                hasEffect[index] = false;
                                entityFlags[index] = flags;
                                // This clears bit 0x10 of the default orientation 80 before the
                                // flip bit (8) and the flag-8 bit (0x20) are added.
                                entityDrawFlags[index] &= ~0x10;
                                int flipped;
                                if ((flipped = (flags & 2) != 0 ? 1 : 0) != 0) {
                                    entityDrawFlags[index] |= 8;
                                }
                                if ((flags & 8) != 0) {
                                    entityDrawFlags[index] |= 0x20;
                                }
                                // Tile coordinates become 16.16 fixed point. They come from signed
                                // bytes, so values above 127 turn negative.
                                xs[index] = tileX << 16;
                                ys[index] = tileY << 16;
                                drawOrder[index] = index;

                                int dataIndex = 0;
                                short size = 0;
                                if ((flags & 0x10) != 0) {
                                    dataIndex = typeIndex << 4;
                                    short boxOffset = recordTable[dataIndex + 2];
                                    short boxSize = tapBoxSizes[index] = recordTable[dataIndex + 3];
                                    // The mirrored low byte is 1 - (size + offset), taken as a
                                    // byte; the high byte is kept. Example: offset low byte 2 and
                                    // size 6 give -7, stored as 0xF9.
                                    if (flipped != 0) {
                                        // Mirror the low byte of the offset
                                        boxOffset = (short) ((short) (boxOffset & ~0xff)
                                                | (short) ((byte) (-((byte) boxSize + (byte) boxOffset) + 1) & 0xff));
                                    }
                                    tapBoxOffsets[index] = boxOffset;
                                    size = recordTable[dataIndex + 4];
                                } else if ((flags & 0x20) != 0) {
                                    dataIndex = typeIndex * 3;
                                    size = tripleTable[dataIndex + 2];
                                }
                                // A flipped entity gets the two bytes of its size swapped, e.g.
                                // 0x0A14 becomes 0x140A. This holds for sizes whose high byte is
                                // below 0x80.
                                entitySizes[index] = flipped == 0 ? size : (short) (size >> 8 | size << 8);
                                entityDataIndex[index] = (short) dataIndex;

                                short kind = 0;
                                int group = 0;
                                short behaviour = 0;
                                if ((flags & 0x10) != 0) {
                                    behaviour = recordTable[dataIndex + 7];
                                    kind = recordTable[dataIndex + 8];
                                } else if ((flags & 0x20) != 0) {
                                    behaviour = tripleTable[dataIndex];
                                    kind = tripleTable[dataIndex + 1];
                                }
                                // Behaviour 0 puts the entity in group 1, whose kind is preloaded
                                // later. Behaviour 1 puts it in group 2 and replaces its kind with
                                // the next free index into animations. Behaviour 2 gives group 4,
                                // and any other value leaves group 0.
                                switch (behaviour) {
                                    case 0:
                                        group = 1;
                                        break;
                                    case 1:
                                        group = 2;
                                        kind = animatedEntityCount++;
                                        break;
                                    case 2:
                                        group = 4;
                                        break;
                                    default:
                                        break;
                                }
                                entityKinds[index] = kind;
                                entityGroups[index] = (short) group;
                                loadedEntityCount++;

                                // The extra data is not stored; the offset is only advanced past
                                // it so the next record lines up.
                                if ((flags & 4) != 0) {
                                    int extraCount = levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff;
                                    offset += 2;
                                    for (int extra = 0; extra < extraCount; extra++) {
                                        offset++;
                                        offset++;
                                    }
                                }
                            }

                            // This counts the entities that will own an Animation: kind set, and
                            // group with bit 2 but not bit 1. Only behaviour 1 produces such a
                            // group, so the count matches animatedEntityCount and every kind assigned
                            // above fits animations.
                            int animatedTotal = 0;
                            int countIndex = baseIndex;
                            while (--countIndex >= 0) {
                                short kind;
                                short group;
                                if ((kind = entityKinds[countIndex]) != -1
                                        && (((group = entityGroups[countIndex]) & 1) == 0 && (group & 2) != 0)) {
                                    animatedTotal++;
                                }
                            }
                            animations = new ImageSet[animatedTotal];

                            // Each link is two 16-bit words joined as low | high << 16. Links are
                            // stored from spawnPoints[0] upward, since spawnPointCount was reset to 0,
                            // so spawnPoints must hold at least linkTotal entries.
                            for (int link = 0; link < linkTotal; link++) {
                                int low = levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff;
                                int high = levelBytes[offset + 2] << 8 & 0xff00 | levelBytes[offset + 3] & 0xff;
                                offset += 4;
                                spawnPoints[spawnPointCount++] = low & 0xffff | high << 16;
                            }

                            for (int entry = 0; entry < lookupTotal; entry++) {
                                short value = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                zonePoints[zonePointCount++] = value;
                                offset += 2;
                            }

                            collectReadyEvents();
                            // The spawn value packs the tile X in its low byte and the tile Y in
                            // the next byte, both signed. Example: 0x0C05 puts the cursor at x 5
                            // << 16, y 12 << 16.
                            short spawn = getDefaultSpawn(0);
                            resetCamera();
                            // baseImagesLoaded is static and never cleared here, so resources 0 and 1 are
                            // preloaded only on the first level load.
                            if (!baseImagesLoaded) {
                                baseImagesLoaded = true;
                                loadImageAt(0);
                                loadImageAt(1);
                                lastPosition[0] = 0;
                                lastPosition[1] = 1;
                            }
                            projectToView((byte) spawn << 16, (byte) (spawn >> 8 & 0xff) << 16);
                            boardX = pixelPosX << 16;
                            boardY = pixelPosY << 16;
                            resetPointer();

                            // The spawn is read and applied again after resetPointer, and the
                            // camera is centered on it. 90 and 160 are half of the 180 by 320
                            // view.
                            short spawnAgain = getDefaultSpawn(0);
                            resetCamera();
                            projectToView((byte) spawnAgain << 16, (byte) (spawnAgain >> 8 & 0xff) << 16);
                            cameraX = (pixelPosX << 16) - 90 * 65536;
                            cameraY = (pixelPosY << 16) - 160 * 65536;
                            cameraFocus = -1;
                            savedCameraFocus = -8;

                            int setupTotal = baseIndex;
                            for (int entity = 0; entity < setupTotal; entity++) {
                                short flags = entityFlags[entity];
                                short animId = 0;
                                int source = 0;
                                if ((flags & 0x10) != 0) {
                                    source = 0;
                                } else if ((flags & 0x20) != 0) {
                                    source = 1;
                                }
                                short dataIndex = entityDataIndex[entity];
                                short kind;
                                if ((kind = entityKinds[entity]) != -1) {
                                    short group;
                                    if (((group = entityGroups[entity]) & 1) != 0) {
                                        loadImageAt(kind);
                                    } else if ((group & 2) != 0) {
                                        if (source == 0) {
                                            animId = recordTable[dataIndex + 8];
                                        } else if (source == 1) {
                                            animId = tripleTable[dataIndex + 1];
                                        }
                                        // create may return null, and that slot of animations
                                        // then stays null. Starting each animation on a random
                                        // frame keeps identical entities out of step.
                                        ImageSet animation = ImageSet.create(animId);
                                        animations[kind] = animation;
                                        if (animation != null) {
                                            animation.setFlipped((entityDrawFlags[entity] & 8) != 0);
                                            animation.start();
                                            animation.setFrame(nextRandomLow() % animation.getFrameCount());
                                        }
                                    }
                                }
                            }

                            // needMore drops to 0 the first time spawnUnit refuses an actor,
                            // which ends every later spawning pass. The spawn order is actor 0,
                            // companionUnit, stayingUnit, stage actors, event actors, then random ones.
                            int needMore = 1;
                            spawnUnit(0);
                            if (companionUnit != -1) {
                                spawnUnit(companionUnit);
                                panels[companionUnit].setSelected(true);
                            }
                            spawnUnit(stayingUnit);

                            byte[] stageActors;
                            // Stage actors come from stepExtras only when both the stage and the
                            // level are set. Each one spawns only if its level bits match
                            // levelIndex.
                            if ((stageActors = currentRoute >= 0 && currentStep >= 0 ? stepExtras[currentRoute][currentStep] : null) != null) {
                                for (int actorIndex = 0; actorIndex < stageActors.length; actorIndex++) {
                                    if (getItemBits(stageActors[actorIndex], 1) == levelIndex && !spawnUnit(stageActors[actorIndex])) {
                                        needMore = 0;
                                        break;
                                    }
                                }
                            }

                            // Actor ids run 1..20 here. An actor is event-driven when some
                            // non-empty entry of readyRoutes maps to it through offsets.
                            for (int actor = 1; actor < 21; actor++) {
                                boolean eventActive = false;
                                for (int event = 0; event < readyRoutes.length; event++) {
                                    if (readyRoutes[event] != -1 && routeGivers[readyRoutes[event]] == actor) {
                                        eventActive = true;
                                        break;
                                    }
                                }

                                if (eventActive && getItemBits(actor, 1) == levelIndex && !spawnUnit(actor)) {
                                    needMore = 0;
                                    break;
                                }
                            }

                            if (needMore != 0) {
                                int start;
                                // The sweep covers all 21 ids once, starting at a random id and
                                // wrapping. Example: start 15 visits 15..20, then 0..14. Ids 0 and
                                // companionUnit were handled above and are skipped.
                                int end = (start = nextRandomHigh() % 21) + 21;
                                for (int step = start; step < end; step++) {
                                    int actor = step;
                                    if (step >= 21) {
                                        actor -= 21;
                                    }
                                    if (actor != 0 && actor != companionUnit && getItemBits(actor, 1) == levelIndex && !spawnUnit(actor)) {
                                        needMore = 0;
                                        break;
                                    }
                                }
                            }

                            // This keeps picking random unspawned ids and only stops once
                            // spawnUnit refuses one.
                            if (needMore != 0) {
                                boolean retry = true;
                                do {
                                    int actor = nextRandomHigh() % 21;
                                    if (panels[actor] == null) {
                                        retry = spawnUnit(actor);
                                    }
                                } while (retry);
                            }

                            // At most seven actors may be spawned, since boardUnits holds seven
                            // ids.
                            boardUnits = new byte[7];
                            int activeCount = 0;
                            for (int actor = 0; actor < 21; actor++) {
                                if (panels[actor] != null) {
                                    boardUnits[activeCount++] = (byte) actor;
                                }
                            }
                            compactTable();

                            int[] actorXs = xs;
                            int[] actorYs = ys;
                            short[] actorGridX = entitySpriteX;
                            short[] actorGridY = entitySpriteY;
                            int slotIndex = 7;
                            int base = baseIndex;
                            while (--slotIndex >= 0) {
                                // Actor ids map to the slots after the level entities, so actor 3
                                // with baseIndex 8 uses slot 11.
                                int index = boardUnits[slotIndex] + base;
                                projectToScreen(actorXs[index], actorYs[index]);
                                actorGridX[index] = pixelPosX;
                                actorGridY[index] = pixelPosY;
                            }

                            boardDirtyFlags |= 1;
                            collectGarbage();
                            // Caching is on only for the duration of the full level load.
                            loadingScreenOn = false;
                            clearCompanions();
                            clearActionEntries();
                            removeSprite(-1000, 15);
                            clearKeys();

                            rebuild = 1;
                            // Music starts here only when resource 0 was already loaded. After a
                            // fresh load it stays off, and idleFrames is kept.
                            playMusic = missingResources == 0 ? 1 : 0;
                        } else {
                            // This is re-entry without a reload. 2 requests transition 2, 4
                            // rebuilds the scene, 5 restarts the level music, and 6 requests
                            // transition 2 only while a dialog is open.
                            switch (entryArg) {
                                case 2:
                                    transition = 2;
                                    break;
                                case 4:
                                    rebuild = 1;
                                    break;
                                case 5:
                                    playMusic = 1;
                                    break;
                                case 6:
                                    if (activeMinigame != -1) {
                                        transition = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (playMusic != 0) {
                            short track = levelTracks[levelIndex];
                            playSound(track);
                        }
                        if (rebuild != 0) {
                            resetTileCache();
                        }
                        if (missingResources == 0) {
                            idleFrames = 0;
                        }
                        initTiming();
                        modeTimer = 0;
                        modeStep = 0;
                        setMode((byte) transition);
                        setActiveTable(1);
                        clearList();
                        return;
                    }
                    case 1:
                        updateFrame();
                        return;
                    case 2:
                        inUpdatePhase = false;
                        // Leaving play saves, finishes the round or leaves the replay, depending
                        // on mode. Modes 0 and 2 save only while a game is running and not
                        // finished.
                        switch (mode) {
                            case 0:
                            case 2:
                                if (isPlaying() && !isCameraMoving()) {
                                    saveSlot();
                                }
                                clearList();
                                break;
                            case 1:
                                if (isListEnabled()) {
                                    closeActionMenu();
                                    restoreCameraFocus(true);
                                }
                                break;
                            case 3:
                                releaseResources();
                                break;
                            default:
                                break;
                        }
                        endGame();
                        setActiveTable(0);
                        releaseTileCache();

                        // For these targetMode values the HUD is not refreshed on exit.
                        if (targetMode == 3 || targetMode == 0 || targetMode == 16 || targetMode == 6 || targetMode == 5) {
                            return;
                        }
                        resetHud();
                        return;
                    default:
                        break;
                }
                return;
            case 1:
                switch (action) {
                    case 0:
                        changeScreen(pendingArg);
                        return;
                    case 1:
                        setInputEnabled(true);
                        updateTiming();
                        updateBlink();
                        if (!handleDialogKeys()) {
                            switch (screenState) {
                                case 0: {
                                    drawHeaderBar();
                                    drawTitle(90, 5);
                                    boolean openConfirmDialog = false;
                                    int selectedMainIndex;
                                    if ((selectedMainIndex = layoutItemsAt(50, 83, 81, 216, mainMenuItems, 5000, 5, 1, -1)) != -1) {
                                        switch (mainMenuItems[selectedMainIndex]) {
                                            case 322:
                                                startTransition(1);
                                                break;
                                            case 323:
                                                menuIds = menuItemsA;
                                                menuSubIds = menuSubItemsA;
                                                startTransition(3);
                                                break;
                                            case 511:
                                                // This picks the first free save slot. When all
                                                // three are used, currentSaveSlot keeps its previous
                                                // value.
                                                for (int slot = 0; slot < 3; slot++) {
                                                    if (!isSlotUsed(slot)) {
                                                        currentSaveSlot = slot;
                                                        break;
                                                    }
                                                }
                                                changeState(11, 0, 2);
                                                break;
                                            case 512:
                                                startTransition(5);
                                                break;
                                            case 513:
                                                startTransition(4);
                                                break;
                                            case 514:
                                                changeState(14, 0, 2);
                                                break;
                                            case 515:
                                                openConfirmDialog = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (openConfirmDialog) {
                                        openDialog(0, -1, 0, 1, -500, 0, 0);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Button labels follow the current settings, and -2 hides rows
                                    // 4 and 5 while openedFromGame is set.
                                    buttonIds[0] = (short) (SoundManager.enabled ? 173 : 174);
                                    buttonIds[1] = (short) (isVibrationOn() ? 184 : 183);
                                    buttonIds[2] = (short) (freeWillOn ? 185 : 186);

                                    buttonIds[3] = (short) (savePromptOn ? 187 : 188);
                                    buttonIds[4] = openedFromGame ? (short) -2 : (short) 175;

                                    buttonIds[5] = openedFromGame ? (short) -2 : (short) 517;
                                    drawBackdrop();
                                    int selectedControl;
                                    // The list is centered vertically on the 320-pixel screen,
                                    // starting at 160 minus half its measured height.
                                    if ((selectedControl = layoutItemsCentered(50, 160 - (measureListHeight(buttonIds, null, true) >> 1), 81, 0, buttonIds, 5000, 5, -1, -1)) != -1) {
                                        switch (selectedControl) {
                                            case 0:
                                                SoundManager.enabled = !SoundManager.enabled;
                                                SoundManager.apply();
                                                if (SoundManager.enabled) {
                                                    SoundManager.setVolume(savedVolume);
                                                    // For these gameMode values, and whenever openedFromGame
                                                    // is set, the paused music resumes; otherwise track 1
                                                    // starts.
                                                    if (openedFromGame || gameMode == 15 || gameMode == 3 || gameMode == 0 || gameMode == 21 ||
                                                            gameMode == 17 || gameMode == 18 || gameMode == 4 || gameMode == 19 ||
                                                            gameMode == 20 || gameMode == 13 || gameMode == 16 || gameMode == 6 ||
                                                            gameMode == 5 || gameMode == 14 || gameMode == 8 || gameMode == 2) {
                                                        playSound(0);
                                                    } else {
                                                        playSoundLoaded(1, -1);
                                                    }
                                                } else {
                                                    // The volume is read before it is set to 0, so
                                                    // re-enabling sound can restore it through
                                                    // setVolume(savedVolume).
                                                    savedVolume = SoundManager.getVolume();
                                                    SoundManager.setVolume(0);
                                                    SoundManager.stopAll();
                                                }
                                                break;

                                            case 1: {
                                                boolean enable = !isVibrationOn();
                                                vibrationOn = enable;
                                                if (enable) {
                                                    playVibration(2);
                                                }
                                                break;
                                            }
                                            case 2:
                                                freeWillOn = !freeWillOn;
                                                break;

                                            case 3:
                                                savePromptOn = !savePromptOn;
                                                break;
                                            case 4:
                                                startTransition(2);
                                                break;
                                            case 5:
                                                openDialog(3, 1, 11, -1, -500, 0, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // Every change is applied and written to storage at once.
                                        SoundManager.apply();
                                        saveSettings();
                                    }
                                    if (readSoftKeys(-1, 0) == 0) {
                                        // openedFromGame marks options opened from a running game, so
                                        // backing out returns to that game instead of screen 0.
                                        if (openedFromGame) {
                                            openedFromGame = false;
                                            closeSubmenu();
                                        } else {
                                            startTransition(0);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    drawBackdrop();
                                    // Shift binds weaker than minus, so this is (320 - list
                                    // height) / 2. With five entries, (320 - 139) >> 1 = 90.
                                    int selectedLanguage = drawList(50, 320 - (languageTextIds.length * 25 + 14) >> 1, 81, 0, 175, languageTextIds, null, 5000, 8);
                                    int selectAction = readSoftKeysOrSelect(1, 0, true);
                                    if (selectAction == 1) {
                                        // Texts are reloaded and saved only when the chosen
                                        // language differs from the current one. Confirm and back
                                        // both return to screen 1.
                                        if (selectedLanguage != TextRenderer.current()) {
                                            TextRenderer.select(languageIndex = (byte) selectedLanguage);
                                            reloadLabels();
                                            saveSettings();
                                        }
                                        startTransition(1);
                                    } else if (selectAction == 0) {
                                        startTransition(1);
                                    }
                                    break;
                                }
                                case 3: {
                                    drawBorderedScreen(323);
                                    int selectedItem = drawFullList(18, 32, 144, 262, menuIds, 5);
                                    int backAction = readSoftKeys(-1, 0);
                                    if (selectedItem != -1) {
                                        selectedMenu = menuIds[selectedItem];
                                        listSelection = 0;
                                        // Entries 352 and 353 open nested lists B and C on the
                                        // same screen, with their first sub entry preselected. Any
                                        // other entry shows its text on screen 6.
                                        if (selectedMenu == 352) {
                                            menuIds = menuItemsB;
                                            menuSubIds = menuSubItemsB;
                                            selectedSub = menuSubItemsB[listSelection];
                                            startTransition(3);
                                        } else if (selectedMenu == 353) {
                                            menuIds = menuItemsC;
                                            menuSubIds = menuSubItemsC;
                                            selectedSub = menuSubItemsC[listSelection];
                                            startTransition(3);
                                        } else {
                                            selectedSub = menuSubIds[selectedItem];
                                            startTransition(6);
                                        }
                                    } else if (backAction == 0) {
                                        // Back from a nested list returns to list A. From list A
                                        // it leaves the screen the same way the options screen
                                        // does.
                                        if (menuIds == menuItemsA) {
                                            if (openedFromGame) {
                                                openedFromGame = false;
                                                closeSubmenu();
                                            } else {
                                                startTransition(0);
                                            }
                                        } else {
                                            menuIds = menuItemsA;
                                            menuSubIds = menuSubItemsA;
                                            listSelection = -1;
                                            startTransition(3);
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                    drawBorderedScreen(513);
                                    drawPanel(21, 46, 138, 239, aboutText, 516, 4);
                                    if (readSoftKeys(-1, 0) == 0) {
                                        startTransition(0);
                                    }
                                    break;
                                case 5: {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (slotAnims[slot] != null) {
                                            slotAnims[slot].update(frameDelta);
                                        }
                                    }
                                    drawBackdrop();
                                    drawScreenTitle(512);
                                    // Rows 0..2 are the save slots, and row 3 is the extra button,
                                    // hidden with -2 in the sub menu.
                                    buttonRow[buttonRow.length - 1] = inSubMenu ? (short) -2 : (short) 518;
                                    int listStyle = inSubMenu ? 5000 : 5001;
                                    int confirmTap = 0;
                                    int tapBelow = 0;
                                    if (isAnchorInside(7, 32, 45, buttonRow.length * 25 + 20)) {
                                        int relativeY;
                                        int row;
                                        // Rows are 25 pixels tall from y 32. A tap on the slot
                                        // already hovered confirms it. Outside the sub menu, a tap
                                        // more than 95 pixels down counts as the bottom button,
                                        // confirmed only when layoutItemsAt reports row 3 or higher.
                                        if ((row = (relativeY = dragAnchorY - 32) / 25) < 3 && row == hoverSlot) {
                                            if (row == hoverSlot) {
                                                confirmTap = 1;
                                            }
                                        } else if (!inSubMenu && relativeY > 95) {
                                            tapBelow = 1;
                                        }
                                    }
                                    int selectedSlot;
                                    if ((selectedSlot = layoutItemsAt(7, 32, 45, 0, buttonRow, listStyle, 8, -1, -1)) >= 3 && tapBelow != 0) {
                                        confirmTap = 1;
                                    }
                                    // Moving to another slot loads that slot's palette and
                                    // restarts its animation from the beginning.
                                    if (selectedSlot != hoverSlot && selectedSlot >= 0 && selectedSlot < 3) {
                                        hoverSlot = selectedSlot;
                                        int[] palette;
                                        if (slotAnims[selectedSlot] != null && (palette = buildPalette(slotSettings[selectedSlot], true)) != null) {
                                            storeColorTable(3536, palette);
                                            slotAnims[selectedSlot].stop();
                                            slotAnims[selectedSlot].start();
                                        }
                                    }
                                    int optionIndex = selectedSlot;
                                    if (selectedSlot >= 0 && optionIndex < 3 && isSlotUsed(optionIndex)) {
                                        drawFrame(66, 32, 107, 24, 0);
                                        if (!TextRenderer.equals(slotNameTexts[optionIndex], null)) {
                                            int imageId;
                                            // slotDifficulties indexes the four attr2Images images, and
                                            // slotCategories indexes the eight categoryTextIds texts.
                                            int imageW = getWidth(imageId = attr2Images[slotDifficulties[optionIndex]]);
                                            short textId;
                                            GameObject text;
                                            int textW = TextRenderer.width(text = getText(textId = categoryTextIds[slotCategories[optionIndex]]), 0);
                                            int imageY = 44 - getHeight(imageId) / 2;
                                            int totalW;
                                            int imageX;
                                            // The frame is 107 pixels wide at x 66, and the total
                                            // width adds 6 pixels of spacing twice. Example: text
                                            // 50 and image 20 give 82, so the image goes to 66 +
                                            // 12 + 3 = 81 and the text to 107. When the total does
                                            // not fit, the image sits at 69 and the text is
                                            // clipped to the remaining width.
                                            if ((totalW = textW + imageW + 6 + 6) < 107) {
                                                // Image and text fit: center them together
                                                TextRenderer.draw((imageX = 66 + (107 - totalW) / 2 + 3) + imageW + 6, 44, text, 0, 6);
                                            } else {
                                                imageX = 69;
                                                int textOffset = imageW + 6;
                                                drawLabel(textOffset + 66, 32, 107 - textOffset, 24, textId, 0);
                                            }
                                            drawImageAt(imageId, imageX, imageY);
                                        }
                                        if (slotAnims[optionIndex] != null) {
                                            slotAnims[optionIndex].draw(119, 245, slotOutfits[optionIndex]);
                                        }
                                    }
                                    // OK is offered only for a used slot or for the bottom button.
                                    int okKey = -1;
                                    if (selectedSlot != -1 && (selectedSlot == 3 || isSlotUsed(selectedSlot))) {
                                        okKey = 1;
                                    }
                                    int nav;
                                    if ((nav = readSoftKeys(okKey, 0)) == 0) {
                                        if (inSubMenu) {
                                            inSubMenu = false;
                                            buttonRow[3] = 518;
                                            listSelection = 0;
                                        } else {
                                            startTransition(0);
                                        }
                                        break;
                                    }
                                    // This proceeds only on the OK soft key, on key 1 while OK is
                                    // offered, or on a confirming tap, and never with no row
                                    // selected. && binds before ||.
                                    if (nav != 1 && (okKey == -1 || !isKeyPressed(1)) && confirmTap == 0 || selectedSlot == -1) {
                                        break;
                                    }
                                    // The bottom button switches to the sub menu and moves the
                                    // highlight to the first used slot, or to 0 when none is used.
                                    if (selectedSlot == 3) {
                                        inSubMenu = true;
                                        listSelection = 0;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (isSlotUsed(slot)) {
                                                listSelection = slot;
                                                break;
                                            }
                                        }
                                        buttonRow[3] = -2;
                                        break;
                                    }
                                    if (isSlotUsed(selectedSlot)) {
                                        if (inSubMenu) {
                                            // In the sub menu a used slot is not loaded; its index
                                            // is kept in chosenSlot for the dialog that opens.
                                            chosenSlot = selectedSlot;
                                            openDialog(2, 1, 9, 1, 1, 10, -1);
                                            break;
                                        }
                                        if (isSlotUsed(selectedSlot)) {
                                            currentSaveSlot = selectedSlot;
                                            resetLevel();
                                            int loaded;
                                            if (!readSlot(currentSaveSlot)) {
                                                loaded = 0;
                                            } else {
                                                // Copy the saved slot back into the game state
                                                int savedNameLength = 0;
                                                // Each slot owns eight slotNameChars entries starting at
                                                // slot * 8, with -1 marking an empty entry. Only the
                                                // first savedNameLength entries are copied, so used
                                                // entries must come first.
                                                int first;
                                                for (int item = first = currentSaveSlot << 3; item < first + 8; item++) {
                                                    if (slotNameChars[item] != -1) {
                                                        savedNameLength++;
                                                    }
                                                }
                                                (playerName = new GameObject(savedNameLength, 0)).setLength(savedNameLength);
                                                int item = first;
                                                int position = 0;
                                                while (item < first + savedNameLength) {
                                                    TextRenderer.setChar(playerName, position, slotNameChars[item]);
                                                    item++;
                                                    position++;
                                                }
                                                // savedCardStats holds the two rows of 21 stats back to
                                                // back.
                                                for (int row = 0; row < 2; row++) {
                                                    for (int column = 0; column < 21; column++) {
                                                        relationStats[row][column] = savedCardStats[row * 21 + column];
                                                    }
                                                }
                                                for (int color = 0; color < 3; color++) {
                                                    unitNeeds[0][color] = savedColors[color];
                                                }
                                                int read = 0;
                                                // savedExits is read in one pass across 30 rows of
                                                // differing lengths, so it must hold the sum of
                                                // their lengths.
                                                for (int row = 0; row < 30; row++) {
                                                    for (int column = 0; column < chosenExits[row].length; column++) {
                                                        chosenExits[row][column] = savedExits[read++];
                                                    }
                                                }
                                                if (currentRoute != -1 && currentStep != -1) {
                                                    int length = ruleActive[currentRoute][currentStep].length;
                                                    for (int flag = 0; flag < length; flag++) {
                                                        ruleActive[currentRoute][currentStep][flag] = savedRuleActive[flag];
                                                    }
                                                }
                                                // The world is restored before the actors, and the
                                                // scene is rebuilt from both, before play resumes.
                                                markStepTargets();
                                                onWorldRestored();
                                                resetTileCache();
                                                setPaused(false);
                                                onSlotLoaded();
                                                loaded = 1;
                                            }
                                            if (loaded != 0) {
                                                SoundManager.stopAll();
                                                changeState(0, -1, -1);
                                                break;
                                            }
                                            // A slot that fails to read returns to screen 0.
                                            startTransition(0);
                                        }
                                    }
                                    break;
                                }
                                case 6:
                                    drawBorderedScreen(323);
                                    drawPanel(21, 46, 138, 5, selectedMenu, 3);
                                    drawPanel(21, 72, 138, 213, selectedSub, 4);
                                    if (readSoftKeys(-1, 0) == 0) {
                                        startTransition(3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawOpenDialog();
                        drawTransitionFrame();
                        return;
                    case 2:
                        setInputEnabled(false);
                        endGame();
                        setActiveTable(0);
                        if (targetMode == 11) {
                            TextRenderer.unload(3);
                            TextRenderer.unload(4);
                            // These are the same defaults as the field initializer. A new array
                            // leaves earlier references untouched.
                            playerOutfit = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                            initFlags();
                        } else {
                            if (targetMode == 14) {
                                releaseImage(1);
                            }
                        }
                        // Slot animations are stopped and dropped whenever the menu state is left.
                        for (int slot = 0; slot < 3; slot++) {
                            if (slotAnims[slot] != null) {
                                slotAnims[slot].stop();
                                slotAnims[slot] = null;
                            }
                        }
                        return;
                    default:
                        break;
                }
                return;

            case 2:
                switch (action) {
                    case 0:
                        inputLocked = true;
                        keyEnabled = false;
                        phaseStart = 0;
                        phaseElapsed = 0;
                        transitionBase = 0;
                        holdTime = 0;
                        phaseDuration = 500;
                        // Entry resets the phase timers. The phase lasts 500, or 150 when
                        // transitionKind is 0.
                        if (transitionKind == 0) {
                            phaseDuration = 150;
                        }
                        return;
                    case 1:
                        updateTiming();
                        drawTransitionFrame();
                        return;
                    case 2:
                        transitionBase = 1000;
                        phaseStart = -1;
                        holdTime = 300;
                        break;
                    default:
                        break;
                }
                return;

            case 3:
                switch (action) {
                    case 0:
                        setInputEnabled(false);
                        initTiming();
                        setActiveTable(1);
                        return;
                    case 1:
                        runCommand();
                        return;
                    case 2:
                        setInputEnabled(false);
                        setActiveTable(0);
                        return;
                    default:
                        break;
                }
                return;

            case 4:
                switch (action) {
                    case 0:
                        openPage(pendingArg);
                        return;
                    case 1:
                        drawRoutePages();
                        return;
                    case 2:
                        resetPage();
                        break;
                    default:
                        break;
                }
                return;

            case 5:
                switch (action) {
                    case 0:
                        enterPauseMenu(pendingArg);
                        return;
                    case 1:
                        updatePauseMenu();
                        return;
                    case 2:
                        exitPauseMenu();
                        return;
                    default:
                        break;
                }
                return;

            case 6:
                switch (action) {
                    case 0:
                        setupConfirmMenu();
                        return;
                    case 1:
                        updateConfirm();
                        return;
                    case 2:
                        exitMenu();
                        return;
                    default:
                        break;
                }
                return;

            case 7:
                switch (action) {
                    case 0:
                        enterStartup(pendingArg);
                        return;
                    case 1:
                        updateStartup();
                        return;
                    case 2:
                        exitStartup();
                        return;
                    default:
                        break;
                }
                return;

            case 8:
                switch (action) {
                    case 0:
                        resetLoading(pendingArg);
                        return;
                    case 1:
                        runLoadStep();
                        return;
                    case 2:
                        clearKeys();
                        return;
                    default:
                        break;
                }
                return;

            case 9:
                switch (action) {
                    case 0:
                        enterOutfitMenu(pendingArg);
                        return;
                    case 1:
                        updateOutfitMenu();
                        return;
                    case 2:
                        exitOutfitMenu();
                        return;
                    default:
                        break;
                }
                return;

            case 10:
                switch (action) {
                    case 0:
                        enterTraitSelect();
                        return;
                    case 1:
                        runSelectScreen();
                        return;
                    case 2:
                        exitTraitSelect();
                        return;
                    default:
                        break;
                }
                return;

            case 11:
                switch (action) {
                    case 0:
                        enterLevelSelect();
                        return;
                    case 1:
                        updateLevelSelect();
                        return;
                    case 2:
                        exitLevelSelect();
                        return;
                    default:
                        break;
                }
                return;

            case 12:
                switch (action) {
                    case 0:
                        enterNameEntry(pendingArg);
                        return;
                    case 1:
                        updateNameEntry();
                        return;
                    case 2:
                        exitNameEntry();
                        return;
                    default:
                        break;
                }
                return;

            case 13:
                switch (action) {
                    case 0:
                        enterZoneMap(pendingArg);
                        return;
                    case 1:
                        updateZoneMap();
                        return;
                    case 2:
                        exitZoneMap();
                        return;
                    default:
                        break;
                }
                return;

            case 14:
                switch (action) {
                    case 0:
                        enterMoreGames();
                        return;

                    case 1:
                        updateMoreGames();
                        return;

                    case 2:
                        exitMoreGames();
                        return;
                    default:
                        break;
                }
                return;

            case 15:
                switch (action) {
                    case 0:
                        startStage(pendingArg);
                        return;
                    case 1:
                        updatePhase();
                        return;
                    case 2:
                        endPhase();
                        return;
                    default:
                        break;
                }
                return;

            case 16:
                switch (action) {
                    case 0:
                        enterDebugMenu(pendingArg);
                        return;
                    case 1:
                        updateDebugMenu();
                        return;
                    case 2:
                        exitDebugMenu();
                        return;
                    default:
                        break;
                }
                return;

            case 17:
                switch (action) {
                    case 0:
                        selectEntry(pendingArg);
                        return;
                    case 1:
                        drawFriendPage();
                        return;
                    case 2:
                        leaveEntry();
                        return;
                    default:
                        break;
                }
                return;

            case 18:
                switch (action) {
                    case 0:
                        buildFriendList();
                        return;
                    case 1:
                        drawFriendList();
                        return;
                    case 2:
                        hideView();
                        return;
                    default:
                        break;
                }
                return;

            case 19:
                switch (action) {
                    case 0:
                        buildBitmaskList();
                        return;
                    case 1:
                        drawDoneRouteList();
                        return;
                    case 2:
                        clearBitmaskList();
                        return;
                    default:
                        break;
                }
                return;

            case 20:
                switch (action) {
                    case 0:
                        enterStatPages();
                        return;
                    case 1:
                        drawStatPages();
                        return;
                    case 2:
                        exitStatPages();
                        return;
                    default:
                        break;
                }
                return;

            case 21:
                switch (action) {
                    case 0:
                        loadLevelList();
                        return;
                    case 1:
                        drawLevelList();
                        return;
                    case 2:
                        unloadLevelList();
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws one frame of the screen transition and paces the loop to 40 ms per frame. While
     * keyEnabled is false, input is cleared and the overlay for transitionKind is drawn.
     */
    private static void drawTransitionFrame() {
        SoundManager.update();
        drawSoftKeyLabels();
        updateKeys();

        if (!keyEnabled) {
            clearKeys();
            resetInput();
            // A phaseStart of -1 marks a new transition, which is anchored at the current
            // phaseElapsed.
            if (phaseStart == -1) {
                phaseStart = phaseElapsed;
            }
            // phaseDuration must be nonzero. With 500 ms of duration and 250 ms elapsed, the phase
            // is transitionBase + 500.
            int sinceStart = phaseElapsed - phaseStart;
            // 0..1000 covers the first half of the transition, 1000..2000 the second
            int transitionPhase = transitionBase + (1000 * sinceStart) / phaseDuration;

            // While holdTime is positive, phaseElapsed does not advance, so the phase stays
            // frozen.
            if (holdTime > 0) {
                holdTime -= frameDelta;
            } else {
                phaseElapsed += frameDelta;
            }
            // With base 0 the phase is held at 1000 past the halfway point and never exceeds 2000
            // here, so the transition ends only once transitionBase is raised.
            if (transitionBase == 0 && transitionPhase > 1000) {
                transitionPhase = 1000;
                setPending(targetMode, targetModeArg);
            }
            if (transitionPhase > 2000) {
                keyEnabled = true;
                inputLocked = false;
            } else {
                switch (transitionKind) {
                    case 0: {
                        int savedColor = graphics.getColor();
                        graphics.setColor(0);
                        setClipRect(0, 0, 180, 320);
                        fillRect(0, 0, 180, 320);
                        graphics.setColor(savedColor);
                        break;
                    }
                    case 1: {
                        drawFadeIn(transitionPhase);
                        break;
                    }
                    case 2: {
                        drawWipe(transitionPhase);
                        break;
                    }
                    case 3: {
                        // The wipe runs backwards: phase 500 draws as 1500.
                        drawWipe(2000 - transitionPhase);
                        break;
                    }
                    case 5: {
                        drawFadeIn(transitionPhase);
                        break;
                    }
                    case 4: {
                        int foldedPhase = transitionPhase;
                        if (transitionPhase > 1000) {
                            foldedPhase = 2000 - foldedPhase;
                        }
                        // The bars grow up to the midpoint and shrink after it: amplitude is 1 at
                        // phase 0 or 2000 and 41 at phase 1000.
                        int amplitude = 1 + (foldedPhase * 80) / 2000;
                        int savedColor = graphics.getColor();
                        graphics.setColor(0);
                        setClipRect(0, 0, 180, 320);
                        // With two 106-px columns per row, flip is back to true at the start of
                        // each row. The left bar of every 80-px band is anchored at its bottom and
                        // the right bar at its top.
                        boolean flip = true;
                        for (int yy = 0; yy < 320; yy += 80) {
                            for (int xx = 0; xx < 180; xx += 106) {
                                if (flip) {
                                    fillRect(xx, yy + (80 - amplitude), 106, amplitude);
                                } else {
                                    fillRect(xx, yy, 106, amplitude);
                                }
                                flip = !flip;
                            }
                        }
                        graphics.setColor(savedColor);
                        break;
                    }
                }
            }
        }
        instance.flushGraphics();

        frameEnd = System.currentTimeMillis();
        // A frame that took 15 ms sleeps the remaining 25 ms; a slower frame does not sleep.
        if (frameEnd - lastFrameStart < 40L) {
            sleep(40L - (frameEnd - lastFrameStart));
        }
        lastFrameStart = System.currentTimeMillis();
    }
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {}
    }
    /**
     * Yields up to 10 times after the collection, returning early once free memory reads below the
     * level taken before gc.
     */
    public static void collectGarbage() {
        long before = Runtime.getRuntime().freeMemory();
        System.gc();

        for (int i = 0; i < 10; i++) {
            Thread.yield();

            if (Runtime.getRuntime().freeMemory() < before) {
                return;
            }
        }
    }
    private static boolean isVibrationOn() {
        return vibrationOn;
    }
    private static void playVibration(int buzzLevel) {
        if (buzzLevel > 0) {
            // buzzLevel 1 plays 150 and buzzLevel 10 plays 600. Zero or negative values play nothing.
            int buzzMillis = 100 + (buzzLevel * 50);
            if (vibrationOn && SoundManager.isSupported()) {
                SoundManager.player.play(buzzMillis);
            }
        }
    }
    /**
     * The first matching id wins; returns -1 when the id is absent.
     */
    private static int findFileIndex(short key) {
        for (int i = 0; i < fileCount; i++) {
            if (fileIds[i] == key) {
                return i;
            }
        }

        return -1;
    }
    /**
     * Reads the whole entry (dataLength bytes from the current stream position) into fileCache and
     * switches reads to memory from its start. streamPos moves past the entry because the stream
     * consumed it.
     */
    private static void cacheFile(int fileIndex) {
        try {
            cacheIndex = fileIndex;
            fromCache = true;
            cachePos = 0;
            fileCache[fileIndex] = new byte[dataLength];
            int bytesRead = 0;
            int bytesTotal = 0;
            int bytesReadThisTime;
            for (bytesTotal = dataLength; bytesTotal > 0; bytesTotal -= bytesReadThisTime) {
                bytesReadThisTime = fileStream.read(fileCache[fileIndex], bytesRead, bytesTotal);
                bytesRead += bytesReadThisTime;
            }

            // entries stored at the same place of the same archive share the cached data
            for (int otherFileIndex = 0; otherFileIndex < fileCount; otherFileIndex++) {
                if (otherFileIndex != fileIndex && fileOffsets[otherFileIndex] == fileOffsets[fileIndex] && archiveIds[otherFileIndex] == archiveIds[fileIndex]) {
                    fileCache[otherFileIndex] = fileCache[fileIndex];
                }
            }
            streamPos += dataLength;
        } catch (Exception ignored) {}
    }
    private static void initFileTable() {
        openArchiveId = -1;
        streamPos = 0;

        // CRC-16 lookup table used to hash file names
        for (int i = 0; i < 256; i++) {
            int crc = 0;

            for (int j = i << 8, k = 0; k < 8; k++) {
                boolean bitSet = ((crc ^ j) & 32768) != 0;
                crc <<= 1;
                j <<= 1;

                if (bitSet) {
                    crc ^= crcPoly;
                }

                crc &= 65535;
            }

            crc16Table[i] = crc;
        }

        try {
            String indexFileName = "/head.bfc";
            InputStream indexFileStream = indexFileName.getClass().getResourceAsStream(indexFileName);
            fileStream = new DataInputStream(indexFileStream);
            int entries = fileCount = fileStream.readUnsignedShort();
            fileIds = new short[entries];
            cacheFlags = new byte[entries];
            fileOffsets = new int[entries];
            archiveIds = new byte[entries];
            fileSizes = new int[entries];

            for (int i = 0; i < entries; i++) {
                fileIds[i] = (short) fileStream.readUnsignedShort();
                cacheFlags[i] = fileStream.readByte();
                // Each index entry is 10 bytes: a 2-byte id, a 1-byte cache flag, a 3-byte
                // big-endian offset, a 1-byte archive id and a 3-byte big-endian size. Bytes 01 02
                // 03 give offset 66051.
                fileOffsets[i] = (fileStream.readUnsignedByte() << 16) | (fileStream.readUnsignedByte() << 8) | fileStream.readUnsignedByte();
                archiveIds[i] = (byte) fileStream.readUnsignedByte();
                dataLength = (fileStream.readUnsignedByte() << 16) | (fileStream.readUnsignedByte() << 8) | fileStream.readUnsignedByte();
                fileSizes[i] = dataLength;
            }
        } catch (Exception ignored) {}

        // Sized from fileCount, which keeps its earlier value (0 at start) if the index cannot be
        // read.
        fileCache = new byte[fileCount][];
        fromCache = false;
    }
    /**
     * Each char is hashed as its high byte and then its low byte, starting from 0xFFFF. The result
     * is narrowed to short to match fileIds, which also holds ids above 32767 as negative shorts.
     */
    private static short crc16(String stringInput) {
        int crc = 65535;
        byte ch = 0;

        for (int counter = 0; counter < stringInput.length(); counter++) {
            char currentChar = stringInput.charAt(counter);
            ch = (byte) (currentChar >> 8);
            crc = ((crc16Table[(crc >> 8 ^ ch) & 255]) ^ (crc << 8)) & 65535;
            ch = (byte) currentChar;
            crc = ((crc16Table[(crc >> 8 ^ ch) & 255]) ^ (crc << 8)) & 65535;
        }

        return (short) crc;
    }
    /**
     * Looks the name up by its CRC-16 in the archive index, and falls back to the plain resource
     * "/" + fileName when no entry matches.
     */
    public static byte[] loadFileByName(String fileName) {
        byte[] data;
        if ((data = loadFileById(crc16(fileName))) == null) {
            data = readResourceFully(fileName, null, null, null);
        }

        return data;
    }
    /**
     * Reads byte by byte into buffers of 2048, 4096, 8192... bytes, with one recursive call per
     * doubling, until readByte throws at the end of the stream. A 5000-byte resource takes three
     * calls and returns 5000 bytes.
     */
    private static byte[] readResourceFully(String resourcePath, byte[] holder, InputStream is, DataInputStream dis) {
        if (dis == null || is == null) {
            is = resourcePath.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourcePath).toString());
            dis = new DataInputStream(is);
        }

        // the buffer doubles on each call until the end of the stream is reached
        byte[] data;
        int offset;
        if (holder == null) {
            data = new byte[2048];
            offset = 0;
        } else {
            offset = holder.length;
            data = new byte[holder.length << 1];
            System.arraycopy(holder, 0, data, 0, holder.length);
        }

        try {
            for (; offset < data.length; offset++) {
                data[offset] = dis.readByte();
            }

            return readResourceFully(resourcePath, data, is, dis);
        } catch (Exception e) {
            byte[] result = new byte[offset];

            for (int i = 0; i < offset; i++) {
                result[i] = data[i];
            }

            try {
                dis.close();
            } catch (Exception ignored) {}

            return result;
        }
    }
    /**
     * Returns the entry's bytes, or null when the id is not in the index.
     */
    public static byte[] loadFileById(short key) {
        if (!seekFile(key)) {
            new StringBuffer()
                .append("PMCanvas.PMFile_fileToByteArray(): WARNING! Unable to find file: ")
                .append(key)
                .append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.")
                .toString();

            return null;
        } else {
            byte[] result = new byte[dataLength];
            readBytes(result, 0, dataLength);
            return result;
        }
    }
    /**
     * Reads dataLength/2 big-endian shorts. An odd trailing byte is left unread, so 7 bytes give 3
     * shorts.
     */
    private static short[] loadShortArray(short key) {
        if (!seekFile(key)) {
            return null;
        } else {
            short[] result = new short[dataLength / 2];

            for (int i = 0; i < result.length; i++) {
                result[i] = readShort();
            }

            return result;
        }
    }
    private static boolean seekFile(short key) {
        if (loadingScreenOn) {
            // draw the loading screen while files are being read
            long currentTime;
            // More than 5 s since the last call starts a new loading session. Setting lastTipTime
            // to 0 makes pickLoadingTip run on this same call.
            if ((currentTime = System.currentTimeMillis()) - lastSeekTime > 5000L) {
                lastSeekTime = currentTime;
                lastTipTime = 0L;
            }

            lastSeekTime = currentTime;
            if (currentTime - lastTipTime >= 4000L) {
                lastTipTime = currentTime;
                pickLoadingTip();
            }

            // The screen is redrawn at most every 200 ms, however many files are sought in
            // between.
            if (currentTime - lastLoadingDrawTime >= 200L) {
                lastLoadingDrawTime = currentTime;
                graphics.setColor(9266272);
                fillRect(0, 0, 180, 320);
                dynamicTexts[loadingLabelSlot] = loadingLabels[loadingDots];
                if (tipsReady) {
                    drawDialogSized(150, loadingLabelSlot - 50, loadingTipId, 3);
                } else {
                    drawPanel(15, 148, 150, 24, loadingLabelSlot - 50, 2);
                }

                // loadingDotsTimer gains 200 per redraw, and the frame advances when it reaches 500,
                // which is every third redraw. loadingDots cycles 0..3, so loadingLabels needs at least
                // four entries.
                if ((loadingDotsTimer += 200) >= 500) {
                    if (loadingDots++ >= 3) {
                        loadingDots = 0;
                    }

                    loadingDotsTimer = 0;
                }
            }

            instance.flushGraphics();
            clearKeys();
        }

        int fileIndex;
        // fromCache and cachePos are reset before the lookup so that a miss or an uncached entry
        // reads from the stream, not from the previous entry's memory copy.
        cacheIndex = fileIndex = findFileIndex(key);
        cachePos = 0;
        fromCache = false;
        // A cached entry is served from memory without touching the stream, so streamPos and
        // openArchiveId still describe the open archive.
        if (fileIndex >= 0 && fileCache[fileIndex] != null) {
            dataLength = fileSizes[fileIndex];
            fromCache = true;
            return true;
        } else if (fileIndex == -1) {
            return false;
        } else {
            dataLength = fileSizes[fileIndex];
            // the open archive is already positioned before the entry: skip forward
            if (openArchiveId == archiveIds[fileIndex] && streamPos <= fileOffsets[fileIndex]) {
                int bytesToSkip = fileOffsets[fileIndex] - streamPos;
                if (fromCache) {
                    cachePos += bytesToSkip;
                } else {
                    streamPos += bytesToSkip;

                    try {
                        // skip may move fewer bytes than asked, so it repeats until the whole gap
                        // is consumed.
                        for (; bytesToSkip > 0; bytesToSkip = (int) ((long) bytesToSkip - fileStream.skip(bytesToSkip))) {
                        }
                    } catch (Exception ignored) {}
                }

                // A non-negative cache flag keeps the entry in memory after its first read. The
                // flag is read as a signed byte, so stored values 128..255 count as negative.
                if (cacheFlags[fileIndex] >= 0 && fileCache[fileIndex] == null) {
                    cacheFile(fileIndex);
                }

                return true;
            } else {
                try {
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                            cacheIndex = -1;
                            openArchiveId = -1;
                        } catch (Exception ignored) {}

                        fileStream = null;
                    }

                    // Archive files are named by archive id, so id 3 opens "/3.bfc". The stream is
                    // then skipped to the entry's offset.
                    InputStream archiveStream = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(archiveIds[fileIndex]).append(".bfc").toString());
                    fileStream = new DataInputStream(archiveStream);
                    for (long left = fileOffsets[fileIndex]; left > 0; left -= fileStream.skip(left)) {
                    }
                    openArchiveId = archiveIds[fileIndex];
                    streamPos = fileOffsets[fileIndex];
                    if (cacheFlags[fileIndex] >= 0 && fileCache[fileIndex] == null) {
                        cacheFile(fileIndex);
                    }

                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }
        }
    }
    /**
     * The stream branch loops because read may return fewer bytes than asked. It returns null on
     * an I/O error.
     */
    private static byte[] readBytes(byte[] result, int offset, int length) {
        if (fromCache) {
            System.arraycopy(fileCache[cacheIndex], cachePos, result, 0, length);
            cachePos += length;
            return result;
        } else {
            streamPos += length;

            try {
                while (length > 0) {
                    int read = fileStream.read(result, offset, length);
                    length -= read;
                    offset += read;
                }

                return result;
            } catch (Exception ignored) {
                return null;
            }
        }
    }
    /**
     * Big-endian in both branches, so cached and streamed entries decode alike. A failed stream
     * read returns -1, which cannot be told apart from a stored -1.
     */
    private static short readShort() {
        if (fromCache) {
            short result = (short) (fileCache[cacheIndex][cachePos] << 8 | (fileCache[cacheIndex][cachePos + 1]) & 255);
            cachePos += 2;
            return result;
        } else {
            streamPos += 2;

            try {
                return fileStream.readShort();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }
    private static int readUnsignedByte() {
        if (fromCache) {
            int result = fileCache[cacheIndex][cachePos] & 255;
            cachePos++;
            return result;
        } else {
            streamPos++;

            try {
                return fileStream.readUnsignedByte();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }
    private static byte readByte() {
        if (fromCache) {
            byte result = fileCache[cacheIndex][cachePos];
            cachePos++;
            return result;
        } else {
            streamPos++;

            try {
                return fileStream.readByte();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }
    /**
     * Big-endian: bytes 00 00 01 02 read as 258.
     */
    private static int readInt() {
        if (fromCache) {
            int result = (fileCache[cacheIndex][cachePos] & 255) << 24 | (fileCache[cacheIndex][cachePos + 1] & 255) << 16 | (fileCache[cacheIndex][cachePos + 2] & 255) << 8 | (fileCache[cacheIndex][cachePos + 3]) & 255;
            cachePos += 4;
            return result;
        } else {
            streamPos += 4;

            try {
                return fileStream.readInt();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }
    /**
     * Record layout: the level, sound, music and first-run bytes, then slotBoardSettings,
     * slotFlagBytes, slotUsed and slotNameChars, each as a 4-byte little-endian length followed by
     * its data. slotUsed flags take one byte each; slotNameChars entries take two, low byte first.
     */
    private static void saveSettings() {
        // 4 flag bytes plus a 4-byte little-endian length before each array
        int length = 20;
        if (slotBoardSettings != null) {
            length += slotBoardSettings.length;
        }

        if (slotFlagBytes != null) {
            length += slotFlagBytes.length;
        }

        if (slotUsed != null) {
            length += slotUsed.length;
        }

        if (slotNameChars != null) {
            length += slotNameChars.length << 1;
        }

        // With the sizes allocated at class load, this is 20 + 30 + 18 + 3 + 48 = 119 bytes.
        byte[] data = new byte[length];
        int pointer = 0;
        data[pointer++] = languageIndex;
        data[pointer++] = (byte)(vibrationOn ? 1 : 0);
        data[pointer++] = (byte)(freeWillOn ? 1 : 0);
        data[pointer++] = (byte)(savePromptOn ? 1 : 0);
        int saveBlockALength;
        if (slotBoardSettings == null) {
            saveBlockALength = 0;
        } else {
            saveBlockALength = slotBoardSettings.length;
        }

        // A null array is written with length 0.
        data[pointer++] = (byte)saveBlockALength;
        data[pointer++] = (byte)(saveBlockALength >> 8);
        data[pointer++] = (byte)(saveBlockALength >> 16);
        data[pointer++] = (byte)(saveBlockALength >>> 24);

        for (int i = 0; i < saveBlockALength; i++) {
            data[pointer++] = slotBoardSettings[i];
        }

        int animFramesLength;
        if (slotFlagBytes == null) {
            animFramesLength = 0;
        } else {
            animFramesLength = slotFlagBytes.length;
        }

        data[pointer++] = (byte)animFramesLength;
        data[pointer++] = (byte)(animFramesLength >> 8);
        data[pointer++] = (byte)(animFramesLength >> 16);
        data[pointer++] = (byte)(animFramesLength >>> 24);

        for (int i = 0; i < animFramesLength; i++) {
            data[pointer++] = slotFlagBytes[i];
        }

        int menuFlagsLength;
        if (slotUsed == null) {
            menuFlagsLength = 0;
        } else {
            menuFlagsLength = slotUsed.length;
        }

        data[pointer++] = (byte)menuFlagsLength;
        data[pointer++] = (byte)(menuFlagsLength >> 8);
        data[pointer++] = (byte)(menuFlagsLength >> 16);
        data[pointer++] = (byte)(menuFlagsLength >>> 24);

        for (int i = 0; i < menuFlagsLength; i++) {
            data[pointer++] = (byte)(slotUsed[i] ? 1 : 0);
        }

        int inventoryLength;
        if (slotNameChars == null) {
            inventoryLength = 0;
        } else {
            inventoryLength = slotNameChars.length;
        }

        data[pointer++] = (byte)inventoryLength;
        data[pointer++] = (byte)(inventoryLength >> 8);
        data[pointer++] = (byte)(inventoryLength >> 16);
        data[pointer++] = (byte)(inventoryLength >>> 24);

        for (int i = 0; i < inventoryLength; i++) {
            data[pointer++] = (byte)slotNameChars[i];
            data[pointer++] = (byte)(slotNameChars[i] >> 8);
        }

        writeRecord(data, recordName);
    }
    /**
     * Reads fields in the order saveSettings writes them. Returns false when no record exists or the
     * data runs short, but fields assigned before the failure keep their new values.
     */
    private static boolean loadSettings() {
        byte[] data;
        if ((data = readRecord(recordName)) == null) {
            return false;
        } else {
            int pointer = 0;

            try {
                languageIndex = data[pointer++];
                vibrationOn = data[pointer++] == 1;
                freeWillOn = data[pointer++] == 1;
                savePromptOn = data[pointer++] == 1;
                // Little-endian: bytes 1E 00 00 00 give 30.
                int saveBlockALength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                // A zero length leaves slotBoardSettings and slotFlagBytes null, while slotUsed and
                // slotNameChars become empty arrays.
                slotBoardSettings = null;
                if (saveBlockALength > 0) {
                    slotBoardSettings = new byte[saveBlockALength];

                    for (int i = 0; i < saveBlockALength; i++) {
                        slotBoardSettings[i] = data[pointer + i];
                    }

                    pointer += saveBlockALength;
                }

                int animFramesLength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                slotFlagBytes = null;
                if (animFramesLength > 0) {
                    slotFlagBytes = new byte[animFramesLength];

                    for (int i = 0; i < animFramesLength; i++) {
                        slotFlagBytes[i] = data[pointer + i];
                    }

                    pointer += animFramesLength;
                }

                int menuFlagsLength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                slotUsed = new boolean[menuFlagsLength];
                if (menuFlagsLength > 0) {
                    for (int i = 0; i < menuFlagsLength; i++) {
                        slotUsed[i] = data[pointer + i] == 1;
                    }

                    pointer += menuFlagsLength;
                }

                int inventoryLength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                slotNameChars = new short[inventoryLength];
                if (inventoryLength > 0) {
                    for (int i = 0; i < inventoryLength; i++) {
                        // Low byte, then high byte. The short cast restores the sign, so FE FF
                        // reads as -2.
                        slotNameChars[i] = (short) ((data[pointer + (i << 1)] & 255) + ((data[pointer + (i << 1) + 1] << 8) & 65280));
                    }
                }

                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    // Save layout: fixed header fields, then little-endian length-prefixed arrays
    private static boolean readSlot(int slot) {
        byte data[];
        if ((data = readRecord("PMDATA" + slot)) == null) {
            return false;
        }
        int offset = 0;

        try {
            playerMoney = data[0] & 255 | data[1] << 8 & '\uff00' | data[2] << 16 & 16711680 | data[3] << 24 & -16777216;
            offset += 4;
            statusFlagCount = data[4] & 255 | data[5] << 8 & '\uff00' | data[6] << 16 & 16711680 | data[7] << 24 & -16777216;
            offset += 4;
            needTimer = data[8] & 255 | data[9] << 8 & '\uff00' | data[10] << 16 & 16711680 | data[11] << 24 & -16777216;
            offset += 4;
            currentRoute = data[12] & 255 | data[13] << 8 & '\uff00' | data[14] << 16 & 16711680 | data[15] << 24 & -16777216;
            offset += 4;
            lastDoneRoute = data[16] & 255 | data[17] << 8 & '\uff00' | data[18] << 16 & 16711680 | data[19] << 24 & -16777216;
            offset += 4;
            currentStep = data[20] & 255 | data[21] << 8 & '\uff00' | data[22] << 16 & 16711680 | data[23] << 24 & -16777216;
            offset += 4;
            doneRoutes = data[24] & 255 | data[25] << 8 & '\uff00' | data[26] << 16 & 16711680 | data[27] << 24 & -16777216;
            offset += 4;
            shownHints = data[28] & 255 | data[29] << 8 & '\uff00' | data[30] << 16 & 16711680 | data[31] << 24 & -16777216;
            offset += 4;
            // Health and energy are 16-bit signed values.
            openZones = (short)(data[32] & 255 | data[33] << 8 & '\uff00');
            offset += 2;
            startedStageBits = (short)(data[34] & 255 | data[35] << 8 & '\uff00');
            offset += 2;
            companionUnit = data[36];
            ++offset;
            stayingUnit = data[37];
            ++offset;
            stayingUnitZone = data[38];
            ++offset;
            levelIndex = data[39];
            ++offset;
            // The fixed header ends at byte 44: eight ints, two shorts and four bytes. Each
            // following array has a 4-byte count. Booleans take one byte each (only 1 is true),
            // shorts two bytes and ints four, all little-endian.
            int count = data[40] & 255 | data[41] << 8 & '\uff00' | data[42] << 16 & 16711680 | data[43] << 24 & -16777216;
            offset += 4;
            // A count of zero or less leaves slotNameChars, equipment and savedExits null, while the
            // other arrays become empty. A negative count for those others throws, and the load
            // returns false.
            playerOutfit = null;
            if (count > 0) {
                playerOutfit = new byte[count];
                for (int i = 0; i < count; ++i) {
                    playerOutfit[i] = data[i + 44];
                }

                // This equals offset += count, since offset is 44 here.
                offset = count + 44;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            playerAttrs = null;
            if (count > 0) {
                playerAttrs = new byte[count];
                for (int i = 0; i < count; ++i) {
                    playerAttrs[i] = data[offset + i];
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            savedExits = null;
            if (count > 0) {
                savedExits = new byte[count];
                for (int i = 0; i < count; ++i) {
                    savedExits[i] = data[offset + i];
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            statusFlags = new boolean[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    statusFlags[i] = data[offset + i] == 1;
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            listedPersons = new boolean[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    listedPersons[i] = data[offset + i] == 1;
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            savedRuleActive = new boolean[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    savedRuleActive[i] = data[offset + i] == 1;
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            savedColors = new short[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    savedColors[i] = (short)(data[offset + (i << 1)] & 255 | data[offset + (i << 1) + 1] << 8 & '\uff00');
                }

                offset += count << 1;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            savedCardStats = new short[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    savedCardStats[i] = (short)(data[offset + (i << 1)] & 255 | data[offset + (i << 1) + 1] << 8 & '\uff00');
                }

                offset += count << 1;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            opposedLevels = new int[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    opposedLevels[i] = data[offset + (i << 2)] & 255 | data[offset + (i << 2) + 1] << 8 & '\uff00' | data[offset + (i << 2) + 2] << 16 & 16711680 | data[offset + (i << 2) + 3] << 24 & -16777216;
                }

                offset += count << 2;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            attr3Levels = new int[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    attr3Levels[i] = data[offset + (i << 2)] & 255 | data[offset + (i << 2) + 1] << 8 & '\uff00' | data[offset + (i << 2) + 2] << 16 & 16711680 | data[offset + (i << 2) + 3] << 24 & -16777216;
                }
            }

            // The last array's length is not added to offset because nothing follows it.
            return true;
        } catch (Exception ex) {
            // A record too short for its counts ends here. Fields assigned before the failure keep
            // their new values.
            return false;
        }
    }
    /**
     * Each store holds a single record: an empty store gets it added, otherwise record 1 is
     * replaced. Errors are swallowed.
     */
    private static void writeRecord(byte[] bytes, String name) {
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore(name, true)) != null) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }

                store.closeRecordStore();
                store = null;
            }
        } catch (Exception ex) {
        }

        // This is reached with an open store only when adding or replacing the record threw.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }
    /**
     * Opening with create set means reading an absent slot creates an empty store. getRecord(1)
     * then throws, and null is returned.
     */
    private static byte[] readRecord(String name) {
        byte[] recordBytes = null;
        RecordStore recordStore = null;

        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)) != null) {
                recordBytes = recordStore.getRecord(1);
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {
            recordBytes = null;
        }

        // This is reached with an open store only when getRecord threw.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        return recordBytes;
    }
    /**
     * Sets this frame's left and right labels even when no key is pressed. Returns leftChoice for key
     * bit 2048, rightChoice for 4096 and otherwise -1. It always returns -1 while input is locked.
     */
    private static int readSoftKeys(int leftChoice, int rightChoice) {
        if (inputLocked) {
            return -1;
        } else {
            leftLabel = leftChoice;
            rightLabel = rightChoice;
            if (isKeyPressed(2048)) {
                return leftChoice;
            } else if (isKeyPressed(4096)) {
                return rightChoice;
            } else {
                return -1;
            }
        }
    }
    private static int readSoftKeysOrSelect(int leftChoice, int rightChoice, boolean fireSelectsLeft) {
        if (inputLocked) {
            return -1;
        } else {
            leftLabel = leftChoice;
            rightLabel = rightChoice;
            if (isKeyPressed(2048)) {
                return leftChoice;
            } else if (isKeyPressed(4096)) {
                return rightChoice;
            } else {
                // Also accepts key bit 1, held now but not in the previous state, as the left
                // choice when fireSelectsLeft holds and leftChoice is not negative.
                return fireSelectsLeft && (leftChoice >= 0) && (currentKeys & 1) > 0 && (previousKeys & 1) == 0 ? leftChoice : -1;
            }
        }
    }
    /**
     * Draws the labels recorded since the last call and resets them to -1, so callers must set
     * them every frame to keep them on screen. Both rest on y 318, the left starting at x 2 and
     * the right ending at x 178.
     */
    private static void drawSoftKeyLabels() {
        if (labelSprites == null) {
            return;
        } else {
            if (leftLabel >= 0) {
                drawImageAt(labelSprites[leftLabel], 2, 318 - labelHeights[leftLabel]);
                leftLabel = -1;
            }

            if (rightLabel >= 0) {
                drawImageAt(labelSprites[rightLabel], 178 - labelWidths[rightLabel], 318 - labelHeights[rightLabel]);
                rightLabel = -1;
            }

        }
    }
    /**
     * Big-endian, as PNG chunk lengths and CRCs are written; the save data uses little-endian
     * instead.
     */
    private static byte[] toBytes(int wordValue) {
        byte[] bytes;
        bytes = new byte[4];
        bytes[0] = (byte) (wordValue >>> 24);
        bytes[1] = (byte) (wordValue >> 16);
        bytes[2] = (byte) (wordValue >> 8);
        bytes[3] = (byte) wordValue;
        return bytes;
    }
    /**
     * Both names are turned into ids with crc16 before lookup.
     */
    public static Image loadImage(String name, String palette) {
        return buildImage(crc16(name), crc16(palette));
    }
    // Rebuilds a full PNG from a stripped resource and the shared PNG template
    private static Image buildImage(short imageFileId, short paletteFileId) {
        byte[] imageBytes = loadFileById(imageFileId);
        if (imageBytes == null) {
            return null;
        } else {
            Image img;
            // A resource that already begins with the PNG signature bytes 0x89 'P' skips the
            // rebuild and is decoded as is.
            if (imageBytes[0] != -119 && imageBytes[1] != 80) {
                short paletteId = paletteFileId;
                byte[] source = imageBytes;
                if (pngTemplate == null) {
                    pngTemplate = loadFileById((short) -8473);
                }

                int idatLength = source.length - 18;
                // The size is the signature plus IHDR (33), the IDAT chunk with its four restored
                // trailer bytes (idatLength + 16), and the 12-byte IEND. A 118-byte resource gives
                // 33 + 116 + 12 = 161 bytes.
                int length = 33 + (idatLength + 12 + 4) + 12;

                // Colour type 3 is indexed colour in PNG, so only these images need a PLTE chunk.
                boolean isType3Image = source[0] == 3;

                if (isType3Image) {
                    int fileIndex = findFileIndex(paletteId);
                    int dataOffset = fileOffsets[fileIndex];
                    byte paletteArchive = archiveIds[fileIndex];
                    int matchIndex = -1;

                    // Palettes are cached by the file's offset and bank, not by id. An entry
                    // planted by storeColorTable for the same palette file is found here and used
                    // instead of the stored palette.
                    for (int i = 0; i < 14; ++i) {
                        if (cachedOffsets[i] == dataOffset && cachedBanks[i] == paletteArchive) {
                            paletteFlags = cachedFlags[i];
                            paletteSize = cachedSizes[i];
                            paletteCrc = cachedCrcs[i];
                            paletteData = cachedPalettes[i];
                            matchIndex = i;
                            break;
                        }
                    }

                    if (matchIndex < 0) {
                        matchIndex = nextCacheSlot;
                        seekFile(paletteId);
                        cachedFlags[matchIndex] = readByte();
                        // The stored count is one less than the entry count, so a palette holds 1
                        // to 256 entries.
                        cachedSizes[matchIndex] = 1 + readUnsignedByte();
                        cachedCrcs[matchIndex] = readInt();
                        cachedPalettes[matchIndex] = new byte[cachedSizes[matchIndex] * 3];
                        readBytes(cachedPalettes[matchIndex], 0, cachedPalettes[matchIndex].length);
                        cachedOffsets[matchIndex] = dataOffset;
                        cachedBanks[matchIndex] = paletteArchive;
                        paletteFlags = cachedFlags[matchIndex];
                        paletteSize = cachedSizes[matchIndex];
                        paletteCrc = cachedCrcs[matchIndex];
                        paletteData = cachedPalettes[matchIndex];
                        // Once the counter reaches 14, later misses cycle through slots 10 to 13
                        // only, leaving slots below 10 to storeColorTable.
                        if (++nextCacheSlot >= 14) {
                            nextCacheSlot = 10;
                        }
                    }
                    // PLTE adds 12 bytes of framing plus 3 per entry, and 13 template bytes when
                    // flag bit 0 is set. With 16 entries and the bit set this is 12 + 48 + 13 =
                    // 73.
                    length += 12 + paletteSize * 3 + 13 * (paletteFlags & 1);
                }

                byte[] png = new byte[length];
                System.arraycopy(pngTemplate, 0, png, 0, 29);
                // Offsets 16-23 hold width and height in IHDR. Only their low two bytes come from
                // the resource; the high bytes stay as in the template. Offset 25 is the colour
                // type and 29-32 the IHDR CRC.
                png[18] = source[2];
                png[19] = source[3];
                png[22] = source[4];
                png[23] = source[5];
                png[29] = source[6];
                png[30] = source[7];
                png[31] = source[8];
                png[32] = source[9];
                png[25] = source[0];
                int pos = 33;
                if (isType3Image) {
                    System.arraycopy(toBytes(paletteSize * 3), 0, png, 33, 4);
                    // Template bytes 42-45 give the PLTE chunk type. The palette CRC read from the
                    // file follows the entries.
                    png[37] = pngTemplate[42];
                    png[38] = pngTemplate[43];
                    png[39] = pngTemplate[44];
                    png[40] = pngTemplate[45];
                    System.arraycopy(paletteData, 0, png, 41, paletteData.length);
                    pos = 41 + paletteData.length;
                    System.arraycopy(toBytes(paletteCrc), 0, png, pos, 4);
                    pos += 4;
                    if ((paletteFlags & 1) == 1) {
                        System.arraycopy(pngTemplate, 29, png, pos, 13);
                        pos += 13;
                    }
                }

                // The IDAT length counts four more bytes than the copied data. Source bytes 14-17
                // are written right after it as the end of the stream, then source bytes 10-13 as
                // the chunk CRC.
                System.arraycopy(toBytes(idatLength + 4), 0, png, pos, 4); // copy to the big array
                System.arraycopy(pngTemplate, 46, png, pos + 4, 4);
                System.arraycopy(source, 18, png, pos + 8, idatLength);

                int end = pos + (idatLength + 8);
                System.arraycopy(source, 14, png, end, 4);
                System.arraycopy(source, 10, png, end + 4, 4);
                // Template bytes 52-63 are the 12-byte IEND chunk.
                System.arraycopy(pngTemplate, 52, png, end + 8, 12);

                // This clears only the working reference; the palette stays in its cache slot.
                paletteData = null;
                imageBytes = png;
            }

            img = Image.createImage(imageBytes, 0, imageBytes.length);
            System.gc();
            sleep(10L);
            return img;
        }
    }
    /**
     * Table-driven CRC-32 with the reflected polynomial 0xEDB88320 (-306674912 as an int), as PNG
     * chunks use. The table is built on the first call.
     */
    private static int updateCrc(int crc, byte[] buf) {
        if (crcTable == null) {
            crcTable = new int[256];

            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) > 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }
        }

        for (int i = 0; i < buf.length; ++i) {
            crc = crcTable[(crc ^ buf[i]) & 255] ^ crc >>> 8;
        }

        return crc;
    }
    private static void drawImageAt(int index, int x, int y) {
        drawImageFull(index, x, y, false, 0);
    }
    public static void drawImageFull(int index, int x, int y, boolean mirrorImage, int angle) {
        if (index < 0) {
            return;
        }
        // Images are held per collection, so several indices can share one loaded image. A missing
        // one is loaded on its first draw.
        short collId = imageCollection[index];
        if (collectionImages[collId] == null) {
            loadImageAt(index);
        }
        // The per-entry transform adds to the caller's: bit 0 forces mirroring, and bits 1-2 add
        // 90, 180 or 270 degrees.
        if (imageTransforms[index] != 0) {
            mirrorImage |= (imageTransforms[index] & 1) > 0;
            angle += (imageTransforms[index] & 6) * 45;
        }

        int drawMode;
        // Only mode 0 (built from a file) and mode 3 (blank mutable image) are drawn; other modes
        // draw nothing.
        if ((drawMode = collectionModes[collId] & 7) == 0 || drawMode == 3) {
            Image img = collectionImages[collId];
            short width = imageWidths[index];
            short height = imageHeights[index];
            short regionX = regionOffsetsX[index];
            short regionY = regionOffsetsY[index];
            int pivotX = imageOffsetX[index];
            int pivotY = imageOffsetY[index];
            // The angle is rounded to a quarter turn and combined with the mirror bit into an
            // index from 0 to 7. For example, angle 100 gives (145 / 90) & 3 = 1, so transformIndex = 2, or 3
            // when mirrored.
            int transformIndex = ((angle + 45) / 90 & 3) << 1;
            if (mirrorImage) {
                transformIndex |= 1;
            }

            // Moves the entry's anchor (pivotX, pivotY) into the transformed frame, so the region keeps
            // that anchor at (x, y) under any transform.
            switch (transformIndex) {
                case 1:
                    pivotX = width - pivotX;
                    break;
                case 2: {
                    int temp = pivotX;
                    pivotX = height - pivotY;
                    pivotY = temp;
                    break;
                }
                case 3: {
                    int temp = pivotX;
                    pivotX = height - pivotY;
                    pivotY = width - temp;
                    break;
                }
                case 4:
                    pivotX = width - pivotX;
                    pivotY = height - pivotY;
                    break;
                case 5:
                    pivotY = height - pivotY;
                    break;
                case 6: {
                    int temp = pivotX;
                    pivotX = pivotY;
                    pivotY = width - temp;
                    break;
                }
                case 7: {
                    int temp = pivotX;
                    pivotX = pivotY;
                    pivotY = temp;
                    break;
                }
                default:
                    break;
            }
            graphics.drawRegion(img, regionX, regionY, width, height, transformTable[transformIndex], x - pivotX, y - pivotY, 0);
        }

    }
    public static int getWidth(int index) {
        return imageWidths[index];
    }
    public static int getHeight(int index) {
        return imageHeights[index];
    }
    public static int getOffsetX(int index) {
        if (index >= 0) {
            return imageOffsetX[index];
        }

        return 0;
    }
    public static int getOffsetY(int index) {
        if (index >= 0) {
            return imageOffsetY[index];
        }

        return 0;
    }
    public static void loadImageAt(int index) {
        if (index < 0) {
            return;
        }

        short collId = imageCollection[index];
        if (collectionImages[collId] == null) {
            if (index == 2530 || index == 2052 || index == 1574) {
                System.out.println("LOADING LEG IMAGE: " + index + " collection: " + collId);
            }
            int mode;
            if ((mode = collectionModes[collId] & 7) == 0) {
                collectionImages[collId] = buildImage(collectionFileIds[collId], collectionPaletteIds[collId]);
                return;
            }

            if (mode == 3) {
                // A mode 3 image is sized by this entry, not by the other entries of the
                // collection.
                collectionImages[collId] = Image.createImage(imageWidths[index], imageHeights[index]);
            }
        }

    }
    /**
     * Plants a palette of 0xRRGGBB colours (higher bits ignored) for the palette file of the
     * image's collection. Only mode 0 collections are affected. A null array frees the slot again.
     * Images already built keep their colours until released and rebuilt.
     */
    private static void storeColorTable(int index, int[] color) {
        short collId = imageCollection[index];
        switch (collectionModes[collId] & 7) {
            case 0: {
                short paletteId = collectionPaletteIds[collId];
                int fileIndex = findFileIndex(paletteId);
                int slot = -1;

                // Prefers a slot already keyed to this palette file over the first empty one (bank
                // and offset both 0). Only slots 0 to 9 are searched.
                for (int i = 0; i < 10; ++i) {
                    if (cachedBanks[i] == archiveIds[fileIndex] && cachedOffsets[i] == fileOffsets[fileIndex]
                            || slot < 0 && cachedBanks[i] == 0 && cachedOffsets[i] == 0) {
                        slot = i;
                    }
                }

                if (color == null) {
                    cachedBanks[slot] = 0;
                    cachedOffsets[slot] = 0;
                    cachedPalettes[slot] = null;
                    return;
                }

                cachedBanks[slot] = archiveIds[fileIndex];
                cachedOffsets[slot] = fileOffsets[fileIndex];
                // Flag 1 makes buildImage insert the 13 template bytes after the PLTE chunk.
                cachedFlags[slot] = 1;
                cachedSizes[slot] = color.length;
                cachedPalettes[slot] = new byte[color.length * 3];
                int pos = 0;

                for (int i = 0; i < color.length; ++i) {
                    cachedPalettes[slot][pos++] = (byte) (color[i] >> 16);
                    cachedPalettes[slot][pos++] = (byte) (color[i] >> 8);
                    cachedPalettes[slot][pos++] = (byte) color[i];
                }

                // CRC over the "PLTE" chunk type followed by the palette bytes
                int crc = updateCrc(updateCrc(-1, new byte[]{
                    80, 76, 84, 69
                }), cachedPalettes[slot]);
                // CRC-32 starts at -1 and is inverted at the end; updateCrc does neither.
                cachedCrcs[slot] = ~crc;
                break;
            }
            default:
                break;
        }

    }
    /**
     * Drops the whole collection image, so every index sharing that collection reloads on its next
     * draw.
     */
    public static void releaseImage(int index) {
        if (index < 0) {
            return;
        }

        collectionImages[imageCollection[index]] = null;
    }
    private static void loadAll(int[] group) {
        for (int i = 0; i < group.length; i++) {
            loadImageAt(group[i]);
        }
    }
    private static void loadAll2D(int[][] group) {
        for (int i = 0; i < group.length; i++) {
            for (int j = 0; j < group[i].length; j++) {
                loadImageAt(group[i][j]);
            }
        }
    }
    private static void loadRange(int startIndex, int count) {
        // count becomes the exclusive end index.
        count += startIndex;
        for (int i = startIndex; i < count; i++) {
            loadImageAt(i);
        }
    }
    private static void releaseRange(int startIndex, int count) {
        count += startIndex;
        for (int i = startIndex; i < count; i++) {
            releaseImage(i);
        }
    }
    private static void releaseAll(int[] group) {
        for (int i = 0; i < group.length; i++) {
            releaseImage(group[i]);
        }
    }
    private static void releaseAll2D(int[][] group) {
        for (int i = 0; i < group.length; i++) {
            for (int j = 0; j < group[i].length; j++) {
                releaseImage(group[i][j]);
            }
        }
    }
    public static void onMenuFromGame() {
    }
    public static void onWorldRestored() {
    }
    public static void onSlotLoaded() {
    }
    public static void unusedHook() {
    }
   // ---- members that no part holds ----

   /** The music that starts when play enters each of the 7 zones; the game registers one music track, 1. */
   private static short[] levelTracks = {1, 1, 1, 1, 1, 1, 1};

   /** Whether unit (an order 0..20) is the player's companion, who is offered no social actions. */
   private static boolean isAlly(int unit) {
      return unit == companionUnit;
   }

   /** Whether a saved game is being played: its slot is in use, so leaving play may save it. */
   private static boolean isPlaying() {
      return isSlotUsed(currentSaveSlot);
   }

   /**
    * The board's input for one frame: times the frame, turns the held direction keys into the
    * cursor's accelerations (inputDx across, inputDy down), which in play end the pin on a picked
    * entity, and the select key into a tap at the cursor.
    */
   private static void steerCursor() {
      updateTiming();
      if (isKeyHeld(8)) {
         inputDx = -64;
      } else if (isKeyHeld(16)) {
         inputDx = 64;
      }
      if (isKeyHeld(32)) {
         inputDy = -64;
      } else if (isKeyHeld(64)) {
         inputDy = 64;
      }
      if ((inputDx | inputDy) != 0 && mode == 0) {
         pickedEntity = -1;
      }
      if (isKeyPressed(1) && !isKeyHeld(2048)) {
         int x = (boardX - cameraX) >> 16;
         int y = (boardY - cameraY) >> 16;
         handleTouch(x, y, 1);
         handleTouch(x, y, 3);
      }
   }

   /** Loads the text pack group before play; a full zone load passes mode 5, a re-entry 0. */
   private static void loadResources(int group, int first, int mode, int last) {
      TextRenderer.load(group);
   }
}
