package unnamed;

import dk.PMMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs the game loop on its own thread. Static state is reached through instance, which the
 * constructor sets, so only one screen is expected.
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
   // Key codes grouped by the bit they set in the key state masks.
   private static short[][] keyMap = {{53, -6, -5, 32, 10}, {48, 108, 46}, {-7, 8}, {52, -3}, {54, -4}, {50, -1}, {56, -2},
         {49}, {51}, {55}, {57}};
   private static Graphics screenGraphics;
   public static Graphics graphics;
   private static int tickCount = 0;
   private static boolean pauseScreenLoaded = false;
   public static byte[] dataBuffer;
   private static short[] tileData;
   private static boolean[][][] collisionFlags;
   public static short currentId;
   public static byte levelIndex;
   private static int loadingStage = -1;
   private static boolean introDone = false;
   private static KeyHandler keyHandler = null;
   private static boolean keyHandlerFinished = false;
   public static boolean inputLocked = false;
   private static boolean keyHandlerEnabled = true;
   /**
    * One row per character, each with nine groups of frame ids. Each character's ids sit 1208
    * above the previous one's, e.g. 3650 then 4858. Within character 0, consecutive ids differ by
    * the matching frameCounts entry, e.g. 3650 + 122 = 3772.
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
   private static short[] extraFrameIds = {3646, 3647, 3648, 3649};
   /**
    * Pose ids follow the same 1208 step per character, e.g. 3996 then 5204. Within a group they
    * step by 19.
    */
   private static short[][][] characterPoseIds = {{{3996, 4015, 4034}, {4053, 4072, 4091}}, {{5204, 5223, 5242}, {5261, 5280, 5299}},
         {{6412, 6431, 6450}, {6469, 6488, 6507}}, {{7620, 7639, 7658}, {7677, 7696, 7715}},
         {{8828, 8847, 8866}, {8885, 8904, 8923}}, {{10036, 10055, 10074}, {10093, 10112, 10131}},
         {{11244, 11263, 11282}, {11301, 11320, 11339}}};
   private static int[][][] characterAttributes = {{{-1, 1, -1, 1, 1, 3, -1, -1, -1, -1}, {-1, 1, -1, 0, 0, 1, -1, 0, -1, -1}},
         {{-1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {-1, 0, -1, 0, 1, 0, -1, -1, -1, -1}},
         {{1, 0, -1, 1, 2, 2, -1, -1, -1, -1}, {0, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
         {{-1, 1, -1, 1, 2, 3, 0, -1, -1, -1}, {-1, 0, -1, 0, 0, 0, -1, -1, -1, -1}},
         {{-1, 1, 2, 1, 1, 3, -1, -1, 0, 3}, {-1, 1, 2, 0, 0, 1, -1, 0, 0, 3}},
         {{-1, 0, 0, 1, 2, 2, -1, -1, 0, 1}, {-1, 0, 0, 0, 1, 0, -1, -1, 0, 1}},
         {{1, 0, 1, 1, 2, 2, -1, -1, 0, 0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0}},
         {{-1, 1, 2, 1, 2, 3, 0, -1, 0, 2}, {-1, 0, 2, 0, 0, 0, -1, -1, 0, 2}}};
   private static short[][] frameTable;
   public static short[] baseFrameIds = {3650, 3894, 4129, 4167, 4227, 4566, 4494, 4495, 4561, 3646, 4053};
   /**
    * Parallel to baseFrameIds, and the two must keep one length (11). Entry i is the gap to the
    * next id in that group, e.g. 3894 + 51 = 3945.
    */
   public static short[] frameCounts = {122, 51, 19, 30, 89, 73, 1, 66, 5, 1, 19};
   public static int viewX;
   public static int viewY;
   private static short[] objectX;
   private static short[] objectY;
   public static int[] xPositions;
   public static int[] yPositions;
   private static boolean[] objectActive;
   public static short[] objectTypes;
   public static short[] objectStates;
   public static short[] objectFrames;
   public static short[] objectTimers;
   private static short[] objectFlags;
   private static byte[] objectDirections;
   private static short[] objectWidths;
   private static short[] objectHeights;
   private static short[] objectSpeeds;
   private static Sprite[] sprites;
   private static short[] spriteIds;
   public static int objectCount;
   private static short selectedObject;
   private static short hoveredObject;
   private static short[] targetX;
   private static short[] targetY;
   public static short[] pathX;
   public static short[] pathY;
   public static byte selectedIndex = -1;
   private static byte fadeLevel = 127;
   private static int[] colorTable;
   private static Sprite[] effectSprites;
   private static short effectCount;
   public static Panel[] panels;
   private static byte panelCount;
   public static byte[] panelOrder;
   private static int[] panelOffsets;
   private static byte activePanel;
   private static int panelTimer;
   private static short[] panelIds;
   public static byte cursorPosition;
   public static byte selectedRow = -1;
   public static byte selectedColumn = -1;
   public static byte selectedItem = -1;
   private static int scrollOffset;
   private static int scrollTarget;
   public static byte marginLeft;
   public static byte marginTop;
   public static byte itemWidth;
   public static byte itemHeight;
   private static short[] checkValues = {14977, 29548, -9459, 15389, 602, 11027, 29703};
   private static MenuItem currentMenuItem;
   public static MenuItem[] menuItems;
   private static short[] menuIds;
   public static short[] menuValues;
   private static byte[] menuFlags;
   private static byte[] menuStates;
   private static byte[] menuTypes;
   private static byte menuIndex;
   private static boolean menuOpen;
   private static boolean menuChanged;
   private static short[] dialogX;
   private static short[] dialogY;
   private static byte dialogIndex;
   private static short[][] dialogLines;
   private static short[][] dialogWidths;
   private static byte[][] dialogData;
   private static boolean dialogVisible;
   private static short[] textIds;
   private static short[] textX;
   private static short[] textY;
   private static byte textIndex;
   private static short textTimer;
   private static byte textState;
   public static short[][] layoutTable = {{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
   private static short[] titleTextIds = {229, 230, 231, 232, 233, 234, 235};
   private static int playerFrame = 0;
   private static int playerY = 168;
   // Positions with a "Fixed" suffix hold 16.16 fixed-point values.
   private static int playerYFixed = 168 << 16;
   private static int playerX = 90;
   private static int playerSpeed = 0;
   private static int playerMinX;
   private static int playerMaxX;
   private static int playerMinY;
   private static int playerMaxY;
   private static int[] playerTrail;
   private static int scoreValue;
   private static int bestScore;
   private static int[] itemX;
   private static int[] itemY;
   private static int[] itemSpeed;
   private static int[] itemType;
   private static final int[] itemSizes = {8, 16};
   private static int itemCount;
   private static int itemTimer;
   private static int spawnTimer;
   private static int spawnInterval;
   private static Gauge scoreGauge;
   private static Gauge timeGauge;
   private static Gauge lifeGauge;
   private static Gauge powerGauge;
   private static Gauge bonusGauge;
   private static int[] goodItemFrames = {3477, 3478, 3479};
   private static int[] badItemFrames = {3477, 3480, 3481};
   private static boolean itemsFalling;
   private static final int[] levelItemCounts = {3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 7};
   private static int[] levelSpawnRates = {22282, 22282, 22282, 16384, 16384, 16384, 16384, 16384, 13107, 13107, 11141, 11141, 9830};
   private static int currentStage;
   private static boolean[] stageCleared;
   private static int[] stageDurations = {5500, 5000, 4500, 5000, 4800, 4600, 4200, 5800, 5600, 5400, 6000, 5400, 6000};
   private static int stageTimer;
   private static final int[] stageTargets = {100, 100, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
   private static int stageScore;
   private static int stageBonus;
   private static int[] stagePoints = {1, 1, 1, 2, 2, 2, 2, 5, 5, 5, 10, 10, 20};
   private static int comboCount;
   private static int comboTimer;
   private static int missCount;
   private static boolean stageOver;
   private static Gauge comboGauge;
   private static Gauge missGauge;
   private static int resultTimer;
   private static boolean resultShown;
   private static Sprite[] resultSprites;
   private static final short[] resultConstants = {-7199, 9277};
   private static int resultX;
   private static int resultY;
   private static int resultWidth;
   private static int resultHeight;
   private static int resultState;
   private static boolean resultReady;
   private static int bonusPlayerX = 90;
   private static int bonusPlayerSpeed = 0;
   private static int bonusPlayerY = 168;
   /**
    * Starts at the same y as bonusPlayerY, in 16.16 form.
    */
   private static int bonusPlayerYFixed = 168 << 16;
   private static int bonusPlayerFrame = 0;
   private static int bonusMinX;
   private static int bonusMaxX;
   private static int bonusMinY;
   private static int bonusMaxY;
   private static int bonusScore;
   private static int bonusTimer;
   private static int bonusState;
   private static boolean bonusActive;
   private static int bonusCount = 0;
   private static int bonusTargetX;
   private static int bonusTargetY;
   private static int bonusHits = 0;
   private static int bonusMisses;
   private static int bonusCombo;
   private static int bonusLevel;
   private static int[] laneX = {0, 0};
   private static int[] laneY = {0, 0};
   private static int[] laneSpeed = {0, 0};
   private static int[] laneType = {0, 0};
   private static int[] laneTimer = {0, 0};
   private static int[] laneSizes = {8, 16};
   private static int laneIndex = 0;
   private static int laneCount;
   private static int laneDelay;
   private static int laneStep;
   private static int[] shotX = {0, 0};
   private static int shotCount = 0;
   private static int shotTimer;
   private static int shotSpeed;
   private static int[] shotY = {0, 0};
   private static int[] shotState = {0, 0};
   private static int[] shotDirection = {0, 0};
   private static int[] shotFrame = {0, 0};
   private static boolean canMoveLeft = true;
   private static boolean canMoveRight = true;
   private static int dragStartX;
   private static int dragStartY;
   private static Gauge energyGauge;
   private static Gauge heatGauge;
   private static int raceDistance;
   private static int raceSpeed;
   private static int raceTimer;
   private static int raceLap;
   private static int racePosition;
   private static int raceTarget;
   private static int raceBoost;
   private static int raceFuel;
   private static int raceState;
   private static int raceCountdown;
   private static int raceResult;
   private static boolean raceStarted;
   private static boolean raceFinished;
   private static Actor raceActor;
   private static int lives;
   private static int textBaseId;
   private static int textOffset;
   private static int timeLimit;
   private static int elapsed;
   private static int targetScore;
   private static int currentScore;
   private static int displayedScore;
   private static int bonusPoints;
   private static int penaltyPoints;
   private static int roundNumber;
   private static int roundTimer;
   private static int roundState;
   private static int roundResult;
   private static int hitCount;
   private static int missTotal;
   private static int streak;
   private static int bestStreak;
   private static int accuracy;
   private static int speedFactor;
   private static int[] roundScores;
   private static boolean[] roundWon;
   private static int menuCursor;
   private static int menuScroll;
   private static int menuSize;
   private static boolean menuWrap;
   private static int animationFrame;
   private static int[] animationFrames;
   private static short[] blinkFrames;
   private static int blinkInterval;
   private static int[] levelLives;
   private static int[] levelEnemies;
   private static int[] levelSpeeds;
   private static int enemyX;
   private static int enemyY;
   private static int enemySpeed;
   private static int enemyCount;
   private static int enemyTimer;
   private static int enemyDirection;
   private static int enemyState;
   private static boolean enemyVisible;
   private static boolean enemyHit;
   private static boolean enemyEscaped;
   private static int targetPosX;
   private static int targetPosY;
   private static int targetRadius;
   private static int targetTimer;
   private static boolean targetLocked;
   private static int meterValue;
   private static int meterMax;
   private static int meterSpeed;
   private static int meterDirection;
   private static int[] barValues;
   private static int[] barTargets;
   private static int[] barSpeeds;
   private static int[] barColors;
   private static final int[] zoneMasks;
   private static final int[] zoneFrames;
   private static int zoneIndex;
   private static int[] zoneScores;
   private static int zoneTimer;
   private static final int[] ratingFrames;
   private static final int[] ratingColors;
   private static final int[] ratingThresholds;
   private static int swingAngle;
   private static int swingSpeed;
   private static int swingPower;
   private static int swingTimer;
   private static int swingState;
   private static int swingTargetX;
   private static int swingTargetY;
   private static int swingResult;
   private static int[] swingHistory;
   private static final int[] levelTimes;
   private static Gauge[] gauges;
   private static boolean gaugesVisible;
   private static final int[] levelRounds;
   private static final int[] levelGoals;
   private static int goalProgress;
   private static Gauge goalGauge;
   private static int jumpHeight;
   private static int jumpSpeed;
   private static int jumpTimer;
   private static int jumpCount;
   private static Sprite heroSprite;
   private static Sprite shadowSprite;
   private static int heroFrame;
   private static boolean heroJumping;
   private static boolean heroFalling;
   private static int finalPlayerY;
   private static int finalPlayerYFixed;
   private static int finalPlayerStep;
   private static int finalMinX;
   private static int finalMaxX;
   private static int finalVelocityX;
   private static int finalVelocityY;
   private static int finalState;
   private static int finalPlayerX;
   private static int finalPlayerFrame;
   private static int obstacleX;
   private static int obstacleY;
   private static int obstacleSpeed;
   private static int obstacleTimer;
   private static int obstacleType;
   private static int obstacleInterval;
   private static boolean obstacleActive;
   private static int[] levelObstacleCounts;
   private static int[] levelObstacleSpeeds;
   private static int[] levelObstacleGaps;
   private static int distance;
   private static int distanceGoal;
   private static int distanceStep;
   private static int crashCount;
   private static int crashTimer;
   private static int[] crashFrames;
   private static int crashFrame;
   private static boolean crashed;
   private static boolean recovered;
   private static int resultScore;
   private static int resultRank;
   private static byte resultStars;
   private static int resultDelay;
   private static int resultStep;
   private static boolean resultSaved;
   private static short resultTextId;
   public static int selectedLevel;
   private static int levelCount;
   private static int[] levelScores;
   private static int[] levelStars;
   private static int[] levelBestTimes;
   private static int[] levelAttempts;
   private static int[] levelStates;
   private static int scrollX;
   private static int scrollY;
   private static boolean scrolling;
   private static short[] mapX;
   private static short[] mapY;
   private static int mapWidth;
   private static int mapHeight;
   private static int mapOffsetX;
   private static int mapOffsetY;
   private static short mapSelection;
   private static byte[][] mapData;
   private static short[] nodeX;
   private static short[] nodeY;
   private static short[] nodeLinks;
   private static short[] nodeTypes;
   private static short[] nodeIcons;
   private static short[] nodeLabels;
   private static boolean[] nodeVisited;
   private static boolean[] nodeLocked;
   private static short[] nodeOrder;
   private static long lastFrameTime;
   private static int[] timerStarts;
   private static int[] timerDurations;
   private static boolean wrongOrientation;
   private static boolean stateChangePending;
   private static int previousState;
   public static int gameMode;
   private static int nextState;
   private static int nextStateParam;
   public static boolean paused;
   private static long pauseStartTime;
   private static long pauseDuration;
   private static boolean firstRun;
   private static DataInputStream dataStream;
   private static int dataOffset;
   private static boolean dataLoaded;
   private static int loadedPack;
   private static int loadedImage;
   private static int loadedSound;
   private static boolean soundEnabled;
   private static byte[][] soundData;
   private static int soundCount;
   private static short[] soundIds;
   private static byte[] soundTypes;
   private static int[] soundLengths;
   private static byte[] recordData;
   private static int[] recordValues;
   private static int recordSize;
   private static int defaultFrame;
   private static int[] lookupTable;
   private static String recordStoreName;
   private static int recordId;
   private static int recordCount;
   private static int[] fileOffsets;
   private static int[] fileSizes;
   private static int[] fileIds;
   private static byte[] fileBuffer;
   private static int fileIndex;
   private static int fileCount;
   private static int filePosition;
   private static byte[] readBuffer;
   private static int[] cacheIds;
   private static int[] cacheSizes;
   private static byte[][] cacheData;
   private static byte[] cacheTypes;
   private static int[] cacheTimes;
   private static int[] cacheHits;
   private static int cacheLimit;
   private static int[] cacheOrder;
   private static int cacheCount;
   private static short[] imageX;
   private static short[] imageY;
   private static short[] imageWidths;
   private static short[] imageHeights;
   private static short[] imageOffsetsX;
   private static short[] imageOffsetsY;
   private static short[] imageFiles;
   private static short[] imageFlags;
   private static int imageCount;
   private static Image[] images;
   private static byte[] imageStates;
   private static short[] paletteIds;
   private static short[] paletteColors;

   static {
      // Every per-level table here and above has 13 entries, indexed by level 0..12. Lengthening
      // one table means lengthening all of them.
      int[] levelSteps = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
      lives = 1;
      textBaseId = 547;
      timeLimit = 5000;
      speedFactor = 9830;
      blinkFrames = new short[]{3455, 3456, 3455};
      blinkInterval = 1000;
      levelLives = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
      levelEnemies = new int[]{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3};
      levelSpeeds = new int[]{19660, 22282, 26214, 30146, 34078, 39321, 45219, 52428, 60293, 68812, 79298, 91095, 104857};
      enemyDirection = 1;
      zoneMasks = new int[]{8, 1, 16};
      zoneFrames = new int[]{3470, 3469, 3471};
      ratingFrames = new int[]{3473, 3474, 3475};
      // These are Graphics 0xRRGGBB values, e.g. 16711680 is 0xFF0000 and 65280 is 0x00FF00. Entry
      // i goes with ratingFrames[i].
      ratingColors = new int[]{16711680, 16735779, 65280};
      // The thresholds step by 65536 / 3: 21845, then 43690, then 65536. They are ascending, so a
      // scan can stop at the first one not yet passed.
      ratingThresholds = new int[]{21845, 43690, 65536};
      levelTimes = new int[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
      levelRounds = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
      levelGoals = new int[]{6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000, 12500};
      jumpCount = 0;
      finalPlayerY = 168;
      // Must agree with finalPlayerY, as 168 << 16.
      finalPlayerYFixed = 168 << 16;
      finalPlayerStep = 10;
      finalPlayerX = 90;
      int playerFrameCopy = finalPlayerFrame;
      obstacleInterval = 750;
      levelObstacleCounts = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5};
      levelObstacleSpeeds = new int[]{19660, 20971, 22937, 24903, 26869, 28835, 31457, 33423, 36700, 39321, 42598, 45219, 49152};
      levelObstacleGaps = new int[]{32768, 32768, 32768, 32768, 29491, 29491, 26214, 26214, 22937, 19660, 16384, 13107, 9830};
      crashFrames = new int[]{3466, 3467, 3468};
      selectedLevel = -1;
      mapSelection = -1;
      wrongOrientation = false;
      stateChangePending = true;
      gameMode = -2;
      firstRun = true;
      dataStream = null;
      dataLoaded = false;
      loadedPack = -1;
      loadedImage = -1;
      loadedSound = -1;
      soundCount = 0;
      defaultFrame = 4129;
      lookupTable = new int[256];
      recordStoreName = "PMDATA";
      // The six cache arrays are parallel, indexed by slot, and must share one length (14).
      // cacheLimit stays below that length.
      cacheIds = new int[14];
      cacheSizes = new int[14];
      cacheData = new byte[14][];
      cacheTypes = new byte[14];
      cacheTimes = new int[14];
      cacheHits = new int[14];
      cacheLimit = 10;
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
      Resources.stopAll();
      Resources.releaseAll();
      setSoundState(2);
      Resources.stopAll();
   }

   public final void showNotify() {
   }

   public final void launch(PMMIDlet owner) {
      midlet = owner;
      Thread thread = new Thread(this);
      // Priority 5 is Thread.NORM_PRIORITY.
      thread.setPriority(5);
      thread.start();
   }

   public final void run() {
      screenGraphics = this.getGraphics();
      initGame(-1);
      // All drawing uses a fixed 180x320 portrait area, whatever the real canvas size.
      setClip(0, 0, 180, 320);
      setCursorIndex(8, 0);
      paused = false;

      do {
         // Landscape orientation is not supported: blank the screen until it turns back.
         if (instance.getWidth() > instance.getHeight()) {
            Resources.stopAll();
            Resources.releaseAll();
            graphics.setColor(0);
            setClip(0, 0, instance.getWidth(), instance.getHeight());
            fillRect(0, 0, instance.getWidth(), instance.getHeight());
            instance.flushGraphics();
            wrongOrientation = true;
         }

         if (wrongOrientation) {
            // A square screen (width == height) does not leave this state; only a strictly taller
            // screen does.
            if (instance.getWidth() < instance.getHeight()) {
               setClip(0, 0, 180, 320);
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
            if (!pauseScreenLoaded) {
               initPauseScreen();
               Renderer.init();
               pauseScreenLoaded = true;
            }

            graphics.setColor(0);
            fillRect(0, 0, 180, 320);
            // Pause bar colour 0xCCCCCC.
            graphics.setColor(13421772);
            fillRect(0, 140, 180, 40);
            int value;
            // A negative value is clamped to 0 before it is used as a string index.
            if ((value = PointerInput.currentValue()) < 0) {
               value = 0;
            }

            Renderer.drawText(90, 160, Renderer.getString(value, 1), 1, 3);
            // This resumes when paused was cleared during this frame, or when a group-0 key goes
            // down without bit 2048 set. Soft key -6 sets both bits, so it alone does not resume.
            if (!paused || isKeyPressed(1) && !isKeyHeld(2048)) {
               paused = false;
               clearKeys();
               resumeFromPause();
               setSoundState(1);
               // Only these modes restart music on resume. In mode 1 the intro must be done; in
               // mode 7 loading must have reached stage 2.
               if (gameMode == 1) {
                  if (!introDone) {
                     playMusic(1, -1);
                  }
               } else if (gameMode == 7) {
                  if (loadingStage >= 2) {
                     playMusic(1, -1);
                  }
               } else if (gameMode == 11 || gameMode == 10 || gameMode == 9 || gameMode == 12) {
                  playMusic(1, -1);
               }
            }

            drawPauseOverlay();
            instance.flushGraphics();
            // Only this branch advances the key masks here. Without it, isKeyPressed above could
            // not see a new press.
            updateKeys();
         } else if (stateChangePending) {
            // State handler phases: 0 enters, 1 updates, 2 leaves a state.
            handleState(gameMode, 2);
            previousState = gameMode;
            // The flag is cleared before the enter phase runs, so a change requested while
            // entering is kept for the next pass.
            stateChangePending = false;
            handleState(gameMode = nextState, 0);
            // Clearing keys stops a key held across the change from counting as a fresh press in
            // the new state.
            clearKeys();
         } else {
            handleState(gameMode, 1);
         }
      } while (gameMode != -1);

      Resources.stopAll();
      Resources.releaseAll();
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
      // Only mode 14, unpaused and unlocked, feeds keys to keyHandler. The key still updates
      // keyState afterwards either way.
      if (keyHandler != null && keyHandlerEnabled && gameMode == 14 && !paused && !inputLocked && keyHandler.handleKey(keyCode) == 1) {
         keyHandlerFinished = keyHandler.isComplete();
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
      if ((currentKeys & 2048) != 0) {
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
      // Phase codes for handlePointer: 1 press, 2 drag, 3 release.
      handlePointer(x, y, 1);
   }

   public final void pointerDragged(int x, int y) {
      handlePointer(x, y, 2);
   }

   public final void pointerReleased(int x, int y) {
      handlePointer(x, y, 3);
   }
}
