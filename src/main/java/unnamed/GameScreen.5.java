package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int frameCounter = 0;

	private static int cursorIndex = 0;
	private static int actionTimer = 0;
	// key codes, one group per action
	private static short KEYS_SYNCHRONIZATION[][] = { { 53, -6, -5, 32, 10 }, { 48, 108, 46 }, { -7, 8 }, { 52, -3 }, { 54, -4 },
			{ 50, -1 }, { 56, -2 }, { 49 }, { 51 }, { 55 }, { 57 } };
	private static int[] cursorTearOffs;
	private static int cursorTearOffIndex = -1;
	private static boolean startupPalettePrepared;
	public static Graphics graphics;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static Sprite[] spriteSheets;
	public static byte[] collisionMap;
	public static byte backgroundA;
	public static byte backgroundB;
	/**
	 * Indexed by hint id, where -1 means no title. Must stay parallel to hintTexts.
	 */
	private static short[] hintTitles = {134, 135, 136, 137, 138, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, 0, 0, 0, 148, 149, 150, 151, 152, 0, 0, 0 };
	private static short[] hintTexts = {153, 154, 155, 156, 157, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, 199, 200, 201, 167, 168, 169, 170, 171,
			-1, -1, -1 };
	private static boolean questEnabled = true;
	private static boolean questCompleted = false;
	// bit per hint that was already shown
	private static int shownHints;
	private static short levelCap = 0x18;
	private static byte[] exitIds = { 1, 2, 3, 4 };
	/**
	 * Exit tables are parallel and indexed by exit slot. A stage of -1 means none.
	 */
	private static int[][] exitRequirements = {{7, 11}, {13, 14, 16, 17, 19, 20, 22, 23}, {25, 26}, {28, 29}};
	private static int[] exitStages = { -1, 6, -1, -1 };
	private static int[] exitItems = { 9, 0, 0, 0 };
	private static int[] exitMinLevels = { -1000, -1, 0, 0 };
	private static short[] levelCaps = { 63, 127, -1, -1 };
	private static short[] routeTiles;
	private static short[] routeStartEvents;
	private static byte[] routeStepCounts;
	private static short[] routeActions;
	private static short[] routeExtras;
	private static short[][] routePoints;
	private static int routeRequiredMask[];
	private static int routeFlags[];
	private static short stepPoints[][][];
	private static byte[][] stepRuleCounts;
	private static boolean ruleActive[][][];
	private static byte ruleTypes[][][];
	private static short ruleParams[][][][];
	private static short ruleEvents[][][];
	private static byte[][] stepExitCounts;
	private static short exitPoints[][][][];
	private static short exitEvents[][][];
	private static boolean exitFinal[][][];
	private static byte stepExtras[][][];
	// bit per finished route
	private static int doneRoutes;
	private static byte[][] chosenExits;
	private static byte[] readyRoutes;
	private static int actionValues[];
	private static int currentRoute = -1;
	private static int lastRoute = -1;
	private static int currentStep;
	private static boolean routeChanged;
	private static boolean needsRefresh;
	private static Sprite2 healthBar;
	private static Sprite2 manaBar;
	private static int TIER_VALUES[] = { 0, 1, 2, 3 };
	/**
	 * Bits 30, 28, 29 and 27, matching tiers 0 to 3.
	 */
	private static int TIER_MASKS[] = { 1073741824, 268435456, 536870912, 134217728 };
	private static int TIER_ROUTES[] = { 0, 3, 1, 2 };
	/**
	 * 10 << 2 = 40 ms until the first update.
	 */
	private static int frameDelay = 10 << 2;
	public static int frameStep;
	private static long lastFrameTime;
	private static int effectX[];
	private static int effectY[];
	private static int effectTimers[];
	private static int effectCount;
	public static short cursorX;
	public static short cursorY;
	public static byte mustHideHud;
	public static boolean animationEnabled = false;
	private static int[] progressCounts;
	public static short imagesWidth[];
	public static byte alternateMenuResult = -1;
	public static byte activeUnitSlot;
	public static byte hudMode = -1;
	public static byte fadeTarget = -1;
	public static byte attackSlot = -1;
	public static byte comboLevel;
	public static byte selectedChar;
	public static byte animationMode;
	public static byte currentRound;
	private static Page defaultPage;
	public static Page[] pages;
	public static short[][] layoutTable = {{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};

	/**
	 * Bit i of shownHints, so i must stay below 26, the table length. Hints 0 and 1 count as one,
	 * so showing either marks both.
	 */
	public static void showHintOnce(int i, int j, int k) {
		if ((shownHints & 1 << i) != 0)
			return;
		showHint(j, hintTitles[i], hintTexts[i], k);
		shownHints |= 1 << i;
		if (i == 0 || i == 1) {
			shownHints |= 1;
			shownHints |= 2;
		}
	}

	public static boolean isHintShown(int i) {
		if ((shownHints & 1 << i) != 0)
			return true;
		else
			return false;
	}

	private static void markHintShown(int i) {
		shownHints |= 1 << i;
	}

	private static void clearHint(int i) {
		shownHints &= ~(1 << i);
	}

	/**
	 * 0x18 is the starting cap and maps to 0, and 0x3f maps to 1. Every other cap, including 127
	 * and -1, maps to 2.
	 */
	private static int getTier() {
		switch (levelCap) {
		case 0x18:
			return 0;

		case 0x3f:
			return 1;
		}
		return 2;
	}

	private static void loadRoutes() {
		collectGarbage();
		routeTiles = new short[30];
		routeStartEvents = new short[30];
		routeStepCounts = new byte[30];
		routeActions = new short[30];
		routeExtras = new short[30];
		routePoints = new short[30][];
		routeRequiredMask = new int[30];
		routeFlags = new int[30];
		stepPoints = new short[30][][];
		stepRuleCounts = new byte[30][];
		stepExitCounts = new byte[30][];
		ruleActive = new boolean[30][][];
		ruleTypes = new byte[30][][];
		ruleParams = new short[30][][][];
		ruleEvents = new short[30][][];
		exitEvents = new short[30][][];
		exitFinal = new boolean[30][][];
		exitPoints = new short[30][][][];
		stepExtras = new byte[30][][];

		// all values in the table are big-endian, 16 bits unless noted
		byte[] dados = loadFileById( (short) 0x6b0d );
		// Read cursor into the table. Every field advances it, so the read order must match the
		// file exactly. Example: the bytes 0x01 0x2C read as 300.
		int i = 0;

		for( int e = 0; e < 30; e++ ) {
            routeTiles[e] = (short)( (dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff) );
            i += 2;
            
            routeStartEvents[e] = (short)( (dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff) );
            i += 2;
            
            // numero de passos da rota
            byte steps = routeStepCounts[e] = (byte) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            routeActions[e] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            short pointCount = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            routeExtras[e] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
            i += 2;
            
            // Lists hold count + 1 entries, so a count of 0 still reads one value. Example:
            // pointCount 2 reads 3 shorts, which is 6 bytes.
            routePoints[e] = new short[ pointCount + 1 ];
            for( int g = 0; g < pointCount + 1; g++ ) {
	            routePoints[e][g] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
	            i += 2;
            }
            
            // 32-bit masks
            routeRequiredMask[e] = dados[i] << 24 & ~0xffffff | dados[i+1] << 16 & 0xff0000 | dados[i+2] << 8 & 0xff00
            		| dados[i+3] & 0xff;
            i += 4;
            routeFlags[e] = dados[i] << 24 & ~0xffffff | dados[i+1] << 16 & 0xff0000 | dados[i+2] << 8 & 0xff00
            		| dados[i+3] & 0xff;
            i += 4;
            
            stepPoints[e] = new short[ steps ][];
            stepRuleCounts[e] = new byte[ steps ];
            stepExitCounts[e] = new byte[ steps ];
            ruleActive[e] = new boolean[ steps ][];
            ruleTypes[e] = new byte[ steps ][];
            ruleParams[e] = new short[ steps ][][];
            ruleEvents[e] = new short[ steps ][];
            exitEvents[e] = new short[ steps ][];
            exitFinal[e] = new boolean[ steps ][];
            exitPoints[e] = new short[ steps ][][];
            stepExtras[e] = new byte[ steps ][];
            
            for( int f = 0; f < steps; f++ ) {
	            short stepPointCount = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
	            i += 2;
	            stepPoints[e][f] = new short[ stepPointCount + 1 ];
	            for( int g = 0; g < stepPointCount + 1; g++ ) {
		            stepPoints[e][f][g] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
	            }
	            
	            // regras do passo
	            byte rules = stepRuleCounts[e][f] = (byte) (dados[i] << 8 & 0xff00 | dados[i+1] & 0xff);
	            i += 2;
	            
	            ruleActive[e][f] = new boolean[ rules ];
	            ruleTypes[e][f] = new byte[ rules ];
	            ruleParams[e][f] = new short[ rules ][];
	            ruleEvents[e][f] = new short[ rules ];
	            
	            for( int h = 0; h < rules; h++ ) {	            	
		            ruleActive[e][f][h] = (byte) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)) > 0;
		            i += 2;
		            
		            byte type = ruleTypes[e][f][h] = (byte) ( (dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
		            
					// Type 0 carries 4 params and types 1 and 2 carry 3. Any other type has no
					// params and its ruleParams entry stays null. The rule event word follows in
					// every case.
					switch( type ) {
						case 0:
							ruleParams[e][f][h] = new short[4];
							for( int k = 0; k < 4; k++ ) {
								ruleParams[e][f][h][k] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
								i += 2;
							}
							break;

						case 1:
							ruleParams[e][f][h] = new short[3];
							for( int k = 0; k < 3; k++ ) {
								ruleParams[e][f][h][k] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
								i += 2;
							}
							break;

						case 2:
							ruleParams[e][f][h] = new short[3];
							for( int k = 0; k < 3; k++ ) {
								ruleParams[e][f][h][k] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
								i += 2;
							}
							break;

						default:
							break;
					}

					// evento da regra
					ruleEvents[e][f][h] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff)); 
					i += 2;
	            }
	            
	            // saidas do passo (8 bits, low byte only)
	            byte exits = stepExitCounts[e][f] = (byte) dados[i+1];
	            i += 2;
	            
	            exitEvents[e][f] = new short[ exits ];
	            exitFinal[e][f] = new boolean[ exits ];
	            exitPoints[e][f] = new short[ exits ][];
	            
	            for( int h = 0; h < exits; h++ ) {
		            // evento
		            exitEvents[e][f][h] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
		            
		            // 1 encerra a rota nesta saida
		            short finalFlag = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            exitFinal[e][f][h] = finalFlag == 1;
		            i += 2;
		            
		            short exitPointCount = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
		            i += 2;
		            exitPoints[e][f][h] = new short[ exitPointCount + 1 ];
		            
		            for( int g = 0; g < exitPointCount + 1; g++ ) {
			            exitPoints[e][f][h][g] = (short) ((dados[i] << 8 & 0xff00) | (dados[i+1] & 0xff));
			            i += 2;
		            }
	            }
	            
	            byte k1 = (byte) (dados[i] << 8 & 0xff00 | dados[i+1] & 0xff);
	            i += 2;
	            
	            // A count of 0 or less stores null, so readers must check for it.
	            if( k1 > 0 ) {
	            	stepExtras[e][f] = new byte[k1];
	            	for( int h = 0; h < k1; h++ ) {
	            		 stepExtras[e][f][h] = (byte) (dados[i] << 8 & 0xff00 | dados[i+1] & 0xff);
	            		 i += 2;
	            	}
	            }else{
	            	stepExtras[e][f] = null;
	            }
            }
        }
        
		healthBar = Sprite2.create( (short) -24285 );
		healthBar.reset();
		manaBar = Sprite2.create( (short) 14277 );
		manaBar.reset();
		currentRoute = -1;
		lastRoute = -1;
		currentStep = -1;
		doneRoutes = 0;
		// The list is allocated once and reused across loads. -1 marks an empty slot and ends the
		// list.
		if (readyRoutes == null) {
			readyRoutes = new byte[15];
		}
		fillBytes(readyRoutes, -1);
		// -1 means no exit has been chosen for that step. chooseExit can also write -2 after a
		// final exit.
		chosenExits = new byte[30][];
		for (int k2 = 0; k2 < chosenExits.length; k2++) {
			chosenExits[k2] = new byte[ routeStepCounts[k2] ];
			for (int i3 = 0; i3 < chosenExits[k2].length; i3++) {
				chosenExits[k2][i3] = -1;
			}
		}
	}

	/**
	 * Ignored while no route is active or when flags is 12. Every active rule of this kind that
	 * matches fires its event, unless the event is -1.
	 */
	public static void onTrigger(int kind, int key, int flags, int f1, int f2) {

		if (currentRoute == -1 || flags == 12)
			return;
		for (int j = 0, l = ruleActive[currentRoute][currentStep].length; j < l; j++) {

			// pula regras inativas e avalia somente as do tipo atual
			if (!ruleActive[currentRoute][currentStep][j] || ruleTypes[currentRoute][currentStep][j] != kind)
				continue;

			// flag
			boolean accept = false;

			// pego os requisitos
			short[] req = ruleParams[currentRoute][currentStep][j];
			short evt = ruleEvents[currentRoute][currentStep][j];

			// analiza o tipo se aplica
			switch (kind) {

				case 0:
					accept = (req[1] ==
							key) && (req[0] == flags);
					break;

				// Conditions 1 and 4 also compare f2, and a req[2] of 0 accepts any f2.
				case 1:
					if (req[0] == 4 || req[0] == 1) {
						accept = (req[0] == flags) && (req[1] == f1) &&
								(req[2] == f2 || req[2] == 0);
					} else {
						// comportamento padrao
						accept = (req[0] == flags) && (req[1] == f1);
					}
					break;

				// Type 2 accepts any flags value of at least req[2].
				case 2:
					{
						accept = (req[1] ==
								key) && (req[2] <= flags);
						break;
					}

			}

			// redireciona a chamada
			if (evt != -1 && accept) {
				defaultPage.handle((int) evt);
			}

		}
	}

	/**
	 * Looks for a ready route on tile offset, scanning until the first -1 entry. The step 0
	 * markers are placed before the start event runs. collectReadyEvents then empties the ready
	 * list, because a route is now active.
	 */
	public static boolean startRoute(int offset) {

		boolean dialog = false;
		playCommand(4);

		// procura a rota para iniciar
		for (int i = 0; i < readyRoutes.length; i++) {
			if (readyRoutes[i] == -1)
				return false;
			if (routeTiles[ readyRoutes[i] ] == offset) {
				currentRoute = readyRoutes[i];

				// chama a rotina para iniciar
				currentStep = 0;
				runStepEvents();

				if (defaultPage.handle((int) routeStartEvents[ currentRoute ])) {
					dialog = true;
				}

				// seta variaveis
				beginAction(4, -1, -1);
				collectReadyEvents();
			}
		}

		// retorna a flag
		return dialog;
	}

	/**
	 * With no active route, returns {12, action, 0} for the ready route on tile nLife, or null.
	 * Otherwise it returns triples (param0, param2, param3) for matching type 0 rules that
	 * isActionType flags, and leaves pairs (code, value) in actionValues. Both arrays are sized
	 * for every rule of the step, and unused slots stay -1.
	 */
	private static int[] collectActions(int nLife) {
		actionValues = null;

		if (currentRoute == -1) {
			int tablePos = 0;
			for (int i = 0; i < readyRoutes.length; i++)
				if (readyRoutes[i] == -1)
					break;
				else if (readyRoutes[i] != -1 && routeTiles[readyRoutes[i]] == nLife) {
					return new int[] { 12, routeActions[readyRoutes[i]], 0 };
				}
			return null;
		}

		// temporario de pesquisa
		int[] searches = new int[ ruleTypes[currentRoute][currentStep].length * 3 ];
		actionValues = new int[ ruleTypes[currentRoute][currentStep].length << 1 ];
		fillInts(searches, -1);
		fillInts(actionValues, -1);
		int tableTearOffIndex = 0;
		int actionTableTearOffIndex = 0;

		for (int i = 0, l = ruleTypes[currentRoute][currentStep].length; i < l; i++) {

			// pula regras inativas
			if (!ruleActive[currentRoute][currentStep][i])
				continue;

			// pega a entrada pra avaliar
			short[] current = ruleParams[currentRoute][currentStep][i];

			if (ruleTypes[currentRoute][currentStep][i] == 0) {

				// aceita o valor exato, ou 0 quando o valor e menor que 21
				int ol = nLife;
				// Example: nLife 15 matches a rule whose param1 is 15 or 0. nLife 30 matches only
				// a param1 of 30.
				if (current[1] == ol || (ol < 21 && current[1] == 0)) {
					if (isActionType(current[0], 1)) {
						searches[tableTearOffIndex] = current[0];
						searches[tableTearOffIndex + 1] = current[2];
						searches[tableTearOffIndex + 2] = current[3];
						tableTearOffIndex += 3;
					} else {
						actionValues[actionTableTearOffIndex] = current[0];
						actionValues[actionTableTearOffIndex + 1] = current[3];
						actionTableTearOffIndex += 2;
					}
				}

			} else if (ruleTypes[currentRoute][currentStep][i] == 1) {

				boolean pass = true;

				// analiza a condicao
				short t = current[0];
				short v1 = current[2];

				// Conditions 1 and 4 also require param2 to equal nLife or be 0, otherwise no pair
				// is written.
				switch (t) {

					case 0:
						{
							actionValues[actionTableTearOffIndex] = 31;
							break;
						}

					case 1:
						{
							if (v1 != nLife && v1 != 0) {
								pass = false;
								break;
							}
							actionValues[actionTableTearOffIndex] = 49;
							break;
						}

					case 2:
						{
							actionValues[actionTableTearOffIndex] = 50;
							break;
						}

					case 3:
						{
							actionValues[actionTableTearOffIndex] = 32;
							break;
						}

					case 4:
						{
							if (v1 != nLife && v1 != 0) {
								pass = false;
								break;
							}
							actionValues[actionTableTearOffIndex] = 80;
							break;
						}

					default:
						break;

				}

				if (pass) {
					actionValues[actionTableTearOffIndex + 1] = 0;
					actionTableTearOffIndex += 2;
				}

			}
		}

		return searches;
	}

	/**
	 * actionValues holds (action, value) pairs. Returns the value of the first pair whose action
	 * matches, or -1 when there is no match or no list.
	 */
	private static byte findActionValue(int action) {
		if (actionValues == null) {
			return -1;
		}
		for (int t = 0; t < actionValues.length; t += 2) {
			if (actionValues[t] == action) {
				return (byte) actionValues[t + 1];
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the ready list and its layer 3 markers. It only fills the list while no route is
	 * active, and it stops at 15 entries.
	 */
	private static void collectReadyEvents() {

		// limpa todos
		for (int u = 0; u < readyRoutes.length; u++) {
			readyRoutes[u] = -1;
		}
		removeSprite(-1000, 3);

		if (currentRoute != -1)
			return;
		int prim = 0;

		// analizar todas as rotas disponiveis para eventuais ativacoes
		for (int r = 0; r < 30; r++) {

			// caso ja tenha visitado nao testa
			if (isStageDone(r))
				continue;

			// vai: nenhuma condicao de tipo encontrada; ok: rota liberada
			boolean vai = true;
			boolean ok = false;
			for (int i = 0; i < TIER_VALUES.length; i++) {

				// The tier masks are bits 30, 28, 29 and 27, never bit 31, so the > 0 test is
				// enough. A route that carries any tier bit is ready only when state value (0, 4)
				// equals that tier.
				if ((routeFlags[r] & TIER_MASKS[i]) > 0) {

					vai = false;

					// se nao tem este tipo, ignora
					if (getStateValue(0, 4) != TIER_VALUES[i])
						continue;

					ok = true;
					break;
				}
			}

			// caso haja condicoes anteriores
			if (vai && (routeFlags[r] & 1 << 24) > 0) {
				for (int i = 0; i < TIER_VALUES.length; i++) {
					vai = false;
					if (getStateValue(0, 4) == TIER_VALUES[i] && isStageDone(TIER_ROUTES[i])) {
						ok = true;
						break;
					}
				}
			}

			if (vai) {
				// todas as rotas requeridas precisam estar concluidas
				ok = true;
				for (int i = 0; i < 30; i++) {

					if (i >= 32) {
						if ((routeFlags[r] & 1 << (i - 32)) > 0) {
							if (!isStageDone(i - 32)) {
								ok = false;
								break;
							}
						}
					} else {
						// Bit i of routeRequiredMask means route i must be done. Example: a mask
						// of 0x5 requires routes 0 and 2.
						if ((routeRequiredMask[r] & 1 << (i)) > 0) {
							if (!isStageDone(i)) {
								ok = false;
								break;
							}

						}
					}
				}
			}

			// Bit 26 needs progressCounts[0] > progressCounts[1], and bit 25 needs the opposite.
			// Either one can veto a route already found ready.
			if ((routeFlags[r] & 1 << 26) != 0) {
				if (progressCounts[0] <= progressCounts[1]) {
					ok = false;
				}
			}

			if ((routeFlags[r] & 1 << 25) != 0) {
				if (progressCounts[0] > progressCounts[1]) {
					ok = false;
				}
			}

			// entao voce esta apto...
			if (ok) {
				readyRoutes[prim] = (byte) r;
				prim++;
				addSprite(routeTiles[r], 3, -1);

				// limite alcancavel
				if (prim >= readyRoutes.length)
					return;
			}
		}

	}

	/**
	 * One bit per route, and route ids stay below 30.
	 */
	private static boolean isStageDone(int quadro) {
		if ((doneRoutes & 1 << quadro) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Replaces the layer 2 markers with the tiles of the step's active rules. These are param1 for
	 * type 0, param1 of type 2 when param0 is 0, and param2 of type 1 condition 4.
	 */
	private static void runStepEvents() {

		if (currentRoute == -1 || currentStep == -1)
			return;
		removeSprite(-1000, 2);

		boolean[] on = ruleActive[currentRoute][currentStep];
		short[][] pts = ruleParams[currentRoute][currentStep];

		for (int i = 0; i < on.length; i++) {

			// pula regras inativas
			if (!on[i])
				continue;

			// ve o tipo
			byte type = ruleTypes[currentRoute][currentStep][i];
			if (type == 0) {
				addSprite(pts[i][1], 2, -1);
			} else if (type == 2) {
				short action = pts[i][0];
				short ong = pts[i][1];
				if (action == 0) {
					addSprite(ong, 2, -1);
				}
			} else if (type == 1) {
				short kT = pts[i][0];
				if (kT == 4) {
					short oz = pts[i][2];
					addSprite(oz, 2, -1);
				}
			}

		}

	}

	/**
	 * Records the chosen exit and advances the step before its event runs, so the handler already
	 * sees the next step. A final exit, or passing the last step, ends the route: its done bit is
	 * set, the ready list is rebuilt, and the exit groups are rechecked.
	 */
	public static boolean chooseExit(int trigger) {

		playCommand(4);

		// retorno
		boolean ok = false;

		// verifica se a saida encerra a rota
		boolean already = (exitFinal[currentRoute][currentStep][trigger]);
		chosenExits[currentRoute][currentStep] = (byte) trigger;

		short evt = exitEvents[currentRoute][currentStep][trigger];

		// conta o acumulador
		currentStep++;

		// analiza se há evento para chamar
		if (defaultPage.handle((int) evt)) {
			ok = true;
		}

		if (already) {
			chosenExits[currentRoute][currentStep] = -2;
		}

		// analiza se ainda tem mais passos para seguir
		if (currentStep >= routeStepCounts[currentRoute] || already) {

			// limpa os eventos atuais
			removeSprite(-1000, 2);

			// fim da rota
			playCommand(6);
			doneRoutes |= 1 << currentRoute;
			lastRoute = currentRoute;
			currentRoute = -1;
			currentStep = -1;

			routeChanged = true;

			// pesquisa novos caminhos
			collectReadyEvents();

			// analiza se bateu os requisitos para acoes futuras
			checkStageGroups(true);
			beginAction(4, -1, 1);

		} else {
			runStepEvents();
			beginAction(4, -1, 1);
		}

		return ok;
	}

	/**
	 * An exit slot fires once all of its required routes are done. Example: finishing routes 7 and
	 * 11 sets levelCap to 63, so getTier returns 1, and exit id 1 gets item 9.
	 */
	private static void checkStageGroups(boolean changeAct) {

		// pesquisa saidas
		for (int i = 0; i < exitIds.length; i++) {
			if (isStageBitSet(exitIds[i])) {
				continue;
			}

			// todas as rotas requeridas precisam estar concluidas
			boolean cmd = true;
			for (int j = 0; j < exitRequirements[i].length; j++) {
				if (!isStageDone(exitRequirements[i][j])) {
					cmd = false;
				}
			}

			if (cmd) {

				levelCap = levelCaps[i];

				// quadro (-1 = nenhum)
				if (exitStages[i] != -1) {
					setStage2(exitStages[i]);
				}

				setExitParams(exitIds[i], exitItems[i], exitMinLevels[i], 0);
			}
		}

		if (changeAct && questEnabled) {
			questCompleted = true;
		}

	}

	public static void setRuleActive(int i, boolean active) {
		ruleActive[currentRoute][currentStep][i] = active;
		needsRefresh = true;
	}

	// combina os sprites do vetor num unico sprite
	private static Sprite buildSprite(short[] sprites) {
		Sprite oil;

		// tem mais de um elemento?
		int len = sprites.length - 1;
		if (len > 0) {

			// combina os sprites
			oil = Renderer.findSprite(sprites[0]);
			Sprite tx[] = new Sprite[len];
			for (int i = 0; i < len; i++) {
				tx[i] = Renderer.findSprite(sprites[i + 1]);
			}

			oil = Renderer.combine(oil, tx);

			// libera o vetor
			for (int o2 = 0; o2 < len; o2++) {
				tx[o2] = null;
			}
		} else {
			oil = Renderer.findSprite(sprites[0]);
		}

		// devolve
		return oil;
	}

	/**
	 * Backdated 24 ms so the first update measures a real interval.
	 */
	private static void initTiming() {
		lastFrameTime = System.currentTimeMillis() - 24L;
		frameDelay = 10 << 2;
		frameStep = mulFixed(frameDelay << 16, 65);
	}

	private static void updateTiming() {
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastFrameTime);
		// Clamped to 12..200 ms, so a long stall advances at most 200 ms in one frame.
		if (elapsed < 12) {
			elapsed = 12;
		} else if (elapsed > 200) {
			elapsed = 200;
		}
		lastFrameTime = now;
		frameDelay = elapsed;
		frameStep = mulFixed(frameDelay << 16, 65);
	}

	public static void idleUpdate() {
	}

	public static int zeroValue() {
		return 0;
	}

	private static void fillInts(int[] target, int value) {
		int j = target.length;
		while (--j >= 0) {
			target[j] = -1;
		}
	}

	private static void fillBytes(byte[] target, int value) {
		int j = target.length;
		while (--j >= 0) {
			target[j] = (byte) value;
		}
	}

	/**
	 * Scans the first count entries from the end, so the last match wins, and returns -1 when
	 * there is none.
	 */
	private static int indexOfShort(int needle, short[] values, int count) {
		int i = count;
		while (--i >= 0) {
			if (values[i] == needle) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The arrays may be null after releaseEffects. -131072000 is -2000 << 16, which parks each
	 * effect far off screen.
	 */
	private static void resetEffects() {
		effectCount = 0;
		if (effectTimers != null) {
			for (int i = 0; i < effectTimers.length; i++) {
				effectY[i] = -131072000;
				effectTimers[i] = 0;
			}
		}
	}

	private static void releaseEffects() {
		freeRange(12106, 20);
		effectTimers = null;
		effectX = null;
		effectY = null;
		collectGarbage();
	}

	/**
	 * Same transform as setView, but relative to the camera offset.
	 */
	private static void setViewFromOffset(int angle, int radius) {
		int xday = mulFixed(mulFixed(angle - radius, 58617), 1172343);
		int yday = mulFixed(mulFixed(angle + radius, 29308), 1172343);
		cursorX = (short) (8 + (((xday - cameraOffsetX) >> 16)));
		cursorY = (short) (4 + (((yday - cameraOffsetY) >> 16)));
	}

	public static void setView(int angle, int radius) {
		int xday = mulFixed(mulFixed(angle - radius, 58617), 1172343);
		int yday = mulFixed(mulFixed(angle + radius, 29308), 1172343);
		cursorX = (short) (8 + (xday >> 16));
		cursorY = (short) (4 + (yday >> 16));
	}

	/**
	 * Items are pushed in reverse order and then popped in forward order.
	 */
	private static void applyStepList(short[] bytes) {
		// processa a fila de itens de tras para frente
		for (int i = bytes.length; --i >= 0;) {
			pushItem(bytes[i]);
		}

		for (int j = 0; j < bytes.length; j++) {
			popItem(bytes[j]);
		}

	}
}
