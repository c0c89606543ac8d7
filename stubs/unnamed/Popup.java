package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the external "more games" cross-promotion overlay (state 14). The real component is a
 * third-party catalogue; this plain replacement shows an empty screen, offers nothing to buy, and closes
 * on any key or tap so that state 14 can open and close.
 */
final class Popup {
    private final int width;
    private final int height;
    private byte[] data;
    private boolean running;
    private boolean closed;

    Popup(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The fonts the overlay may draw with; the stand-in draws no text. */
    void setItems(Object[] fonts) {
    }

    /** The catalogue resource ("moregames"); without it the overlay is not offered. */
    void setIcon(byte[] data) {
        this.data = data;
    }

    boolean isReady() {
        return data != null;
    }

    boolean start() {
        closed = false;
        return isReady();
    }

    void play(String placement) {
        running = true;
    }

    void update() {
        if (closed) {
            running = false;
        }
    }

    boolean isRunning() {
        return running;
    }

    void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    /** Any key closes the overlay; returns 1 when the key was taken. */
    int handleKey(int keyCode) {
        closed = true;
        return 1;
    }

    void pointerPressed(int x, int y) {
    }

    void pointerDragged(int x, int y) {
    }

    void pointerReleased(int x, int y) {
        closed = true;
    }
}
