package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas whose static fields hold the game state. updateFrame() advances that state by
 * one step; world positions, speeds and camera values are 16.16 fixed point, so 65536 means 1.0.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int focusIndex = 0;
    public static int frameCount = 0;
    private static int animPhase = 0;
    private static int actionTimer = 0;

    // 按键
    private static short[][] buttonKeyCodes = {
        {0x0035, 0xFFFFFFFA, 0xFFFFFFFB, 32, 10},
        {0x0030, 0x006C, 0x002E},
        {0xFFFFFFF9, 8},
        {0x0034, 0xFFFFFFFD},
        {0x0036, 0xFFFFFFFC},
        {0x0032, 0xFFFFFFFF},
        {0x0038, 0xFFFFFFFE},
        {0x0031},
        {0x0033},
        {0x0037},
        {0x0039}
    };
    private static int[] activeTable;
    private static int activeTableIndex = -1;
    private static boolean dirty3;
    private static final int[] buttonOrder = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int clipWidth;
    private static int clipHeight;
    private static final int[][] choiceTable = {{2, 15, 19}, {3, 16, 18}};
    private static boolean dirty4;
    private static int idleFrames = 0;
    private static int cameraX;
    private static int cameraY2;
    private static boolean finished;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static short currentSlot;
    private static short followTargetAlt;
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
    private static int inputDy;
    private static int cursorX;
    private static boolean dirty;
    private static short dragIndex2;
    private static int pathIndex;
    private static short[] lastPosition = new short[2];
    private static boolean paused;
    private static short[] frameIds = {0x007e, 0x0081, 0x007f, 0x0080, 0x0082, 0x0083, 0x0084};
    private static boolean isLoaded;
    private static Sprite[] sprites2;
    private static boolean inMenu = false;
    public static byte[] buffer2;
    private static byte currentLevel2;
    public static byte soundVolume;
    public static byte cellFlag;
    /**
     * 0xffffffff narrowed to short is -1.
     */
    private static short[] cellsUp = {0x0086, 0x0087, 0x0088, 0x0089, 0x008a, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0, 0, 0, 0x0094, 0x0095, 0x0096, 0x0097, 0x0098, 0, 0, 0};
    private static boolean musicOn = true;
    private static boolean firstRun = true;
    public static byte levelIndex;
    private static boolean gameOver = false;
    private static short[] inventory = new short[24];
    private static byte[] bufferBytes;
    private static short flagMask = 24;
    private static int currentSlot2 = 0;
    private static int[][] slotRanges = {{7, 11}, {13, 14, 16, 17, 19, 20, 22, 23}, {25, 26}, {28, 29}};
    private static int maxDelay = 1000;
    private static short[] cameraState;
    private static byte[][][] collisionMap;
    private static short[][][][] paths;
    private static int currentStage = -1;
    private static int currentLevel3;
    private static boolean needsRefresh;
    private static Sprite2 healthBar;
    private static Sprite2 manaBar;
    private static int worldMaxX;
    private static int worldMaxY;
    /**
     * Step passed as dt to every timer each frame. Other timers count it in milliseconds, as the
     * 1000-per-second tick shows.
     */
    private static int frameDelta = 40;
    public static int score;
    private static int projectedX;
    private static int projectedY;
    public static short cursorX2;
    public static short cursorY3;
    private static int[] pathPoint = new int[2];
    private static int cursorY2;
    private static int hoverIndex;
    private static int[] keyHistory = new int[32];
    private static boolean enabled = true;
    private static short[] keyState = new short[32];
    private static int lastKey2 = -2;
    private static int hudBaseY;
    private static int hudBaseX;
    private static int hudSideY;
    private static int pendingCount;
    private static int currentIndex;
    private static int dialogX;
    private static int dialogY;
    private static int dialogTarget;
    private static int dialogSize;
    private static int infoWidth;
    private static int infoHeight;
    private static int animStep;
    private static boolean exitRequested;
    private static int fadeLevel;
    private static int fadeTarget2;
    private static boolean hasPendingKey = false;
    private static int actionTimer2;
    private static byte exitState;
    private static int actionDelay;
    public static byte mode;
    /**
     * Stage ids picked when the player's stats run out. The index comes from getItemBits(0, 4) and
     * must be 0..7.
     */
    private static byte[] difficultyTable = {4, 3, 4, 3, 1, 0, 2, 5};
    public static boolean paused3 = false;
    private static int hintTimer;
    private static short[] animFrames3;
    private static int idleTimer;
    private static short[][] colorTable2;
    /**
     * One mask per cardIds entry. Bit n set hides that option for units with n stars.
     */
    private static short[] itemMasks = {0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
    private static short[] cardIds = {6, 5, 7, 4, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457, 458, 459};
    private static short[] spriteIds;
    private static Sprite2[] animators;
    private static byte[] animKinds;
    private static short[] animTimers;
    public static int baseIndex;
    private static short[] cardFlags;
    private static short[] cardOrient;
    public static int[] xs;
    public static int[] ys;
    private static boolean[] cellOccupied;
    public static short[] entitySpriteX;
    public static short[] widths;
    public static short[] heights;
    public static short[] entityAttrs;
    private static short[] cardWidths;
    private static short[] cardIndex;
    private static short[] entityGroups;
    private static short[] entityKinds;
    private static Sprite2[] entityArray;
    public static int commandFlags;
    private static short[] animIds;
    public static short[] cellLinks;
    public static short[] cellIndexes;
    private static int[] actorIds;
    private static Sprite2[] actorObjs;
    public static Panel[] panels;
    public static byte[] tileData;
    public static byte fireKey = -1;
    public static byte leftKey = -1;
    public static byte rightKey = -1;
    private static int cooldownA;
    private static int cooldownB;
    public static byte downKey;
    private static MenuItem eventHandler;
    public static MenuItem[] menuItems;
    private static short[] dialogIds;
    public static short[] angles;
    private static byte[] gridFlagsA;
    private static byte[] gridFlagsB;
    private static byte[] gridFlagsC;
    private static byte queueCount;
    private static boolean inputEnabled;
    private static boolean cancelEnabled;
    private static short[] lootIds;
    private static short[] lootTypes;
    private static boolean gridDirty;
    private static short backupTarget;
    public static short[][] menuTable = new short[][]{{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
    private static int menuBoxX;
    private static int menuBoxY;
    private static int menuBoxW;
    private static int menuInnerX;

    /**
     * Runs one frame. Ambient sound, HUD, queue and world updates run first, then the
     * mode-specific logic, then updateSequence and drawTransitionFrame. The game-over branch and a
     * fired exit return early and skip those last two calls for that frame.
     */
    private static void updateFrame() {
        // The level's ambient sound starts once, after more than 5 frames. dirty4 latches only for
        // levelIndex 0..6, so other values repeat this check every frame.
        if (!dirty4) {
            idleFrames++;
            if (idleFrames > 5) {
                switch (levelIndex) {
                    case 0:
                        playSoundLoaded(13, 1);
                        dirty4 = true;
                        break;
                    case 1:
                        playSoundLoaded(10, 1);
                        dirty4 = true;
                        break;
                    case 2:
                        playSoundLoaded(9, 1);
                        dirty4 = true;
                        break;
                    case 3:
                        playSoundLoaded(14, 1);
                        dirty4 = true;
                        break;
                    case 4:
                        playSoundLoaded(10, 1);
                        dirty4 = true;
                        break;
                    case 5:
                        playSoundLoaded(12, 1);
                        dirty4 = true;
                        break;
                    case 6:
                        playSoundLoaded(11, 1);
                        dirty4 = true;
                        break;
                    default:
                        break;
                }
            }
        }

        inMenu = true;
        updateBlink();
        boolean triggered = handleTrigger();
        scrollToTarget();
        int dt = frameDelta;
        healthBar.update(dt);
        manaBar.update(dt);
        // Both indexes must be valid, since they select collisionMap and paths rows. -1 disables
        // the timed events.
        if (currentStage != -1 && currentLevel3 != -1) {
            if (needsRefresh) {
                needsRefresh = false;
                refreshConditions();
            }
            maxDelay -= dt;
            // About once per second of frameDelta, every cell marked 2 enqueues event 2 for its
            // path target. The timer restarts at 1000 and drops any overshoot.
            if (maxDelay <= 0) {
                maxDelay = 1000;
                int k = 0;
                int len = collisionMap[currentStage][currentLevel3].length;
                while (true) {
                    if (!(k < len)) {
                        break;
                    }
                    if (collisionMap[currentStage][currentLevel3][k] == 2) {
                        short target = paths[currentStage][currentLevel3][k][1];
                        enqueueEvent(2, target, countStars(0, target), -1, -1);
                    }
                    k++;
                }
            }
        }
        eventHandler.update(dt);

        MenuItem selectedItem = menuItems[0];
        selectedItem.update(dt);
        short[] localQueue = dialogIds;
        short[] localBuffers = angles;
        byte[] localFlags1 = gridFlagsA;
        byte[] localFlags2 = gridFlagsB;
        byte[] localFlags3 = gridFlagsC;
        short selectedType = selectedItem.getType();
        {
            // dialogIds, angles and gridFlagsA/B/C are parallel arrays holding the command queue,
            // and queueCount is its length. Entry 0 is the command being run. The head is dropped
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
                            localQueue[cq + 0] = localQueue[cq + 1];
                            localBuffers[cq + 0] = localBuffers[cq + 1];
                            localFlags1[cq + 0] = localFlags1[cq + 1];
                            localFlags2[cq + 0] = localFlags2[cq + 1];
                            localFlags3[cq + 0] = localFlags3[cq + 1];
                            cq++;
                        } while (true);
                        // (short) 0xFFFFFFFF is -1. It marks the slot freed by the shift in
                        // angles. The next head is issued right away, so the following command
                        // starts in the same frame.
                        localBuffers[queueCount + 0] = (short) 0xFFFFFFFF;
                        if (queueCount > 0) {
                            issueCommandFull(localQueue[0], localBuffers[0], localFlags1[0], localFlags2[0],
                                    localFlags3[0]);
                        }
                    } else if (localQueue[0] != selectedItem.getType()) {
                    }
                }
            } else if (!selectedItem.isActive()) {
                // With an empty queue, a pending command on menuItems[0] is copied into slot 0 as
                // the queue head without being issued again. Its target is stored in internal
                // index form.
                if (selectedItem.isPending()) {
                    localQueue[0 + 0] = selectedType;
                    localBuffers[0 + 0] = toInternalIndex(selectedItem.target);
                    localFlags1[0 + 0] = selectedItem.params[0];
                    localFlags2[0 + 0] = selectedItem.params[1];
                    localFlags3[0 + 0] = selectedItem.params[2];
                    queueCount = 1;
                }
            }
            if (selectedItem.getType() != -1) {
                if (isUnitSlot(angles[0])) {
                    setCurrentIndex(toExternalIndex(angles[0]));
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
                    // tileData[1..6] map slots to unit ids. Unit 0's item was updated above, and
                    // mode 3 freezes the other units' items.
                    MenuItem item = items[tileData[i]];
                    item.update(dt);
                    i++;
                } while (true);
            }
        }

        boolean wasGameOver = gameOver;
        boolean exitActive = exitState >= 0;
        // The world, camera and HUD advance only while no exit is pending and the game is not
        // over.
        if (!exitActive && !wasGameOver) {
            int step = frameDelta;
            // fadeOut and inputDy are per-frame accelerations that are zeroed after use, so input
            // must set them again each frame. Without input, a speed within ±104856 (≈1.6) snaps
            // to 0. Otherwise it moves 52428 (≈0.8) toward 0.
            if (fadeOut == 0 && inputDy == 0) {
                // no input: let the scroll speed decay
                if (Math.abs(scrollX) < 104856) {
                    scrollX = 0;
                } else if (scrollX > 0) {
                    scrollX -= 52428;
                } else if (scrollX < 0) {
                    scrollX += 52428;
                }
                if (Math.abs(fadeIn) < 104856) {
                    fadeIn = 0;
                } else if (fadeIn > 0) {
                    fadeIn -= 52428;
                } else if (fadeIn < 0) {
                    fadeIn += 52428;
                }
                // While dragging with no input, the board cursor is pinned to the dragged entity's
                // anchor. Cards add an offset packed in animIds, and panels add
                // Panel.offsetX/offsetY.
                if (dragIndex2 >= 0) {
                    short unitIndex = dragIndex2;
                    int[] point = pathPoint;
                    int cx = entitySpriteX[unitIndex];
                    int cy = widths[unitIndex];
                    if (unitIndex < baseIndex) {
                        short offset = animIds[cardIndex[unitIndex] + 9];
                        // Sign-extends the low byte of the packed anchor offset. The cast to byte
                        // already extends it, and the <<7 >>7 pair leaves that value unchanged.
                        // Example: offset 0x03FE gives mx = -2 and a vertical part of +3. A
                        // flipped card (orient bit 8) mirrors only the horizontal part.
                        int mx = (byte) offset << 7 >> 7;
                        cx += (cardOrient[unitIndex] & 8) != 0 ? -mx : mx;
                        cy += (byte) (offset >> 8 & 0xff) << 7 >> 7;
                    } else {
                        int k = unitIndex - baseIndex;
                        cx += Panel.offsetX[k];
                        cy += Panel.offsetY[k];
                    }
                    point[0] = cx;
                    point[1] = cy;
                    boardX = pathPoint[0] << 16;
                    boardY = pathPoint[1] << 16;
                }
            } else {
                // Input against the current speed is quadrupled so the cursor reverses faster.
                // Example: fadeOut 2 while scrollX < 0 becomes 8.
                if ((fadeOut > 0 && scrollX < 0) || (fadeOut < 0 && scrollX > 0)) {
                    fadeOut <<= 2;
                }
                if ((inputDy > 0 && fadeIn < 0) || (inputDy < 0 && fadeIn > 0)) {
                    inputDy <<= 2;
                }
                scrollX += fadeOut * (step >> 1);
                fadeIn += inputDy * (step >> 1);
            }

            // Speed is limited to ±16777 (≈0.256 per ms). The cursor then moves by speed × step
            // and is kept 943718 (≈14.4) inside the world bounds.
            scrollX = clampValue(scrollX, -16777, 16777);
            fadeIn = clampValue(fadeIn, -16777, 16777);
            boardX = clampValue(boardX + scrollX * step, 943718, worldMaxX - 943718);
            boardY = clampValue(boardY + fadeIn * step, 943718, worldMaxY - 943718);
            inputDy = 0;
            fadeOut = 0;
            if (dragIndex2 != -1 && pathIndex > 0) {
                pathIndex -= step;
            }

            getSelectedIndex();

            {
                short[] orient = cardOrient;
                short[] groups = entityGroups;
                short[] kinds = entityKinds;
                boolean[] occupied = cellOccupied;
                Sprite2[] sprites = entityArray;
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
                                if (actorIds[k] == external) {
                                    actorObjs[k].update(step);
                                    if (actorObjs[k].isFinished()) {
                                        removeEffect(actorIds[k]);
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
                panels[tileData[k]].animate(step);
            }

            Panel[] panelList = panels;
            // Every 3000+ ms, units 1..6 either stop or get a fresh behaviour mask. Paused play
            // clears mask bit 4.
            if ((cooldownB += step) > 3000) {
                cooldownB = 0;
                for (int k = 1; k < 7; k++) {
                    byte id = tileData[k];
                    if (!panelList[id].hasState(647)) {
                        panelList[id].stop();
                    } else {
                        int mask = computeMask(id);
                        if (isPaused()) {
                            mask &= ~4;
                        }
                        if (mask != 0) {
                            panelList[id].applyMask(mask);
                        }
                    }
                }
            }

            Panel panel = panelList[0];
            if (musicOn) {
                // cooldownA stops growing past 20000. From then on, an idle panel 0 gets a new
                // mask every frame, with bits 1, 2 and 4 cleared while paused.
                if (cooldownA > 20000) {
                    if (panel.isIdle()) {
                        int mask = computeMask(0);
                        if (isPaused()) {
                            mask &= ~7;
                        }
                        panel.applyMask(mask);
                    }
                } else {
                    cooldownA += step;
                }
            } else {
                panel.stop();
            }
            // With music off, slot 0 is stopped above and left out of the per-frame update.
            for (int k = musicOn ? 0 : 1; k < 7; k++) {
                panelList[tileData[k]].update(step);
            }

            // Bit 2 of commandFlags requests re-projection of entities flagged 0x40.
            // setCameraTarget leaves the result in cursorX2/cursorY3. Bit 1 records that something
            // moved, and bit 2 is consumed here.
            if ((commandFlags & 2) != 0) {
                short[] orient = cardOrient;
                int[] xList = xs;
                int[] yList = ys;
                short[] screenX = entitySpriteX;
                short[] screenY = widths;
                boolean moved = false;
                int index = baseIndex;
                while (--index >= 0) {
                    if ((orient[index] & 0x40) != 0) {
                        moved = true;
                        orient[index] &= ~0x40;
                        setCameraTarget(xList[index], yList[index]);
                        screenX[index] = cursorX2;
                        screenY[index] = cursorY3;
                    }
                }
                if (moved) {
                    commandFlags |= 1;
                }
                commandFlags &= ~2;
            }

            int focusX;
            int focusY;
            // currentSlot -1 follows the board cursor and -2 a fixed point. Values below baseIndex
            // follow a card, and any other value follows a panel entity 40 px above its base.
            if (currentSlot == -1) {
                focusX = boardX;
                focusY = boardY;
            } else if (currentSlot == -2) {
                focusX = scrollX2 + 5898240;
                focusY = menuId + 10485760;
            } else if (currentSlot < baseIndex) {
                int slotX = xs[currentSlot];
                int slotY = ys[currentSlot];
                int size = cardWidths[currentSlot] & 0xffff;
                int targetX;
                int targetY;
                if ((cardOrient[currentSlot] & 8) != 0) {
                    // The card size packs two 8-bit dimensions. <<14 turns each into a quarter
                    // unit in 16.16, and flipping swaps which one applies to X. Example: size
                    // 0x0804 unflipped moves the target by (-1.0, -2.0).
                    targetX = slotX - ((size >> 8 & 0xff) << 14);
                    targetY = slotY - ((size & 0xff) << 14);
                } else {
                    targetX = slotX - ((size & 0xff) << 14);
                    targetY = slotY - ((size >> 8 & 0xff) << 14);
                }
                setCameraTarget(targetX, targetY);
                focusX = cursorX2 << 16;
                focusY = cursorY3 << 16;
            } else {
                focusX = entitySpriteX[currentSlot] << 16;
                focusY = widths[currentSlot] - 40 << 16;
            }
            lastScreenY = focusY;
            // 5898240 is 90<<16 and 10485760 is 160<<16. The camera origin is the focus minus (90,
            // 160), which puts the focus at that screen point. The -2 focus at 486 adds the same
            // offsets back, so there the camera origin equals (scrollX2, menuId).
            int wantX = focusX - 5898240;
            int wantY = focusY - 10485760;
            if (cursorIndex != 0) {
                // A non-zero cursorIndex pushes the view by nearly a half-width. A positive v adds
                // (90<<16) - v and a negative v subtracts (90<<16) + v. Example: cursorIndex =
                // 1<<16 shifts wantX by 89<<16. lastY does the same with 160.
                wantX += cursorIndex > 0 ? 5898240 - cursorIndex : -(5898240 + cursorIndex);
            }
            if (lastY != 0) {
                wantY += lastY > 0 ? 10485760 - lastY : -(10485760 + lastY);
            }
            int clampedX = clampValue(wantX, 0, cameraMaxX);
            int clampedY = clampValue(wantY, 0, cameraMaxY);
            int diffX = clampedX - cameraX;
            int diffY = clampedY - cameraY2;
            int absX = diffX >= 0 ? diffX : -diffX;
            int absY = diffY >= 0 ? diffY : -diffY;
            // Outside focus -2, gaps under 314572 (≈4.8 px) are ignored, so small movements do not
            // jitter the camera. Focus -2 jumps straight to the target.
            if (currentSlot != -2) {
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
                finished = false;
            } else {
                if (currentSlot == -2) {
                    moveX = diffX;
                    moveY = diffY;
                } else {
                    // Eases by diff × 3.0 × score per frame. Example: score 6554 (≈0.1) closes
                    // about 30% of the gap. finished stays true while the camera moves.
                    moveX = mulFixed(score, mulFixed(diffX, 196608));
                    moveY = mulFixed(score, mulFixed(diffY, 196608));
                }
                finished = true;
            }
            cameraX = clampValue(cameraX + moveX, 0, cameraMaxX);
            cameraY2 = clampValue(cameraY2 + moveY, 0, cameraMaxY);

            // Whole seconds move into tick and the remainder is kept. Example: 1040 gives tick + 1
            // and 40 left. The test is > 1000, so exactly 1000 waits for the next frame.
            if ((tickMillis += step) > 1000) {
                int seconds = tickMillis / 1000;
                tickMillis -= seconds * 1000;
                tick += seconds;
            }

            boolean skipPlayer = mode == 2;
            if (!exitRequested) {
                idleTimer += step;
                if (hintTimer > 0) {
                    hintTimer = Math.max(0, hintTimer - step);
                }
                // Every unit's three stats drift once per 500+ ms. animFrames3 holds 8 shorts per
                // stat: [1] is the base rate, [4]/[5] the low and high bounds, and [6]/[7] the
                // multipliers used below or above them. Changes are in 8.8 units. Example: rate -2
                // plus a random 0..-12 subtracts just over 2 whole points, and the stat stays
                // within 0..25600 (100<<8).
                if (idleTimer > 500) {
                    idleTimer = 0;
                    short[] rates = animFrames3;
                    int slot = 7;
                    while (--slot >= 0) {
                        byte unit = tileData[slot];
                        // Units whose menu item has type 0 are skipped, and unit 0 is also skipped
                        // in mode 2.
                        if (skipPlayer && unit == 0 || menuItems[unit] != null && menuItems[unit].getType() == 0) {
                            continue;
                        }
                        short[] stats = colorTable2[unit];
                        int stat = 0;
                        int offset = 0;
                        while (stat < 3) {
                            // In level 6, stat 1 of every unit other than unit 0 is frozen.
                            if (unit == 0 || levelIndex != 6 || stat != 1) {
                                int change = (rates[offset + 1] << 8) + randomRange(-12, 0);
                                short value = stats[stat];
                                if (value < rates[offset + 4]) {
                                    change = mulFixed(change, rates[offset + 6] << 8);
                                } else if (value > rates[offset + 5]) {
                                    change = mulFixed(change, rates[offset + 7] << 8);
                                }
                                stats[stat] = (short) clampValue(value + (change >> 8), 0, 25600);
                                if (unit == 0) {
                                    short state = menuItems[0].getType();
                                    if (state != 0 && state != 2) {
                                        if (hintTimer <= 0) {
                                            short[] playerStats = colorTable2[0];
                                            // When the player's stat 0 or 1 reaches zero, both
                                            // stats are refilled to 19200 (75<<8) and a stage is
                                            // entered from difficultyTable. getItemBits(0, 4) must
                                            // yield 0..7 to index that 8-entry table. The
                                            // threshold checks below then read the refilled
                                            // values.
                                            if (playerStats[1] == 0 || playerStats[0] == 0) {
                                                playTone(4);
                                                setCurrentIndex(-1);
                                                unlockItem(22);
                                                playerStats[0] = 19200;
                                                playerStats[1] = 19200;
                                                byte pick = getItemBits(0, 4);
                                                enterStage(difficultyTable[pick]);
                                            }
                                            short level = playerStats[stat];
                                            // Thresholds are 2560 (10<<8) and 7680 (30<<8). Below
                                            // 2560 grants unlock 21, and 2560..7679 grants 20.
                                            // Above each threshold the matching item is released
                                            // again. At exactly 2560 or 7680 neither branch for
                                            // that threshold runs.
                                            if (stat == 1) {
                                                if (level < 2560) {
                                                    if (!isUnlocked(21)) {
                                                        grantUnlock(21, 0, 0);
                                                    }
                                                } else if (level < 7680 && !isUnlocked(20)) {
                                                    grantUnlock(20, 0, 0);
                                                }
                                                if (level > 7680) {
                                                    unlockItem(20);
                                                }
                                                if (level > 2560) {
                                                    unlockItem(21);
                                                }
                                            } else if (stat == 0) {
                                                if (level < 2560) {
                                                    if (!isUnlocked(19)) {
                                                        grantUnlock(19, 0, 0);
                                                    }
                                                } else if (level < 7680 && !isUnlocked(18)) {
                                                    grantUnlock(18, 0, 0);
                                                }
                                                if (level > 7680) {
                                                    unlockItem(18);
                                                }
                                                if (level > 2560) {
                                                    unlockItem(19);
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
                            spawnAnim(spriteIds[k], animKinds[k]);
                        }
                        break;
                    default:
                        if (animators[k] != null) {
                            animators[k].update(step);
                            if (animators[k].isFinished()) {
                                spawnAnim(spriteIds[k], animKinds[k]);
                            }
                        }
                        break;
                }
            }

            animStep = mulFixed(score, 4194304);
            updateAnimState();
            // While disabled, pendingCount counts down frameDelta. Once it goes below zero, the
            // current index is dropped and the dialog collapses toward size 0.
            if (!enabled && (pendingCount -= frameDelta) < 0) {
                currentIndex = -1;
            }
            if (pendingCount <= 0 || currentIndex < 0) {
                dialogTarget = 0;
                dialogSize = 0;
            }
            // speed = score × 96 and the snap window is max(1.0, 4 × speed). The X step (2 ×
            // speed) and the Y step (speed) are smaller than the window, so the panel settles on
            // its target without overshooting back and forth.
            int speed = mulFixed(score, 6291456);
            int limit = Math.max(65536, speed << 2);
            if (Math.abs(dialogTarget - dialogX) <= limit) {
                dialogX = dialogTarget;
            } else {
                int sign = 1;
                if (dialogTarget < dialogX) {
                    sign = -1;
                }
                dialogX += sign * (speed << 1);
            }
            if (Math.abs(dialogSize - dialogY) <= limit) {
                dialogY = dialogSize;
            } else {
                int sign = 1;
                if (dialogSize < dialogY) {
                    sign = -1;
                }
                dialogY += sign * speed;
            }
            if ((hudBaseY = dialogY >> 16) > 0) {
                hudBaseY += getButtonWidth(0);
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
            if (dialogX > 0) {
                int maxHeight = 180 - (dialogX >> 16) - 2 - (getButtonHeight(0) << 1);
                if (height > maxHeight) {
                    height = maxHeight;
                }
            }
            infoHeight = height << 16;
            int infoLimit = Math.max(65536, animStep << 2);
            if (Math.abs(infoHeight - infoWidth) <= infoLimit) {
                infoWidth = infoHeight;
            } else {
                int sign = 1;
                if (infoHeight < infoWidth) {
                    sign = -1;
                }
                infoWidth += sign * (animStep << 1);
            }
            // hudSideY is 0 only when the info panel is fully collapsed and its target is also 0.
            if (infoWidth == infoHeight && infoWidth == 0) {
                hudSideY = 0;
            } else {
                hudSideY = 28 + getButtonWidth(0);
            }

            // Fades by score × 64 per frame and stops exactly on the target. exitRequested is
            // cleared only when the fade falls to its target, and it also pauses the stat drift
            // above.
            if (exitRequested && fadeTarget2 != fadeLevel) {
                boolean rising = fadeTarget2 - fadeLevel > 0;
                int fadeStep = mulFixed(score, 4194304);
                fadeLevel += rising ? fadeStep : -fadeStep;
                if (rising) {
                    if (fadeLevel >= fadeTarget2) {
                        fadeLevel = fadeTarget2;
                    }
                } else if (fadeLevel <= fadeTarget2) {
                    fadeLevel = fadeTarget2;
                    exitRequested = false;
                }
            }

            renderWorld();
        }

        switch (mode) {
            case 0:
                // Options 2 and 3 start actions 6 and 5. Otherwise a pending key press is consumed
                // once.
                if (!triggered && !exitActive) {
                    switch (pickOption(2, 3)) {
                        case 2:
                            beginAction(6, 0, -1);
                            resetInput();
                            break;
                        case 3:
                            beginAction(5, 0, -1);
                            resetInput();
                            break;
                        default:
                            if (!paused) {
                                boolean pressed = false;
                                if (hasPendingKey) {
                                    hasPendingKey = false;
                                    pressed = true;
                                }
                                if (pressed) {
                                    boolean dragging;
                                    if (dragIndex2 >= 0) {
                                        dirty = false;
                                        dragging = true;
                                    } else {
                                        dragging = false;
                                    }
                                    // A press while dragging opens the context menu for the
                                    // dragged entity and switches to mode 1. The break leaves the
                                    // switch, so the tile move below is skipped.
                                    if (dragging) {
                                        short dragged = dragIndex2;
                                        cancelDrag();
                                        hidePointer();
                                        gridDirty = false;
                                        int queued = findInQueue(dragged, angles, queueCount);
                                        boolean isUnit = isUnitSlot(dragged);
                                        // An entity already in the queue only gets the cancel
                                        // option (-2).
                                        if (queued >= 0) {
                                            showPortrait(isUnit ? unitIconId(slotToUnit(dragged)) : animIds[cardIndex[dragged]]);
                                            addOption(-2, 241, (byte) -1);
                                        } else if (isUnit) {
                                            int unit = dragged - baseIndex;
                                            showPortrait(backupTarget = unitIconId(unit));
                                            boolean disabled = panels[unit].isDisabled();
                                            boolean friendly = unit == leftKey || isAlly(unit);
                                            boolean active = !disabled;
                                            boolean listAll = !disabled && !friendly;
                                            int added = 0;
                                            int[] actions;
                                            // Actions are flat triples (id, argument, icon),
                                            // ending at a -1 id or the end of the array.
                                            if (active && (actions = getUnitActions(unit)) != null) {
                                                for (int k = 0; k < actions.length && actions[k] != -1; k += 3) {
                                                    addUnitOption(actions[k], actions[k + 1], (byte) actions[k + 2], -1);
                                                    added++;
                                                }
                                            }
                                            if (listAll) {
                                                short[] links = cellLinks;
                                                short[] indexes = cellIndexes;
                                                // Lists every link entry with flag bit 2. Entries
                                                // that also appear in cardIds are hidden when bit (1
                                                // << stars) is set in the matching itemMasks entry.
                                                // Example: mask 15 hides them for 0..3 stars.
                                                // cardIds and itemMasks are parallel and must stay
                                                // the same length.
                                                for (int k = 0; k < 565; k++) {
                                                    short flags;
                                                    if (((flags = links[indexes[k] + 1]) & 2) != 0) {
                                                        int cardSlot = -1;
                                                        for (int c = 0; c < cardIds.length; c++) {
                                                            if (cardIds[c] == k) {
                                                                cardSlot = c;
                                                                break;
                                                            }
                                                        }
                                                        if (cardSlot == -1 || ((1 << countStars(0, unit)) & itemMasks[cardSlot]) == 0) {
                                                            int icon = -1;
                                                            if ((flags & 0x3f8) != 0) {
                                                                // index of the lowest set flag bit
                                                                int bits = (flags & 0x3f8) >> 3;
                                                                int bit;
                                                                for (bit = 0; bit < 7 && (bits & 1) == 0; bit++, bits >>= 1) {}
                                                                icon = bit;
                                                            }
                                                            addUnitOption(k, 0, getOptionIcon(k), icon);
                                                        }
                                                    }
                                                }
                                            } else if (disabled) {
                                                addUnitOption(460, 0, (byte) -1, -1);
                                            } else if (friendly && added == 0) {
                                                addUnitOption(5, 0, (byte) -1, -1);
                                            }
                                            setCurrentIndex(unit);
                                        } else {
                                            short slot = dragged;
                                            short[] anims = animIds;
                                            short cardBase = cardIndex[slot];
                                            showPortrait(anims[cardBase]);
                                            int[] actions;
                                            if ((actions = getUnitActions(toExternalIndex(slot))) != null) {
                                                for (int k = 0; k < actions.length && actions[k] != -1; k += 3) {
                                                    addOption(actions[k], actions[k + 1], (byte) actions[k + 2]);
                                                }
                                            }
                                            short extra;
                                            if ((extra = anims[cardBase + 10]) >= 0) {
                                                addOption(extra, cellLinks[cellIndexes[extra]], getOptionIcon(extra));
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
                                                addOption(406, 0, (byte) -1);
                                            }
                                            short owner;
                                            // Cards with animIds bit 4 offer option -3 unless the
                                            // menu already belongs to this slot or the visible
                                            // player stands on one of the card's cells. Cell
                                            // offsets are signed bytes, x low and y high, swapped
                                            // when flipped.
                                            if ((anims[cardBase + 5] & 4) != 0
                                                    && ((owner = getActiveMenu().getOwner()) == -1 || owner != slot)) {
                                                // is the player standing on one of the card's cells?
                                                boolean adjacent = false;
                                                if (!panels[0].isHidden()) {
                                                    int[] xList = xs;
                                                    int[] yList = ys;
                                                    int cellX = xList[slot] >> 16;
                                                    int cellY = yList[slot] >> 16;
                                                    short count = anims[cardBase + 1];
                                                    boolean flipped = (cardOrient[slot] & 8) != 0;
                                                    int player = baseIndex + 0;
                                                    int k = 0;
                                                    int pos = cardBase + 11;
                                                    while (k < count) {
                                                        short cellOffset = anims[pos];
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
                                                    addOption(-3, 242, getOptionIcon(-3));
                                                }
                                            }
                                        }
                                        layoutOptions();
                                        setMenuVisible(true);
                                        setMode((byte) 1);
                                        break;
                                    }
                                    // project the board cursor onto the tile grid
                                    int px = boardX - 524288;
                                    int py = boardY - 262144;
                                    projectedX = divFixed(mulFixed(px, 29308) - mulFixed(py, -58617), 937846);
                                    projectedY = divFixed(mulFixed(px, -29308) + mulFixed(py, 58617), 937846);
                                    int tileX = projectedX + 32768 >> 16;
                                    int tileY = projectedY + 32768 >> 16;
                                    // A move is issued only to a walkable tile that no visible
                                    // unit occupies. The byte casts limit tile coordinates to
                                    // -128..127.
                                    if (isWalkable(tileX, tileY)) {
                                        boolean occupied = false;
                                        for (int k = 0; k < 7; k++) {
                                            byte unitId = tileData[k];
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
                    gameOver = false;
                    openScreen(1, 0, 0, -1, 0, 0, -1);
                    return;
                }
                if (!triggered) {
                    tickCommand(dt);
                    boolean fired;
                    // A non-negative exitState fires once actionTimer2 passes actionDelay. States
                    // 1 and 2 switch to mode 3 first, and the state returns to -1.
                    if (exitState < 0) {
                        actionTimer2 = 0;
                        fired = false;
                    } else if ((actionTimer2 += dt) > actionDelay) {
                        if (exitState == 1 || exitState == 2) {
                            setMode((byte) 3);
                        }
                        triggerEvent(15, exitState);
                        exitState = -1;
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
                if (enabled) {
                    int listX = 49;
                    int listY = 0;
                    switch (cursorY2) {
                        case 0:
                            listX = 92;
                            listY = (getButtonWidth(0) << 1) + hudBaseX;
                            break;
                        case 1:
                            listX = 7;
                            if (hudBaseY <= 0 && hudSideY <= 0) {
                                break;
                            }
                            listY = (getButtonWidth(0) << 1) + Math.max(hudBaseY, hudSideY);
                            break;
                        default:
                            break;
                    }
                    // A list shorter than the space left is centred. Example: bottom 290, listY 40
                    // and rows 150 give listY 90. Rows are laid out only once the dialog has
                    // finished opening.
                    int bottom = 304 - getButtonWidth(0);
                    if (maxRowWidth() < bottom - listY) {
                        listY += bottom - listY - maxRowWidth() >> 1;
                    }
                    if (dialogY >= dialogSize) {
                        hoverIndex = layoutListRows(listX, listY, 81, bottom - listY, lastKey2, keyState, keyHistory, 5000, 5);
                    }
                }
                boolean done = false;
                pollInput();
                // A result of 0 closes the menu. When gridDirty is set it restores the saved state
                // instead and stays in mode 1.
                if (moveCursor(-1, 0, true) == 0) {
                    if (gridDirty) {
                        restoreState(-1);
                        break;
                    }
                    done = true;
                }
                int moveSelection = getHoverIndex();
                if (!done && moveSelection >= 0) {
                    short selectionIndex = getSelection();
                    short moveType;
                    boolean handled;
                    // A loot id of -1 restores a saved state and keeps the menu open. -2 cancels
                    // the queued command, and other ids are issued when input is enabled. A non -1
                    // loot type disables input.
                    if ((moveType = lootIds[moveSelection]) != -1) {
                        if (moveType != -2) {
                            if (isInputEnabled()) {
                                issueCommand(moveType, selectionIndex);
                            }
                            if ((byte) lootTypes[moveSelection] != -1) {
                                setInputEnabled2(false);
                            }
                        } else {
                            cancelQueued(selectionIndex);
                        }
                        handled = true;
                    } else {
                        restoreState(moveSelection);
                        handled = false;
                    }
                    if (handled) {
                        done = true;
                    }
                }
                if (done) {
                    clearFlags2();
                    setMode((byte) 0);
                    resetQueue();
                }
                break;
            }

            case 2:
                tickCommand(dt);
                switch (subState) {
                    case 0: {
                        // finalScore is the transition clock. Kind 0 grows the menu box over 450
                        // and then moves on. Kind 6 shrinks it and leaves once the clock passes
                        // 450.
                        finalScore += frameDelta;
                        int kX = 1;
                        int kY = 3;
                        if (gameOverKind == 0 || gameOverKind == 3 || gameOverKind == 6) {
                            kX = -1;
                        }
                        if (gameOverKind == 0 || gameOverKind == 1 || gameOverKind == 4 || gameOverKind == 3
                                || gameOverKind == 5 || gameOverKind == 6) {
                            kY = -1;
                        }
                        int clicked = moveCursor(kX, kY, gameOverKind != 2);
                        switch (gameOverKind) {
                            case 0:
                                if (wasPressed(Integer.MAX_VALUE)) {
                                    finalScore = 450;
                                }
                                break;
                            case 1:
                                if (clicked == 1) {
                                    if (alertVisible) {
                                        playCue(24);
                                    } else {
                                        playCue(7);
                                    }
                                    setMenuState(0);
                                }
                                break;
                            case 2:
                                if (clicked == 1) {
                                    if (levelCount > 0 && !alertVisible) {
                                        bonusFlag = true;
                                        setMenuState(6);
                                        break;
                                    }
                                    bonusFlag = false;
                                    setMenuState(6);
                                    break;
                                }
                                if (clicked == 3) {
                                    beginAction(5, 1, -1);
                                }
                                // A shot hits the first live target whose centre listA[k] lies
                                // strictly within boardSize/2 of the marker. Only that one is
                                // cleared and scored, at levelSteps[max(0, levelCount - 1)]. The
                                // timer value at the shot is saved in hitCount2.
                                if (wasPressed(1) && !bonusVisible) {
                                    bonusVisible = true;
                                    hitCount2 = bonusTimer;
                                    bonusTimer = 0;
                                    nextScreen = 3459;
                                    playSound(22);
                                    boolean hit = false;
                                    for (int k = 0; k < countB; k++) {
                                        if (!listFlags[k]) {
                                            continue;
                                        }
                                        int low = listA[k] - (boardSize >> 1);
                                        int high = listA[k] + (boardSize >> 1);
                                        if (markerPos <= low || markerPos >= high) {
                                            continue;
                                        }
                                        listFlags[k] = false;
                                        hit = true;
                                        addScore(levelSteps[Math.max(0, levelCount - 1)]);
                                        break;
                                    }
                                    if (!hit) {
                                        panels[0].playEffect(10);
                                        // A miss is recorded at the marker clamped to about
                                        // 0.08..0.92 of the track. The third miss (hitPos reaching
                                        // 3) moves to menu state 5.
                                        int pos = clampValue(markerPos, 5242, 60293);
                                        listB[hitPos] = boardX2 + (mulFixed(toFixed(108), pos) >> 16);
                                        if (++hitPos >= 3) {
                                            setMenuState(5);
                                        } else {
                                            panels[0].resources.setAction(14);
                                        }
                                    } else {
                                        allCleared = true;
                                        for (int k = 0; k < countB; k++) {
                                            if (listFlags[k]) {
                                                allCleared = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (clicked == 1) {
                                    if (alertVisible) {
                                        bonusFlag = true;
                                        playResult();
                                        break;
                                    }
                                    playCue(12);
                                    setMenuState(2);
                                }
                                break;
                            case 5:
                                if (clicked == 1) {
                                    setMenuState(6);
                                }
                                break;
                            default:
                                break;
                        }
                        switch (gameOverKind) {
                            case 0:
                                if (finalScore > 450) {
                                    finalScore = 450;
                                }
                                menuBoxW = interpolate(11010048, toFixed(finalScore), toFixed(450));
                                menuBoxH = interpolate(2424832, toFixed(finalScore), toFixed(450));
                                menuBoxX = 90 - (menuBoxW >> 1);
                                menuBoxY = menuBoxCenterY - (menuBoxH >> 1);
                                menuInnerW = interpolate(1310720, toFixed(finalScore), toFixed(450));
                                menuInnerH = interpolate(1441792, toFixed(finalScore), toFixed(450));
                                menuInnerX = 90 - (menuInnerW >> 1);
                                menuInnerY = menuInnerCenterY - (menuInnerH >> 1);
                                if (finalScore >= 450) {
                                    setMenuState(2);
                                    finalScore = 450;
                                }
                                break;
                            case 2: {
                                // Toggles boardFlipped every 500+ ms.
                                if ((blinkTimer += frameDelta) > 500) {
                                    blinkTimer = 0;
                                    boardFlipped = !boardFlipped;
                                }
                                bonusTimer += frameDelta;
                                if (bonusVisible) {
                                    // Waits more than 250 ms and for panel 0 to return to action
                                    // 14. If every target is cleared, the level advances (capped
                                    // at levelRates.length) and targets are re-prepared. Otherwise
                                    // the saved timer is restored, so the sweep resumes where the
                                    // shot paused it.
                                    if (bonusTimer > 250 && panels[0].resources.action == 14) {
                                        if (allCleared) {
                                            levelCount = Math.min(levelCount + 1, levelRates.length);
                                            prepareTargets(false);
                                            allCleared = false;
                                            if (levelCount == 3) {
                                                if (alertVisible) {
                                                    bonusFlag = true;
                                                    setMenuState(6);
                                                } else if (!isUnlocked(12)) {
                                                    setMenuState(3);
                                                }
                                            }
                                        } else {
                                            bonusTimer = hitCount2;
                                            nextScreen = 3458;
                                            bonusVisible = false;
                                        }
                                    }
                                    break;
                                }
                                int level = Math.max(0, levelCount - 1);
                                // Sweep period is (budget<<12) / (levelRates[level]>>4). Example:
                                // budget 1 and rate 256 give 4096 / 16 = 256. Rates below 16 make
                                // the divisor zero.
                                int period = (budget << 12) / (levelRates[level] >> 4);
                                if (bonusTimer > period) {
                                    bonusTimer = 0;
                                    fadeLevel2 = -fadeLevel2;
                                }
                                // markerPos is the sweep fraction in 16.16, from 0 to 65536. It
                                // runs back from 65536 when fadeLevel2 is negative, so the marker
                                // moves to and fro across the 108 px track.
                                markerPos = divFixed(toFixed(bonusTimer), toFixed(period));
                                if (fadeLevel2 < 0) {
                                    markerPos = 65536 - markerPos;
                                }
                                cursorX3 = boardX2 + (mulFixed(toFixed(108), markerPos) >> 16);
                                break;
                            }
                            case 3:
                                if (panels[0].resources.isDone()) {
                                    setMenuState(4);
                                }
                                break;
                            case 6:
                                if (finalScore > 450) {
                                    if (alertVisible && bonusFlag) {
                                        setMenuState(3);
                                        break;
                                    }
                                    playResult();
                                    break;
                                }
                                menuBoxW = 168 - interpolate(11010048, toFixed(finalScore), toFixed(450));
                                menuBoxH = 37 - interpolate(2424832, toFixed(finalScore), toFixed(450));
                                menuBoxX = 90 - (menuBoxW >> 1);
                                menuBoxY = menuBoxCenterY - (menuBoxH >> 1);
                                menuInnerW = 20 - interpolate(1310720, toFixed(finalScore), toFixed(450));
                                menuInnerH = 22 - interpolate(1441792, toFixed(finalScore), toFixed(450));
                                menuInnerX = 90 - (menuInnerW >> 1);
                                menuInnerY = menuInnerCenterY - (menuInnerH >> 1);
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
                        updateStage2();
                        break;
                    case 3:
                        updateStage3();
                        break;
                    case 4:
                        updateStage();
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Runs every frame except when an early return above ends it.
        updateSequence();
        drawTransitionFrame();
    }
}
