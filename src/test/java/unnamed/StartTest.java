package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.app.Headless;

/** Starts dk.PMMIDlet in MicroEmulator, headless and in this process, and watches GameScreen's loop. */
public class StartTest {
    static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "dk.PMMIDlet"});
        }
    }

    static Object get(String field) throws Exception {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Waits up to ten seconds for GameScreen's loop to be in the given state. */
    static boolean reaches(int state) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (((Integer) get("gameMode")).intValue() == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theMidletStartsTheLoopInTheLoaderState() throws Exception {
        start();
        assertTrue(reaches(8));
    }
}
