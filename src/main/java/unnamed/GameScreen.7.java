package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int tickCount = 0;
	private static int tickLimit = 0;
	public static int gameState = 0;
	private static int prevGameState = 0;
	private static int nextGameState = 0;
	private static int subState = 0;
	private static int stateTimer = 0;
	private static int stateCounter = 0;
	// Key codes grouped by the action they trigger
	private static short[][] keyMap = {{53, -6, -5, 32, 10}, {48, 108, 46}, {-7, 8}, {52, -3}, {54, -4}, {50, -1}, {56, -2},
			{49}, {51}, {55}, {57}};
	private static int[] keyStates;
	private static int lastKeyCode = -1;
	public static Graphics graphics;
	private static int canvasWidth;
	private static int canvasHeight;
	private static boolean initialized = false;
	private static final int[][] softKeyLayout = {{2, 15, 19}, {3, 16, 18}};
	private static Sprite[] spriteCache;
	private static boolean dirty5 = false;
	public static byte[] settings;
	public static byte musicVolume;
	public static byte soundVolume;
	public static short levelIndex;
	private static final int[] offsetTable = {12, 18};
	private static int bonusBase = Renderer.lineLimit;
	private static int pendingKey;
	private static int cursorIndex2;
	private static int eventArg;
	private static long eventTime;
	private static int eventCount;
	private static boolean blinkOn;
	private static long blinkNextTime;
	private static int dragAnchorY;
	private static int dragX;
	private static int dragY;
	private static boolean dragging;
	private static int[][] buttonLayouts = {{3429, 3425, 3431, 3426, 3422, 3428, 3430, 3427, 3432},
			{3429, 3425, 3431, 3426, 3424, 3428, 3430, 3427, 3432},
			{3440, 3434, 3438, 3435, 3441, 3436, 3439, 3433, 3437}};
	private static byte[][] frameStyles = {{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 1, 0, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}};
	private static Sprite[] sprites3 = new Sprite[30];
	private static final byte[] soundIds = {2, 3, 4};
	private static short[] iconIds = {2969, 2970, 2971};
	private static short[] iconWidths = {20, 20, 17};
	private static boolean active2;
	private static boolean[] itemVisible = new boolean[3];
	private static byte animState;
	private static int animHeight;
	private static int animOffset = 0;
	private static int targetOffset = 0;
	private static int hudBaseY;
	private static int pendingCount;
	private static int currentIndex;
	private static int iconIndexA;
	private static int iconIndexB;
	private static int iconWidthA;
	private static int iconHeightA;
	private static int iconXA;
	private static int iconWidthB;
	private static int iconHeightB;
	private static int iconXB;
	private static int boxWidth;
	private static int boxMinWidth;
	private static int boxHeight;
	private static int boxY;
	private static int boxInnerHeight;
	private static int boxX;
	private static int boxCenterY;
	private static int dialogX;
	private static int dialogY;
	private static int dialogTarget;
	private static int dialogSize;
	private static int animStep;
	private static boolean exitRequested;
	private static int fadeLevel;
	private static int fadeTarget2;
	private static short[] keyCodes = {194, 195, 196, 197, 198};
	private static boolean active3 = false;
	private static int activeKeyIndex = -1;
	private static boolean dialogMultiLine = false;
	private static int dialogW = -1;
	private static int dialogH = -1;
	private static int dialogTop = -1;
	private static int dialogLeft = -1;
	private static int dialogInnerW = -1;
	private static int dialogInnerH = -1;
	private static int dialogTextTop = -1;
	private static int dialogTextLeft = -1;
	private static int branchA = -1;
	private static int branchB = -1;
	private static int branchC = -1;
	private static int altA = -1;
	private static int altB = -1;
	private static int altC = -1;
	private static byte dialogKind;
	public static byte difficulty;
	private static int[] soundSlots = {3416, 3414, 3415};
	private static int[] musicSlots = {3419, 3420, 3417, 3418};
	private static short[][] colorTable2;
	public static int[] scores;
	public static int[] bestScores;
	public static short[] stageIds;
	public static byte selectedSlot = -1;
	public static byte gameMode;
	public static int activeDialog;
	public static boolean active;
	private static short[] fontWidths;
	private static short[] fontHeights;

	/**
	 * Draws a text block in a frame. Modes 0, 3 and unknown modes use the plain styled frame.
	 * Other modes scroll when the text is taller than the frame: automatically when autoScroll is
	 * set, otherwise by arrows, drag or keys.
	 */
	private static void drawSelectableRow(int x, int y, int w, int h, Sprite sprite,
			int itemIndex, int mode, boolean autoScroll) {

		int frameStyle;
		switch (mode) {
			case 0:
			case 3:
				frameStyle = 0;
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				frameStyle = 1;
				break;
			default:
				frameStyle = 0;
				break;
		}

		if (frameStyle == 0) {
			// This path takes the sprite from getSprite(itemIndex), not the sprite argument.
			drawStyledFrame(x, y, w, h, getSprite(itemIndex), itemIndex, mode);
			return;
		}

		int innerW = w - 6;
		int innerH = h;

		if (mode == 5) {
			// Mode 5 reserves 6 more pixels of height, matching the extra 7/15/17 pixel offsets
			// used below.
			innerH -= 6;
		}

		byte frameIdx = frameStyles[mode][1];
		int totalLines = Renderer.countLines(sprite, itemIndex, innerW,
				frameIdx);
		int lineH = Renderer.lineHeight(frameIdx);
		int totalH = totalLines * lineH;

		if (innerH <= totalH) {
			if (autoScroll) {
				drawSprite(x, y, w, h, getFrameType(mode));
				int rowY = y;
				if (mode == 5) {
					rowY += 7;
				}
				drawTimedRow(x, rowY, h, totalLines, innerW, sprite, itemIndex, mode);
				return;
			}

			// -1 means no scroll position yet; start at the first line.
			if (cursorIndex2 == -1) {
				cursorIndex2 = 0;
			}

			boolean isMode5 = (mode == 5);
			int pad = isMode5 ? 15 : 0;
			int fT = getFrameType(mode);
			int btnW = getButtonWidth(fT);
			byte[] fS = frameStyles[mode];
			byte innerMode = fS[1];
			int innerLineH = Renderer.lineHeight(innerMode);
			int innerH2 = h - 6 - pad;
			int visibleRows = innerH2 / innerLineH;
			// Last valid first-line index. For example, 10 lines with 4 visible gives 6.
			int maxRows = totalLines - visibleRows;
			int rowsLeft = maxRows - cursorIndex2;
			boolean showUp = false;
			boolean showDown = false;

			drawSprite(x, y, w, h, fT);

			// The up arrow appears only when scrolled down. It blinks with blinkOn, but the drag
			// hit area stays active while it is hidden.
			if (cursorIndex2 != 0) {
				if (blinkOn) {
					int arrowY = y + 3 - btnW;
					if (isMode5) {
						arrowY += 17;
					}
					drawSpriteAt(3445, x + (w >> 1), arrowY);
				}
				showUp = isDraggedIn(x, y - 14, w, 35);
			}

			if (rowsLeft > 0) {
				if (blinkOn) {
					drawSpriteAt(3446, x + (w >> 1), y + h
							- 3 + btnW);
				}
				showDown = isDraggedIn(x, y + h - 21, w, 35);
			}

			drawItemFrame(x + 3, y + pad + 3, w - 6, h - 6,
					sprite, itemIndex, innerMode, cursorIndex2, visibleRows);

			// Bits 32 and 64 are the up and down inputs. The result is clamped so the cursor stays
			// within 0..maxRows.
			if (showUp || wasPressed(32)) {
				cursorIndex2 = Math.max(--cursorIndex2, 0);
			}

			if (showDown || wasPressed(64)) {
				cursorIndex2 = Math.min(++cursorIndex2, maxRows);
			}

			return;
		}

		drawStyledFrame(x, y, w, h, sprite, itemIndex, mode);
	}

	/**
	 * Scrolls text that does not fit, pausing 1200 ms at the top and at the bottom. eventArg holds
	 * the offset in 16.16, so eventArg >> 16 is pixels.
	 */
	private static void drawTimedRow(int x, int y, int h, int totalLines, int innerW,
			Sprite sprite, int itemIndex, int mode) {
		byte frameIdx = frameStyles[mode][1];
		int lineH = Renderer.lineHeight(frameIdx);
		int innerH = h - 6;
		int totalH = totalLines * lineH;
		// Scroll limit in 16.16 fixed point
		int maxScroll = totalH - innerH + 3 << 16;
		long now = System.currentTimeMillis();
		long dt = now - eventTime;

		// 0: pause at top, 2: scrolling, 1: pause at bottom
		switch (eventCount) {
			case 0:
				if (dt > 1200L) {
					eventCount = 2;
					eventTime = now;
				}
				break;
			case 1:
				if (dt > 1200L) {
					// Jumps back to the top after the bottom pause; the cycle then repeats.
					eventCount = 0;
					eventTime = now;
					eventArg = 0;
				}
				break;
			case 2:
				// Time is re-stamped every frame, so dt is only the time since the last frame.
				eventTime = now;
				int deltaFP = mulFixed((int) dt << 16, 500);
				eventArg += deltaFP;
				if (eventArg > maxScroll) {
					eventArg = maxScroll;
					eventCount = 1;
					eventTime = now;
				}
				break;
			default:
				break;
		}

		// The clip spans the full 180-pixel width and hides the 3-pixel bottom border area.
		setClipRect(0, y, 180, h - 3);
		drawItemFrame(x + 3, y + 3 - (eventArg >> 16), innerW, innerH,
				sprite, itemIndex, frameIdx, 0, bonusBase);
		resetClip();
	}

	private static int measureRowText(int x, int y, int width, int height, short[] items,
			int selected) {
		return drawList(x, 39, width, 248, -2, items, null, 5002, 5);
	}

	/**
	 * Returns the tallest glyph plus 1 pixel of spacing. Negative indices are skipped; null or
	 * all-negative input gives 0.
	 */
	private static int maxGlyphHeight(int[] indices) {
		int maxH = 0;
		if (indices != null) {
			for (int i = 0; i < indices.length; i++) {
				int index = indices[i];
				if (index >= 0) {
					maxH = Math.max(maxH, fontHeights[index] + 1);
				}
			}
		}
		return maxH;
	}

	/**
	 * -2 marks an empty slot that takes no row.
	 */
	private static int countValidItems(short[] items) {
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != -2) {
				count++;
			}
		}
		return count;
	}

	private static int layoutItemsCentered(int x, int y, int width, int height, short[] items, int selected,
			int style, int extraA, int extraB) {
		return layoutItemsWithIcons(50, y, 81, 0, items, null, 5000, 5, extraA, extraB);
	}

	private static int layoutItemsAt(int x, int y, int width, int height, short[] items, int style,
			int flags, int extraA, int extraB) {
		return drawList(x, y, width, height, -2, items, null, style, flags);
	}

	private static int layoutItemsWithIcons(int x, int y, int width, int height, short[] items, int[] icons,
			int style, int flags, int extraA, int extraB) {
		return drawList(x, y, width, height, -2, items, icons, style, flags);
	}

	/**
	 * Draws a list and returns the index of the confirmed row, or -1. A header of -2 means no
	 * header. A height of 0 or less means unbounded, with a limit of 9999 rows. Rows are at least
	 * 25 pixels tall.
	 */
	private static int drawList(int x, int y, int width, int height, int header,
			short[] items, int[] icons, int style, int flags) {
		int selIndex = pendingKey;
		boolean hasHeader = header != -2;
		int iconH = 0;

		if (icons != null) {
			iconH = maxGlyphHeight(icons);
		}

		int firstIndex = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != -2) {
				firstIndex = i;
				break;
			}
		}

		int lineH = Math.max(iconH, 25);
		// pendingKey is the shared selection. It is seeded below with the first selectable row
		// when it is -1.
		int selected = pendingKey != -1 ? pendingKey : firstIndex;
		if (hasHeader && height > 0) {
			height -= 14;
		}

		int maxVisible = height > 0 ? height / lineH : 9999;
		int centerOffset = maxVisible >> 1;
		int numItems = countValidItems(items);
		boolean needsScroll = numItems > maxVisible;
		int scrollbarW = needsScroll ? 6 : 0;
		int visibleCount = needsScroll ? maxVisible : numItems;
		int winStart;
		int shownCount;
		if (needsScroll) {
			winStart = selected;
			shownCount = Math.min(numItems, maxVisible);
		} else if (selected - firstIndex >= centerOffset && maxVisible < numItems) {
			winStart = Math.max(firstIndex, selected - firstIndex - centerOffset);
			winStart = Math.min(winStart, numItems - maxVisible + firstIndex);
			shownCount = Math.min(maxVisible, numItems - winStart);
		} else {
			winStart = firstIndex;
			shownCount = Math.min(numItems, maxVisible);
		}

		// Bit 1 is cleared for every row.
		int rowFlags = flags & ~1;
		int rowRef = -1;
		// With flag 8, a row counts as confirmed as soon as it is highlighted (state 2); otherwise
		// it must be activated (state 4).
		int confirmState = (rowFlags & 8) != 0 ? 2 : 4;
		int yCursor = y;
		int totalH = lineH * visibleCount;

		if (hasHeader) {
			totalH += 14;
		}

		if (style == 5001) {
			totalH += 20;
		}

		if (style != 5002) {
			drawSprite(x, y, width, totalH, 0);
		}

		if (hasHeader) {
			drawHeader(x, y, width, 14, false, header, 3, 0);
			yCursor += 14;
		}

		int visIndex = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == -2) {
				continue;
			}

			boolean inWindow = i >= winStart && visIndex < visibleCount;
			// 96 sets both 0x20 and 0x40, so rows outside the window are neither selectable nor
			// drawn.
			int hiddenFlags = inWindow ? 0 : 96;
			int iconW = 0;
			boolean isLastVisible = style == 5001 && i == numItems - 1;
			if (icons != null && icons[i] >= 0) {
				iconW = fontWidths[icons[i]] + 2;
			}

			if (isLastVisible) {
				yCursor += 20;
			}

			int textOffset = style == 5002 ? 5 : 0;
			int entryFlags = rowFlags | hiddenFlags;
			int entryW = width - scrollbarW;
			int rowState = 1;
			boolean isSelectable = (entryFlags & 0x20) == 0;
			boolean isHidden = (entryFlags & 0x40) != 0;

			if (pendingKey == -1 && isSelectable) {
				pendingKey = i;
			}

			boolean isPending = pendingKey == i;
			if (isPending) {
				rowState = 2;
			}

			int keyMask = 0;
			if ((entryFlags & 4) != 0) {
				keyMask = 1;
			}

			if ((entryFlags & 1) != 0) {
				keyMask |= 0x800;
			}

			boolean touched = false;
			boolean isOverlapping = isPressedIn(x, yCursor, entryW, lineH - 2);

			if (isSelectable && isOverlapping) {
				boolean noConfirm = (entryFlags & 8) == 0;

				// A tap activates at once unless the row needs confirming. Under flag 8 it
				// activates only if it is already selected; under flag 0x10 a first tap only
				// selects.
				if ((noConfirm && (entryFlags & 0x10) == 0) || (noConfirm && isPending)) {
					rowState = 4;
				} else {
					pendingKey = i;
					rowState = 2;
				}

				clearHighlight();
				touched = true;
			}

			// dirty5 blocks key activation of the selected row.
			if (rowState == 2 && wasPressed(keyMask) && !dirty5) {
				rowState = 4;
			}

			if (!isHidden) {
				boolean highlighted = pendingKey == i;
				if ((entryFlags & 8) == 0) {
					highlighted = false;
				}

				drawEntry(x, yCursor, entryW, lineH,
						highlighted || touched, items[i], textOffset, iconW);
			}

			if (rowState == confirmState) {
				rowRef = i;
			}

			if (inWindow) {
				if (icons != null && icons[i] >= 0) {
					int icon = icons[i];
					short glyphH = fontHeights[icon];
					drawSpriteAt(icon, x + 1, yCursor + (lineH >> 1) - (glyphH >> 1) - (glyphH & 1));
				}

				visIndex++;
				yCursor += lineH;
			}

			if (isLastVisible) {
				graphics.setColor(11944222);
				int lineY = yCursor - lineH - 1;
				drawLine(x, lineY, x + width, lineY);
			}
		}

		// The selection changed during this draw, so the drag gesture is reset.
		if (selIndex != pendingKey) {
			resetDrag();
		}

		if (needsScroll) {
			int barY = hasHeader ? y + 14 : y;
			int barH = visibleCount * lineH;
			int barX = x + width - scrollbarW;

			if (style == 5002) {
				barH -= 2;
				barX += getButtonHeight(2);
			}

			// Example: barH 100, 4 visible of 10 items gives thumbH 40. Selecting the 4th item
			// gives thumbY = barY + 60*3/6 = barY + 30. The divisor is at least 1 here because the
			// list only scrolls when numItems exceeds maxVisible.
			int thumbH = barH * visibleCount / numItems;
			int thumbY = barY + (barH - thumbH) * (selected - firstIndex) / (numItems - shownCount);

			graphics.setColor(9120787);
			fillRect(barX, barY, scrollbarW, barH);
			graphics.setColor(15028263);
			fillRect(barX, thumbY, scrollbarW, thumbH);
			graphics.setColor(1118481);
			drawRect(barX, barY, scrollbarW, barH);
			drawRect(barX, thumbY, scrollbarW, thumbH);
		}

		boolean mouseInside = dragX >= x && dragX <= x + width
				&& dragAnchorY >= y && dragAnchorY <= y + height;

		// Dragging over a scrollable list moves the selection by one row
		if (needsScroll && mouseInside && selIndex == pendingKey && dragging) {
			int delta = dragAnchorY - dragY;
			int moves = Math.abs(delta);
			int maxScroll2 = numItems - shownCount;

			if (moves >= 0) {
				if (delta < 0 && pendingKey > 0) {
					--pendingKey;
					dragging = false;
				} else if (delta > 0 && pendingKey < maxScroll2) {
					++pendingKey;
					dragging = false;
				}
			}
		}

		return rowRef;
	}

	private static void drawDialog(int width, int title, int textId) {
		drawDialogSized(width, title, textId, 6);
	}

	/**
	 * Dialog centred on (90, 160). Height is a 14-pixel title plus 12 pixels per line plus 6,
	 * capped at 256. For example, 3 lines gives 56.
	 */
	private static void drawDialogSized(int width, int title, int textId, int maxLines) {
		Sprite sp = getSprite(textId);
		int dialogHeight = 14 + Renderer.countLines(sp, textId, width - 6, 0) * 12 + 6;
		if (dialogHeight > 256) {
			dialogHeight = 256;
		}
		int left = 90 - (width >> 1);
		int top = 160 - (dialogHeight >> 1);

		drawSprite(left, top, width, dialogHeight, 1);
		drawTitleBar(left, top, width, 14, title, 0);
		drawPanel(left, top + 14, width, dialogHeight - 14, 0, false);

		int textW = width - 6;
		Sprite body = getSprite(textId);
		int lines = Renderer.countLines(body, textId,
				textW, 0);
		// Counts one spare line, so text that only just fits still scrolls.
		boolean needScroll = (lines + 1) * 12 > dialogHeight - 6;

		if (needScroll) {
			drawTimedRow(left, top + 14, dialogHeight - 14, lines,
					textW, body, textId, 0);
			return;
		}
		drawItemFrameAt(left + 3, top + 14,
				textW, dialogHeight - 14, textId, 0,
				0, bonusBase, maxLines, 0);
	}

	/**
	 * The arguments are unused. The result is twice the width of one button sprite plus 22.
	 */
	private static int computeIconOffset(int totalW, int reps) {
		int idx = 0;
		int pad = 22;
		int spriteId = buttonLayouts[idx][3];
		return (fontWidths[spriteId] << 1) + pad;
	}

	private static void drawBox(int x, int y, int w, int h, int frame) {
		drawSprite(x, y, w, h, frame);
	}

	private static int measureListHeight(short[] items, int[] icons,
			boolean drawBackground) {
		int count = countValidItems(items);
		int glyphH = maxGlyphHeight(icons);
		int lineH = Math.max(glyphH, 25);
		getButtonWidth(0);
		// The list height plus a border of getButtonWidth(0) on each side.
		return count * lineH + (getButtonWidth(0) << 1);
	}

	/**
	 * Toggles blinkOn at most once every 500 ms, giving a 1-second blink cycle.
	 */
	private static void updateBlink() {
		long now = System.currentTimeMillis();
		if (now > blinkNextTime) {
			blinkNextTime = now + 500L;
			blinkOn = !blinkOn;
		}
	}

	private static void resetGameState() {
		resetAll();
		resetSlots();
		clearInput();
		for (int i = 0; i < sprites3.length; i++) {
			sprites3[i] = null;
		}
	}

	private static void initAnimState() {
		dropSprite(2963);
		dropSprite(2965);
		dropSprite(2966);
		dropSprite(2967);
		dropSprite(2968);
		dropSprite(2972);
		// 20971520 is 320 << 16, so the bar starts hidden at y 320.
		animHeight = 20971520;
		animState = 2;
		hudBaseY = 0;
		exitRequested = false;
		fadeTarget2 = 0;
		fadeLevel = 0;
		currentIndex = -1;
		pendingCount = -1;
		dialogTarget = 0;
		dialogX = 0;
		dialogSize = 0;
		dialogY = 0;
	}

	private static void updateAnimState() {
		short[] progress = colorTable2[0];

		boolean anyVisible = false;
		for (int i = 0; i < 3; i++) {
			// A value of exactly 8960 leaves that item's visibility unchanged.
			if (progress[i] < 8960) {
				itemVisible[i] = true;
				anyVisible = true;
			} else if (progress[i] > 8960) {
				itemVisible[i] = false;
			}
		}

		if (animState != 2) {
			if (anyVisible) {
				int totalW = 0;
				for (int i = 0; i < 3; i++) {
					if (itemVisible[i]) {
						// Each visible icon adds its width plus a 6-pixel gap, and the last gap is
						// dropped. All three give 20+20+17+12 = 69 pixels.
						totalW += 6 + iconWidths[i];
					}
				}
				if (totalW > 0) {
					totalW -= 6;
				}
				targetOffset = totalW << 16;
			} else {
				targetOffset = 0;
			}

			// The step snaps to the target when within max(1.0, 2*animStep) in 16.16, which stops
			// it overshooting back and forth.
			int speed = Math.max(65536, animStep << 1);
			if (Math.abs(targetOffset - animOffset) <= speed) {
				animOffset = targetOffset;
			} else {
				int dir = targetOffset < animOffset ? -1 : 1;
				animOffset += dir * animStep;
			}
		}

		if (!anyVisible && animState == 2) {
			return;
		}

		// 0: sliding in, 3: shown, 1: sliding out, 2: hidden
		switch (animState) {
			case 0:
				if (!anyVisible) {
					animState = 1;
				}
				animHeight -= animStep;
				// 18415616 is 281 << 16, the resting y when fully shown.
				if (animHeight <= 18415616) {
					animHeight = 18415616;
					animState = 3;
					return;
				}
				break;
			case 1:
				if (!active2 && anyVisible) {
					animState = 0;
				}
				animHeight += animStep;
				if (animHeight >= 20971520) {
					animHeight = 20971520;
					animState = 2;
				}
				break;
			case 2:
				if (!active2 && anyVisible) {
					playTone(4);
					animState = 0;
					return;
				}
				break;
			case 3:
				for (int i = 0; i < 3; i++) {
					if (itemVisible[i]) {
						// Called on every update while shown, once per visible item.
						playCue(soundIds[i], 0, 750);
					}
				}
				if (!anyVisible) {
					animState = 1;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * -1, or any open dialog, clears the box. Repeating the current index only re-arms
	 * pendingCount to 5000 without recomputing the layout.
	 */
	private static void setCurrentIndex(int index) {
		if (index == -1 || activeDialog != -1) {
			dialogSize = 0;
			dialogTarget = 0;
			pendingCount = 0;
			currentIndex = -1;
			return;
		}

		if (index != currentIndex) {
			currentIndex = index;
			iconIndexA = musicSlots[getItemBits(currentIndex, 2)];
			iconIndexB = soundSlots[getItemBits(currentIndex, 3)];
			iconWidthA = fontWidths[iconIndexA];
			iconHeightA = fontHeights[iconIndexA];
			iconWidthB = fontWidths[iconIndexB];
			iconHeightB = fontHeights[iconIndexB];
			boxWidth = 6 + iconHeightA + iconHeightB;
			boxMinWidth = 8 + (offsetTable[1] << 1) + 12;
			boxHeight = 4 + Math.max(iconWidthA, iconWidthB);
			// 5898240 is 90 << 16, so boxY is 90 - boxHeight.
			boxY = (5898240 >> 16) - boxHeight;
			boxInnerHeight = boxY - 4;
			iconXA = 90 + (boxHeight - iconWidthA >> 1);
			iconXB = 90 + (boxHeight - iconWidthB >> 1);
			boxCenterY = 90 + boxHeight + (boxY >> 1);
			boxX = boxCenterY - (boxInnerHeight >> 1);
			dialogSize = Math.max(boxWidth, boxMinWidth) << 16;
			dialogTarget = 5898240;
			pendingCount = 5000;
		} else if (index == currentIndex) {
			pendingCount = 5000;
		}
	}

	private static void drawAnimBar() {
		if (animState == 2) {
			return;
		}
		int y = animHeight >> 16;
		int maxW = animOffset >> 16;
		// Subtraction binds before the shift: (180 - maxW) / 2 centres the bar. A width of 69
		// gives x 55.
		int x = 180 - maxW >> 1;
		int x2 = x;
		drawSpriteAt(2966, x, y);
		setClipRect(x, y, maxW, 34);
		// The 4-pixel tile is drawn at least once even when maxW is 0; the clip limits it to the
		// bar width.
		do {
			drawSpriteAt(2968, x2, y);
			x2 += 4;
		} while (x2 < x + maxW);

		int currentW = x;
		for (int i = 0; i < 3; i++) {
			if (itemVisible[i]) {
				drawSpriteAt(iconIds[i], currentW, y + 17);
				currentW += iconWidths[i] + 6;
			}
		}
		resetClip();
		drawSpriteAt(2967, x + maxW, y);
	}

	private static boolean isExitRequested() {
		return exitRequested;
	}

	public static void setHintActive(boolean val) {
		if (val) {
			fadeTarget2 = 0;
		} else {
			exitRequested = true;
			// Sets the fade target to 91 << 16.
			fadeTarget2 = Math.max(91, 23) << 16;
		}
	}

	/**
	 * Ignored while a dialog is already open, so the first request wins. x indexes keyCodes and
	 * must be 0..4.
	 */
	private static void openDialog(int x, int y, int w, int h, int txt, int a1, int a2) {
		if (active3) {
			return;
		}

		activeKeyIndex = x;
		active3 = true;
		branchA = y;
		branchB = w;
		branchC = h;
		altA = txt;
		altB = a1;
		altC = a2;
		dialogKind = 0;

		Sprite str = getSprite(keyCodes[activeKeyIndex]);
		int strWidth = 138;
		int wrappedLinesCount = Renderer.countLines(str, -1, strWidth, 0);

		final int FRAME_PADDING = 6;
		final int LINE_HEIGHT = 12;

		dialogW = 144;
		dialogH = FRAME_PADDING + (wrappedLinesCount + 1)
				* LINE_HEIGHT;
		// Subtraction binds before the shift: (180 - 144) >> 1 = 18. With 2 wrapped lines, dialogH
		// is 6 + 3*12 = 42 and dialogLeft is (320 - 42) >> 1 = 139.
		dialogTop = 180 - dialogW >> 1;
		dialogLeft = 320 - dialogH >> 1;
		dialogMultiLine = wrappedLinesCount > 1;
		dialogInnerW = dialogW - FRAME_PADDING;
		dialogInnerH = dialogH - FRAME_PADDING;
		dialogTextTop = dialogTop + 3;
		dialogTextLeft = dialogLeft + 3;

		// Input is cleared so the key that opened the dialog does not also act on it.
		clearInput();
	}
}
