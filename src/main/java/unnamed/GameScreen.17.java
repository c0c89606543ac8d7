package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int frameCount = 0;
    private static int cursorIndex;
    private static boolean dirty;
    private static short dragIndex2;
    private static int pathIndex;
    private static short[] lastPosition = new short[2];
    private static byte currentLevel2;
    private static short[] startIds = {134, 135, 136, 137, 138, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 148, 149,
            150, 151, 152, 0, 0, 0};
    private static short[] endIds = {153, 154, 155, 156, 157, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 199, 200, 201, 167,
            168, 169, 170, 171, -1, -1, -1};
    private static boolean enabledFlag = true;
    private static boolean visibleFlag = true;
    public static byte levelIndex;
    private static boolean gameOver = false;
    private static byte mapColumns = 0;
    public static int score;
    public static short cursorX2;
    private static int cursorY2;
    private static int hoverIndex;
    private static int lastKey2 = -2;
    public static byte mode;
    public static boolean paused3 = false;
    public static short[] colorTableA = {3650, 3894, 4129, 4167, 4227, 4566, 4494, 4495, 4561, 3646, 4053};
    public static short[] colorTableB = {122, 51, 19, 30, 89, 73, 1, 66, 5, 1, 19};
    public static int cursorT;
    public static int baseIndex;
    private static short[] cardFlags;
    private static short[] cardOrient;
    public static int[] xs;
    public static int[] ys;
    private static boolean[] cellOccupied;
    public static short[] entitySpriteX;
    public static short[] widths;
    public static short[] heights;
    public static short[] enemyXs;
    private static short[] cardWidths;
    private static byte[] byteBuffer;
    private static short[] cardIndex;
    private static short[] colorTable3;
    public static int cameraY;
    private static short[] animIds;
    public static short[] cs;
    public static short[] fontGlyphs;
    public static byte lastAction = -1;
    private static byte defaultCellFlag = 127;
    private static int[] actorIds;
    private static Sprite2[] actorObjs;
    public static Panel[] panels;
    private static byte pageCount;
    public static byte[] tileData;
    private static int[] levelScores;
    private static byte scriptStep;
    private static int scriptPos;
    private static short[] lookupTable;
    public static byte activeUnitSlot;
    public static byte hudMode = -1;
    public static byte fadeTarget = -1;
    public static byte attackSlot = -1;
    private static int cooldownA;
    public static byte comboLevel;
    public static byte cursorMinY;
    public static byte cursorCol;
    public static byte cursorMaxY;
    private static MenuItem defaultPage;
    public static MenuItem[] menuItems;
    private static short[] dialogIds;
    public static short[] angles;
    private static byte[] byteBuffer3;
    private static byte[] gridFlagsA;
    private static byte[] gridFlagsB;
    private static byte queueCount;
    private static boolean inputEnabled;
    private static boolean cancelEnabled;
    private static short[] lootIds;
    private static short[] lootTypes;
    private static byte moveCount;
    private static short[][] gridA;
    private static short[][] gridB;
    private static byte[][] gridC;
    private static boolean gridDirty;
    private static short[] backupTargets;
    private static short[] backupPositions;
    private static short[] backupFlags;
    private static byte backupCount;
    private static short backupTarget;
    private static byte backupDirection;
    public static short[][] presetRows = {{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
    private static short[] codes = {229, 230, 231, 232, 233, 234, 235};
    private static int barX2;
    private static int barY2;
    private static int barW;
    private static int barH;
    private static int currentScore;
    private static int hudY2;
    private static long lastTimeMs;
    public static int gameMode;

    /**
     * Picks the walkable move whose end lies closest, by Manhattan distance, to the target cell
     * (i2, i3). xs and ys are 16.16 fixed point, so >> 16 gives the cell. With z1 set, moves whose
     * bit is set in byteBuffer[i1] are skipped. If no move qualifies, the result is lastAction.
     */
    public static int findPathStep(int i1, int i2, int i3, boolean z1, int i4) {
        int[] xs1 = xs;
        int[] ys1 = ys;
        Panel[] panels1 = panels;
        int ux = xs1[i1] >> 16;
        int uy = ys1[i1] >> 16;
        int dx = i2 - ux;
        int dy = i3 - uy;
        int bestDir = lastAction;
        int bestDist = 2147483647;
        if (i1 >= baseIndex) {
            // Units move 1 cell, or 2 cells when bit 0 of i4 is set. Directions 0 to 3 are +x, +y,
            // -x and -y.
            int step = (i4 & 1) == 0 ? 1 : 2;
            int dir = 4;
            while (--dir >= 0) {
                if (z1 && (byteBuffer[i1] & 1 << dir) != 0) {
                    continue;
                }
                int ddx = 0;
                int ddy = 0;
                switch (dir) {
                    case 0:
                        ddx = step;
                        break;
                    case 1:
                        ddy = step;
                        break;
                    case 2:
                        ddx = -step;
                        break;
                    case 3:
                        ddy = -step;
                        break;
                    default:
                        break;
                }
                if (isWalkable(ux + ddx, uy + ddy)) {
                    int ex = ddx - dx;
                    int ey = ddy - dy;
                    int dist;
                    // The strict < keeps the first best move. Because dir counts down, ties go to
                    // the higher direction.
                    if ((dist = (ex < 0 ? -ex : ex) + (ey < 0 ? -ey : ey)) < bestDist) {
                        bestDir = dir;
                        bestDist = dist;
                    }
                }
            }
        } else {
            short slotIdx = cardIndex[i1];
            short[] animIdsLocal;
            // In animIds, the entry at +1 is the card's move count and the offsets start at +11,
            // one per move. Each offset holds x in the low byte and y in the high byte as signed
            // bytes. Orientation bit 8 swaps the two.
            short count = (animIdsLocal = animIds)[slotIdx + 1];
            int mirrored = (cardOrient[i1] & 8) != 0 ? 1 : 0;
            int k = 0;
            int pos = slotIdx + 11;
            while (k < count) {
                if (!z1 || (byteBuffer[i1] & 1 << k) == 0) {
                    short entry = animIdsLocal[pos];
                    byte cx;
                    byte cy;
                    if (mirrored != 0) {
                        cx = (byte) (entry >> 8 & 0xFF);
                        cy = (byte) entry;
                    } else {
                        cx = (byte) entry;
                        cy = (byte) (entry >> 8 & 0xFF);
                    }
                    if (isWalkable(ux + cx, uy + cy)) {
                        int ex = cx - dx;
                        int ey = cy - dy;
                        int dist;
                        if ((dist = (ex < 0 ? -ex : ex) + (ey < 0 ? -ey : ey)) < bestDist) {
                            bestDir = k;
                            bestDist = dist;
                        }
                    }
                }
                k++;
                pos++;
            }
        }
        return bestDir;
    }

    /**
     * Unit slots, and sprites whose width has bit 32 set, keep one bit per move. All others are
     * all-or-nothing and take defaultCellFlag (127) as a whole. Returns true only when the flag
     * actually changed.
     */
    public static boolean setCellFlag(int i1, int i2) {
        short s1;
        if (((s1 = isUnitSlot(i1) ? (short) 32 : getSpriteWidth(i1)) & 32) != 0) {
            if ((byteBuffer[i1] & 1 << i2) == 0) {
                byteBuffer[i1] |= 1 << i2;
                return true;
            }
        } else if (byteBuffer[i1] == 0) {
            byteBuffer[i1] = defaultCellFlag;
            return true;
        }
        return false;
    }

    public static void clearCellFlag(int i1, int i2) {
        short s1;
        if (((s1 = isUnitSlot(i1) ? (short) 32 : getSpriteWidth(i1)) & 32) != 0) {
            byteBuffer[i1] &= ~(1 << i2);
            return;
        }
        byteBuffer[i1] = 0;
    }

    public static final boolean isCellEmpty(int i1) {
        if (byteBuffer[i1] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true while some move bit is still clear. Units have 4 moves, so their full mask is
     * 15; a card with 3 moves is full at 7.
     */
    public static boolean canAdvanceCell(int i1) {
        if (isCellEmpty(i1)) {
            return true;
        }
        short s1 = isUnitSlot(i1) ? (short) 4 : animIds[cardIndex[i1] + 1];
        if (byteBuffer[i1] < (1 << s1) - 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the internal index of a unit with no flags set. The preferred i2 wins if it
     * qualifies. Otherwise the 7 tileData entries are scanned from a random start, wrapping around
     * and skipping i1. Returns -1 if none qualifies. isCellEmpty already implies canAdvanceCell.
     */
    public static int findFreeUnitSlot(int i1, int i2, boolean z1) {
        short[] cardFlagsLocal = cardFlags;
        short[] animIdsLocal = animIds;
        short[] cardIndexLocal = cardIndex;
        int base = baseIndex;
        Panel[] panelsLocal = panels;
        if (i2 != -1 && i2 >= base && panelsLocal[i2 - base] != null && canAdvanceCell(i2) && isCellEmpty(i2)) {
            return i2;
        }
        int i3 = nextRandomHigh() % 7;
        int i4 = 7;
        while (--i4 >= 0) {
            int i5;
            if ((i5 = i3 + i4) >= 7) {
                i5 -= 7;
            }
            byte b1;
            if ((b1 = tileData[i5]) != i1 && panelsLocal[b1].isEnabled()) {
                int i6;
                if (canAdvanceCell(i6 = b1 + base) && isCellEmpty(i6)) {
                    return i6;
                }
            }
        }
        return -1;
    }

    public static int findNearestUnit(int i1, int i2, boolean z1) {
        int[] xsLocal = xs;
        int[] ysLocal = ys;
        short[] cardFlagsLocal = cardFlags;
        short[] animIdsLocal = animIds;
        short[] cardIndexLocal = cardIndex;
        int base = baseIndex;
        int bestDist = 2147483647;
        int bestIdx = -1;
        int i5 = i2 + base;
        int refX = xsLocal[i5];
        int refY = ysLocal[i5];
        for (int i8 = 0; i8 < base; i8++) {
            // A card counts only if it has flag bit 16, its mask at animIds offset +6 shares a bit
            // with i1, and it has a move left.
            if ((cardFlagsLocal[i8] & 16) != 0 && (i1 & animIdsLocal[cardIndexLocal[i8] + 6]) != 0 && canAdvanceCell(i8)) {
                int i9 = xsLocal[i8] - refX;
                int i10 = ysLocal[i8] - refY;
                int i11;
                // The >> 16 applies to the sum, turning the 16.16 Manhattan distance into whole
                // cells. Ties keep the lower index.
                if ((i11 = (i9 < 0 ? -i9 : i9) + (i10 < 0 ? -i10 : i10) >> 16) < bestDist) {
                    bestIdx = i8;
                    bestDist = i11;
                }
            }
        }
        if (bestIdx != -1) {
            return bestIdx;
        }
        return -1;
    }

    /**
     * Holds up to 10 effects, keyed by external index. An id already present is ignored, and when
     * all 10 slots are full the request is dropped. cellOccupied is indexed by internal index.
     */
    public static void addEffect(int i1, int i2) {
        for (int i3 = 0; i3 < 10; i3++) {
            if (actorIds[i3] == i1) {
                return;
            }
        }
        for (int i3 = 0; i3 < 10; i3++) {
            if (actorIds[i3] == -1) {
                actorIds[i3] = i1;
                actorObjs[i3] = Sprite2.create((short) i2);
                actorObjs[i3].init();
                actorObjs[i3].setFrame(0);
                short s1 = toInternalIndex(i1);
                cellOccupied[s1] = true;
                return;
            }
        }
    }

    private static void attachEffect(int i1, Sprite2 sprite) {
        for (int i2 = 0; i2 < 10; i2++) {
            if (actorIds[i2] == i1) {
                return;
            }
        }
        for (int i2 = 0; i2 < 10; i2++) {
            if (actorIds[i2] == -1) {
                actorIds[i2] = i1;
                actorObjs[i2] = sprite;
                actorObjs[i2].setFrame(0);
                short s1 = toInternalIndex(i1);
                cellOccupied[s1] = true;
                return;
            }
        }
    }

    /**
     * Clears every slot holding the id, not only the first.
     */
    public static void removeEffect(int i1) {
        for (int i2 = 0; i2 < 10; i2++) {
            if (actorIds[i2] == i1) {
                short s1 = toInternalIndex(i1);
                cellOccupied[s1] = false;
                actorIds[i2] = -1;
                actorObjs[i2] = null;
            }
        }
    }

    private static boolean spawnUnit(int i1) {
        // Slots outside 0..20 report success without spawning.
        if (i1 >= 0 && i1 < 21) {
            // At most 7 units are counted in pageCount. The cap is checked before anything else
            // changes.
            if (pageCount >= 7) {
                return false;
            }
            if (i1 == fadeTarget && levelIndex != attackSlot) {
                return true;
            }
            collectGarbage();
            // Slot 0 is reset and respawned in place. Any other slot that already has a panel
            // counts as success.
            if (panels[i1] != null) {
                if (i1 != 0) {
                    return true;
                }
                panels[0].reset();
            }
            byte k1;
            if ((k1 = allocSlot(i1)) == -1) {
                return false;
            }
            int pickIndex = 0;
            if (i1 != 0) {
                int now;
                lastTimeMs = now = (int) (System.currentTimeMillis() & 0x7fffffffL);
                int[] ld1 = levelScores;
                // Candidates are indices 1..span, so span = scriptStep - 2 must be positive here
                // or the modulo divides by zero. Slot 0 always takes entry 0.
                int span = scriptStep - 2;
                int i5 = 0;
                int i6 = 0;
                int tries = 100;
                // pick a random spawn point not used yet, giving up after a number of tries
                while (true) {
                    int i8 = 1;
                    int i9 = nextRandomHigh() % span + 1;
                    // scriptPos holds one bit per spawn point already used. After 100 tries, a
                    // used point is accepted anyway.
                    if ((scriptPos & 1 << i9) == 0) {
                        i8 = 0;
                    }
                    if (i8 == 0 || --tries <= 0) {
                        pickIndex = i9;
                        break;
                    }
                }
            }
            // A zero entry means there is no spawn point. The spawn then fails without touching
            // pageCount or scriptPos.
            if (levelScores[pickIndex] == 0) {
                return false;
            }
            int i3;
            // A spawn entry packs signed bytes: x in bits 0-7, y in bits 8-15 and kind in bits
            // 16-23. For example, 0x020A05 places the unit at cell (5, 10) with kind 2. Positions
            // are stored in 16.16 fixed point.
            int xPos = (byte) (i3 = levelScores[pickIndex]) << 16;
            int yPos = (byte) (i3 >> 8 & 0xFF) << 16;
            byte kindVal = (byte) (i3 >> 16 & 0xFF);
            int typeVal = i1 == 0 ? 64 : 65;
            int yCopy = yPos;
            int xCopy = xPos;
            int typeCopy = typeVal;
            int slotNo = i1;
            int slotIdx = baseIndex + slotNo;
            cardFlags[slotIdx] = (short) typeCopy;
            cardOrient[slotIdx] &= ~16;
            cameraY |= 2;
            xs[slotIdx] = xCopy;
            ys[slotIdx] = yCopy;
            colorTable3[slotIdx] = (short) slotIdx;
            Panel.frameCounters[slotNo] = 0;
            Panel.delays[slotNo] = -40;
            heights[slotIdx] = -1536;
            enemyXs[slotIdx] = 1793;
            cardWidths[slotIdx] = 257;
            short shortSlot = (short) slotIdx;
            if (panels[i1] == null) {
                panels[i1] = new Panel(i1, shortSlot, kindVal, k1);
            } else {
                panels[0].respawn(shortSlot, kindVal);
            }
            if (i1 == fadeTarget) {
                panels[i1].setState(21);
                panels[i1].setSubState(1);
            }
            pageCount++;
            scriptPos |= 1 << pickIndex;
            return true;
        }
        return true;
    }

    private static short getDefaultSpawn(int i1) {
        return (short) levelScores[0];
    }

    public static final short getPathId(int i1) {
        return lookupTable[i1];
    }

    private static Panel getRootUnit() {
        return panels[0];
    }

    public static final Panel getUnit(int i1) {
        return panels[i1];
    }

    public static final void setUnitState(int i1, int i2) {
        panels[i1].setState(i2);
    }

    public static final boolean isUnitActive(int i1) {
        return panels[i1].isActive();
    }

    public static final boolean isUnitDone(int i1) {
        return panels[i1].isDone();
    }

    public static final void setUnitStatus(int i1, int i2) {
        panels[i1].setStatus(i2);
    }

    public static final void activateUnit(int i1) {
        panels[i1].setSelected(true);
    }

    public static final boolean isUnitReady(int i1) {
        return panels[i1].isReady();
    }

    public static void resetUnits() {
        for (int i1 = 1; i1 < 7; i1++) {
            panels[tileData[i1]].setSelected(false);
        }
    }

    /**
     * Cards encode as index | (levelIndex + 1) << 12, so the top nibble is non-zero even on level
     * 0. For example, card 5 on level 0 gives 0x1005 = 4101. Units become their order counted from
     * baseIndex, and negative input maps to -1.
     */
    public static short toExternalIndex(int i1) {
        if (i1 < 0) {
            return -1;
        }
        if (i1 < baseIndex) {
            return (short) (i1 & 4095 | levelIndex + 1 << 12);
        }
        return (short) (i1 - baseIndex);
    }

    /**
     * This reverses toExternalIndex. A non-zero top nibble marks a card, whose low 12 bits are the
     * internal index. Any other value is a unit order, offset by baseIndex.
     */
    public static short toInternalIndex(int i1) {
        if (i1 == -1) {
            return -1;
        }
        if ((i1 & 61440) != 0) {
            return (short) (i1 & 4095);
        }
        return (short) (i1 + baseIndex);
    }

    public static final boolean isUnitAnimationDone(int i1) {
        return panels[i1].animation.isFinished();
    }

    public static final boolean isUnitSlot(int i1) {
        if (i1 >= baseIndex) {
            return true;
        }
        return false;
    }

    public static final byte toUnitOrder(int i1) {
        return (byte) (i1 - baseIndex);
    }

    public static byte getUnitDistanceCode(int i1, int i2) {
        int i3 = xs[i1];
        int i4 = ys[i1];
        int i5 = xs[i2];
        int i6 = ys[i2];
        if (i2 >= baseIndex) {
            return directionBetween(i3, i4, i5, i6);
        }
        int i7;
        // This aims at the card's centre. (w & 255) << 15 is w/2 in 16.16, and (field & 0xFF00) <<
        // 7 is h/2. A 4x2 card therefore moves the target by 2 and 1 cells.
        return directionBetween(i3, i4, i5 - (((i7 = cardWidths[i2] & 65535) & 255) << 15), i6 - ((i7 & 65280) << 7));
    }

    private static void resetQueue() {
        cooldownA = 0;
        if (panels != null && panels[0] != null) {
            panels[0].cancelOrders();
        }
    }

    public static void updateCursorBounds(int i1) {
        int i2 = xs[baseIndex] >> 16;
        int i3 = ys[baseIndex] >> 16;
        int i4 = xs[i1] >> 16;
        int i5 = ys[i1] >> 16;
        int i6;
        int i7;
        int i8;
        int i9;
        if (i2 == i4) {
            if (i3 < i5) {
                i6 = i3;
                i7 = i5;
            } else {
                i6 = i5;
                i7 = i3;
            }
            i8 = i2;
            i9 = i2;
        } else {
            if (i2 < i4) {
                i9 = i2;
                i8 = i4;
            } else {
                i9 = i4;
                i8 = i2;
            }
            i7 = i3;
            i6 = i3;
        }
        // This is the bounding box between the root unit and unit i1, with a 1-cell margin. When
        // the columns differ, only the root's row is used.
        comboLevel = (byte) (i9 - 1);
        cursorMinY = (byte) (i6 - 1);
        cursorCol = (byte) (i8 + 1);
        cursorMaxY = (byte) (i7 + 1);
    }

    private static void clearCommands() {
        defaultPage.clear();
        int length = menuItems.length;
        while (--length >= 0) {
            menuItems[length].clear();
        }
        setInputState(true, true);
    }

    private static void updateScrollTarget() {
        short dragIndex;
        if ((dragIndex = dragIndex2) != -1) {
            int farFromRight;
            int offset;
            // scroll towards the side with more room left on the map
            cursorIndex = (offset = (farFromRight = 104 < (mapColumns << 4) - entitySpriteX[dragIndex] ? 1 : 0) != 0 ? 46 : -46) << 16;
            int side;
            cursorY2 = (byte) (side = farFromRight != 0 ? 0 : 1);
        }
    }

    private static void queueCommand(int i1, int i2, byte b1) {
        saveState(i1, 0, b1, (byte) -1, false);
        if (i2 == 0) {
            i2 = cs[fontGlyphs[i1]];
        }
        pushState(i2, b1);
    }

    private static void queueTargetCommand(int i1, int i2, byte b1, int i3) {
        int i4;
        byte b2;
        int i5;
        if (i3 >= 0) {
            i4 = -1;
            b2 = -1;
            int i6 = 0;
            while (i6 < 8) {
                // A negative id marks a free column; clearQueue fills the rows with -1. When all 8
                // columns are taken nothing is stored, but the group's code can still be pushed.
                if (gridA[i3][i6] >= 0) {
                    i6++;
                    continue;
                }
                gridA[i3][i6] = (short) i1;
                short s1 = cs[fontGlyphs[i1]];
                gridB[i3][i6] = s1;
                gridC[i3][i6] = b1;
                if (b1 != -1) {
                    b2 = 0;
                }
                break;
            }
            i5 = codes[i3];
        } else {
            i4 = i1;
            b2 = b1;
            if (i2 == 0) {
                i2 = cs[fontGlyphs[i1]];
            }
            i5 = i2;
        }
        int lu1 = moveCount;
        while (--lu1 >= 0) {
            // A group already in the move list is not pushed twice. For i3 < 0 the saved high byte
            // is 0xFF, which never equals -1, so ungrouped commands always push.
            if (i3 == (lootTypes[lu1] >> 8 & 255)) {
                return;
            }
        }
        saveState(i4, i5, b2, (byte) i3, true);
        pushState(i5, b2);
    }

    /**
     * A non-negative i1 expands the group of move entry i1 from gridA, gridB and gridC. A negative
     * i1 restores the saved backup list.
     */
    private static void restoreState(int i1) {
        if (i1 >= 0) {
            backupDirection = (byte) hoverIndex;
            resetStack();
            gridDirty = true;
            byte b1 = (byte) (lootTypes[i1] >> 8 & 255);
            short s1;
            lastKey2 = s1 = codes[b1];
            moveCount = 0;
            for (int i2 = 0; i2 < 8; i2++) {
                if (gridA[b1][i2] >= 0) {
                    saveState(gridA[b1][i2], 0, gridC[b1][i2], (byte) -1, false);
                    pushState(gridB[b1][i2], gridC[b1][i2]);
                }
            }
        } else {
            gridDirty = false;
            resetStack();
            short lD1;
            lastKey2 = lD1 = backupTarget;
            moveCount = backupCount;
            for (int i2 = 0; i2 < backupCount; i2++) {
                lootIds[i2] = backupTargets[i2];
                lootTypes[i2] = backupFlags[i2];
                pushState(backupPositions[i2], (byte) lootTypes[i2]);
            }
            byte lE1 = backupDirection;
        }
        updateScrollTarget();
    }

    public static boolean issueCommand(int i1, int i2) {
        return issueCommandFull(i1, i2, (byte) 0, (byte) 0, (byte) 0);
    }

    private static boolean issueCommandFull(int cmd, int target, byte arg1, byte arg2, byte arg3) {
        resetQueue();
        Panel panel;
        // When the root unit is done, the command runs at once. Otherwise it is queued, but only
        // while input is enabled. The method always returns true.
        if ((panel = panels[0]).isDone()) {
            panel.setOrderState(0);
            if (target == -1 || cmd == -3) {
                panel.setCommandTarget(target, getCommandFlag(cmd));
            }
            if (target != -1 && isUnitSlot(target)) {
                int i3 = target;
                setUnitStatus((byte) (target - baseIndex), 2);
            }
            menuItems[0].setCommand((short) cmd, (short) target, arg1, arg2, arg3);
        } else if (inputEnabled) {
            byte b4;
            // The queue has three entries. Once it is full, each new command overwrites the last
            // slot instead of growing the queue.
            if (queueCount == 3) {
                b4 = 2;
            } else {
                b4 = queueCount++;
            }
            dialogIds[b4] = (short) cmd;
            angles[b4] = (short) target;
            byteBuffer3[b4] = arg1;
            gridFlagsA[b4] = arg2;
            gridFlagsB[b4] = arg3;
        }
        return true;
    }

    public static void cancelQueued(int i1) {
        resetQueue();
        if (i1 == -1) {
            return;
        }
        Panel panel;
        (panel = panels[0]).setOrderState(0);
        panel.setCommandTarget(-1, 0);
        if (queueCount > 0) {
            int a1;
            // A match at index 0 is the running command: it is stopped with status 0 and left in
            // place. Later matches are removed by shifting the tail down, and the freed angles
            // slot is set to -1. A negative result changes nothing.
            if ((a1 = findQueuedIndex(i1, angles, queueCount)) == 0) {
                panel.setStatus(0);
                return;
            }
            if (a1 > 0) {
                queueCount--;
                for (int i2 = a1; i2 < queueCount; i2++) {
                    dialogIds[i2] = dialogIds[i2 + 1];
                    angles[i2] = angles[i2 + 1];
                    byteBuffer3[i2] = byteBuffer3[i2 + 1];
                    gridFlagsA[i2] = gridFlagsA[i2 + 1];
                    gridFlagsB[i2] = gridFlagsB[i2 + 1];
                }
                angles[queueCount] = -1;
            }
        }
    }

    public static byte getCommandFlag(int i1) {
        // Negative commands never carry the flag. Bit 1024 or command 29 gives 1.
        if (i1 < 0) {
            return 0;
        }
        int i2 = 0;
        if (hasBits(i1, 1024)) {
            i2 = 1;
        } else if (i1 == 29) {
            i2 = 1;
        }
        return (byte) i2;
    }

    private static void clearQueue() {
        moveCount = 0;
        backupCount = 0;
        int i1 = 7;
        while (--i1 >= 0) {
            short[] ss = gridA[i1];
            byte[] bs1 = gridC[i1];
            int i2 = 8;
            while (--i2 >= 0) {
                ss[i2] = -1;
                bs1[i2] = -1;
            }
        }
    }

    private static void saveState(int id, int pos, byte dirA, byte dirB, boolean keepTail) {
        // The low byte holds dirA and the high byte holds dirB. The group is later read back from
        // the high byte.
        lootTypes[moveCount] = (short) (dirA & 255 | dirB << 8 & 65280);
        lootIds[moveCount] = (short) id;
        // keepTail mirrors the entry into the backup arrays that restoreState(-1) replays.
        if (keepTail) {
            backupFlags[moveCount] = lootTypes[moveCount];
            backupTargets[moveCount] = lootIds[moveCount];
            backupPositions[moveCount] = (short) pos;
            backupCount = (byte) (moveCount + 1);
        }
        moveCount++;
    }

    private static void initQueue() {
        queueCount = 0;
        cancelEnabled = true;
        inputEnabled = true;
        int i1 = 3;
        // -1 in dialogIds and angles marks an empty queue slot; cancelQueued matches entries on
        // angles.
        while (--i1 >= 0) {
            dialogIds[i1] = -1;
            angles[i1] = -1;
            byte[] lm1 = byteBuffer3;
            byte[] ln1 = gridFlagsA;
            gridFlagsB[i1] = 0;
            ln1[i1] = 0;
            lm1[i1] = 0;
        }
    }

    public static final void setInputState(boolean lq1, boolean lr1) {
        inputEnabled = lq1;
        cancelEnabled = lr1;
    }

    private static void setInputEnabled2(boolean lq1) {
        inputEnabled = lq1;
    }

    public static final boolean isInputEnabled() {
        return inputEnabled;
    }

    public static final boolean isCancelEnabled() {
        return cancelEnabled;
    }

    private static void resetScene(boolean z1) {
        // Passing false leaves the current state before the HUD bars are zeroed.
        if (!z1) {
            leaveState(false);
        }
        barX2 = 0;
        barY2 = 0;
        barW = 0;
        barH = 0;
        hudY2 = 0;
        currentScore = 0;
        setLayoutParams(3476, 22);
    }
}
