package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is held in static fields, so every instance shares one set.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	public static int frameCounter = 0;
	public static Graphics graphics;
	private static int layoutIndex;
	private static final int[][] keyGroups = { { 2, 15, 19 }, { 3, 16, 18 } };
	private static short currentSlot;
	/**
	 * 16.16 fixed point, read as whole pixels with >> 16. lastY uses the same format.
	 */
	private static int lastScreenY;
	private static int lastY;
	private static boolean loaded;
	private static boolean inputReleased = false;
	private static Sprite[] sprites;
	private static short[] weaponIcons = { 126, 129, 127, 128, 130, 131, 132 };
	private static short iconFrame;
	private static short iconTimer;
	private static long lastTickTime;
	private static boolean view;
	public static byte cellFlag;
	private static short[] menuIconIds = { 134, 135, 136, 137, 138, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 148, 149,
			150, 151, 152, 0, 0, 0 };
	private static short[] drawItemId = new short[42];
	private static int[] clipArea = { -1000, -1, 0, 0 };
	private static short[] clipMask = { 63, 127, -1, -1 };
	private static int inputDelay = 1000;
	private static short[] layoutData;
	private static boolean[][][] visited;
	private static byte[][][] collisionMap;
	private static short[][][][] paths;
	private static int currentStage = -1;
	private static int currentLevel3;
	public static short currentItem;
	private static boolean dirty2;
	private static byte dialogPhase;
	public static byte gameMode;
	public static boolean paused = false;
	public static int baseIndex;
	public static short[] slotY;
	public static short[] slotX;
	public static short[] slotFrames;
	public static short[] slotStates;
	public static Entity[] entities;
	public static byte entityCount;
	public static byte selectedEntity = -1;
	public static byte turnIndex;
	public static short[] entityIds;
	private static boolean canMove;
	private static int sceneCenterX = 90;
	private static int scenePanelHeight;
	private static int scenePanelHeightFx;
	private static int scenePanelY;
	private static int sceneCursorY;
	private static int[] sceneButtonX;
	private static int sceneButtonY;
	private static int sceneEdgeX;
	private static int[] sceneTargetX;
	private static int[] sceneTargetY;
	private static int[] sceneOffsetX;
	private static int[] sceneOffsetY;
	private static int sceneTimer;
	private static int sceneStep;
	private static Gauge sceneLeftX;
	private static Gauge sceneLeftY;
	private static Gauge sceneRightX;
	private static Gauge sceneRightY;
	private static Gauge sceneFade;
	private static int[] sceneTextIds = { 3477, 3478, 3479 };
	private static int sceneProgress;
	private static int sceneCombo;
	private static int sceneHits;
	private static int sceneLives;
	private static int sceneFrame;
	private static boolean sceneEventSeen;
	private static Gauge scenePositionGauge;
	private static Gauge sceneScaleGauge;
	private static int scenePosition;
	private static Animation[] sceneAnims;
	private static final short[] sceneAnimIds = { -7199, 9277 };
	private static int sceneAnimY;
	private static int sceneCounter;
	private static int duelCenterX = 90;
	private static int duelBarHeight;
	private static int duelBarHeightFx;
	private static int duelBarY;
	private static boolean duelBarVisible;
	private static int duelMarkOffset;
	private static int duelMarkOffsetFx;
	private static int duelMarkSize;
	private static int duelMarkSizeFx;
	private static int duelMarkY;
	private static int[] duelMarkX = { 0, 0 };
	private static int duelButtonWidth;
	private static int duelButtonWidthFx;
	private static int duelButtonY;
	private static int[] duelButtonX = { 0, 0 };
	private static int duelButtonHeight;
	private static int duelButtonHeightFx;
	private static Gauge duelPowerGauge;
	private static Gauge duelAngleGauge;
	private static int duelPlayerState;
	private static int duelOpponentState;
	private static int duelDeadline;
	private static int duelScoreA;
	private static int duelScoreB;
	private static boolean duelFinished;
	private static boolean duelPlayerTurn;
	private static int duelOpponent;
	private static int duelRound;
	private static int duelTime;
	private static int slotX2;
	private static int bonusY;
	private static int boardX2;
	private static int boardY2;
	private static int levelCount;
	private static int countA;
	private static int countB;
	private static int[] listB;
	private static int[] levelFlags;
	private static int promptY;
	private static boolean alertVisible;
	private static int hitPos;
	private static int[] stageScores;
	private static int[] stageRolls;
	private static int[] stageResults;
	private static int[] stageFlags;
	private static int stageRowY;
	private static int[] stageColumnX;
	private static int stageBoardY;
	private static final int[] stageRanges;
	private static int stageCellWidth;
	private static int stageCellHeight;
	private static int stageCellX;
	private static int stageCellY;
	private static int stageBarWidth;
	private static int stageBarHeight;
	private static int stageBarX;
	private static int stageBarY;
	private static int[] stageSlotX;
	private static Gauge[] stageMarkers;
	private static boolean stageEventSeen;
	private static final int[] stageRates;
	private static int stageRate;
	private static Gauge stageCursor;
	private static int stageCursorY;
	private static int stageSlot;
	private static int stageLevel;
	private static Animation stageAnimA;
	private static Animation stageAnimB;
	private static boolean stageStopped;
	private static boolean stageDone;
	private static int dialHeight;
	private static int dialHeightFx;
	private static int dialTarget;
	private static int dialY;
	private static int dialX;
	private static int[] dialTargets;
	private static int lockX;
	private static int lockY;
	private static int edgeY;
	private static int hover;
	private static boolean confirmed;
	private static boolean armed;
	private static int shotIndex;
	private static byte facing;
	private static int activeSlot;
	private static int screenTime;
	private static boolean bonusOnExit;
	private static short prevScreen;
	public static int activeDialog;
	private static int count;
	private static int[] queueIds;
	private static int[] queueX;
	private static int[] queueY;
	private static int[] queueWidth;
	private static int[] queueHeight;
	private static short[] trackData;
	private static short[] trackIndex;
	private static int trackTime;
	private static byte[][] trackFrames;
	private static short[] trackIds;
	private static short[] trackX;
	private static short[] trackY;
	private static short[] trackScale;
	private static short[] trackColor;
	private static short[] trackAngle;
	private static boolean[] trackVisible;
	private static boolean[] trackFlipped;
	private static short[] trackOrder;
	private static long randomSeed;
	private static int[] cosTable;
	private static int[] sinTable;
	private static boolean flagO2;
	private static int pendingPosX;
	private static int pendingPosY;
	private static short[] textHeights;

	/**
	 * Rebuilds the three-entry queue and sets the fields of the chosen screen before switching to
	 * state 2. An unknown screen only gets the common steps.
	 */
	public static void enterState(int screen, int prevScreenId, int index)
	{
		activeDialog = screen;
		prevScreen = (short) prevScreenId;

		queueIds = new int[3];
		queueX = new int[3];
		queueY = new int[3];
		queueWidth = new int[3];
		queueHeight = new int[3];
		count = 0;

		int scrollY = -1;

		// an event of type 1 pointing at this screen marks it as already seen
		boolean on = false;
		// Runs only when both stage and level are set. visited, collisionMap and paths are indexed
		// in parallel.
		if (currentStage != -1 && currentLevel3 != -1)
		{
			int length = visited[currentStage][currentLevel3].length;
			for (int key = 0; key < length; key++)
			{
				if (visited[currentStage][currentLevel3][key] && collisionMap[currentStage][currentLevel3][key] == 1
						&& paths[currentStage][currentLevel3][key][0] == screen)
				{
					on = true;
					break;
				}
			}
		}

		switch (screen)
		{
			case 0:
			{
				loadTextRange(3453, 12);
				setMenuState2(1);

				alertVisible = on;
				levelCount = levelFlags[levelFlags.length - 1];
				countA = 0;
				countB = 0;
				hitPos = 0;
				slotX2 = 318 - (getLayoutOffset(22, 0) >> 1);
				boardY2 = bonusY = 314 - getLayoutOffset(22, 0) - (getLayoutOffset(37, 0) >> 1);

				listB = new int[3];
				boardX2 = 54;
				promptY = bonusY - 5;
				prepareTargets(true);
				scrollY = bonusY - 18;
			}
			break;
			case 1:
			{
				loadTextRange(3465, 4);
				setDialState(2);

				edgeY = dialY - 5;
				lockY = dialTargets[0];
				lockX = dialTarget;
				armed = on;
				shotIndex = 0;

				// Raises dialHeight to at least 16 and keeps its 16.16 copy in step.
				dialHeightFx = (dialHeight = Math.max(16, dialHeight)) << 16;

				// index is counted from baseIndex, and the difference must land inside entities.
				activeSlot = (byte) (index - baseIndex);
				facing = entities[activeSlot].kind;

				hover = 0;
				screenTime = 0;
				confirmed = false;
				bonusOnExit = false;

				dialX = 318 - (getLayoutOffset(26, 0) >> 1);
				dialY = 314 - getLayoutOffset(26, 0) - (getLayoutOffset(dialHeight, 0) >> 1);

				scrollY = dialY - 60;
			}
			break;
			case 2:
			{
				stageEventSeen = on;
				loadTextRange(3469, 7);
				stageDone = false;

				stageScores = new int[3];
				stageRolls = new int[3];
				stageResults = new int[3];
				stageFlags = new int[3];
				stageColumnX = new int[3];
				stageRowY = 316 - (getLayoutOffset(22, 0) >> 1);

				stageColumnX[1] = 90;
				stageColumnX[0] = stageColumnX[1] - computeIconOffset(22, 0) - 6;
				stageColumnX[2] = stageColumnX[1] + computeIconOffset(22, 0) + 6;

				stageBoardY = stageRowY - (getLayoutOffset(22, 0) >> 1) - 2 - (getLayoutOffset(63, 0) >> 1);

				stageCellWidth = 24;
				stageCellHeight = 31;
				stageCellX = 6 + stageCellWidth;
				stageCellY = stageBoardY - 31 + 6;

				stageBarWidth = 151;
				stageBarHeight = 12;
				stageBarX = 90 - (stageBarWidth >> 1);
				stageBarY = stageBoardY - 31 + 44;

				stageSlotX = new int[3];
				// Cells sit at 0, 2 and 4 cell widths past stageCellX, plus half a cell. With
				// width 24 that gives 42, 90 and 138, symmetric around 90.
				stageSlotX[0] = stageCellX + 0 + (stageCellWidth >> 1);
				stageSlotX[1] = stageCellX + (stageCellWidth << 1) + (stageCellWidth >> 1);
				stageSlotX[2] = stageCellX + (stageCellWidth << 2) + (stageCellWidth >> 1);

				// The 256 possible values split over 3 slots: slot 0 gets 86 of them, slots 1 and
				// 2 get 85 each.
				stageSlot = nextRandomHigh() % 3;
				stageCursor = new Gauge(stageSlotX[stageSlot], 6);
				stageCursorY = stageCellY;

				stageMarkers = new Gauge[3];
				int minRand = stageRanges[1];
				for (int marker = 0; marker < 3; marker++)
				{
					int rnd;
					// Redraws until the value reaches stageRanges[1], so markers start within
					// [stageRanges[1], 65535]. A bound above 65535 would never end.
					while ((rnd = nextRandomLow()) < minRand)
					{
					}
					stageMarkers[marker] = new Gauge(stageRanges[2], 6);
					stageMarkers[marker].setValue(rnd);
				}

				stageLevel = 0;
				stageRate = stageRates[stageLevel];
				stageStopped = false;

				stageAnimA = Animation.load((short) 29101);
				stageAnimA.start();
				stageAnimB = Animation.load((short) 13430);
				stageAnimB.start();

				setStageState(1);

				scrollY = stageBoardY - 31;
			}
			break;
			case 3:
			{
				loadTextRange(3476, 22);
				sceneEventSeen = on;

				scenePosition = 0;
				sceneHits = 0;
				sceneProgress = 0;
				sceneTimer = 0;
				sceneStep = 0;
				sceneLives = 3;
				sceneCombo = 0;

				scenePositionGauge = new Gauge(scenePosition, 5);
				sceneScaleGauge = new Gauge(32768, 5);
				sceneLeftX = new Gauge(sceneCenterX - 22, 6);
				sceneLeftY = new Gauge(sceneCursorY, 6);
				sceneRightX = new Gauge(sceneCenterX + 22, 6);
				sceneRightY = new Gauge(sceneCursorY, 6);
				sceneFade = new Gauge(0, 6);
				resetSceneState();

				sceneCounter = 0;
				sceneFrame = 0;

				// tallest of the scene's text lines
				short maxTextHeight = 0;
				for (int n = 0; n < sceneTextIds.length; n++)
				{
					if (textHeights[sceneTextIds[n]] > maxTextHeight)
					{
						maxTextHeight = textHeights[sceneTextIds[n]];
					}
				}
				// 31 + 16 + 16 + 15 adds 78 to the tallest line. textHeights must cover ids up to
				// 3479.
				scenePanelHeight = maxTextHeight + 31 + 16 + 16 + 15;
				scenePanelHeightFx = scenePanelHeight << 16;

				sceneOffsetX = new int[2];
				sceneOffsetY = new int[2];
				sceneTargetX = new int[2];
				sceneTargetY = new int[2];

				scenePanelY = 320 - (getLayoutOffset(scenePanelHeight, 0) >> 1) - getLayoutOffset(21, 0) - 6;
				sceneButtonX = new int[2];
				// The buttons leave a 12 pixel gap centred on 90.
				sceneButtonX[0] = 84 - getLayoutOffset(21, 0) / 2;
				sceneButtonX[1] = 96 + getLayoutOffset(21, 0) / 2;
				sceneButtonY = 317 - getLayoutOffset(21, 0) / 2;
				sceneEdgeX = 320 - getButtonWidth(0) - 6;

				sceneCursorY = scenePanelY + scenePanelHeight / 2 - 16 - 16 - 9;
				sceneAnimY = sceneCursorY - 31;

				sceneAnims = new Animation[2];
				for (int anim = 0; anim < 2; anim++)
				{
					sceneAnims[anim] = Animation.load(sceneAnimIds[anim]);
					sceneAnims[anim].start();
				}
				selectAnim(-1);
				setPhase(2);
				scrollY = -1;
			}
			break;
			case 4:
			{
				loadTextRange(3498, 20);

				setCurrentIndex(-1);
				setStage(2);

				duelPowerGauge = new Gauge(32768, 7);
				duelAngleGauge = new Gauge(90, 5);
				duelScoreA = 0;
				duelScoreB = 0;
				duelFinished = false;
				duelPlayerTurn = true;
				duelDeadline = duelTime + 1000;
				duelRound = 1;
				duelPowerGauge.setValue(32768);

				duelOpponent = toExternalIndex(index);
				duelPlayerState = 0;
				entities[0].setFrame(16);

				duelOpponentState = 0;
				entities[duelOpponent].setFrame(16);

				// The constants resolve to bar height 32, mark size 30 and offset 30. Below,
				// button height is 38 and width 58. Each has a 16.16 copy.
				duelBarHeightFx = (duelBarHeight = Math.max(18, 26) + 6) << 16;
				duelBarY = 28 + getButtonWidth(0) + 3 + (getLayoutOffset(duelBarHeight, 0) >> 1);
				duelBarVisible = false;

				duelMarkSizeFx = (duelMarkSize = Math.max(15, 13) << 1) << 16;
				duelMarkOffsetFx = (duelMarkOffset = duelMarkSize) << 16;
				duelMarkX[0] = duelCenterX - duelMarkOffset;
				duelMarkX[1] = duelCenterX + duelMarkOffset;
				duelMarkY = 320 - (getLayoutOffset(duelMarkSize, 0) >> 1) - 4 - 12;

				duelButtonHeightFx = (duelButtonHeight = Math.max(32, 26) + 6) << 16;
				duelButtonWidthFx = (duelButtonWidth = Math.max(52, 27) + 6) << 16;
				duelButtonY = 320 - (getLayoutOffset(duelButtonHeight, 0) >> 1) - 4 - 12;

				// Shift binds looser than minus. With width 58 this gives (122 >> 1) - 6 = 55, and
				// the next line gives 119 + 6 = 125.
				duelButtonX[0] = (180 - duelButtonWidth >> 1) - 6;
				duelButtonX[1] = (180 + duelButtonWidth >> 1) + 6;

				scrollY = -1;
			}
			break;
			default:
				break;
		}

		// -1 means the screen asks for no scroll. Otherwise the player's slot is scrolled up only
		// when it sits below scrollY, and lastY takes the gap in 16.16.
		if (scrollY != -1)
		{
			currentSlot = toInternalIndex(0);
			int slotScreenY = slotY[currentSlot] - (lastScreenY >> 16) + 40;
			if (slotScreenY - scrollY > 0)
			{
				lastY = (slotScreenY - scrollY) << 16;
			}
		}
		else
		{
			saveStateIfIdle(false);
			currentSlot = (short) index;
		}

		canMove = false;
		dirty2 = true;
		dialogPhase = 1;

		setState((byte) 2);
	}

	/**
	 * Always clears scroll, slot and queue. The screen's own reset runs only when normal is true.
	 * activeDialog is -1 afterwards.
	 */
	private static void exitState(boolean normal)
	{
		setInputState(true, true);

		lastY = 0 << 16;
		currentSlot = (short) -1;
		resetQueue();
		dirty2 = false;

		if (normal)
		{
			switch (activeDialog)
			{
				case 0:
					resetMenu(true);
					break;
				case 1:
					resetDial(true);
					break;
				case 2:
					resetStage(true);
					break;
				case 3:
					resetScene(true);
					break;
				case 4:
					resetPositions(true);
					break;
				default:
					break;
			}
		}
		activeDialog = -1;
	}

	/**
	 * Holds at most 3 entries. Extra calls are dropped without notice. The five arrays are filled
	 * in parallel by count.
	 */
	private static void pushQueue(int id, int x, int y, int width, int height)
	{
		if (count >= 3)
		{
			return;
		}
		queueIds[count] = id;
		queueX[count] = x;
		queueY[count] = y;
		queueWidth[count] = width;
		queueHeight[count] = height;
		count++;
	}

	/**
	 * Gives the same empty queue that enterState builds.
	 */
	private static void resetQueue2()
	{
		queueIds = new int[3];
		queueX = new int[3];
		queueY = new int[3];
		queueWidth = new int[3];
		queueHeight = new int[3];
		count = 0;
	}

	// Applies one key of the track table at the current track time; returns false for instant keys
	private static boolean applyTrack(int offset)
	{
		// Key layout: word 0 packs target (bits 8-15), easing (bits 4-7) and property (bits 0-3).
		// Easing 15 reads only word 2; the others read start time at +1, from at +2, end time at
		// +3, to at +4.
		int target = trackData[offset] >> 8 & 0xff;
		int easing = (trackData[offset] & 0xf0) >> 4;
		int property = trackData[offset] & 0xf;
		if (easing == 15)
		{
			setTrackValue(target, property, trackData[offset + 2]);
			return false;
		}
		int elapsed = trackTime - trackData[offset + 1];
		int duration = trackData[offset + 3] - trackData[offset + 1];
		int from = trackData[offset + 2];
		int to = trackData[offset + 4];
		// Property 3 reads its shorts as unsigned, so a value stored as -2048 runs from 63488. The
		// cast when storing turns it back into the same bit pattern.
		if (property == 3)
		{
			from &= 0xffff;
			to &= 0xffff;
		}
		int value = 0;
		// The end and start checks run before any division, so a zero duration never divides: it
		// yields to when elapsed is 0 or more, else from.
		if (elapsed >= duration)
		{
			value = to;
		}
		else if (elapsed <= 0)
		{
			value = from;
		}
		else
		{
			switch (easing)
			{
				case 0:
					// Linear: from 10, to 50, elapsed 5 of 20 gives 10 + 40 * 5 / 20 = 20.
					value = from + (to - from) * elapsed / duration;
					break;
				case 1:
				{
					int angle = elapsed * 90 / duration;
					// The tables are used with 1024 as 1.0. Here elapsed is below duration, so
					// angle stays within 0..89.
					value = from + ((to - from) * (1024 - cosTable[angle]) >> 10);
					break;
				}
				case 2:
				{
					int angle = elapsed * 90 / duration;
					value = from + ((to - from) * sinTable[angle] >> 10);
					break;
				}
				case 3:
				{
					int angle;
					// This is two half curves joined at angle 90. There sin is 1024, so both
					// halves give from plus half the distance.
					if ((angle = elapsed * 180 / duration) < 90)
					{
						value = from + ((to - from) * (sinTable[angle] / 2) >> 10);
						break;
					}
					value = from + ((to - from) * (1024 - sinTable[angle] / 2) >> 10);
					break;
				}
				case 4:
				{
					// Angle runs 90..269, so sinTable needs at least 270 entries. The factor goes
					// 0 at 90, 512 at 180 and 1024 at 270.
					int angle = 90 + elapsed * 180 / duration;
					value = from + ((to - from) * (512 - sinTable[angle] / 2) >> 10);
					break;
				}
				default:
					break;
			}
		}
		setTrackValue(target, property, (short) value);
		return true;
	}

	/**
	 * After this, applyTrack and setTrackValue would throw on the null arrays until new track data
	 * is set.
	 */
	private static void releaseTracks()
	{
		clearTrackData();
		trackIndex = null;
		trackData = null;
	}

	private static void setTrackValue(int target, int property, short value)
	{
		switch (property)
		{
			case 0:
				trackX[target] = value;
				return;
			case 1:
				trackY[target] = value;
				return;
			case 2:
				trackScale[target] = value;
				return;
			case 3:
				trackColor[target] = value;
				return;
			case 4:
				// angle is kept in [0, 360)
				if (value >= 360 || value < 0)
				{
					value %= 360;
				}
				if (value < 0)
				{
					value += 360;
				}
				trackAngle[target] = value;
				return;
			case 5:
				trackVisible[target] = value == 1;
				return;
			case 6:
				trackFlipped[target] = value == 1;
				return;
			case 7:
			{
				// moves the target by value places in the draw order
				int from = 0;
				// If target is not in trackOrder, from stays 0. to must stay inside the array or
				// the store below throws.
				for (int n = 0; n < trackOrder.length; n++)
				{
					if (trackOrder[n] == target)
					{
						from = n;
						break;
					}
				}
				// Order [4,7,2,9] with target 7 and value 2 gives from 1, to 3 and result
				// [4,2,9,7].
				int to = from + value;
				if (value < 0)
				{
					for (int n = from; n > to; n--)
					{
						trackOrder[n] = trackOrder[n - 1];
					}
				}
				if (value > 0)
				{
					for (int n = from; n < to; n++)
					{
						trackOrder[n] = trackOrder[n + 1];
					}
				}
				trackOrder[to] = (short) target;
				break;
			}
			default:
				break;
		}
	}

	private static void clearTrackData()
	{
		trackFrames = null;
		trackIds = null;
		trackX = null;
		trackY = null;
		trackScale = null;
		trackColor = null;
		trackAngle = null;
		trackOrder = null;
		trackVisible = null;
		trackFlipped = null;
	}

	// 16.16 fixed point helpers
	private static int toFixed(int value)
	{
		return value << 16;
	}

	/**
	 * Widening to long keeps the product from overflowing: 1.5 (98304) times 2.0 (131072) gives
	 * 196608, which is 3.0.
	 */
	public static final int fixedMul(int a, int b)
	{
		return (int) ((long) a * b >> 16);
	}

	public static final int fixedDiv(int a, int b)
	{
		// Returns Integer.MAX_VALUE for any a, even negative, when b is zero. Quotients outside
		// int range are cut by the cast.
		if (b == 0)
		{
			return Integer.MAX_VALUE;
		}
		return (int) (((long) a << 16) / b);
	}

	// 48-bit linear congruential generator
	public static final int nextRandomHigh()
	{
		// Same multiplier, addend and 48-bit mask as java.util.Random. Shifting by 40 keeps the
		// top 8 bits, 0..255. Both methods advance the one shared seed.
		return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 40);
	}

	private static int nextRandomLow()
	{
		// Shifting by 32 keeps the top 16 bits, so results are 0..65535 and never negative.
		return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 32);
	}

	/**
	 * The position stays until the next call. flagO2 is only set here, never cleared.
	 */
	private static void setPending(int posX, int posY)
	{
		pendingPosX = posX;
		pendingPosY = posY;
		flagO2 = true;
	}
}
