package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds static state for three screens, each with its own reset, set-state, per-frame update and
 * finish step: a board of targets, three draining gauges, and a timed dial. All screens share
 * graphics, panels and frameDelta.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    public static int frameCount = 0;
    private static int pendingIndex = 0;
    public static Graphics graphics;
    private static short[] frameIds = new short[]
    {
        126, 129, 127, 128, 130, 131, 132
    };
    private static short hitPoints;
    private static short lastPicked;
    private static Sprite[] sprites2;
    public static byte[] buffer2;
    public static byte soundVolume;
    private static short flagMask = 0x0018;
    private static boolean[] menuFlags = new boolean[3];
    private static int currentSlot2 = 0;
    private static byte[] directions = new byte[]
    {
        (byte)1, (byte)2, (byte)3, (byte)4
    };
    private static int[][] slotRanges = new int[][] {
        {7, 11}, {13, 14, 16, 17, 19, 20, 22, 23}, {25, 26}, {28, 29}
    };
    private static int[] tileIndex = new int[]
    {
        -1, 6, -1, -1
    };
    private static int[] selectedItems = new int[]
    {
        9, 0, 0, 0
    };
    private static short[] offsets;
    /**
     * Time added each frame. The 450 and 1500 thresholds below count in these units, and the lockY
     * decay divides by 1000, so it is treated as milliseconds: 40 gives 25 frames per second.
     */
    private static int frameDelta = 40;
    public static int score;
    public static byte mode;
    public static boolean paused3 = false;
    public static int[] xs;
    public static int[] ys;
    public static short[] widths;
    public static short[] heights;
    public static short[] enemyXs;
    public static Panel[] panels;
    public static short[][] menuData = new short[][]
    {
        {14, 16, 30, 0}, {2, 50, 0, 0x004c, 11, -4}
    };
    private static int menuBoxX;
    private static int menuBoxY;
    private static int menuBoxW;
    private static int menuBoxH;
    private static int menuInnerX;
    private static int menuInnerY;
    private static int menuInnerW;
    private static int menuH;
    private static int boardX2;
    private static int boardY2;
    private static int boardSize;
    private static int[] listA;
    private static boolean[] listFlags;
    private static int countA;
    private static int countB;
    private static boolean boardFlipped;
    private static int hitPos;
    private static int[] levelFlags;
    private static int cursorX3;
    private static int nextScreen;
    private static int animStep2;
    private static int fadeLevel2;
    private static int hitCount2;
    private static boolean bonusVisible;
    private static boolean alertVisible;
    private static int gameOverKind;
    private static int screenPhase;
    private static int levelCount;
    private static int finalScore;
    private static boolean bonusFlag;
    private static int boxX2;
    private static int boxY3;
    private static int boxW2;
    private static int boxH2;
    private static int[] itemX2;
    private static int[] itemY2;
    private static int[] itemW;
    private static int[] itemH;
    private static final int[] PAIR_SIZES;
    private static final int[] HUD_COLORS;
    private static int anchorX;
    private static int[] columns;
    private static int boxCenterY2;
    private static final int[] ICON_IDS;
    private static final int[] COLORS;
    private static final int[] SHIFTS;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellGap;
    private static int cellX;
    private static int gaugeW;
    private static int gaugeH;
    private static int gaugeX2;
    private static int gaugeY;
    private static int[] cellXs;
    private static final int[] LEVEL_CODES;
    private static Gauge[] gauges;
    private static boolean hasPending;
    private static final int[] RATES_A;
    private static final int[] RATES_B;
    private static int speed;
    private static Gauge activeGauge;
    private static int cursorX4;
    private static int pickIndex;
    private static int pauseKind;
    private static int pickSlot;
    private static Sprite2 entityA;
    private static Sprite2 entityB;
    private static int phaseTime;
    private static boolean enabled2;
    private static boolean alive2;
    private static int fromX;
    private static int fromSpeed;
    private static int focusX;
    private static int focusShifted;
    private static int barX3;
    private static int barY3;
    private static int barW2;
    private static int barH2;
    private static int centerX2;
    private static int centerY2;
    private static int knobX;
    private static int knobY;
    private static int knobW;
    private static int knobH;
    private static int baseY3;
    private static int maxPower;
    private static boolean flagI;
    private static int[] fireSteps;
    private static int[] fireRates;
    private static int[] fireStrengths;
    private static int lockX;
    private static int lockY;
    private static int power;
    private static int msgX;
    private static int edgeY;
    private static int hover;
    private static boolean confirmed;
    private static boolean armed;
    private static int phase2;
    private static int shotIndex;
    private static byte facing;
    private static int activeSlot;
    private static int screenTime;
    private static boolean bonusOnExit;
    private static short sfxId;
    public static boolean active;

    /**
     * Initialise targets and per-level state.
     */
    private static void prepareTargets(boolean reset)
    {
        // listA and listFlags are sized by countA but filled up to countB, so countB must not
        // exceed countA.
        listA = new int[countA];
        listFlags = new boolean[countA];
        // With levelCount 0 or below this reads entry 0, never a negative index.
        countB = levelFlags[Math.max(0, levelCount - 1)];

        // Target positions use a 65536-wide scale that updateMenu3 maps onto the 108-wide row.
        // Only the first countB flags are set; the rest stay false and are never drawn.
        for (int target = 0; target < countB; target++)
        {
            listFlags[target] = true;
            int tries = 0;
            boolean valid;
            int value;

            do
            {
                valid = true;
                value = clampValue(nextRandomLow(), 5242, 60293);

                for (int other = 0; other < target; other++)
                {
                    // Targets must be at least 1.1 board widths apart. With boardSize 10000 the
                    // gap is 11000.
                    if (Math.abs(listA[other] - value) < boardSize * 11 / 10)
                    {
                        valid = false;
                    }
                }

                // Too many attempts: spread the targets evenly instead
                if (++tries > 1000)
                {
                    // This fallback overwrites every slot and leaves valid false, so listA[target]
                    // is not assigned below. Later targets start a fresh search with tries at 0
                    // and may replace these spread values. With countB 3 the slots get 16384,
                    // 32768 and 49152.
                    for (int idx = 0; idx < countB; idx++)
                    {
                        listA[idx] = (idx + 1) * (65536 / (countB + 1));
                    }

                    break;
                }
            }
            while (!valid);

            if (valid)
            {
                listA[target] = value;
            }
        }

        if (reset)
        {
            animStep2 = 0;
            cursorX3 = boardX2;
            bonusVisible = false;
            hitCount2 = 0;
            finalScore = 0;
            bonusFlag = false;
        }
    }

    /**
     * Reset the board screen state; leaves the current state first unless reset is set.
     */
    private static void resetMenu(boolean reset)
    {
        // A reset skips leaveState, so it can run when no state was entered.
        if (!reset)
        {
            leaveState(false);
        }

        finalScore = 0;
        menuBoxX = 0;
        menuBoxY = 0;
        menuBoxW = 0;
        menuBoxH = 0;
        bonusVisible = false;
        animStep2 = 0;
        hitCount2 = 0;
        fadeLevel2 = 1;
        // Clearing finalScore here and in setMenuState2 means a score never carries into the next
        // entry.
        setMessage(3453, 12);
    }

    /**
     * Transition the board screen into a specific state.
     *
     * @param state target state
     */
    private static void setMenuState2(int state)
    {
        // Each transition clears finalScore before the state-specific work.
        gameOverKind = state;
        finalScore = 0;

        switch (gameOverKind)
        {
            case 1:
                // State 1 is skipped straight to state 0 when its flag is already set. The flag
                // checked depends on alertVisible: 24 if set, 7 if not. The return stops this call
                // from going on after the nested one.
                if (alertVisible)
                {
                    if (checkFlag(24))
                    {
                        setMenuState2(0);
                        return;
                    }
                }
                else
                {
                    if (checkFlag(7))
                    {
                        setMenuState2(0);
                        return;
                    }
                }

                break;

            case 2:
                queueEvent(menuInnerX, menuInnerY, menuInnerW, menuH, 1);
                panels[0].setAnim(14);
                screenPhase = 0;
                nextScreen = 3458;
                break;

            case 3:
                playTone(4);
                screenPhase = 0;
                nextScreen = 3458;
                int code = 4;
                playSoundLoaded(4, 1);
                panels[0].setAnim(19);
                break;

            case 5:
                screenPhase = 2;
                nextScreen = 3458;
                hitPos = 3;
                break;
        }
    }

    /**
     * Show the board result and close the screen.
     */
    private static void playResult()
    {
        // bonusFlag picks the success or failure result, animation and sound.
        if (bonusFlag)
        {
            panels[0].setAnim(19);
            showResult(1, -1, 0, 1, sfxId);
            int code = 4;
            playSoundLoaded(4, 1);
        }
        else
        {
            panels[0].setAnim(38);
            showResult(1, -1, 0, 0, sfxId);
            int code = 5;
            playSoundLoaded(5, 1);
        }

        // Teardown order is fixed: leave and reset the board, return to state 0, drop pending
        // input, then restore the saved state.
        resetMenu(false);
        setState((byte)0x00);
        clearInput();
        restoreState(false);
    }

    /**
     * Draw the board screen.
     */
    private static void updateMenu3()
    {
        switch (screenPhase)
        {
            case 0:
                drawMessage(3460, boardX2, boardY2);
                drawMessage(3461, boardX2, boardY2);
                int size = boardSize;
                int rowY = 108;
                // Target width in row pixels, scaled the same way as each target's x offset below
                // so the clip matches the drawn column.
                int halfW = mulFixed(size, rowY << 16) >> 16;

                for (int idx = 0; idx < countB; idx++)
                {
                    if (listFlags[idx])
                    {
                        // listA holds the target centre, so half a board width is subtracted to
                        // get its left edge.
                        int x = listA[idx] - (boardSize >> 1);
                        int rowY2 = 108;
                        int offsetX;
                        int drawX;
                        // Each live target repaints the board image clipped to its own column,
                        // over the full 320-pixel height. resetClip must follow so the next target
                        // and later drawing are not clipped.
                        setClipRect(drawX = (offsetX = mulFixed(x, rowY2 << 16) >> 16) + boardX2, 0,
                                halfW, 320);

                        int msg = 3462;

                        if (boardFlipped)
                        {
                            msg = 3463;
                        }

                        drawMessage(msg, boardX2, boardY2);
                        resetClip();
                    }
                }

                break;

            // Phase 2 draws a fixed overlay and no targets.
            case 2:
                drawMessage(3460, boardX2, boardY2);
                drawMessage(3464, boardX2, boardY2);

                break;
        }
    }

    /**
     * Reset the gauge screen and release its sprites.
     */
    private static void resetStage(boolean reset)
    {
        // A reset skips leaveState, as in resetMenu.
        if (!reset)
        {
            leaveState(false);
        }

        boxX2 = 0;
        boxY3 = 0;
        boxW2 = 0;
        boxH2 = 0;
        phaseTime = 0;
        setMessage(3469, 7);
        // Both entities must be non-null here. They are released and nulled, so they must be
        // created again before this screen is used.
        entityA.release();
        entityA = null;
        entityB.release();
        entityB = null;
    }

    /**
     * Transition the gauge screen into a specific state.
     *
     * @param state target stage state
     */
    private static void setStageState(int state)
    {
        pauseKind = state;
        phaseTime = 0;

        switch (pauseKind)
        {
            // State 1 is skipped to state 0 when its flag is set: 25 with hasPending, 8 without.
            case 1:
                if (hasPending)
                {
                    if (checkFlag(25))
                    {
                        setStageState(0);
                        return;
                    }
                }
                else
                {
                    if (checkFlag(8))
                    {
                        setStageState(0);
                        return;
                    }
                }

                break;
            case 2:
                // Entering play queues one event per item box, sized from PAIR_SIZES.
                for (int index = 0; index < 3; index++)
                {
                    queueEvent(itemX2[index], itemY2[index], itemW[index], itemH[index],
                            PAIR_SIZES[index]);
                }

                break;
            case 3:
                playTone(4);
                panels[0].setAnim(18);
                break;
        }
    }

    /**
     * Advance the gauge screen by one frame.
     */
    private static void updateStage2()
    {
        phaseTime += frameDelta;
        int dx = 1;
        int dy = 3;

        // These states use dy -1, and state 5 also uses dx -1. The rest keep 1 and 3. State 2
        // passes false as the third argument.
        if ((pauseKind == 1) || (pauseKind == 6) || (pauseKind == 5) || (pauseKind == 4))
        {
            dy = -1;
        }

        if (pauseKind == 5)
        {
            dx = -1;
        }

        int input = handleInput(dx, dy, (pauseKind != 2));

        switch (pauseKind)
        {
            case 1:
                if (input == 1)
                {
                    if (hasPending)
                    {
                        playCue(25);
                    }
                    else
                    {
                        playCue(8);
                    }

                    setStageState(0);
                }

                break;

            case 2:
                if (input == 1)
                {
                    if ((pickSlot > 0) && (!hasPending))
                    {
                        enabled2 = true;
                        setStageState(7);
                    }
                    else
                    {
                        panels[0].setAnim(0);
                        enabled2 = false;
                        setStageState(7);
                    }
                }
                else
                {
                    if (input == 3)
                    {
                        beginAction(5, 1, -1);
                    }

                    if (wasPressed(8))
                    {
                        // pickIndex wraps through 0, 1, 2 in both directions.
                        if (--pickIndex < 0)
                        {
                            pickIndex = 2;
                        }

                        activeGauge.setValue(cellXs[pickIndex]);
                    }
                    else if (wasPressed(16))
                    {
                        if (++pickIndex >= 3)
                        {
                            pickIndex = 0;
                        }

                        activeGauge.setValue(cellXs[pickIndex]);
                    }
                    else if (wasPressed(33))
                    {
                        int value = gauges[pickIndex].getValue();
                        // Each press adds 0x2000 (one eighth of the 65536 scale) and is capped at
                        // SHIFTS[2].
                        gauges[pickIndex].setValue(Math.min(SHIFTS[2], value + 0x2000));
                    }
                }

                break;

            case 4:
                if (input == 1)
                {
                    if (hasPending)
                    {
                        enabled2 = true;
                        finishStage();
                    }
                    else
                    {
                        playCue(13);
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
        activeGauge.update();

        switch (pauseKind)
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
                // boxCenterY2. Items grow to 22 by 22 (0x16).
                boxW2 = interpolateValue(0x00a80000, phaseTime << 16, 450 << 16);
                boxH2 = interpolateValue(0x003f0000, phaseTime << 16, 450 << 16);
                boxX2 = (90 - (boxW2 >> 1));
                boxY3 = (boxCenterY2 - (boxH2 >> 1));

                for (int slot = 0; slot < 3; slot++)
                {
                    itemW[slot] = interpolateValue(0x00160000, phaseTime << 16, 450 << 16);
                    itemH[slot] = interpolateValue(0x00160000, phaseTime << 16, 450 << 16);
                    itemX2[slot] = (columns[slot] - (itemW[slot] >> 1));
                    itemY2[slot] = (anchorX - (itemH[slot] >> 1));
                }

                break;

            case 2:

                for (int slot = 0; slot < 3; slot++)
                {
                    gauges[slot].update();
                    int value = gauges[slot].getValue();

                    // The chance of a drain per gauge per frame is set by LEVEL_CODES[pickSlot].
                    // The drain (r << 13) / 65536 is r / 8 for non-negative r, and the value is
                    // floored at 0.
                    if (noise() < LEVEL_CODES[pickSlot])
                    {
                        int nv = value - ((nextRandomLow() << 0x000d) / 65536);
                        gauges[slot].setValue(Math.max(0, nv));
                    }
                }

                // When the countdown runs out, any gauge below SHIFTS[0] fails the round.
                // Otherwise pickSlot advances, capped at the last RATES_A index. If none is below
                // SHIFTS[1], the player scores RATES_A for the new slot.
                if ((speed -= frameDelta) <= 0)
                {
                    int low = 0;
                    int mid = 0;

                    for (int slot = 0; slot < 3; slot++)
                    {
                        // The else-if means a gauge below SHIFTS[0] sets only low, never mid.
                        if (gauges[slot].getValue() < SHIFTS[0])
                        {
                            low = 1;
                        }
                        else if (gauges[slot].getValue() < SHIFTS[1])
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
                        pickSlot = Math.min((RATES_A.length - 1), pickSlot + 1);

                        if (mid == 0)
                        {
                            setParent(sfxId, entityA);

                            // Slot 3 ends the round and plays its own sound below, so the per-step
                            // sound is skipped there.
                            if (pickSlot != 3)
                            {
                                int code = 21;
                                playSoundLoaded(21, 1);
                            }

                            addScore(RATES_A[pickSlot]);
                        }
                        else if (pickSlot != 3)
                        {
                            int code = 0x0018;
                            playSoundLoaded(24, 1);
                        }

                        // The next countdown length comes from the new slot. drawStage divides by
                        // this same value for the timer bar.
                        speed = RATES_B[pickSlot];

                        if (pickSlot == 3)
                        {
                            if (hasPending)
                            {
                                enabled2 = true;
                                setStageState(7);
                                int code = 4;
                                playSoundLoaded(4, 1);
                            }
                            else
                            {
                                // If flag 13 is already set, the screen stays in state 2 at slot
                                // 3. Each later countdown then replays sound 21.
                                if (!checkFlag(13))
                                {
                                    setStageState(3);
                                    int code = 4;
                                    playSoundLoaded(4, 1);
                                }
                                else
                                {
                                    int code = 21;
                                    playSoundLoaded(21, 1);
                                }
                            }
                        }
                    }
                }

                // The panel goes back to animation 3 once its current animation finishes.
                if (panels[0].resources.isDone())
                {
                    panels[0].setAnim(3);
                }

                break;

            case 3:
                if (panels[0].resources.isDone())
                {
                    setStageState(4);

                    return;
                }

                break;

            case 5:
                // Failure shows its result once, guarded by alive2, after 450 units. It then
                // restarts phaseTime and moves to state 6 after a further 1500.
                if ((!alive2) && (phaseTime > 450))
                {
                    panels[0].setAnim(38);
                    showResult(1, -1, 2, 0, sfxId);
                    int code = 5;
                    playSoundLoaded(5, 1);
                    setParent(sfxId, entityB);
                    alive2 = true;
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
                    if (hasPending && enabled2)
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
                    boxW2 = (168 - interpolateValue(0x00a80000, phaseTime << 16, 450 << 16));
                    boxH2 = (63 - interpolateValue(0x003f0000, phaseTime << 16, 450 << 16));
                    boxX2 = (90 - (boxW2 >> 1));
                    boxY3 = (boxCenterY2 - (boxH2 >> 1));

                    for (int slot = 0; slot < 3; slot++)
                    {
                        itemW[slot] = (22 - interpolateValue(0x00160000, phaseTime << 16, 450 << 16));
                        itemH[slot] = (22 - interpolateValue(0x00160000, phaseTime << 16, 450 << 16));
                        itemX2[slot] = (columns[slot] - (itemW[slot] >> 1));
                        itemY2[slot] = (anchorX - (itemH[slot] >> 1));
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
        // enabled2 picks the success or failure result, and which entity sfxId is attached to.
        if (enabled2)
        {
            panels[0].setAnim(18);
            showResult(1, -1, 2, 1, sfxId);
            int code = 4;
            playSoundLoaded(4, 1);
            setParent(sfxId, entityA);
        }
        else
        {
            panels[0].setAnim(38);
            showResult(1, -1, 2, 0, sfxId);
            int code = 5;
            playSoundLoaded(5, 1);
            setParent(sfxId, entityB);
        }

        // Teardown order matches playResult: reset, state 0, clear input, restore.
        resetStage(false);
        setState((byte)0x00);
        clearInput();
        restoreState(false);
    }

    /**
     * Draw the gauge screen.
     *
     * @param withItems whether to draw the gauges and labels
     */
    private static void drawStage(boolean withItems)
    {
        drawBox(boxX2, boxY3, boxW2, boxH2, 0);

        if (withItems)
        {
            int baseX = cellGap;

            for (int slot = 0; slot < 3; slot++)
            {
                // Every column uses cellX as its top. Columns start at cellGap and step by twice
                // cellWidth.
                int top = cellX;
                int value = gauges[slot].getValue();
                int y = top;
                int x = baseX;
                graphics.setColor(0x00555555);
                fillRect(x, y, cellWidth, cellHeight);
                // Colour is the first band whose SHIFTS threshold the value is under, otherwise
                // the last colour.
                int color = COLORS[(COLORS.length - 1)];

                for (int level = 0; level < 2; level++)
                {
                    if (value < SHIFTS[level])
                    {
                        color = COLORS[level];

                        break;
                    }
                }

                // Fill height on the 65536 scale: value 32768 with cellHeight 40 gives 20 pixels,
                // drawn up from the bottom.
                int fillH = ((value * cellHeight) / 65536);
                graphics.setColor(color);
                fillRect(x, ((y + cellHeight) - fillH), cellWidth, fillH);
                graphics.setColor(0);
                drawRect(x, y, cellWidth, cellHeight);
                drawMessage(ICON_IDS[slot], baseX, (cellX + cellHeight));
                baseX += (cellWidth << 1);
            }

            graphics.setColor(0x00555555);
            fillRect(gaugeX2, gaugeY, gaugeW, gaugeH);
            graphics.setColor(0x00b3cd);

            int gaugeWCopy;
            int speedCopy;
            int slotCopy;
            // The timer bar shrinks with the remaining countdown: speed half of RATES_B[pickSlot]
            // fills half of gaugeW.
            int fillW = interpolateValue((gaugeWCopy = gaugeW) << 16, (speedCopy = speed) << 16,
                    (slotCopy = RATES_B[pickSlot]) << 16);
            fillRect(gaugeX2, gaugeY, fillW, gaugeH);
            graphics.setColor(0);
            drawRect(gaugeX2, gaugeY, gaugeW, gaugeH);
            // The active gauge's value is used as the x of the cursor label.
            drawMessage(3472, activeGauge.getValue(), cursorX4);
        }

        for (int slot = 0; slot < 3; slot++)
        {
            // Item boxes are drawn even without items, so the open and close animations stay
            // visible.
            drawBox(itemX2[slot], itemY2[slot], itemW[slot], itemH[slot], 0);

            if (withItems)
            {
                drawMessage(HUD_COLORS[slot], columns[slot], anchorX);
            }
        }
    }

    /**
     * Reset the dial screen; leaves the current state first unless reset is set.
     */
    private static void resetDial(boolean reset)
    {
        if (!reset)
        {
            leaveState(false);
        }

        barX3 = 0;
        barY3 = 0;
        barW2 = 0;
        barH2 = 0;
        screenTime = 0;
        // 29 is the left end of the 122-pixel dial bar drawn in drawDialBar. Its centre is at 90.
        msgX = 29;
        setMessage(3465, 4);
    }

    /**
     * Transition the dial screen into a state.
     *
     * @param state target dial state
     */
    private static void setDialState(int state)
    {
        phase2 = state;
        screenTime = 0;

        switch (state)
        {
            case 2:
                // State 2 goes straight to state 3 when flag 9 is already set.
                if (checkFlag(9))
                {
                    setDialState(3);
                }

                return;

            case 3:
                panels[0].setAnim(51);
                return;

            case 4:
                panels[0].setAnim(50);
                return;

            case 6:
                playTone(4);
                flagI = false;
                hover = 0;
                return;

            case 7:
                screenTime = 0;
                panels[activeSlot].setFacing(facing);
                panels[activeSlot].setAnim(6);
                panels[0].setAnim(7);
                break;
        }
    }

    /**
     * Advance the dial screen by one frame.
     */
    private static void updateDial()
    {
        screenTime += frameDelta;
        // edgeY tracks centerY2 every frame, so it follows any change to the dial centre.
        edgeY = (centerY2 - 5);

        switch (phase2)
        {
            case 0:
                if (screenTime >= 450)
                {
                    setDialState(4);
                    break;
                }

                // The bar grows to fromSpeed by focusShifted and the knob to 26 by 26 (0x1a) over
                // 450 units.
                barW2 = interpolateValue(fromSpeed, screenTime << 16, 450 << 16);
                barH2 = interpolateValue(focusShifted, screenTime << 16, 450 << 16);
                barX3 = (centerX2 - (barW2 >> 1));
                barY3 = (centerY2 - (barH2 >> 1));
                knobW = interpolateValue(0x001a0000, screenTime << 16, 450 << 16);
                knobH = interpolateValue(0x001a0000, screenTime << 16, 450 << 16);
                knobX = (centerX2 - (knobW >> 1));
                knobY = (baseY3 - (knobH >> 1));

                break;

            case 3:
                if (panels[0].resources.isDone())
                {
                    byte facingCopy;
                    // Facing turns two steps around its four values, so 1 becomes 3 and 3 becomes
                    // 1.
                    byte next = (byte)((((facingCopy = facing) + 2) & 3));
                    panels[activeSlot].setFacing(next);
                    screenTime = 450;
                    flagI = false;
                    hover = 0;
                    setDialState(0);
                }

                break;

            case 4:
                barX3 = (centerX2 - (barW2 >> 1));
                barY3 = (centerY2 - (barH2 >> 1));
                // The target zone narrows by 13107 per 1000 time units, about 524 per 40-unit
                // frame, and stops at 6553.
                lockY -= ((13107 * frameDelta) / 1000);
                lockY = Math.max(6553, lockY);
                knobW = 26;
                knobH = 26;
                knobX = (centerX2 - (knobW >> 1));
                knobY = (baseY3 - (knobH >> 1));

                if (confirmed)
                {
                    int scaled;
                    // Half the zone width in bar pixels. lockY 32768 gives 61 px, so half is 30.
                    int half = (((scaled = lockY * 122) >> 16) / 2);

                    // The marker has to stop inside the target zone
                    if ((msgX <= (lockX - half)) || (msgX >= (lockX + half)))
                    {
                        changeStat(activeSlot, -20, 0);
                        setDialState(7);

                        break;
                    }
                    else
                    {
                        addScore(fireSteps[shotIndex]);
                        shotIndex = Math.min((shotIndex + 1), (fireRates.length - 1));
                        panels[0].setAnim(13);

                        // After the third hit, state 6 is entered unless flag 14 is set and armed
                        // is false.
                        if ((shotIndex == 3) && ((!checkFlag(14)) || armed))
                        {
                            setDialState(6);
                        }

                        // The re-check keeps a switch to state 6 from being overwritten by state
                        // 5.
                        if (phase2 == 4)
                        {
                            setDialState(5);
                        }
                    }
                }

                // A confirm is judged on only one frame. It is set by the input handling below and
                // read here on the next frame.
                confirmed = false;

                if (panels[0].resources.keyState == 50)
                {
                    if (flagI)
                    {
                        hover -= frameDelta;
                    }
                    else
                    {
                        hover += frameDelta;
                    }

                    // fireRates[shotIndex] must be at least 16, or the shift gives 0 and this
                    // divides by zero. A higher rate shortens the sweep.
                    int limit = ((maxPower << 0x000c) / (fireRates[shotIndex] >> 4));

                    // hover bounces between 0 and limit, reversing direction and clamping at each
                    // end.
                    if ((hover < 0) || (hover > limit))
                    {
                        flagI = !flagI;
                        hover = Math.max(0, Math.min(hover, limit));
                    }

                    int hoverCopy;
                    int limitCopy = limit;
                    power = divFixed((hoverCopy = hover) << 16, (limitCopy << 16));
                    // Marker position on the bar: hover at half of limit gives power 32768 and
                    // msgX 29 + 61 = 90.
                    msgX = (29 + ((mulFixed(122 << 16, power)) >> 16));
                }

                break;

            case 5:
                if (panels[0].resources.isDone())
                {
                    lockY = fireStrengths[shotIndex];
                    int scaled;
                    // lockX is chosen so the whole zone fits on the bar. With lockY 32768 and
                    // centerX2 90, half is 30 and lockX falls in [59, 121). If that range is
                    // empty, lockX keeps its old value.
                    int half = ((scaled = lockY * 61) >> 16);
                    int min = ((centerX2 - 61) + half);
                    int max;

                    if ((max = ((centerX2 + 61) - half)) > min)
                    {
                        lockX = (min + (nextRandomLow() % (max - min)));
                    }

                    setDialState(4);
                }

                break;

            case 9:
                if (screenTime > 450)
                {
                    // State 6 is entered on exit only when armed and bonusOnExit are both set.
                    // Otherwise the dial finishes.
                    if (armed && bonusOnExit)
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
                    int fromX1 = fromX;
                    int speed1 = fromSpeed;
                    int time = screenTime << 16;
                    int dur = 450;
                    // This closing animation shrinks the bar from fromX by focusX and the knob
                    // from 26 down to zero.
                    barW2 = (fromX1 - interpolateValue(speed1, time, 450 << 16));
                    int fromY1 = focusX;
                    int speed2 = focusShifted;
                    int time2 = screenTime << 16;
                    int dur2 = 450;
                    barH2 = (fromY1 - interpolateValue(speed2, time2, 450 << 16));
                    barX3 = (centerX2 - (barW2 >> 1));
                    barY3 = (centerY2 - (barH2 >> 1));

                    int time3 = screenTime << 16;
                    int dur3 = 450;
                    knobW = (26 - interpolateValue(0x001a0000, time3, 450 << 16));
                    int time4 = screenTime << 16;
                    int dur4 = 450;
                    knobH = (26 - interpolateValue(0x001a0000, time4, 450 << 16));
                    knobX = (centerX2 - (knobW >> 1));
                    knobY = (baseY3 - (knobH >> 1));

                    break;
                }
        }

        int dx = 1;
        int dy = 3;

        // The input settings depend on the state reached after the update above. State 4 passes
        // false as the third argument.
        if ((phase2 == 7) || (phase2 == 2) || (phase2 == 8) || (phase2 == 6) || (phase2 == 3))
        {
            dy = -1;
        }

        if ((phase2 == 3) || (phase2 == 7 && !panels[0].resources.isDone()))
        {
            dx = -1;
        }

        int input = handleInput(dx, dy, (phase2 != 4));

        switch (phase2)
        {
            case 0:
                // Any key bit skips the opening. Setting screenTime to 450 completes it on the
                // next frame.
                if (wasPressed(2147483647))
                {
                    screenTime = 450;
                }

                break;

            case 2:
                if (input == 1)
                {
                    playCue(9);
                    setDialState(3);
                }

                break;

            case 4:
                if (input == 1)
                {
                    // Leaving with at least one hit and not armed counts as a bonus exit.
                    if ((shotIndex > 0) && (!armed))
                    {
                        bonusOnExit = true;
                    }
                    else
                    {
                        bonusOnExit = false;
                    }

                    setDialState(9);
                }
                else if (input == 3)
                {
                    beginAction(5, 1, -1);
                }

                // A confirm resets hover and returns at once. The hit test runs at the top of
                // state 4 on the next frame.
                if (wasPressed(1) && (!confirmed))
                {
                    confirmed = true;
                    int hoverCopy = hover;
                    hover = 0;

                    return;
                }

                break;

            case 6:
                if (input == 1)
                {
                    // When armed, confirming here finishes the dial as a success. Otherwise the
                    // dial returns to state 4 for another shot.
                    if (armed)
                    {
                        bonusOnExit = true;
                        finishDial();

                        return;
                    }

                    playCue(14);
                    setDialState(4);
                }

                break;

            case 7:
                // The failure animation must finish before input can close the screen.
                if (panels[0].resources.isDone() && (input == 1))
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
        // bonusOnExit picks the success or failure result and sound.
        if (bonusOnExit)
        {
            panels[0].setAnim(18);
            showResult(1, -1, 1, 1, sfxId);
            int code = 4;
            playSoundLoaded(4, 1);
        }
        else
        {
            panels[0].setAnim(38);
            showResult(1, -1, 1, 0, sfxId);
            int code = 5;
            playSoundLoaded(5, 1);
        }

        resetDial(false);
        setState((byte)0x00);
        clearInput();
        restoreState(false);
    }

    /**
     * Draw the dial bar and prompt.
     */
    private static void drawDialBar()
    {
        int centerY = centerY2;
        // Zone width drawn to match the hit test: lockY 65536 fills all 122 pixels.
        int w = ((122 * lockY) / 65536);
        graphics.setColor(0x00008800);
        fillRect(29, (centerY - 4), 122, 8);
        graphics.setColor(0x0000ff00);
        fillRect((lockX - (w / 2)), (centerY - 4), w, 8);
        drawMessage(3465, 90, centerY);
    }

}
