package unnamed;

/**
 * An animation: a run of frames read from the game data, each frame a list of images of GameScreen's
 * image table drawn around the animation's origin. It is played by update(ms), once or in a loop.
 *
 * Animation file (GameScreen.loadFileById(id)), big-endian:
 *   u8  flags          bit 0: loop (else the animation plays once and then holds its last frame)
 *   u8  frameCount     1..255
 *   frameCount frames:
 *     u16 duration     ms (0 counts as 1)
 *     u8  imageCount   0..255
 *     imageCount images, 7 bytes each:
 *       u8  layer      0: image is an index of the image table;
 *                      1..: image is an offset from parts[layer] (the composite draw only)
 *       s16 image
 *       s16 dx, dy     where the image's anchor goes, relative to the origin (dx is mirrored with the frame)
 * A file that is missing or shorter than its counts say gives no animation (create returns null).
 *
 * Poses. A unit's animation plays the poses 0..51 of the body-part table (file -22541, loaded at boot
 * into GameScreen.poseAnims: poseAnims[2n] and poseAnims[2n+1] are the two animations of pose n, null where
 * the table has none). setAction(n) switches to the frames of poseAnims[2n], or of poseAnims[2n+1] when the
 * first is missing, and plays them from the start.
 *
 * Palette swap. create(id, key) with a key makes an animation whose images are recoloured: the caller
 * stores a palette for the images' palette file with GameScreen.storeColorTable, and stop() then drops
 * the images of the frames so that start() rebuilds them with that palette. Without a key the images
 * are kept by stop() (they can be shared and do not depend on a palette).
 */
final class ImageSet {
    /** The pose set with setAction, or -1 while the animation plays the frames it was created with. */
    int action = -1;

    private final short id;
    private final int key;
    /** Per frame: its duration in ms. */
    private int[] durations;
    /** Per frame: its images as (layer, image, dx, dy) groups. */
    private short[][] frames;
    private boolean loop;
    private int frame;
    private int time;
    private boolean finished;
    private boolean flipped;

    private ImageSet(short id, int key) {
        this.id = id;
        this.key = key;
    }

    /** Switches to pose a (0..51) of the body-part table and plays it from its first frame. */
    void setAction(int a) {
        action = a;
        ImageSet[] poses = GameScreen.poseAnims;
        if (poses != null && a >= 0 && 2 * a + 1 < poses.length) {
            ImageSet pose = poses[2 * a] != null ? poses[2 * a] : poses[2 * a + 1];
            if (pose != null) {
                durations = pose.durations;
                frames = pose.frames;
                loop = pose.loop;
            }
        }
        rewind();
    }

    /** The animation of file id, playing from its first frame; null when the file is missing. */
    static ImageSet create(short id) {
        return create(id, 0);
    }

    /** The same, with a palette-swap key (non-zero): stop() and start() then rebuild its images. */
    static ImageSet create(short id, int key) {
        byte[] data = GameScreen.loadFileById(id);
        if (data == null) {
            return null;
        }
        ImageSet set = new ImageSet(id, key);
        if (!set.read(data)) {
            return null;
        }
        set.rewind();
        return set;
    }

    /** Stops the animation, which then counts as finished; a palette-swapped one drops its images. */
    void stop() {
        finished = true;
        if (key != 0) {
            forEachImage(false);
        }
    }

    /** Builds the frame images (with the palette stored now) and plays from the first frame. */
    void start() {
        forEachImage(true);
        rewind();
    }

    /** Advances the animation by ms milliseconds. */
    void update(int ms) {
        if (finished) {
            return;
        }
        time += ms;
        while (time >= durations[frame]) {
            if (frame + 1 < durations.length) {
                time -= durations[frame];
                frame++;
            } else if (loop) {
                time -= durations[frame];
                frame = 0;
            } else {
                time = durations[frame];
                finished = true;
                return;
            }
        }
    }

    /** True once an animation that does not loop has played its last frame, or after stop(). */
    boolean isFinished() {
        return finished;
    }

    /** Jumps to frame f (clamped to the frames) and plays on from there. */
    void setFrame(int f) {
        if (f < 0) {
            f = 0;
        } else if (f >= durations.length) {
            f = durations.length - 1;
        }
        frame = f;
        time = 0;
        finished = false;
    }

    /** The number of frames (at least 1). */
    int getFrameCount() {
        return durations.length;
    }

    /** Mirrors drawAt, the composite draw and isVisible. */
    void setFlipped(boolean b) {
        flipped = b;
    }

