package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static GameScreen instance;
    private static int counter = 0;
    private static int[] activeTable;
    private static int activeTableIndex = -1;
    private static boolean dirty3;
    private static final int[] buttonOrder = new int[]{0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int viewX;
    private static int viewY;
    private static boolean paused2 = false;
    private static final int[][] OFF_XY_SPRITE_8 = new int[][]{{2, 15, 19}, {3, 16, 18}};
    private static boolean dirty4;
    private static int idleFrames = 0;
    public static int frameCounter = 0;
    private static int cameraX;
    private static int cameraY2;
    private static boolean finished;
    private static int cameraMaxX;
    private static int boardX;
    private static int boardY;
    private static int scrollX;
    private static int fadeIn;
    private static int fadeOut;
    private static int inputDy;
    private static int cursorX;
    private static int cursorY;
    private static boolean dirty;
    private static short dragIndex2;
    private static Sprite[] sprites;
    private static long lastFrameTime;
    private static long lastTickTime;
    private static boolean initialized = false;
    private static boolean inMenu = false;
    public static byte[] buffer2;
    private static byte[] scratchBytes;
    public static byte cellFlag;
    private static short[] buttonIds = new short[]{153, 154, 155, 156, 157, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 199, 200, 201, 167, 168, 169, 170, 171, -1, -1, -1};
    private static short[] masks = new short[]{63, 127, -1, -1};
    private static int maxDelay = 1000;
    private static short[] cameraState;
    private static short[] hudWidths;
    private static int[] levelData;
    private static short[] commandBuffer = new short[3];
    private static int frameDelta = 40;
    public static int score;
    public static short cursorX2;
    private static int bonusBase = Renderer.baseValue;
    private static short[] keyCodes = new short[]{194, 195, 196, 197, 198};
    private static boolean active3 = false;
    private static int activeKeyIndex = -1;
    private static boolean finished2 = false;
    private static boolean dialogMultiLine = false;
    private static int dialogW = -1;
    private static int dialogH = -1;
    private static int dialogTop = -1;
    private static int dialogLeft = -1;
    private static int dialogInnerW = -1;
    private static int dialogInnerH = -1;
    private static int dialogTextTop = -1;
    private static int dialogTextLeft = -1;
    private static int branchA = -1;
    private static int branchB = -1;
    private static int branchC = -1;
    private static int altA = -1;
    private static int altB = -1;
    private static int altC = -1;
    private static byte dialogKind;
    private static int[][] stageTables = new int[][]{{2, 0, 0, 0, 0, 0, 0}, {3, 0, 59211, 13832, 6324, 2048, 0, 3, 51703, 59211, 13832, 6324, 4096, 0, 2, 0, 0, 65535, 65535, 0, 0}, {3, 0, 65535, 11796300, 20971200, 1, 0}};
    private static boolean layoutDone = false;
    private static boolean hasPendingKey = false;
    private static byte stageIndex;
    private static short spawnTile;
    private static byte substageIndex;
    private static byte frameIndex3;
    private static short targetFrame;
    private static byte phase;
    private static byte nextPhase;
    private static int actionTimer2;
    private static int phaseStartTime;
    private static byte exitX;
    private static int exitY;
    private static byte exitState;
    private static int actionDelay;
    private static short[][] phaseFrames = new short[][]{{13865, 7021, -4018}, {-4313, -15773, 10560}, {8322}, {-32240, -20652, 17527}, {-27513, -17981, 21216}};
    private static int[][] stageSequences = new int[][]{{549, 550, 551, 552}, {553, 554, 555}, {556, 557, 558}, {559, 560, 561}, {562, 563, 564}};
    private static int[] commandStepA = new int[]{0, 9, 13};
    private static int[] commandStepB = new int[]{6, 0, 1};
    private static byte[] commandTypes = new byte[4];
    private static short[] commandArgA = new short[4];
    private static short[] commandArgB = new short[4];
    private static short[] commandDelay = new short[4];
    private static int keyHoldA;
    private static int keyHoldB;
    private static int keyHoldC;
    private static int commandTimer;
    public static byte mode;
    private static int lastSelection = -1;
    public static boolean paused3 = false;
    private static short[] cardFlags;
    private static short[] cardOrient;
    public static int[] xs;
    public static int[] ys;
    public static short[] entitySpriteX;
    public static short[] widths;
    public static short[] heights;
    public static short[] enemyXs;
    private static short[] cardWidths;
    private static byte[] byteBuffer;
    private static short[] cardIndex;
    private static short[] entityGroups;
    private static short[] entityKinds;
    private static short[] colorTable3;
    public static short[] fontGlyphs;
    public static Panel[] panels;
    private static byte pageCount;
    public static byte[] tileData;
    private static short[] lookupTable;
    public static byte activeUnitSlot;
    public static byte comboLevel;
    public static byte cursorMinY;
    public static byte cursorMaxY;
    public static MenuItem[] menuItems;
    private static short[] segmentStarts;
    private static short[] activeSegments;
    private static int segmentIndex;
    private static int segmentAccum;
    private static int segmentPos;
    private static int segmentEnd;
    private static short currentShape;
    private static byte[][] byteGrid;
    private static short[] partIds;
    private static short[] partSlots;
    private static short[] partXs;
    private static short[] partYs;
    private static short[] partScales;
    private static short[] partAngles;
    private static boolean[] flagsA;
    private static boolean[] flagsB;
    private static short[] drawOrder;
    private static int[] angleCos;
    private static int[] angleSin;
    public static boolean active;

    private static void updateSequence() {
        // finished2 stays true from the close in finishSequence until the next call here.
        finished2 = false;
        if (!active3) return;

        prepareOverlay();
        drawBox(dialogTop, dialogLeft, dialogW, dialogH, 0);

        // activeKeyIndex must index keyCodes (0..4) whenever active3 is set.
        short txt = keyCodes[activeKeyIndex];
        if (dialogMultiLine) {
            drawDialogText(dialogTextTop, dialogTextLeft, dialogInnerW, dialogInnerH, txt, 0, 0, bonusBase, 3, 0);
        } else {
            drawDialogPlain(dialogTextTop, dialogTextLeft, dialogInnerW, dialogInnerH, txt, 0);
        }
        checkKey(1, 0);
    }

    private static boolean handleTrigger() {
        if (!active3) return false;

        int fire = pollChoice(1, 0, true);
        if (fire == 1) {
            dialogKind = 1;
            // -500 marks "no follow-up action", and the dialog closes at once. Kind 3 arises only
            // for key index 1 on confirm, which makes finishSequence save.
            if (branchA != -500) {
                dialogKind = 2;
                if (activeKeyIndex == 1) {
                    dialogKind = 3;
                }
                beginAction(branchA, branchB, branchC);
            } else {
                finishSequence();
            }
        } else if (fire == 0) {
            dialogKind = 1;
            if (altA != -500) {
                dialogKind = 2;
                beginAction(altA, altB, altC);
            } else {
                finishSequence();
            }
        }

        // resetAll runs whether or not a choice was made. Returning true tells the caller the open
        // dialog took this frame's input.
        resetAll();
        return true;
    }

    private static void finishSequence() {
        if (!active3) return;
        // Only kinds 1 to 3 close the dialog. Kind 0 leaves active3 set, but dialogKind is still
        // reset.
        switch (dialogKind) {
            case 1:
            case 2:
            case 3:
                if (dialogKind == 3) {
                    saveSlot();
                }
                active3 = false;
                clearInput();
                finished2 = true;
                break;
        }
        dialogKind = 0;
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
                // degrees and the middle entry reads angleSin[45].
                int step = 5898240 / (steps - 1);
                int angle = 0;
                for (int i = 0; i < steps; ++i) {
                    // angle >> 8 leaves degrees times 256, so degree is the whole part and frac is
                    // the 1/256 remainder used to blend neighbouring table entries.
                    int fineAngle = angle >> 8;
                    int degree = fineAngle >> 8;
                    int nextDegree = (degree + 1) % 360;
                    int from = angleSin[degree % 360];
                    int to = angleSin[nextDegree];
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
        int[] result1 = new int[count];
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
            result1[i] = 65536 - (from * (256 - frac) + (to * frac) >> 8) >> 1;
            angle += step;
        }
        result1[count - 1] = 65536;
        return result1;
    }

    private static void setActiveTable(int index) {
        int[] table = stageTables[index];
        int newIndex = index;
        // Reselecting the current index returns early, so the per-record fields are not cleared
        // again.
        if (activeTableIndex == newIndex) {
            return;
        }
        activeTable = table;
        activeTableIndex = newIndex;
        if (activeTable != null) {
            dirty3 = true;
            // Tables are records of 7 ints; field 6 of each is cleared. stageTables[1] holds three
            // records, so entries 6, 13 and 20 are reset.
            for (int i = 0; i < activeTable.length; i += 7) {
                // activeTable is the same array as stageTables[index], so this reset persists in
                // the stored table.
                activeTable[i + 6] = 0;
            }
        }
        dirty3 = true;
    }

    public static void resetLayout() {
        if (layoutDone) {
            return;
        }
        setPaused(false);
        // Positions are 16.16, so 90 * 65536 is pixel 90. The camera is added here because
        // relative is false.
        setOrigin(cameraX + 90 * 65536, cameraY2 + 160 * 65536, false);
        restoreState(true);
    }

    private static void clearFlags() {
        hasPendingKey = false;
        layoutDone = false;
    }

    private static void setOrigin(int x, int y, boolean relative) {
        // relative adds the camera offset on both axes. Board and cursor start on the same point,
        // with drag, fade and scroll cleared.
        int baseX = x + (relative ? cameraX : 0);
        int baseY = relative ? cameraY2 : 0;
        int originX = baseX;
        int originY = y + baseY;
        boardX = baseX;
        cursorX = originX;
        boardY = originY;
        cursorY = originY;
        dirty = false;
        dragIndex2 = -1;
        fadeIn = 0;
        scrollX = 0;
        inputDy = 0;
        fadeOut = 0;
    }

    private static void resetState() {
        stageIndex = 0;
        spawnTile = 0;
        exitState = -1;
    }

    private static boolean isStageBitSet(int bit) {
        if ((spawnTile & 1 << bit) != 0) {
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
            int soundDelay = 20;
            playSoundLoaded(soundDelay, 1);
        }
        phase = 0;
        stageIndex = (byte) stage;
        // Each started stage sets its bit in spawnTile, which isStageBitSet reads. Stage numbers
        // must stay below 16 to fit the short.
        spawnTile |= (short) (1 << stage);
        substageIndex = 0;
        frameIndex3 = -1;
        int soundId = 7;
        Renderer.start(soundId);
        targetFrame = (short) stageSequences[stageIndex][0];
        initPhase();
        phaseStartTime = 0;
        actionTimer2 = 0;
        setActiveTable(1);
    }

    private static void setExitParams(int state, int x, int y, int delay) {
        exitState = (byte) state;
        exitX = (byte) x;
        exitY = y;
        actionDelay = 0;
        actionTimer2 = 0;
    }

    private static void endPhase() {
        boolean unusedFlag = false;
        inMenu = false;
        // Only the exit phase 2 stops sound 7 and switches back to table 0.
        if (phase != 2) {
            return;
        }
        int soundId = 7;
        Renderer.stop(soundId);
        clearTracks();
        setActiveTable(0);
    }

    private static void updatePhase() {
        boolean unusedFlag = true;
        inMenu = true;
        pollInput();

        int stage = 0;
        // Phase 0 holds a still frame until actionTimer2 is 10000 past phaseStartTime; at the
        // default frameDelta of 40 that is 250 calls. frameIndex3 starts at -1, so the first
        // timeout selects frame 0. Running past the last frame moves to the next substage or ends
        // the stage.
        if (phase == 0 && actionTimer2 - phaseStartTime > 10000) {
            ++frameIndex3;
            if (frameIndex3 >= phaseFrames[stageIndex].length) {
                ++substageIndex;
                if (substageIndex < stageSequences[stageIndex].length) {
                    nextPhase = 0;
                    advanceSubstage();
                } else {
                    stage = 1;
                }
            } else {
                nextPhase = 1;
                clearTracks();
                short shape = phaseFrames[stageIndex][frameIndex3];
                // Shape data and track positions are reloaded only when the shape changes.
                // Repeating the same shape keeps segmentIndex and segmentAccum where they were.
                if ((int) shape != (int) currentShape) {
                    currentShape = shape;
                    clearTrackArrays();
                    seekFile(shape);
                    segmentEnd = readShort();
                    partIds = new short[readShort()];
                    for (int i = 0; i < partIds.length; ++i) {
                        partIds[i] = readShort();
                    }
                    short partCount = readShort();
                    short slotCount = partCount;
                    short sliceCount = partCount;
                    partSlots = new short[partCount];
                    partXs = new short[sliceCount];
                    partYs = new short[sliceCount];
                    partScales = new short[sliceCount];
                    partAngles = new short[sliceCount];
                    drawOrder = new short[sliceCount];
                    flagsA = new boolean[sliceCount];
                    flagsB = new boolean[sliceCount];
                    for (int i = 0; i < partSlots.length; ++i) {
                        partSlots[i] = 0;
                        partXs[i] = 0;
                        partYs[i] = 0;
                        partScales[i] = 4096;
                        partAngles[i] = 0;
                        drawOrder[i] = (short) i;
                        flagsA[i] = false;
                        flagsB[i] = true;
                    }
                    activeSegments = new short[readShort()];
                    short trackCount = readShort();
                    segmentStarts = new short[trackCount];
                    for (int i = 0; i < trackCount; ++i) {
                        segmentStarts[i] = readShort();
                    }
                    if (byteGrid == null) {
                        byteGrid = new byte[partIds.length][];
                    }
                    // Parts sharing an id share one loaded shape program
                    for (int i = 0; i < partIds.length; ++i) {
                        byteGrid[i] = null;
                        for (int j = 0; j < i; ++j) {
                            if (partIds[i] == partIds[j]) {
                                byteGrid[i] = byteGrid[j];
                                break;
                            }
                        }
                        if (byteGrid[i] == null) {
                            shape = partIds[i];
                            byteGrid[i] = loadFileById(shape);
                        }
                    }
                    segmentIndex = 0;
                    segmentPos = 0;
                    segmentAccum = 0;
                    for (int i = 0; i < activeSegments.length; ++i) {
                        activeSegments[i] = -1;
                    }
                }
                // The start is set one frame ahead because actionTimer2 gets frameDelta added at
                // the end of this call.
                phaseStartTime = actionTimer2 + frameDelta;
                beginAction(15, -1, -1);
            }
        }
        if (phase == 1) {
            // segmentAccum sums frameDelta and segmentPos is that sum divided by 10. At frameDelta
            // 40 the position advances 4 per call.
            segmentPos = (segmentAccum += frameDelta) / 10;
            for (int i = 0; i < activeSegments.length; ++i) {
                if (activeSegments[i] >= 0) {
                    stepTrack(activeSegments[i]);
                    // A running segment stays active until the position reaches the end stored at
                    // offset 3 of its record.
                    if (segmentPos >= segmentStarts[activeSegments[i] + 3]) {
                        activeSegments[i] = -1;
                    }
                }
            }
            // segmentStarts is a packed list of records with the start position at offset 1.
            // Records that stepTrack accepts take 5 shorts and carry their end at offset 3; the
            // others take 3.
            while (segmentIndex < segmentStarts.length
                    && segmentPos >= segmentStarts[segmentIndex + 1]) {
                if (stepTrack(segmentIndex)) {
                    if (segmentPos < segmentStarts[segmentIndex + 3]) {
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
                    stage = 1;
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
            drawLoadedFrame(18, 115, 144, 90, targetFrame, 2, true);
        } else if (phase == 1) {
            int centerX = 90;
            int centerY = 160;
            for (int order = 0; order < drawOrder.length; ++order) {
                short part = drawOrder[order];
                if (flagsB[part]) {
                    int partX = centerX + (mulFixed(partXs[part], 28311552) >> 16);
                    int partY = centerY + (mulFixed(partYs[part], 28311552) >> 16);
                    int scale = mulFixed((partScales[part] & 0xffff) << 4, 35389);
                    // partSlots picks which loaded program in byteGrid a part draws, so several
                    // parts can share one program.
                    byte[] program = byteGrid[partSlots[part]];
                    short angle = partAngles[part];
                    boolean mirror = flagsA[part];
                    // Byte 0 of each program is skipped, so opcodes start at index 1.
                    int pc = 1;
                    // Scale is folded into the rotation, so a point (x,y) lands at partX + (cosV*x
                    // - sinV*y >> 16), partY + (sinV*x + cosV*y >> 16). angle indexes the trig
                    // tables directly and must stay within 0..359.
                    int cosV = mulFixed(scale, angleCos[angle]);
                    int sinV = mulFixed(scale, angleSin[angle]);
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
                                // += 2. It fills from point 1 with width x2-x1 and height y3-y1,
                                // and the +1 keeps both edges.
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
                                fillRect(partX + ((x1 * scale) >> 16), partY + ((y1 * scale) >> 16),
                                        (((x2 - x1) * scale) >> 16) + 1, (((y3 - y1) * scale) >> 16) + 1);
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
        drawGrid(18, 115, 144, 90);
        // Choice 4 skips ahead. In phase 0 it pushes the timer past the 10000 limit so the next
        // call advances; in phase 1, zeroing segmentEnd ends playback on the next call. Choice 5
        // leaves at once.
        int choice = pollChoice(4, 5, true);
        if (choice == 4) {
            if (phase == 0) {
                actionTimer2 += 10000;
            } else if (phase == 1) {
                segmentEnd = 0;
            }
        } else if (choice == 5) {
            stage = 1;
        }
        // Leaving sets phase 2 and begins the exit action stored by setExitParams.
        if (stage != 0) {
            phase = 2;
            byte exitXValue = exitX;
            int exitYValue = exitY;
            beginAction(exitXValue, exitYValue, 1);
        }

        actionTimer2 += frameDelta;
        drawTransitionFrame();
    }

    private static void advanceSubstage() {
        targetFrame = (short) stageSequences[stageIndex][substageIndex];
        phaseStartTime = actionTimer2 + frameDelta;
        beginAction(15, -1, -1);
    }

    /**
     * This is a four-slot ring: keyHoldA is the write slot, keyHoldB the read slot and keyHoldC
     * the count. A full queue returns false and overwrites nothing. Arguments are narrowed to
     * short and type to byte.
     */
    public static boolean enqueueCommand(int type, int argA, int argB, int delay) {
        if (keyHoldC < 4) {
            commandTypes[keyHoldA] = (byte) type;
            commandArgA[keyHoldA] = (short) argA;
            commandArgB[keyHoldA] = (short) argB;
            commandDelay[keyHoldA] = (short) delay;
            keyHoldA = (keyHoldA + 1) % 4;
            ++keyHoldC;
            return true;
        }
        return false;
    }

    private static void tickCommand(int elapsed) {
        if (keyHoldC > 0) {
            // The wait uses the delay of the head command. The timer is zeroed and then this
            // call's elapsed time is added, so the next wait counts from there.
            if (commandTimer >= commandDelay[keyHoldB]) {
                commandTimer = 0;
                beginAction(3, 0, -1);
            }
            commandTimer += elapsed;
        } else {
            commandTimer = 0;
        }
    }

    private static void runCommand() {
        boolean unusedFlag = true;
        inMenu = true;
        pollInput();
        switch (commandTypes[keyHoldB]) {
            case 0:
                updateNotice();
                break;
            case 1:
                updatePhase2();
                break;
            case 2:
                updateSelection2();
                break;
        }
        switch (commandTypes[keyHoldB]) {
            case 0:
            case 1:
                drawDialog(144, commandArgA[keyHoldB], commandArgB[keyHoldB]);
                break;
            case 2:
                drawDialog(144, 202, commandArgB[keyHoldB]);
                break;
        }

        if (checkKey(1, -1) == 1 || wasPressed(1)) {
            // Steps are read before the slot is cleared, because clearing sets its type to 0.
            // commandStepA and commandStepB are indexed by type, so only types 0..2 are valid.
            int stepA = commandStepA[commandTypes[keyHoldB]];
            int stepB = commandStepB[commandTypes[keyHoldB]];
            if (keyHoldC > 0) {
                commandTypes[keyHoldB] = 0;
                short[] argsA = commandArgA;
                int slot = keyHoldB;
                commandArgB[keyHoldB] = 0;
                argsA[slot] = 0;
                commandDelay[keyHoldB] = 0;
                keyHoldB = (keyHoldB + 1) % 4;
                --keyHoldC;
            }

            // The step action begins even when the queue was already empty.
            beginAction(stepA, stepB, -1);
        }
        drawTransitionFrame();
    }

    private static void updateSelection() {
        int current = getSelectionIndex();
        if (current == lastSelection) {
            return;
        }
        int soundA = 9;
        Renderer.stop(soundA);
        int soundB = 10;
        Renderer.stop(soundB);
        int soundC = 11;
        Renderer.stop(soundC);
        // All three loops are stopped first so only one plays. Any index other than 0 or 1 selects
        // sound 11.
        lastSelection = -1;
        if (current == 0) {
            soundA = 9;
            Renderer.start(soundA);
        } else if (current == 1) {
            soundB = 10;
            Renderer.start(soundB);
        } else {
            soundC = 11;
            Renderer.start(soundC);
        }

        lastSelection = current;
    }

    private static void releaseResources() {
        clearCaches();
        int count = 0;
        if (panels != null) {
            count = 21;
            // Slots 20 down to 1 are released and slot 0 is kept, so panels needs at least 21
            // entries.
            while (--count >= 0) {
                int slot = count;
                if (pageCount >= 0
                        && slot != 0 && panels[slot] != null) {
                    panels[slot].release();
                    panels[slot] = null;
                    --pageCount;
                    collectGarbage();
                }

            }

        }
        tileData = null;
        widths = null;
        xs = null;
        cardWidths = null;
        cardIndex = null;
        entityGroups = null;
        entityKinds = null;
        colorTable3 = null;
        ys = null;
        entitySpriteX = null;
        cardOrient = null;
        cardFlags = null;
        enemyXs = null;
        heights = null;
        byteBuffer = null;
        lookupTable = null;

        count = 0;
        while (count < 3) {
            clearCommand(commandBuffer[count]);
            ++count;
        }
        levelData = null;
        scratchBytes = null;

        leaveState(true);
        collectGarbage();
    }

}
