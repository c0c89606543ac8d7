package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable 
{
		public static int frameCount = 0;
		
		private static int dragIndex = 0;
		private static int pendingIndex = 0;
		public static Graphics graphics;//画布
		private static int clipHeight;
		private static int scrollX;
		private static int fadeIn;
		private static int fadeOut;
		private static int inputDy;
		private static int spareCounter;
		private static byte currentLevel = -1;
		private static Sprite[] sprites;
		private static int frameIndex;
		private static long lastFrameTime;
		private static long elapsedTime;
		private static short hitPoints;
		private static short lastPicked;
		private static long lastTickTime;
		private static boolean isLoaded;
		private static Sprite[] sprites2;
		private static int animTimer;
		private static byte frameIndex2;
		private static boolean musicOn2 = false;
		private static boolean initialized = false;
		private static int scrollStep;
		private static boolean scrollLocked = false;
		private static int bulletCount;
		private static short[] bulletX;
		private static short[] bulletY;
		private static short[] bulletDX;
		private static short[] bulletDY;
		private static short[] bulletType;
		private static int phaseCounter;
		public static byte[] buffer2;
		private static short[] stageTable;
		private static byte tileSet;
		private static byte[] scratchBytes;
		public static byte levelIndex;
		private static boolean queueReady = false;
		private static int fixedStep;
		private static short[] transitionData;
		private static short[] fileIds;
		private static short[] readBuffer;
		private static int[] fileOffsets;
		private static int[] fileSizes;
		private static byte[][] stateData;
		public static int statusCode;
		public static short selectedIndex;
		private static int cursorY2;
		private static int[] keyHistory = new int[32];
		private static short[] keyState = new short[32];
		private static int lastKey2 = -2;
		private static byte[] commandTypes = new byte[4];
		private static short[] commandArgA = new short[4];
		private static short[] commandArgB = new short[4];
		private static short[] commandDelay = new short[4];
		private static int keyHoldA;
		private static int keyHoldB;
		private static int keyHoldC;
		private static int commandTimer;
		public static byte displayMode;
		private static int itemHeight;
		private static int itemSpacing;
		private static int marginRight;
		private static int boardLeft;
		private static int boardInner;
		private static int boardWidth;
		private static int labelY;
		private static int slotX;
		private static int downArrowX;
		private static int listLeft;
		private static int listRight;
		private static int labelY2;
		private static int itemX;
		private static int itemY;
		private static int itemWidth;
		private static int labelX;
		private static int barRight;
		private static int barMid;
		private static int barRight2;
		private static int headerTop;
		private static int footerTop;
		private static int headerInner;
		private static int footerInner;
		private static int phaseStep;
		private static int savedTarget;
		private static int actionA;
		private static int actionB;
		private static int actionKind;
		/**
		 * Field layout for getItemBits: bit 0, bits 1-3, 4-5, 6-7, 8-10, 11-13.
		 */
		private static short[] bitMasks = {1, 14, 48, 192, 1792, 14336};
		private static short[] bitShifts = {0, 1, 4, 6, 8, 11};
		private static short[] animFrames3;
		private static int idleTimer;
		private static short[][] colorTable2;
		public static int playerCount;
		private static short[] itemLevels2;
		private static short[] itemBits;
		private static byte[][] cardDecks;
		private static short[][] cardStats;
		private static byte[] flagBytes;
		private static int[] intTable1;
		private static int[] activeSlots;
		private static boolean[] boolFlags1;
		private static int saveSize;
		public static boolean[] boolFlags2;
		private static byte[] slotKinds;
		private static short[] slotData;
		public static Sprite2[] entries;
		private static int[] colorPalette;
		private static short[][] animTable;
		public static short[] colorTableA = {3650, 3894, 4129, 4167, 4227, 4566, 4494, 4495, 4561, 3646, 4053};
		public static short[] colorTableB = {122, 51, 19, 30, 89, 73, 1, 66, 5, 1, 19};
		public static int[] valueTable;
		public static short[] slotValues;
		public static int labelCount;
		private static short[] recordTable;
		private static short[] tripleTable;
		public static short[] glyphData;
		public static short[] fontGlyphs;
		public static Panel[] panels;
		private static int[] levelScores;
		public static byte layoutMode;
		public static byte nextMode;
		public static byte rowMode;
		private static MenuItem defaultPage;
		public static MenuItem[] menuItems;
		private static short[] dialogIds;
		public static short[] angles;
		private static byte[] gridFlagsA;
		private static byte[] gridFlagsB;
		private static byte[] gridFlagsC;
		private static short[] lootIds;
		private static short[] lootTypes;
		private static byte moveCount;
		private static short[][] gridA;
		private static short[][] gridB;
		private static byte[][] gridC;
		private static short[] backupTargets;
		private static short[] backupPositions;
		private static short[] backupFlags;
		private static byte backupCount;
		private static short backupTarget;
		private static int tickBase;
		private static int tick;
		private static boolean tickPaused;
		private static long lastTimeMs;
		private static int[] angleCos;
		private static int[] angleSin;
		public static int gameMode;
		private static int dataLength;
		private static boolean cacheEnabled;
		private static int activeRow;
		private static int activeCol;
		private static int[] listV;
		private static int[] listW;
		private static int[] listX;
		private static int spriteTypeCount;
		private static short[] regionIds;
		private static short[] fontWidths;
		private static short[] fontHeights;
		private static short[] regionFlags;
		private static short[] regionSourceX;
		private static short[] regionSourceY;
		private static short[] regionOffsetsX;
		private static short[] regionOffsetsY;
		private static int imageCount;
		private static Image[] images;
		private static byte[] imageTypes;
		private static short[] imageWidths;
		private static short[] imageHeights;
		
		//----------------------统一命令--------------------------------------
        public static void startAction(int command, int param) {
            // Passes 1, so this always goes through state 2 and never enters the target directly.
            beginAction(command, param, 1);
        }

        //发出命令
        //统一的命令处理方法
        public static void beginAction(int newCommand, int commandParam, int commandParam2) {
            savedTarget = gameMode;//  返回命令  用于恢复主界面 
            actionA = newCommand;//命令
            actionB = commandParam;//新状态
            actionKind = commandParam2;

            // 统一的资源管理
            resetTarget(-1, -1);//重置状态

            // 统一的状态转换逻辑
            if (commandParam2 == -1) {
                // A third argument of -1 enters the new state at once. Any other value goes
                // through state 2 first, with actionA and actionB kept for later and savedTarget
                // holding the mode to return to.
                setPending(newCommand, commandParam);//进入新状态  立即设置
            } else {
                setPending(2, 0);//新状态=2
            }

            clearInput();
        }

		//-------------------------------方法库----------------------------------
        private static void resetPhase(int i) {
            if (i == 0) {
                phaseStep = -1;
            }

        }

        // 分步加载 每次调用执行一步
        private static void runPhase() {
            // Post-increment: the switch runs the old value. resetPhase(0) sets phaseStep to -1,
            // so the first call matches no case and only draws the progress bar. Each later call
            // runs the next step, 0 through 10.
            int option = phaseStep++;
            collectGarbage();
            switch (option) {
                //初始化文件
                case 0:
                    // The file table and Renderer are set up only once, even when the step
                    // sequence restarts.
                    if (!initialized) {
                        initFileTable();
                        Renderer.init();
                        initialized = true;
                    }
                    break;
                //初始化渲染数据  图片表
                case 1: {
                    // Masking with 2147483647 keeps the timestamp in 0..2^31-1, so it never goes
                    // negative.
                    lastTimeMs = System.currentTimeMillis() & 2147483647L ;
                    seekFile((short) 4278);
                    spriteTypeCount = readShort();
                    imageCount = readShort();
                    regionIds = new short[spriteTypeCount];
                    fontWidths = new short[spriteTypeCount];
                    fontHeights = new short[spriteTypeCount];
                    regionFlags = new short[spriteTypeCount];
                    regionOffsetsX = new short[spriteTypeCount];
                    regionOffsetsY = new short[spriteTypeCount];
                    regionSourceX = new short[spriteTypeCount];
                    regionSourceY = new short[spriteTypeCount];
                    images = new Image[imageCount];
                    imageTypes = new byte[imageCount];
                    imageWidths = new short[imageCount];
                    imageHeights = new short[imageCount];

                    int iIndex;
                    for(iIndex = 0; iIndex < spriteTypeCount; ++iIndex) {
                        regionIds[iIndex] = readShort();
                        fontWidths[iIndex] = readShort();
                        fontHeights[iIndex] = readShort();
                        regionFlags[iIndex] = readShort();
                        regionOffsetsX[iIndex] = readShort();
                        regionOffsetsY[iIndex] = readShort();
                        regionSourceX[iIndex] = readShort();
                        regionSourceY[iIndex] = readShort();
                    }

                    for(iIndex = 0; iIndex < imageCount; ++iIndex) {
                        imageTypes[iIndex] = readByte();
                        imageWidths[iIndex] = readShort();
                        imageHeights[iIndex] = readShort();
                    }

                    // The angle tables are built only once, even when the load steps are run
                    // again.
                    if (angleCos == null) {
                        angleSin = new int[360];
                        angleCos = new int[360];
                        seekFile((short) 31687);
                        for(iIndex = 0; iIndex < 360; ++iIndex) {
                            // Cosine values from the file are scaled by 4. Since sin(a) = cos(a -
                            // 90), cos at i is also sin at i + 90: angleCos[0] fills angleSin[90],
                            // and angleCos[300] fills angleSin[30].
                            angleCos[iIndex] = readShort() << 2;
                            angleSin[(iIndex + 90) % 360] = angleCos[iIndex];
                        }
                    }

                    listX = null;
                    listV = null;
                    listW = null;
                    listX = new int[6];
                    listV = new int[6];
                    listW = new int[6];
                    activeRow = -1;
                    activeCol = -1;
                    // Rows 3392..3397 are registered. fontWidths and fontHeights are indexed by
                    // these ids, so spriteTypeCount must be at least 3398.
                    iIndex = 3392;

                    for(int j = 0; j < 6; ++j) {
                        int iTmp = iIndex;
                        int jTmp = j;
                        // This always holds here: listX has 6 entries and j stays below 6.
                        if (listX != null && jTmp >= 0 && jTmp < listX.length) {
                            listX[jTmp] = iTmp;
                            listV[jTmp] = fontWidths[iTmp];
                            listW[jTmp] = fontHeights[iTmp];
                        }

                        selectRow(iIndex);
                        ++iIndex;
                    }
                    break;
                }
                //初始化精灵+渲染数据
                case 2: {
                    frameIndex = 0;
                    sprites = new Sprite[25];
                    int i1 = 25;

                    while(--i1 >= 0) {
                        sprites[i1] = new Sprite();
                    }

                    i1 = 3;
                    Renderer.load(3);
                    i1 = 5;
                    Renderer.load(5);
                    i1 = 6;
                    Renderer.load(6);
                    break;
                }
                //初始化游戏全局数据
                case 3:
                    resetAll();//初始化全局状态
                    setAttr(3422, 23);
                    setAttr(3445, 8);
                    setAttr(3412, 2);
                    setAttr(3414, 8);
                    lastFrameTime = -5000L;
                    elapsedTime = 0L;
                    hitPoints = 0;
                    lastPicked = 0;
                    lastTickTime = 0L;
                    isLoaded = false;
                    initLabels();
                    sprites2 = new Sprite[4];
                    pickRandomSlot();
                    animTimer = 0;
                    frameIndex2 = 0;
                    // True when loadState returns false. Step 4 then resets currentLevel to -1 and
                    // step 9 calls resetGame.
                    musicOn2 = !loadState();
                    break;
                case 4: {
                    if (musicOn2) {
                        currentLevel = -1;
                    }

                    int isNewRecord = 0;
                    byte recordFlag;

                    // A negative result is mapped back with -1 - r (e.g. -3 becomes 2) and marks
                    // the record as new.
                    if ((recordFlag = (byte) Renderer.find(currentLevel)) < 0) {
                        recordFlag = (byte) (-1 - recordFlag);
                        isNewRecord = 1;
                    }

                    Renderer.select(recordFlag);
                    pickRandomSlot();
                    currentLevel = recordFlag;
                    // Passes 0 only when more than one entry exists and the record was new;
                    // otherwise 1.
                    boolean fromIniFlow = (Renderer.count <= 1 ? 0 : isNewRecord) != 0 ? false : true;
                    setPending(7, fromIniFlow ? 1 : 0);
                    break;
                }
                //加载数据表 全局状态
                case 5: {
                    cacheEnabled = true;
                    collectGarbage();
                    animFrames3 = loadShortArray((short) 24172);
                    itemLevels2 = new short[20];
                    itemBits = new short[20];
                    cardDecks = new byte[21][10];
                    seekFile((short) -24395);
                    for(int item = 0; item < 20; ++item) {
                        itemLevels2[item] = readShort();
                        itemBits[item] = readShort();
                        for(int card = 0; card < 10; ++card) {
                            cardDecks[item][card] = (byte) readShort();
                        }
                    }
                    flagBytes = new byte[6];
                    initFlags();
                    initMapData();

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
                    glyphData = loadShortArray((short) 27937);
                    fontGlyphs = new short[565];
                    int offset = 0;

                    // glyphData holds variable-length glyphs: 3 header shorts, the third giving
                    // the number of trailing shorts. fontGlyphs[g] is each glyph's start offset.
                    // If glyph 0 has glyphData[2] = 5, glyph 1 starts at 8.
                    for(int glyph = 0; glyph < 565; ++glyph) {
                        fontGlyphs[glyph] = (short)offset;
                        offset += glyphData[offset + 2] + 3;
                    }
                    break;
                }
                case 6: {
                    short fileId = 12804;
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
                    slotData = new short[156];
                    int slotPos = 0;

                    int slot;
                    // Three shorts per slot (52 × 3 = 156). Group 0 reads both values, 1 only the
                    // first, 2 only the second. Unread values, and both values for any other
                    // group, stay 0.
                    for(slot = 0; slot < 52; ++slot) {
                        slotData[slotPos] = readShort();
                        int group = getSlotGroup(slot);
                        switch (group) {
                            case 0:
                                slotData[slotPos + 1] = readShort();
                                slotData[slotPos + 2] = readShort();
                                break;
                            case 1:
                                slotData[slotPos + 1] = readShort();
                                slotData[slotPos + 2] = 0;
                                break;
                            case 2:
                                slotData[slotPos + 1] = 0;
                                slotData[slotPos + 2] = readShort();
                        }

                        slotPos += 3;
                    }

                    // Two entries per slot (52 × 2 = 104). Step 7 fills them from slotData, so it
                    // must run after this step.
                    entries = new Sprite2[104];
                    slotKinds = new byte[7];
                    fillBytes(slotKinds, -1);

                    for(slot = 0; slot < colorTableB.length; ++slot) {
                        short[] table = colorTableB;
                    }

                    animTable = new short[7][12];

                    // Each row copies the 11 colorTableA values into 12 columns; the last column
                    // stays 0.
                    for(slot = 0; slot < 7; ++slot) {
                        for(int col = 0; col < colorTableA.length; ++col) {
                            animTable[slot][col] = colorTableA[col];
                        }
                    }

                    resetSprites();//重置精灵
                    updateScroll();
                    updateScrollY();
                    itemHeight = 16;
                    itemSpacing = 14;
                    marginRight = 16;
                    int offsetArg = 0;
                    int j2 = 14;
                    // Derived layout: boardInner = 16 + 6 = 22 and labelY = 7 + 11 = 18. itemX =
                    // 21 + 22 = 43, itemWidth = 173 - 43 = 130, labelX = 43 + 65 = 108. headerTop
                    // = 53, footerTop = 163, headerInner = 56, footerInner = 160.
                    boardLeft = getLayoutOffset(14, offsetArg) + 14;
                    boardInner = marginRight + 6;
                    boardWidth = 290 - boardLeft - 0;
                    labelY = 7 + (boardInner >> 1);
                    slotX = boardLeft + 3 + 3;
                    // Always 290 - 6 = 284, since boardWidth is 290 - boardLeft; listRight is then
                    // 278.
                    downArrowX = boardLeft + boardWidth - 3 - 3;
                    listLeft = slotX + 3 + 3;
                    listRight = downArrowX - 3 - 3;
                    labelY2 = 7 + (boardInner >> 1);
                    itemX = 21 + boardInner;
                    itemY = boardLeft;
                    itemWidth = 173 - itemX;
                    labelX = itemX + (itemWidth >> 1);
                    barRight = itemY + 18;
                    // Shift binds looser than minus, so this halves (barRight - itemY) = 18 and
                    // barMid is itemY + 9. Likewise barRight2 is itemY + 42 - 12 = itemY + 30.
                    barMid = itemY + (barRight - itemY >> 1);
                    barRight2 = itemY + 42 - (itemY + 42 - barRight >> 1);
                    headerTop = itemX + 10;
                    footerTop = itemX + itemWidth - 10;
                    headerInner = headerTop + 3;
                    footerInner = footerTop - 3;
                    break;
                }
                case 7: {//加载精灵表
                    short[] slots = slotData;
                    Sprite2[] list = entries;
                    int slotPos = 0;
                    int entryPos = 0;

                    // Entry 2·slot comes from the slot's first value and 2·slot+1 from the second;
                    // a 0 leaves that entry null.
                    for(int slot = 0; slot < 52; ++slot) {
                        short first = slots[slotPos + 1];
                        short second = slots[slotPos + 2];
                        if (first != 0) {
                            //参数是编号
                            list[entryPos] = Sprite2.create(first);
                        }

                        if (second != 0) {
                            list[entryPos + 1] = Sprite2.create(second);
                        }

                        entryPos += 2;
                        slotPos += 3;
                    }
                    break;
                }
                case 8:
                    setAttr(2982, 15);
                    break;
                case 9: {
                    int index = 4;
                    while(--index >= 0) {
                        commandTypes[index] = 0;
                        commandArgA[index] = 0;
                        commandArgB[index] = 0;
                        commandDelay[index] = 0;
                    }

                    commandTimer = 0;
                    keyHoldC = 0;
                    keyHoldB = 0;
                    keyHoldA = 0;
                    initAnimState();
                    bulletX = new short[600];
                    bulletCount = 0;
                    bulletY = new short[600];
                    bulletDX = new short[600];
                    bulletDY = new short[600];
                    buffer2 = new byte[300];
                    stageTable = new short[160];
                    tileSet = 0;
                    bulletType = null;
                    scratchBytes = null;
                    menuItems = new MenuItem[21];

                    for(index = 0; index < 21; ++index) {
                        menuItems[index] = new MenuItem(index);
                    }

                    defaultPage = new MenuItem(22);
                    dialogIds = new short[3];
                    angles = new short[3];
                    gridFlagsA = new byte[3];
                    gridFlagsB = new byte[3];
                    gridFlagsC = new byte[3];
                    initQueue();
                    lootIds = new short[28];
                    lootTypes = new short[28];
                    moveCount = 0;
                    backupTargets = new short[28];
                    backupPositions = new short[28];
                    backupFlags = new short[28];
                    backupCount = 0;
                    backupTarget = 0;
                    gridA = new short[7][8];
                    gridB = new short[7][8];
                    gridC = new byte[7][8];
                    panels = new Panel[21];

                    index = panels.length;

                    while(--index >= 0) {
                        panels[index] = null;
                    }

                    Panel.reset();
                    levelScores = new int[15];

                    for(index = 0; index < keyState.length; ++index) {
                        keyState[index] = -2;
                        keyHistory[index] = -1;
                    }

                    lastKey2 = -2;
                    cursorY2 = 2;
                    // Read before loadState runs again below, so the decision uses the result from
                    // step 3.
                    boolean freshStart = musicOn2;

                    levelIndex = 4;
                    loadState();
                    if (freshStart) {
                        resetGame();
                    }

                    fixedStep = 4194304;
                    cacheEnabled = false;
                    break;
                }
                case 10: {
                    int param = 2;
                    int command = 7;
                    beginAction(command, param, 1);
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
                    int i3 = phaseStep * 22;
                    if (i3 > 90) {
                        i3 = 90;
                    }

                    graphics.setColor(0);
                    fillRect(45, 152, i3, 15);
                }

                drawTransitionFrame();
            }
    }

        public static void addSlotTotal(int slotIndex, int amount) {
            // The result is kept in 0..100.
            activeSlots[slotIndex] = clampValue(activeSlots[slotIndex] + amount, 0, 100);
        }

        public static void addSlotCount(int slotIndex, int amount) {
            if (slotIndex == 0) {
                addSprite(0, 10, -1);
            } else {
                addSprite(0, 11, -1);
            }

            intTable1[slotIndex] = clampValue(intTable1[slotIndex] + amount, 0, 100);
        }

        private static void initFlags() {
            if (flagBytes == null) {
                flagBytes = new byte[6];
            }

            fillBytes(flagBytes, 0);
            flagBytes[5] = 1;
        }

        private static short getItemLevel(int itemIndex) {
            // Item 0 has a fixed level of 4. Items 1..20 read itemLevels2 shifted down by one.
            return (short) (itemIndex == 0 ? 4 : itemLevels2[itemIndex - 1]);
        }

        //位域映射
        public static byte getItemBits(int itemIndex, int bitIndex) {
            if (itemIndex == 0) {
                return flagBytes[bitIndex];//返回标识
            } else {
                short mask = bitMasks[bitIndex];//位掩码
                short shift = bitShifts[bitIndex];//位偏移量
                //提取状态位
                return (byte) ((itemBits[itemIndex - 1] & mask) >> shift);
            }
        }

        private static void initMapData() {
            tickBase = 0;
            tick = 840;
            tickPaused = false;
            if (colorTable2 == null) {
                colorTable2 = new short[21][3];
            }

            int itemIndex = 21;
            while (--itemIndex >= 0) {
                int slotIndex = 3;
                while (--slotIndex >= 0) {
                    //随机偏移 上限 25600
                    short value = (short) Math.min(25600, (24320 - ((nextRandomHigh() % 39 - 20) << 8)));
                    colorTable2[itemIndex][slotIndex] = value;
                }
            }

            idleTimer = 0;
            playerCount = 5;
            cardStats = new short[2][21];

            int i;
            for (i = 0; i < 2; ++i) {
                for (int i3 = 0; i3 < 21; ++i3) {
                    cardStats[i][i3] = -101;
                }
            }

            boolFlags1 = new boolean[55];
            saveSize = 0;
            intTable1 = new int[2];
            i = 3;
            activeSlots = new int[i];
            i = 20;
            boolFlags2 = new boolean[i];
        }

        /**
         * At 1000 each bar is 1 + 160 = 161 px, so the top and bottom bars overlap and cover all
         * 320 rows. At 0 and 2000 they are 1 px.
         */
        private static void drawFadeIn(int i) {
            //i 取 0-2000  超过 1000 时反向
            if(i > 1000) {
                i = 2000 - i;
            }
            int yDrawStart = 1 + i * 320 / 2000;
            // The caller's color is restored at the end, since this only paints black.
            int currentColor = graphics.getColor();//保存当前颜色
            graphics.setColor(0);//设置颜色
            setClipRect(0, 0, 180, 320);//设置裁剪区  整个画面
            fillRect(0, 0, 180, yDrawStart);//绘制上部
            fillRect(0, 320 - yDrawStart, 180, yDrawStart);//绘制下部
            graphics.setColor(currentColor);//还原颜色状态
        }

        private static void drawWipe(int i) {
            // Edge position: 0 at i = 0, 180 (fully covered) at 1000, 360 (off screen) at 2000.
            int x = i * 180 / 1000;

            int currentColor = graphics.getColor();//保存当前颜色
            graphics.setColor(0);//设置颜色
            setClipRect(0, 0, 180, 320);//设置裁剪区  整个画面
            fillRect(x - 180, 0, 180, 320);
            int yDrawStart = x + 1;
            if(i > 1000) {
                // Starting at 181 leaves a 1 px gap before the block edge, matching the x + 1
                // start used on the way in.
                int yDelta = 181;
                //6 条竖条
                for(int iter = 6; iter > 0; iter--) {
                    fillRect(x - yDelta - iter, 0 , iter, 320);
                    // Always adds 8, so stripes of width 6 down to 1 sit on an 8 px pitch.
                    yDelta += iter + (8 - iter);
                }
            } else {
                for(int iter = 6; iter > 0; --iter) {
                    fillRect(yDrawStart, 0, iter, 320);
                    yDrawStart += iter + (8 - iter);
                }
            }
            graphics.setColor(currentColor);//还原颜色状态
        }


        public static void addMapCell(int itemIndex, int slotIndex, int amount) {
            // The sum is taken in int before clamping, so it cannot wrap as a short first.
            int value = colorTable2[itemIndex][slotIndex] + amount;
            colorTable2[itemIndex][slotIndex] = (short) clampValue(value, 0, 25600);
        }

        private static int computeMask(int introItemIndex) {
            // animFrames3 is read as 8-short records, one per cell. A cell below the threshold at
            // offset 3 ORs in the bits at offset 2.
            short[] ss = colorTable2[introItemIndex];
            short[] introUpgradeData = animFrames3;
            int upgrades = 0;
            int i2 = 0;
            int o = 0;
            while (i2 < 3) {
                if (ss[i2] < introUpgradeData[o + 3]) {
                    upgrades |= introUpgradeData[o + 2];
                }
                ++i2;
                o += 8;
            }
            return upgrades;
        }

        public static void addScore(int amount) {
            addSprite(0, 16, amount);
            int total;
            // Capped at 30000 from above only; negative amounts are not floored.
            playerCount = (short) ((total = playerCount + amount) > 30000 ? 30000 : total);
        }

        public static void unlockFlag(int flagIndex) {
            // Once 3 or more flags are set, further unlocks are ignored. The count is always
            // recomputed over all 55 flags, so repeated unlocks don't inflate it.
            if (saveSize >= 3) {
                return;
            }
            boolFlags1[flagIndex] = true;
            saveSize = 0;
            int i = 0;
            while (i < 55) {
                if (boolFlags1[i]) {
                    ++saveSize;
                }
                ++i;
            }
        }

        public static void lockFlag(int flagIndex) {
            // Unlike unlockFlag there is no limit here; the count is recomputed the same way.
            boolFlags1[flagIndex] = false;
            saveSize = 0;
            int i = 0;
            while (i < 55) {
                if (boolFlags1[i]) {
                    ++saveSize;
                }
                ++i;
            }
        }
}
