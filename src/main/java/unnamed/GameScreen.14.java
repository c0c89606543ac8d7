package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int               frameCounter          = 0;
    private static int              cameraY               = 0;
    private static int              cameraMaxX            = 0;
    private static int              scrollX               = 0;
    private static int              scrollY               = 0;
    private static boolean          touchActive;
    private static final int[]      buttonOrder           = { 0, 2, 5, 7, 3, 1, 6, 4 };
    private static Graphics         backGraphics;
    public static Graphics          graphics;
    private static int              lineSpacing;
    private static int              menuMode              = 0;
    private static int              touchX;
    private static int              touchY;
    private static int              touchState;
    private static int              pressX;
    private static int              pressY;
    private static long             lastTick;
    private static boolean          musicOn               = false;
    private static boolean          soundOn               = false;
    private static int              keyState;
    private static boolean          stateActive           = false;
    /**
     * Direction vectors indexed 0 to 3: +x, +y, -x, -y.
     */
    private static byte[]           dirX                  = { 1, 0, -1, 0 };
    private static byte[]           dirY                  = { 0, 1, 0, -1 };
    private static int              tileCount;
    private static short[]          mapTiles;
    private static short[]          mapFlags;
    private static short[]          mapItems;
    private static short[]          mapLinks;
    private static short[]          mapSpawns;
    private static short            mapWidth;
    private static int              mapPixelWidth;
    private static int              mapPixelHeight;
    private static short            startX;
    private static short            startY;
    public static byte[]            buffer;
    public static byte              gameState;
    public static byte              subState;
    private static short[]          bottomLabelIds        = { 153, 154, 155, 156, 157, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
                                            , 199, 200, 201, 167, 168, 169, 170, 171, -1, -1, -1 };
    private static boolean          firstRun              = true;
    private static short[]          textBuffer;
    public static short             textId;
    private static int              savedCharacter;
    private static boolean          blinkOn;
    private static Sprite[]         cachedPatterns        = new Sprite[30];
    private static boolean          overlayVisible        = false;
    public static byte              playMode;
    private static short[]          difficultyIcons       = { 328, 330, 331, 329 };
    private static boolean          snapshotTaken;
    private static byte[]           originalValues;
    private static boolean          dirty;
    private static boolean          canMoveUp;
    private static boolean          canMoveDown;
    private static int[]            selectedTabIcons      = { 3600, 3606, 3604, 3602, 3608, 3610, 3612, 3614, 3616, 3618, 3620, 3622 };
    private static int[]            tabIcons              = { 3601, 3607, 3605, 3603, 3609, 3611, 3613, 3615, 3617, 3619, 3621, 3623 };
    /**
     * Indexed [body][outfit]. Each entry is the part list passed to the painter, with -1 for an
     * empty slot.
     */
    private static short[][][]      outfitLayouts         = {
                                        { { 0, 3570, -1 }, { 0, 3570, 3570 }, { 0, 3570, 3571 }, { 0, 3570, 3572 } },
                                        { { 0, 3552, -1 }, { 0, 3552, 3552 }, { 0, 3552, 3553 }, { 0, 3552, 3554 } }
                                        };
    private static short[]          outfitParts           = { 3570, 3571, 3572, 3552, 3553, 3554 };
    private static int              visibleTabCount;
    private static int[][]          itemChoices           = {
                                          { 0, 1 },
                                          { 0, 1, 2, 3 }
                                        };
    /**
     * Row 0 serves tab 0. Rows 1 and 2 serve tab 1 for body 0 and body 1.
     */
    private static int[][]          selectedIcons         = {
                                          { 3624, 3626 },
                                          { 3628, 3630, 3632, 3634 },
                                          { 3638, 3640, 3642, 3644 }
                                        };
    private static int[][]          normalIcons           = {
                                          { 3625, 3627 },
                                          { 3629, 3631, 3633, 3635 },
                                          { 3639, 3641, 3643, 3645 }
                                        };
    private static int              selectedTabHeight;
    private static int              tabHeight;
    private static int              contentHeight;
    private static int              tabIndex              = -1;
    private static int              optionIndex           = -1;
    private static int              optionCount;
    /**
     * Painter ids indexed [body][character].
     */
    private static short[][]        colorTable            = {
                                          { -13501, -25380, -3130, 30614, 169, -9002, -5088, -21665 },
                                          { 24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547 }
                                        };
    private static Sprite2          painter;
    private static int              tabPanelY;
    private static int              tabPanelWidth;
    private static int              tabPanelHeight;
    private static int              tabArrowX;
    private static int              upArrowY;
    private static int              downArrowY;
    private static int              listTop;
    private static int              listBottom;
    private static int              tabX;
    private static int              optionPanelX;
    private static int              optionPanelY;
    private static int              optionPanelWidth;
    private static int              labelX;
    private static int              dividerY;
    private static int              labelY;
    private static int              arrowY;
    private static int              leftArrowX;
    private static int              rightArrowX;
    private static int              optionLeft;
    private static int              optionRight;
    private static int              optionContentWidth;
    private static int              cellSize;
    private static int              listScroll;
    private static int              listScrollTarget;
    private static int              optionScroll;
    private static int              optionScrollTarget;
    private static int[][]          activeGrid;
    private static boolean          cursorVisible         = false;
    private static short            enteredChar           = 0;
    private static int              nameCursor            = 0;
    private static Sprite           nameEntryPanel        = null;
    private static Sprite2          nameEntryPainter      = null;
    private static short[]          nameEntryLayout;
    private static boolean          resumePending;
    private static short[]          pauseMenuIds          = { 190, 191, 322, 323, 192, 193 };
    private static short[]          levelIds              = { 374, 372, 376, 378 };
    private static short[]          optionIds             = { 374, 372, 376, 378, 311, 312, 313, 314 };
    private static short[]          levelIcons            = { 375, 373, 377, 379 };
    private static byte[]           levelIndexMap         = { 0, 1, 2, 3 };
    private static byte[]           levelStyles           = { 4, 3, 4, 3, 1, 0, 2, 5 };
    private static byte[]           levelStyleIndex       = { 0, 1, 2, 3 };
    private static int              selectedLevel;
    private static KeyHandler       keyHandler            = null;
    private static boolean          menuReady             = true;
    public static boolean           suspended             = false;
    private static int              actionA;
    private static int              actionB;
    private static Sprite           nameSprite;
    /**
     * One byte per colour tab, indexed by tabIndex - 2. originalValues snapshots these to detect
     * edits.
     */
    private static byte[]           boardSettings         = { 15, 5, 16, 20, 24, 28, 15, 32, 36, 15 };
    private static byte[]           profile;
    private static short[]          iconIds               = { 565, 568, 567, 566, 569, 570, 572, 573, 575, 576, 577, 578 };
    private static int[]            colorPalette;
    public static int[]             cellX;
    public static int[]             cellY;
    public static short[]           xs;
    public static short[]           ys;
    public static short[]           pixelBuffer;
    public static byte              selectedIndex         = -1;
    public static Entity[]          entities;
    public static byte              mapId;
    public static byte              areaId;
    public static Layer[]           layers;
    public static short[][]         layoutMetrics         = {
                                            { 14, 16, 30, 0 },
                                            { 2, 50, 0, 76, 11, -4 }
                                        };
    public static boolean           screenLocked;

    private static void drawOutfitMenu() {
        byte body = getSetting(0, 0);
        byte character = getSetting(0, 4);
        byte outfit = getSetting(0, 5);
        drawBackground();
        drawTitle(326);

        // Tab list with its up and down arrows
        drawPanel(7, tabPanelY, tabPanelWidth, tabPanelHeight, 1);
        // Dragging over the square at the top of the tab panel acts as key 32, and the square at
        // the bottom as key 64.
        if (canMoveUp) {
            drawIcon(3445, tabArrowX, upArrowY);
            if (isDraggedIn(7, tabPanelY, tabPanelWidth, tabPanelWidth)) {
                resetAnimation();
                clearInput();
                queueKey(32);
            }
        }
        if (canMoveDown) {
            drawIcon(3446, tabArrowX, downArrowY);
            if (isDraggedIn(7, tabPanelY + tabPanelHeight - tabPanelWidth, tabPanelWidth, tabPanelWidth)) {
                resetAnimation();
                clearInput();
                queueKey(64);
            }
        }
        // The clip extends one pixel above and below the list so tab edges on its bounds are not
        // cut.
        clipRect(7, listTop - 1, tabPanelWidth, listBottom - listTop + 2);
        // Only the integer part of the 16.16 scroll value is used as a pixel offset.
        int tabY = listTop - 1 + (listScroll >> 16);
        int icon = -1;
        for (int tab = 0; tab < 12; tab++) {
            if (isTabAvailable(character, body, tab)) {
                icon = tabIcons[tab];
                if (tabIndex == tab) {
                    icon = selectedTabIcons[tab];
                }
                drawIcon(icon, tabX, tabY);
                if (tabIndex == tab) {
                    tabY += selectedTabHeight + 3;
                } else {
                    tabY += tabHeight + 3;
                }
            }
        }
        resetClip();

        // Option bar with the tab's label
        drawPanel(optionPanelX, optionPanelY, optionPanelWidth, 42, 1);
        graphics.setColor(11944222);
        drawLine(optionPanelX, dividerY, optionPanelX + optionPanelWidth, dividerY);
        // tabIndex must already lie in 0..11 from selectTab; the initial -1 would not index
        // iconIds.
        short label = iconIds[tabIndex];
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
        drawLabel(labelX - (labelWidth >> 1), labelY - 6, labelWidth, 12, label, 0);
        if (optionIndex > 0) {
            drawIcon(3449, leftArrowX, arrowY);
            // The left and right 21-pixel squares in the lower half of the option bar act as keys
            // 8 and 16.
            if (isDraggedIn(optionPanelX, optionPanelY + 21, 21, 21)) {
                clearInput();
                resetAnimation();
                queueKey(8);
            }
        }
        if (optionIndex < optionCount - 1) {
            drawIcon(3450, rightArrowX, arrowY);
            if (isDraggedIn(optionPanelX + optionPanelWidth - 21, optionPanelY + 21, 21, 21)) {
                clearInput();
                resetAnimation();
                queueKey(16);
            }
        }
        int extraWidth = 1;
        // The last option gets one more clip pixel so its right border, drawn one pixel past the
        // width by drawRect, stays visible.
        if (optionIndex == optionCount - 1) {
            extraWidth = 2;
        }
        clipRect(optionLeft, dividerY, optionRight - optionLeft + extraWidth, optionPanelY + 42 - dividerY);
        int optionX = optionLeft + (optionScroll >> 16);
        for (int option = 0; option < optionCount; option++) {
            if (tabIndex >= 2) {
                int colorSet = activeGrid[tabIndex - 2][option];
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
                    drawIcon(icon, optionX + (cellSize >> 1), arrowY);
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
        byte body = getSetting(0, 0);
        byte character = getSetting(0, 4);
        // The new tab is searched for only in the direction of travel. If no available tab lies
        // that way, found stays false and the previous tab is restored below.
        if (tabIndex > previous) {
            for (int next = tabIndex; next < 12; next++) {
                if (isTabAvailable(character, body, next)) {
                    tabIndex = next;
                    found = true;
                    break;
                }
            }
        } else if (tabIndex < previous) {
            for (int next = tabIndex; next >= 0; next--) {
                if (isTabAvailable(character, body, next)) {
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
            if (isTabAvailable(character, body, other)) {
                canMoveUp = true;
                break;
            }
        }
        canMoveDown = false;
        for (int other = tabIndex + 1; other < 12; other++) {
            if (isTabAvailable(character, body, other)) {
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
        if (refresh && (palette = buildPalette(boardSettings, true)) != null) {
            applyPalette(3536, palette);
            painter.prepare();
            painter.refresh();
            loadParts(outfitParts);
        }
        if (tabIndex >= 2) {
            optionCount = activeGrid[tabIndex - 2].length;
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
            for (int option = 0; option < activeGrid[tabIndex - 2].length; option++) {
                if (activeGrid[tabIndex - 2][option] == boardSettings[tabIndex - 2]) {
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
                    current = getSetting(0, 0);
                    cellSize = 16;
                    break;
                case 1:
                    current = getSetting(0, 5);
                    cellSize = 16;
                    break;
                default:
                    break;
            }
            selectOption(current, true);
        }
        updateScroll();
    }

    private static void selectOption(int option, boolean force) {
        int previous = optionIndex;
        // Returns early only when the clamped index is unchanged and force is false.
        if ((optionIndex = clamp(option, 0, optionCount - 1)) == previous && !force) {
            return;
        }
        updateScrollY();
        if (tabIndex >= 2) {
            // Tabs 2 to 11 store into boardSettings[tabIndex - 2], so boardSettings must hold at
            // least ten entries.
            boardSettings[tabIndex - 2] = (byte) activeGrid[tabIndex - 2][optionIndex];
            checkChanges();
            byte character;
            // For characters 1 and 5, tab 4 also drives slot 3, so the colour just chosen is
            // copied there. The tab label is replaced to match in drawOutfitMenu.
            if (tabIndex == 4 && ((character = getSetting(0, 4)) == 1 || character == 5)) {
                boardSettings[3] = boardSettings[2];
                checkChanges();
            }
            int[] palette;
            if ((palette = buildPalette(boardSettings, true)) != null) {
                applyPalette(3536, palette);
                // Tab 2 only reloads the outfit parts and skips the painter refresh.
                if (tabIndex == 2) {
                    loadParts(outfitParts);
                    return;
                }
                painter.prepare();
                painter.refresh();
            }
            return;
        }
        switch (tabIndex) {
            case 0:
                profile[0] = (byte) optionIndex;
                // The painter id comes from colorTable[body][character], so it is recreated only
                // when changing the body picks a different id.
                if (painter.getId() != colorTable[getSetting(0, 0)][getSetting(0, 4)]) {
                    (painter = Sprite2.create(colorTable[getSetting(0, 0)][getSetting(0, 4)], 12258552)).prepare();
                    painter.refresh();
                }
                loadParts(outfitParts);
                return;
            case 1:
                profile[5] = (byte) optionIndex;
                updateScroll();
                break;
            default:
                return;
        }
    }

    // Scroll targets are 16.16 fixed-point values
    private static void updateScroll() {
        visibleTabCount = 0;
        byte character = getSetting(0, 4);
        byte body = getSetting(0, 0);
        int selectedPosition = 0;
        for (int tab = 0; tab < 12; tab++) {
            if (isTabAvailable(character, body, tab)) {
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
            listScrollTarget = -fixDiv(fixMul(selectedOffset << 16, overflow), contentHeight << 16);
            return;
        }
        // When everything fits, the list is centred, with half the spare height as the offset. The
        // value is never negative here.
        listScrollTarget = (listBottom - listTop - contentHeight) << 16 >> 1;
    }

    private static void updateScrollY() {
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
            optionScrollTarget = -fixDiv(fixMul(selectedOffset << 16, overflow), optionContentWidth << 16);
            return;
        }
        // When all options fit, they are centred between the two arrow positions rather than
        // between optionLeft and optionRight.
        optionScrollTarget = (rightArrowX - leftArrowX - optionContentWidth) << 16 >> 1;
    }

    /**
     * Recomputes dirty by comparing every snapshot byte against boardSettings, and does nothing
     * until a snapshot exists. boardSettings must be at least as long as originalValues.
     */
    private static void checkChanges() {
        if (snapshotTaken) {
            dirty = false;
            for (int index = 0; index < originalValues.length; index++) {
                if (originalValues[index] != boardSettings[index]) {
                    dirty = true;
                }
            }
        }
    }

    private static void enterNameEntry(int previousState) {
        stateActive = false;
        // Coming back from state 7 commits the name: the shown letter is written at the cursor and
        // the length is cut to cursor + 1 before storing and saving.
        if (previousState == 7) {
            Gfx.setChar(nameSprite, nameCursor, enteredChar);
            nameSprite.setLength(nameCursor + 1);
            resetView(0, 0, 0, 0);
            storeName();
            saveGame();
            Engine.setMode(1);
            changeState(0, -1, -1);
            return;
        }
        // A new name starts as eight spaces with the cursor on 'A'. Letters cycle within 'A' to
        // 'Z' (65 to 90).
        nameCursor = 0;
        enteredChar = 65;
        (nameSprite = new Sprite(8, 0)).setLength(8);
        for (int index = 0; index < 8; index++) {
            Gfx.setChar(nameSprite, index, (short) 32);
        }
        Sprite title = loadText(327);
        byte difficulty = getSetting(0, 2);
        byte character = getSetting(0, 4);
        Sprite difficultyText = loadText(difficultyIcons[difficulty]);
        Sprite characterText = loadText(optionIds[character]);
        nameEntryPanel = Gfx.format(title, new Sprite[]{difficultyText, characterText});
        byte body = getSetting(0, 0);
        byte style = getSetting(0, 4);
        byte outfit = getSetting(0, 5);
        nameEntryPainter = Sprite2.create(colorTable[body][style], 12258552);
        int[] palette;
        if ((palette = buildPalette(boardSettings, true)) != null) {
            applyPalette(3536, palette);
            nameEntryPainter.prepare();
            nameEntryPainter.refresh();
            loadParts(outfitParts);
        }
        nameEntryLayout = outfitLayouts[body][outfit];
        setMenuMode(1);
        beginState();
    }

    private static void exitNameEntry() {
        nameEntryPainter = null;
        stateActive = false;
        releaseResources();
        endState();
    }

    private static void updateNameEntry() {
        stateActive = true;
        pollInput();
        updateTouch();
        if (!isTransitioning()) {
            // While the cursor blinks off the current letter shows as '?'
            short shown = (cursorVisible = blinkOn) ? enteredChar : (short) 63;
            Gfx.setChar(nameSprite, nameCursor, shown);
            drawBackground();
            cachedPatterns[0] = nameEntryPanel;
            drawHeader(7, 7, 166, 18, -50, 0);
            drawPanel(24, 39, 132, 18, 0);
            Gfx.drawText(90, 48, nameSprite, 0, 3);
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
                    Gfx.setChar(nameSprite, nameCursor, enteredChar);
                    nameCursor++;
                    if ((enteredChar = Gfx.getChar(nameSprite, nameCursor)) < 65 || enteredChar > 90) {
                        enteredChar = 65;
                    }
                }
            } else if (isKeyPressed(12)) {
                // Erasing blanks the current slot and steps back, making the previous letter
                // editable again.
                if (nameCursor > 0) {
                    Gfx.setChar(nameSprite, nameCursor, (short) 32);
                    nameCursor--;
                    enteredChar = Gfx.getChar(nameSprite, nameCursor);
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
            if ((softkey = handleSoftkeys(1, 0, true)) == 1) {
                showDialog(4, 12, 7, -1, -500, -1, -1);
            } else if (softkey == 0 && !erased) {
                changeState(10, 0, 3);
            }
        }
        if (overlayVisible) {
            drawOverlay();
        }
        drawFade();
        flushScreen();
    }

    /**
     * Only x is used for placement. Every button is a 30x32 box at y 71 with its icon centred at x
     * + 15, 87, and dragging over it queues key.
     */
    private static void drawKeyButton(int x, int y, int width, int height, int icon, int key) {
        drawPanel(x, 71, 30, 32, 0);
        drawIcon(icon, x + 15, 87);
        if (isDraggedIn(x, 71, 30, 32)) {
            resetAnimation();
            clearInput();
            queueKey(key);
        }
    }

    private static void updatePauseMenu() {
        stateActive = true;
        pollInput();
        animateMenu();
        updateTouch();
        if (!isTransitioning()) {
            int choice;
            // The menu is centred vertically on y 160 using half the list height.
            if ((choice = runMenu(50, 160 - (measureList(pauseMenuIds, null, true) >> 1), 81, 0, pauseMenuIds, 5000, 5, -1, -1)) != -1) {
                switch (pauseMenuIds[choice]) {
                    case 190:
                        resumeFromMenu();
                        break;
                    case 191:
                        saveGame();
                        resumeFromMenu();
                        break;
                    case 192:
                        // In play mode 2 the mode is reset to 0 and the game unpaused before
                        // returning to the main menu.
                        switch (playMode) {
                            case 2:
                                setPlayMode((byte) 0);
                                clearInput();
                                setPaused(false);
                                break;
                            default:
                                break;
                        }
                        // resumePending is cleared so no later resume goes to substate 2. On the
                        // first run a dialog is shown instead of saving.
                        resumePending = false;
                        if (firstRun) {
                            showDialog(1, 1, 0, 1, 1, 0, 1);
                            break;
                        }
                        saveGame();
                        changeState(1, 0, 1);
                        break;
                    case 193:
                        showDialog(0, -1, 0, 1, -500, -1, -1);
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
            if (checkBackKey(-1, 0) == 0) {
                resumeFromMenu();
            }
        }
        drawFade();
        flushScreen();
    }

    private static void closeSubmenu() {
        endState();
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
        stateActive = false;
        if (previousState == 1) {
            resumePending = true;
        }
        setMenuMode(1);
        Engine.pause();
        beginState();
    }

    private static void exitPauseMenu() {
        stateActive = false;
        setMenuMode(0);
        endState();
        releaseResources();
        // Actors are rebuilt only when actionA is 1 and actionB is neither 7 nor 8. entities[0]
        // must be non-null here.
        if (actionA == 1 && actionB != 7 && actionB != 8) {
            entities[0].release();
            entities[0] = null;
            resetActors();
            spawnActors();
        }
    }

    private static void enterLevelSelect() {
        stateActive = false;
        savedCharacter = getSetting(0, 4);
        setMenuMode(1);
        beginState();
    }

    private static void exitLevelSelect() {
        stateActive = false;
        endState();
    }

    private static void updateLevelSelect() {
        stateActive = true;
        pollInput();
        updateTouch();
        drawOverlay();
        drawTitle(324);
        selectedLevel = runSelector(7, 35, 166, 0, levelIds, 5000, 8, 1, 0);
        // The description box starts below the level list, adjusted by 14 minus twice the margin,
        // and runs down to y 299.
        int boxTop = 35 + (measureList(levelIds, null, false) + 14 - 2 * getMargin(0));
        drawTextBox(7, boxTop, 166, 299 - boxTop, levelIcons[selectedLevel], 1, true);
        int softkey;
        if ((softkey = handleSoftkeys(1, 0, true)) == 1) {
            // With the current tables, level i sets profile[4] to i and profile[1] to
            // levelStyles[i]. For example, level 2 gives style 4.
            profile[4] = levelIndexMap[selectedLevel];
            profile[1] = levelStyles[levelStyleIndex[selectedLevel]];
            applyCharacter(getSetting(0, 1));
            changeState(9, 0, 2);
        } else if (softkey == 0) {
            changeState(1, 0, 3);
        }
        flushScreen();
    }

    private static void updateIntro() {
        // suspended is re-checked at each step, so a suspension raised during update skips
        // painting and flushing for this frame.
        if (!suspended) {
            keyHandler.update();
        }
        if (!suspended && keyHandler.isRunning()) {
            keyHandler.paint(graphics);
        }
        if (!suspended && !keyHandler.isRunning()) {
            changeState(1, 0, 1);
        }
        if (!suspended) {
            flushScreen();
        }
    }

    private static void enterIntro() {
        setMenuMode(1);
        Gfx.load(12);
        // If the handler cannot start, the intro is skipped straight to state 1.
        if (!keyHandler.start()) {
            changeState(1, 0, 1);
            return;
        }
        keyHandler.play("MAIN_MENU");
    }

    private static void exitIntro() {
        menuReady = true;
        introPlaying = false;
        keyHandler = null;
        resetKeys();
        endState();
        Gfx.unload(12);
    }
}
