package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Drawing, list, marquee and touch helpers of the game canvas; its other members are declared elsewhere in the class.
public final class GameScreen extends GameCanvas implements Runnable {
	private static GameScreen instance;

	private static int nextState = 0;

	private static int prevState = 0;

	public static int state = 0;

	private static int stateTime = 0;

	private static int stateStep = 0;

	private static int frameCount = 0;

	private static final int[] transformTable = new int[]{0, 2, 5, 7, 3, 1, 6, 4};

	private static Graphics bufferGraphics;

	public static Graphics graphics;

	private static int screenWidth;

	private static int screenHeight;

	private static boolean initialized = false;

	public static byte[] settings;

	public static byte settingIndex;

	public static byte settingCount;

	private static short[] textIdBuffer;

	public static int frameDelay;

	public static short messageId;

	// bar thickness per bar size
	private static final int[] barHeights = new int[]{12, 18};

	// fill colours; the last one is the bar background
	private static final int[] barColors = new int[]{16386839, 127128, 54015, 10121262};

	private static int selectedIndex;

	private static int itemCount;

	private static int[] itemIcons = new int[32];

	private static int[] iconFrames = new int[]{3347, 3361, 3359};

	private static boolean listEnabled = true;

	private static short[] itemTextIds = new short[32];

	private static int listTitle = -2;

	private static int defaultLineCount = Resources.defaultLineCount;

	// scrolling text slots: text id, offset (16.16), phase, phase start time, maximum offset (16.16)
	private static int[] marqueeIds = new int[8];

	private static int[] marqueeOffsets = new int[8];

	private static int[] marqueeStates = new int[8];

	private static long[] marqueeTimes = new long[8];

	private static int[] marqueeLimits = new int[8];

	private static int marqueeSlot = 0;

	private static int marqueeOverflow = 0;

	private static int[] savedClip = new int[4];

	private static int pendingKey;

	private static int eventCode;

	private static int eventArg;

	private static long ev_flash;

	private static int eventCount;

	private static int dragAnchorX;

	private static int dragAnchorY;

	private static int dropX;

	private static int dropY;

	private static int dragX;

	private static int dragY;

	private static boolean dragging;

	private static boolean pressed;

	// frame tiles per style: corners, edges and centre in reading order
	private static int[][] frameTiles = new int[][]{{3429, 3425, 3431, 3426, 3422, 3428, 3430, 3427, 3432},
			{3429, 3425, 3431, 3426, 3424, 3428, 3430, 3427, 3432},
			{3440, 3434, 3438, 3435, 3441, 3436, 3439, 3433, 3437}};

	private static int[] tabTiles = new int[]{3435, 3441, 3436};

	private static int[] tabTilesSelected = new int[]{3442, 3444, 3443};

	// box styles: frame style, font, text mode (0 = single scrolling line), text flags
	private static byte[][] boxStyles = new byte[][]{{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 1, 0, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}};

	public static byte gameMode;

	private static short[][] statDeltas;

	public static int[] counters;

	public static short[] itemIds;

	public static short[] itemAmounts;

	public static Panel[] panels;

	public static byte[] panelFlags;

	public static byte activePanel;

	public static MenuItem[] menuItems;

	public static short[] menuTextIds;

