package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field shown is static, so all instances share one game state.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // ------------------------------------------------------------------
    // game loop control
    // ------------------------------------------------------------------
    public static int frameCounter = 0;
    public static Graphics graphics;

    // ------------------------------------------------------------------
    // state flags
    // ------------------------------------------------------------------
    private static int cursorY;
    private static boolean dirty;
    public static byte[] buffer2;
    private static byte[] scratchBytes;
    private static byte mapWidth;

    public static byte soundVolume;
    public static byte cellFlag;
    public static short cursorX2;
    public static byte mode;
    public static boolean stateFlag = false;

    // ------------------------------------------------------------------
    // palette data
    // ------------------------------------------------------------------
    /** palette layout per card deck */
    private static byte[][] cardDecks;
    /** stats per card: [0] primary, [1] secondary */
    private static short[][] cardStats;

    /** boardSettings – default palette layout */
    private static byte[] boardSettings = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
    private static int[] activeSlots;

    // ------------------------------------------------------------------
    // score / move system
    // ------------------------------------------------------------------
    private static short[] cardIds = new short[]{6, 5, 7, 4, 443, 444, 445, 446,
        447, 448, 449, 450, 451, 452, 453, 454,
        455, 456, 457, 458, 459};
    /**
     * Holds 9 score entries per cardIds index, one per star level.
     */
    private static byte[] cardTable;
    private static short[] bonusIds = new short[]{448, 449, 450, 451};
    /**
     * Indexed by star level 0..8.
     */
    private static boolean[] bonusFlags = new boolean[]{true, false, true, true, true, true, true,
        true, true, true, false, false, true, true, true,
        true, true, true, true, false, false, false, true,
        true, true, true, true, true, false, false, false,
        false, false, true, true, true};
    private static byte[][] offsetTable2 = new byte[][]{{0, -3, 3, 0}, {-3, 0, 0, 3}, {0, 3, 0, -3}, {3, 0, -3, 0}};
    private static byte[][] weightTable = new byte[][]{{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
    /**
     * Indexed [active slot][band][dirY2].
     */
    private static byte[][][] scoreTable = new byte[][][]{{{1, 0, 0}, {2, 1, 0}, {3, 2, 1}},
        {{0, 1, 0}, {1, 2, 1}, {2, 3, 2}},
        {{0, 0, 1}, {0, 1, 2}, {1, 2, 3}}};
    /**
     * Row dirY2 gives one change per slot total.
     */
    private static byte[][] shiftTable = new byte[][]{{1, 0, -1}, {0, 1, 0}, {-1, 0, 1}};
    /** iconIds3 – icon ids by rating */
    private static short[] iconIds3 = new short[]{380, 381, 382, 383, 384, 385, 386, 387, 388};

    /** thresholdsA / thresholdsB – score thresholds for rating */
    private static int[] thresholdsA = new int[]{-100, -50, 0, 50, 120};
    /**
     * Both tables must stay ascending. Because thresholdsB starts at 0, any positive secondary is
     * worth at least 6 stars.
     */
    private static int[] thresholdsB = new int[]{0, 50, 120};

    /** historyKeys / historyTimes / historyValues – move history ring */
    private static int[] historyKeys;
    private static int[] historyTimes;
    /**
     * Holds 5 entries of 10 kinds each, newest first. applyMove replaces the entry with the
     * smallest historyTimes stamp.
     */
    private static int[][] historyValues;

    /**
     * Sprite kinds shown by endTurn for each 5-point score band.
     */
    private static int[] positiveIds = new int[]{4, 5, 6};
    private static int[] negativeIds = new int[]{7, 8, 9};

    /** current move being evaluated */
    private static int currentId;
    private static int currentKind;
    private static int currentLevel4;
    private static boolean bonusActive;

    private static int pendingScore;

    private static int dirX;
    private static int dirY;
    private static int dirX2;
    private static int dirY2;

    // ------------------------------------------------------------------
    // display / frame system
    // ------------------------------------------------------------------
    /** palette slot offsets per slot index */
    private static int[] frameOffsets = new int[]{3650, 4858, 6066, 7274, 8482, 9690, 10898};
    /**
     * -1 marks a free slot. 0 is the board, and other kinds index cardDecks from 1.
     */
    private static byte[] slotKinds;
    private static short[] slotData;
    private static short[] slotPair = {0, 0};

    public static Sprite2[] entries;

    // ------------------------------------------------------------------
    // color / palette system
    // ------------------------------------------------------------------
    private static int[] colorPalette;

    /** spriteSeeds – resource id per sprite kind */
    private static final short[] spriteSeeds = new short[]{-17016, -8441, 14277, -24285, 23204, 13643,
        -3269, 29825, -19555, -8281, -31063, -20770, 9195,
        -1343, -15752, 18517, 14221, 13638, -5914, 32354};
    /** spriteIds – owner of each active sprite, -1 when free */
    private static short[] spriteIds;
    /** animators – actual Sprite2 instances */
    private static Sprite2[] animators;
    private static byte[] animKinds;

    private static short[] spriteOffsetX;

    private static short[] animTimers;
    private static Sprite[] spriteImages;

    // ------------------------------------------------------------------
    // sprite tiles
    // ------------------------------------------------------------------
    private static short[] shadowIds = new short[]{3646, 3647, 3648, 3649};
    private static short[][] animTable;
    public static short[] colorTableA = {3650, 3894, 4129, 4167, 4227, 4566, 4494, 4495, 4561, 3646, 4053};
    /**
     * Paired by index with animTable positions 1..11.
     */
    public static short[] colorTableB = {122, 51, 19, 30, 89, 73, 1, 66, 5, 1, 19};
    public static int baseIndex;

    private static short[] cardFlags;
    private static short[] cardOrient;

    public static int[] xs;
    public static int[] ys;

    public static short[] widths;

    public static short[] heights;

    private static short[] cardWidths;
    private static short[] cardIndex;
    private static short[] colorTable3;
    private static short[] animIds;
    public static short[] cs;
    public static short[] fontGlyphs;

    // ------------------------------------------------------------------
    // misc
    // ------------------------------------------------------------------

    public static Panel[] panels;

    public static byte comboLevel;
    public static byte subLevel;
    public static short[] idTable;
    public static short[][] layoutParams = {{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};

    // tick used to age the move history
    private static int tick;

    // ======================================================================
    //  applyMove
    // ======================================================================
    /**
     * Scores a move of the given kind on card newId and stores the result in
     * pendingScore. Returns false when the move history changed the score.
     */
    public static boolean applyMove(int newId, int newKind) {
        // Id 0 is skipped and leaves pendingScore and all move state untouched.
        if (newId == 0) {
            return true;
        }
        currentId = newId;
        currentKind = newKind;
        // dirX and dirY index the 4-wide offsetTable2, so they must be 0..3. dirX2 and dirY2 index
        // 3-wide tables, so they must be 0..2.
        dirX = getItemBits(0, 2);
        dirY = getItemBits(currentId, 2);
        dirX2 = getItemBits(0, 3);
        dirY2 = getItemBits(currentId, 3);
        if ((currentLevel4 = countStars(0, currentId)) == 0) {
            setPrimaryStat(currentId, 0);
            clearSecondaryStat(currentId, 0);
        }
        int kindIndex = -1;
        for (int k = cardIds.length - 1; k >= 0; k--) {
            if (cardIds[k] == currentKind) {
                kindIndex = k;
                break;
            }
        }
        // cardTable holds 9 entries per kind, one per star level 0..8. A byte cannot hold -1000,
        // so this sentinel only ever means the kind is not in cardIds. In that case pendingScore
        // is left at -1000.
        int j = kindIndex == -1 ? -1000 : cardTable[kindIndex * 9 + currentLevel4];
        pendingScore = j;
        if (j == -1000) {
            return true;
        }
        // bonusActive changes only for bonus kinds; otherwise it keeps its value until endTurn
        // clears it.
        for (j = 0; j < bonusIds.length; j++) {
            if (newKind == bonusIds[j]) {
                bonusActive = bonusFlags[currentLevel4];
            }
        }
        pendingScore += offsetTable2[dirY][dirX];
        pendingScore += weightTable[dirX2][dirY2];

        final int[] levels = new int[]{0, 1, 2};
        // Each active slot value is cut into three bands, with divFixed and mulFixed working in
        // 16.16. The step is 100/3, so 0..33 gives level 0, 34..66 level 1, and 67 and up level 2
        // (50 -> 1). activeSlots may have at most 3 entries, one per scoreTable row.
        for (j = 0; j < activeSlots.length; j++) {
            final int value = activeSlots[j] << 16;
            final int step = divFixed(100 << 16, levels.length << 16);
            int level = 0;
            for (int k = 0; k < levels.length; k++) {
                if (value > mulFixed(k << 16, step)) {
                    level = k;
                }
            }
            pendingScore += scoreTable[j][level][dirY2];
        }

        int score = pendingScore;
        int slot = -1;
        for (int k = historyKeys.length - 1; k >= 0; k--) {
            if (historyKeys[k] == currentId) {
                slot = k;
                break;
            }
        }
        if (slot != -1) {
            historyTimes[slot] = tick;
            int[] history = historyValues[slot];
            // Shifts the ten-entry history right so index 0 holds the newest kind and the oldest
            // drops off.
            for (int k = 9; k > 0; k--) {
                history[k] = history[k - 1];
            }
            history[0] = currentKind;
            boolean repeated = true;
            boolean frequent = false;
            // Repeated means the two previous moves on this card had the same kind, making three
            // in a row.
            for (int k = 1; k < 3; k++) {
                if (history[k] != currentKind) {
                    repeated = false;
                    break;
                }
            }
            if (!repeated) {
                // count starts at 1 for the new entry. Six of the last ten moves having this kind
                // counts as frequent.
                int count = 1;
                for (int k = 1; k < 10; k++) {
                    if (history[k] == currentKind && ++count >= 6) {
                        frequent = true;
                        break;
                    }
                }
            }
            // repeating the same move is penalised
            if (repeated || frequent) {
                // A positive score flips sign (7 -> -7) and a non-positive one doubles (-3 -> -6).
                // A score of 0 stays 0 and so does not count as a change.
                if (score > 0) {
                    score = -score;
                } else {
                    score <<= 1;
                }
            }
        } else {
            // replace the oldest history entry
            int oldest = tick;
            for (int k = 0; k < 5; k++) {
                if (historyTimes[k] < oldest) {
                    slot = k;
                    oldest = historyTimes[k];
                }
            }
            historyTimes[slot] = tick;
            historyKeys[slot] = currentId;
            historyValues[slot][0] = currentKind;
            for (int k = 1; k < 10; k++) {
                historyValues[slot][k] = 0;
            }
        }
        boolean changed = score != pendingScore;
        pendingScore = score;
        if (!changed) {
            return true;
        }
        return false;
    }

    // ======================================================================
    //  endTurn
    // ======================================================================
    /**
     * Apply the pending score to the current move, update slot totals, and
     * reset move state.
     */
    public static void endTurn() {
        int r = -1;
        int i = 0;
        // Picks a feedback sprite kind in bands of 5 points: 1..5 -> positiveIds[0], 6..10 -> [1],
        // above 10 -> [2]. Negative scores mirror this with negativeIds, and a score of 0 shows
        // nothing.
        if (pendingScore > 0) {
            for (int j = 0; j < positiveIds.length;) {
                if (pendingScore <= i) {
                    break;
                }
                i += 5;
                r = positiveIds[j];
                j++;
            }
        } else if (pendingScore < 0) {
            for (int j = 0; j < negativeIds.length;) {
                if (pendingScore >= i) {
                    break;
                }
                i -= 5;
                r = negativeIds[j];
                j++;
            }
        }
        // For a bonus kind, the score goes to the secondary stat instead of the primary.
        if (bonusActive) {
            adjustStats(currentId, 0, pendingScore);
        } else {
            adjustStats(currentId, pendingScore, 0);
        }
        int index;
        // The shiftTable row for dirY2 moves each of the three slot totals by -1, 0 or +1.
        for (int k = 0; k < shiftTable[dirY2].length;) {
            index = k++;
            addSlotTotal(index, shiftTable[dirY2][index]);
        }
        // Compares with the star count taken in applyMove. Six or more stars only happens with a
        // positive secondary, and then sprite kind 13 replaces the score sprite.
        if ((index = countStars(0, currentId)) != currentLevel4) {
            updateStat(2, currentId, index, -1, -1);
            if (index >= 6) {
                r = 13;
            }
        }
        if (r != -1) {
            addSprite(currentId, r, -1);
        }
        // Clears the move so the next applyMove starts fresh.
        currentKind = 0;
        pendingScore = 0;
        bonusActive = false;
        currentId = 0;
        currentLevel4 = 0;
    }

    // ======================================================================
    //  countStars
    // ======================================================================
    public static int countStars(final int group, final int id) {
        int stars = 0;
        if (group == 0) {
            final short primary = cardStats[0][id];
            final short secondary = cardStats[1][id];
            int[] thresholds = thresholdsA;
            short value = primary;
            if (secondary > 0) {
                stars = 5;
                thresholds = thresholdsB;
                value = secondary;
            }
            for (int k = 0; k < thresholds.length; k++) {
                if (value >= thresholds[k]) {
                    stars++;
                }
            }
        }
        return stars;
    }

    // ======================================================================
    //  pickIcon
    // ======================================================================
    private static short pickIcon(final int group, final int id, final boolean useD) {
        short value;
        if ((value = cardStats[0][id]) == -101 && !useD) {
            return iconIds3[0];
        }
        int icon = 0;
        int offset = 0;
        int[] thresholds = thresholdsA;
        if (useD) {
            if ((value = cardStats[1][id]) <= 0) {
                return iconIds3[0];
            }
            offset = 5;
            thresholds = thresholdsB;
        }
        for (int j = 0; j < thresholds.length; j++) {
            if (value >= thresholds[j]) {
                icon = offset + j + 1;
            }
        }
        return iconIds3[icon];
    }

    // ======================================================================
    //  pickFrame
    // ======================================================================
    private static short pickFrame(final int group, final int id, final boolean useD) {
        // 380 equals iconIds3[0], so keep the two in step.
        if (countStars(0, id) == 0) {
            return 380;
        }
        int level = 0;
        int j;
        if (useD) {
            short value;
            if ((value = cardStats[1][id]) <= 0) {
                j = 0;
            } else {
                // A positive secondary gives index 7 for 0..49 and 8 for 50 and up. The 9 that 120
                // would give is capped by the table length.
                for (int k = 0; k < 3; k++) {
                    if (value >= thresholdsB[k]) {
                        level = k + 7;
                    }
                }
                j = Math.min(level, iconIds3.length - 1);
            }
        } else {
            short value = cardStats[0][id];
            // Finds the threshold equal to 0 (index 2 with the current table); zeroIndex stays 0
            // if there is none.
            int zeroIndex = 0;
            for (int k = 0; k < 5; k++) {
                if (thresholdsA[k] == 0) {
                    zeroIndex = k;
                }
            }
            // The comparison is strictly above each threshold: 0 -> index 0, 1..50 -> 4, 51 and up
            // -> 5, with the 6 for above 120 capped. Every negative primary uses index 1.
            if (value >= 0) {
                for (int k = zeroIndex; k < 5; k++) {
                    if (value > thresholdsA[k]) {
                        level = 4 + (k - zeroIndex);
                    }
                }
                j = Math.min(level, 5);
            } else {
                j = 1;
            }
        }
        return iconIds3[j];
    }

    // ======================================================================
    //  computeRatio
    // ======================================================================
    /** Progress towards the next threshold as a 16.16 fixed-point value. */
    private static int computeRatio(final int group, final int id, final boolean useD) {
        short value;
        if ((value = cardStats[0][id]) == -101 && !useD) {
            return 0;
        }
        int current = 0;
        int low = 0;
        int high = 0;
        if (useD) {
            if (cardStats[1][id] <= 0) {
                return 0;
            }
            // A positive secondary means 6..8 stars. 8 is full, while 6 and 7 select the
            // thresholdsB band 0..50 or 50..120. For example, 80 gives 7 stars and
            // easeValue(30<<16, 70<<16).
            int level = countStars(0, id);
            current = cardStats[1][id] << 16;
            if (level == 8) {
                return 100 << 16;
            }
            level -= 6;
            low = thresholdsB[level] << 16;
            high = thresholdsB[level + 1] << 16;
        } else if (value >= 0) {
            // Above 120 is full. Otherwise the band is the last non-negative threshold below the
            // value: 1..50 uses 0..50 and 51..120 uses 50..120. A primary of exactly 0 finds no
            // band and returns 0 below.
            if (value > thresholdsA[4]) {
                return 100 << 16;
            }
            current = value << 16;
            for (int k = 0; k < 4; k++) {
                if (thresholdsA[k] >= 0 && value > thresholdsA[k]) {
                    low = thresholdsA[k] << 16;
                    high = thresholdsA[k + 1] << 16;
                }
            }
        } else {
            // Negative progress runs away from zero. Below -50 is full, and -50..-1 measures
            // |value| against 0..50, so -20 -> easeValue(20<<16, 50<<16).
            if (value < thresholdsA[1]) {
                return 100 << 16;
            }
            for (int k = 2; k < 4 && value <= thresholdsA[k] && thresholdsA[k] <= 0; k++) {
                if (value < thresholdsA[k]) {
                    current = Math.abs(value) << 16;
                    low = Math.abs(thresholdsA[k]) << 16;
                    high = Math.abs(thresholdsA[k - 1]) << 16;
                }
            }
        }
        // Guards against a zero span, so easeValue never gets an empty range.
        if (high - low == 0) {
            return 0;
        }
        return easeValue(current - low, high - low);
    }

    // ======================================================================
    //  adjustStats
    // ======================================================================
    /**
     * Add deltaA to cardStats[0][id] and deltaB to cardStats[1][id],
     * clamped to ranges [-100,150] and [-1,150] respectively.
     * If the card has 0 stars, resets both stat channels first.
     */
    private static void adjustStats(final int id, final int deltaA, final int deltaB) {
        // Zero stars resets both stats before the deltas, so a -101 primary plus 10 becomes 10.
        if (countStars(0, id) == 0) {
            setPrimaryStat(id, 0);
            clearSecondaryStat(id, 0);
        }
        cardStats[0][id] = (short) clampValue(cardStats[0][id] + deltaA, -100, 150);
        cardStats[1][id] = (short) clampValue(cardStats[1][id] + deltaB, -1, 150);
    }

    // ======================================================================
    //  setPrimaryStat
    // ======================================================================
    private static void setPrimaryStat(final int id, final int val) {
        cardStats[0][id] = (short) clampValue(val, -100, 150);
    }

    // ======================================================================
    //  clearSecondaryStat
    // ======================================================================
    private static void clearSecondaryStat(final int id, final int val) {
        // val is ignored; the secondary stat is always set to 0.
        cardStats[1][id] = 0;
    }

    // ======================================================================
    //  allocSlot
    // ======================================================================
    /** Assign a type to slot 0 (type 0) or the next free slot (max 7). Returns slot index or -1. */
    public static byte allocSlot(final int type) {
        // Slot 0 is reserved for type 0 and is overwritten without a check. Other types take the
        // first free (-1) slot among 1..6.
        if (type == 0) {
            slotKinds[0] = (byte) type;
            return 0;
        }
        for (int i = 1; i < 7;) {
            if (slotKinds[i] == -1) {
                slotKinds[i] = (byte) type;
                return (byte) i;
            }
            i++;
        }
        return -1;
    }

    // ======================================================================
    //  loadSlot
    // ======================================================================
    /**
     * Builds and applies the palette of the given slot, then replaces the
     * slot's layout bonuses.
     */
    public static void loadSlot(final int palslot) {
        if (slotKinds[palslot] == -1) {
            return;
        }
        byte[] indices;
        // Kind 0 uses boardSettings, and kind n uses cardDecks[n - 1].
        if (slotKinds[palslot] == 0) {
            indices = boardSettings;
        } else {
            indices = cardDecks[slotKinds[palslot] - 1];
        }
        int[] palette = buildPalette(indices, false);
        applyPalette(frameOffsets[palslot], palette);
        // Removing the slot's bonuses before adding the same entries again keeps repeated loads
        // from counting them twice.
        removeCardTiles(palslot);
        // Layout positions 1..11 of the animTable row pair with colorTableB by index.
        for (int j = 0; j < 11;) {
            if (animTable[palslot][j + 1] != -1) {
                addCardBonus(animTable[palslot][j + 1], colorTableB[j]);
            }
            j++;
        }
    }

    // ======================================================================
    //  freeSlot
    // ======================================================================
    public static void freeSlot(final byte slot) {
        slotKinds[slot] = -1;
        removeCardTiles(slot);
    }

    // ======================================================================
    //  getSlotPair
    // ======================================================================
    public static short[] getSlotPair(final int slot) {
        // slotData holds 3 shorts per slot: a packed word, then the pair.
        final int base = slot * 3;
        // The returned array is shared and overwritten by the next call, so copy it to keep both
        // values.
        slotPair[0] = slotData[base + 1];
        slotPair[1] = slotData[base + 2];
        return slotPair;
    }

    // ======================================================================
    //  hasSlotFlag
    // ======================================================================
    public static boolean hasSlotFlag(final int slot, final int flag) {
        // Bits 2..5 of the packed word hold four flags, numbered 0..3. For example, word 0x8345
        // sets flag 0 only, and has type 1, group 1 and value 131.
        if ((((slotData[slot * 3] & 0x3c) >> 2) >> flag & 1) > 0) {
            return true;
        }
        return false;
    }

    // ======================================================================
    //  getSlotType
    // ======================================================================
    public static int getSlotType(final int slot) {
        return slotData[slot * 3] & 3;
    }

    // ======================================================================
    //  getSlotValue
    // ======================================================================
    public static int getSlotValue(final int slot) {
        // Masking after the shift drops the sign bits a negative short brings in, so the value is
        // always 0..255.
        return slotData[slot * 3] >> 8 & 0xff;
    }

    // ======================================================================
    //  getSlotGroup
    // ======================================================================
    public static int getSlotGroup(final int slot) {
        return (slotData[slot * 3] & 0xc0) >> 6;
    }

    // ======================================================================
    //  buildPalette
    // ======================================================================
    private static int[] buildPalette(final byte[] indices, final boolean flag) {
        if (indices == null) {
            return null;
        }
        // One key colour plus 10 groups of 4 colours makes 41 entries, and flag adds one more at
        // the end. indices needs at least 10 entries, each below colorPalette.length / 4.
        int i = 41;
        if (flag) {
            i++;
        }
        final int palette[] = new int[i];
        // Entry 0 is always 0xFF00FF.
        palette[0] = 16711935;
        i = palette.length;
        if (flag) {
            i--;
        }
        for (int j = 1, k = 0; j < i;) {
            // Each index selects 4 consecutive colours, so index 5 reads colorPalette[20..23].
            final int l = indices[k] << 2;
            for (int j1 = 0; j1 < 4;) {
                palette[j + j1] = colorPalette[l + j1];
                j1++;
            }
            j += 4;
            k++;
        }
        if (flag) {
            // The extra last entry is 0x404049.
            palette[palette.length - 1] = 4210761;
        }
        return palette;
    }

    // ======================================================================
    //  resetSprites
    // ======================================================================
    private static void resetSprites() {
        if (animators != null) {
            int i = 0;
            while (i < animators.length) {
                animators[i] = null;
                i++;
            }
            animators = null;
            spriteIds = null;
            animKinds = null;
            spriteOffsetX = null;
            animTimers = null;

            i = 0;
            while (i < spriteImages.length) {
                spriteImages[i] = null;
                i++;
            }
            spriteImages = null;
        }
        // There are 25 slots. A spriteIds entry of -1 marks a free slot and an animKinds entry of
        // -1 marks no kind. Offsets and timers start at 0.
        animators = new Sprite2[25];
        spriteIds = new short[25];
        for (int i = spriteIds.length - 1; i >= 0; i--) {
            spriteIds[i] = -1;
        }
        animKinds = new byte[25];
        fillBytes(animKinds, -1);
        spriteOffsetX = new short[25];
        animTimers = new short[25];
        spriteImages = new Sprite[25];
    }

    // ======================================================================
    //  addSprite
    // ======================================================================
    public static void addSprite(final int id, final int kind, final int variant) {
        // Free slots are always at the end because removeSprite shifts the rest down, so every
        // slot before the first free one is in use. When all 25 are taken, the sprite is silently
        // dropped.
        final short ids[] = spriteIds;
        final byte kinds[] = animKinds;
        for (int j1 = 0; j1 < 25;) {
            if (ids[j1] == -1) {
                // Kinds other than 16 are added once per owner and kind; kind 16 may repeat for
                // the same owner.
                if (kind != 16) {
                    int i = 0;
                    do {
                        if (i >= j1) {
                            break;
                        }
                        if (ids[i] == id && kinds[i] == kind) {
                            return;
                        }
                        i++;
                    } while (true);
                    // kind indexes spriteSeeds, so it must be below 20.
                    animators[j1] = Sprite2.create(spriteSeeds[kind]);
                } else {
                    // Random horizontal offset, -6..5 when nextRandomHigh is non-negative. Kind 16
                    // keeps animators null and uses its own image.
                    spriteOffsetX[j1] = (short) (nextRandomHigh() % 12 - 6);
                    animTimers[j1] = 0;
                    spriteImages[j1] = Renderer.createSprite(133, variant);
                }
                ids[j1] = (short) id;
                kinds[j1] = (byte) kind;
                return;
            }
            j1++;
        }
    }

    // ======================================================================
    //  removeSprite
    // ======================================================================
    /** Removes sprites of the given kind owned by id (-1000 for any owner). */
    public static void removeSprite(final int id, final int kind) {
        for (int i = 0; i < 25; i++) {
            if (animKinds[i] == kind && (spriteIds[i] == id || id == -1000)) {
                spriteIds[i] = -1;
                animators[i] = null;
                animKinds[i] = -1;
                spriteOffsetX[i] = -1;
                animTimers[i] = -1;
                spriteImages[i] = null;
                // Later entries shift down so occupied slots stay contiguous from 0.
                for (int j = i; j < 24; j++) {
                    spriteIds[j] = spriteIds[j + 1];
                    animators[j] = animators[j + 1];
                    animKinds[j] = animKinds[j + 1];
                    spriteOffsetX[j] = spriteOffsetX[j + 1];
                    animTimers[j] = animTimers[j + 1];
                    spriteImages[j] = spriteImages[j + 1];
                }
                // The last slot is cleared after the shift. Timers and offsets become -1 here, not
                // the 0 that resetSprites uses.
                spriteIds[24] = -1;
                animators[24] = null;
                spriteImages[24] = null;
                animKinds[24] = -1;
                spriteOffsetX[24] = -1;
                animTimers[24] = -1;
                // Re-check index i, which now holds the entry that moved into it.
                i--;
            }
        }
    }

    // ======================================================================
    //  paintSprites
    // ======================================================================
    public static void paintSprites(final int i, final int x, final int y) {
        for (int j = 0; j < 25;) {
            if (spriteIds[j] == i) {
                switch (animKinds[j]) {
                    case 2:
                        if (animators[j] != null) {
                            // Kind 2 is raised 10 px while the owner's panel is visible. panels is
                            // only consulted for owners below 21.
                            if (i < 21 && panels[i] != null && panels[i].isVisible()) {
                                animators[j].setPosition(x, y - 10);
                                break;
                            }
                            animators[j].setPosition(x, y);
                        }
                        break;
                    case 16: {
                        // The offset comes from interpolate over animTimers, which this method
                        // does not advance. Other kinds are only positioned here.
                        int offsetY = 10 - interpolate(2, 0, 20, animTimers[j], 1100);
                        Renderer.drawSprite(x + spriteOffsetX[j], y + offsetY, spriteImages[j], 0, 33);
                        break;
                    }
                    default:
                        if (animators[j] != null) {
                            animators[j].setPosition(x, y);
                        }
                        break;
                }
            }
            j++;
        }
    }

    // ======================================================================
    //  loadCardLayout
    // ======================================================================
    public static void loadCardLayout(final int slot) {
        if (slotKinds[slot] == -1) {
            return;
        }
        final byte group = getItemBits(slotKinds[slot], 4);
        final byte index = getItemBits(slotKinds[slot], 0);
        final byte kind = slotKinds[slot];
        // Entries 1..9 come from stageCoords via layout[0..8], and entry 10 is a shadow id chosen
        // by layout[9] (0..3). -1 marks an unused position, and each row needs 12 entries.
        animTable[slot][0] = 1;
        final int layout[] = menuFlags2[group][index];

        for (int j = 0; j < 9;) {
            if (layout[j] != -1) {
                animTable[slot][j + 1] = stageCoords[slot][j][layout[j]];
            } else {
                animTable[slot][j + 1] = -1;
            }
            j++;
        }

        if (layout[9] != -1) {
            animTable[slot][10] = shadowIds[layout[9]];
        } else {
            animTable[slot][10] = -1;
        }
        // A 0 from getItemBits(kind, 5) means entry 11 is left unused.
        final int i = getItemBits(kind, 5) - 1;
        if (i != -1) {
            animTable[slot][11] = menuCoords[slot][index][i];
            return;
        } else {
            animTable[slot][11] = -1;
            return;
        }
    }

    // ======================================================================
    //  getCardLayout
    // ======================================================================
    public static short[] getCardLayout(final int slot) {
        // Returns the live row, not a copy. Changes go straight into animTable and are what
        // removeCardTiles later reads.
        return animTable[slot];
    }

    // ======================================================================
    //  removeCardTiles
    // ======================================================================
    private static void removeCardTiles(final int slot) {
        // This reads the same row and colorTableB pairing as loadSlot, so it has to run before the
        // row is rebuilt for the removal to match the earlier additions.
        for (int i = 0; i < 11;) {
            if (animTable[slot][i + 1] != -1) {
                removeCardBonus(animTable[slot][i + 1], colorTableB[i]);
            }
            i++;
        }
    }

    // ======================================================================
    //  compactTable
    // ======================================================================
    /** Moves non-negative entries forward into free (negative) places. */
    private static void compactTable() {
        final short table[] = colorTable3;
        final int length = table.length;
        // Keeps the order of the remaining entries, so {5,-1,-1,7,8} becomes {5,7,8,-1,-1}.
        for (int i = 0; i < length; i++) {
            if (table[i] < 0) {
                for (int j = i + 1; j < length; j++) {
                    if (table[j] >= 0) {
                        table[i] = table[j];
                        table[j] = -1;
                        break;
                    }
                }
            }
        }
    }

    // ======================================================================
    //  removeFromTable
    // ======================================================================
    public static void removeFromTable(final int i) {
        final short table[] = colorTable3;

        // Every copy of i is cleared, then the gaps are closed.
        for (int j = table.length; --j >= 0;) {
            if (table[j] == i) {
                table[j] = -1;
            }
        }

        compactTable();
    }

    // ======================================================================
    //  hasBits
    // ======================================================================
    public static boolean hasBits(final int i, final int j) {
        // True when any bit of mask j is set in the word after the one fontGlyphs[i] points at.
        if ((j & cs[fontGlyphs[i] + 1]) != 0) {
            return true;
        }
        return false;
    }

    // ======================================================================
    //  getSpriteWidth
    // ======================================================================
    private static short getSpriteWidth(final int i) {
        // animIds records start at cardIndex[i]. Offset 1 is the exit count, and exits start at
        // offset 11.
        return animIds[cardIndex[i] + 5];
    }

    // ======================================================================
    //  getSpriteHeight
    // ======================================================================
    public static final short getSpriteHeight(final int i, final int variant) {
        // variant is not read.
        return animIds[cardIndex[i] + 10];
    }

    // ======================================================================
    //  setHighlight
    // ======================================================================
    public static void setHighlight(final int i, final boolean flag) {
        // Only bit 0 of cardFlags changes; the other bits are kept.
        if (flag) {
            cardFlags[i] |= 1;
            return;
        }
        cardFlags[i] &= ~1;
    }

    // ======================================================================
    //  computeMove
    // ======================================================================
    /**
     * Computes the neighbouring cell of object slot when leaving in direction dir.
     * Writes out[0] = x, out[1] = y and out[2] = the direction of arrival.
     * Returns false when the object has no exit for dir.
     */
    public static boolean computeMove(final int slot, final int dir, final byte[] out, final int sub) {
        int zDelta = 0;
        int xDelta = 0;
        byte direction;
        if (slot < baseIndex) {
            final short base = cardIndex[slot];
            if (dir >= animIds[base + 1]) {
                return false;
            }
            final short exit = animIds[base + 11 + dir];
            // cardWidths packs width in the low byte and depth in the high byte, so 0x0604 gives
            // halfWidth 2 and halfDepth 3.
            final int size = cardWidths[slot] & 0xffff;
            final int halfWidth = (size & 0xff) >> 1;
            final int halfDepth = (size & 0xff00) >> 9;
            // Exit offsets are two signed bytes, and orientation bit 3 swaps which byte is x and
            // which is z.
            if ((cardOrient[slot] & 8) != 0) {
                xDelta = (byte) (exit >> 8 & 0xff);
                zDelta = (byte) exit;
            } else {
                xDelta = (byte) exit;
                zDelta = (byte) (exit >> 8 & 0xff);
            }
            // For a shape wider than deep, the z offset decides first; otherwise the x offset
            // does. For example, halfWidth 3, halfDepth 1 and exit (x 2, z -1) give direction 2.
            if (halfWidth > halfDepth) {
                if (zDelta > 0) {
                    direction = 3;
                } else if (zDelta >= -halfDepth) {
                    direction = xDelta > 0 ? (byte) 2 : (byte) 0;
                } else {
                    direction = 1;
                }
            } else {
                if (xDelta > 0) {
                    direction = 2;
                } else if (xDelta < -halfWidth) {
                    direction = 0;
                } else if (zDelta > 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            }
        } else {
            // The grid step is 2 when the low bit of sub is set, else 1. Arrival is from the
            // opposite side, so leaving by 1 arrives from 3. A dir outside 0..3 gives no offset
            // but still returns true.
            final int step = (sub & 1) == 0 ? 1 : 2;
            switch (dir) {
                case 0:
                    xDelta = step;
                    break;
                case 1:
                    zDelta = step;
                    break;
                case 2:
                    xDelta = -step;
                    break;
                case 3:
                    zDelta = -step;
                    break;
                default:
                    break;
            }
            direction = (byte) (dir + 2 & 3);
        }

        // xs and ys are 16.16, and only the integer part is kept. The cast to byte wraps results
        // outside -128..127. The z offset goes into out[1].
        out[0] = (byte) ((xs[slot] >> 16) + xDelta);
        out[1] = (byte) ((ys[slot] >> 16) + zDelta);
        out[2] = direction;

        return true;
    }
}
