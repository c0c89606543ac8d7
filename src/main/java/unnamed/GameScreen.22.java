package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static; the single instance is needed for flushGraphics and resource lookup.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    public static int eventType;
    private static int frameCounter = 0;
    public static Graphics graphics;
    public static int score;
    private static int fadeIn;
    private static int fadeOut;
    private static byte currentLevel = -1;
    private static long lastFrameTime = 0L;
    private static long elapsedTime = 0L;
    private static short hitPoints = 0;
    public static byte mode;
    private static long lastTickTime = 0L;
    private static boolean isLoaded = false;
    private static Sprite[] sprites2;
    private static int animTimer = 0;
    private static byte frameIndex2 = 0;
    private static int barRow = 2;
    private static boolean transitionActive = false;
    public static byte[] buffer2;
    public static byte soundVolume;
    public static byte cellFlag;
    private static boolean musicOn = true;
    private static boolean firstRun = true;
    private static short[] inventory = new short[24];
    private static byte[] saveBlockA = new byte[30];
    private static byte[] animFrames = new byte[18];
    private static boolean[] menuFlags = new boolean[3];
    private static short[] cameraState;
    private static byte[] tileFlags;
    private static short[] hudY;
    private static short[] hudWidths;
    private static short[][] mapLayers;
    private static int[] itemCounts;
    private static int[] itemTimes;
    private static short[][][] mapCells;
    private static byte[][] animFrames2;
    private static boolean[][][] visited;
    private static int frameDelta = 40;
    private static Sprite[] sprites3 = new Sprite[30];
    private static int actionA;
    private static int actionB;
    private static int phaseStart;
    private static int phaseElapsed;
    private static int phaseDuration;
    private static int actionKind;
    private static boolean keyEnabled = true;
    private static int transitionBase;
    private static int holdTime;
    public static int baseIndex;
    public static int[] xs;
    public static int cameraY;
    public static byte cursorCol;
    private static long lastFrameStart;
    private static long frameEnd;
    private static boolean soundEnabled;
    private static DataInputStream ds;
    private static int dataLength;
    private static boolean cacheEnabled;
    private static int streamPos;

    private static int currentFileId;
    private static int cacheIndex;
    private static boolean fromCache;
    private static byte[][] byteRows;
    private static int cachePos;
    private static short[] fileIds;
    private static byte[] cacheFlags;
    private static int[] fileOffsets;
    private static byte[] archiveIds;
    private static int[] fileSizes;
    private static int fileCount;
    private static int crcPoly;
    private static int[] crcTable;
    private static String recordName;

    /**
     * Draws one frame of the screen transition and paces the loop to 40 ms per frame. While
     * keyEnabled is false, input is cleared and the overlay for actionKind is drawn.
     */
    private static void drawTransitionFrame() {
        SoundManager.update();
        resetVisited();
        updateInput();

        if (!keyEnabled) {
            clearInput();
            resetAll();
            // A phaseStart of -1 marks a new transition, which is anchored at the current
            // phaseElapsed.
            if (phaseStart == -1) {
                phaseStart = phaseElapsed;
            }
            // phaseDuration must be nonzero. With 500 ms of duration and 250 ms elapsed, the phase
            // is transitionBase + 500.
            int duration = phaseElapsed - phaseStart;
            // 0..1000 covers the first half of the transition, 1000..2000 the second
            int transitionPhase = transitionBase + (1000 * duration) / phaseDuration;

            // While holdTime is positive, phaseElapsed does not advance, so the phase stays
            // frozen.
            if (holdTime > 0) {
                holdTime -= frameDelta;
            } else {
                phaseElapsed += frameDelta;
            }
            // With base 0 the phase is held at 1000 past the halfway point and never exceeds 2000
            // here, so the transition ends only once transitionBase is raised.
            if (transitionBase == 0 && transitionPhase > 1000) {
                transitionPhase = 1000;
                setPending(actionA, actionB);
            }
            if (transitionPhase > 2000) {
                keyEnabled = true;
                transitionActive = false;
            } else {
                switch (actionKind) {
                    case 0: {
                        int savedColor = graphics.getColor();
                        graphics.setColor(0);
                        setClipRect(0, 0, 180, 320);
                        fillRect(0, 0, 180, 320);
                        graphics.setColor(savedColor);
                        break;
                    }
                    case 1: {
                        drawFadeIn(transitionPhase);
                        break;
                    }
                    case 2: {
                        drawWipe(transitionPhase);
                        break;
                    }
                    case 3: {
                        // The wipe runs backwards: phase 500 draws as 1500.
                        drawWipe(2000 - transitionPhase);
                        break;
                    }
                    case 5: {
                        drawFadeIn(transitionPhase);
                        break;
                    }
                    case 4: {
                        int tBlur = transitionPhase;
                        if (transitionPhase > 1000) {
                            tBlur = 2000 - tBlur;
                        }
                        // The bars grow up to the midpoint and shrink after it: amplitude is 1 at
                        // phase 0 or 2000 and 41 at phase 1000.
                        int amplitude = 1 + (tBlur * 80) / 2000;
                        int savedColor = graphics.getColor();
                        graphics.setColor(0);
                        setClipRect(0, 0, 180, 320);
                        // With two 106-px columns per row, flip is back to true at the start of
                        // each row. The left bar of every 80-px band is anchored at its bottom and
                        // the right bar at its top.
                        boolean flip = true;
                        for (int yy = 0; yy < 320; yy += 80) {
                            for (int xx = 0; xx < 180; xx += 106) {
                                if (flip) {
                                    fillRect(xx, yy + (80 - amplitude), 106, amplitude);
                                } else {
                                    fillRect(xx, yy, 106, amplitude);
                                }
                                flip = !flip;
                            }
                        }
                        graphics.setColor(savedColor);
                        break;
                    }
                }
            }
        }
        instance.flushGraphics();

        frameEnd = System.currentTimeMillis();
        // A frame that took 15 ms sleeps the remaining 25 ms; a slower frame does not sleep.
        if (frameEnd - lastFrameStart < 40L) {
            sleep(40L - (frameEnd - lastFrameStart));
        }
        lastFrameStart = System.currentTimeMillis();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {}
    }

    /**
     * Yields up to 10 times after the collection, returning early once free memory reads below the
     * level taken before gc.
     */
    public static void collectGarbage() {
        long before = Runtime.getRuntime().freeMemory();
        System.gc();

        for (int i = 0; i < 10; i++) {
            Thread.yield();

            if (Runtime.getRuntime().freeMemory() < before) {
                return;
            }
        }
    }

    private static boolean isMusicEnabled() {
        return soundEnabled;
    }

    private static void playTone(int freq) {
        if (freq > 0) {
            // freq 1 plays 150 and freq 10 plays 600. Zero or negative values play nothing.
            int actualFreq = 100 + (freq * 50);
            if (soundEnabled && SoundPlayer.isSupported()) {
                SoundManager.player.play(actualFreq);
            }
        }
    }

    /**
     * The first matching id wins; returns -1 when the id is absent.
     */
    private static int findFileIndex(short key) {
        for (int i = 0; i < fileCount; i++) {
            if (fileIds[i] == key) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the whole entry (dataLength bytes from the current stream position) into byteRows and
     * switches reads to memory from its start. streamPos moves past the entry because the stream
     * consumed it.
     */
    private static void cacheFile(int fileIndex) {
        try {
            cacheIndex = fileIndex;
            fromCache = true;
            cachePos = 0;
            byteRows[fileIndex] = new byte[dataLength];
            int bytesRead = 0;
            int bytesTotal = 0;
            int bytesReadThisTime;
            for (bytesTotal = dataLength; bytesTotal > 0; bytesTotal -= bytesReadThisTime) {
                bytesReadThisTime = ds.read(byteRows[fileIndex], bytesRead, bytesTotal);
                bytesRead += bytesReadThisTime;
            }

            // entries stored at the same place of the same archive share the cached data
            for (int otherFileIndex = 0; otherFileIndex < fileCount; otherFileIndex++) {
                if (otherFileIndex != fileIndex && fileOffsets[otherFileIndex] == fileOffsets[fileIndex] && archiveIds[otherFileIndex] == archiveIds[fileIndex]) {
                    byteRows[otherFileIndex] = byteRows[fileIndex];
                }
            }
            streamPos += dataLength;
        } catch (Exception ignored) {}
    }

    private static void initFileTable() {
        currentFileId = -1;
        streamPos = 0;

        // CRC-16 lookup table used to hash file names
        for (int i = 0; i < 256; i++) {
            int crc = 0;

            for (int j = i << 8, k = 0; k < 8; k++) {
                boolean bitSet = ((crc ^ j) & 32768) != 0;
                crc <<= 1;
                j <<= 1;

                if (bitSet) {
                    crc ^= crcPoly;
                }

                crc &= 65535;
            }

            crcTable[i] = crc;
        }

        try {
            String indexFileName = "/head.bfc";
            InputStream indexFileStream = indexFileName.getClass().getResourceAsStream(indexFileName);
            ds = new DataInputStream(indexFileStream);
            int entries = fileCount = ds.readUnsignedShort();
            fileIds = new short[entries];
            cacheFlags = new byte[entries];
            fileOffsets = new int[entries];
            archiveIds = new byte[entries];
            fileSizes = new int[entries];

            for (int i = 0; i < entries; i++) {
                fileIds[i] = (short) ds.readUnsignedShort();
                cacheFlags[i] = ds.readByte();
                // Each index entry is 10 bytes: a 2-byte id, a 1-byte cache flag, a 3-byte
                // big-endian offset, a 1-byte archive id and a 3-byte big-endian size. Bytes 01 02
                // 03 give offset 66051.
                fileOffsets[i] = (ds.readUnsignedByte() << 16) | (ds.readUnsignedByte() << 8) | ds.readUnsignedByte();
                archiveIds[i] = (byte) ds.readUnsignedByte();
                dataLength = (ds.readUnsignedByte() << 16) | (ds.readUnsignedByte() << 8) | ds.readUnsignedByte();
                fileSizes[i] = dataLength;
            }
        } catch (Exception ignored) {}

        // Sized from fileCount, which keeps its earlier value (0 at start) if the index cannot be
        // read.
        byteRows = new byte[fileCount][];
        fromCache = false;
    }

    /**
     * Each char is hashed as its high byte and then its low byte, starting from 0xFFFF. The result
     * is narrowed to short to match fileIds, which also holds ids above 32767 as negative shorts.
     */
    private static short crc16(String stringInput) {
        int crc = 65535;
        byte ch = 0;

        for (int counter = 0; counter < stringInput.length(); counter++) {
            char currentChar = stringInput.charAt(counter);
            ch = (byte) (currentChar >> 8);
            crc = ((crcTable[(crc >> 8 ^ ch) & 255]) ^ (crc << 8)) & 65535;
            ch = (byte) currentChar;
            crc = ((crcTable[(crc >> 8 ^ ch) & 255]) ^ (crc << 8)) & 65535;
        }

        return (short) crc;
    }

    /**
     * Looks the name up by its CRC-16 in the archive index, and falls back to the plain resource
     * "/" + fileName when no entry matches.
     */
    public static byte[] loadFileByName(String fileName) {
        byte[] data;
        if ((data = loadFileById(crc16(fileName))) == null) {
            data = readResourceFully(fileName, null, null, null);
        }

        return data;
    }

    /**
     * Reads byte by byte into buffers of 2048, 4096, 8192... bytes, with one recursive call per
     * doubling, until readByte throws at the end of the stream. A 5000-byte resource takes three
     * calls and returns 5000 bytes.
     */
    private static byte[] readResourceFully(String resourcePath, byte[] holder, InputStream is, DataInputStream dis) {
        if (dis == null || is == null) {
            is = resourcePath.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourcePath).toString());
            dis = new DataInputStream(is);
        }

        // the buffer doubles on each call until the end of the stream is reached
        byte[] data;
        int offset;
        if (holder == null) {
            data = new byte[2048];
            offset = 0;
        } else {
            offset = holder.length;
            data = new byte[holder.length << 1];
            System.arraycopy(holder, 0, data, 0, holder.length);
        }

        try {
            for (; offset < data.length; offset++) {
                data[offset] = dis.readByte();
            }

            return readResourceFully(resourcePath, data, is, dis);
        } catch (Exception e) {
            byte[] result = new byte[offset];

            for (int i = 0; i < offset; i++) {
                result[i] = data[i];
            }

            try {
                dis.close();
            } catch (Exception ignored) {}

            return result;
        }
    }

    /**
     * Returns the entry's bytes, or null when the id is not in the index.
     */
    public static byte[] loadFileById(short key) {
        if (!seekFile(key)) {
            new StringBuffer()
                .append("PMCanvas.PMFile_fileToByteArray(): WARNING! Unable to find file: ")
                .append(key)
                .append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.")
                .toString();

            return null;
        } else {
            byte[] result = new byte[dataLength];
            readBytes(result, 0, dataLength);
            return result;
        }
    }

    /**
     * Reads dataLength/2 big-endian shorts. An odd trailing byte is left unread, so 7 bytes give 3
     * shorts.
     */
    private static short[] loadShortArray(short key) {
        if (!seekFile(key)) {
            return null;
        } else {
            short[] result = new short[dataLength / 2];

            for (int i = 0; i < result.length; i++) {
                result[i] = readShort();
            }

            return result;
        }
    }

    private static boolean seekFile(short key) {
        if (cacheEnabled) {
            // draw the loading screen while files are being read
            long currentTime;
            // More than 5 s since the last call starts a new loading session. Setting lastTickTime
            // to 0 makes pickRandomSlot run on this same call.
            if ((currentTime = System.currentTimeMillis()) - lastFrameTime > 5000L) {
                lastFrameTime = currentTime;
                lastTickTime = 0L;
            }

            lastFrameTime = currentTime;
            if (currentTime - lastTickTime >= 4000L) {
                lastTickTime = currentTime;
                pickRandomSlot();
            }

            // The screen is redrawn at most every 200 ms, however many files are sought in
            // between.
            if (currentTime - elapsedTime >= 200L) {
                elapsedTime = currentTime;
                graphics.setColor(9266272);
                fillRect(0, 0, 180, 320);
                sprites3[barRow] = sprites2[frameIndex2];
                if (isLoaded) {
                    drawDialogSized(150, barRow - 50, hitPoints, 3);
                } else {
                    drawPatternAt(15, 148, 150, 24, barRow - 50, 2);
                }

                // animTimer gains 200 per redraw, and the frame advances when it reaches 500,
                // which is every third redraw. frameIndex2 cycles 0..3, so sprites2 needs at least
                // four entries.
                if ((animTimer += 200) >= 500) {
                    if (frameIndex2++ >= 3) {
                        frameIndex2 = 0;
                    }

                    animTimer = 0;
                }
            }

            instance.flushGraphics();
            clearInput();
        }

        int fileIndex;
        // fromCache and cachePos are reset before the lookup so that a miss or an uncached entry
        // reads from the stream, not from the previous entry's memory copy.
        cacheIndex = fileIndex = findFileIndex(key);
        cachePos = 0;
        fromCache = false;
        // A cached entry is served from memory without touching the stream, so streamPos and
        // currentFileId still describe the open archive.
        if (fileIndex >= 0 && byteRows[fileIndex] != null) {
            dataLength = fileSizes[fileIndex];
            fromCache = true;
            return true;
        } else if (fileIndex == -1) {
            return false;
        } else {
            dataLength = fileSizes[fileIndex];
            // the open archive is already positioned before the entry: skip forward
            if (currentFileId == archiveIds[fileIndex] && streamPos <= fileOffsets[fileIndex]) {
                int bytesToSkip = fileOffsets[fileIndex] - streamPos;
                if (fromCache) {
                    cachePos += bytesToSkip;
                } else {
                    streamPos += bytesToSkip;

                    try {
                        // skip may move fewer bytes than asked, so it repeats until the whole gap
                        // is consumed.
                        for (; bytesToSkip > 0; bytesToSkip = (int) ((long) bytesToSkip - ds.skip(bytesToSkip))) {
                        }
                    } catch (Exception ignored) {}
                }

                // A non-negative cache flag keeps the entry in memory after its first read. The
                // flag is read as a signed byte, so stored values 128..255 count as negative.
                if (cacheFlags[fileIndex] >= 0 && byteRows[fileIndex] == null) {
                    cacheFile(fileIndex);
                }

                return true;
            } else {
                try {
                    if (ds != null) {
                        try {
                            ds.close();
                            cacheIndex = -1;
                            currentFileId = -1;
                        } catch (Exception ignored) {}

                        ds = null;
                    }

                    // Archive files are named by archive id, so id 3 opens "/3.bfc". The stream is
                    // then skipped to the entry's offset.
                    InputStream indexFileStream = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(archiveIds[fileIndex]).append(".bfc").toString());
                    ds = new DataInputStream(indexFileStream);
                    ds.skip(fileOffsets[fileIndex]);
                    currentFileId = archiveIds[fileIndex];
                    streamPos = fileOffsets[fileIndex];
                    if (cacheFlags[fileIndex] >= 0 && byteRows[fileIndex] == null) {
                        cacheFile(fileIndex);
                    }

                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }
        }
    }

    /**
     * The stream branch loops because read may return fewer bytes than asked. It returns null on
     * an I/O error.
     */
    private static byte[] readBytes(byte[] result, int offset, int length) {
        if (fromCache) {
            System.arraycopy(byteRows[cacheIndex], cachePos, result, 0, length);
            cachePos += length;
            return result;
        } else {
            streamPos += length;

            try {
                while (length > 0) {
                    int read = ds.read(result, offset, length);
                    length -= read;
                    offset += read;
                }

                return result;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Big-endian in both branches, so cached and streamed entries decode alike. A failed stream
     * read returns -1, which cannot be told apart from a stored -1.
     */
    private static short readShort() {
        if (fromCache) {
            short result = (short) (byteRows[cacheIndex][cachePos] << 8 | (byteRows[cacheIndex][cachePos + 1]) & 255);
            cachePos += 2;
            return result;
        } else {
            streamPos += 2;

            try {
                return ds.readShort();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }

    private static int readUnsignedByte() {
        if (fromCache) {
            int result = byteRows[cacheIndex][cachePos] & 255;
            cachePos++;
            return result;
        } else {
            streamPos++;

            try {
                return ds.readUnsignedByte();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }

    private static byte readByte() {
        if (fromCache) {
            byte result = byteRows[cacheIndex][cachePos];
            cachePos++;
            return result;
        } else {
            streamPos++;

            try {
                return ds.readByte();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }

    /**
     * Big-endian: bytes 00 00 01 02 read as 258.
     */
    private static int readInt() {
        if (fromCache) {
            int result = (byteRows[cacheIndex][cachePos] & 255) << 24 | (byteRows[cacheIndex][cachePos + 1] & 255) << 16 | (byteRows[cacheIndex][cachePos + 2] & 255) << 8 | (byteRows[cacheIndex][cachePos + 3]) & 255;
            cachePos += 4;
            return result;
        } else {
            streamPos += 4;

            try {
                return ds.readInt();
            } catch (Exception ignored) {
                return -1;
            }
        }
    }

    /**
     * Record layout: the level, sound, music and first-run bytes, then saveBlockA, animFrames,
     * menuFlags and inventory, each as a 4-byte little-endian length followed by its data. Menu
     * flags take one byte each; inventory entries take two, low byte first.
     */
    private static void saveState() {
        // 4 flag bytes plus a 4-byte little-endian length before each array
        int length = 20;
        if (saveBlockA != null) {
            length += saveBlockA.length;
        }

        if (animFrames != null) {
            length += animFrames.length;
        }

        if (menuFlags != null) {
            length += menuFlags.length;
        }

        if (inventory != null) {
            length += inventory.length << 1;
        }

        // With the sizes allocated at class load, this is 20 + 30 + 18 + 3 + 48 = 119 bytes.
        byte[] data = new byte[length];
        int pointer = 0;
        data[pointer++] = currentLevel;
        data[pointer++] = (byte)(soundEnabled ? 1 : 0);
        data[pointer++] = (byte)(musicOn ? 1 : 0);
        data[pointer++] = (byte)(firstRun ? 1 : 0);
        int saveBlockALength;
        if (saveBlockA == null) {
            saveBlockALength = 0;
        } else {
            saveBlockALength = saveBlockA.length;
        }

        // A null array is written with length 0.
        data[pointer++] = (byte)saveBlockALength;
        data[pointer++] = (byte)(saveBlockALength >> 8);
        data[pointer++] = (byte)(saveBlockALength >> 16);
        data[pointer++] = (byte)(saveBlockALength >>> 24);

        for (int i = 0; i < saveBlockALength; i++) {
            data[pointer++] = saveBlockA[i];
        }

        int animFramesLength;
        if (animFrames == null) {
            animFramesLength = 0;
        } else {
            animFramesLength = animFrames.length;
        }

        data[pointer++] = (byte)animFramesLength;
        data[pointer++] = (byte)(animFramesLength >> 8);
        data[pointer++] = (byte)(animFramesLength >> 16);
        data[pointer++] = (byte)(animFramesLength >>> 24);

        for (int i = 0; i < animFramesLength; i++) {
            data[pointer++] = animFrames[i];
        }

        int menuFlagsLength;
        if (menuFlags == null) {
            menuFlagsLength = 0;
        } else {
            menuFlagsLength = menuFlags.length;
        }

        data[pointer++] = (byte)menuFlagsLength;
        data[pointer++] = (byte)(menuFlagsLength >> 8);
        data[pointer++] = (byte)(menuFlagsLength >> 16);
        data[pointer++] = (byte)(menuFlagsLength >>> 24);

        for (int i = 0; i < menuFlagsLength; i++) {
            data[pointer++] = (byte)(menuFlags[i] ? 1 : 0);
        }

        int inventoryLength;
        if (inventory == null) {
            inventoryLength = 0;
        } else {
            inventoryLength = inventory.length;
        }

        data[pointer++] = (byte)inventoryLength;
        data[pointer++] = (byte)(inventoryLength >> 8);
        data[pointer++] = (byte)(inventoryLength >> 16);
        data[pointer++] = (byte)(inventoryLength >>> 24);

        for (int i = 0; i < inventoryLength; i++) {
            data[pointer++] = (byte)inventory[i];
            data[pointer++] = (byte)(inventory[i] >> 8);
        }

        byte[] tmp = data;

        writeRecord(tmp, recordName);
    }

    /**
     * Reads fields in the order saveState writes them. Returns false when no record exists or the
     * data runs short, but fields assigned before the failure keep their new values.
     */
    private static boolean loadState() {
        byte[] data;
        if ((data = readRecord(recordName)) == null) {
            return false;
        } else {
            int pointer = 0;

            try {
                currentLevel = data[pointer++];
                soundEnabled = data[pointer++] == 1;
                musicOn = data[pointer++] == 1;
                firstRun = data[pointer++] == 1;
                // Little-endian: bytes 1E 00 00 00 give 30.
                int saveBlockALength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                // A zero length leaves saveBlockA and animFrames null, while menuFlags and
                // inventory become empty arrays.
                saveBlockA = null;
                if (saveBlockALength > 0) {
                    saveBlockA = new byte[saveBlockALength];

                    for (int i = 0; i < saveBlockALength; i++) {
                        saveBlockA[i] = data[pointer + i];
                    }

                    pointer += saveBlockALength;
                }

                int animFramesLength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                animFrames = null;
                if (animFramesLength > 0) {
                    animFrames = new byte[animFramesLength];

                    for (int i = 0; i < animFramesLength; i++) {
                        animFrames[i] = data[pointer + i];
                    }

                    pointer += animFramesLength;
                }

                int menuFlagsLength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                menuFlags = new boolean[menuFlagsLength];
                if (menuFlagsLength > 0) {
                    for (int i = 0; i < menuFlagsLength; i++) {
                        menuFlags[i] = data[pointer + i] == 1;
                    }

                    pointer += menuFlagsLength;
                }

                int inventoryLength = (data[pointer++] & 255) + ((data[pointer++] << 8) & 65280) + ((data[pointer++] << 16) & 16711680) + ((data[pointer++] << 24) & -16777216);
                inventory = new short[inventoryLength];
                if (inventoryLength > 0) {
                    for (int i = 0; i < inventoryLength; i++) {
                        // Low byte, then high byte. The short cast restores the sign, so FE FF
                        // reads as -2.
                        inventory[i] = (short) ((data[pointer + (i << 1)] & 255) + ((data[pointer + (i << 1) + 1] << 8) & 65280));
                    }
                }

                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