	public static short[][] layoutParams = new short[][]{{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};

	public static int menuIndex;

	private static int[] cosTable;

	private static int[] sineTable;

	public static int tickCount;

	public static boolean needsRepaint;

	private static short[] frameWidths;

	private static short[] frameHeights;

	// interpolates between from and to over duration with the curve chosen by type (16.16 tables)
	private static int tween(int type, int from, int to, int time, int duration) {
		// Checking time against duration first keeps the curves from dividing by a zero duration,
		// and keeps every table index below 90, or 180 for types 3 and 4.
		if (time >= duration) {
			return to;
		}
		if (time <= 0) {
			return from;
		}
		switch (type) {
			case 0:
				return from + (to - from) * time / duration;
			case 1: {
				int angle = time * 90 / duration;
				// The tables are indexed by whole degrees and hold 16.16 values, so 65536 means
				// 1.0. The product (to - from) times a table value must fit in an int, so the
				// result is exact only while |to - from| is below 32768.
				return from + ((to - from) * (65536 - cosTable[angle]) >> 16);
			}
			case 2: {
				int angle = time * 90 / duration;
				return from + ((to - from) * sineTable[angle] >> 16);
			}
			case 3: {
				int angle;
				if ((angle = time * 180 / duration) < 90) {
					// Ease in and out. The first half climbs sin/2 from 0 to 0.5, and the second
					// half mirrors it from 0.5 up to 1.
					return from + ((to - from) * (sineTable[angle] / 2) >> 16);
				}
				return from + ((to - from) * (65536 - sineTable[angle] / 2) >> 16);
			}
			case 4: {
				// The angle runs from 90 to 269, so sineTable needs at least 270 entries. 32768 -
				// sin/2 goes from 0 at 90° to 1.0 at 270°.
				int angle = 90 + time * 180 / duration;
				return from + ((to - from) * (32768 - sineTable[angle] / 2) >> 16);
			}
			default:
				// An unknown type returns -1, not from or to.
				return -1;
		}
	}

	// moves current towards target by speed/256 of the distance, snapping when closer than 1.0
	private static int approach(int current, int target, int speed, int mode) {
		if (current != target) {
			int diff;
			// Values are 16.16. Closer than 1.0 (65536) snaps straight to the target.
			if (Math.abs(diff = target - current) < 65536) {
				return target;
			}
			int step;
			// Example: a diff of 10.0 (655360) at speed 64 gives a step of 163840, which is 2.5. A
			// speed above 256 would overshoot, so the step is then cut to the remaining diff.
			if ((step = diff * speed >> 8) == 0) {
				step = diff > 0 ? 1 : diff < 0 ? -1 : 0;
			} else if (diff > 0 && current + step > target || diff < 0 && current + step < target) {
				step = diff;
			}
			current += step;
		}
		return current;
	}

	private static void drawBar(int x, int y, int w, int size, int percent, int flags, int colorIndex, int textId) {
		int h = barHeights[size];
		// 0x20: vertical bar
		if ((flags & 0x20) > 0) {
			h = w;
			w = barHeights[size];
		}
		graphics.setColor(barColors[3]);
		fillRect(x, y, w, h);
		graphics.setColor(barColors[colorIndex]);
		// The 0x20 flag swaps the sizes so that w becomes the bar's length.
		int ratio = divFixed(percent, 100 << 16);
		if ((flags & 0x20) > 0) {
			int fill = mulFixed(h << 16, ratio) >> 16;
			// 0x10: fill from the opposite side
			if ((flags & 0x10) > 0) {
				fillRect(x, y, w, fill);
			} else {
				fillRect(x, y + h - fill, w, fill);
			}
		} else {
			int fill = mulFixed(w << 16, ratio) >> 16;
			if ((flags & 0x10) > 0) {
				fillRect(x + w - fill, y, fill, h);
			} else {
				fillRect(x, y, fill, h);
			}
		}
		graphics.setColor(0);
		if ((flags & 1) > 0) {
			drawLine(x, y, x, y + h);
		}
		if ((flags & 2) > 0) {
			drawLine(x + w, y, x + w, y + h);
		}
		if ((flags & 4) > 0) {
			drawLine(x, y, x + w, y);
		}
		if ((flags & 8) > 0) {
			// The bottom line is one pixel longer so it also covers the corner pixel.
			drawLine(x, y + h, x + w + 1, y + h);
		}
		// Vertical bars never get a label.
		if (textId != -1 && (flags & 0x20) == 0) {
			drawMarqueeText(x + 3, y, w - 3, h, textId, 1);
		}
	}

	private static void drawSeparator(int y) {
		int color = graphics.getColor();
		graphics.setColor(14269252);
		drawLine(16, y, 165, y);
		graphics.setColor(color);
	}

	private static int statTrend(int index, boolean secondRow) {
		if (secondRow) {
			// The second row gives 1 when the delta is positive, otherwise 3. The first row gives
			// 2 for no change, 1 for a rise and 0 for a fall.
			if (statDeltas[1][index] > 0) {
				return 1;
			}
		} else {
			if (statDeltas[0][index] == 0 || statDeltas[0][index] == 0) {
				return 2;
			}
			if (statDeltas[0][index] > 0) {
				return 1;
			}
			if (statDeltas[0][index] < 0) {
				return 0;
			}
		}
		return 3;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static int mulDiv(int value, int numerator, int denominator) {
		return mulFixed(value, divFixed(numerator, denominator)) >> 16;
	}

	private static int toPercent(int value, int total) {
		return divFixed(mulFixed(value, 100 << 16), total);
	}

	public static final int randomRange(int min, int max) {
		return nextRandomLow() % (max - min - 1) + min;
	}

	public static final boolean inRect(int x, int y, int left, int top, int right, int bottom) {
		// Bounds are inclusive on all four sides.
		if (left <= x && x <= right && top <= y && y <= bottom) {
			return true;
		}
		return false;
	}

	// 0 = right, 1 = down, 2 = left, 3 = up, by the dominant axis
	public static byte directionTo(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy;
		// Identical points fall through to 2. When |dx| equals |dy|, the vertical direction wins.
		if ((dy = y2 - y1) == 0) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dx == 0) {
			if (dy > 0) {
				return 1;
			}
			return 3;
		}
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dy > 0) {
			return 1;
		}
		return 3;
	}

