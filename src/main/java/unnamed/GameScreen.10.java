package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    public static int frameCount = 0;
    private static int[] hudValues;
    public static Graphics graphics;
    private static int hudMode;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    public static byte[] saveData;
    public static byte modeId;
    public static byte subModeId;
    public static byte layerIndex;
    private static int menuIndex;
    private static boolean[] menuFlags = new boolean[3];
    private static int[] menuState = {9, 0, 0, 0};
    private static byte mapColumns = 0;
    private static byte mapRows = 0;
    private static int backgroundColor;
    private static int[] mapCells;
    private static short[] tilesetBase = new short[3];
    private static short[] tilesetOffset = new short[3];
    private static int[] tileCacheX;
    private static int[] tileCacheY;
    private static int[] tileCacheAge;
    private static int tileCacheClock;
    public static short selectedId;
    private static final int[] statRowHeights = {12, 18};
    private static short[] itemIcons = {2972, 2973, 2974, 2975, 2976, 2977, 2978, 2979, 2980, 2981};
    private static int hudTop;
    private static int hudBottom;
    private static int infoTimer;
    private static int infoUnit;
    private static int infoTopSprite;
    private static int infoBottomSprite;
    private static int infoTopHeight;
    private static int infoTopX;
    private static int infoBottomX;
    private static int infoIconsHeight;
    private static int infoDividerX;
    private static int infoWidth;
    private static int infoX;
    private static int infoPanelWidth;
    private static int infoPanelHeight;
    private static int infoTargetWidth;
    private static int infoTargetHeight;
    private static short rankSprite;
    private static short primaryStat;
    private static short secondaryStat;
    private static int statLevel;
    private static int inventoryWidth;
    private static int inventoryTargetWidth;
    private static boolean letterboxOn;
    private static int letterboxSize;
    public static byte levelId;
    public static int displayedAmount;
    private static short[][] unitStats;
    private static short[] rankSprites = {380, 381, 382, 383, 384, 385, 386, 387, 388};
    private static int[] rankThresholds = {-100, -50, 0, 50, 120};
    private static int[] veteranThresholds = {0, 50, 120};
    public static int objectCount;
    public static int staticObjectCount;
    private static short[] objectTypes;
    private static short[] objectFlags;
    public static int[] objectFixedX;
    public static int[] objectFixedY;
    private static boolean[] objectShared;
    public static short[] objectPixelX;
    public static short[] objectPixelY;
    private static short[] objectExtents;
    private static short[] objectDataIndex;
    private static short[] objectKinds;
    private static short[] objectSprites;
    private static Animation[] animations;
    private static short[] drawOrder;
    public static int renderFlags;
    private static short[] objectData;
    private static int[] sharedAnimKeys;
    private static Animation[] sharedAnims;
    private static short sortStart;
    public static Actor[] actors;
    public static byte playerCount;
    public static byte activePlayer;
    public static Player[] players;
    private static short[] inventoryItems;
    public static short[] itemCounts;
    private static byte inventoryCount;
    private static int meterWidth = 168;
    private static int barCenterX = 90;
    private static int[] sideSpriteX;
    private static int sideSpriteY;
    private static int[] sideBoxX;
    private static int[] sideBoxY;
    private static int[] sideBoxWidth;
    private static int[] sideBoxHeight;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static Tween leftMarkerX;
    private static Tween leftMarkerY;
    private static Tween rightMarkerX;
    private static Tween rightMarkerY;
    private static Tween slotScroll;
    private static int[] leftMarkerSprites = {3477, 3478, 3479};
    private static int[] rightMarkerSprites = {3477, 3480, 3481};
    private static final int[] slotStartTable = {3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 7};
    private static int slotShift;
    private static boolean[] slotHits;
    private static int timeLimit;
    private static int slotLevel;
    private static int rhythmState;
    private static int timeUsed;
    private static boolean rhythmWon;
    private static Tween targetAnchorY;
    private static Tween targetAnchorX;
    private static Animation[] effectAnimations;
    private static int effectIndex;
    private static int effectY;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static int powerBarY;
    private static int fieldX;
    private static int fieldY;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int buttonY;
    private static int[] markerBaseY = {0, 0};
    private static int[] resultX = {0, 0};
    private static int[] resultBoxX = {0, 0};
    private static int[] resultBoxY = {0, 0};
    private static int[] resultBoxWidth = {0, 0};
    private static int[] resultBoxHeight = {0, 0};
    private static int leftButtonX;
    private static int rightButtonX;
    private static Tween powerTween;
    private static Tween markerTween;
    private static int gaugeX;
    private static int powerBarX;
    private static int powerBarWidth;
    private static int gaugeSegments;
    private static int duelState;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static int opponentIndex;
    private static int resultTimer;
    private static int mainBoxX;
    private static int mainBoxY;
    private static int mainBoxWidth;
    private static int mainBoxHeight;
    private static int buttonBoxX;
    private static int buttonBoxY;
    private static int buttonBoxWidth;
    private static int buttonBoxHeight;
    private static int hintY;
    private static int rowY;
    private static int rowCount;
    private static int[] rowX;
    private static short[] rowSprites;
    private static int cursorX;
    private static int cursorY;
    private static int cursorSprite;
    private static int hintTimer;
    private static boolean buttonDown;
    private static boolean catchWon;
    private static int catchState;
    private static int catchTimer;
    private static boolean raceWon;
    private static int raceState;
    private static int trackBoxX;
    private static int trackBoxY;
    private static int trackBoxWidth;
    private static int trackBoxHeight;
    private static int goalBoxX;
    private static int goalBoxY;
    private static int goalBoxWidth;
    private static int goalBoxHeight;
    private static int runnerX;
    private static int runnerY;
    private static int[] runnerSprites;
    private static boolean trackWon;
    private static int trackState;
    public static int minigame;
    private static short[] spriteWidths;
    private static short[] spriteHeights;

    private static void renderFrame() {
        resetClip();
        // The camera position is 16.16 fixed point, so shifting by 16 gives whole pixels. The same
        // conversion is repeated below as scrollX and scrollY.
        int viewX = cameraX >> 16;
        int viewY = cameraY >> 16;
        // The background is cached in 20 off-screen sprites, ids 12106 to 12125, each holding one
        // 67x89 block of map. Their sizes must be written before allocateSprites so the buffers
        // are created at that size.
        if (tileCacheAge == null) {
            tileCacheAge = new int[20];
            tileCacheX = new int[20];
            tileCacheY = new int[20];
            for (int slot = 0; slot < 20; slot++) {
                int spriteId = slot + 12106;
                spriteWidths[spriteId] = 67;
                spriteHeights[spriteId] = 89;
            }
            allocateSprites(12106, 20);
            refreshSprites();
        }
        // This is the fallback grid origin, half a block (33, 44) up and left of the view. It is
        // used only when no cached block overlaps the screen.
        int startX = viewX - 33;
        int startY = viewY - 44;
        int probe = 0;
        // align the block grid to a cached block that is still on screen
        while (probe < tileCacheX.length) {
            int cachedX = tileCacheX[probe];
            int cachedY = tileCacheY[probe];
            if (cachedX - viewX >= 180 || cachedY - viewY >= 320 || cachedX - viewX + 67 < 0 || cachedY - viewY + 89 < 0) {
                probe++;
                continue;
            }
            startX = cachedX;
            for (startY = cachedY; startY > viewY; startY -= 89) {}
            for (; startX > viewX; startX -= 67) {}
            break;
        }
        for (int blockY = startY; blockY < viewY + 320; blockY += 89) {
            for (int blockX = startX; blockX < viewX + 180; blockX += 67) {
                int oldestAge = 999999;
                int slot = -1;
                // The scan tracks the slot with the smallest age (least recently drawn) as the
                // eviction choice. An exact position match overrides it, and oldestAge -1 marks
                // that hit.
                for (int k = 0; k < tileCacheX.length; k++) {
                    if (tileCacheAge[k] < oldestAge) {
                        oldestAge = tileCacheAge[k];
                        slot = k;
                    }
                    if (tileCacheX[k] == blockX && tileCacheY[k] == blockY) {
                        slot = k;
                        oldestAge = -1;
                        break;
                    }
                }
                // On a miss, the slot's old block is overwritten. Its recorded position changes
                // only after rendering, at the end of this branch.
                if (oldestAge >= 0) {
                    // block not cached: render it into the least recently used slot
                    int originY = blockY;
                    int originX = blockX;
                    int target = slot;
                    setRenderTarget(target + 12106);
                    int blockHeight = 89;
                    int blockWidth = 67;
                    int offsetY = originY;
                    int offsetX = originX;
                    // A negative backgroundColor skips the fill.
                    if (backgroundColor >= 0) {
                        int color = backgroundColor;
                        graphics.setColor(color);
                        fillRect(0, 0, 180, 320);
                    }
                    int[] cells = mapCells;
                    short[] bases = tilesetBase;
                    short[] offsets = tilesetOffset;
                    // Tiles are 16 px wide and 8 px tall. A 67x89 block spans about 4 columns and
                    // 11 rows, so 2 extra of each cover partial tiles at both edges. The range is
                    // then clamped to the map size.
                    int firstColumn = Math.max(0, offsetX >> 4);
                    int firstRow = Math.max(0, offsetY >> 3);
                    byte columns = mapColumns;
                    byte rows = mapRows;
                    int endColumn = firstColumn + 4 + 2;
                    int endRow = firstRow + 11 + 2;
                    if (endColumn > columns) {
                        endColumn = columns;
                    }
                    if (endRow > rows) {
                        endRow = rows;
                    }
                    int row = firstRow;
                    int rowStart = firstRow * columns;
                    while (row < endRow) {
                        int cellIndex = rowStart + firstColumn;
                        int column = firstColumn;
                        while (column < endColumn) {
                            int tileX = (column << 4) - offsetX;
                            int tileY = (row << 3) - offsetY;
                            int cell = cells[cellIndex];
                            // each cell packs two 16-bit layers: tile index, tileset and flip bits
                            for (int layer = 0; layer < 2; layer++) {
                                int tile;
                                if ((tile = cell & 0x3ff) > 0) {
                                    tile--;
                                    int tileset = (cell & 0xc00) >> 10;
                                    int localTile;
                                    // The global tile number is rebased into the tileset, then
                                    // moved to where that tileset's sprites start.
                                    int spriteId = (localTile = tile - bases[tileset]) + offsets[tileset];
                                    int flip;
                                    // A flipped tile is drawn from the opposite edge, +16 for
                                    // horizontal and +8 for vertical, so it still covers its own
                                    // 16x8 cell.
                                    switch (flip = (cell & 0xc000) >> 14) {
                                        case 0:
                                            drawSprite(spriteId, tileX, tileY);
                                            break;
                                        case 1:
                                            drawSpriteFlipped(spriteId, tileX + 16, tileY, true, 0);
                                            break;
                                        case 2:
                                            drawSpriteFlipped(spriteId, tileX, tileY + 8, true, 180);
                                            break;
                                        case 3:
                                            drawSpriteFlipped(spriteId, tileX + 16, tileY + 8, false, 180);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                cell >>= 16;
                            }
                            column++;
                            cellIndex++;
                        }
                        row++;
                        rowStart += columns;
                    }
                    tileCacheX[target] = originX;
                    tileCacheY[target] = originY;
                    setRenderTarget(-1);
                }
                // The draw runs on both hit and miss; a slot's age is refreshed only when it is
                // drawn this frame. The clock advances once per frame, so blocks left off screen
                // longest are evicted first.
                drawSprite(slot + 12106, tileCacheX[slot] - viewX, tileCacheY[slot] - viewY);
                tileCacheAge[slot] = tileCacheClock;
            }
        }
        tileCacheClock++;
        // Bit 0 of renderFlags requests a re-sort and is cleared once done, so sorting happens
        // only on frames that ask for it.
        if ((renderFlags & 1) != 0) {
            // re-sort the draw order so overlapping objects are painted back to front
            short[] order = drawOrder;
            short[] flags = objectFlags;
            int[] posX = objectFixedX;
            int[] posY = objectFixedY;
            short[] extents = objectExtents;
            int index = sortStart;
            int length = order.length;
            short current;
            // Sorting starts at sortStart, and a negative id ends the list.
            for (; index < length && (current = order[index]) >= 0; index++) {
                int right = posX[current];
                int bottom = posY[current];
                int extent = extents[current] & 0xffff;
                // Extents pack width in the low byte and height in the high byte. Shifting by 15
                // halves them into 16.16 fixed point, so the box runs from the position back by
                // half the width and up by half the height. Example: extent 0x1020 gives 16 px
                // left and 8 px up.
                int left = right - ((extent & 0xff) << 15);
                int top = bottom - ((extent & 0xff00) << 7);
                int insertAt = index;
                for (int other = index + 1; other < length; other++) {
                    short candidate;
                    if ((candidate = order[other]) >= 0) {
                        int otherRight = posX[candidate];
                        int otherBottom = posY[candidate];
                        int otherExtent = extents[candidate] & 0xffff;
                        int otherLeft = otherRight - ((otherExtent & 0xff) << 15);
                        int otherTop = otherBottom - ((otherExtent & 0xff00) << 7);
                        // When the two boxes overlap horizontally, a later object whose top is
                        // above this object's bottom is pulled in front of it in the list, so it
                        // is painted first.
                        if (otherLeft < right && otherRight > left || otherRight > left && otherRight < right) {
                            if (bottom > otherTop) {
                                short moved = order[other];
                                // Entries shift right by one to open insertAt. insertAt then
                                // advances so several pulled objects keep their relative order,
                                // all ahead of the current object.
                                for (int shift = other; shift > insertAt; shift--) {
                                    order[shift] = order[shift - 1];
                                }
                                order[insertAt] = moved;
                                insertAt++;
                            }
                        } else if ((otherTop < bottom && otherBottom > top || otherBottom > top && otherBottom < bottom) && right > otherLeft) {
                            short moved = order[other];
                            for (int shift = other; shift > insertAt; shift--) {
                                order[shift] = order[shift - 1];
                            }
                            order[insertAt] = moved;
                            insertAt++;
                        }
                    }
                }
            }
            renderFlags &= ~1;
        }
        short[] order = drawOrder;
        short[] pixelX = objectPixelX;
        short[] pixelY = objectPixelY;
        short[] types = objectTypes;
        short[] flags = objectFlags;
        short[] kinds = objectKinds;
        short[] sprites = objectSprites;
        boolean[] shared = objectShared;
        short[] data = objectData;
        short[] dataIndex = objectDataIndex;
        Animation[] anims = animations;
        Actor[] actorList = actors;
        int scrollX = cameraX >> 16;
        int scrollY = cameraY >> 16;
        int count = objectCount;
        int staticCount = staticObjectCount;
        short id;
        // Drawing stops at objectCount or at the first negative entry, whichever comes first. Ids
        // below staticObjectCount are static objects; the rest index actors offset by that count.
        drawLoop: for (int pos = 0; pos < count && (id = order[pos]) >= 0; pos++) {
            short objFlags;
            // Flag 0x10 hides an object and flag 8 draws it mirrored.
            if (((objFlags = flags[id]) & 0x10) == 0) {
                int drawX = pixelX[id] - scrollX;
                int drawY = pixelY[id] - scrollY;
                if (id < staticCount) {
                    short sprite = sprites[id];
                    // When kinds bit 2 is set, the sprite value indexes animations instead of a
                    // sprite.
                    if ((kinds[id] & 2) != 0) {
                        if (anims[sprite].isVisible(drawX, drawY)) {
                            if (shared[id]) {
                                // The key combines the low 12 bits of the id with layerIndex + 1
                                // in the bits above. Example: id 37 on layer 0 gives 37 | 4096 =
                                // 4133. The +1 keeps the key nonzero for layerIndex 0 or more.
                                int key = id & 0xfff | layerIndex + 1 << 12;
                                int s = 0;
                                // Only 10 shared animation slots are searched. If the key is not
                                // found, the object is not drawn this frame.
                                while (true) {
                                    if (s >= 10) {
                                        continue drawLoop;
                                    }
                                    if (sharedAnimKeys[s] == key) {
                                        sharedAnims[s].draw(drawX, drawY, (objFlags & 8) != 0);
                                        continue drawLoop;
                                    }
                                    s++;
                                }
                            }
                            // Bit 0x40 of the object's sixth data entry selects cached drawing,
                            // under the same key as the shared lookup.
                            if ((data[dataIndex[id] + 5] & 0x40) != 0) {
                                anims[sprite].drawCached(drawX, drawY, (objFlags & 8) != 0, null, 3355, id & 0xfff | layerIndex + 1 << 12);
                            } else {
                                anims[sprite].draw(drawX, drawY, (objFlags & 8) != 0);
                            }
                        }
                    } else {
                        boolean flipped = (objFlags & 8) != 0;
                        short width;
                        int halfWidth = (width = spriteWidths[sprite]) >> 1;
                        int halfHeight = spriteHeights[sprite] >> 1;
                        // Mirroring moves the anchor to the other side. Example: width 20 with
                        // anchor 4 becomes 16, so drawX 10 puts the center at 10 - 16 + 10 = 4.
                        int anchorX = spriteAnchorX(sprite);
                        if (flipped) {
                            anchorX = width - anchorX;
                        }
                        int centerX = drawX - anchorX + halfWidth;
                        int centerY = drawY - spriteAnchorY(sprite) + halfHeight;
                        // The sprite is drawn unless its center lies more than half its size
                        // outside the 180x320 screen.
                        if ((centerX < 0 ? -centerX <= halfWidth : centerX - 180 < halfWidth) && (centerY < 0 ? -centerY <= halfHeight : centerY - 320 < halfHeight)) {
                            drawSpriteFlipped(sprite, drawX, drawY, flipped, 0);
                        }
                    }
                } else {
                    Actor actor;
                    // Actors are culled by their anchor with a 32 px margin sideways and 80 px
                    // vertically. Null actor slots are skipped.
                    if ((actor = actorList[id - staticCount]) != null
                            && ((drawX >= 0 ? drawX - 180 : -drawX) < 32 && (drawY >= 0 ? drawY - 320 : -drawY) < 80)) {
                        actor.draw(drawX, drawY);
                    }
                }
            }
        }
        resetClip();
        // The amount box is right-aligned with a margin of twice spacing(0). Its width is the text
        // width plus 7 for the icon and 6 of padding.
        int margin = spacing(0) << 1;
        int boxY = hudTop + margin;
        int boxHeight = Math.max(8, 7) + 4;
        int textY = boxY + (boxHeight >> 1);
        Text amountText;
        int boxWidth = TextRenderer.width(amountText = TextRenderer.format(133, displayedAmount), 2) + 7 + 6;
        int boxX;
        drawPanel(boxX = 180 - boxWidth - margin, boxY, boxWidth, boxHeight, 0);
        // Records the bottom edge of the amount box plus one spacing.
        hudBottom = boxY + boxHeight + spacing(0);
        TextRenderer.draw(boxX + 2, textY, amountText, 2, 6);
        drawSprite(2965, boxX + boxWidth - 2, boxY + 2);
        drawHud();
        // The info panel keeps drawing while it is shown or while its size is still animating.
        // Sizes are in 16.16 fixed point.
        if (infoTimer > 0 && infoUnit >= 0 || infoPanelWidth != infoTargetWidth || infoPanelHeight != infoTargetHeight) {
            int panelHeightFixed;
            int panelHeight = (panelHeightFixed = infoPanelHeight) >> 16;
            int panelWidthFixed;
            int panelWidth = (panelWidthFixed = infoPanelWidth) >> 16;
            int panelX = 180 - panelWidth;
            if (panelHeight != 0 || panelWidth != 0) {
                drawPanel(panelX, 0, panelWidth, panelHeight, 0);
                drawFrame(panelX, 0, infoDividerX, panelHeight, 1, false);
                // Contents appear only once the panel has reached its target size, not while it
                // grows or shrinks.
                if (infoPanelWidth == infoTargetWidth && infoPanelHeight == infoTargetHeight) {
                    graphics.setColor(14269252);
                    drawLine(panelX + infoDividerX, 0, panelX + infoDividerX, panelHeight);
                    int iconY = 0 + (panelHeight - infoIconsHeight >> 1) + 2;
                    drawSprite(infoTopSprite, infoTopX, iconY);
                    int bottomIconY = iconY + (2 + infoTopHeight);
                    drawSprite(infoBottomSprite, infoBottomX, bottomIconY);
                    int unit = infoUnit;
                    int startOffset = 0;
                    int rank = 0;
                    short primaryScore = unitStats[0][unit];
                    short bonusScore = unitStats[1][unit];
                    int[] thresholds = rankThresholds;
                    short score = primaryScore;
                    // A positive bonus score switches to the veteran scale starting at rank 5. A
                    // positive bonus always passes threshold 0, so veteran ranks are 6 to 8 and
                    // normal ranks 0 to 5, matching the 9 rank sprites. Example: primary 60 with
                    // no bonus gives rank 4; bonus 50 gives rank 7.
                    if (bonusScore > 0) {
                        rank = 5;
                        thresholds = veteranThresholds;
                        score = bonusScore;
                    }
                    for (int k = 0; k < thresholds.length; k++) {
                        if (score >= thresholds[k]) {
                            rank++;
                        }
                    }
                    // rankSprite, statLevel, primaryStat and secondaryStat are refreshed here
                    // every frame the panel is open.
                    rankSprite = rankSprites[rank];
                    drawLabel(infoX, 2, infoWidth, 12, rankSprite, 0);
                    statLevel = unitLevel(infoUnit, false);
                    primaryStat = unitStat(0, infoUnit, false);
                    drawStatBar(infoX, 16, infoWidth, 1, unitStatMax(0, infoUnit, false), 15, statLevel, primaryStat);
                    // The second bar sits below the first at 16 + 18 + 2 = 36.
                    int barY = 16 + statRowHeights[1];
                    barY += 2;
                    secondaryStat = unitStat(0, infoUnit, true);
                    drawStatBar(infoX, barY, infoWidth, 1, unitStatMax(0, infoUnit, true), 15, 1, secondaryStat);
                    int rowHeight = statRowHeights[1];
                }
            }
        }
        // The inventory strip draws while it holds items or while its 16.16 width is still
        // sliding.
        if (inventoryCount != 0 || inventoryWidth != inventoryTargetWidth) {
            int widthFixed;
            int visibleWidth = (widthFixed = inventoryWidth) >> 16;
            drawPanel(0, 0, visibleWidth, 28, 0);
            drawPanelEdges(0, 0, visibleWidth, 28);
            int leftEdge = 0;
            int slotX = 2;
            for (int k = 0; k < inventoryCount; k++) {
                int itemIndex = k;
                short item = inventoryItems[itemIndex];
                // Slot 0 shows -4 whenever the player's current item is -4, even if the stored
                // first item differs.
                if (itemIndex == 0) {
                    short held = players[0].currentItem();
                    if (item != held) {
                        switch (held) {
                            case -4:
                                item = -4;
                                break;
                            default:
                                break;
                        }
                    }
                }
                int icon;
                // Maps item ids onto the 10 itemIcons entries. Unlisted ids use icon 2.
                switch (item) {
                    case -4:
                        icon = 9;
                        break;
                    case -3:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 61:
                        icon = 0;
                        break;
                    case 0:
                        icon = 7;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 460:
                        icon = 1;
                        break;
                    case 11:
                        icon = 4;
                        break;
                    case 12:
                        icon = 6;
                        break;
                    case 32:
                        icon = 3;
                        break;
                    case 49:
                        icon = 8;
                        break;
                    case 50:
                        icon = 5;
                        break;
                    default:
                        icon = 2;
                        break;
                }
                int iconIndex = icon;
                if (icon >= 0) {
                    int frameSprite;
                    drawSprite(frameSprite = k == 0 ? 2963 : 2964, slotX, 2);
                    drawSprite(itemIcons[iconIndex], slotX + 12, 14);
                    // Slot 0 is 33 px wide and later slots 26 px. Drawing stops once the next slot
                    // starts past the visible width. Example: width 60 draws slots at 2 and 35,
                    // then stops at 61.
                    if ((slotX += k == 0 ? 33 : 26) > visibleWidth) {
                        break;
                    }
                }
            }
            resetClip();
        }
        if (letterboxOn) {
            // letterboxSize is 16.16. The dimmed area is the band between a top and a bottom bar
            // of that height.
            int barHeight = letterboxSize >> 16;
            dimArea(0, barHeight, 180, 320 - (barHeight << 1));
        }
        minigameDraw: switch (minigame) {
            case 0:
                switch (catchState) {
                    case 0:
                    case 6:
                        drawPanel(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, 0);
                        drawPanel(buttonBoxX, buttonBoxY, buttonBoxWidth, buttonBoxHeight, 0);
                        break;
                    case 1:
                        if (catchWon) {
                            showMessage(153, 141, 526);
                            break;
                        }
                        showMessage(153, 141, 160);
                        break;
                    case 2:
                        {
                            drawPanel(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, 0);
                            drawPanel(buttonBoxX, buttonBoxY, buttonBoxWidth, buttonBoxHeight, 0);
                            int buttonSprite = 3458;
                            int buttonOffset = 5;
                            if (buttonDown) {
                                buttonSprite = 3459;
                                buttonOffset = 4;
                            }
                            drawSprite(buttonSprite, buttonBoxX + (buttonBoxWidth >> 1), buttonBoxY + (buttonBoxHeight >> 1) + buttonOffset);
                            drawCatchScene();
                            for (int k = 0; k < rowCount; k++) {
                                drawSprite(rowSprites[k], rowX[k], rowY);
                            }
                            drawSprite(cursorSprite, cursorX, cursorY);
                            if (buttonDown && hintTimer < 250) {
                                drawSprite(3457, cursorX, hintY);
                            }
                            break;
                        }
                    case 4:
                        if (catchWon) {
                            showMessage(153, 521, 523);
                            break;
                        }
                        showMessage(153, 521, 522);
                        break;
                    case 5:
                        drawPanel(mainBoxX, mainBoxY, mainBoxWidth, mainBoxHeight, 0);
                        drawCatchScene();
                        if (catchTimer > 1500) {
                            showMessage(153, 524, 525);
                        }
                        return;
                    default:
                        break;
                }
                break;
            case 1:
                {
                    // States 4 and 5 leave this inner switch with a plain break and fall through
                    // to the track and runner drawing below. The other states exit the outer
                    // switch directly.
                    switch (trackState) {
                        case 0:
                        case 9:
                            drawPanel(trackBoxX, trackBoxY, trackBoxWidth, trackBoxHeight, 0);
                            drawPanel(goalBoxX, goalBoxY, goalBoxWidth, goalBoxHeight, 0);
                            break minigameDraw;
                        case 2:
                            if (trackWon) {
                                showMessage(153, 143, 532);
                                break minigameDraw;
                            }
                            showMessage(153, 143, 162);
                            break minigameDraw;
                        case 4:
                            {
                                drawPanel(goalBoxX, goalBoxY, goalBoxWidth, goalBoxHeight, 0);
                                int labelY = goalBoxY + (goalBoxHeight + 6 >> 1);
                                drawSprite(3468, goalBoxX + (goalBoxWidth >> 1), labelY);
                                drawHighlight(goalBoxX, goalBoxY, goalBoxWidth, goalBoxHeight, 1);
                                break;
                            }
                        case 5:
                            break;
                        case 6:
                            if (trackWon) {
                                showMessage(153, 527, 529);
                                break minigameDraw;
                            }
                            showMessage(153, 527, 528);
                            break minigameDraw;
                        case 7:
                            if (actors[0].animation.isFinished()) {
                                showMessageAnchored(153, 530, 531, 17);
                                break minigameDraw;
                            }
                            return;
                        case 8:
                            drawPanel(trackBoxX, trackBoxY, trackBoxWidth, trackBoxHeight, 0);
                            drawTrack();
                            showMessage(153, 527, 528);
                            return;
                        default:
                            break minigameDraw;
                    }
                    drawPanel(trackBoxX, trackBoxY, trackBoxWidth, trackBoxHeight, 0);
                    drawTrack();
                    int frame = 0;
                    if (trackState == 7) {
                        frame = 1;
                    }
                    if (trackState == 5) {
                        frame = 2;
                    }
                    drawSprite(runnerSprites[frame], runnerX, runnerY);
                    break;
                }
            case 2:
                switch (raceState) {
                    case 0:
                    case 7:
                        drawRaceScene(false);
                        break;
                    case 1:
                        if (raceWon) {
                            showMessage(153, 142, 538);
                            break;
                        }
                        showMessage(153, 142, 161);
                        break;
                    case 2:
                        drawRaceScene(true);
                        break;
                    case 4:
                        if (raceWon) {
                            showMessage(153, 533, 535);
                            break;
                        }
                        showMessage(153, 533, 534);
                        break;
                    case 6:
                        showMessage(153, 536, 537);
                        return;
                    default:
                        break;
                }
                break;
            case 3:
                {
                    int baseY = boardY + boardHeight - 3;
                    // States 5 and 6 while the animation is still running, and state 7, break out
                    // of this inner switch only and reach the return below without drawing more.
                    switch (rhythmState) {
                        case 2:
                            if (rhythmWon) {
                                showMessage(153, 139, 544);
                                break minigameDraw;
                            }
                            showMessage(153, 139, 158);
                            break minigameDraw;
                        case 3:
                        case 4:
                        case 9:
                            {
                                drawPanel(boardX, boardY, boardWidth, boardHeight, 0);
                                for (int side = 0; side < 2; side++) {
                                    drawPanel(sideBoxX[side], sideBoxY[side], sideBoxWidth[side], sideBoxHeight[side], 0);
                                }
                                drawAnchoredSprite(sideSpriteX[0], sideSpriteY, 0, 32768, 3477);
                                drawAnchoredSprite(sideSpriteX[1], sideSpriteY, 65536, 32768, 3477);
                                // Rows stack upward from the board bottom: the slot strip first,
                                // then the time meter 19 px higher, then the target 19 px above
                                // that.
                                int stripY = baseY;
                                int limit = timeLimit;
                                int used = timeUsed;
                                int limitAgain = timeLimit;
                                // The strip is a 29 px window centered on barCenterX.
                                int stripLeft = barCenterX - 14;
                                int stripRight = barCenterX + 14;
                                int stripTop = stripY - 16;
                                int markY = stripY - 8;
                                graphics.setColor(0);
                                drawRect(stripLeft, stripTop, 29, 16);
                                drawPanelEdges(stripLeft, stripTop, 29, 16);
                                int markX = stripLeft + slotScroll.value();
                                // Marks are 26 px apart, offset by the scroll tween, starting at
                                // an index taken from slotStartTable. The do-while draws at least
                                // one mark.
                                int slot = slotStartTable[slotLevel] - slotShift;
                                int markSprite = 3497;
                                do {
                                    // Once a hit slot has been seen, every later mark in this pass
                                    // uses the hit sprite.
                                    if (slotHits[slot]) {
                                        markSprite = 3496;
                                    }
                                    drawSprite(markSprite, markX + 3, markY);
                                    markX += 26;
                                    slot++;
                                } while (markX < stripRight && slot < slotHits.length);
                                resetClip();
                                baseY -= 19;
                                int meterY = baseY;
                                // Remaining time as a 16.16 fraction. timeLimit must be nonzero,
                                // and timeLimit - timeUsed must stay at most 32767 to avoid int
                                // overflow. Example: half the time left gives 32768, filling 81 of
                                // the 162 px.
                                int fraction = 65536 * (timeLimit - timeUsed) / timeLimit;
                                int meterInnerWidth = meterWidth - 6;
                                int meterTop = meterY - 16;
                                // With meterWidth 168 the inner width is 162, so the left edge is
                                // 90 - 81 = 9.
                                int meterLeft = barCenterX - meterInnerWidth / 2;
                                graphics.setColor(46029);
                                fillRect(meterLeft, meterTop, meterInnerWidth * fraction / 65536, 16);
                                graphics.setColor(0);
                                drawRect(meterLeft, meterTop, meterInnerWidth, 16);
                                baseY -= 19;
                                int targetY = baseY;
                                drawAnchoredSprite(barCenterX + targetOffsetX, targetY + targetOffsetY, targetAnchorX.value(), targetAnchorY.value(), 3476);
                                if (effectIndex != -1) {
                                    effectAnimations[effectIndex].drawAt(barCenterX, effectY);
                                }
                                // The marker frame grows with its height above the target row: 3
                                // frames over 31 px, clamped to the frame range. Example: 20 px
                                // above gives frame 20 * 3 / 31 = 1; below the row gives 0.
                                int leftFrame = (targetY - leftMarkerY.value()) * leftMarkerSprites.length / 31;
                                int rightFrame = (targetY - rightMarkerY.value()) * rightMarkerSprites.length / 31;
                                int leftIndex = Math.max(0, Math.min(leftMarkerSprites.length - 1, leftFrame));
                                int rightIndex = Math.max(0, Math.min(rightMarkerSprites.length - 1, rightFrame));
                                drawAnchoredSprite(leftMarkerX.value(), leftMarkerY.value(), 0, 32768, leftMarkerSprites[leftIndex]);
                                drawAnchoredSprite(rightMarkerX.value(), rightMarkerY.value(), 65536, 32768, rightMarkerSprites[rightIndex]);
                                break minigameDraw;
                            }
                        case 5:
                            if (actors[0].animation.isFinished()) {
                                showMessage(153, 539, 540);
                                break minigameDraw;
                            }
                            break;
                        case 6:
                            if (actors[0].animation.isFinished()) {
                                showMessage(153, 542, 543);
                                break minigameDraw;
                            }
                            break;
                        case 7:
                            showMessage(153, 539, 541);
                            break;
                        default:
                            drawPanel(boardX, boardY, boardWidth, boardHeight, 0);
                            for (int side = 0; side < 2; side++) {
                                drawPanel(sideBoxX[side], sideBoxY[side], sideBoxWidth[side], sideBoxHeight[side], 0);
                            }
                            break minigameDraw;
                    }
                    return;
                }
            case 4:
                switch (duelState) {
                    case 0:
                        drawPanel(fieldX, fieldY, fieldWidth, fieldHeight, 0);
                        drawDuelField();
                        return;
                    case 2:
                        showMessage(153, 140, 159);
                        return;
                    case 3:
                        {
                            drawPanel(fieldX, fieldY, fieldWidth, fieldHeight, 0);
                            drawDuelField();
                            int barTop = powerBarY;
                            int power = powerTween.value();
                            int top = barTop;
                            // The green share of the red bar is power / 65536 of its width.
                            int filled = powerBarWidth * power / 65536;
                            graphics.setColor(16711680);
                            fillRect(powerBarX, top, powerBarWidth, 7);
                            graphics.setColor(65280);
                            fillRect(powerBarX, top, filled, 7);
                            int gaugeY = powerBarY;
                            // Gauge layout: start cap, +38 px, gaugeSegments pieces of 7 px,
                            // center piece, +37 px, the same number of pieces again, then end cap.
                            int segmentX = gaugeX;
                            drawSprite(3501, segmentX, gaugeY);
                            segmentX += 38;
                            for (int k = 0; k < gaugeSegments; k++) {
                                drawSprite(3499, segmentX, gaugeY);
                                segmentX += 7;
                            }
                            drawSprite(3500, segmentX, gaugeY);
                            segmentX += 37;
                            for (int k = 0; k < gaugeSegments; k++) {
                                drawSprite(3499, segmentX, gaugeY);
                                segmentX += 7;
                            }
                            drawSprite(3502, segmentX, gaugeY);
                            drawSprite(3498, markerTween.value(), markerBaseY[0] - 6);
                            int leftSprite = 3503;
                            if (leftPressed) {
                                leftSprite = 3505;
                            }
                            drawSprite(leftSprite, leftButtonX, buttonY);
                            int rightSprite = 3504;
                            if (rightPressed) {
                                rightSprite = 3506;
                            }
                            drawSprite(rightSprite, rightButtonX, buttonY);
                            return;
                        }
                    case 4:
                        if (actors[0].animation.isFinished() && actors[opponentIndex].animation.isFinished()) {
                            showMessageAnchored(153, 546, 548, 17);
                            return;
                        }
                        break;
                    case 5:
                        for (int k = 0; k < resultBoxWidth.length; k++) {
                            drawPanel(resultBoxX[k], resultBoxY[k], resultBoxWidth[k], resultBoxHeight[k], 0);
                        }
                        showMessageAnchored(153, 545, 547, 17);
                        // The result sprites appear only once resultTimer reaches 450.
                        if (resultTimer >= 450) {
                            drawSprite(3516, resultX[0], resultBoxY[0] + resultBoxHeight[0] - 3);
                            drawSprite(3517, resultX[1], resultBoxY[1] + resultBoxHeight[1] - 3);
                        }
                        resetClip();
                        break;
                    case 8:
                        drawPanel(fieldX, fieldY, fieldWidth, fieldHeight, 0);
                        drawDuelField();
                        return;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
    }
}
