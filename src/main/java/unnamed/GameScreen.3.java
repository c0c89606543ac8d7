package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    private static int keyFlags = 0;
    private static int lastKey = 0;
    public static int frameCount = 0;
    private static int musicFlags = 0;
    private static int[] actionList;
    private static boolean dirty3;
    private static Graphics bufferGraphics;
    public static Graphics graphics;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean paused2 = false;
    private static final int[][] choiceTable = {{2, 15, 19}, {3, 16, 18}};
    private static int idleFrames = 0;
    private static int cameraX;
    private static int cameraY2;
    private static boolean finished;
    private static short currentSlot;
    private static short followTargetAlt;
    private static boolean stateLocked;
    private static int scrollX2;
    private static int menuId;
    private static int cursorIndex;
    private static int lastY;
    private static int fadeOut;
    private static int inputDy;
    private static boolean dirty2;
    private static short dragIndex2;
    private static int pathIndex;
    private static boolean paused;
    private static Sprite[] sprites;
    private static int frameIndex;
    private static short[] frameIds = {126, 129, 127, 128, 130, 131, 132};
    private static short hitPoints;
    private static short lastPicked;
    private static Sprite[] sprites2;
    private static boolean inMenu = false;
    public static byte[] buffer2;
    public static byte soundVolume;
    public static byte cellFlag;
    public static int score;
    public static short cursorX2;
    public static short cursorY3;
    private static int dragAnchorX;
    private static int dragAnchorY;
    private static int dropX;
    private static int dropY;
    private static int dragX;
    private static int dragY;
    private static boolean dragging;
    private static boolean dragStarted = false;
    private static int deltaX0;
    private static int deltaY0;
    private static int baseX;
    private static int baseY;
    private static Sprite[] sprites3 = new Sprite[30];
    private static boolean active3 = false;
    private static int pressX = -1000;
    private static int pressY = -1000;
    private static boolean layoutDone = false;
    private static boolean hasPendingKey = false;
    private static boolean pressIgnored = false;
    private static int startX;
    private static int startY;
    private static int moveDx;
    private static int moveDy;
    private static short[][] zoneTable = {{2, 23, 140, 123, 22, 99, 121, 47, 19}, {2, 0, 120, 99, 19, 0, 140, 23, 22},
            {1, 42, 96, 38, 24}, {1, 96, 92, 49, 29}, {1, 57, 66, 38, 34}, {1, 97, 49, 16, 42}, {1, 69, 23, 19, 42}};
    public static byte mode;
    private static byte[] typeMap = {4, 3, 1, 5, 6, 2, 0};
    private static int lastZone;
    private static boolean zoneChanged;
    private static KeyHandler keyHandler = null;
    private static boolean keyEnabled = true;
    public static int cursorT;
    public static int baseIndex;
    private static short[] cardFlags;
    private static short[] cardOrient;
    public static int[] ys;
    public static short[] entitySpriteX;
    public static short[] widths;
    public static short[] heights;
    public static short[] enemyXs;
    private static short[] colorTable3;
    public static int cameraY;
    public static short[] cs;
    public static short[][] layoutData = {{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
    public static int activeDialog;
    private static int count;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] buttonWidth;
    private static int[] buttonHeight;
    private static int[] buttonAction;
    public static int gameMode;
    public static boolean active;
    private static short[] regionIds;
    private static short[] fontWidths;
    private static short[] fontHeights;
    private static Image[] images;

    private static void handleTouch(int touchX, int touchY, int eventType) {
        // While active, a press sets bit 0 of frameCount and a release sets bit 0 of musicFlags.
        // Processing then carries on.
        if (active) {
            switch (eventType) {
                case 1:
                    frameCount |= 1;
                    break;
                default:
                    break;
                case 3:
                    musicFlags |= 1;
                    break;
            }
        }
        // In game mode 14, when not active, the pointer goes only to keyHandler and the action
        // list is skipped. A drag returns like the default case.
        if (gameMode == 14 && !active) {
            int kind = eventType;
            int py = touchY;
            int px = touchX;

            if (keyHandler != null) {
                switch (kind) {
                    case 1:
                        keyHandler.pointerPressed(px, py);
                        return;
                    case 2:
                        keyHandler.pointerDragged(px, py);
                    default:
                        return;
                    case 3:
                        keyHandler.pointerReleased(px, py);
                        break;
                }
            }
            return;
        }
        if (actionList == null)
            return;
        // Touch position as 16.16 fixed point relative to the 180x320 screen
        int fx = (touchX << 16) / 180;
        int fy = (touchY << 16) / 320;
        // Cleared here so a leftover value does not stop the first entry. Once it is set while an
        // entry is handled, the remaining entries do not see this event.
        dirty3 = false;
        // Each entry takes 7 ints: type and flags, x, y, width, height, action id, state
        for (int idx = 0; idx < actionList.length; idx += 7) {
            int type;
            switch (type = actionList[idx] & 0xf) {
                case 0:
                    int base = idx;
                    if (eventType != 3 && hitTest(fx, fy, base)) {
                        // Tracks held state so a press or drag inside sends one press, and a
                        // release or moving out sends one release.
                        if (actionList[base + 6] == 0) {
                            markPressed(actionList[base + 5]);
                            actionList[base + 6] = 1;
                        }
                    } else if (actionList[base + 6] == 1) {
                        markReleased(actionList[base + 5]);
                        actionList[base + 6] = 0;
                    }
                    break;
                case 2: {
                    base = idx;
                    int act = eventType;
                    int cy = fy;
                    int cx = fx;

                    // A pointer outside the area is ignored unless this surface is held. If it is
                    // held, the event is treated as a release, so a drag that leaves the area
                    // still ends.
                    if (!hitTest(cx, cy, base)) {
                        if (actionList[base + 6] == 0)
                            break;
                        act = 3;
                    }
                    int dx = divFixed(cx - actionList[base + 1], actionList[base + 3]);
                    int dy = divFixed(cy - actionList[base + 2], actionList[base + 4]);
                    int[] actionsRef = actionList;
                    if (actionList[base + 6] == 0) {
                        switch (act) {
                            case 1: {
                                int yy = dy, xx = dx;

                                if (inMenu && keyEnabled) {
                                    // Scales the 16.16 fraction back to 180x320 pixels; 0x8000
                                    // (one half) gives x 90 and y 160.
                                    int sx = xx * 180 >> 16;
                                    int sy = yy * 320 >> 16;

                                    int py = sy;
                                    int px = sx;

                                    dragX = sx;
                                    dragAnchorX = sx;
                                    dragY = py;
                                    dragAnchorY = py;
                                    dropX = -1;
                                    dropY = -1;
                                    dragStarted = true;
                                    deltaY0 = 0;
                                    deltaX0 = 0;

                                    if (gameMode == 0) {
                                        if (mode == 0) {
                                            int ty = sy;
                                            int tx = sx;
                                            pressIgnored = false;
                                            // A press made while paused or while active3 is set is
                                            // marked ignored. The drag and release that follow
                                            // then skip scrolling and picking in mode 0.
                                            if (!paused && !active3) {
                                                pressX = tx;
                                                pressY = ty;
                                                layoutDone = true;
                                                moveDy = 0;
                                                moveDx = 0;
                                            } else {
                                                pressIgnored = true;
                                            }
                                        } else if (mode == 2) {
                                            int ty = sy;
                                            int tx = sx;
                                            for (int n = 0; n < count; n++) {
                                                // Button edges are excluded. A hit sends press and
                                                // release together, as a single tap.
                                                if (tx > buttonX[n] && tx < buttonX[n] + buttonWidth[n]
                                                        && ty > buttonY[n] && ty < buttonY[n] + buttonHeight[n]) {
                                                    markPressed(buttonAction[n]);
                                                    markReleased(buttonAction[n]);
                                                }
                                            }
                                        }
                                    } else if (gameMode == 13) {
                                        int ty = sy;
                                        int tx = sx;
                                        for (int n = 0; n < zoneTable.length; n++) {
                                            int zone = n;
                                            int yy2 = ty;
                                            int xx2 = tx;
                                            short[] rect2;
                                            // A zone row holds a rectangle count, then x, y, width
                                            // and height for each rectangle, offset by (16, 78).
                                            // Example: {1, 42, 96, 38, 24} covers x 58..96 and y
                                            // 174..198, edges excluded.
                                            short rectCount = (rect2 = zoneTable[zone])[0];
                                            int k0 = 0;
                                            int e0 = 0;
                                            int found;
                                            while (true) {
                                                if (k0 >= rectCount) {
                                                    found = 0;
                                                    break;
                                                }
                                                int rx = rect2[e0 + 1] + 16;
                                                int ry = rect2[e0 + 2] + 78;
                                                short rw = rect2[e0 + 3];
                                                short rh = rect2[e0 + 4];
                                                if (xx2 > rx && xx2 < rx + rw
                                                        && yy2 > ry && yy2 < ry + rh) {
                                                    found = 1;
                                                    break;
                                                }
                                                k0++;
                                                e0 += 4;
                                            }
                                            if (found != 0) {
                                                int zone2 = n;

                                                int zi;
                                                // Only a zone whose typeMap flag is set ends the
                                                // search. Hitting the same zone twice in a row sets
                                                // zoneChanged. A zone without the flag lets later
                                                // zones be tried.
                                                if (hasFlag((int) typeMap[zone2])) {
                                                    if (lastZone == zone2)
                                                        zoneChanged = true;
                                                    lastZone = zone2;
                                                    zi = 1;
                                                } else {
                                                    zi = 0;
                                                }
                                                if (zi != 0)
                                                    break;
                                            }
                                        }
                                    } else {
                                        int ty = gameMode;
                                    }
                                }
                                // Only a press starts holding this surface. Drags or releases with
                                // no prior press leave it untouched.
                                actionList[base + 6] = 1;
                                break;
                            }
                        }
                        break;
                    }
                    switch (act) {
                        case 2: {
                            int yy = dy;
                            int xx = dx;
                            if (inMenu && keyEnabled) {
                                int sx = xx * 180 >> 16;
                                int sy = yy * 320 >> 16;

                                int dxDelta;
                                int dyDelta;
                                int py = sy;
                                int px = sx;

                                dxDelta = 0;
                                dyDelta = 0;
                                // Each axis moves only after it passes 14 pixels from the anchor.
                                // On the first such move, that delta is stored and subtracted
                                // later, so the dragged point does not jump. Example: anchor x 50,
                                // finger at 66 gives dragX 50; finger at 70 gives dragX 54.
                                if (!dragStarted || Math.abs(px - dragAnchorX) > 14)
                                    dxDelta = px - dragAnchorX;
                                if (!dragStarted || Math.abs(py - dragAnchorY) > 14)
                                    dyDelta = py - dragAnchorY;
                                if (dxDelta != 0 || dyDelta != 0) {
                                    if (dragStarted) {
                                        dragStarted = false;
                                        deltaX0 = dxDelta;
                                        deltaY0 = dyDelta;
                                        baseX = dragAnchorX;
                                        baseY = dragAnchorY;
                                    }
                                    int ddx = dxDelta - deltaX0;
                                    int ddy = dyDelta - deltaY0;
                                    dragX = baseX + ddx;
                                    dragY = baseY + ddy;
                                    dragging = true;
                                }

                                if (gameMode == 0 && mode == 0) {
                                    int ty = sy;
                                    int tx = sx;
                                    if (!pressIgnored) {
                                        int pdx = 0;
                                        int pdy = 0;
                                        // The scroll uses a smaller 8-pixel threshold. When it is
                                        // first crossed, the current slot is saved and locked, the
                                        // slot is set to -2, the view is paused, and the camera
                                        // start is recorded.
                                        if (!layoutDone || Math.abs(tx - pressX) > 8)
                                            pdx = tx - pressX;
                                        if (!layoutDone || Math.abs(ty - pressY) > 8)
                                            pdy = ty - pressY;
                                        if (pdx != 0 || pdy != 0) {
                                            if (layoutDone) {
                                                layoutDone = false;
                                                moveDx = pdx;
                                                moveDy = pdy;
                                                saveStateIfIdle(true);
                                                int sel = -2;
                                                currentSlot = (short) -2;
                                                setPaused(true);
                                                startX = cameraX;
                                                startY = cameraY2;
                                            }
                                            int mx = pdx - moveDx;
                                            int my = pdy - moveDy;
                                            // The camera moves opposite to the finger, in 16.16.
                                            // Example: 10 more pixels to the right gives scrollX2
                                            // = startX - 655360.
                                            scrollX2 = startX - (mx << 16);
                                            menuId = startY - (my << 16);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 3:
                            if (actionList[base + 6] == 1) {
                                int yy = dy;
                                int xx = dx;

                                if (inMenu && keyEnabled) {
                                    int sx = xx * 180 >> 16;
                                    int sy = yy * 320 >> 16;

                                    int py = sy;
                                    int px = sx;

                                    // A release within 14 pixels of the anchor, before any drag
                                    // started, counts as a tap and records the drop point. Exactly
                                    // 14 pixels counts as neither a drag nor a tap.
                                    if (dragStarted && Math.abs(px - dragAnchorX) < 14 && Math.abs(py - dragAnchorY) < 14) {
                                        dropX = px;
                                        dropY = py;
                                    }
                                    dragAnchorX = -1;
                                    dragAnchorY = -1;
                                    dragging = false;

                                    if (gameMode == 0 && mode == 0) {
                                        int ty = sy;
                                        int tx = sx;
                                        if (!pressIgnored) {
                                            // A pick happens only if the scroll never started
                                            // (layoutDone still true) and the release is within 8
                                            // pixels of the press. Both points are turned into
                                            // 16.16 world coordinates by adding the camera offset,
                                            // then boxed together.
                                            if (layoutDone && Math.abs(tx - pressX) < 8 && Math.abs(ty - pressY) < 8) {
                                                setOrigin(tx << 16, ty << 16, true);
                                                int ox = (tx << 16) + cameraX, oy = (ty << 16) + cameraY2;
                                                int px0 = (pressX << 16) + cameraX, py0 = (pressY << 16) + cameraY2;
                                                int ax0 = ox, ay0 = oy, bx0 = px0, by0 = py0;
                                                int minX = (ox < bx0 ? ax0 : bx0) >> 16;
                                                int minY = (oy < py0 ? ay0 : by0) >> 16;
                                                int spanX = Math.abs(ax0 - bx0) >> 16;
                                                int spanY = Math.abs(ay0 - by0) >> 16;
                                                int halfW = spanX;
                                                int halfH = minY;
                                                int centerX = minX;
                                                short[] colorTab = colorTable3;
                                                short[] cardFlagTab = cardFlags;
                                                short[] spriteXs = entitySpriteX;
                                                short[] spriteYs = widths;
                                                short[] orientTab = cardOrient;
                                                short[] heightTab = heights;
                                                short[] enemyTab = enemyXs;
                                                int hw = halfW >> 1, hh = spanY >> 1;
                                                int cxCenter = centerX + hw, cyCenter = halfH + hh;
                                                int t1 = cursorT, u1 = baseIndex;
                                                short found;
                                                // Search from the top of the draw list for an entity under the tap area
                                                while (true) {
                                                    if (--t1 < 0) {
                                                        found = -1;
                                                        break;
                                                    }
                                                    short id;
                                                    // Skips empty slots, entities without bit 1 in
                                                    // cardFlags, entities with bit 16 in cardOrient, and
                                                    // the entity at baseIndex itself.
                                                    if ((id = colorTab[t1]) < 0
                                                            || (cardFlagTab[id] & 1) == 0
                                                            || (orientTab[id] & 16) != 0 || id == u1)
                                                        continue;
                                                    short sxv = spriteXs[id];
                                                    short syv = spriteYs[id];
                                                    short szv = heightTab[id];
                                                    short sev = enemyTab[id];
                                                    // heights and enemyXs each pack two signed bytes.
                                                    // The low byte of heights is an x offset times 16
                                                    // and its high byte a y offset times 8; the low byte
                                                    // of enemyXs is a half width times 8 and its high
                                                    // byte a half height times 4. Example: 0x02FE gives
                                                    // gx = -32 and gy = 16.
                                                    int gx = (byte) szv << 4;
                                                    int gy = (byte) (szv >> 8 & 255) << 3;
                                                    int gw = (byte) sev << 3;
                                                    int gh = (byte) (sev >> 8 & 255) << 2;
                                                    // Ids at or above baseIndex whose unit is active get
                                                    // a box 16 pixels wider on each side.
                                                    if (id >= u1 && isUnitActive(id - u1)) {
                                                        gx -= 16;
                                                        gw += 32;
                                                    }
                                                    // Box overlap test: the tap box's centre and half
                                                    // size against the entity box centred at
                                                    // (sx+gx+gw-8, sy+gy+gh-4) with half size (gw, gh).
                                                    if (Math.abs(cxCenter - (sxv + gx + gw - 8)) < hw + gw
                                                            && Math.abs(cyCenter - (syv + gy + gh - 4)) < hh + gh) {
                                                        found = (short) id;
                                                        break;
                                                    }
                                                }
                                                // Becomes -1 when nothing is under the tap.
                                                // hasPendingKey is set either way.
                                                dragIndex2 = found;
                                                short pickA = found, pickB = found;
                                                hasPendingKey = true;
                                                if (pickB != -1) {
                                                    getSelectedIndex();
                                                }
                                            }
                                            // -1000 returns the press point to the same off-screen
                                            // value it starts with.
                                            resetLayout();
                                            pressX = -1000;
                                            pressY = -1000;
                                        }
                                    } else {
                                        int ty = gameMode;
                                    }
                                }
                                actionList[base + 6] = 0;
                                break;
                            }
                            break;
                    }
                    break;
                }
                case 3:
                    base = idx;
                    // A one-shot button: a press inside sends press and release at once. Drags and
                    // releases are ignored.
                    if (eventType == 1 && hitTest(fx, fy, base)) {
                        markPressed(actionList[base + 5]);
                        markReleased(actionList[base + 5]);
                    }
                    break;
                case 4:
                    base = idx;
                    int act = eventType;
                    int cy = fy;
                    int cx = fx;

                    int mask = actionList[base] & 0xfffffff0;
                    boolean hit = hitTest(cx, cy, base);
                    int stateVal = actionList[base + 6];
                    boolean hitCopy = hit;
                    int stateCopy = stateVal;
                    int actCopy = act;

                    int wasON;
                    int action;
                    if ((wasON = (stateCopy != 0) ? 1 : 0) != 0 && actCopy == 3) {
                        action = 3;
                    } else if (!hitCopy && wasON != 0) {
                        action = 5;
                    } else if (hitCopy) {
                        if (wasON != 0 && actCopy == 2) {
                            action = 2;
                        } else if (wasON == 0 && actCopy == 1) {
                            action = 1;
                        } else if (wasON == 0 && actCopy == 2) {
                            action = 4;
                        } else {
                            action = 0;
                        }
                    } else {
                        action = 0;
                    }
                    // The upper bits hold one 4-bit command set per transition
                    int shift = action;
                    int bits;
                    if ((bits = mask >> (shift << 2) & 0xf) != 0) {
                        // Nibble bits are applied in order: 1 sets the state on, 2 sets it off, 4
                        // sends a press, 8 sends a release. If bits 1 and 2 are both set, the
                        // entry ends up off.
                        if ((bits & 1) > 0)
                            actionList[base + 6] = 1;
                        if ((bits & 2) > 0)
                            actionList[base + 6] = 0;
                        if ((bits & 4) > 0)
                            markPressed(actionList[base + 5]);
                        if ((bits & 8) > 0)
                            markReleased(actionList[base + 5]);
                    }
                    break;
                default:
                    break;
            }
            if (dirty3)
                return;
        }
    }

    /**
     * Inclusive on all four edges. Coordinates and sizes are all 16.16 fractions of the screen.
     */
    private static boolean hitTest(int x, int y, int index) {
        int dx0 = x - actionList[index + 1];
        int dy0 = y - actionList[index + 2];
        if (dx0 >= 0 && dy0 >= 0 && dx0 <= actionList[index + 3] && dy0 <= actionList[index + 4])
            return true;
        return false;
    }

    /**
     * -1 selects the 180x320 back buffer. Any other index draws into images[regionIds[index]],
     * with clip sizes taken from the same index. fillTriangle relies on these sizes.
     */
    private static void setRenderTarget(int index) {
        if (index == -1) {
            graphics = bufferGraphics;
            clipWidth = 180;
            clipHeight = 320;
            return;
        }
        short regionId = regionIds[index];
        graphics = images[regionId].getGraphics();
        clipWidth = fontWidths[index];
        clipHeight = fontHeights[index];
    }

    private static void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    private static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Skips a triangle only when all three corners lie beyond the same edge. Partly visible
        // triangles are still drawn.
        if ((x1 < 0 && x2 < 0 && x3 < 0) || (y1 < 0 && y2 < 0 && y3 < 0)
                || (x1 > clipWidth && x2 > clipWidth && x3 > clipWidth)
                || (y1 > clipHeight && y2 > clipHeight && y3 > clipHeight))
            return;
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 180, 320);
    }

    private static boolean playSound(int soundId) {
        return playSoundLoaded(soundId, 1);
    }

    private static boolean playSoundLoaded(int soundId, int volume) {
        // All sounds are registered on the first play only, with paused2 as the guard.
        if (!paused2) {
            Resources.register(1, "main_menu_music", 1);
            Resources.register(3, "male_0", 6);
            Resources.register(16, "male_1", 6);
            Resources.register(18, "male_2", 6);
            Resources.register(2, "female_0", 6);
            Resources.register(15, "female_1", 6);
            Resources.register(19, "female_2", 6);
            Resources.register(0, "ui_toggle", 6);
            Resources.register(8, "sfx_bad_stuff", 1);
            Resources.register(14, "sfx_bell", 1);
            Resources.register(23, "sfx_bubbly", 6);
            Resources.register(20, "sfx_complete_chapter", 1);
            Resources.register(10, "sfx_crafting", 1);
            Resources.register(12, "sfx_drama", 1);
            Resources.register(9, "sfx_fighting_cheer", 1);
            Resources.register(24, "sfx_horse_snort", 6);
            Resources.register(21, "sfx_horse_whinny", 6);
            Resources.register(5, "sfx_lose_minigame", 1);
            Resources.register(22, "sfx_metal_clash", 6);
            Resources.register(7, "sfx_quest_complete", 1);
            Resources.register(17, "sfx_romantic", 1);
            Resources.register(13, "sfx_seething", 1);
            Resources.register(11, "sfx_violin", 1);
            Resources.register(4, "sfx_win_minigame", 1);

            paused2 = true;
        }
        return Resources.play(soundId, volume);
    }

    private static void stopSound(int soundId) {
        Resources.stop(1);
    }

    public static void playRandomSound(int kind, int index) {
        int sound = -1;
        int slot = 0;
        switch (kind) {
            case 0:
                sound = 8;
                break;
            case 1:
                sound = 17;
                break;
            case 2:
                sound = 7;
                break;
            case 3:
                sound = 6;
                break;
            case 4: {
                int length;
                if ((length = choiceTable[index].length) > 0) {
                    // choiceTable row 0 holds the ids registered as female_0..2 and row 1 those
                    // registered as male_0..2. Index must be 0 or 1.
                    sound = choiceTable[index][nextRandomHigh() % length];
                }
                break;
            }
            default:
                break;
        }
        // Unknown kinds leave sound at -1 and play nothing.
        if (sound != -1) {
            playSoundLoaded(sound, 1);
        }
    }

    private static void resetDragState() {
        // Zeroes camera and scroll values and clears both the lock and the finished flag.
        lastY = 0;
        cursorIndex = 0;
        menuId = 0;
        scrollX2 = 0;
        cameraY2 = 0;
        cameraX = 0;
        stateLocked = false;
        finished = false;
    }

    private static void saveStateIfIdle(boolean flag) {
        // Saves the slot only when not locked. Passing false saves without locking, so a later
        // call can overwrite it.
        if (!stateLocked) {
            followTargetAlt = currentSlot;
            stateLocked = flag;
        }
    }

    private static void restoreState(boolean force) {
        // -8 means nothing is saved. Restoring clears the saved value, so a second call does
        // nothing. force restores even when locked and also unlocks.
        if ((!stateLocked || force) && followTargetAlt != -8) {
            short savedTarget;
            currentSlot = (short) (savedTarget = followTargetAlt);
            followTargetAlt = -8;
            if (force)
                stateLocked = false;
        }
    }

    public static void setState(int value) {
        currentSlot = (short) value;
    }

    public static void initViewPosition(int x, int y) {
        applyViewOffset(x, y);
        // 5898240 is 90 << 16 and 10485760 is 160 << 16, half of 180 and 320, so the camera
        // centres on the cursor.
        cameraX = (cursorX2 << 16) - 5898240;
        cameraY2 = (cursorY3 << 16) - 10485760;
    }

    public static final boolean isDone() {
        return finished;
    }

    private static void resetPointer() {
        inputDy = 0;
        fadeOut = 0;
        dragIndex2 = -1;
        paused = false;
        dirty2 = false;
        pathIndex = 0;
    }

    private static int getSelectedIndex() {
        short first = dragIndex2;
        short second = dragIndex2;
        return first;
    }

    public static final short getSelection() {
        return dragIndex2;
    }

    public static void setPaused(boolean pausedValue) {
        paused = pausedValue;
        // Unpausing also clears the pointer state, including the selection, which becomes -1.
        if (!pausedValue)
            resetPointer();
    }

    public static final boolean isPaused2() {
        return paused;
    }

    private static Sprite getSprite(int index) {
        // Negative indices map to sprites3[index + 50], so only -50..-21 fit its 30 entries.
        if (index < 0)
            return sprites3[index - -50];
        // Cycles frameIndex over 0..24 before use, so the first call uses entry 1 and an entry
        // comes back every 25 calls. sprites needs at least 25 entries.
        if (++frameIndex >= 25)
            frameIndex = 0;
        return Renderer.load(index, sprites[frameIndex]);
    }

    private static void initLabels() {
        // sprites2 needs at least four entries: the label with zero to three dots.
        Sprite label = Renderer.get(172);
        sprites2[0] = label;
        sprites2[1] = Renderer.append(label, ".");
        sprites2[2] = Renderer.append(label, "..");
        sprites2[3] = Renderer.append(label, "...");
    }

    private static void pickRandomSlot() {
        int length = frameIds.length;
        int tries = 8;
        int idx;
        // Retry a few times to avoid picking the same entry twice in a row
        do {
            idx = nextRandomHigh() % length;
        } while ((hitPoints = frameIds[idx]) == lastPicked && tries-- > 0);
        lastPicked = hitPoints;
    }

    public static void endGame() {
        setActiveTable(2);
        Resources.stopAll();
    }

    private static void setInputEnabled(boolean enabled) {
        inMenu = enabled;
    }

    private static void reloadLabels() {
        initLabels();
    }

    private static short packCoords(int x, int y) {
        // The x offset goes in the high byte and the y offset in the low byte. Example: offsets 3
        // and 5 give 0x0305 = 773. The y offset must be 0..255; a negative one sets every upper
        // bit through the OR.
        return (short) ((x - soundVolume) << 8 | (y - cellFlag));
    }
}