	public static final byte opposite(int direction) {
		// Masking with 3 wraps in both directions, so rotate(0, -1) gives 3.
		return (byte) (direction + 2 & 3);
	}

	public static final byte rotate(int direction, int steps) {
		return (byte) (direction + steps & 3);
	}

	// tiles the screen outside the given area and draws a border around it
	private static void drawBorderedArea(int x, int y, int w, int h) {
		// The screen is taken as 180 by 320. Background tiles are 23 by 18, and the tiles that
		// overlap the area are skipped.
		int top = Math.max(0, y);
		int bottom = Math.min(y + h, 320);
		int left = Math.max(0, x);
		int right = Math.min(x + w, 180);
		int tileLeft = x - 23;
		int tileTop = y - 18;
		for (int ty = 0; ty < 320; ty += 18) {
			for (int tx = 0; tx < 180; tx += 23) {
				if (ty < tileTop || ty > bottom || tx < tileLeft || tx > right) {
					drawSpriteAt(3410, tx, ty);
				}
			}
		}
		for (int tx = left; tx < right; tx += 18) {
			// An edge is drawn only where the area does not reach the screen border.
			if (top > 0) {
				drawSpriteAt(3404, tx, top);
			}
			if (bottom < 320) {
				drawSpriteAt(3405, tx, bottom);
			}
		}
		for (int ty = top; ty < bottom; ty += 18) {
			if (left > 0) {
				drawSpriteAt(3402, left, ty);
			}
			if (right < 180) {
				drawSpriteAt(3403, right, ty);
			}
		}
		drawSpriteAt(3406, left, top);
		drawSpriteAt(3407, right, top);
		drawSpriteAt(3408, left, bottom);
		drawSpriteAt(3409, right, bottom);
	}

	private static void addListItem(int textId, int iconIndex) {
		// The arrays hold 32 items and nothing checks the count, so a 33rd add overruns them.
		int index = itemCount;
		itemCount++;
		itemTextIds[index] = (short) textId;
		itemIcons[index] = -1;
		if (iconIndex >= 0) {
			itemIcons[index] = iconFrames[iconIndex];
		}
		// Adding an item clears the selection and all input, marquee and drag state.
		selectedIndex = -1;
		resetInput();
	}

	private static int getListItemCount() {
		return itemCount;
	}

	private static boolean isListEnabled() {
		return listEnabled;
	}

	private static int getListHeight() {
		return measureListHeight(itemTextIds, itemIcons, listTitle != -2);
	}

	private static void setListTitle(int title) {
		listTitle = title;
	}

	private static int getSelectedIndex() {
		return selectedIndex;
	}

	private static void clearList() {
		itemCount = 0;
		listTitle = -2;
		for (int i = 0; i < itemTextIds.length; i++) {
			// -2 marks an empty text slot. It is the same marker listTitle uses for "no title",
			// which getListHeight tests.
			itemTextIds[i] = -2;
		}
		selectedIndex = -1;
		resetGameState();
	}

