package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int frameCounter = 0;
	private static int dragIndex = 0;
	private static int animPhase = 0;
	private static int cursorIndex2 = 0;
	private static int actionTimer = 0;
	public static Graphics graphics;
	private static int selectedIndex2;
	private static boolean dirty4;
	private static byte currentLevel = -1;
	private static byte[] dirDx = {(byte) 1, (byte) 0, (byte) -1, (byte) 0};
	private static byte[] dirDy = {(byte) 0, (byte) 1, (byte) 0, (byte) -1};
	private static int bulletCount;
	private static short[] bulletX;
	private static short[] bulletY;
	private static short[] bulletDX;
	private static short[] bulletDY;
	private static short[] bulletType;
	private static short cursorTile;
	private static int goalDx;
	private static int goalDy;
	private static short goalNode;
	private static short scrollY;
	private static int mapWidth2;
	public static byte[] buffer2;
	private static short[] stageTable;
	private static byte tileSet;
	private static byte[] scratchBytes;
	private static byte mapWidth;
	private static byte currentLevel2;
	public static byte soundVolume;
	public static byte cellFlag;
	private static boolean firstRun = true;
	private static boolean musicOn = true;
	public static byte levelIndex;
	private static short[] slotSpriteValues = new short[24];
	private static byte[] animFrames = new byte[30];
	private static byte[] inventory = new byte[18];
	private static short[] buffer = new short[42];
	private static short[] initialShorts = new short[3];
	private static byte[] bufferBytes;
	private static boolean[] hitFlags;
	private static int fixedStep;
	private static short flagMask = 24;
	private static boolean[] menuFlags = new boolean[3];
	private static int currentSlot2 = 0;
	private static short[][][] shortTables;
	private static boolean[][][] visited;
	private static int saveCounter;
	private static byte[][] mapData;
	private static int currentStage = -1;
	private static int subIndex = -1;
	private static int currentLevel3;
	private static short spawnTile;
	public static byte status;
	private static int idleTimer;
	private static short[][] colorTable2;
	public static int playerCount;
	private static short[][] cardStats;
	private static ValueList activeSprite;
	private static byte[] boardSettings = {15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
	private static byte[] flagBytes;
	private static int[] intTable1;
	private static int[] activeSlots;
	private static boolean[] boolFlags1;
	private static int saveSize;
	public static boolean[] boolFlags2;
	public static int sharedValue;
	public static short[] auxShorts;
	public static short[] extraShorts;
	public static byte activeIndex = -1;
	public static Entity[] entities;
	public static byte[] entityData;
	public static byte hudMode = -1;
	public static byte fadeTarget = -1;
	public static byte attackSlot = -1;

	// A* search on the tile grid; nodes are packed as (x << 8 | y). The path is written to buffer2
	// as (x, y) byte pairs from start to goal, and its length in bytes is returned, or -1 if none.
	public static int findPath(int startX, int startY, int goalX, int goalY, byte heading, boolean useHeading) {
		int goalTile = tileAt(goalX, goalY);
		if (goalTile == 3) return -1;
		// Every call starts with an empty open list and no slots. Clearing the cell-to-slot map is
		// what drops all per-node costs, scores and parents from the previous search.
		bulletCount = 0;
		cursorTile = (short) 0;
		short[] indexMap = bulletType;
		int slot = indexMap.length - 1;
		for (; slot >= 0; slot--) indexMap[slot] = (short) -1;
		short startNode = packCoords(startX, startY);
		scrollY = startNode;
		short targetNode = packCoords(goalX, goalY);
		goalNode = targetNode;
		// The goal is kept in local coordinates because heuristic() compares it with packed nodes,
		// which are local.
		goalDx = goalX - soundVolume;
		goalDy = goalY - cellFlag;
		pushOpen(startNode);
		setCost(startNode, (short) 0);
		setScore(startNode, heuristic(startNode));
		// 30920 is a parent that no packed node here produces. Path rebuilding stops when it
		// reaches this value, so the start node's pair is written last.
		setParent(startNode, (short) 30920);
		// Without a heading, neighbours are tried starting from this direction. Order only matters
		// for ties, since the pick below keeps the first of equal scores.
		byte direction = directionBetween(startX, startY, goalX, goalY);
		while (bulletCount > 0) {
			short bestScore = (short) 32767;
			int bestIndex = -1;
			int i = 0;
			for (; i < bulletCount; i++) {
				short candidate = bulletX[i];
				int candidateIndex = nodeIndex(candidate);
				short score;
				// Strict < keeps the earliest-pushed node among equal scores.
				if ((score = bulletY[candidateIndex]) < bestScore) {
					bestScore = score;
					bestIndex = i;
				}
			}
			short current = bulletX[bestIndex];
			if (current == goalNode) {
				byte[] path = buffer2;
				short length = 0;
				short node = goalNode;
				while (node != 30920) {
					path[length] = (byte) (node >> 8);
					path[length + 1] = (byte) node;
					length += 2;
					short previous = node;
					int nodeSlot = nodeIndex(node);
					node = bulletDY[nodeSlot];
				}
				// The pairs are reversed in place so the path runs start to goal. For length 6
				// (three nodes), k takes 0 and 2. Pair 0 swaps with pair 2, and pair 1 swaps with
				// itself.
				int half = length >> 1;
				int k = 0;
				for (; k < half; k += 2) {
					byte savedX = path[k];
					byte savedY = path[k + 1];
					path[k] = path[length - 2 - k];
					path[k + 1] = path[length - 1 - k];
					path[length - 2 - k] = savedX;
					path[length - 1 - k] = savedY;
				}
				return length;
			}
			// Removing the node shifts the later entries down, so the open list keeps its push
			// order.
			short removed = current;
			int j = 0;
			while (j < bulletCount) {
				if (bulletX[j] == removed) {
					for (int k = j; k < bulletCount - 1; k++) bulletX[k] = bulletX[k + 1];
					bulletCount--;
					break;
				}
				j++;
			}
			// Index is x + mapWidth2 * y, the same one nodeIndex() uses. A cell with a slot counts
			// as reached.
			int closedIndex = (current >> 8) + mapWidth2 * (current & 255);
			if (bulletType[closedIndex] == -1) {
				bulletType[closedIndex] = cursorTile;
				cursorTile++;
			}
			int currentX = current >> 8;
			int currentY = current & 255;
			for (int dir = 0; dir < 4; dir++) {
				int side;
				if (!useHeading) {
					side = dir + direction;
				} else {
					side = dir + heading;
					if (dir == 0 || dir == 3) continue;
				}
				if (side >= 4) side -= 4;
				int nextX = currentX + dirDx[side];
				int nextY = currentY + dirDy[side];
				byte tile = 3;
				// Neighbour bounds use the local grid, mapWidth by currentLevel2. Anything outside
				// counts as blocked (3).
				if (nextX >= 0 && nextY >= 0 && nextX < mapWidth && nextY < currentLevel2) {
					tile = scratchBytes[mapWidth * nextY + nextX];
				}
				if (tile == 3) continue;
				// The search fails once 600 node slots have been handed out, which caps the work
				// per call.
				if (cursorTile >= 600) return -1;
				short next = (short) (nextX << 8 | nextY);
				int nextIndex = (next >> 8) + mapWidth2 * (next & 255);
				// Any cell that already owns a slot has been reached before, so it is not pushed
				// again.
				if (bulletType[nextIndex] != -1) continue;
				boolean inOpen = false;
				int k = 0;
				for (; k < bulletCount; k++) {
					if (bulletX[k] == next) {
						inOpen = true;
						break;
					}
				}
				if (inOpen) {
					int cost = getCost(current) + stepCost(tile);
					if (cost > getCost(next)) {
						setParent(next, current);
						setCost(next, (short) cost);
						setScore(next, (short) (cost + heuristic(next)));
					}
					continue;
				}
				setParent(next, current);
				short cost = (short) (getCost(current) + stepCost(tile));
				short estimate = heuristic(next);
				setCost(next, cost);
				setScore(next, (short) (cost + estimate));
				pushOpen(next);
			}
			useHeading = false;
		}
		return -1;
	}

	private static boolean isWalkable(int x, int y) {
		int tile = tileAt(x, y);
		if (tile != 3) return true;
		return false;
	}

	// Maps a packed node to its slot in the search tables, allocating a new slot on first use
	private static int nodeIndex(short node) {
		int cell = (node >> 8) + mapWidth2 * (node & 255);
		short index = bulletType[cell];
		if (index == -1) {
			bulletType[cell] = cursorTile;
			index = cursorTile;
			cursorTile++;
		}
		return index;
	}

	// Tile type at a map position; 3 (blocked) outside the grid
	private static int tileAt(int x, int y) {
		int localX = x - soundVolume;
		int localY = y - cellFlag;
		byte tile = 3;
		if (localX >= 0 && localY >= 0 && localX < mapWidth && localY < currentLevel2) {
			tile = scratchBytes[mapWidth * localY + localX];
		}
		return tile;
	}

	private static void pushOpen(short node) {
		bulletX[bulletCount] = node;
		bulletCount++;
	}

	/**
	 * Tile 0 costs 10, tile 1 costs 8 and any other walkable tile costs 12. Tile 3 never gets
	 * here.
	 */
	private static short stepCost(int tile) {
		if (tile == 0) return 10;
		if (tile == 1) return 8;
		return 12;
	}

	// Manhattan distance to the goal, scaled
	private static short heuristic(short node) {
		int dx = goalDx - (node >> 8);
		int dy = goalDy - (node & 255);
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		return (short) ((dx + dy) * 15);
	}

	private static void setParent(short node, short parent) {
		int index = nodeIndex(node);
		bulletDY[index] = parent;
	}

	private static void setScore(short node, short score) {
		int index = nodeIndex(node);
		bulletY[index] = score;
	}

	private static void setCost(short node, short cost) {
		int index = nodeIndex(node);
		bulletDX[index] = cost;
	}

	private static short getCost(short node) {
		int index = nodeIndex(node);
		return bulletDX[index];
	}

	// Marks a tile as blocked, remembering its old value for restoreTiles()
	public static void blockTile(int x, int y) {
		int localX = x - soundVolume;
		int localY = y - cellFlag;
		int entry = tileSet << 1;
		int cell = mapWidth * localY + localX;
		short oldTile = (short) scratchBytes[cell];
		stageTable[entry] = (short) cell;
		stageTable[entry + 1] = oldTile;
		scratchBytes[cell] = (byte) 3;
		tileSet++;
	}

	public static void blockRow(int x1, int x2, int y, int skip1, int skip2) {
		short[] saved = stageTable;
		byte[] grid = scratchBytes;
		int fromX = x1 - soundVolume;
		int toX = x2 - soundVolume;
		int localY = y - cellFlag;
		int skipA = skip1 - soundVolume;
		int skipB = skip2 - soundVolume;
		// Endpoints may come in either order and both are included: x1 = 5, x2 = 2 covers four
		// cells. skipA and skipB are compared with the step counter k.
		if (fromX > toX) {
			int swap = fromX;
			fromX = toX;
			toX = swap;
		}
		int entry = tileSet << 1;
		int rowStart = mapWidth * localY + fromX;
		int count = toX - fromX + 1;
		int k = 0;
		for (; k < count; k++) {
			if (k != skipA && k != skipB) {
				int cell = rowStart + k;
				saved[entry] = (short) cell;
				saved[entry + 1] = (short) grid[cell];
				grid[cell] = (byte) 3;
				tileSet++;
				entry += 2;
			}
		}
	}

	public static void blockColumn(int y1, int y2, int x, int skip1, int skip2) {
		short[] saved = stageTable;
		byte[] grid = scratchBytes;
		int localX = x - soundVolume;
		int fromY = y1 - cellFlag;
		int toY = y2 - cellFlag;
		int skipA = skip1 - cellFlag;
		int skipB = skip2 - cellFlag;
		if (fromY > toY) {
			int swap = fromY;
			fromY = toY;
			toY = swap;
		}
		int entry = tileSet << 1;
		int cell = mapWidth * fromY + localX;
		int count = toY - fromY + 1;
		int k = 0;
		for (; k < count; k++) {
			// A skipped step still moves cell down one row, so later cells stay aligned.
			if (k == skipA || k == skipB) cell += mapWidth;
			else {
				int current = cell;
				saved[entry] = (short) current;
				saved[entry + 1] = (short) grid[current];
				grid[current] = (byte) 3;
				tileSet++;
				entry += 2;
				cell += mapWidth;
			}
		}
	}

	public static void blockRect(int x1, int y1, int x2, int y2) {
		short[] saved = stageTable;
		byte[] grid = scratchBytes;
		int fromX = x1 - soundVolume;
		int toX = x2 - soundVolume;
		int fromY = y1 - cellFlag;
		int toY = y2 - cellFlag;
		// Both axes are normalised, so any two opposite corners give the same inclusive rectangle.
		if (fromX > toX) {
			int swap = fromX;
			fromX = toX;
			toX = swap;
		}
		if (fromY > toY) {
			int swap = fromY;
			fromY = toY;
			toY = swap;
		}
		int entry = tileSet << 1;
		int rowStart = mapWidth * fromY + fromX;
		int rows = toY - fromY + 1;
		int columns = toX - fromX + 1;
		int row = 0;
		while (row < rows) {
			int column = 0;
			while (column < columns) {
				int cell = rowStart + column;
				saved[entry] = (short) cell;
				saved[entry + 1] = (short) grid[cell];
				grid[cell] = (byte) 3;
				tileSet++;
				entry += 2;
				column++;
			}
			rowStart += mapWidth;
			row++;
		}
	}

	// Puts back every tile changed by the block methods, newest first
	public static void restoreTiles() {
		if (tileSet == 0) return;
		short[] saved = stageTable;
		byte[] grid = scratchBytes;
		for (int k = tileSet; --k >= 0; ) {
			int entry = k << 1;
			grid[saved[entry]] = (byte) saved[entry + 1];
		}
		tileSet = 0;
	}

	private static void saveSlot() {
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column <= 20; column++) buffer[row * 21 + column] = cardStats[row][column];
		}
		for (int k = 0; k < 3; k++) initialShorts[k] = colorTable2[0][k];
		int total = 0;
		// All 30 mapData rows are flattened one after another, so every row must be non-null.
		for (int level = 0; level < 30; level++) {
			for (int k = 0; k < mapData[level].length; k++) total++;
		}
		bufferBytes = new byte[total];
		fillBytes(bufferBytes, (byte) -1);
		int index = 0;
		for (int level = 0; level < 30; level++) {
			for (int k = 0; k < mapData[level].length; k++) bufferBytes[index++] = mapData[level][k];
		}
		// hitFlags is refreshed only when both the stage and the level are set. Otherwise whatever
		// hitFlags already holds is written, or a zero count if it is null.
		if (currentStage != -1 && currentLevel3 != -1) {
			hitFlags = new boolean[visited[currentStage][currentLevel3].length];
			for (int k = 0; k < hitFlags.length; k++) hitFlags[k] = visited[currentStage][currentLevel3][k];
		}
		int slot = currentSlot2;
		// 80 is the fixed part: eight ints (32 bytes), two shorts (4), four bytes (4), plus ten
		// 4-byte array counts (40).
		int size = 80;
		if (boardSettings != null) size += boardSettings.length;
		if (flagBytes != null) size += flagBytes.length;
		if (bufferBytes != null) size += bufferBytes.length;
		if (boolFlags1 != null) size += boolFlags1.length;
		if (boolFlags2 != null) size += boolFlags2.length;
		if (hitFlags != null) size += hitFlags.length;
		if (initialShorts != null) size += initialShorts.length << 1;
		if (buffer != null) size += buffer.length << 1;
		if (intTable1 != null) size += intTable1.length << 2;
		if (activeSlots != null) size += activeSlots.length << 2;
		byte[] data = new byte[size];
		int pos = 0;
		// All multi-byte values are little-endian, lowest byte first. The field order and widths
		// here define the layout of the stored record.
		data[pos++] = (byte) playerCount;
		data[pos++] = (byte) (playerCount >> 8);
		data[pos++] = (byte) (playerCount >> 16);
		data[pos++] = (byte) (playerCount >>> 24);
		data[pos++] = (byte) saveSize;
		data[pos++] = (byte) (saveSize >> 8);
		data[pos++] = (byte) (saveSize >> 16);
		data[pos++] = (byte) (saveSize >>> 24);
		data[pos++] = (byte) idleTimer;
		data[pos++] = (byte) (idleTimer >> 8);
		data[pos++] = (byte) (idleTimer >> 16);
		data[pos++] = (byte) (idleTimer >>> 24);
		data[pos++] = (byte) currentStage;
		data[pos++] = (byte) (currentStage >> 8);
		data[pos++] = (byte) (currentStage >> 16);
		data[pos++] = (byte) (currentStage >>> 24);
		data[pos++] = (byte) subIndex;
		data[pos++] = (byte) (subIndex >> 8);
		data[pos++] = (byte) (subIndex >> 16);
		data[pos++] = (byte) (subIndex >>> 24);
		data[pos++] = (byte) currentLevel3;
		data[pos++] = (byte) (currentLevel3 >> 8);
		data[pos++] = (byte) (currentLevel3 >> 16);
		data[pos++] = (byte) (currentLevel3 >>> 24);
		data[pos++] = (byte) saveCounter;
		data[pos++] = (byte) (saveCounter >> 8);
		data[pos++] = (byte) (saveCounter >> 16);
		data[pos++] = (byte) (saveCounter >>> 24);
		data[pos++] = (byte) fixedStep;
		data[pos++] = (byte) (fixedStep >> 8);
		data[pos++] = (byte) (fixedStep >> 16);
		data[pos++] = (byte) (fixedStep >>> 24);
		data[pos++] = (byte) flagMask;
		data[pos++] = (byte) (flagMask >> 8);
		data[pos++] = (byte) spawnTile;
		data[pos++] = (byte) (spawnTile >> 8);
		data[pos++] = hudMode;
		data[pos++] = fadeTarget;
		data[pos++] = attackSlot;
		data[pos++] = levelIndex;
		int settingsCount = 0;
		if (boardSettings == null) settingsCount = 0;
		else settingsCount = boardSettings.length;
		data[pos++] = (byte) settingsCount;
		data[pos++] = (byte) (settingsCount >> 8);
		data[pos++] = (byte) (settingsCount >> 16);
		data[pos++] = (byte) (settingsCount >>> 24);
		for (int k = 0; k < settingsCount; k++) data[pos++] = boardSettings[k];
		int flagCount = 0;
		if (flagBytes == null) flagCount = 0;
		else flagCount = flagBytes.length;
		data[pos++] = (byte) flagCount;
		data[pos++] = (byte) (flagCount >> 8);
		data[pos++] = (byte) (flagCount >> 16);
		data[pos++] = (byte) (flagCount >>> 24);
		for (int k = 0; k < flagCount; k++) data[pos++] = flagBytes[k];
		int mapByteCount = 0;
		if (bufferBytes == null) mapByteCount = 0;
		else mapByteCount = bufferBytes.length;
		data[pos++] = (byte) mapByteCount;
		data[pos++] = (byte) (mapByteCount >> 8);
		data[pos++] = (byte) (mapByteCount >> 16);
		data[pos++] = (byte) (mapByteCount >>> 24);
		for (int k = 0; k < mapByteCount; k++) data[pos++] = bufferBytes[k];
		int firstFlagCount = 0;
		if (boolFlags1 == null) firstFlagCount = 0;
		else firstFlagCount = boolFlags1.length;
		data[pos++] = (byte) firstFlagCount;
		data[pos++] = (byte) (firstFlagCount >> 8);
		data[pos++] = (byte) (firstFlagCount >> 16);
		data[pos++] = (byte) (firstFlagCount >>> 24);
		for (int k = 0; k < firstFlagCount; k++) data[pos++] = (byte) (boolFlags1[k] ? 1 : 0);
		int secondFlagCount = 0;
		if (boolFlags2 == null) secondFlagCount = 0;
		else secondFlagCount = boolFlags2.length;
		data[pos++] = (byte) secondFlagCount;
		data[pos++] = (byte) (secondFlagCount >> 8);
		data[pos++] = (byte) (secondFlagCount >> 16);
		data[pos++] = (byte) (secondFlagCount >>> 24);
		for (int k = 0; k < secondFlagCount; k++) data[pos++] = (byte) (boolFlags2[k] ? 1 : 0);
		int hitCount = 0;
		if (hitFlags == null) hitCount = 0;
		else hitCount = hitFlags.length;
		data[pos++] = (byte) hitCount;
		data[pos++] = (byte) (hitCount >> 8);
		data[pos++] = (byte) (hitCount >> 16);
		data[pos++] = (byte) (hitCount >>> 24);
		for (int k = 0; k < hitCount; k++) data[pos++] = (byte) (hitFlags[k] ? 1 : 0);
		int initialCount = 0;
		if (initialShorts == null) initialCount = 0;
		else initialCount = initialShorts.length;
		data[pos++] = (byte) initialCount;
		data[pos++] = (byte) (initialCount >> 8);
		data[pos++] = (byte) (initialCount >> 16);
		data[pos++] = (byte) (initialCount >>> 24);
		for (int k = 0; k < initialCount; k++) {
			data[pos++] = (byte) initialShorts[k];
			data[pos++] = (byte) (initialShorts[k] >> 8);
		}
		int statCount = 0;
		if (buffer == null) statCount = 0;
		else statCount = buffer.length;
		data[pos++] = (byte) statCount;
		data[pos++] = (byte) (statCount >> 8);
		data[pos++] = (byte) (statCount >> 16);
		data[pos++] = (byte) (statCount >>> 24);
		for (int k = 0; k < statCount; k++) {
			data[pos++] = (byte) buffer[k];
			data[pos++] = (byte) (buffer[k] >> 8);
		}
		int intCount = 0;
		if (intTable1 == null) intCount = 0;
		else intCount = intTable1.length;
		data[pos++] = (byte) intCount;
		data[pos++] = (byte) (intCount >> 8);
		data[pos++] = (byte) (intCount >> 16);
		data[pos++] = (byte) (intCount >>> 24);
		for (int k = 0; k < intCount; k++) {
			data[pos++] = (byte) intTable1[k];
			data[pos++] = (byte) (intTable1[k] >> 8);
			data[pos++] = (byte) (intTable1[k] >> 16);
			data[pos++] = (byte) (intTable1[k] >>> 24);
		}
		int slotCount = 0;
		if (activeSlots == null) slotCount = 0;
		else slotCount = activeSlots.length;
		data[pos++] = (byte) slotCount;
		data[pos++] = (byte) (slotCount >> 8);
		data[pos++] = (byte) (slotCount >> 16);
		data[pos++] = (byte) (slotCount >>> 24);
		for (int k = 0; k < slotCount; k++) {
			data[pos++] = (byte) activeSlots[k];
			data[pos++] = (byte) (activeSlots[k] >> 8);
			data[pos++] = (byte) (activeSlots[k] >> 16);
			data[pos++] = (byte) (activeSlots[k] >>> 24);
		}
		// Each slot has its own record, named PMDATA followed by the slot number.
		saveRecord(data, new StringBuffer().append("PMDATA").append(slot).toString());
		menuFlags[currentSlot2] = true;
		// Per-slot summaries live in flat arrays: 10 bytes of boardSettings, 6 of flagBytes and 8
		// sprite values per slot. This needs boardSettings.length >= 10, flagBytes.length >= 6 and
		// at most 8 values in activeSprite.
		int from = currentSlot2 * 10;
		int to = from + 10;
		int source = 0;
		for (int k = from; k < to; k++) {
			animFrames[k] = boardSettings[source];
			source++;
		}
		from = currentSlot2 * 6;
		to = from + 6;
		source = 0;
		for (int k = from; k < to; k++) {
			inventory[k] = flagBytes[source];
			source++;
		}
		from = currentSlot2 << 3;
		to = from + 8;
		// Unused sprite entries stay -1 when activeSprite holds fewer than 8 values.
		for (int k = from; k < to; k++) {
			slotSpriteValues[k] = (short) -1;
		}
		source = 0;
		for (int k = from; k < from + activeSprite.size(); k++) {
			slotSpriteValues[k] = Resources.readValue(activeSprite, source);
			source++;
		}
		saveState();
	}

	private static void resetLevel() {
		fixedStep = 4194304;
		flagMask = (short) 24;
		initMapData();
		resetSprites();
		resetIcons();
		resetState();
		initAnimState();
	}

	private static void resetGame() {
		firstRun = true;
		musicOn = true;
		currentLevel = -1;
		resetLevel();
		for (int k = 0; k < 3; k++) menuFlags[k] = false;
		saveState();
	}

	private static boolean isSlotUsed(int slot) {
		return menuFlags[slot];
	}

	private static boolean noSlotsUsed() {
		for (int k = 0; k < 3; k++) {
			if (menuFlags[k]) return false;
		}
		return true;
	}

	private static void setStage2(int stage) {
		// dirty4 is cleared only when the stage actually changes. Setting the same stage again
		// leaves it as it is.
		if (stage != levelIndex) dirty4 = false;
		levelIndex = (byte) stage;
	}

	/**
	 * Tests one bit of flagMask. With the default 24, only bits 3 and 4 report true.
	 */
	public static final boolean hasFlag(int bit) {
		if ((flagMask & 1 << bit) != 0) return true;
		return false;
	}
}
