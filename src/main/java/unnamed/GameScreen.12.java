package unnamed;

import dk.PMMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static PMMIDlet midlet = null;
    public static int pointerState = 0;
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int pointerTime = 0;
    public static Graphics graphics;
    private static int lastKey;
    private static int activeTable = 0;
    private static boolean commandPending;
    private static int stageTimer;
    private static short menuSelection;
    private static boolean paused;
    private static int touchX;
    private static int touchY;
    private static int touchTime;
    private static boolean touchActive = false;
    private static byte touchedButton = -1;
    private static Sprite[] sprites;
    private static int spriteCount;
    private static long frameStart;
    private static long lastFrameTime;
    private static short[] extraIds = {126, 129, 127, 128, 130, 131, 132};
    private static short highlightId;
    private static short highlightFrame;
    private static boolean isLoaded;
    private static boolean active = false;
    public static byte[] saveData;
    public static byte worldIndex;
    public static byte zoneIndex;
    public static byte levelIndex;
    private static boolean queueReady = false;
    private static short[] inventory = new short[24];
    private static byte[] saveBlockA = new byte[30];
    private static byte[] animFrames = new byte[18];
    private static boolean[] menuFlags = new boolean[3];
    private static short[] frameIds;
    private static short[][][] saveTables;
    private static byte[][] loadedData;
    private static int frameDelta = 40;
    public static int counter;
    public static short currentId;
    private static final int[] offsetTable = {12, 18};
    private static int pendingKey;
    private static Sprite[] displaySprites = new Sprite[30];
    public static byte levelState;
    private static short[] iconIds = {3532, 3531, 3530};
    private static short[] labelIds = {315, 316, 317, 319, 321, 320, 318};
    private static byte[] typeMap = {4, 3, 1, 5, 6, 2, 0};
    private static Gauge gaugeA;
    private static Gauge gaugeB;
    private static short[] offsetsX = {0, -50, -28, 73, -6, 32, 8};
    private static short[] offsetsY = {10, 44, 71, 81, 109, 140, 160};
    private static int lastZone;
    private static boolean zoneChanged;
    private static boolean pendingAction;
    private static boolean pendingSwap;
    private static short itemWidth;
    private static int blinkTimer = 0;
    private static boolean blinkOn = true;
    private static boolean pendingReturn = false;
    private static int screenState;
    private static int toggleBit = 0;
    private static boolean showHelp = false;
    private static short[] mainMenuItems = {511, 512, 514, 322, 323, 513, 515};
    private static short[] rowIds = new short[4];
    private static boolean slotFlag = false;
    private static int chosenSlot;
    private static Sprite hintSprite;
    private static Sprite[] rowSprites = new Sprite[3];
    private static byte[] rowParamA = new byte[3];
    private static byte[] rowParamB = new byte[3];
    private static byte[] rowParamC = new byte[3];
    private static Animation[] rowAnims = new Animation[3];
    private static byte[][] rowData = new byte[3][];
    private static short[][] rowTable = new short[3][];
    private static int selectedRow = -1;
    private static short[] difficultyIcons = {328, 330, 331, 329};
    private static short[] difficultyIconsAlt = {332, 334, 335, 333};
    private static short[][][] layoutTable = {{{0, 3570, -1}, {0, 3570, 3570}, {0, 3570, 3571}, {0, 3570, 3572}},
            {{0, 3552, -1}, {0, 3552, 3552}, {0, 3552, 3553}, {0, 3552, 3554}}};
    private static short[][] colorTable = {{-13501, -25380, -3130, 30614, 169, -9002, -5088, -21665},
            {24575, 17669, -23296, -29974, -6299, -8926, 20268, -11547}};
    private static MenuView moreGamesMenu = null;
    private static Object[] pageItems = new Object[5];
    private static boolean menuReady = true;
    private static boolean keyFlag = false;
    public static boolean enabled = false;
    private static int prevMode;
    private static int[] soundSlots = {3416, 3414, 3415};
    private static int[] musicSlots = {3419, 3420, 3417, 3418};
    private static short[] musicTracks = {389, 390, 391};
    private static byte[] flagBytes;
    private static int[] intTable1;
    private static int[] activeSlots;
    public static short[] coordsX;
    public static short[] coordsY;
    public static short[] coordsZ;
    public static Panel[] iResizables;
    public static byte[] typeFlags;
    public static byte typeCount;
    public static byte hudMode = -1;
    public static byte fadeTarget = -1;
    public static byte attackSlot = -1;
    public static byte currentType;
    public static byte currentStep;
    public static byte currentPhase;
    public static Entity[] elements;
    public static short[] elementIds;
    private static short[] fontWidths;
    private static short[] fontHeights;

  private static void drawMenuRow(int pair, int i, int j, int k, int height)
  {
    int r = soundSlots[pair];
    int rWidth = fontWidths[r];
    int y = 39 + (height - 74) / 2;
    drawSpriteAt(r, i + k / 2 - rWidth / 2, y);
    drawCooldownBar(i, y + 18, k, 18, musicTracks[pair], 0);

    int hi = offsetTable[0];
    int jHeight = y + 18 + 18;
    short[] keys = iconIds;
    int j2 = 0;
    // values are percentages, compared in 16.16 fixed point
    int v2 = activeSlots[pair] << 16;
    int tempScaler100 = 100 << 16;

    // A value of 0 exceeds no threshold, so j2 keeps its default and icon 0 is drawn.
    int scalar = divFixed(tempScaler100, keys.length << 16);
    // pick the last icon whose threshold the value exceeds
    for (int i3 = 0; i3 < keys.length; i3++)
    {
        int tempValue = (i3 << 16);
        if (v2 > mulFixed(tempValue, scalar))
        {
            j2 = i3;
        }
    }

    short tempJ = iconIds[j2];
    // The group is the icon plus offsetTable[0] (12) plus a 2 pixel gap, centred on the row. The
    // icon sits at the right end of the group and the progress bar starts at its left end.
    int kWidth = fontWidths[tempJ] + hi + 2;
    drawSpriteAt(tempJ, (i + k / 2 - kWidth / 2 + kWidth - fontWidths[tempJ]), jHeight);

    drawProgressBar((i + k / 2 - kWidth / 2), jHeight, 26, 0, easeValue(activeSlots[pair] << 16, 100 << 16), 47, 1, -1);
  }

  private static void drawOptionPair(int i, int j)
  {
    // Example: 18 + 12 + 2 = 32 pixels for the text line, the bar and the gaps below the icon.
    int k = offsetTable[1] + 12 + 2;
    int iconId = 3533;
    int iconX = -1;
    int numberX = 0;
    int numberY = 0;
    if (intTable1[1] > intTable1[0])
    {
      iconId = 3534;
      iconX = 3535;
      // When the second value is larger, the overlay is placed at 45% of the icon width and one
      // icon height down. Example: a 40 pixel wide icon puts it 18 pixels to the right.
      numberX = 45 * fontWidths[iconId] / 100;
      numberY = fontHeights[iconId];
    }
    int l = fontHeights[iconId];
    // Centres the block of icon height plus k plus 2 inside the span j, starting at i.
    int i1 = i + (j / 2 - (k + l + 2) / 2);
    drawSpriteAt(iconId, 90, i1);
    drawSpriteAt(iconX, 90 + numberX, i1 + numberY);

    int j2 = intTable1[0];
    // Both bars take 16.16 fixed point values on a 0 to 100 scale.
    j2 = j2 << 16;
    int j3 = 100;
    j3 = j3 << 16;
    drawProgressBar(90, i1 + l + 2, 74, 1, easeValue(j2, j3), 14, 2, -1);
    j2 = intTable1[1];
    j2 = j2 << 16;
    j3 = 100;
    j3 = j3 << 16;
    drawProgressBar(16, i1 + l + 2, 74, 1, easeValue(j2, j3), 29, 0, -1);

    Renderer.drawText(164, i1 + l + 2 + offsetTable[1] + 2, getText(395), 0, 24);
    Renderer.drawText(16, i1 + l + 2 + offsetTable[1] + 2, getText(396), 0, 20);
  }

  private static void setupMenuState(int mode)
  {
    active = false;
    // Mode 1 keeps lastZone, the gauges and itemWidth from the previous entry and skips the
    // difficulty feedback.
    if (mode != 1)
    {
      for (int i = 0; i < typeMap.length; i++)
      {
        // If levelIndex is not in typeMap, lastZone keeps its old value.
        if (typeMap[i] == levelIndex)
        {
          lastZone = i;
          break;
        }
      }
      int maxW = 0;
      for (int i = labelIds.length; --i >= 0;)
      {
        int k = Renderer.measureText(getText(labelIds[i]), 0);
        if (k > maxW)
        {
          maxW = k;
        }
      }
      // One fixed width for every zone label: the widest label plus 12, so the box does not resize
      // while browsing.
      itemWidth = (short)(maxW + 12);
      // The gauges are built only once and reused on later entries.
      if (gaugeA == null)
      {
        gaugeA = new Gauge(offsetsX[lastZone], 5);
      }
      if (gaugeB == null)
      {
        gaugeB = new Gauge(offsetsY[lastZone], 5);
      }
      pendingSwap = false;
      pendingAction = false;
      // Any difficulty other than 0, 1 or 2 shows no feedback.
      switch (getDifficulty())
      {
       case 0: 
        showFeedback(15, 2, 1000);
        break;
       case 1: 
        showFeedback(16, 2, 1000);
        break;
       case 2: 
        showFeedback(17, 2, 1000);
      }
    }
    zoneChanged = false;
    queueSound(2982, 15);
    setActiveTable(1);
    initQueue();
    Panel localgrid = iResizables[0];
    localgrid.setCursor(-1, 0);
    localgrid.setFocus(0);
    updateLayout();
  }

  private static void resetToTitle()
  {
    active = false;
    setActiveTable(0);
    resetGameState();
  }

  private static void updateMenu()
  {
    resetMenuFlags();
    active = true;
    updateBlink();
    tickCommand(frameDelta);
    gaugeA.reset();
    gaugeB.reset();
    gaugeA.setTarget(offsetsX[lastZone]);
    gaugeB.setTarget(offsetsY[lastZone]);

    boolean flag = false;
    boolean flag2 = false;
    boolean flagAlpha = false;
    boolean flag3 = false;
    pendingSwap = false;
    pendingAction = false;
    // The arrow hit boxes are 13 by 18 and sit on the label row at y 79, just outside the label
    // box on each side.
    int halfSpan = (itemWidth >> 1) + 14;
    if (isDraggedIn(90 - halfSpan - 2 * 5, 79, 13, 18)) {
      // The touch is consumed so one tap moves only one step.
      resetPointer();
      flag3 = true;
    } else if (isDraggedIn(halfSpan + 90 - 3, 79, 13, 18)) {
      resetPointer();
      flagAlpha = true;
    }
    blinkTimer += frameDelta;
    // With frameDelta at 40 this toggles every 13 frames (520 ms), because the check is >= 500.
    if (blinkTimer >= 500) {
      blinkOn = !blinkOn;
      blinkTimer = 0;
    }
    drawMenu();
    switch (pollChoice(1, 0)) {
      case 0:
        flag = true;
        break;
      case 1:
        flag2 = true;
        break;
    }
    // A zone change coming from elsewhere counts as a confirm.
    if (zoneChanged) {
      flag2 = true;
      zoneChanged = false;
    }
    if (flag3) {
      // Steps left until an unlocked zone is found. Index 0 ends the search whether or not that
      // zone is unlocked.
      do {
        if (--lastZone >= 0) continue;
        lastZone = 0;
      } while (!(hasFlag(typeMap[lastZone]) || lastZone <= 0));
    } else if (flagAlpha) {
      // step right until an unlocked zone is found, else stay where we were
      int j = lastZone;
      boolean found;
      do {
        if (++lastZone >= offsetsX.length) {
          lastZone = offsetsX.length - 1;
        }
        found = hasFlag(typeMap[lastZone]);
        if (found) {
          j = lastZone;
        }
      } while (!found && lastZone < offsetsX.length - 1);
      lastZone = j;
    } else if (flag2) {
      byte type = typeMap[lastZone];
      // Confirming the zone that is already loaded acts the same as choice 0 instead of reloading
      // it.
      if (levelIndex != type) {
        enterStage(type);
        reloadStage();
      } else {
        flag = true;
      }
    }
    if (flag) {
      beginAction(0, 0, 1);
    }
    drawTransitionFrame();
  }

  private static void drawMenu()
  {
    graphics.setColor(4269582);
    fillRect(9, 70, 162, 180);
    drawSpriteAt(2982, 90, 241);
    for (int i = typeMap.length; --i >= 0;) {
      if (hasFlag(typeMap[i])) {
        int n = lastZone == i ? 2983 : 2990;
        // Sprite ids run one per zone: 2983 + i when selected and 2990 + i otherwise.
        drawSpriteAt(n + i, 90, 241);
      }
    }
    // The marker moves with the gauges. gaugeB is subtracted, so positive values move it up.
    drawSpriteAt(3472, 90 + gaugeA.getValue(), 241 - gaugeB.getValue());
    drawGrid(9, 70, 162, 180);
    // Shift binds looser than minus, so this is (180 - itemWidth) / 2, which centres the label on
    // the 180 pixel width.
    drawPatternAt(180 - itemWidth >> 1, 79, itemWidth, 18, labelIds[lastZone], 0);
    int halfSpan = (itemWidth >> 1) + 14;
    boolean flag3 = false;
    for (int i = lastZone; --i >= 0;) {
      if (hasFlag(typeMap[i])) {
        flag3 = true;
        break;
      }
    }
    // An arrow blinks only if an unlocked zone exists in that direction.
    if ((flag3) && (blinkOn)) {
      drawSpriteAt(3449, 90 - halfSpan, 88);
    }
    boolean flagAlpha = false;
    for (int i = lastZone + 1; i < typeMap.length; i++) {
      if (hasFlag(typeMap[i])) {
        flagAlpha = true;
        break;
      }
    }
    if ((flagAlpha) && (blinkOn))
      drawSpriteAt(3450, halfSpan + 90, 88);
  }

  private static void changeScreen(int index)
  {
    active = false;
    screenState = index;
    if (!Renderer.isLoaded(3)) Renderer.loadFont(3);
    if (!Renderer.isLoaded(4)) Renderer.loadFont(4);

    isLoaded = true;
    boolean flagTapSnd = false;
    // Plays the sound when leaving mode 14, or when leaving mode 5 for any screen except 7 and 8.
    if ((prevMode == 14) || ((prevMode == 5) && (index != 7) && (index != 8)))
    {
      playSoundLoaded(1, -1);
    }
    switch (index) {
      case 0:
        // The more-games menu is built only on the first visit. Entry 2 is never set back after it
        // becomes -2.
        if (menuReady) {
          menuReady = false;
          moreGamesMenu = new ScrollMenu(180, 320);
          for (int j = 0; j < 5; j++) {
            pageItems[j] = Renderer.fonts[0];
          }
          moreGamesMenu.setItems(pageItems);
          moreGamesMenu.setIcon(loadFileByName("moregames"));
          keyFlag = moreGamesMenu.isReady();
        }
        if (!keyFlag) {
          mainMenuItems[2] = -2;
        }
        screenState = 0;
        attackSlot = -1;
        fadeTarget = -1;
        hudMode = -1;
        // Entries 0 and 1 are reset on every visit before their -2 checks run.
        mainMenuItems[0] = 511;
        flagTapSnd = true;
        // Entry 0 is disabled only when all three slots are in use.
        for (int i = 0; i < 3; i++) {
          if (!menuFlags[i]) {
            flagTapSnd = false;
            break;
          }
        }
        if (flagTapSnd) {
          mainMenuItems[0] = -2;
        }
        mainMenuItems[1] = 512;
        if (noSlotsUsed()) {
          mainMenuItems[1] = -2;
        }
        break;
      case 2:
        pendingKey = Clock.getTime();
        break;
      case 4:
        hintSprite = Renderer.createSprite((516));
        hintSprite = Renderer.buildLabel(hintSprite, midlet.getAppProperty("MIDlet-Version"));
        break;
      case 5:
        selectedRow = -1;
        for (int i = 0; i < 3; i++) {
          rowIds[i] = 519;
          loadState();
          if (menuFlags[i])
          {
            int numberOfItems = 0;
            // Each slot owns 8 inventory entries. Example: slot 2 uses entries 16 to 23.
            int jj = i<<3;
            for (int k = jj; k < jj + 8; k++)
                if (inventory[k] != -1)
                    numberOfItems++;

            rowSprites[i] = new Sprite(numberOfItems, 0);

            rowSprites[i].setFrameCount(numberOfItems);
            // Frames are taken from the first numberOfItems entries of the slot, in order.
            for (int k = jj, l = 0; k < jj + numberOfItems; k++, l++)
            {
                Renderer.setSpriteFrame(rowSprites[i], l, inventory[k]);
            }

            // Used slots get ids -50, -49 and -48. Empty slots keep 519.
            rowIds[i] = (short)(i - 50);
            // animFrames holds 6 bytes per slot (18 = 3 * 6), and bytes 0, 2, 4 and 5 are read.
            int dataIndex = i * 6;
            rowParamA[i] = animFrames[dataIndex + 4];
            rowParamB[i] = animFrames[dataIndex];
            rowParamC[i] = animFrames[dataIndex + 2];
            byte byte2 = animFrames[dataIndex + 5];
            rowTable[i] = layoutTable[rowParamB[i]][byte2];
            
            // Every byte of this 10 byte template is overwritten from saveBlockA, which holds 10
            // bytes per slot.
            rowData[i] = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
            int ii = i * 10;
            for (int k = ii, l = 0; k < ii + rowData[i].length; k++, l++)
            {
                rowData[i][l] = saveBlockA[k];
            }
            short id = colorTable[rowParamB[i]][rowParamA[i]];
            rowAnims[i] = Animation.create(id, 12258552);
          }
          displaySprites[i] = rowSprites[i];
        }
        // The fourth row is always id 518.
        rowIds[rowIds.length - 1] = 518;
        slotFlag = false;
        break;
      case 7:
        showHelp = true;
        screenState = 1;
        refreshScreen();
        break;
      case 8:
        showHelp = true;
        screenState = 3;
        refreshScreen();
        break;
      case 9:
      case 10:
        // Index 9 also clears and saves the chosen slot. Both indexes return to screen 0 when no
        // slot is left, otherwise to screen 5.
        boolean flag3 = index == 9;
        if (flag3) {
          menuFlags[chosenSlot] = false;
          saveState();
        }
        slotFlag = false;
        if (noSlotsUsed()) startTransition(0); else {
          startTransition(5);
        }
        screenState = 5;
        break;
      case 11:
        resetGame();
        Controller.setScreen(1);
        // Consumed just below, so this screen change always plays the sound.
        pendingReturn = true;
        startTransition(0);
        break;
    }
    if (pendingReturn) {
      pendingReturn = false;
      playSoundLoaded(1, -1);
    }
    loadSpriteBank(3411);
    setActiveTable(1);
    updateLayout();
  }

  private static void startTransition(int kind)
  {
    resetGameState();
    // Alternates the last argument between 2 and 3 on successive calls.
    toggleBit ^= 1;
    beginAction(1, kind, 2 + toggleBit);
  }

  private static void drawGauge(int color)
  {
    // A non-negative id draws a pattern. A negative one draws a box with a bar instead.
    if (color >= 0) {
      drawPatternAt(7, 7, 166, 14, color, 0);
    } else {
      drawBox(7, 7, 166, 14, 1);
      drawCooldownBar(7, 7, 166, 14, color, 0);
    }
  }

  private static void drawFrame()
  {
    drawBox(7, 32, 166, 267, 0);
  }

  /**
   * Bands of 32 pixels at top and bottom and 7 pixels at each side around the 180 by 320 screen.
   */
  private static void drawBorderedScreen(int color)
  {
    graphics.setColor(9266272);
    fillRect(0, 0, 180, 32);
    fillRect(0, 288, 180, 32);
    fillRect(0, 0, 7, 320);
    fillRect(173, 0, 7, 320);
    drawGauge(color);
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
      drawSpriteAt(3412, x, 71);
      drawSpriteAt(3413, x, 161);
    }
    graphics.setColor(854281);
    fillRect(0, 251, 180, 69);
  }

  private static void drawHeaderBar()
  {
    loadSpriteBank(3398);
    drawSpriteAt(3398, 0, 0);
    loadSpriteBank(3399);
    // Three middle tiles at x 76, 82 and 88 fill the gap between the two end pieces.
    for (int x = 76; x < 94; x += 6) {
      drawSpriteAt(3399, x, 0);
    }
    loadSpriteBank(3400);
    drawSpriteAt(3400, 180, 0);
    graphics.setColor(3945785);
    fillRect(0, 166, 180, 154);
  }

  private static void enterIntro()
  {
    active = false;
    setActiveTable(1);
    updateLayout();
    pendingKey = scoreFor(0, 2);
  }

  private static void leaveIntro()
  {
    active = false;
    resetGameState();
  }

  private static void runSelectScreen()
  {
    active = true;
    resetMenuFlags();
    updateBlink();
    drawBackdrop();
    drawGauge(325);
    int selected = layoutItemsWithIcons(7, 31, 166, 0, difficultyIcons, musicSlots, 5000, 8, 1, 0);
    int baseY = 31 + (measureListHeight(difficultyIcons, musicSlots, false) - 2 * getButtonWidth(0) + 10);
    drawSlot(7, baseY, 166, 299 - baseY, difficultyIconsAlt[selected], 1, true);
    // Stores the chosen index for later use.
    flagBytes[2] = (byte)selected;
    // Only results 0 and 1 act. Any other result stays on this screen.
    int action = getTouchResult(1, 0, true);
    if (action == 1)
      beginAction(12, 0, 2);
    else if (action == 0) {
      beginAction(9, 0, 3);
    }
    drawTransitionFrame();
  }

}