	private static void setListEnabled(boolean enabled) {
		listEnabled = enabled;
	}

	private static void saveClip() {
		// There is one saved slot and no nesting. drawMarqueeText overwrites it, so a caller must
		// not hold a saved clip across a text or label draw.
		int[] clip = savedClip;
		clip[0] = graphics.getClipX();
		clip[1] = graphics.getClipY();
		clip[2] = graphics.getClipWidth();
		clip[3] = graphics.getClipHeight();
	}

	private static void restoreClip() {
		int[] clip = savedClip;
		setClipRect(clip[0], clip[1], clip[2], clip[3]);
	}

	// draws a text centred in the box, or scrolls it back and forth when it is wider than the box
	private static void drawMarqueeText(int x, int y, int w, int h, int textId, int font) {
		if (textId == -1) {
			return;
		}
		Text text;
		int textWidth;
		if ((textWidth = Resources.textWidth(text = getText(textId), font)) < w) {
			Resources.drawText(x + (w >> 1), y + (h + 1 >> 1), text, font, 3);
			return;
		}
		// This is the scroll distance in pixels, plus 6 for the 3-pixel margins on both sides.
		marqueeOverflow = textWidth - w + 6;
		saveClip();
		// Only the horizontal extent is clipped. The full screen height stays drawable.
		setClipRect(x, 0, w, 320);
		x += 3;
		int slot = 0;
		// The eight slots are keyed by text id. An unseen id takes the next slot round-robin and
		// evicts whatever text it held.
		while (slot < 8 && marqueeIds[slot] != textId) {
			slot++;
		}
		int offset;
		if (slot >= 8) {
			if (++marqueeSlot >= 8) {
				marqueeSlot = 0;
			}
			marqueeIds[marqueeSlot] = textId;
			marqueeOffsets[marqueeSlot] = 0;
			marqueeTimes[marqueeSlot] = System.currentTimeMillis();
			marqueeLimits[marqueeSlot] = marqueeOverflow << 16;
			offset = 0;
		} else {
			long now;
			long elapsed = (now = System.currentTimeMillis()) - marqueeTimes[slot];
			switch (marqueeStates[slot]) {
				case 0:
					// pause at the start
					if (elapsed > 1200L) {
						// State 2 scrolls. Moving the phase start to now makes each frame add only
						// the time since the previous frame.
						marqueeStates[slot] = 2;
						marqueeTimes[slot] = now;
					}
					break;
				case 1:
					// pause at the end, then jump back
					if (elapsed > 1200L) {
						marqueeStates[slot] = 0;
						marqueeTimes[slot] = now;
						marqueeOffsets[slot] = 0;
					}
					break;
				case 2: {
					marqueeTimes[slot] = now;
					int step = mulFixed((int) elapsed << 16, 500);
					marqueeOffsets[slot] += step;
					// The offset stops at the overflow and then waits in state 1 before jumping
					// back to 0.
					if (marqueeOffsets[slot] > marqueeLimits[slot]) {
						marqueeOffsets[slot] = marqueeLimits[slot];
						marqueeStates[slot] = 1;
						marqueeTimes[slot] = now;
					}
					break;
				}
				default:
					break;
			}
			offset = marqueeOffsets[slot] >> 16;
		}
		Resources.drawText(x - offset, y + (h + 1 >> 1), text, font, 6);
		restoreClip();
	}

	private static void resetMarquees() {
		for (int i = 0; i < 8; i++) {
			marqueeOffsets[i] = 0;
			// -999 can never match a real id, because -1 returns before the slot search.
			marqueeIds[i] = -999;
		}
	}

	private static void drawTextBlock(int x, int y, int w, int h, Text text, int textId, int font, int firstLine,
			int lineCount) {
		drawTextBlock(x, y, w, h, text, textId, font, firstLine, lineCount, 0, 0, 0);
	}

	private static void drawTextBlock(int x, int y, int w, int h, int textId, int font, int firstLine, int lineCount,
			int flags, int padding) {
		drawTextBlock(x, y, w, h, getText(textId), textId, 0, 0, lineCount, flags, 0, 0);
	}

