package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int score = 0;
	private static int elapsedTicks = 0;
	public static Graphics graphics;
	private static boolean initialized;
	private static boolean loading = false;
	private static byte pendingState = -1;
	private static Picture[] pictures;
	private static int pictureCount;
	private static long lastFrameTime;
	private static long frameStartTime;
	private static Picture[] iconPictures;
	public static byte[] data;
	private static short[] statValues = new short[24];
	private static byte[] levelFlags = new byte[30];
	private static byte[] itemFlags = new byte[18];
	private static short[] counters = new short[42];
	private static short[] bestScores = new short[3];
	private static byte[] saveBuffer;
	private static boolean[] unlocked;
	private static int unlockedCount;
	private static int[] effectState = {-1000, -1, 0, 0};
	private static short[] randomTable;
	/**
	 * This is added to every timer once per tick, so a 450 grow-in takes 12 ticks (12 × 40 = 480).
	 */
	private static int FPS_ANIM_DEFAULT = 40;
	public static int stage;
	public static short stageId;
	public static byte difficulty;
	private static short[][] actorOffsets;
	public static int[] values;
	public static short[] soundIds;
	public static Panel[] panels;
	public static byte activeActor;
	public static short[][] layoutOffsets = {
		{14, 16, 30,  0},
		{ 2, 50,  0, 76, 11, -4}
	};

	// Balance minigame layout (16.16 fixed point sizes)
	private static int panelFullWidth = 168 << 16;
	private static int panelCenterX = 90;
	private static int panelFullHeight;
	private static int panelCenterY;
	private static int cursorRestY;
	private static int[] buttonCenterX;
	private static int buttonCenterY;
	private static int[] buttonX;
	private static int[] buttonY;
	private static int[] buttonWidth;
	private static int[] buttonHeight;
	private static final int[] BUTTON_KEYS = {8, 16};
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static Sprite cursorE;
	private static Sprite leftCursorY;
	private static Sprite rightCursorX;
	private static Sprite rightCursorY;
	private static Sprite bounceOffset;
	private static boolean leftPressed;
	/**
	 * Per-level tables are indexed by balanceLevel 0..12, so all of them must stay the same
	 * length.
	 */
	private static final int[] STEPS_PER_LEVEL = {3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 7};
	/**
	 * This is the 16.16 momentum added per correct press. For example, 16384 is 0.25, so four
	 * presses reach the 65536 cap.
	 */
	private static int[] balanceRates = {22282, 22282, 22282, 16384, 16384, 16384, 16384, 16384, 13107, 13107, 11141, 11141, 9830};
	private static int stepsLeft;
	private static boolean[] expectedSides;
	private static int[] timeLimits = {5500, 5000, 4500, 5000, 4800, 4600, 4200, 5800, 5600, 5400, 6000, 5400, 6000};
	private static int timeLimit;
	private static final int[] PENALTY_DURATIONS = {100, 100, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
	private static int balanceLevel;
	private static int balanceRate;
	private static int[] levelPoints = {1, 1, 1, 2, 2, 2, 2, 5, 5, 5, 10, 10, 20};
	private static int livesLeft;
	private static int menuKind;
	private static int cashMoneyTimer;
	private static boolean hasNextLevel;
	private static Sprite balanceBar;
	private static Sprite balancePointer;
	private static int balanceMomentum;
	private static boolean correctPress;
	private static Animation[] feedbackAnims;
	private static int feedbackIndex;
	private static int shakeX;
	private static int shakeY;
	private static int hudY2;
	private static boolean won;

	// Fight minigame layout and state
	private static int fightCenterX = 90;
	private static int fightPanelFullWidth = 168 << 16;
	private static int fightPanelFullHeight;
	private static int fightCenterY;
	private static int fightPanelX;
	private static int fightPanelY;
	private static int fightPanelWidth;
	private static int fightPanelHeight;
	private static boolean resultButtonsShown;
	private static int fightButtonFullWidth;
	private static int fightButtonFullHeight;
	private static int fightButtonCenterY;
	private static int[] fightButtonX = {0, 0};
	private static int[] fightButtonY = {0, 0};
	private static int[] fightButtonWidth = {0, 0};
	private static int[] fightButtonHeight = {0, 0};
	private static int[] fightButtonCenterX = {0, 0};
	private static int[] fightButtonKeys = {8, 16};
	private static int bannerY;
	private static int resultButtonFullWidth;
	private static int resultButtonCenterY;
	private static int[] resultButtonCenterX = {0, 0};
	private static int resultButtonFullHeight;
	private static int[] resultButtonX = {0, 0};
	private static int[] resultButtonY = {0, 0};
	private static int[] resultButtonWidth = {0, 0};
	private static int[] resultButtonHeight = {0, 0};
	private static boolean hitSoundPending = true;
	private static boolean hitPending = true;
	private static int leftButtonX;
	private static int rightButtonX;
	private static Sprite powerBalance;
	private static Sprite fightPointer;
	private static int meterLeft;
	private static int meterWidth;
	private static int meterInnerLeft;
	private static int meterInnerWidth;
	private static int meterSegments;
	private static int playerAction;
	private static int opponentAction;
	private static int nextDecisionTime;
	private static int playerActionTime;
	private static int opponentActionTime;
	private static int fightPhase;
	private static boolean opponentWindingUp;
	private static boolean opponentRecovering;
	private static Picture bannerPicture;
	private static int bannerAnchor;
	private static int bannerX;
	private static int idleTime;
	private static int idleLimit;
	private static int opponentIndex;
	private static int fightResult;
	private static int fightTimer;
	private static short minigameId;
	public static boolean suspended;
	private static short[] iconWidths;
	private static short[] iconHeights;

	private static void setPhase(int phase) {
		// hudY2 doubles as the timer of the phase being entered, so every phase change restarts it
		// from 0.
		hudY2 = 0;
		menuKind = phase;
		switch (phase) {
			case 2:
				if (hasNextLevel) {
					// Phase 2 skips straight to phase 0 once its hint has been seen. Hint 23
					// applies when hasNextLevel is set, hint 5 otherwise.
					if (isHintSeen(23)) {
						setPhase(0);
						return;
					}
					break;
				}
				if (isHintSeen(5)) {
					setPhase(0);
					return;
				}
				break;
			case 3:
				for (int side = 0; side < 2; side++) {
					registerTouchArea(buttonX[side], buttonY[side], buttonWidth[side], buttonHeight[side], BUTTON_KEYS[side]);
				}
				cursorE.moveTo(panelCenterX - 22);
				leftCursorY.moveTo(cursorRestY);
				rightCursorX.moveTo(panelCenterX + 22);
				rightCursorY.moveTo(cursorRestY);
				balanceRate = balanceRates[balanceLevel];
				timeLimit = timeLimits[balanceLevel];
				return;
			case 4:
				{
					if (leftPressed) {
						cursorE.moveTo(panelCenterX - 16);
						leftCursorY.moveTo(cursorRestY - 31 - 3);
					} else {
						rightCursorX.moveTo(panelCenterX + 16);
						rightCursorY.moveTo(cursorRestY - 31 - 3);
					}
					// This is the index of the current step. stepsLeft runs from
					// STEPS_PER_LEVEL[balanceLevel] down to 1, so the index stays in 0..6, well
					// inside the 100-entry expectedSides.
					int step = STEPS_PER_LEVEL[balanceLevel] - stepsLeft;
					// This only ever sets correctPress. It is cleared after the press is resolved
					// in tickLevelBannerA, so a wrong press leaves it false.
					if (expectedSides[step] == leftPressed) {
						correctPress = true;
					}
					if (correctPress) {
						int target = balancePointer.getTarget();
						int next;
						// Each correct press pushes less as momentum builds up
						if (leftPressed) {
							// Worked example at level 0 (rate 22282): the first press moves the
							// pointer by a full 65536, the second by 65536 / (1 + 22282 / 22282) =
							// 32768, and the third by 65536 / 3 = 21845. Once momentum caps at
							// 65536, the divisor stays at 1 + 2 = 3.
							next = target - 65536 / (1 + balanceMomentum / balanceRate);
						} else {
							next = target + 65536 / (1 + balanceMomentum / balanceRate);
						}
						// Momentum never exceeds 65536. It also drives the balance bar every tick,
						// so the bar shows how far the push has weakened.
						balanceMomentum = Math.min(65536, balanceMomentum + balanceRate);
						// The pointer stays within 0..65536; resetBalance puts it back at the
						// centre, 32768.
						balancePointer.moveTo(Math.min(65536, Math.max(0, next)));
					}
					panels[0].setAnimation(3);
					return;
				}
			case 5:
				setScreenMode(4);
				cursorE.snapTo(panelCenterX - 27);
				leftCursorY.snapTo(cursorRestY);
				rightCursorX.snapTo(panelCenterX + 27);
				rightCursorY.snapTo(cursorRestY);
				markHintSeen(10);
				cashMoneyTimer = 0;
				panels[0].setAnimation(18);
				return;
			case 6:
				panels[0].setAnimation(15);
				showMessage(0, 14, -1);
				won = false;
				break;
			default:
				cursorE.moveTo(panelCenterX - 22);
				leftCursorY.moveTo(cursorRestY);
				rightCursorX.moveTo(panelCenterX + 22);
				rightCursorY.moveTo(cursorRestY);
				return;
		}
	}

	private static void tickLevelBannerA() {
		hudY2 += FPS_ANIM_DEFAULT;
		cashMoneyTimer += FPS_ANIM_DEFAULT;
		cursorE.update();
		leftCursorY.update();
		rightCursorX.update();
		rightCursorY.update();
		bounceOffset.update();
		int leftKey = 1;
		int rightKey = 3;
		// In the loss phase, both soft keys stay off until the loss animation has finished.
		if (menuKind == 6 && !panels[0].animation.isFinished()) {
			leftKey = -1;
			rightKey = -1;
		}
		if (menuKind == 6 || menuKind == 8 || menuKind == 7 || menuKind == 5 || menuKind == 0 || menuKind == 2) {
			rightKey = -1;
		}
		int softKey = pollSoftKeys(leftKey, rightKey, menuKind != 3);
		switch (menuKind) {
			case 0:
				// Any key skips the grow-in by jumping the timer to its end.
				if (wasPressed(Integer.MAX_VALUE)) {
					hudY2 = 450;
				}
				break;
			case 2:
				if (softKey == 1) {
					if (hasNextLevel) {
						markHintSeen(23);
					} else {
						markHintSeen(5);
					}
					setPhase(0);
				}
				break;
			case 3:
				if (softKey == 1) {
					// Leaving with the left soft key counts as a win once at least one level has
					// been cleared, unless hasNextLevel is set.
					if (balanceLevel > 0 && !hasNextLevel) {
						won = true;
						startRound();
						break;
					}
					won = false;
					startRound();
					break;
				}
				if (softKey == 3) {
					openMenu(5, 1, -1);
				}
				if (wasPressed(8)) {
					leftPressed = true;
					setPhase(4);
					break;
				}
				if (wasPressed(16)) {
					leftPressed = false;
					setPhase(4);
				}
				break;
			case 5:
				if (softKey == 1) {
					beginExchange();
				}
				break;
			case 6:
			case 7:
				if (softKey == 1) {
					startRound();
				}
				break;
			default:
				break;
		}
		balanceBar.update();
		balancePointer.update();
		balanceBar.moveTo(balanceMomentum);
		// The feedback animation plays once, is rewound to frame 0, and is then hidden.
		if (feedbackIndex != -1) {
			feedbackAnims[feedbackIndex].advance(FPS_ANIM_DEFAULT);
			if (feedbackAnims[feedbackIndex].isFinished()) {
				feedbackAnims[feedbackIndex].setFrame(0);
				showFeedback(-1);
			}
		}
		switch (menuKind) {
			case 0:
				if (hudY2 >= 450) {
					beginExchange();
					return;
				}
				layoutBalance(hudY2);
				return;
			case 3:
				checkTimeout();
				layoutBalance(450);
				return;
			case 4:
				checkTimeout();
				layoutBalance(450);
				// A press resolves once hudY2 passes 250. At 40 per tick, that is the 7th tick
				// after setPhase(4) cleared it (7 × 40 = 280).
				if (hudY2 > 250) {
					if (correctPress) {
						if (--stepsLeft <= 0) {
							addScore(levelPoints[balanceLevel]);
							// balanceLevel stops at index 12, so every per-level table must keep
							// 13 entries. Reaching level 3 either ends the round as a win (when
							// hasNextLevel) or shows the one-time phase 5 screen.
							if ((balanceLevel = Math.min(STEPS_PER_LEVEL.length - 1, balanceLevel + 1)) == 3) {
								if (hasNextLevel) {
									won = true;
									setPhase(8);
									playSound(23, 1);
									return;
								}
								if (!isHintSeen(10)) {
									setPhase(5);
									return;
								}
							}
							beginExchange();
						} else {
							// Each correct step before the last one bumps the offset 23 above its
							// current value and sends it back toward 0.
							int offset = bounceOffset.getValue();
							bounceOffset.snapTo(offset + 23);
							bounceOffset.moveTo(0);
						}
						showFeedback(0);
						setPhase(3);
					} else {
						showFeedback(1);
						setPhase(9);
					}
					playSound(23, 1);
					correctPress = false;
					return;
				}
				break;
			case 5:
				layoutBalance(450);
				return;
			case 8:
				layoutBalance(450 - hudY2);
				if (hudY2 >= 450) {
					setPhase(7);
				}
				break;
			case 9:
				layoutBalance(450);
				// The shake lasts PENALTY_DURATIONS[balanceLevel] timer units before play resumes.
				// The offsets are reset first so the panel ends where it started.
				if (hudY2 > PENALTY_DURATIONS[balanceLevel]) {
					shakeX = 0;
					shakeY = 0;
					setPhase(3);
					return;
				}
				shakeX = randomByte() % 2;
				if (randomByte() > 128) {
					shakeX = -shakeX;
				}
				shakeY = randomByte() % 5;
				if (randomByte() > 128) {
					shakeY = -shakeY;
					return;
				}
				break;
			default:
				layoutBalance(450);
				return;
		}
	}

	/**
	 * -1 hides the feedback; any other index restarts that animation from frame 0.
	 */
	private static void showFeedback(int index) {
		if (index == -1) {
			feedbackIndex = -1;
			return;
		}
		if (index != feedbackIndex) {
			feedbackIndex = index;
		}
		feedbackAnims[feedbackIndex].setFrame(0);
	}

	// Scales the balance panel and its buttons by progress out of 450
	private static void layoutBalance(int progress) {
		for (int side = 0; side < 2; side++) {
			buttonWidth[side] = 0 + mulDiv(1507328, progress << 16, 450 << 16);
			buttonHeight[side] = 0 + mulDiv(1376256, progress << 16, 450 << 16);
			buttonX[side] = buttonCenterX[side] - (buttonWidth[side] >> 1);
			buttonY[side] = buttonCenterY - (buttonHeight[side] >> 1);
		}
		panelWidth = 0 + mulDiv(panelFullWidth, progress << 16, 450 << 16);
		panelHeight = 0 + mulDiv(panelFullHeight, progress << 16, 450 << 16);
		panelX = panelCenterX - (panelWidth >> 1);
		panelY = panelCenterY - (panelHeight >> 1);
	}

	/**
	 * This ends the balance minigame: it reports won or lost, restores game mode 0 and releases
	 * input.
	 */
	private static void startRound() {
		if (won) {
			panels[0].setAnimation(18);
			reportResult(1, -1, 3, 1, minigameId);
			playSound(4, 1);
		} else {
			panels[0].setAnimation(38);
			reportResult(1, -1, 3, 0, minigameId);
			playSound(5, 1);
		}
		setInputLocked(false);
		setGameMode((byte) 0);
		clearKeys();
		setMinigameActive(false);
	}

	private static void beginExchange() {
		resetBalance();
		// The array is allocated once; 100 entries cover the largest step count of 7.
		if (expectedSides == null) {
			expectedSides = new boolean[100];
		}
		stepsLeft = STEPS_PER_LEVEL[balanceLevel];
		for (int step = 0; step < expectedSides.length; step++) {
			// Each side is a coin flip: a 16.16 fraction compared against 0.5. The whole array is
			// redrawn on every exchange, not only the steps in use.
			expectedSides[step] = randomFraction() > 32768;
		}
		cashMoneyTimer = 0;
		setPhase(3);
	}

	// Draws an icon over a bar whose height follows the 16.16 fill ratio
	private static void drawFilledIcon(int x, int y, int tint, int fill, int icon) {
		short width = iconWidths[icon];
		short height = iconHeights[icon];
		int halfWidth = width / 2;
		// fill is 16.16, so 65536 fills the full icon height, and 32768 on a height of 20 gives
		// 10.
		int fillHeight = height * fill / 65536;
		setColor(blend(226, 169, tint), blend(224, 14, tint), blend(27, 6, tint));
		fillRect(x - halfWidth, y - fillHeight, width - 1, fillHeight - 1);
		drawIcon(icon, x, y);
	}

	// Mixes two values by a 16.16 weight
	private static int blend(int from, int to, int weight) {
		// The shift applies to the whole sum, since + binds tighter than >>. Weight 0 gives from
		// and 65536 gives to; for example, blend(226, 169, 32768) = 395 × 32768 >> 16 = 197.
		return from * (65536 - weight) + to * weight >> 16;
	}

	private static void resetBalance() {
		balanceMomentum = 0;
		balanceBar.snapTo(0);
		balancePointer.moveTo(32768);
	}

	private static void checkTimeout() {
		// The timer counts from beginExchange, so the limit covers a whole exchange, not a single
		// press. Each timeout costs a life, and the last one leads to the loss phase.
		if (cashMoneyTimer > timeLimit) {
			resetBalance();
			if (--livesLeft <= 0) {
				setPhase(6);
				return;
			}
			beginExchange();
		}
	}

	private static void resetFight(boolean keepHud) {
		if (!keepHud) {
			setHudVisible(false);
		}
		fightPanelX = 0;
		fightPanelY = 0;
		fightPanelWidth = 0;
		fightPanelHeight = 0;
		fightTimer = 0;
		setupScreen(3498, 20);
	}

	private static void setFightPhase(int phase) {
		// Re-entering the current phase is ignored, so its timer is not restarted.
		if (phase == fightPhase) {
			return;
		}
		fightTimer = 0;
		fightPhase = phase;
		switch (phase) {
			case 2:
				if (isHintSeen(6)) {
					setFightPhase(0);
					return;
				}
				break;
			case 3:
				for (int side = 0; side < fightButtonWidth.length; side++) {
					registerTouchArea(fightButtonX[side], fightButtonY[side], fightButtonWidth[side], fightButtonHeight[side], fightButtonKeys[side]);
				}
				idleTime = 0;
				return;
			case 4:
				resetEffects();
				panels[0].setAnimation(20);
				panels[opponentIndex].setAnimation(37);
				return;
			case 5:
				{
					setScreenMode(4);
					fightPointer.moveTo(fightCenterX);
					Assets.placePicture(bannerPicture = Assets.loadPicture(547, bannerPicture), bannerX, bannerY, bannerAnchor);
					resetEffects();
					fightResult = 0;
					panels[opponentIndex].setAnimation(20);
					panels[0].setAnimation(27);
					return;
				}
			case 6:
				{
					panels[0].setAnimation(37);
					recordOutcome(1, 5);
					addScore(20);
					short offset = actorOffsets[0][opponentIndex];
					// The new offset is at least 20 lower than before and never above -51.
					setActorOffset(opponentIndex, Math.min(-51, offset - 20));
					break;
				}
			case 7:
				panels[opponentIndex].setAnimation(34);
				panels[0].setAnimation(18);
				recordOutcome(0, 5);
				shiftActor(opponentIndex, -20, 0);
				return;
			default:
				break;
		}
	}

	private static void updateFight() {
		fightTimer += FPS_ANIM_DEFAULT;
		playerActionTime += FPS_ANIM_DEFAULT;
		opponentActionTime += FPS_ANIM_DEFAULT;
		idleTime += FPS_ANIM_DEFAULT;
		int leftKey = 1;
		int rightKey = 3;
		// && binds tighter than ||. The left soft key is off in phase 0, or in phase 5 while the
		// pointer is not resting on a button.
		if (fightPhase == 0 || fightPhase == 5 && fightPointer.getTarget() != leftButtonX && fightPointer.getTarget() != rightButtonX) {
			leftKey = -1;
		}
		// The right soft key is off in phases 0 and 2, and in phase 4 once both animations have
		// finished.
		if (fightPhase == 0 || fightPhase == 2 || fightPhase == 4 && panels[0].animation.isFinished() && panels[opponentIndex].animation.isFinished()) {
			rightKey = -1;
		}
		if (fightPhase == 5) {
			leftKey = -1;
		}
		boolean outsidePlay = true;
		if (fightPhase == 3) {
			outsidePlay = false;
		}
		int softKey = pollSoftKeys(leftKey, rightKey, outsidePlay);
		switch (fightPhase) {
			case 0:
				if (wasPressed(Integer.MAX_VALUE)) {
					fightTimer = 450;
				}
				break;
			case 2:
				if (softKey == 1) {
					markHintSeen(6);
					setFightPhase(0);
				}
				break;
			case 3:
				if (softKey == 1) {
					setFightPhase(8);
					break;
				}
				if (softKey == 3) {
					openMenu(5, 1, -1);
					break;
				}
				if (wasPressed(8)) {
					if (playerAction == 0) {
						// Pressing left while the opponent winds up makes it attack at once, with
						// both timers restarted.
						if (opponentAction == 1) {
							opponentAction = 2;
							panels[opponentIndex].setAnimation(11);
							opponentActionTime = 0;
							playerActionTime = 0;
						} else if (opponentAction == 2) {
							// Against an attack already under way, the press counts only within
							// its first 600. It then jumps both timers to 1200, so the exchange
							// resolves on the next tick.
							if (opponentActionTime >= 600) {
								break;
							}
							opponentActionTime = 1200;
							playerActionTime = 1200;
						} else {
							playerActionTime = 0;
						}
						idleTime = 0;
						hitSoundPending = true;
						hitPending = true;
						playerAction = 3;
						panels[0].setAnimation(12);
						fightPointer.moveTo(leftButtonX);
					}
					break;
				}
				if (wasPressed(16) && playerAction == 0) {
					hitSoundPending = true;
					hitPending = true;
					playerAction = 2;
					panels[0].setAnimation(11);
					fightPointer.moveTo(rightButtonX);
					playerActionTime = 0;
					idleTime = 0;
				}
				break;
			case 4:
				if (panels[0].animation.isFinished() && panels[opponentIndex].animation.isFinished()) {
					if (softKey == 1) {
						endFight();
						break;
					}
					if (softKey == 3) {
						openMenu(5, 1, -1);
					}
				}
				break;
			case 5:
				if (fightTimer >= 450) {
					if (softKey == 3) {
						openMenu(5, 1, -1);
						break;
					}
					if (wasPressed(8)) {
						fightPointer.moveTo(leftButtonX);
						setFightPhase(7);
						break;
					}
					if (wasPressed(16)) {
						fightPointer.moveTo(rightButtonX);
						setFightPhase(6);
					}
				}
				break;
			default:
				break;
		}
		// Worked values: 45 / 7 / 2 = 3 segments, width 113 + 6 × 7 = 155, left edge (180 − 155) /
		// 2 = 12, inner area starting at 21 with width 137.
		meterSegments = Math.max(0, 45) / 7 / 2;
		meterWidth = 113 + (meterSegments << 1) * 7;
		meterInnerLeft = (meterLeft = (180 - meterWidth) / 2) + 9;
		meterInnerWidth = meterWidth - 18;
		fightPointer.update();
		int change = 0;
		int hitActor = 0;
		switch (fightPhase) {
			case 0:
				if (fightTimer >= 450) {
					fightTimer = 450;
					setFightPhase(3);
					return;
				}
				layoutFightPanel(fightTimer);
				layoutFightButtons(fightTimer);
				return;
			case 3:
				// An action lasts 2000; after that the player returns to action 0 and can press
				// again.
				if (playerAction != 0 && playerActionTime > 2000) {
					playerAction = 0;
				}
				// Resolve the exchange once an attack has landed
				if (hitPending) {
					// An attack lands once its timer passes 1200. The changes are 16.16 shares of
					// the balance: 8192 is one eighth, 3120 is under 5 %, and 655 is about 1 %
					// when two attacks meet. hitPending limits this to one change per attack.
					if (playerActionTime > 1200 && playerAction == 2) {
						if (opponentAction != 0 && opponentAction != 1) {
							if (opponentAction == 3) {
								hitActor = 0;
								change = -3120;
								new StringBuffer().append(" --> Player knocked back, change: ").append(-3120).toString();
							} else if (opponentAction == 2) {
								panels[opponentIndex].setAnimation(17);
								panels[0].setAnimation(17);
								change = 655;
							}
						} else {
							hitActor = opponentIndex;
							change = 8192;
							new StringBuffer().append(" --> Opponent got hit, change: ").append(8192).toString();
						}
					} else if (opponentActionTime > 1200 && opponentAction == 2) {
						if (playerAction == 0) {
							hitActor = 0;
							change = -8192;
							new StringBuffer().append(" --> Player got hit, change: ").append(-8192).toString();
						} else if (playerAction == 3) {
							hitActor = opponentIndex;
							change = 3120;
							new StringBuffer().append(" --> Opponent knocked back, change: ").append(3120).toString();
						} else if (playerAction == 2) {
							panels[opponentIndex].setAnimation(17);
							panels[0].setAnimation(17);
							change = 655;
						}
					}
					if (change != 0) {
						int balance = powerBalance.getTarget() + change;
						powerBalance.moveTo(clamp(balance, 0, 65536));
						// Only hits larger than the 655 clash animate the hit actor; the clash has
						// already set both animations.
						if (Math.abs(change) > 655) {
							panels[hitActor].setAnimation(17);
						}
						hitPending = false;
					}
				}
				if (hitSoundPending && (playerAction == 2 && playerActionTime > 1200 || opponentAction == 2 && opponentActionTime > 1200)) {
					playSound(22, 1);
					hitSoundPending = false;
				}
				// Opponent decisions
				if (playerAction != 2) {
					// An opponent in action 2 or 3 returns to idle after 2000 and then waits 1000
					// before deciding again.
					if (opponentAction != 2 && opponentAction != 3 || opponentActionTime <= 2000) {
						// A roll below attackChance makes the opponent wind up; a roll from there
						// up to 60 gives action 3; anything higher keeps it idle. It decides at
						// most once per 1000, and always winds up once the player has been idle
						// past idleLimit.
						int roll = randomByte() % 100;
						int attackChance = 30;
						switch (opponentAction) {
							case 0:
								if (fightTimer > nextDecisionTime) {
									nextDecisionTime = fightTimer + 1000;
									if (idleTime > idleLimit) {
										attackChance = 100;
									}
									if (roll < attackChance) {
										nextDecisionTime = fightTimer + 1000;
										opponentAction = 1;
										opponentWindingUp = true;
										opponentRecovering = false;
										break;
									}
									if (roll < 60) {
										opponentAction = 3;
										panels[opponentIndex].setAnimation(12);
									}
								}
								break;
							case 1:
								// The wind-up lasts until nextDecisionTime, 1000 after it began.
								if (fightTimer > nextDecisionTime) {
									opponentActionTime = 0;
									opponentWindingUp = false;
									opponentRecovering = false;
									hitSoundPending = true;
									hitPending = true;
									opponentAction = 2;
									panels[opponentIndex].setAnimation(11);
								}
								break;
							default:
								break;
						}
					} else {
						opponentActionTime = 0;
						opponentWindingUp = false;
						opponentRecovering = true;
						opponentAction = 0;
						nextDecisionTime = fightTimer + 1000;
					}
				}
				layoutFightPanel(450);
				layoutFightButtons(450);
				powerBalance.update();
				// Win and loss are only judged while the player is in action 0.
				if (playerAction == 0) {
					if (powerBalance.getValue() <= 0) {
						fightResult = 2;
						setFightPhase(8);
					} else if (powerBalance.getValue() >= 65536) {
						setFightPhase(5);
					}
				}
				if (playerActionTime >= 2000) {
					fightPointer.moveTo(fightCenterX);
					return;
				}
				break;
			case 5:
				if (fightTimer >= 450) {
					// The result buttons register their touch areas only once, when they reach
					// full size.
					if (!resultButtonsShown) {
						resultButtonsShown = true;
						for (int side = 0; side < resultButtonWidth.length; side++) {
							registerTouchArea(resultButtonX[side], resultButtonY[side], resultButtonWidth[side], resultButtonHeight[side], fightButtonKeys[side]);
						}
					}
					fightTimer = 450;
				}
				// The fight panel and buttons shrink while the result buttons grow over the same
				// 450.
				layoutFightButtons(450 - fightTimer);
				layoutFightPanel(450 - fightTimer);
				layoutResultButtons(fightTimer);
				if (fightTimer >= 450 && panels[opponentIndex].animation.isFinished()) {
					panels[opponentIndex].setAnimation(44);
					return;
				}
				break;
			case 6:
			case 7:
				if (fightTimer >= 450) {
					fightTimer = 450;
				}
				layoutResultButtons(450 - fightTimer);
				if (panels[0].animation.isFinished()) {
					endFight();
				}
				break;
			case 8:
				if (fightTimer >= 450) {
					fightTimer = 450;
					// A loss (fightResult 2) goes through phase 4 first; any other result ends the
					// fight directly.
					if (fightResult == 2) {
						setFightPhase(4);
					} else {
						endFight();
					}
				}
				layoutFightPanel(450 - fightTimer);
				layoutFightButtons(450 - fightTimer);
				return;
			default:
				layoutFightPanel(0);
				layoutFightButtons(0);
				layoutResultButtons(0);
				return;
		}
	}

	private static void layoutFightPanel(int progress) {
		fightPanelWidth = 0 + mulDiv(fightPanelFullWidth, progress << 16, 450 << 16);
		fightPanelHeight = 0 + mulDiv(fightPanelFullHeight, progress << 16, 450 << 16);
		fightPanelX = fightCenterX - (fightPanelWidth >> 1);
		fightPanelY = fightCenterY - (fightPanelHeight >> 1);
	}

	private static void layoutFightButtons(int progress) {
		for (int side = 0; side < fightButtonWidth.length; side++) {
			fightButtonWidth[side] = 0 + mulDiv(fightButtonFullWidth, progress << 16, 450 << 16);
			fightButtonHeight[side] = 0 + mulDiv(fightButtonFullHeight, progress << 16, 450 << 16);
			fightButtonX[side] = fightButtonCenterX[side] - (fightButtonWidth[side] >> 1);
			fightButtonY[side] = fightButtonCenterY - (fightButtonHeight[side] >> 1);
		}
		leftButtonX = fightButtonCenterX[0];
		rightButtonX = fightButtonCenterX[1];
	}

	private static void layoutResultButtons(int progress) {
		for (int side = 0; side < resultButtonWidth.length; side++) {
			resultButtonWidth[side] = 0 + mulDiv(resultButtonFullWidth, progress << 16, 450 << 16);
			resultButtonHeight[side] = 0 + mulDiv(resultButtonFullHeight, progress << 16, 450 << 16);
			resultButtonX[side] = resultButtonCenterX[side] - (resultButtonWidth[side] >> 1);
			resultButtonY[side] = resultButtonCenterY - (resultButtonHeight[side] >> 1);
		}
	}

	private static void endFight() {
		// Only results 0 and 2 are reported; other values end the fight without a report.
		if (fightResult == 0) {
			reportResult(1, -1, 4, 1, minigameId);
			playSound(4, 1);
		} else if (fightResult == 2) {
			reportResult(1, -1, 4, 0, minigameId);
			playSound(5, 1);
		}
		panels[opponentIndex].setAnimation(0);
		panels[0].setAnimation(0);
		setGameMode((byte) 0);
		resetFight(false);
		clearKeys();
		setMinigameActive(false);
	}

	private static void refreshFightTouchAreas() {
		for (int side = 0; side < fightButtonWidth.length; side++) {
			updateTouchArea(fightButtonX[side], fightButtonY[side], fightButtonWidth[side], fightButtonHeight[side], 0);
		}
	}
}
