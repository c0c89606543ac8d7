package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int frameCounter = 0;
  private static int dragIndex = 0;
  private static int animPhase = 0;
  private static int cursorIndex2 = 0;
  private static short[][] buttonKeyCodes = {{
    53, -6, -5, 32, 10
  }, {
    48, 108, 46
  }, {
    -7, 8
  }, {
    52, -3
  }, {
    54, -4
  }, {
    50, -1
  }, {
    56, -2
  }, {
    49
  }, {
    51
  }, {
    55
  }, {
    57
  }};
  private static int[] activeTable;
  public static Graphics graphics;
  private static int clipWidth;
  private static int idleFrames = 0;
  private static boolean finished;
  private static int cameraMaxX;
  private static int cursorIndex;
  private static int lastY;
  private static int frameIndex;
  private static long lastTickTime;
  private static boolean isLoaded;
  private static Sprite[] sprites2;
  private static int animTimer;
  private static byte frameIndex2;
  private static int barRow = 2;
  private static boolean dirty5 = false;
  private static boolean musicOn2 = false;
  private static boolean initialized = false;
  private static boolean inMenu = false;
  public static byte[] buffer2;
  private static short[] stageTable;
  public static byte soundVolume;
  public static byte cellFlag;
  private static short flagMask = 24;
  private static byte[] directions = {1, 2, 3, 4};
  private static int[] tileIndex = {-1, 6, -1, -1};
  private static int[] selectedItems = {9, 0, 0, 0};
  private static int[] bounds = {-1000, -1, 0, 0};
  private static short[] masks = {63, 127, -1, -1};
  private static short[] cameraState;
  private static short[] hudWidths;
  private static byte[][] stageCounts;
  private static short[][][][] stageSprites;
  private static int saveCounter;
  private static int currentStage = -1;
  private static int currentLevel3;
  private static int frameDelta = 40;
  public static int score;
  public static short cursorX2;
  private static int bonusBase = Renderer.drawMode;
  private static boolean blinkOn;
  public static byte mode;
  private static int[] itemLevels = new int[5];
  private static short[] menuLabelIdsA = {395, 396, 389, 390, 391};
  private static short[] playMenuIds = {344, 345, 346, 347};
  private static short[] mainMenuIds = {118, 123, 119, 120, 121, 122};
  private static int menuState;
  private static int menuSelection;
  private static int menuCount;
  private static int menuScroll;
  private static Sprite[] menuSprites = new Sprite[3];
  private static int[][] menuSlots = {{
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
  }, {
    12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23
  }, {
    24, 25, 26, 27, 28, 29
  }};
  private static short[] slotIds2;
  private static byte[] slotStages;
  private static short[] confirmIds = {337, 338, 339, 340, 341, 343};
  private static int confirmChoice;
  private static boolean newGamePending;
  private static boolean continuePending;
  private static byte[] originalValues;
  private static boolean snapshotTaken;
  private static int[] bottomLabelIds = {
    3600, 3606, 3604, 3602, 3608, 3610, 3612, 3614, 3616, 3618, 3620, 3622
  };
  private static int[] downIcons = {
    3601, 3607, 3605, 3603, 3609, 3611, 3613, 3615, 3617, 3619, 3621, 3623
  };
  private static int[] gridMasks = {
    1044735, 389215, 6813311, 520447, 10439156, 9783636,
    15158900, 9914868
  };
  private static int[][] selectedIcons = {{
    3624, 3626
  }, {
    3628, 3630, 3632, 3634
  }, {
    3638, 3640, 3642, 3644
  }};
  private static int[][] normalIcons = {{
    3625, 3627
  }, {
    3629, 3631, 3633, 3635
  }, {
    3639, 3641, 3643, 3645
  }};
  private static int lastCursorX = -1;
  private static int lastCursorY = -1;
  private static short[][] colorTable = {{
    -13501, -25380, -3130, 30614, 169, -9002,
    -5088, -21665
  }, {
    24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547
  }};
  private static Sprite2 painter;
  private static int curX;
  private static int scrollOffsetX;
  private static int curY;
  private static int scrollOffsetY;
  private static int[][] activeGrid;
  private static byte[] difficultyTable = {
    4, 3, 4, 3, 1, 0, 2, 5
  };
  public static boolean paused3 = false;
  private static int actionA;
  private static short[][] colorTable2;
  private static Sprite activeSprite;
  private static byte[] boardSettings = {
    15, 5, 16, 20, 24, 28, 15, 32, 36,
    15
  };
  private static byte[] flagBytes;
  private static int[] intTable1;
  private static int[] activeSlots;
  private static int[][] gridLayouts = {{
    11, 0, 14, 15, 13
  }, {
    7, 6, 5, 4
  }, {
    16, 17, 18, 19
  }, {
    20, 21, 22, 23
  }, {
    24, 25, 26, 27
  }, {
    28, 29, 30, 31
  }, {
    -1
  }, {
    32, 33, 34, 35
  }, {
    36, 37, 38, 39
  }, {
    -1
  }};
  public static Panel[] panels;
  public static byte activeUnitSlot;
  public static byte hudMode = -1;
  public static byte fadeTarget = -1;
  public static byte attackSlot = -1;
  public static byte comboLevel;
  public static byte cursorMinY;
  private static MenuItem defaultPage;
  public static MenuItem[] menuItems;
  private static int modeIndex;
  public static boolean active;
  private static boolean cacheEnabled;

  private static void updateMenu2() {
    boolean flag = true;
    inMenu = true;
    updateBlink();
    updateAnimState();
    if (menuState != 0) {
      renderWorld();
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
                  int y = 7;
                  beginAction(7, x, 1);
                  break;
                }
              case 345:
                {
                  cancelQueuedHud();
                  initFlags();
                  (activeSprite = new Sprite(8, 0)).setLength(label.length);
                  for (int i = 0; i < label.length; i++) {
                    Renderer.setChar(activeSprite, i, (short)label[i]);
                  }
                  setStage2(4);
                  int x = -1;
                  int y = 0;
                  beginAction(0, x, 1);
                  break;
                }
              case 346:
                {
                  cancelQueuedHud();
                  initFlags();
                  (activeSprite = new Sprite(8, 0)).setLength(label.length);
                  for (int i = 0; i < label.length; i++) {
                    Renderer.setChar(activeSprite, i, (short)label[i]);
                  }
                  // This entry differs from the one above only by setting flagBytes[4] to 1 and
                  // using stage 3 instead of 4.
                  flagBytes[4] = (byte)1;
                  setStage2(3);
                  int x = -1;
                  int y = 0;
                  beginAction(0, x, 1);
                  break;
                }
              case 347:
                {
                  int x = 0;
                  int y = 1;
                  beginAction(1, x, 1);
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
          int flash = 0;
          if (choice != -1) {
            switch (mainMenuIds[choice]) {
              case 118:
                addScore(100);
                resetAll();
                break;
              case 119:
                beginAction(16, 4, -1);
                break;
              case 120:
                {
                  int slot;
                  if ((slot = getSelectedType()) != 2) {
                    flagMask = masks[slot];
                    if (tileIndex[slot] != -1) {
                      setStage2(tileIndex[slot]);
                    }
                    setExitParams(directions[slot], selectedItems[slot], bounds[slot],
                        0);
                    beginAction(6, 0, -1);
                  }
                  break;
                }
              case 121:
                {
                  // At most three sprites are loaded because menuSprites has three slots. All
                  // three are cleared first so sprites from an earlier stage do not linger past
                  // menuCount.
                  int min = Math.min(stageCounts[currentStage][currentLevel3], 3);
                  for (int i = 0; i < 3; i++) {
                    menuSprites[i] = null;
                  }
                  for (int i = 0; i < min; i++) {
                    menuSprites[i] =
                        loadSpriteFrom(stageSprites[currentStage][currentLevel3][i]);
                  }
                  menuCount = min;
                  // With exactly one sprite, that slot opens directly instead of showing the
                  // picker.
                  if (min == 1) {
                    int i = 0;
                    openSlot(0);
                    break;
                  }
                  beginAction(16, 3, -1);
                  break;
                }
              case 122:
                beginAction(16, 2, -1);
                break;
              case 123:
                // If any of the first three values is above 24320, all three become 1280;
                // otherwise all become 25600. Repeated picks therefore alternate between the two
                // values.
                for (int i = 0; i < 3; i++) {
                  if (colorTable2[0][i] > 24320) {
                    flash = 1;
                  }
                }
                for (int i = 0; i < 3; i++) {
                  if (flash != 0) {
                    colorTable2[0][i] = 1280;
                  } else {
                    colorTable2[0][i] = 25600;
                  }
                }
                resetAll();
                break;
              default:
            }
          }
          if (readSoftKey(1, 0) == 0) {
            beginAction(6, 0, -1);
          }
          break;
        }
      case 2:
        {
          // Levels are copied out of intTable1 and activeSlots, edited, and written back every
          // frame, so the edit screen shares its state with those tables.
          itemLevels[0] = intTable1[0];
          itemLevels[1] = intTable1[1];
          itemLevels[2] = activeSlots[0];
          itemLevels[3] = activeSlots[1];
          itemLevels[4] = activeSlots[2];
          drawPanel(23, 32, 135, 256, 0);
          // Rows split 256 pixels evenly. With five items each row is 51 high, with a 24-pixel
          // label and a 51 - 24 - 3 = 24 pixel bar.
          int slotWidth = 256 / itemLevels.length;
          int y = 32;
          for (int index = 0; index < itemLevels.length; index++) {
            int slot = index;
            int slotH = slotWidth;
            int bx0 = 135;
            int by = y;
            int bx1 = 23;
            drawLabel(47, by, 87, 24, menuLabelIdsA[slot], 0);
            int barY = by + 24;
            int barH = slotH - 24 - 3;
            graphics.setColor(65280);
            // The fill scales the 87-pixel bar by the level; level 50 gives 87 * 50 / 100 = 43
            // pixels.
            fillBox(47, barY + 1, 87 * itemLevels[slot] / 100, barH - 1);
            graphics.setColor(0);
            drawBox(47, barY, 87, barH);
            int savedSelection = menuSelection;
            if (blinkOn) {
              drawIcon(3447, 35, barY + barH / 2);
              drawIcon(3448, 146, barY + barH / 2);
            }
            boolean leftHeld = isTouched(23, by, 24, slotH);
            boolean rightHeld = isTouched(134, by, 24, slotH);
            // Decreasing wins when both directions are active. Each step is 10, clamped to 0..100.
            if (!isKeyPressed(8) && !leftHeld) {
              if (isKeyPressed(16) || rightHeld) {
                itemLevels[slot] = Math.min(100, itemLevels[slot] + 10);
              }
            } else {
              itemLevels[slot] = Math.max(0, itemLevels[slot] - 10);
            }
            y += slotWidth;
          }
          if (isKeyPressed(32)) {
            menuSelection = Math.max(0, menuSelection - 1);
          } else if (isKeyPressed(64)) {
            menuSelection = Math.min(itemLevels.length - 1, menuSelection + 1);
          }
          intTable1[0] = itemLevels[0];
          intTable1[1] = itemLevels[1];
          activeSlots[0] = itemLevels[2];
          activeSlots[1] = itemLevels[3];
          activeSlots[2] = itemLevels[4];
          if (readSoftKey(-1, 0) == 0) {
            beginAction(16, 1, -1);
          }
          break;
        }
      case 3:
        {
          int slotW = 3 + 2 * getLayoutSlot(0);
          int x;
          // Centres the cards on 160. For example, 3 cards with a gap of 5 give 160 - (2 * 5 + 3 *
          // 73) / 2 = 160 - 114 = 46.
          int startX = x = 160 - ((menuCount - 1) * slotW + menuCount * 73 >> 1);
          for (int index = 0; index < menuCount; index++) {
            int slot = index;
            int h = 73;
            int w = 162;
            int sx = startX;
            int sy = 9;
            drawFrame(9, sx, 162, 73, 0);
            drawSprite(11, sx, 160, 73, menuSprites[slot], slot - 20, 0, 0, bonusBase);
            if (isTouched(9, sx, 162, 73)) {
              int picked = slot;
              openSlot(slot);
            }
            startX += slotW + 73;
          }
          if (isKeyPressed(64)) {
            menuScroll = Math.min(menuScroll + 1, menuCount - 1);
          } else if (isKeyPressed(32)) {
            menuScroll = Math.max(menuScroll - 1, 0);
          }
          int action;
          // Soft key result 0 goes back to state 1. Result 1 or key 1 opens the card at
          // menuScroll, after every panel is deactivated.
          if ((action = readSoftKey(-1, 0)) == 0) {
            beginAction(16, 1, -1);
            break;
          }
          if (action != 1 && !isKeyPressed(1)) {
            break;
          }
          for (int index = 0; index < panels.length; index++) {
            if (panels[index] != null) {
              panels[index].setActive(false);
            }
          }
          int slotIndex;
          openSlot(slotIndex = menuScroll);
          break;
        }
      case 4:
        {
          updateSlotList();
          int idx = -1;
          if (slotIds2 != null) {
            idx = selectFromList(18, 32, 144, 262, slotIds2, 5);
          }
          if (readSoftKey(1, 0) == 0) {
            beginAction(16, 1, -1);
          }
          if (idx != -1) {
            // The list index maps back to a stage number through slotStages, which was filled in
            // step with slotIds2.
            byte stage = slotStages[idx];
            playTone(4);
            currentStage = stage;
            currentLevel3 = 0;
            clearSelection();
            defaultPage.setValue((int)cameraState[currentStage]);
            resetDisplay();
            beginAction(4, -1, -1);
          }
          break;
        }
      default:
        break;
    }
    drawAnimBar();
    drawTransitionFrame();
  }

  private static void setMenuState(int state) {
    boolean flag = false;
    inMenu = false;
    isLoaded = true;
    // Entering state 4 with a stage already chosen, or with no unmarked stage of the selected
    // type, falls back to state 1.
    if (state == 4) {
      if (currentStage != -1) {
        state = 1;
      } else {
        int count = 0;
        int type = getSelectedType();
        int found = 0;
        // count the stages of this type that are not yet marked in the save bits
        for (int bit = 0; bit < 30; bit++) {
          if ((1 << bit & saveCounter) == 0) {
            int inGroup = 0;
            for (int j = 0; j < menuSlots[type].length; j++) {
              if (menuSlots[type][j] == bit) {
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
          // conditions (bit clear in saveCounter, bit listed in menuSlots[type]). If they differ,
          // fill runs past the end or leaves trailing entries unset.
          slotIds2 = new short[count];
          slotStages = new byte[count];
          int fill = 0;
          for (int bit = 0; bit < 30; bit++) {
            int done;
            if ((done = (1 << bit & saveCounter) != 0 ? 1 : 0) == 0) {
              int inGroup = 0;
              for (int j = 0; j < menuSlots[type].length; j++) {
                if (menuSlots[type][j] == bit) {
                  inGroup = 1;
                }
              }
              if (inGroup != 0) {
                slotIds2[fill] = stageTable[bit];
                slotStages[fill] = (byte)bit;
                fill++;
              }
            }
          }
        }
      }
    } else if (state == 1) {
      // Entries are set to -2 in place of an id, so the choice switch in updateMenu2 never matches
      // them. With a current stage, 121 shows and 119/120 are replaced; without one, 119 shows,
      // and 120 shows only when the selected type is not 2.
      if (currentStage != -1) {
        mainMenuIds[2] = -2;
        mainMenuIds[4] = 121;
        mainMenuIds[3] = -2;
      } else {
        mainMenuIds[2] = 119;
        mainMenuIds[4] = -2;
        if (getSelectedType() == 2) {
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

  private static void clearMenuItems() {
    boolean flag = false;
    inMenu = false;
    resetGameState();
    playMenuIds = null;
  }

  private static void updateConfirm() {
    boolean flag = true;
    inMenu = true;
    resetCursor();
    updateBlink();
    if (readSoftKey(-1, 0) == 0) {
      beginAction(0, 0, -1);
    }
    renderWorld();
    // The range check keeps a negative or out-of-range result from indexing confirmIds.
    if ((confirmChoice =
                runMenuList(50, 160 - measureListHeight(confirmIds, null, true) / 2,
                            81, 0, confirmIds, 5000, 5, 1, 0)) >= 0 &&
        confirmChoice < confirmIds.length) {
      short item;
      switch (item = confirmIds[confirmChoice]) {
        case 337:
          beginAction(4, -1, 2);
          break;
        case 338:
          beginAction(19, 0, 2);
          break;
        case 339:
          beginAction(20, 0, 2);
          break;
        case 340:
          beginAction(21, 0, 2);
          break;
        case 341:
          beginAction(18, 0, 2);
          break;
        case 343:
          beginAction(16, 1, -1);
          break;
        default:
      }
    }
    drawTransitionFrame();
  }

  private static void setupConfirmMenu() {
    boolean flag = false;
    inMenu = false;
    // Entries 0 and 1 are replaced by -2 when there is no current stage or no save bits. Entry 5
    // is always -2, so case 343 below never matches after setup.
    confirmIds[0] = currentStage != -1 ? (short)337 : (short)-2;
    confirmIds[1] = saveCounter != 0 ? (short)338 : (short)-2;
    confirmIds[5] = -2;
    setActiveTable(1);
    refreshMenu();
  }

  private static void exitMenu() {
    boolean flag = false;
    inMenu = false;
    setActiveTable(0);
    resetGameState();
  }

  private static boolean isGridCellSet(int slot, int level, int index) {
    if (index >= 0 && index < 12) {
      // Index 2 ignores the mask and depends only on getItemBits(0, 5). Indices outside 0..11 are
      // never set.
      if (index == 2) {
        if (getItemBits(0, 5) != 0) {
          return true;
        }
        return false;
      }
      // Each level uses its own 12-bit group of gridMasks[slot]. For example, level 1 and index 3
      // test bit 1 * 12 + 3 = 15.
      if ((gridMasks[slot] >> level * 12 + index & 1) > 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  private static void loadGame(int action) {
    boolean flag = false;
    inMenu = false;
    // cacheEnabled is forced on while loading and restored at the end, so the caller's setting
    // survives.
    boolean savedCache = cacheEnabled;
    cacheEnabled = true;
    int bank = 8;
    Renderer.loadBank(8);
    int kind;
    // Kinds 4 and above use altGridLayouts and the rest use gridLayouts. kind also indexes
    // difficultyTable, gridMasks and colorTable rows, which have 8 entries, so it must stay within
    // 0..7.
    if ((kind = getItemBits(0, 4)) >= 4) {
      activeGrid = altGridLayouts;
    } else {
      activeGrid = gridLayouts;
    }
    if (action == -1000) {
      // A new game moves kinds 0..3 up by 4, both in flagBytes[4] and locally, so the difficulty
      // and board settings below use the shifted kind.
      if (kind < 4) {
        flagBytes[4] = (byte)(kind + 4);
        kind += 4;
      }
      byte b1 = difficultyTable[kind];
      flagBytes[1] = (byte)b1;
      flagBytes[5] = (byte)0;
      byte[] slotCodes = {-1, -1, 40, 44, 68, 48, 52, 56, 60, 64};
      // Indices 0 and 1 of boardSettings are kept; only 2..9 are overwritten.
      for (int i = 2; i < slotCodes.length; i++) {
        boardSettings[i] = slotCodes[i];
      }
      showDialog(1, 397, 398, 0);
      newGamePending = true;
    } else if (action == -1002) {
      // This copy of boardSettings is taken before anything below changes it. updateGame restores
      // it when a continue is cancelled after a snapshot.
      originalValues = new byte[boardSettings.length];
      for (int i = 0; i < originalValues.length; i++) {
        originalValues[i] = boardSettings[i];
      }
      continuePending = true;
      snapshotTaken = false;
    }
    if (modeIndex != 3) {
      // For kinds 1 and 5, setting 3 is made equal to setting 2 before the palette is built from
      // the settings.
      if (kind == 1 || kind == 5) {
        boardSettings[3] = boardSettings[2];
      }
      int[] palette;
      if ((palette = buildPalette(boardSettings, true)) != null) {
        applyPalette(3536, palette);
      }
      loadIcons(downIcons);
      loadIconSet(normalIcons);
      loadIcons(bottomLabelIds);
      loadIconSet(selectedIcons);
      byte side = getItemBits(0, 0);
      (painter = Sprite2.create(colorTable[side][kind], 12258552)).reset();
      painter.start();
    }
    // Clearing lastCursorX lets the loop below select the first set cell from scratch. If no cell
    // of 0..11 is set, nothing is selected.
    lastCursorX = -1;
    byte side = getItemBits(0, 0);
    for (int i = 0; i < 12; i++) {
      if (isGridCellSet(kind, side, i)) {
        selectItem(i, true);
        break;
      }
    }
    setActiveTable(1);
    refreshMenu();
    cacheEnabled = savedCache;
  }

  private static void unloadGame() {
    boolean flag = false;
    inMenu = false;
    if (actionA != 3) {
      unloadIcons(downIcons);
      unloadIconSet(normalIcons);
      unloadIcons(bottomLabelIds);
      unloadIconSet(selectedIcons);
      painter.reset();
      painter = null;
      int bank = 8;
      Renderer.unloadBank(8);
    }
    // Leaving a continue after a snapshot was taken costs 50 through applyStatChange. Both flags
    // are cleared either way, so the penalty applies once.
    if (continuePending) {
      if (snapshotTaken) {
        applyStatChange(0, 16, -50);
      }
      continuePending = false;
      snapshotTaken = false;
    }
    resetGameState();
  }

  private static void updateGame() {
    boolean flag = true;
    inMenu = true;
    resetCursor();
    updateBlink();
    advanceTimers(frameDelta);
    curX = stepToward(curX, scrollOffsetX, frameDelta, 8);
    curY = stepToward(curY, scrollOffsetY, frameDelta, 8);
    painter.update(frameDelta);
    paintBoard();
    if (isKeyPressed(32)) {
      selectItem(lastCursorX - 1, false);
    } else if (isKeyPressed(64)) {
      selectItem(lastCursorX + 1, false);
    }
    if (isKeyPressed(8)) {
      selectOption(lastCursorY - 1, false);
    } else if (isKeyPressed(16)) {
      selectOption(lastCursorY + 1, false);
    }
    // moveCursor gets -1 instead of the normal direction when a new game is pending (dirA) or when
    // continuing without a snapshot (dirB). It returns 1 to confirm and 0 to cancel.
    int dirA = 0;
    int dirB = 1;
    if (newGamePending) {
      dirA = -1;
    }
    if (continuePending && !snapshotTaken) {
      dirB = -1;
    }
    int result;
    if ((result = moveCursor(dirB, dirA, true)) == 1) {
      // newGamePending is cleared before the stage is set, so a later confirm takes the plain
      // path.
      if (newGamePending) {
        newGamePending = false;
        setStage2(getItemBits(0, 1));
        beginAction(0, -1, 2);
      } else if (continuePending) {
        beginAction(0, -1, 2);
      } else {
        beginAction(10, 0, 2);
      }
    } else if (result == 0) {
      if (continuePending) {
        // restore the board settings saved when continuing
        if (snapshotTaken) {
          for (int i = 0; i < originalValues.length; i++) {
            boardSettings[i] = originalValues[i];
          }
          snapshotTaken = false;
        }
        beginAction(0, -1, 3);
      } else {
        beginAction(11, 0, 3);
      }
    }
    drawTransitionFrame();
  }

  private static void clearScreen() {
    fillGradient(0, 0, 180, 320, 0, 3541516);
  }
}