	/**
	 * Flags: 1 centres horizontally and 8 right-aligns. 0x20 anchors at the bottom unless 0x40 is
	 * set. 2 centres the whole block vertically and is then swapped for 0x10 once the offset has
	 * been applied. 4 centres a single line only.
	 */
	private static void drawTextBlock(int x, int y, int w, int h, Text text, int textId, int font, int firstLine,
			int lineCount, int flags, int padX, int padY) {
		int textX = x + padX;
		int textY = y + padY;
		int innerWidth = w - (padX << 1);
		int innerHeight = h - (padY << 1);
		// Horizontal centring takes precedence over right alignment.
		if ((flags & 1) != 0) {
			textX += innerWidth >> 1;
		} else if ((flags & 8) != 0) {
			textX += innerWidth;
		}
		if ((flags & 0x40) == 0 && (flags & 0x20) != 0) {
			textY += innerHeight;
		}
		Resources.setFont(font);
		int lines = Resources.lineCount(text, textId, innerWidth, font);
		if ((flags & 2) != 0) {
			textY += innerHeight - Resources.lineHeight() * lines >> 1;
			flags = (flags ^ 2) | 0x10;
		}
		if (lines > 1) {
			Resources.drawWrappedText(text, textId, innerWidth, font, firstLine, lineCount, textX, textY, flags);
			return;
		}
		int drawX = textX;
		if ((flags & 4) != 0) {
			flags = (flags & ~4) | 1;
			drawX += innerWidth >> 1;
		}
		Resources.drawText(drawX, textY, text, font, flags);
	}

	private static boolean isDropInside(int x, int y, int w, int h) {
		// Inclusive on both ends, so the hit area is w + 1 by h + 1 pixels.
		if (dropX >= x && dropX <= x + w && dropY >= y && dropY <= y + h) {
			return true;
		}
		return false;
	}

	private static boolean isAnchorInside(int x, int y, int w, int h) {
		if (dragAnchorX >= x && dragAnchorX <= x + w && dragAnchorY >= y && dragAnchorY <= y + h) {
			return true;
		}
		return false;
	}

	private static void resetEvent() {
		eventCode = -1;
		eventArg = 0;
		ev_flash = 0L;
		eventCount = 1;
	}

	private static void resetDrag() {
		dragY = -1;
		dragX = -1;
		dropY = -1;
		dropX = -1;
		dragAnchorY = -1;
		dragAnchorX = -1;
		pressed = false;
		dragging = false;
	}

	private static void resetInput() {
		pendingKey = -1;
		resetEvent();
		resetMarquees();
		resetDrag();
	}

	private static void drawTab(int x, int y, int w, int h, boolean selected, int textId, int style, int indent) {
		// Text 514 gets a gradient header instead of tiles.
		if (textId == 514) {
			fillGradient(x, y, w, h, selected ? 12303291 : 24371, 5085229);
			graphics.setColor(11944222);
			drawLine(x, y + h - 1, x + w, y + h - 1);
			drawLabel(x, y, w, h, textId, 0);
			return;
		}
		if (style == 5) {
			int innerHeight = h - 2;
			int[] tiles = selected ? tabTilesSelected : tabTiles;
			int leftTile = tiles[0];
			int rightTile = tiles[2];
			// The side tiles are clipped at the bottom of the shortened height, and they step by
			// the left tile's height.
			setClipRect(0, 0, 180, y + innerHeight);
			short step = frameHeights[leftTile];
			for (int ty = y; ty < y + innerHeight; ty += step) {
				drawSpriteAt(leftTile, x, ty);
				drawSpriteAt(rightTile, x + w, ty);
			}
			tileRect(x, y, w, innerHeight, tiles[1]);
			drawLabel(x, y, w, innerHeight, textId, 1);
			return;
		}
		if (style != 3) {
			if (selected) {
				tileRect(x, y, w, h, 3423);
			} else {
				tileRect(x, y, w, h, 3422);
			}
		} else {
			tileRect(x, y, w, h, 3424);
		}
		// The underline is skipped for style 2, and for style 3 while the list is empty.
		if (style != 2 && (style != 3 || style == 3 && itemCount > 0)) {
			graphics.setColor(11944222);
			int lineY = y + h - 1;
			drawLine(x, lineY, x + w, lineY);
		}
		drawLabel(x + indent, y, w - indent, h, textId, 0);
	}

