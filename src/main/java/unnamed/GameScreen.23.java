package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int keyState = 0;
    private static int lastKeyState = 0;
    public static int gameCounter = 0;
    // Sprite transform for each (rotation << 1 | mirror) value
    private static final int transformTable[] = {
        0, 2, 5, 7, 3, 1, 6, 4
    };
    public static Graphics graphics;
    private static byte stateFlag;
    private static int frameSkip = 2;
    private static boolean inputLocked = false;
    public static byte[] sharedData;
    public static byte gameMode;
    public static byte difficulty;
    private static short itemCounts[] = new short[42];
    private static short heroStats[] = new short[3];
    private static byte flagBytes[];
    private static boolean eventFlags[];
    private static int money;
    private static short health = 24;
    private static short tileMap[][];
    private static int tileOffsets[];
    private static int tileCounts[];
    private static boolean revealedTiles[][][];
    private static int questStep;
    private static int roomId = -1;
    private static int spawnId = -1;
    private static int entryDirection;
    public static int frameCount;
    private static short energy;
    public static byte language;
    private static int cursorT;
    public static int playTime;
    private static byte inventory[] = {
        15, 5, 16, 20, 24, 28, 15, 32, 36, 15
    };
    private static byte equipment[];
    private static int questValues[];
    private static int statValues[];
    private static boolean unlockedItems[];
    private static int stageProgress;
    public static boolean achievements[];
    public static MenuItem[] menuItems;
    public static short textIds[] = {3650, 3894, 4129, 4167, 4227, 4566, 4494, 4495, 4561, 3646, 4053};
    public static short textOffsets[] = {122, 51, 19, 30, 89, 73, 1, 66, 5, 1, 19};
    public static int selection;
    public static byte slotFirst = -1;
    public static byte slotSecond = -1;
    public static byte slotThird = -1;
    public static byte menuRow;
    public static byte menuColumn;
    public static byte menuPage;
    public static byte menuState;
    public static Sprite2[] sprites;
    public static short[] spriteIds;
    public static short layout[][] = {
        {14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}
    };
    public static boolean paused;
    private static int[] fileOffsets;
    private static byte[] fileBanks;
    private static int leftLabel;
    private static int rightLabel;
    private static int[] labelWidths;
    private static int[] labelHeights;
    private static int[] labelImages;
    private static byte[] pngTemplate;
    private static int paletteFlags;
    private static int paletteSize;
    private static int paletteCrc;
    private static byte[] paletteData;
    private static int[] cachedOffsets;
    private static int[] cachedBanks;
    private static byte[][] cachedPalettes;
    private static byte[] cachedFlags;
    private static int[] cachedSizes;
    private static int[] cachedCrcs;
    private static int nextCacheSlot;
    private static int[] crcTable;
    private static short[] imageCollection;
    private static short[] imageWidths;
    private static short[] imageHeights;
    private static short[] imageTransforms;
    private static short[] imageOffsetX;
    private static short[] imageOffsetY;
    private static short[] imageRegionX;
    private static short[] imageRegionY;
    private static Image collectionImages[];
    private static byte[] collectionModes;
    private static short[] collectionFileIds;
    private static short[] collectionPaletteIds;

    // Save layout: fixed header fields, then little-endian length-prefixed arrays
    private static boolean loadGame(int slot) {
        byte data[];
        if ((data = readRecord("PMDATA" + slot)) == null) {
            return false;
        }
        int offset = 0;

        try {
            playTime = data[0] & 255 | data[1] << 8 & '\uff00' | data[2] << 16 & 16711680 | data[3] << 24 & -16777216;
            offset += 4;
            stageProgress = data[4] & 255 | data[5] << 8 & '\uff00' | data[6] << 16 & 16711680 | data[7] << 24 & -16777216;
            offset += 4;
            cursorT = data[8] & 255 | data[9] << 8 & '\uff00' | data[10] << 16 & 16711680 | data[11] << 24 & -16777216;
            offset += 4;
            roomId = data[12] & 255 | data[13] << 8 & '\uff00' | data[14] << 16 & 16711680 | data[15] << 24 & -16777216;
            offset += 4;
            spawnId = data[16] & 255 | data[17] << 8 & '\uff00' | data[18] << 16 & 16711680 | data[19] << 24 & -16777216;
            offset += 4;
            entryDirection = data[20] & 255 | data[21] << 8 & '\uff00' | data[22] << 16 & 16711680 | data[23] << 24 & -16777216;
            offset += 4;
            questStep = data[24] & 255 | data[25] << 8 & '\uff00' | data[26] << 16 & 16711680 | data[27] << 24 & -16777216;
            offset += 4;
            money = data[28] & 255 | data[29] << 8 & '\uff00' | data[30] << 16 & 16711680 | data[31] << 24 & -16777216;
            offset += 4;
            // Health and energy are 16-bit signed values.
            health = (short)(data[32] & 255 | data[33] << 8 & '\uff00');
            offset += 2;
            energy = (short)(data[34] & 255 | data[35] << 8 & '\uff00');
            offset += 2;
            slotFirst = data[36];
            ++offset;
            slotSecond = data[37];
            ++offset;
            slotThird = data[38];
            ++offset;
            difficulty = data[39];
            ++offset;
            // The fixed header ends at byte 44: eight ints, two shorts and four bytes. Each
            // following array has a 4-byte count. Booleans take one byte each (only 1 is true),
            // shorts two bytes and ints four, all little-endian.
            int count = data[40] & 255 | data[41] << 8 & '\uff00' | data[42] << 16 & 16711680 | data[43] << 24 & -16777216;
            offset += 4;
            // A count of zero or less leaves inventory, equipment and flagBytes null, while the
            // other arrays become empty. A negative count for those others throws, and the load
            // returns false.
            inventory = null;
            if (count > 0) {
                inventory = new byte[count];
                for (int i = 0; i < count; ++i) {
                    inventory[i] = data[i + 44];
                }

                // This equals offset += count, since offset is 44 here.
                offset = count + 44;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            equipment = null;
            if (count > 0) {
                equipment = new byte[count];
                for (int i = 0; i < count; ++i) {
                    equipment[i] = data[offset + i];
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            flagBytes = null;
            if (count > 0) {
                flagBytes = new byte[count];
                for (int i = 0; i < count; ++i) {
                    flagBytes[i] = data[offset + i];
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            unlockedItems = new boolean[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    unlockedItems[i] = data[offset + i] == 1;
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            achievements = new boolean[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    achievements[i] = data[offset + i] == 1;
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            eventFlags = new boolean[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    eventFlags[i] = data[offset + i] == 1;
                }

                offset += count;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            heroStats = new short[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    heroStats[i] = (short)(data[offset + (i << 1)] & 255 | data[offset + (i << 1) + 1] << 8 & '\uff00');
                }

                offset += count << 1;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            itemCounts = new short[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    itemCounts[i] = (short)(data[offset + (i << 1)] & 255 | data[offset + (i << 1) + 1] << 8 & '\uff00');
                }

                offset += count << 1;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            questValues = new int[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    questValues[i] = data[offset + (i << 2)] & 255 | data[offset + (i << 2) + 1] << 8 & '\uff00' | data[offset + (i << 2) + 2] << 16 & 16711680 | data[offset + (i << 2) + 3] << 24 & -16777216;
                }

                offset += count << 2;
            }

            count = data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24 & -16777216;
            offset += 4;
            statValues = new int[count];
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    statValues[i] = data[offset + (i << 2)] & 255 | data[offset + (i << 2) + 1] << 8 & '\uff00' | data[offset + (i << 2) + 2] << 16 & 16711680 | data[offset + (i << 2) + 3] << 24 & -16777216;
                }
            }

            // The last array's length is not added to offset because nothing follows it.
            return true;
        } catch (Exception ex) {
            // A record too short for its counts ends here. Fields assigned before the failure keep
            // their new values.
            return false;
        }
    }

    /**
     * Each store holds a single record: an empty store gets it added, otherwise record 1 is
     * replaced. Errors are swallowed.
     */
    private static void writeRecord(byte[] bytes, String name) {
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore(name, true)) != null) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }

                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Opening with create set means reading an absent slot creates an empty store. getRecord(1)
     * then throws, and null is returned.
     */
    private static byte[] readRecord(String name) {
        byte[] res = null;
        RecordStore rms2 = null;

        try {
            if ((rms2 = RecordStore.openRecordStore(name, true)) != null) {
                res = rms2.getRecord(1);
                rms2.closeRecordStore();
                rms2 = null;
            }
        } catch (Exception ex) {
            res = null;
        }

        // This is reached with an open store only when getRecord threw.
        if (rms2 != null) {
            try {
                rms2.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        return res;
    }

    /**
     * Sets this frame's left and right labels even when no key is pressed. Returns row for key bit
     * 2048, col for 4096 and otherwise -1. It always returns -1 while input is locked.
     */
    private static int pickSlot(int row, int col) {
        if (inputLocked) {
            return -1;
        } else {
            leftLabel = row;
            rightLabel = col;
            if (wasPressed(2048)) {
                return row;
            } else if (wasPressed(4096)) {
                return col;
            } else {
                return -1;
            }
        }
    }

    private static int pickSlotIf(int row, int col, boolean condition) {
        if (inputLocked) {
            return -1;
        } else {
            leftLabel = row;
            rightLabel = col;
            if (wasPressed(2048)) {
                return row;
            } else if (wasPressed(4096)) {
                return col;
            } else {
                // Also accepts key bit 1, held now but not in the previous state, as the left
                // choice when condition holds and row is not negative.
                return condition && (row >= 0) && (keyState & 1) > 0 && (lastKeyState & 1) == 0 ? row : -1;
            }
        }
    }

    /**
     * Draws the labels recorded since the last call and resets them to -1, so callers must set
     * them every frame to keep them on screen. Both rest on y 318, the left starting at x 2 and
     * the right ending at x 178.
     */
    private static void flushDrawn() {
        if (labelImages == null) {
            return;
        } else {
            if (leftLabel >= 0) {
                drawImageAt(labelImages[leftLabel], 2, 318 - labelHeights[leftLabel]);
                leftLabel = -1;
            }

            if (rightLabel >= 0) {
                drawImageAt(labelImages[rightLabel], 178 - labelWidths[rightLabel], 318 - labelHeights[rightLabel]);
                rightLabel = -1;
            }

        }
    }

    /**
     * Big-endian, as PNG chunk lengths and CRCs are written; the save data uses little-endian
     * instead.
     */
    private static byte[] toBytes(int imgSize) {
        byte[] bytes;
        bytes = new byte[4];
        bytes[0] = (byte) (imgSize >>> 24);
        bytes[1] = (byte) (imgSize >> 16);
        bytes[2] = (byte) (imgSize >> 8);
        bytes[3] = (byte) imgSize;
        return bytes;
    }

    /**
     * Both names are turned into ids with crc16 before lookup.
     */
    public static Image loadImage(String name, String palette) {
        return buildImage(crc16(name), crc16(palette));
    }

    // Rebuilds a full PNG from a stripped resource and the shared PNG template
    private static Image buildImage(short collId, short collId2) {
        byte[] reg = loadFileById(collId);
        if (reg == null) {
            return null;
        } else {
            Image img;
            // A resource that already begins with the PNG signature bytes 0x89 'P' skips the
            // rebuild and is decoded as is.
            if (reg[0] != -119 && reg[1] != 80) {
                short paletteId = collId2;
                byte[] source = reg;
                if (pngTemplate == null) {
                    pngTemplate = loadFileById((short) -8473);
                }

                int dataLength = source.length - 18;
                // The size is the signature plus IHDR (33), the IDAT chunk with its four restored
                // trailer bytes (dataLength + 16), and the 12-byte IEND. A 118-byte resource gives
                // 33 + 116 + 12 = 161 bytes.
                int length = 33 + (dataLength + 12 + 4) + 12;

                // Colour type 3 is indexed colour in PNG, so only these images need a PLTE chunk.
                boolean isType3Image = source[0] == 3;

                if (isType3Image) {
                    int fileIndex = findFileIndex(paletteId);
                    int dataOffset = fileOffsets[fileIndex];
                    byte fileType = fileBanks[fileIndex];
                    int matchIndex = -1;

                    // Palettes are cached by the file's offset and bank, not by id. An entry
                    // planted by storeColorTable for the same palette file is found here and used
                    // instead of the stored palette.
                    for (int i = 0; i < 14; ++i) {
                        if (cachedOffsets[i] == dataOffset && cachedBanks[i] == fileType) {
                            paletteFlags = cachedFlags[i];
                            paletteSize = cachedSizes[i];
                            paletteCrc = cachedCrcs[i];
                            paletteData = cachedPalettes[i];
                            matchIndex = i;
                            break;
                        }
                    }

                    if (matchIndex < 0) {
                        matchIndex = nextCacheSlot;
                        seekFile(paletteId);
                        cachedFlags[matchIndex] = readByte();
                        // The stored count is one less than the entry count, so a palette holds 1
                        // to 256 entries.
                        cachedSizes[matchIndex] = 1 + readUnsignedByte();
                        cachedCrcs[matchIndex] = readInt();
                        cachedPalettes[matchIndex] = new byte[cachedSizes[matchIndex] * 3];
                        readBytes(cachedPalettes[matchIndex], 0, cachedPalettes[matchIndex].length);
                        cachedOffsets[matchIndex] = dataOffset;
                        cachedBanks[matchIndex] = fileType;
                        paletteFlags = cachedFlags[matchIndex];
                        paletteSize = cachedSizes[matchIndex];
                        paletteCrc = cachedCrcs[matchIndex];
                        paletteData = cachedPalettes[matchIndex];
                        // Once the counter reaches 14, later misses cycle through slots 10 to 13
                        // only, leaving slots below 10 to storeColorTable.
                        if (++nextCacheSlot >= 14) {
                            nextCacheSlot = 10;
                        }
                    }
                    // PLTE adds 12 bytes of framing plus 3 per entry, and 13 template bytes when
                    // flag bit 0 is set. With 16 entries and the bit set this is 12 + 48 + 13 =
                    // 73.
                    length += 12 + paletteSize * 3 + 13 * (paletteFlags & 1);
                }

                byte[] png = new byte[length];
                System.arraycopy(pngTemplate, 0, png, 0, 29);
                // Offsets 16-23 hold width and height in IHDR. Only their low two bytes come from
                // the resource; the high bytes stay as in the template. Offset 25 is the colour
                // type and 29-32 the IHDR CRC.
                png[18] = source[2];
                png[19] = source[3];
                png[22] = source[4];
                png[23] = source[5];
                png[29] = source[6];
                png[30] = source[7];
                png[31] = source[8];
                png[32] = source[9];
                png[25] = source[0];
                int pos = 33;
                if (isType3Image) {
                    System.arraycopy(toBytes(paletteSize * 3), 0, png, 33, 4);
                    // Template bytes 42-45 give the PLTE chunk type. The palette CRC read from the
                    // file follows the entries.
                    png[37] = pngTemplate[42];
                    png[38] = pngTemplate[43];
                    png[39] = pngTemplate[44];
                    png[40] = pngTemplate[45];
                    System.arraycopy(paletteData, 0, png, 41, paletteData.length);
                    pos = 41 + paletteData.length;
                    System.arraycopy(toBytes(paletteCrc), 0, png, pos, 4);
                    pos += 4;
                    if ((paletteFlags & 1) == 1) {
                        System.arraycopy(pngTemplate, 29, png, pos, 13);
                        pos += 13;
                    }
                }

                // The IDAT length counts four more bytes than the copied data. Source bytes 14-17
                // are written right after it as the end of the stream, then source bytes 10-13 as
                // the chunk CRC.
                System.arraycopy(toBytes(dataLength + 4), 0, png, pos, 4); // copy to the big array
                System.arraycopy(pngTemplate, 46, png, pos + 4, 4);
                System.arraycopy(source, 18, png, pos + 8, dataLength);

                int end = pos + (dataLength + 8);
                System.arraycopy(source, 14, png, end, 4);
                System.arraycopy(source, 10, png, end + 4, 4);
                // Template bytes 52-63 are the 12-byte IEND chunk.
                System.arraycopy(pngTemplate, 52, png, end + 8, 12);

                // This clears only the working reference; the palette stays in its cache slot.
                paletteData = null;
                reg = png;
            }

            img = Image.createImage(reg, 0, reg.length);
            System.gc();
            sleep(10L);
            return img;
        }
    }

    /**
     * Table-driven CRC-32 with the reflected polynomial 0xEDB88320 (-306674912 as an int), as PNG
     * chunks use. The table is built on the first call.
     */
    private static int updateCrc(int crc, byte[] buf) {
        if (crcTable == null) {
            crcTable = new int[256];

            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) > 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }
        }

        for (int i = 0; i < buf.length; ++i) {
            crc = crcTable[(crc ^ buf[i]) & 255] ^ crc >>> 8;
        }

        return crc;
    }

    private static void drawImageAt(int index, int x, int y) {
        drawImageFull(index, x, y, false, 0);
    }

    public static void drawImageFull(int index, int x, int y, boolean bool, int angle) {
        if (index < 0) {
            return;
        }
        // Images are held per collection, so several indices can share one loaded image. A missing
        // one is loaded on its first draw.
        short collId = imageCollection[index];
        if (collectionImages[collId] == null) {
            loadImageAt(index);
        }
        // The per-entry transform adds to the caller's: bit 0 forces mirroring, and bits 1-2 add
        // 90, 180 or 270 degrees.
        if (imageTransforms[index] != 0) {
            bool |= (imageTransforms[index] & 1) > 0;
            angle += (imageTransforms[index] & 6) * 45;
        }

        int frame;
        // Only mode 0 (built from a file) and mode 3 (blank mutable image) are drawn; other modes
        // draw nothing.
        if ((frame = collectionModes[collId] & 7) == 0 || frame == 3) {
            Image img = collectionImages[collId];
            short width = imageWidths[index];
            short height = imageHeights[index];
            short regionX = imageRegionX[index];
            short regionY = imageRegionY[index];
            int x2 = imageOffsetX[index];
            int y2 = imageOffsetY[index];
            // The angle is rounded to a quarter turn and combined with the mirror bit into an
            // index from 0 to 7. For example, angle 100 gives (145 / 90) & 3 = 1, so div = 2, or 3
            // when mirrored.
            int div = ((angle + 45) / 90 & 3) << 1;
            if (bool) {
                div |= 1;
            }

            // Moves the entry's anchor (x2, y2) into the transformed frame, so the region keeps
            // that anchor at (x, y) under any transform.
            switch (div) {
                case 1:
                    x2 = width - x2;
                    break;
                case 2: {
                    int temp = x2;
                    x2 = height - y2;
                    y2 = temp;
                    break;
                }
                case 3: {
                    int temp = x2;
                    x2 = height - y2;
                    y2 = width - temp;
                    break;
                }
                case 4:
                    x2 = width - x2;
                    y2 = height - y2;
                    break;
                case 5:
                    y2 = height - y2;
                    break;
                case 6: {
                    int temp = x2;
                    x2 = y2;
                    y2 = width - temp;
                    break;
                }
                case 7: {
                    int temp = x2;
                    x2 = y2;
                    y2 = temp;
                    break;
                }
                default:
                    break;
            }
            graphics.drawRegion(img, regionX, regionY, width, height, transformTable[div], x - x2, y - y2, 0);
        }

    }

    public static int getWidth(int index) {
        return imageWidths[index];
    }

    public static int getHeight(int index) {
        return imageHeights[index];
    }

    public static int getOffsetX(int index) {
        if (index >= 0) {
            return imageOffsetX[index];
        }

        return 0;
    }

    public static int getOffsetY(int index) {
        if (index >= 0) {
            return imageOffsetY[index];
        }

        return 0;
    }

    public static void loadImageAt(int index) {
        if (index < 0) {
            return;
        }

        short collId = imageCollection[index];
        if (collectionImages[collId] == null) {
            if (index == 2530 || index == 2052 || index == 1574) {
                System.out.println("LOADING LEG IMAGE: " + index + " collection: " + collId);
            }
            int mode;
            if ((mode = collectionModes[collId] & 7) == 0) {
                collectionImages[collId] = buildImage(collectionFileIds[collId], collectionPaletteIds[collId]);
                return;
            }

            if (mode == 3) {
                // A mode 3 image is sized by this entry, not by the other entries of the
                // collection.
                collectionImages[collId] = Image.createImage(imageWidths[index], imageHeights[index]);
            }
        }

    }

    /**
     * Plants a palette of 0xRRGGBB colours (higher bits ignored) for the palette file of the
     * image's collection. Only mode 0 collections are affected. A null array frees the slot again.
     * Images already built keep their colours until released and rebuilt.
     */
    private static void storeColorTable(int index, int[] color) {
        short collId = imageCollection[index];
        switch (collectionModes[collId] & 7) {
            case 0: {
                short paletteId = collectionPaletteIds[collId];
                int fileIndex = findFileIndex(paletteId);
                int slot = -1;

                // Prefers a slot already keyed to this palette file over the first empty one (bank
                // and offset both 0). Only slots 0 to 9 are searched.
                for (int i = 0; i < 10; ++i) {
                    if (cachedBanks[i] == fileBanks[fileIndex] && cachedOffsets[i] == fileOffsets[fileIndex]
                            || slot < 0 && cachedBanks[i] == 0 && cachedOffsets[i] == 0) {
                        slot = i;
                    }
                }

                if (color == null) {
                    cachedBanks[slot] = 0;
                    cachedOffsets[slot] = 0;
                    cachedPalettes[slot] = null;
                    return;
                }

                cachedBanks[slot] = fileBanks[fileIndex];
                cachedOffsets[slot] = fileOffsets[fileIndex];
                // Flag 1 makes buildImage insert the 13 template bytes after the PLTE chunk.
                cachedFlags[slot] = 1;
                cachedSizes[slot] = color.length;
                cachedPalettes[slot] = new byte[color.length * 3];
                int pos = 0;

                for (int i = 0; i < color.length; ++i) {
                    cachedPalettes[slot][pos++] = (byte) (color[i] >> 16);
                    cachedPalettes[slot][pos++] = (byte) (color[i] >> 8);
                    cachedPalettes[slot][pos++] = (byte) color[i];
                }

                // CRC over the "PLTE" chunk type followed by the palette bytes
                int crc = updateCrc(updateCrc(-1, new byte[]{
                    80, 76, 84, 69
                }), cachedPalettes[slot]);
                // CRC-32 starts at -1 and is inverted at the end; updateCrc does neither.
                cachedCrcs[slot] = ~crc;
                break;
            }
            default:
                break;
        }

    }

    /**
     * Drops the whole collection image, so every index sharing that collection reloads on its next
     * draw.
     */
    public static void releaseImage(int index) {
        if (index < 0) {
            return;
        }

        collectionImages[imageCollection[index]] = null;
    }

    private static void loadAll(int[] group) {
        for (int i = 0; i < group.length; i++) {
            loadImageAt(group[i]);
        }
    }

    private static void loadAll2D(int[][] group) {
        for (int i = 0; i < group.length; i++) {
            for (int j = 0; j < group[i].length; j++) {
                loadImageAt(group[i][j]);
            }
        }
    }

    private static void loadRange(int startIndex, int count) {
        // count becomes the exclusive end index.
        count += startIndex;
        for (int i = startIndex; i < count; i++) {
            loadImageAt(i);
        }
    }

    private static void releaseRange(int startIndex, int count) {
        count += startIndex;
        for (int i = startIndex; i < count; i++) {
            releaseImage(i);
        }
    }

    private static void releaseAll(int[] group) {
        for (int i = 0; i < group.length; i++) {
            releaseImage(group[i]);
        }
    }

    private static void releaseAll2D(int[][] group) {
        for (int i = 0; i < group.length; i++) {
            for (int j = 0; j < group[i].length; j++) {
                releaseImage(group[i][j]);
            }
        }
    }

    public static void hookQ() {
    }

    public static void hookR() {
    }

    public static void hookS() {
    }

    public static void hookT() {
    }
}
