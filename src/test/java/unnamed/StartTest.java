package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts dk.PMMIDlet in MicroEmulator, headless and in this process, as the README's headless command
 * does, and drives GameScreen with key presses. The emulator loads the MIDlet's classes itself, so
 * GameScreen is reached through the MIDlet's class loader.
 */
public class StartTest {
    static Class<?> screen;

    static synchronized Class<?> start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "dk.PMMIDlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameScreen");
        }
        return screen;
    }

    static Object get(String field) throws Exception {
        Field f = screen.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception {
        return ((Integer) get("gameMode")).intValue();
    }

    /** Presses and releases a key on the game canvas, as the phone does. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("instance");
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = screen.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, Integer.valueOf(keyCode));
            Thread.sleep(120);
        }
    }

    /** Waits up to ten seconds for the loop to be in the given state. */
    static boolean reaches(int state) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (state() == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void bootsThroughTheStartupScreensToTheMainMenu() throws Exception {
        start();
        assertTrue(reaches(7));
        // Select (-5) answers the language list and the sound question and leaves the title screen.
        for (int i = 0; i < 60 && state() != 1; i++) {
            if (state() == 7) {
                press(-5);
            }
            Thread.sleep(400);
        }
        assertEquals(1, state());
        assertEquals(0, ((Integer) get("screenState")).intValue());
    }
}