	// fills the rectangle with the tile, clipped to it
	private static void tileRect(int x, int y, int w, int h, int tile) {
		short tileWidth = frameWidths[tile];
		short tileHeight = frameHeights[tile];
		// resetClip at the end drops any clip the caller had set. That is why drawFrame draws its
		// corners last, unclipped.
		setClipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += tileHeight) {
			for (int tx = x; tx < x + w; tx += tileWidth) {
				drawSpriteAt(tile, tx, ty);
			}
		}
		resetClip();
	}

	private static int frameTopHeight(int style) {
		int tile = frameTiles[style][1];
		return frameHeights[tile];
	}

	private static int frameLeftWidth(int style) {
		int tile = frameTiles[style][3];
		return frameWidths[tile];
	}

	private static int frameOuterHeight(int innerHeight, int style) {
		int tile = frameTiles[style][1];
		// This assumes the bottom edge is as tall as the top edge.
		return (frameHeights[tile] << 1) + innerHeight;
	}

	private static void drawFrame(int x, int y, int w, int h, int style) {
		drawFrame(x, y, w, h, style, true);
	}

	private static void drawFrame(int x, int y, int w, int h, int style, boolean bordered) {
		if (bordered) {
			int[] tiles = frameTiles[style];
			int topTile = tiles[1];
			int bottomTile = tiles[7];
			short stepX = frameWidths[topTile];
			// Clipping to x + w keeps the last edge tile from running into the right corner. The
			// same applies to the bottom when clipping to y + h below.
			setClipRect(0, 0, x + w, 320);
			for (int tx = x; tx < x + w; tx += stepX) {
				drawSpriteAt(topTile, tx, y);
				drawSpriteAt(bottomTile, tx, y + h);
			}
			int leftTile = tiles[3];
			int rightTile = tiles[5];
			short stepY = frameHeights[leftTile];
			setClipRect(0, 0, 180, y + h);
			for (int ty = y; ty < y + h; ty += stepY) {
				drawSpriteAt(leftTile, x, ty);
				// The right and bottom edges and corners are placed at x + w and y + h, outside
				// the w by h area filled by the centre tile.
				drawSpriteAt(rightTile, x + w, ty);
			}
			tileRect(x, y, w, h, tiles[4]);
			drawSpriteAt(tiles[0], x, y);
			drawSpriteAt(tiles[2], x + w, y);
			drawSpriteAt(tiles[6], x, y + h);
			drawSpriteAt(tiles[8], x + w, y + h);
			return;
		}
		tileRect(x, y, w, h, frameTiles[style][4]);
	}

	private static void drawLabel(int x, int y, int w, int h, int textId, int font) {
		drawMarqueeText(x, y, w, h, textId, font);
	}

	/**
	 * Keep this in step with column 0 of boxStyles.
	 */
	private static int frameStyleFor(int boxStyle) {
		switch (boxStyle) {
			case 0:
				return 1;
			case 1:
			case 2:
				return 0;
			case 3:
			case 4:
			case 5:
				return 2;
			default:
				return 0;
		}
	}

	private static void drawBox(int x, int y, int w, int h, Text text, int textId, int style) {
		drawFrame(x, y, w, h, boxStyles[style][0]);
		if (style == 5) {
			// Box style 5 moves its text down by 7 pixels.
			y += 7;
		}
		if (boxStyles[style][2] == 0) {
			drawMarqueeText(x + 3, y + 3, w - 6, h - 6, textId, boxStyles[style][1]);
			return;
		}
		drawTextBlock(x, y, w, h, text, textId, boxStyles[style][1], 0, defaultLineCount, boxStyles[style][3], 3, 3);
	}

	private static void drawPanel(int x, int y, int w, int h, int textId, int style) {
		drawPanel(x, y, w, h, getText(textId), textId, style);
	}

	private static void drawPanel(int x, int y, int w, int h, Text text, int textId, int style) {
		drawPanel(x, y, w, h, text, textId, style, false);
	}

	private static void drawPanel(int x, int y, int w, int h, int textId, int style, boolean highlighted) {
		drawPanel(x, y, w, h, getText(textId), textId, style, true);
	}
}
