package dk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.GameScreen;

/** The MIDlet that starts the game: it shows the one GameScreen and starts its loop. */
public class PMMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.launch(this);
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Called by GameScreen.run() when the game loop ends. */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
