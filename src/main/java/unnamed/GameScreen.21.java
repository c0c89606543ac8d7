package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that keeps all game state in static fields. Positions and world bounds are 16.16
 * fixed point, and the view is 180 by 320. handleState drives each numbered state through its
 * enter, update and exit steps.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int focusIndex = 0;
    private static int lastKey = 0;

    public static int frameCount = 0;

    private static int musicFlags = 0;

    private static int dragIndex = 0;

    private static int animPhase = 0;

    private static int cursorIndex2 = 0;

    private static int actionTimer = 0;

    private static int activeTableIndex = -1;

    private static boolean dirty3;

    /**
     * Each of 0..7 appears exactly once.
     */
    private static final int[] buttonOrder = {0, 2, 5, 7, 3, 1, 6, 4};

    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int clipWidth;

    private static boolean paused2 = false;

    private static final int[][] choiceTable = {
            {2, 15, 19},
            {3, 16, 18}
    };

    private static int idleFrames = 0;

    private static int cameraX;
    private static int cameraY2;
    private static boolean finished;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static short currentSlot;
    private static short followTargetAlt;
    private static boolean stateLocked;
    private static int scrollX2;
    private static int menuId;
    private static int lastScreenY;
    private static int cursorIndex;
    private static int lastY;
    private static int boardX;
    private static int boardY;
    private static int scrollX;
    private static int fadeIn;
    private static int fadeOut;
    private static int cursorX;
    private static int cursorY;
    private static boolean dirty;
    private static short dragIndex2;
    private static int pathIndex;

    private static short[] lastPosition = new short[2];

    private static boolean paused;
    private static boolean dirty2 = false;
    private static byte currentLevel = -1;

    private static long lastFrameTime;
    private static long elapsedTime;

    private static short[] frameIds = {126, 129, 127, 128, 130, 131, 132};

    private static short hitPoints;
    private static short lastPicked;
    private static long lastTickTime;
    private static boolean isLoaded;

    private static Sprite[] sprites2;

    private static int animTimer;
    private static byte frameIndex2;
    private static int barRow = 2;

    private static boolean dirty5 = false;
    private static boolean musicOn2 = false;
    private static int cursor;

    private static boolean inMenu = false;

    private static byte[] dirDy = {0, 1, 0, -1};

    private static int bulletCount;
    private static short[] bulletX;
    private static short[] bulletY;
    private static short[] bulletDY;
    private static short[] bulletType;
    private static short cursorTile;
    private static int goalDx;
    private static int goalDy;
    private static short goalNode;
    private static short scrollY;
    private static int mapWidth2;
    public static byte[] buffer2;
    private static short[] stageTable;
    private static byte[] scratchBytes;

    private static byte mapWidth;
    private static byte currentLevel2;
    public static byte soundVolume;
    public static byte cellFlag;

    private static boolean musicOn = true;

    private static boolean firstRun = true;

    public static byte levelIndex;

    private static boolean gameOver = false;

    /**
     * Three save slots of eight item ids each.
     */
    private static short[] inventory = new short[24];
    /**
     * Two rows of 21 values, copied into cardStats when a slot loads.
     */
    private static short[] buffer = new short[42];
    /**
     * Three values, copied into colorTable2[0] when a slot loads.
     */
    private static short[] initialShorts = new short[3];

    private static byte[] bufferBytes;
    private static boolean[] hitFlags;

    private static int currentSlot2 = 0;

    private static short[] offsets;
    private static short[] cameraState;
    private static byte[] tileFlags;

    private static short[][][] mapCells;
    private static boolean[][][] visited;
    private static byte[][][] actionExtra;
    private static byte[][] mapData;
    private static byte[] activeEvents;

    private static int currentStage = -1;
    private static int currentLevel3;
    private static byte mapColumns = 0;
    private static byte mapRows = 0;
    private static int worldMaxX;
    private static int worldMaxY;
    private static int fillColor;
    private static int[] levelData;
    private static short[] tileOffsetA = new short[3];
    private static short[] commandBuffer = new short[3];
    private static short[] commandArgs = new short[3];

    /**
     * Step passed to every slot animation update on the slots screen.
     */
    private static int frameDelta = 40;

    public static int score;
    public static short cursorX2;
    public static short cursorY3;

    private static int pendingKey;

    private static int dragAnchorY;

    public static byte mode;

    private static int pressX;
    private static int pressY;
    private static int screenMode;

    private static boolean hasItem = false;

    private static short[] mainMenuItems = {511, 512, 514, 322, 323, 513, 515};

    private static short[] menuItemsA = {352, 353, 348, 350};
    private static short[] menuSubItemsA = {352, 353, 349, 351};

    private static short[] menuItemsB = {354, 356, 358, 360, 362};
    private static short[] menuSubItemsB = {355, 357, 359, 361, 363};

    private static short[] menuItemsC = {364, 366, 368, 370};
    private static short[] menuSubItemsC = {365, 367, 369, 371};

    private static short[] buttonIds = {-2, -2, -2, -2, -2, 517};

    private static short[] sideIds = {176, 177, 178, 179, 180};

    private static short[] buttonRow = new short[4];

    private static boolean inSubMenu = false;

    private static int pendingDialog;
    private static int selectedMenu = -1;

    private static int selectedSub = -1;
    /**
     * menuItemsA is static, so this read through a null GameScreen expression is resolved on the
     * class and throws no NullPointerException. menuItemsA must stay declared above this line, or
     * the initializer would still see null.
     */
    private static short[] menuIds = ((GameScreen) null).menuItemsA;
    /**
     * This is the same kind of static read. menuIds and menuSubIds start as the A lists and are
     * always switched together.
     */
    private static short[] menuSubIds = ((GameScreen) null).menuSubItemsA;

    private static Sprite hoverSprite;

    private static Sprite[] slotSprites = new Sprite[3];

    private static byte[] slotKinds = new byte[3];

    private static byte[] slotStyles = new byte[3];

    private static Animation[] slotAnims = new Animation[3];

    private static byte[][] slotData = new byte[3][];

    private static short[][] slotFrames = new short[3][];

    /**
     * -1 means no slot is hovered.
     */
    private static int hoverSlot = -1;

    private static short[] optionIds = {374, 372, 376, 378, 311, 312, 313, 314};

    public static boolean paused3 = false;

    private static int actionA;
    private static int phaseStart;
    private static int phaseElapsed;
    private static int phaseDuration;
    private static int actionKind;

    private static boolean keyEnabled = true;

    private static int transitionBase;
    private static int holdTime;

    private static int[] musicSlots = {3419, 3420, 3417, 3418};

    private static short[][] colorTable2;
    private static short[][] cardStats;
    private static Sprite activeSprite;

    /**
     * Reassigned with the same values on leaving the menu after action 11, so keep both lists
     * equal.
     */
    private static byte[] boardSettings = {15, 5, 16, 20, 24, 28, 15, 32, 36, 15};

    private static byte[] cardTable;
    private static int[] historyKeys;
    private static int[] historyTimes;
    private static int[][] historyValues;
    /**
     * Length of every per-entity array: the entities plus 21 actor slots.
     */
    public static int cursorT;
    /**
     * Slot index of actor 0; the entities occupy the indices below it.
     */
    public static int baseIndex;

    private static short[] cardFlags;
    private static short[] cardOrient;

    /**
     * Positions in 16.16 fixed point, one per entity or actor slot.
     */
    public static int[] xs;
    public static int[] ys;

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
                        // pendingPosY selects the entry path. -1 loads the level from its file;
                        // other values only re-enter the running level.
                        int targetState = pendingPosY;
                        inMenu = false;
                        resetGameState();

                        int rebuild = 0;
                        int playMusic = 0;
                        int missingResources;
                        // missingResources is 1 when resource 0 had to be loaded, and it later
                        // suppresses the music start and the idleFrames reset. A full load passes
                        // 5 to loadResources; re-entry passes 0.
                        if ((missingResources = !hasResource(0) ? 1 : 0) != 0) {
                            loadResources(0, 0, targetState == -1 ? 5 : 0, 0);
                        }
                        int transition = 0;
                        if (targetState == -1) {
                            cacheEnabled = true;
                            syncLoader();
                            byte level = levelIndex;
                            syncLoader();

                            for (int command = 0; command < 3; command++) {
                                // Each commandTable row holds three id/argument pairs, with ids at
                                // even positions and arguments at odd ones.
                                commandBuffer[command] = commandTable[level][command << 1];
                                commandArgs[command] = commandTable[level][(command << 1) + 1];
                                preloadResource(commandBuffer[command]);
                            }

                            fillColor = -1;
                            switch (level) {
                                case 0:
                                case 2:
                                case 6:
                                    fillColor = 149366;
                                    break;
                                default:
                                    break;
                            }

                            // Header: three big-endian words holding the table sizes
                            byte[] levelBytes = loadFileById(levelFiles[level]);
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
                            levelParam = paramValue;
                            pageCount = 0;
                            int scoreIndex = levelScores.length;
                            while (--scoreIndex >= 0) {
                                levelScores[scoreIndex] = 0;
                            }
                            scriptStep = 0;
                            scriptCursor = 0;
                            int lookupIndex = (lookupTable = new short[lookupTotal]).length;
                            while (--lookupIndex >= 0) {
                                lookupTable[lookupIndex] = 0;
                            }
                            lookupCount = 0;

                            // Room for the level entities plus 21 actors
                            int total = (baseIndex = staticTotal + movingTotal) + 21;
                            cursorT = total;
                            cardFlags = new short[total];
                            cardOrient = new short[total];
                            xs = new int[total];
                            ys = new int[total];
                            cellOccupied = new boolean[total];
                            gridX = new short[total];
                            gridY = new short[total];
                            boundsOffset = new short[total];
                            boundsSize = new short[total];
                            cardWidths = new short[total];
                            byteBuffer = new byte[total];
                            cardIndex = new short[total];
                            entityKinds = new short[total];
                            entityGroups = new short[total];
                            colorTable3 = new short[total];

                            stageFlags = 3;
                            fillArray(actorIds = new int[10], -1);
                            actorObjs = new Animation[10];
                            cooldownA = 0;
                            cooldownB = 0;
                            historyKeys = new int[5];
                            historyTimes = new int[5];
                            historyValues = new int[5][10];
                            cardTable = loadData((short) -26973);

                            short[] orientArray = cardOrient;
                            int[] xArray = xs;
                            int[] yArray = ys;
                            short[] gridXArray = gridX;
                            short[] gridYArray = gridY;
                            short[] offsetArray = boundsOffset;
                            short[] sizeArray = boundsSize;
                            short[] widthArray = cardWidths;
                            byte[] byteArray = byteBuffer;
                            short[] colorArray = colorTable3;

                            // Defaults: orientation 80, grid -1 for a slot not yet placed, and
                            // color -1 for none.
                            for (int index = 0; index < cursorT; index++) {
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
                            entityCount = 0;
                            animatedCount = 0;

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
                            byte volumeByte = levelBytes[offset++];
                            byte flagByte = levelBytes[offset++];
                            mapWidth = tileColumns;
                            currentLevel2 = tileRows;
                            soundVolume = volumeByte;
                            cellFlag = flagByte;

                            mapWidth2 = tileColumns;
                            int tileTotal;
                            scratchBytes = new byte[tileTotal = tileColumns * tileRows];
                            bulletType = new short[tileTotal];

                            byte[] tiles = scratchBytes;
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

                            // tileOffsetA has room for three values, so a count above 3 throws
                            // ArrayIndexOutOfBoundsException.
                            int offsetCount = levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff;
                            offset += 2;

                            for (int offsetIndex = 0; offsetIndex < offsetCount; offsetIndex++) {
                                tileOffsetA[offsetIndex] = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                offset += 2;
                            }

                            int entityTotal = staticTotal + movingTotal;

                            // Each record is type (2 bytes), flags (2), tile Y (1) and tile X (1),
                            // with Y before X. When flag 4 is set, a 16-bit count and that many
                            // 2-byte pairs follow. Flag 0x10 takes data from animIds with a stride
                            // of 16 and wins over flag 0x20, which uses animTimes with a stride of
                            // 3.
                            for (int entity = 0; entity < entityTotal; entity++) {
                                short typeIndex = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                offset += 2;
                                short flags = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                offset += 2;
                                byte tileY = levelBytes[offset++];
                                short tileX = (short) levelBytes[offset++];
                                short index = entityCount;
                                cellOccupied[index] = false;
                                cardFlags[index] = flags;
                                // This clears bit 0x10 of the default orientation 80 before the
                                // flip bit (8) and the flag-8 bit (0x20) are added.
                                cardOrient[index] &= ~0x10;
                                int flipped;
                                if ((flipped = (flags & 2) != 0 ? 1 : 0) != 0) {
                                    cardOrient[index] |= 8;
                                }
                                if ((flags & 8) != 0) {
                                    cardOrient[index] |= 0x20;
                                }
                                // Tile coordinates become 16.16 fixed point. They come from signed
                                // bytes, so values above 127 turn negative.
                                xs[index] = tileX << 16;
                                ys[index] = tileY << 16;
                                colorTable3[index] = (short) index;

                                int dataIndex = 0;
                                short size = 0;
                                if ((flags & 0x10) != 0) {
                                    dataIndex = typeIndex << 4;
                                    short boxOffset = animIds[dataIndex + 2];
                                    short boxSize = boundsSize[index] = animIds[dataIndex + 3];
                                    // The mirrored low byte is 1 - (size + offset), taken as a
                                    // byte; the high byte is kept. Example: offset low byte 2 and
                                    // size 6 give -7, stored as 0xF9.
                                    if (flipped != 0) {
                                        // Mirror the low byte of the offset
                                        boxOffset = (short) ((short) (boxOffset & ~0xff)
                                                | (short) ((byte) (-((byte) boxSize + (byte) boxOffset) + 1) & 0xff));
                                    }
                                    boundsOffset[index] = boxOffset;
                                    size = animIds[dataIndex + 4];
                                } else if ((flags & 0x20) != 0) {
                                    dataIndex = typeIndex * 3;
                                    size = animTimes[dataIndex + 2];
                                }
                                // A flipped entity gets the two bytes of its size swapped, e.g.
                                // 0x0A14 becomes 0x140A. This holds for sizes whose high byte is
                                // below 0x80.
                                cardWidths[index] = flipped == 0 ? size : (short) (size >> 8 | size << 8);
                                cardIndex[index] = (short) dataIndex;

                                short kind = 0;
                                int group = 0;
                                short behaviour = 0;
                                if ((flags & 0x10) != 0) {
                                    behaviour = animIds[dataIndex + 7];
                                    kind = animIds[dataIndex + 8];
                                } else if ((flags & 0x20) != 0) {
                                    behaviour = animTimes[dataIndex];
                                    kind = animTimes[dataIndex + 1];
                                }
                                // Behaviour 0 puts the entity in group 1, whose kind is preloaded
                                // later. Behaviour 1 puts it in group 2 and replaces its kind with
                                // the next free index into entityArray. Behaviour 2 gives group 4,
                                // and any other value leaves group 0.
                                switch (behaviour) {
                                    case 0:
                                        group = 1;
                                        break;
                                    case 1:
                                        group = 2;
                                        kind = animatedCount++;
                                        break;
                                    case 2:
                                        group = 4;
                                        break;
                                    default:
                                        break;
                                }
                                entityKinds[index] = kind;
                                entityGroups[index] = (short) group;
                                entityCount++;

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
                            // group, so the count matches animatedCount and every kind assigned
                            // above fits entityArray.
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
                            entityArray = new Animation[animatedTotal];

                            // Each link is two 16-bit words joined as low | high << 16. Links are
                            // stored from levelScores[0] upward, since scriptStep was reset to 0,
                            // so levelScores must hold at least linkTotal entries.
                            for (int link = 0; link < linkTotal; link++) {
                                int low = levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff;
                                int high = levelBytes[offset + 2] << 8 & 0xff00 | levelBytes[offset + 3] & 0xff;
                                offset += 4;
                                levelScores[scriptStep++] = low & 0xffff | high << 16;
                            }

                            for (int entry = 0; entry < lookupTotal; entry++) {
                                short value = (short) (levelBytes[offset] << 8 & 0xff00 | levelBytes[offset + 1] & 0xff);
                                lookupTable[lookupCount++] = value;
                                offset += 2;
                            }

                            refreshLayout();
                            // The spawn value packs the tile X in its low byte and the tile Y in
                            // the next byte, both signed. Example: 0x0C05 puts the cursor at x 5
                            // << 16, y 12 << 16.
                            short spawn = getSpawnValue(0);
                            resetDragState();
                            // dirty2 is static and never cleared here, so resources 0 and 1 are
                            // preloaded only on the first level load.
                            if (!dirty2) {
                                dirty2 = true;
                                preloadResource(0);
                                preloadResource(1);
                                lastPosition[0] = 0;
                                lastPosition[1] = 1;
                            }
                            moveCursorTo((byte) spawn << 16, (byte) (spawn >> 8 & 0xff) << 16);
                            boardX = cursorX2 << 16;
                            boardY = cursorY3 << 16;
                            resetSelection();

                            // The spawn is read and applied again after resetSelection, and the
                            // camera is centered on it. 90 and 160 are half of the 180 by 320
                            // view.
                            short spawnAgain = getSpawnValue(0);
                            resetDragState();
                            moveCursorTo((byte) spawnAgain << 16, (byte) (spawnAgain >> 8 & 0xff) << 16);
                            cameraX = (cursorX2 << 16) - 90 * 65536;
                            cameraY2 = (cursorY3 << 16) - 160 * 65536;
                            currentSlot = -1;
                            followTargetAlt = -8;

                            int setupTotal = baseIndex;
                            for (int entity = 0; entity < setupTotal; entity++) {
                                short flags = cardFlags[entity];
                                short animId = 0;
                                int source = 0;
                                if ((flags & 0x10) != 0) {
                                    source = 0;
                                } else if ((flags & 0x20) != 0) {
                                    source = 1;
                                }
                                short dataIndex = cardIndex[entity];
                                short kind;
                                if ((kind = entityKinds[entity]) != -1) {
                                    short group;
                                    if (((group = entityGroups[entity]) & 1) != 0) {
                                        preloadResource(kind);
                                    } else if ((group & 2) != 0) {
                                        if (source == 0) {
                                            animId = animIds[dataIndex + 8];
                                        } else if (source == 1) {
                                            animId = animTimes[dataIndex + 1];
                                        }
                                        // create may return null, and that slot of entityArray
                                        // then stays null. Starting each animation on a random
                                        // frame keeps identical entities out of step.
                                        Animation animation = Animation.create(animId);
                                        entityArray[kind] = animation;
                                        if (animation != null) {
                                            animation.setFlipped((cardOrient[entity] & 8) != 0);
                                            animation.start();
                                            animation.setFrame(nextRandomLow() % animation.getFrameCount());
                                        }
                                    }
                                }
                            }

                            // needMore drops to 0 the first time spawnActor refuses an actor,
                            // which ends every later spawning pass. The spawn order is actor 0,
                            // hudMode, secondActor, stage actors, event actors, then random ones.
                            int needMore = 1;
                            spawnActor(0);
                            if (hudMode != -1) {
                                spawnActor(hudMode);
                                actors[hudMode].setActive(true);
                            }
                            spawnActor(secondActor);

                            byte[] stageActors;
                            // Stage actors come from actionExtra only when both the stage and the
                            // level are set. Each one spawns only if its level bits match
                            // levelIndex.
                            if ((stageActors = currentStage >= 0 && currentLevel3 >= 0 ? actionExtra[currentStage][currentLevel3] : null) != null) {
                                for (int actorIndex = 0; actorIndex < stageActors.length; actorIndex++) {
                                    if (getItemBits(stageActors[actorIndex], 1) == levelIndex && !spawnActor(stageActors[actorIndex])) {
                                        needMore = 0;
                                        break;
                                    }
                                }
                            }

                            // Actor ids run 1..20 here. An actor is event-driven when some
                            // non-empty entry of activeEvents maps to it through offsets.
                            for (int actor = 1; actor < 21; actor++) {
                                boolean eventActive = false;
                                for (int event = 0; event < activeEvents.length; event++) {
                                    if (activeEvents[event] != -1 && offsets[activeEvents[event]] == actor) {
                                        eventActive = true;
                                        break;
                                    }
                                }

                                if (eventActive && getItemBits(actor, 1) == levelIndex && !spawnActor(actor)) {
                                    needMore = 0;
                                    break;
                                }
                            }

                            if (needMore != 0) {
                                int start;
                                // The sweep covers all 21 ids once, starting at a random id and
                                // wrapping. Example: start 15 visits 15..20, then 0..14. Ids 0 and
                                // hudMode were handled above and are skipped.
                                int end = (start = nextRandom() % 21) + 21;
                                for (int step = start; step < end; step++) {
                                    int actor = step;
                                    if (step >= 21) {
                                        actor -= 21;
                                    }
                                    if (actor != 0 && actor != hudMode && getItemBits(actor, 1) == levelIndex && !spawnActor(actor)) {
                                        needMore = 0;
                                        break;
                                    }
                                }
                            }

                            // This keeps picking random unspawned ids and only stops once
                            // spawnActor refuses one.
                            if (needMore != 0) {
                                boolean retry = true;
                                do {
                                    int actor = nextRandom() % 21;
                                    if (actors[actor] == null) {
                                        retry = spawnActor(actor);
                                    }
                                } while (retry);
                            }

                            // At most seven actors may be spawned, since activeActors holds seven
                            // ids.
                            activeActors = new byte[7];
                            int activeCount = 0;
                            for (int actor = 0; actor < 21; actor++) {
                                if (actors[actor] != null) {
                                    activeActors[activeCount++] = (byte) actor;
                                }
                            }
                            compactTable();

                            int[] actorXs = xs;
                            int[] actorYs = ys;
                            short[] actorGridX = gridX;
                            short[] actorGridY = gridY;
                            int slotIndex = 7;
                            int base = baseIndex;
                            while (--slotIndex >= 0) {
                                // Actor ids map to the slots after the level entities, so actor 3
                                // with baseIndex 8 uses slot 11.
                                int index = activeActors[slotIndex] + base;
                                placeAt(actorXs[index], actorYs[index]);
                                actorGridX[index] = cursorX2;
                                actorGridY[index] = cursorY3;
                            }

                            stageFlags |= 1;
                            syncLoader();
                            // Caching is on only for the duration of the full level load.
                            cacheEnabled = false;
                            prepareLevelObjects();
                            prepareLevelView();
                            removeSprite(-1000, 15);
                            clearInput();

                            rebuild = 1;
                            // Music starts here only when resource 0 was already loaded. After a
                            // fresh load it stays off, and idleFrames is kept.
                            playMusic = missingResources == 0 ? 1 : 0;
                        } else {
                            // This is re-entry without a reload. 2 requests transition 2, 4
                            // rebuilds the scene, 5 restarts the level music, and 6 requests
                            // transition 2 only while a dialog is open.
                            switch (targetState) {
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
                                    if (activeDialog != -1) {
                                        transition = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (playMusic != 0) {
                            short track = EventHandler.levelTracks[levelIndex];
                            EventHandler.play(track);
                        }
                        if (rebuild != 0) {
                            rebuildScene();
                        }
                        if (missingResources == 0) {
                            idleFrames = 0;
                        }
                        resetTimers();
                        pressX = 0;
                        pressY = 0;
                        setTransition((byte) transition);
                        setOverlayMode(1);
                        syncView();
                        return;
                    }
                    case 1:
                        updatePlay();
                        return;
                    case 2:
                        inMenu = false;
                        // Leaving play saves, finishes the round or leaves the replay, depending
                        // on mode. Modes 0 and 2 save only while a game is running and not
                        // finished.
                        switch (mode) {
                            case 0:
                            case 2:
                                if (isPlaying() && !isFinished()) {
                                    saveProgress();
                                }
                                syncView();
                                break;
                            case 1:
                                if (hasPending()) {
                                    finishRound();
                                    storeProgress(true);
                                }
                                break;
                            case 3:
                                leaveReplay();
                                break;
                            default:
                                break;
                        }
                        stopSounds();
                        setOverlayMode(0);
                        clearEffects();

                        // For these actionA values the HUD is not refreshed on exit.
                        if (actionA == 3 || actionA == 0 || actionA == 16 || actionA == 6 || actionA == 5) {
                            return;
                        }
                        refreshHud();
                        return;
                    default:
                        break;
                }
                return;
            case 1:
                switch (action) {
                    case 0:
                        enterMenu(pendingPosY);
                        return;
                    case 1:
                        setInputEnabled(true);
                        updateCursor();
                        updateBlink();
                        if (!isExitRequested()) {
                            switch (screenMode) {
                                case 0: {
                                    drawHeaderBar();
                                    drawPanel(90, 5);
                                    boolean openConfirmDialog = false;
                                    int selectedMainIndex;
                                    if ((selectedMainIndex = menuSelect(50, 83, 81, 216, mainMenuItems, 5000, 5, 1, -1)) != -1) {
                                        switch (mainMenuItems[selectedMainIndex]) {
                                            case 322:
                                                changeScreen(1);
                                                break;
                                            case 323:
                                                menuIds = menuItemsA;
                                                menuSubIds = menuSubItemsA;
                                                changeScreen(3);
                                                break;
                                            case 511:
                                                // This picks the first free save slot. When all
                                                // three are used, currentSlot2 keeps its previous
                                                // value.
                                                for (int slot = 0; slot < 3; slot++) {
                                                    if (!isSlotUsed(slot)) {
                                                        currentSlot2 = slot;
                                                        break;
                                                    }
                                                }
                                                beginAction(11, 0, 2);
                                                break;
                                            case 512:
                                                changeScreen(5);
                                                break;
                                            case 513:
                                                changeScreen(4);
                                                break;
                                            case 514:
                                                beginAction(14, 0, 2);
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
                                    // 4 and 5 while hasItem is set.
                                    buttonIds[0] = (short) (SoundPlayer.enabled ? 173 : 174);
                                    buttonIds[1] = (short) (isVibrationOn() ? 184 : 183);
                                    buttonIds[2] = (short) (musicOn ? 185 : 186);

                                    buttonIds[3] = (short) (firstRun ? 187 : 188);
                                    buttonIds[4] = hasItem ? (short) -2 : (short) 175;

                                    buttonIds[5] = hasItem ? (short) -2 : (short) 517;
                                    drawOptionsBackground();
                                    int selectedControl;
                                    // The list is centered vertically on the 320-pixel screen,
                                    // starting at 160 minus half its measured height.
                                    if ((selectedControl = listSelect(50, 160 - (measureList(buttonIds, null, true) >> 1), 81, 0, buttonIds, 5000, 5, -1, -1)) != -1) {
                                        switch (selectedControl) {
                                            case 0:
                                                SoundPlayer.enabled = !SoundPlayer.enabled;
                                                SoundPlayer.apply();
                                                if (SoundPlayer.enabled) {
                                                    SoundPlayer.setVolume(cursor);
                                                    // For these gameMode values, and whenever hasItem is
                                                    // set, the paused music resumes; otherwise track 1
                                                    // starts.
                                                    if (hasItem || gameMode == 15 || gameMode == 3 || gameMode == 0 || gameMode == 21 ||
                                                            gameMode == 17 || gameMode == 18 || gameMode == 4 || gameMode == 19 ||
                                                            gameMode == 20 || gameMode == 13 || gameMode == 16 || gameMode == 6 ||
                                                            gameMode == 5 || gameMode == 14 || gameMode == 8 || gameMode == 2) {
                                                        resumeMusic(0);
                                                    } else {
                                                        startMusic(1, -1);
                                                    }
                                                } else {
                                                    // The volume is read before it is set to 0, so
                                                    // re-enabling sound can restore it through
                                                    // setVolume(cursor).
                                                    cursor = SoundPlayer.getVolume();
                                                    SoundPlayer.setVolume(0);
                                                    SoundPlayer.stop();
                                                }
                                                break;

                                            case 1: {
                                                boolean enable = !isVibrationOn();
                                                flagP = enable;
                                                if (enable) {
                                                    vibrate(2);
                                                }
                                                break;
                                            }
                                            case 2:
                                                musicOn = !musicOn;
                                                break;

                                            case 3:
                                                firstRun = !firstRun;
                                                break;
                                            case 4:
                                                changeScreen(2);
                                                break;
                                            case 5:
                                                openDialog(3, 1, 11, -1, -500, 0, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // Every change is applied and written to storage at once.
                                        applySettings();
                                        saveSettings();
                                    }
                                    if (pollSoftKeys(-1, 0) == 0) {
                                        // hasItem marks options opened from a running game, so
                                        // backing out returns to that game instead of screen 0.
                                        if (hasItem) {
                                            hasItem = false;
                                            returnToGame();
                                        } else {
                                            changeScreen(0);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    drawOptionsBackground();
                                    // Shift binds weaker than minus, so this is (320 - list
                                    // height) / 2. With five entries, (320 - 139) >> 1 = 90.
                                    int selectedLanguage = choiceSelect(50, 320 - (sideIds.length * 25 + 14) >> 1, 81, 0, 175, sideIds, null, 5000, 8);
                                    int selectAction = pollConfirm(1, 0, true);
                                    if (selectAction == 1) {
                                        // Texts are reloaded and saved only when the chosen
                                        // language differs from the current one. Confirm and back
                                        // both return to screen 1.
                                        if (selectedLanguage != Language.current()) {
                                            Resources.setLanguage(currentLevel = (byte) selectedLanguage);
                                            reloadTexts();
                                            saveSettings();
                                        }
                                        changeScreen(1);
                                    } else if (selectAction == 0) {
                                        changeScreen(1);
                                    }
                                    break;
                                }
                                case 3: {
                                    drawHeader(323);
                                    int selectedItem = scrollList(18, 32, 144, 262, menuIds, 5);
                                    int backAction = pollSoftKeys(-1, 0);
                                    if (selectedItem != -1) {
                                        selectedMenu = menuIds[selectedItem];
                                        pendingKey = 0;
                                        // Entries 352 and 353 open nested lists B and C on the
                                        // same screen, with their first sub entry preselected. Any
                                        // other entry shows its text on screen 6.
                                        if (selectedMenu == 352) {
                                            menuIds = menuItemsB;
                                            menuSubIds = menuSubItemsB;
                                            selectedSub = menuSubItemsB[pendingKey];
                                            changeScreen(3);
                                        } else if (selectedMenu == 353) {
                                            menuIds = menuItemsC;
                                            menuSubIds = menuSubItemsC;
                                            selectedSub = menuSubItemsC[pendingKey];
                                            changeScreen(3);
                                        } else {
                                            selectedSub = menuSubIds[selectedItem];
                                            changeScreen(6);
                                        }
                                    } else if (backAction == 0) {
                                        // Back from a nested list returns to list A. From list A
                                        // it leaves the screen the same way the options screen
                                        // does.
                                        if (menuIds == menuItemsA) {
                                            if (hasItem) {
                                                hasItem = false;
                                                returnToGame();
                                            } else {
                                                changeScreen(0);
                                            }
                                        } else {
                                            menuIds = menuItemsA;
                                            menuSubIds = menuSubItemsA;
                                            pendingKey = -1;
                                            changeScreen(3);
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                    drawHeader(513);
                                    drawTextBox(21, 46, 138, 239, hoverSprite, 516, 4);
                                    if (pollSoftKeys(-1, 0) == 0) {
                                        changeScreen(0);
                                    }
                                    break;
                                case 5: {
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (slotAnims[slot] != null) {
                                            slotAnims[slot].update(frameDelta);
                                        }
                                    }
                                    drawSlotBackground();
                                    drawSlotHeader(512);
                                    // Rows 0..2 are the save slots, and row 3 is the extra button,
                                    // hidden with -2 in the sub menu.
                                    buttonRow[buttonRow.length - 1] = inSubMenu ? (short) -2 : (short) 518;
                                    int listStyle = inSubMenu ? 5000 : 5001;
                                    int confirmTap = 0;
                                    int tapBelow = 0;
                                    if (isPointerIn(7, 32, 45, buttonRow.length * 25 + 20)) {
                                        int relativeY;
                                        int row;
                                        // Rows are 25 pixels tall from y 32. A tap on the slot
                                        // already hovered confirms it. Outside the sub menu, a tap
                                        // more than 95 pixels down counts as the bottom button,
                                        // confirmed only when menuSelect reports row 3 or higher.
                                        if ((row = (relativeY = dragAnchorY - 32) / 25) < 3 && row == hoverSlot) {
                                            if (row == hoverSlot) {
                                                confirmTap = 1;
                                            }
                                        } else if (!inSubMenu && relativeY > 95) {
                                            tapBelow = 1;
                                        }
                                    }
                                    int selectedSlot;
                                    if ((selectedSlot = menuSelect(7, 32, 45, 0, buttonRow, listStyle, 8, -1, -1)) >= 3 && tapBelow != 0) {
                                        confirmTap = 1;
                                    }
                                    // Moving to another slot loads that slot's palette and
                                    // restarts its animation from the beginning.
                                    if (selectedSlot != hoverSlot && selectedSlot < 3) {
                                        hoverSlot = selectedSlot;
                                        int[] palette;
                                        if (slotAnims[selectedSlot] != null && (palette = unpackInts(slotData[selectedSlot], true)) != null) {
                                            loadPalette(3536, palette);
                                            slotAnims[selectedSlot].stop();
                                            slotAnims[selectedSlot].start();
                                        }
                                    }
                                    int optionIndex = selectedSlot;
                                    if (selectedSlot >= 0 && optionIndex < 3 && isSlotUsed(optionIndex)) {
                                        drawFrame(66, 32, 107, 24, 0);
                                        if (!Resources.sameText(slotSprites[optionIndex], (Sprite) null)) {
                                            int imageId;
                                            // slotStyles indexes the four musicSlots images, and
                                            // slotKinds indexes the eight optionIds texts.
                                            int imageW = imageWidth(imageId = musicSlots[slotStyles[optionIndex]]);
                                            short textId;
                                            Sprite text;
                                            int textW = Resources.textWidth(text = getText(textId = optionIds[slotKinds[optionIndex]]), 0);
                                            int imageY = 44 - imageHeight(imageId) / 2;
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
                                                Resources.drawText((imageX = 66 + (107 - totalW) / 2 + 3) + imageW + 6, 44, text, 0, 6);
                                            } else {
                                                imageX = 69;
                                                int textOffset = imageW + 6;
                                                drawClippedText(textOffset + 66, 32, 107 - textOffset, 24, textId, 0);
                                            }
                                            drawImage(imageId, imageX, imageY);
                                        }
                                        if (slotAnims[optionIndex] != null) {
                                            slotAnims[optionIndex].draw(119, 245, slotFrames[optionIndex]);
                                        }
                                    }
                                    // OK is offered only for a used slot or for the bottom button.
                                    int okKey = -1;
                                    if (selectedSlot != -1 && (selectedSlot == 3 || isSlotUsed(selectedSlot))) {
                                        okKey = 1;
                                    }
                                    int nav;
                                    if ((nav = pollSoftKeys(okKey, 0)) == 0) {
                                        if (inSubMenu) {
                                            inSubMenu = false;
                                            buttonRow[3] = 518;
                                            pendingKey = 0;
                                        } else {
                                            changeScreen(0);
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
                                        pendingKey = 0;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (isSlotUsed(slot)) {
                                                pendingKey = slot;
                                                break;
                                            }
                                        }
                                        buttonRow[3] = -2;
                                        break;
                                    }
                                    if (isSlotUsed(selectedSlot)) {
                                        if (inSubMenu) {
                                            // In the sub menu a used slot is not loaded; its index
                                            // is kept in pendingDialog for the dialog that opens.
                                            pendingDialog = selectedSlot;
                                            openDialog(2, 1, 9, 1, 1, 10, -1);
                                            break;
                                        }
                                        if (isSlotUsed(selectedSlot)) {
                                            currentSlot2 = selectedSlot;
                                            prepareLoad();
                                            int loaded;
                                            if (!readSlot(currentSlot2)) {
                                                loaded = 0;
                                            } else {
                                                // Copy the saved slot back into the game state
                                                int itemCount = 0;
                                                // Each slot owns eight inventory entries starting at
                                                // slot * 8, with -1 marking an empty entry. Only the
                                                // first itemCount entries are copied, so used
                                                // entries must come first.
                                                int first;
                                                for (int item = first = currentSlot2 << 3; item < first + 8; item++) {
                                                    if (inventory[item] != -1) {
                                                        itemCount++;
                                                    }
                                                }
                                                (activeSprite = new Sprite(itemCount, 0)).setLength(itemCount);
                                                int item = first;
                                                int position = 0;
                                                while (item < first + itemCount) {
                                                    Resources.setTextItem(activeSprite, position, inventory[item]);
                                                    item++;
                                                    position++;
                                                }
                                                // buffer holds the two rows of 21 stats back to
                                                // back.
                                                for (int row = 0; row < 2; row++) {
                                                    for (int column = 0; column < 21; column++) {
                                                        cardStats[row][column] = buffer[row * 21 + column];
                                                    }
                                                }
                                                for (int color = 0; color < 3; color++) {
                                                    colorTable2[0][color] = initialShorts[color];
                                                }
                                                int read = 0;
                                                // bufferBytes is read in one pass across 30 rows of
                                                // differing lengths, so it must hold the sum of
                                                // their lengths.
                                                for (int row = 0; row < 30; row++) {
                                                    for (int column = 0; column < mapData[row].length; column++) {
                                                        mapData[row][column] = bufferBytes[read++];
                                                    }
                                                }
                                                if (currentStage != -1 && currentLevel3 != -1) {
                                                    int length = visited[currentStage][currentLevel3].length;
                                                    for (int flag = 0; flag < length; flag++) {
                                                        visited[currentStage][currentLevel3][flag] = hitFlags[flag];
                                                    }
                                                }
                                                // The world is restored before the actors, and the
                                                // scene is rebuilt from both, before play resumes.
                                                restoreWorld();
                                                restoreActors();
                                                rebuildScene();
                                                setPaused(false);
                                                resumeRound();
                                                loaded = 1;
                                            }
                                            if (loaded != 0) {
                                                SoundPlayer.stop();
                                                beginAction(0, -1, -1);
                                                break;
                                            }
                                            // A slot that fails to read returns to screen 0.
                                            changeScreen(0);
                                        }
                                    }
                                    break;
                                }
                                case 6:
                                    drawHeader(323);
                                    drawTextArea(21, 46, 138, 5, selectedMenu, 3);
                                    drawTextArea(21, 72, 138, 213, selectedSub, 4);
                                    if (pollSoftKeys(-1, 0) == 0) {
                                        changeScreen(3);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawFrameLoop();
                        flushScreen();
                        return;
                    case 2:
                        setInputEnabled(false);
                        stopSounds();
                        setOverlayMode(0);
                        if (actionA == 11) {
                            Resources.release(3);
                            Resources.release(4);
                            // These are the same defaults as the field initializer. A new array
                            // leaves earlier references untouched.
                            boardSettings = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                            resetBoard();
                        } else {
                            if (actionA == 14) {
                                releaseLayer(1);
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
                        dirty5 = true;
                        keyEnabled = false;
                        phaseStart = 0;
                        phaseElapsed = 0;
                        transitionBase = 0;
                        holdTime = 0;
                        phaseDuration = 500;
                        // Entry resets the phase timers. The phase lasts 500, or 150 when
                        // actionKind is 0.
                        if (actionKind == 0) {
                            phaseDuration = 150;
                        }
                        return;
                    case 1:
                        updateCursor();
                        flushScreen();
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
                        resetTimers();
                        setOverlayMode(1);
                        return;
                    case 1:
                        updateOverlay();
                        return;
                    case 2:
                        setInputEnabled(false);
                        setOverlayMode(0);
                        return;
                    default:
                        break;
                }
                return;

            case 4:
                switch (action) {
                    case 0:
                        setPage(pendingPosY);
                        return;
                    case 1:
                        drawOptions();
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
                        resumeState(pendingPosY);
                        return;
                    case 1:
                        updateMainMenu();
                        return;
                    case 2:
                        exitGame();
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
                        startMode(pendingPosY);
                        return;
                    case 1:
                        updateFrame2();
                        return;
                    case 2:
                        stopMode();
                        return;
                    default:
                        break;
                }
                return;

            case 8:
                switch (action) {
                    case 0:
                        resetPhase(pendingPosY);
                        return;
                    case 1:
                        runPhase();
                        return;
                    case 2:
                        clearInput();
                        return;
                    default:
                        break;
                }
                return;

            case 9:
                switch (action) {
                    case 0:
                        loadGame(pendingPosY);
                        return;
                    case 1:
                        updateGame();
                        return;
                    case 2:
                        unloadGame();
                        return;
                    default:
                        break;
                }
                return;

            case 10:
                switch (action) {
                    case 0:
                        enterIntro();
                        return;
                    case 1:
                        runSelectScreen();
                        return;
                    case 2:
                        leaveIntro();
                        return;
                    default:
                        break;
                }
                return;

            case 11:
                switch (action) {
                    case 0:
                        saveSlotChoice();
                        return;
                    case 1:
                        updateLevelSelect();
                        return;
                    case 2:
                        resetState2();
                        return;
                    default:
                        break;
                }
                return;

            case 12:
                switch (action) {
                    case 0:
                        enterState(pendingPosY);
                        return;
                    case 1:
                        updateNameEntry();
                        return;
                    case 2:
                        leaveState();
                        return;
                    default:
                        break;
                }
                return;

            case 13:
                switch (action) {
                    case 0:
                        setupMenuState(pendingPosY);
                        return;
                    case 1:
                        updateMenu();
                        return;
                    case 2:
                        resetToTitle();
                        return;
                    default:
                        break;
                }
                return;

            case 14:
                switch (action) {
                    case 0:
                        openMainMenu();
                        return;

                    case 1:
                        updateMenuOverlay();
                        return;

                    case 2:
                        resetGame3();
                        return;
                    default:
                        break;
                }
                return;

            case 15:
                switch (action) {
                    case 0:
                        startStage(pendingPosY);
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
                        setMenuState(pendingPosY);
                        return;
                    case 1:
                        updateMenu2();
                        return;
                    case 2:
                        clearMenuItems();
                        return;
                    default:
                        break;
                }
                return;

            case 17:
                switch (action) {
                    case 0:
                        selectLevel(pendingPosY);
                        return;
                    case 1:
                        drawLevelSelect();
                        return;
                    case 2:
                        clearLevelState();
                        return;
                    default:
                        break;
                }
                return;

            case 18:
                switch (action) {
                    case 0:
                        buildMenuItems();
                        return;
                    case 1:
                        drawScoreBoard();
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
                        applyOption();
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
                        initStage();
                        return;
                    case 1:
                        drawStageSelect();
                        return;
                    case 2:
                        releaseStage();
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
                        initResultScreen();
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
}