    /** The id given to create. */
    int getId() {
        return id;
    }

    /** Draws the current frame's layer 0 images with the origin at x, y, mirrored if flip. */
    void draw(int x, int y, boolean flip) {
        short[] images = frames[frame];
        for (int i = 0; i < images.length; i += 4) {
            if (images[i] == 0) {
                drawImage(images[i + 1], x, y, images[i + 2], images[i + 3], flip);
            }
        }
    }

    /**
     * Draws the current frame as a composite figure: layer 0 images as they are (hidden when parts[0]
     * is negative), and each image of layer n at the index parts[n] + image, the layer hidden when
     * parts[n] is negative or parts has no entry n.
     */
    void draw(int x, int y, short[] parts) {
        if (parts == null) {
            draw(x, y, flipped);
            return;
        }
        short[] images = frames[frame];
        for (int i = 0; i < images.length; i += 4) {
            int layer = images[i];
            int index = images[i + 1];
            if (layer == 0) {
                if (parts.length > 0 && parts[0] < 0) {
                    continue;
                }
            } else {
                if (layer >= parts.length || parts[layer] < 0) {
                    continue;
                }
                index += parts[layer];
            }
            drawImage(index, x, y, images[i + 2], images[i + 3], flipped);
        }
    }

    /** Draws the current frame at x, y, mirrored as set with setFlipped. */
    void drawAt(int x, int y) {
        draw(x, y, flipped);
    }

    /**
     * Draws a board object's frame, the same as draw(x, y, flip). The board passes o (null), img (3355)
     * and the object's key (its external index); drawing the frame needs none of them.
     */
    void drawCached(int x, int y, boolean flip, Object o, int img, int key) {
        draw(x, y, flip);
    }

    /** True if an image of the current frame, drawn at x, y, overlaps the 180x320 screen. */
    boolean isVisible(int x, int y) {
        short[] images = frames[frame];
        for (int i = 0; i < images.length; i += 4) {
            int index = images[i + 1];
            if (images[i] != 0 || index < 0) {
                continue;
            }
            int width = GameScreen.getWidth(index);
            int anchorX = GameScreen.getOffsetX(index);
            int left;
            if (flipped) {
                left = x - images[i + 2] - (width - anchorX);
            } else {
                left = x + images[i + 2] - anchorX;
            }
            int top = y + images[i + 3] - GameScreen.getOffsetY(index);
            if (left < 180 && left + width > 0 && top < 320 && top + GameScreen.getHeight(index) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Reads the animation file; false when it is shorter than its counts say. */
    private boolean read(byte[] data) {
        if (data.length < 2) {
            return false;
        }
        loop = (data[0] & 1) != 0;
        int count = data[1] & 0xff;
        if (count == 0) {
            return false;
        }
        durations = new int[count];
        frames = new short[count][];
        int pos = 2;
        for (int f = 0; f < count; f++) {
            if (pos + 3 > data.length) {
                return false;
            }
            int duration = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
            durations[f] = duration > 0 ? duration : 1;
            int n = data[pos + 2] & 0xff;
            pos += 3;
            if (pos + n * 7 > data.length) {
                return false;
            }
            short[] images = new short[n * 4];
            for (int i = 0; i < n; i++) {
                images[i * 4] = (short) (data[pos] & 0xff);
                images[i * 4 + 1] = (short) (data[pos + 1] << 8 | data[pos + 2] & 0xff);
                images[i * 4 + 2] = (short) (data[pos + 3] << 8 | data[pos + 4] & 0xff);
                images[i * 4 + 3] = (short) (data[pos + 5] << 8 | data[pos + 6] & 0xff);
                pos += 7;
            }
            frames[f] = images;
        }
        return true;
    }

    /** Loads (or releases) every layer 0 image of every frame. */
    private void forEachImage(boolean load) {
        for (int f = 0; f < frames.length; f++) {
            short[] images = frames[f];
            for (int i = 0; i < images.length; i += 4) {
                if (images[i] == 0) {
                    if (load) {
                        GameScreen.loadImageAt(images[i + 1]);
                    } else {
                        GameScreen.releaseImage(images[i + 1]);
                    }
                }
            }
        }
    }

    private void drawImage(int index, int x, int y, int dx, int dy, boolean flip) {
        GameScreen.drawImageFull(index, flip ? x - dx : x + dx, y + dy, flip, 0);
    }

    private void rewind() {
        frame = 0;
        time = 0;
        finished = false;
    }
}
