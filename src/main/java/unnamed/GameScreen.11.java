package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared across the screens drawn here. Layout coordinates assume a
 * 180x320 area.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int cameraX = 0;
    public static int score = 0;
    private static int cameraY = 0;
    private static int cameraMaxX = 0;
    private static int cameraMaxY = 0;
    private static int cameraStep = 0;
    private static final int[] shuffleOrder = {0, 2, 5, 7, 3, 1, 6, 4};
    public static Graphics graphics;
    private static int cursorIndex;
    private static int tableIndex = 0;
    private static int touchX;
    private static int touchY;
    private static int pressX;
    private static int pressY;
    private static short cursorX2;
    private static short cursorY2;
    private static boolean touchActive;
    private static int dragX;
    private static int dragY;
    private static int dragStartX;
    private static int scrollOffset;
    private static int scrollVelocity;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollTarget;
    private static int scrollStart;
    private static int scrollTime;
    private static int listTop;
    private static int listBottom;
    private static int listItemHeight;
    private static boolean listDragging;
    private static short selectedItemId;
    private static int selectedItem;
    private static short[] pairIds = new short[2];
    private static boolean soundOn;
    /**
     * Holds the language byte last applied; it is -1 until one is set.
     */
    private static byte currentLevel = -1;
    private static long lastFrameTime;
    private static long pauseTime;
    private static int cursor;
    private static boolean inMenu = false;
    public static byte[] buffer2;
    public static byte gameType;
    public static byte gameSubType;
    private static short[] buttonIds = {153, 154, 155, 156, 157, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 199, 200, 201, 167,
            168, 169, 170, 171, -1, -1, -1};
    private static short[] commandIds;
    private static short[] optionLabels;
    private static short[][] mapLayers;
    private static short[][][] mapCells;
    private static short[][][][] stageSprites;
    private static int saveCounter;
    private static byte[][] pageChoices;
    private static int currentStage = -1;
    private static int subIndex = -1;
    private static int currentStage2;
    private static boolean stageChanged;
    public static int currentScreen;
    public static short currentItem;
    private static final int[] offsetTable = {12, 18};
    private static boolean enabled = true;
    private static boolean blinkOn;
    private static int dragAnchorX;
    private static int dragAnchorY;
    private static Sprite[] headerSprites = new Sprite[30];
    private static byte mode;
    private static short[] currentMode = {56, 57, 58, 59, 60, 61, 62};
    private static short[] tipIds = {111, 112, 113, 114, 115, 116, 117};
    private static int subMode = -1;
    private static int subMode2 = 0;
    private static int modeElapsed;
    private static long modeStartTimeLong;
    private static int currentMode2 = 0;
    private static short[] stageList;
    private static short[] stageNames;
    private static byte[] stageFlags;
    private static int[] stageIconIds;
    private static short[] stageLabels;
    private static short[] stageDescriptions;
    private static int selectedEntry = 0;
    private static short primaryItemId = -1;
    private static short secondaryItemId = -1;
    private static Sprite entryTitle = null;
    private static Sprite entryDescription = null;
    private static int descriptionTextId = 306;
    private static int descriptionLines;
    private static int descriptionFont = 1;
    private static int primaryValue;
    private static int secondaryValue;
    private static int primaryMax;
    private static int secondaryMax;
    private static byte[] pageSlots;
    private static short[] pageIds2;
    private static Sprite pageSprite;
    private static short defaultTextId = 342;
    private static Sprite panelSprite;
    private static Sprite pageLabel;
    private static Sprite hintSprite;
    private static Sprite titleSprite2;
    private static Sprite subtitleSprite2;
    private static short requestedPage;
    private static Sprite[] pageSprites;
    private static int pageWidth;
    private static int pageHeight;
    private static int pageCount;
    private static int pageIndex;
    private static short[] pageIds3;
    private static byte[] pageFlags;
    private static int listRows = 4;
    private static boolean listEnabled = false;
    private static int listOffset = 0;
    private static short[] typeNameIds = {315, 316, 317, 319, 321, 320, 318};
    private static byte[] typeCodes = {4, 3, 1, 5, 6, 2, 0};
    private static short[] languageTextIds = {176, 177, 178, 179, 180};
    private static short[] difficultyIcons = {328, 330, 331, 329};
    private static int[][] menuSlots = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29}};
    private static short[] categoryTextIds = {374, 372, 376, 378, 311, 312, 313, 314};
    public static boolean gamePaused = false;
    private static int savedTarget;
    private static int actionA;
    private static int[] soundSlots = {3416, 3414, 3415};
    private static int[] musicSlots = {3419, 3420, 3417, 3418};
    private static short[] bonusIds = {392, 393, 394};
    private static short[] itemLevels2;
    private static boolean[] boolFlags;
    private static int saveSize;
    public static boolean[] boolFlags2;
    public static int[] xs;
    public static short[] angles;
    public static byte comboLevel;
    public static byte attackSlot = -1;
    public static byte targetSlot = -1;
    public static byte activeUnitSlot;
    public static byte moveSlot;
    public static byte turnOwner;
    public static Unit[] units;
    public static short[] unitIds;
    public static short[][] bounds = {{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
    public static int turnCount;
    public static boolean inputLocked;
    private static short[] imageWidths;
    private static short[] imageHeights;

    private static void resetGame2() {
        releaseResources();
        clearCommands();
        setState((byte) (-1));
    }

    private static void clearFlags2() {
        enabled = false;
        scrollOffset = 0 << 16;
    }

    private static void setState(byte mode) {
        GameScreen.mode = mode;
    }

    private static boolean isPaused() {
        // Mode 2 is the paused state.
        if (mode == 2) {
            return true;
        }
        return false;
    }

    public static void enterStage(int n) {
        setStage2(n);
        setState((byte) 3);
        int n2 = -1;
        startTransition(0, n2, 1);
    }

    public static void showRandomTipA() {
        final int intValue = randomRange();
        final short[] currentMode = GameScreen.currentMode;
        final int n = intValue % currentMode.length;
        drawSprite2(0, 55, currentMode[n], 0);
    }

    public static void showRandomTipB() {
        final int intValue = randomRange();
        final short[] tipIds = GameScreen.tipIds;
        final int n = intValue % tipIds.length;
        drawSprite2(0, 110, tipIds[n], 0);
    }

    private static void startMode(int subMode) {
        inMenu = false;
        GameScreen.subMode = subMode;
        setActiveTable(1);
        // Groups 3 and 4 are loaded only if not already resident, so reentering this mode does not
        // reload them.
        if (!Resources.isGroupLoaded(3)) {
            Resources.loadGroup(3);
        }
        if (!Resources.isGroupLoaded(4)) {
            Resources.loadGroup(4);
        }
        // The cue started for sub-mode 2 keeps playing into sub-mode 3, where stopMode stops it.
        if (GameScreen.subMode == 2) {
            playCue(3401);
            handleAction(1, -1);
        }
        // Restamping here makes the first frame of updateFrame2 measure from mode entry.
        modeStartTimeLong = System.currentTimeMillis();
        modeElapsed = 0;
        resetFrameTimer();
    }

    private static void stopMode() {
        inMenu = false;
        // Only sub-mode 3 stops cue 3401. Sub-mode 2 always advances to 3 in updateFrame2 before
        // leaving.
        if (GameScreen.subMode == 3) {
            stopCue(3401);
        }
        resetGameState();
    }

    private static void updateFrame2() {
        inMenu = true;
        final long currentTimeMillis = System.currentTimeMillis();
        // The start stamp moves forward each frame, so modeElapsed sums frame deltas. Resetting
        // modeElapsed to 0 restarts a phase timer.
        modeElapsed += (int) (currentTimeMillis - modeStartTimeLong);
        modeStartTimeLong = currentTimeMillis;
        updateBlink();
        switch (GameScreen.subMode) {
            case 2: {
                graphics.setColor(0);
                fillRect(0, 0, 180, 320);
                drawIcon(3401, 90, 160);
                // The splash lasts just over 3000 ms, then hands over to sub-mode 3 with a fresh
                // timer.
                if (modeElapsed > 3000) {
                    GameScreen.subMode = 3;
                    modeElapsed = 0;
                }
                break;
            }
            case 3: {
                drawHeaderBar();
                switch (subMode2) {
                    default: {
                        break;
                    }
                    case 0: {
                        // The next step starts only when the returned y lands exactly on 126.
                        final int a = drawRegion(2, -68, 126, modeElapsed, 1400);
                        drawPanel(90, a);
                        if (a == 126) {
                            subMode2 = 1;
                        }
                        break;
                    }
                    case 1: {
                        drawPanel(90, 126);
                        // The number blinks in 700 ms windows: shown from 700 to 1399 ms, hidden
                        // from 1400 to 2099 ms, and so on.
                        if ((modeElapsed / 700 & 0x1) > 0) {
                            int n = Clock.getValue();
                            // A negative clock value is shown as 0.
                            if (n < 0) {
                                n = 0;
                            }
                            final Sprite numberSprite = Resources.formatNumber(n, 1);
                            Resources.drawText(90 - Resources.textWidth(numberSprite, 2) / 2, 204, numberSprite, 2);
                        }
                        // This advances on key 1 (unless special key 2048 is held) or as soon as
                        // either drag anchor differs from -1.
                        if ((wasPressed(1) && !isSpecialHeld(2048)) || dragAnchorX != -1 || dragAnchorY != -1) {
                            modeElapsed = 0;
                            subMode2 = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final int a2 = drawRegion(4, 126, 5, modeElapsed, 900);
                        drawPanel(90, a2);
                        if (a2 == 5) {
                            startTransition(1, 0, -1);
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
                final int option = pickOption(1, 0, true);
                if (option != -1) {
                    Controller.soundEnabled = (option == 1);
                    Controller.configure(25);
                    // cursor keeps the volume read before muting, so the stored level survives
                    // turning sound off.
                    cursor = Controller.currentVolume();
                    if (!Controller.soundEnabled) {
                        Controller.setVolume(0);
                    }
                    Controller.apply();
                    startTransition(8, 1, -1);
                    break;
                }
                break;
            }
            case 0: {
                drawBackdrop();
                // Subtraction binds tighter than the shift, so this is (320 - listHeight) / 2,
                // which centres the list vertically. With five languages, 5*25+14 = 139, and
                // (320-139)>>1 = 90.
                final int n3 = 320 - (GameScreen.languageTextIds.length * 25 + 14) >> 1;
                final short[] hl2 = GameScreen.languageTextIds;
                final int pickFromList = pickFromMenu(50, n3, 81, 0, 175, hl2, null, 5000, 5);
                // This continues when a row was picked or readSelection returns 1. In the latter
                // case, with no pick, language becomes -1.
                if (readSelection(-1, -1) != 1 && pickFromList == -1) {
                    break;
                }
                final byte language = (byte) pickFromList;
                // The language and level state are reset only on a real change. Texts are reloaded
                // every time.
                if (language != currentLevel) {
                    Resources.setLanguage(language);
                    clearLevelState();
                    currentLevel = language;
                }
                reloadTexts();
                startTransition(7, 1, -1);
                break;
            }
        }
        drawTransitionFrame();
    }

    private static void drawPanel(int n, int n2) {
        playCue(3411);
        drawIcon(3411, 90, n2);
        final int n3 = n2 + 28;
        final int n4 = 3;
        final int n5 = 40;
        Resources.drawTextAnchored(74, n3, getSprite(13), n4, n5);
        Resources.drawTextAnchored(90, n2 + 48, getSprite(14), 4, 33);
    }

    private static void initResultScreen() {
        inMenu = true;
        updateBlink();
        clearTouch();
        drawBackdrop();
        drawWideTitle(340);
        currentMode2 = drawSelectableRow(26, 32, 128, 0, stageLabels, stageIconIds, 5000, 8, -1, -1);
        int n = 32;
        final int n2 = 14;
        final short[] array = stageLabels;
        final boolean b = false;
        final int measureListHeight = measureListHeight(array, stageIconIds, b);
        final int n3 = 2;
        final int countValidItems = countValidItems(0);
        // The description box starts below the list (32 + list height + 14, less 2 per valid item)
        // and fills down to y 299.
        n = n + measureListHeight + n2 - n3 * countValidItems;
        drawPatternAt(26, n, 128, 299 - n, stageDescriptions[currentMode2], 1);
        if (readSelection(-1, 0) == 0) {
            startTransition(6, 0, 3);
        }
        drawTransitionFrame();
    }

    private static void loadLevelList() {
        inMenu = false;
        Resources.loadSet(4);
        stageDescriptions = new short[3];
        stageLabels = new short[3];
        stageIconIds = new int[3];
        for (int i = 0; i < 3; ++i) {
            stageLabels[i] = 399;
            stageDescriptions[i] = 400;
            stageIconIds[i] = -1;
        }
        stageFlags = readBytes((short) 13907);
        stageList = loadShortArray((short) 14453);
        stageNames = loadShortArray((short) (-11209));
        // Unlocked entries fill the three slots in order. Slots left unfilled keep placeholder
        // texts 399/400 and icon -1. The three-slot arrays rely on no more than three of the 55
        // flags being set.
        if (saveSize > 0) {
            int n = 0;
            for (int j = 0; j < 55; ++j) {
                if (boolFlags[j]) {
                    stageLabels[n] = stageList[j];
                    stageDescriptions[n] = stageNames[j];
                    // The icon id is 2 plus the stage flag.
                    stageIconIds[n++] = 2 + stageFlags[j];
                }
            }
        }
        setPage(2, 4);
        setActiveTable(1);
        resetList();
    }

    private static void unloadLevelList() {
        inMenu = false;
        resetScene(2, 4);
        stageFlags = null;
        stageList = null;
        stageNames = null;
        Resources.unloadSet(4);
        resetGameState();
    }

    private static void drawLevelSelect() {
        inMenu = true;
        clearTouch();
        updateBlink();
        headerSprites[0] = entryTitle;
        drawTitle(-50);
        final byte firstType = getAttribute(selectedEntry, 2);
        final byte secondType = getAttribute(selectedEntry, 3);
        // firstType indexes the four-entry musicSlots and difficultyIcons arrays, and secondType
        // the three-entry soundSlots and bonusIds arrays. Attributes 2 and 3 must therefore stay
        // in 0..3 and 0..2.
        final short firstHeight = imageHeights[musicSlots[firstType]];
        final short secondHeight = imageHeights[soundSlots[secondType]];
        final short firstWidth = imageWidths[musicSlots[firstType]];
        final short secondWidth = imageWidths[soundSlots[secondType]];
        final Sprite firstLabel = getSprite(difficultyIcons[firstType]);
        final Sprite secondLabel = getSprite(bonusIds[secondType]);
        final int totalWidth = Math.max(firstWidth + Resources.textWidth(firstLabel, 1),
                secondWidth + Resources.textWidth(secondLabel, 1)) + 2;
        final int maxHeight = Math.max(firstHeight, secondHeight);
        final int maxWidth = Math.max(firstWidth, secondWidth);
        // Centres the icon-and-label block on x 90, half the 180-wide screen.
        final int left = 90 - (totalWidth >> 1);
        Resources.drawWrapped(entryDescription, descriptionTextId, 141, descriptionFont, 0, descriptionLines, 90, 40, 17);
        int y = 40 + (Resources.fontHeight(descriptionFont) * descriptionLines + 8);
        drawDialogEdge(y);
        y += 8;
        // Each icon is bottom-aligned within the taller of the two icon heights.
        int iconY = y + (maxHeight - firstHeight);
        drawIcon(musicSlots[firstType], left, iconY);
        int rowY = iconY + firstHeight;
        Resources.drawTextAnchored(left + maxWidth + 8, rowY, firstLabel, 1, 36);
        rowY += 2;
        iconY = rowY + (maxHeight - secondHeight);
        drawIcon(soundSlots[secondType], left, iconY);
        rowY = iconY + secondHeight;
        Resources.drawTextAnchored(left + maxWidth + 8, rowY, secondLabel, 1, 36);
        rowY += 8;
        drawDialogEdge(rowY);
        rowY += 20;
        Resources.drawTextAnchored(90, rowY, getSprite(305), 0, 33);
        rowY += 2;
        drawOptionRow(24, rowY, 132, 1, primaryValue, 15, primaryMax, primaryItemId);
        // offsetTable[1] is 18, so with the +2 below, the second row sits 20 pixels under the
        // first.
        int secondRowY = rowY + offsetTable[1];
        secondRowY += 2;
        drawOptionRow(24, secondRowY, 132, 1, secondaryValue, 15, secondaryMax, secondaryItemId);
        if (readSelection(-1, 0) == 0) {
            startTransition(18, 0, 3);
        }
        drawTransitionFrame();
    }

    private static void selectEntry(int entry) {
        inMenu = false;
        selectedEntry = entry;
        primaryItemId = getStatItem(0, selectedEntry, false);
        secondaryItemId = getStatItem(0, selectedEntry, true);
        // A positive stat is replaced by 100 << 16 (6553600). Zero or negative results keep their
        // raw value.
        if ((primaryValue = getStatValue(0, selectedEntry, false)) > 0) {
            primaryValue = 100 << 16;
        }
        primaryMax = getStatMax(selectedEntry, false);
        if ((secondaryValue = getStatValue(0, selectedEntry, true)) > 0) {
            secondaryValue = 100 << 16;
        }
        secondaryMax = getStatMax(selectedEntry, true);
        final byte type = getAttribute(selectedEntry, 1);
        // typeCodes holds no duplicates, so at most one entry matches. If none does,
        // entryDescription and descriptionLines keep their previous values.
        for (int i = 0; i < typeCodes.length; i++) {
            if (type == typeCodes[i]) {
                descriptionLines = Resources.wrapText(
                        entryDescription = Resources.replaceText(getSprite(descriptionTextId), getSprite(typeNameIds[i]).toString()),
                        descriptionTextId, 141, descriptionFont);
            }
        }
        final Sprite[] parts = new Sprite[2];
        parts[0] = Resources.getText(getEntryNameId(selectedEntry));
        // Attribute 4 indexes the eight category text ids.
        parts[1] = Resources.getText(categoryTextIds[getAttribute(selectedEntry, 4)]);
        entryTitle = Resources.formatText(getSprite(304), parts);
        setActiveTable(1);
        resetList();
    }

    private static void leaveEntry() {
        inMenu = false;
    }

    private static void drawScoreBoard() {
        inMenu = true;
        clearTouch();
        updateBlink();
        drawBackdrop();
        drawTitle(341);
        if (pageSlots != null) {
            final int pickFromList = pickFromList(23, 32, 135, 262, pageIds2, 5);
            if (pickFromList != -1) {
                startTransition(17, pageSlots[pickFromList], 2);
            }
            else if (readSelection(-1, 0) == 0) {
                startTransition(6, 0, 2);
            }
        }
        else {
            final Sprite pageSprite = GameScreen.pageSprite;
            final int defaultTextId = GameScreen.defaultTextId;
            final int n = 0;
            final int n2 = 0;
            Resources.drawWrapped(pageSprite, defaultTextId, 135, n, n2, Resources.wrappedLines, 90, 32, 17);
        }
        final int n3 = -1;
        final int n4 = 0;
        final int readSelection = readSelection(n3, n4);
        if (readSelection == 0) {
            startTransition(6, n4, 3);
        }
        drawTransitionFrame();
    }

    private static void buildMenuItems() {
        inMenu = false;
        int n = 0;
        for (int i = 0; i < itemLevels2.length; ++i) {
            // Item i maps to slot i+1. This test must match the one in the fill loop below, or the
            // arrays would be sized wrongly.
            if (countStars(0, i + 1) > 0 || boolFlags2[i]) {
                ++n;
            }
        }
        if (n > 0) {
            pageSlots = new byte[n];
            pageIds2 = new short[n];
            int n2 = 0;
            for (int j = 0; j < itemLevels2.length; ++j) {
                if (countStars(0, j + 1) > 0 || boolFlags2[j]) {
                    pageSlots[n2] = (byte) (j + 1);
                    pageIds2[n2] = itemLevels2[j];
                    ++n2;
                }
            }
        }
        else {
            // With nothing unlocked, the lists are null and drawScoreBoard shows the wrapped
            // default text instead.
            pageSlots = null;
            pageIds2 = null;
            pageSprite = Resources.getText(defaultTextId);
            Resources.wrapText(pageSprite, defaultTextId, 135, 0);
        }
        setActiveTable(1);
        resetList();
    }

    private static void hideView() {
        inMenu = false;
        resetGameState();
    }

    private static void drawOptions() {
        inMenu = true;
        clearTouch();
        updateBlink();
        drawTitle(338);
        drawSprite(26, 46, 128, 28, panelSprite, -1, 5, true);
        titleSprite2 = Resources.getCachedText(302, titleSprite2);
        Resources.drawText(26, 40, titleSprite2, 0);
        graphics.setColor(11944222);
        drawLine(26, 53, 154, 53);
        if (!Resources.textEquals(hintSprite, (Sprite) null)) {
            drawRegion2(26, 95, 128, 185, hintSprite, -2, 5);
        }
        subtitleSprite2 = Resources.getCachedText(303, subtitleSprite2);
        Resources.drawText(26, 89, subtitleSprite2, 0);
        graphics.setColor(11944222);
        drawLine(26, 102, 154, 102);
        if (!Resources.textEquals(pageLabel, (Sprite) null)) {
            Resources.drawTextAnchored(154, 89, pageLabel, 0, 8);
        }
        boolean b = false;
        boolean b2 = false;
        // Arrows and their touch areas appear only on a multi-page view, and only in directions
        // that have a page.
        if (pageCount > 1 && pageIndex > 0) {
            if (blinkOn) {
                drawIcon(3447, 23, 187);
            }
            if (isPressedIn(9, 163, 28, 48)) {
                b = true;
                resetAll();
            }
        }
        if (pageCount > 1 && pageIndex < pageCount - 1) {
            if (blinkOn) {
                drawIcon(3448, 157, 187);
            }
            if (isPressedIn(143, 163, 28, 48)) {
                b2 = true;
                resetAll();
            }
        }
        if (readSelection(-1, 0) == 0) {
            // Targets 0 and 16 return through transition 0 with argument 4. Any other target is
            // reopened directly.
            if (savedTarget == 0 || savedTarget == 16) {
                startTransition(0, 4, 3);
            }
            else {
                startTransition(savedTarget, 0, 3);
            }
        }
        else if (pageCount > 1) {
            final int pageIndex2 = pageIndex;
            // A page step comes from either the touched arrow or keys 8/16.
            if (!b && !wasPressed(8)) {
                b = false;
            }
            else {
                b = true;
            }
            if (!b2 && !wasPressed(16)) {
                b2 = false;
            }
            else {
                b2 = true;
            }
            if (b && pageCount > 1 && pageIndex > 0) {
                pageIndex = Math.max(pageIndex - 1, 0);
            }
            if (b2 && pageCount > 1 && pageIndex < pageCount - 1) {
                pageIndex = Math.min(pageIndex + 1, pageCount);
            }
            // The page is re-wrapped only when the index actually moved.
            if (pageIndex != pageIndex2) {
                refreshPage();
            }
        }
        drawTransitionFrame();
    }

    private static void openPage(int page) {
        inMenu = false;
        final short n = (short) page;
        requestedPage = n;
        // Text 297 is used when a specific page was asked for or a stage change is pending.
        // Otherwise the current stage's cell text is used, falling back to 298 when there is no
        // stage or currentStage2 is out of range.
        panelSprite = n == -1 && !stageChanged
                ? (currentStage != -1 && currentStage2 != -1 && currentStage2 < mapCells[currentStage].length
                        ? getSpriteFrom(mapCells[currentStage][currentStage2])
                        : Resources.getText(298))
                : Resources.getText(297);
        Sprite[] sprites;
        buildPages: {
            int stage;
            // A requested page of -1 means the current stage. A pending stage change wins once and
            // clears its flag, so the next call uses currentStage again. With no stage at all,
            // only text 299 is shown.
            if ((stage = requestedPage) == -1) {
                if (stageChanged) {
                    stageChanged = false;
                    stage = subIndex;
                }
                else {
                    if (currentStage == -1) {
                        sprites = new Sprite[] { Resources.getText(299) };
                        break buildPages;
                    }
                    stage = currentStage;
                }
            }
            // Entry 0 is the joined layer text and each stage sprite adds one more. Slots the loop
            // below does not fill stay null, and the count below stops at the first null.
            final Sprite[] array = new Sprite[stageSprites[stage].length + 1];
            array[0] = joinTexts(mapLayers[stage]);
            byte choice;
            // pages of the current stage stop after the reached one; -2 ends the list
            for (int i = 1; i < array.length && (currentStage == -1 || i <= currentStage2 || currentStage != stage)
                    && (choice = pageChoices[stage][i - 1]) != -2; i++) {
                array[i] = getSpriteFrom(stageSprites[stage][i - 1][choice]);
            }
            sprites = array;
        }
        pageSprites = sprites;
        pageCount = 0;
        pageIndex = 0;
        if (pageSprites != null && !Resources.textEquals(pageSprites[0], (Sprite) null)) {
            // pageCount counts only the leading non-null pages. If the first page is null, it
            // stays 0.
            for (int i = 0; i < pageSprites.length && !Resources.textEquals(pageSprites[i], (Sprite) null); i++) {
                pageCount++;
            }
        }
        pageIndex = 0;
        // Opening the current stage shows its last reached page first.
        if (requestedPage == -1) {
            pageIndex = pageCount - 1;
        }
        refreshPage();
        setActiveTable(1);
        resetList();
    }

    private static void refreshPage() {
        if (pageCount > 1) {
            // The label is text 203 + (index+1) + text 205 + count + text 204, so page 2 of 5
            // inserts "2" and "5". With a single page, pageLabel keeps whatever it held before.
            pageLabel = Resources.concat(pageLabel = Resources.concat(pageLabel = Resources.concat(pageLabel = Resources.getText(203), Resources.numberText(pageIndex + 1)), Resources.getText(205)), Resources.numberText(pageCount));
            pageLabel = Resources.concat(pageLabel, Resources.getText(204));
        }
        if (!Resources.textEquals(hintSprite = pageSprites[pageIndex], (Sprite) null)) {
            pageWidth = Resources.wrapText(hintSprite, -2, 128, 1);
            pageHeight = 16;
        }
        int n5;
        int n6;
        if (pageWidth > pageHeight) {
            n5 = pageWidth;
            n6 = pageHeight;
        }
        clearClip2();
    }

    private static void resetPage() {
        inMenu = false;
        pageLabel = null;
        hintSprite = null;
        panelSprite = null;
        pageWidth = -1;
        pageIndex = -1;
        pageCount = -1;
    }

    private static void applyOption() {
        inMenu = true;
        updateBlink();
        drawTitle(338);
        int pickFromList = -1;
        if (pageIds3 != null) {
            pickFromList = pickFromList(18, 32, 144, 262, pageIds3, 5);
        }
        if (readSelection(-1, 0) == 0) {
            startTransition(6, 0, 3);
        }
        if (pickFromList != -1) {
            final byte optionId = pageFlags[pickFromList];
            int i = 0;
            int n = -1;
        // Finds which menuSlots group holds optionId (0-11 is group 0, 12-23 is group 1, 24-29 is
        // group 2). If it is not found, n stays -1 and falls into the set 11 branch below.
        Label_0115:
            while (i < menuSlots.length) {
                for (int j = 0; j < menuSlots[i].length; ++j) {
                    if (menuSlots[i][j] == optionId) {
                        n = i;
                        break Label_0115;
                    }
                }
                ++i;
            }
            // A resource set is loaded only when the group differs from the current slot count.
            if (n != getSlotCount()) {
                if (n == 0) {
                    Resources.loadSet(9);
                }
                else if (n == 1) {
                    Resources.loadSet(10);
                }
                else {
                    Resources.loadSet(11);
                }
            }
            startTransition(4, optionId, 3);
        }
        drawTransitionFrame();
    }

    private static void buildBitmaskList() {
        inMenu = false;
        setActiveTable(1);
        // count the set bits of the unlock mask
        int n = saveCounter;
        int n2 = 0;
        while (n != 0) {
            n2 += (n & 0x1);
            n >>= 1;
        }
        if (n2 == 0) {
            pageIds3 = null;
            pageFlags = null;
            return;
        }
        pageIds3 = new short[n2];
        pageFlags = new byte[n2];
        int n3 = 0;
        // Labels follow bit order: bit i gives label optionLabels[i] and flag i. For example, mask
        // 0b101 yields entries for 0 and 2. Only bits 0 to 29 are scanned, so the count above
        // sizes the arrays correctly only while bits 30 and 31 are clear.
        for (int i = 0; i < 30; ++i) {
            if ((1 << i & saveCounter) != 0) {
                pageIds3[n3] = optionLabels[i];
                pageFlags[n3] = (byte) i;
                ++n3;
            }
        }
    }

    private static void clearBitmaskList() {
        inMenu = false;
        resetGameState();
        pageIds3 = null;
        pageFlags = null;
        // Action 6 also resets the pointer on leaving this view.
        if (actionA == 6) {
            resetPointer();
        }
    }

    private static void drawStageSelect() {
        inMenu = true;
        clearTouch();
        updateBlink();
        drawTitle(339);
        listEnabled = true;
        if (true) {
            // Offsets 0 to 2 draw a menu row and offset 3 draws the option pair. listRows is 4, so
            // the offset stays within 0..3.
            if (listOffset < 3) {
                drawMenuRow(listOffset, 14, 39, 152, 248);
            }
            else {
                drawOptionPair(39, 248);
            }
            if (listOffset > 0 && blinkOn) {
                drawIcon(3447, 14, 160);
            }
            if (listOffset < listRows - 1 && blinkOn) {
                drawIcon(3448, 166, 160);
            }
        }
        else {
            for (int i = 0; i < 3; ++i) {
                drawMenuRow(i, 14 + i * 50, 39, 50, 124);
            }
            drawOptionPair(163, 124);
        }
        if (readSelection(-1, 0) == 0) {
            startTransition(6, 0, 3);
        }
        if (listEnabled) {
            boolean b = false;
            boolean b2 = false;
            // Left and right 36x32 touch strips at y 144 act like keys 8 and 16.
            if (isPressedIn(0, 144, 36, 32)) {
                b = true;
                resetAll();
            }
            else if (isPressedIn(144, 144, 36, 32)) {
                b2 = true;
                resetAll();
            }
            // Each frame moves at most one row, kept within 0..listRows-1.
            if ((b || wasPressed(8)) && listOffset > 0) {
                --listOffset;
            }
            else if ((b2 || wasPressed(16)) && listOffset < listRows - 1) {
                ++listOffset;
            }
        }
        drawTransitionFrame();
    }

    private static void initStage() {
        inMenu = false;
        final int defaultTextId = 3518;
        final int optionCount = 18;
        setPage(defaultTextId, optionCount);
        setActiveTable(1);
        listOffset = 0;
    }

    private static void releaseStage() {
        inMenu = false;
        resetScene(3518, 18);
    }
}
