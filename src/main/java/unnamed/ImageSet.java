package unnamed;
final class ImageSet {
    int action;
    void setAction(int a) {}
    static ImageSet create(short id) { return null; }
    static ImageSet create(short id, int key) { return null; }
    void stop() {}
    void start() {}
    void update(int ms) {}
    boolean isFinished() { return false; }
    void setFrame(int f) {}
    int getFrameCount() { return 0; }
    void setFlipped(boolean b) {}
    int getId() { return 0; }
    void draw(int x, int y, boolean flip) {}
    void draw(int x, int y, short[] parts) {}
    void drawAt(int x, int y) {}
    void drawCached(int x, int y, boolean flip, Object o, int img, int key) {}
    boolean isVisible(int x, int y) { return false; }
}
