package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

    static void set(String field, Object value) throws Exception {
        Field f = screen.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = screen.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Starts the game and waits until the loader (state 8) has read the archive index and the settings. */
    static void booted() throws Exception {
        start();
        for (int i = 0; i < 200 && (state() == -2 || state() == 8); i++) {
            Thread.sleep(50);
        }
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

    /** Starts the game, if it is not running, and answers the startup screens up to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // Select (-5) answers the language list and the sound question and leaves the title screen.
        for (int i = 0; i < 60 && state() != 1; i++) {
            if (state() == 7) {
                press(-5);
            }
            Thread.sleep(400);
        }
    }

    @Test
    public void bootsThroughTheStartupScreensToTheMainMenu() throws Exception {
        toMainMenu();
        assertEquals(1, state());
        assertEquals(0, ((Integer) get("screenState")).intValue());
    }

    @Test
    public void filesAreFoundByIdInTheArchivesAndByNameThroughTheirCrc16OrAsPlainResources() throws Exception {
        booted();
        Class<?>[] id = {short.class};
        // CRC-16 (polynomial 0x1021, start 0xFFFF) over each character's high and low byte.
        assertEquals((short) 26710, ((Short) call("crc16", new Class<?>[] {String.class}, "123456789")).shortValue());
        byte[] cosines = (byte[]) call("loadFileById", id, Short.valueOf((short) 31687));
        assertEquals(720, cosines.length);
        assertEquals(16384, cosines[0] << 8 | cosines[1] & 255);
        assertNull(call("loadFileById", id, Short.valueOf((short) 12345)));
        byte[] languages = (byte[]) call("loadFileByName", new Class<?>[] {String.class}, "lang");
        assertEquals(5, languages[0]);
    }

    @Test
    public void theSettingsRecordHoldsTheOptionsAtTheirBytesAndReadsBack() throws Exception {
        booted();
        Class<?>[] none = {};
        set("freeWillOn", Boolean.FALSE);
        set("savePromptOn", Boolean.TRUE);
        call("saveState", none);
        byte[] record = (byte[]) call("readRecord", new Class<?>[] {String.class}, "PMDATA");
        // 4 option bytes, then the slot colours (30), profiles (18), used flags (3) and names (48),
        // each after a 4-byte length.
        assertEquals(119, record.length);
        assertEquals(0, record[2]);
        assertEquals(1, record[3]);
        assertEquals(30, record[4]);
        set("freeWillOn", Boolean.TRUE);
        call("loadState", none);
        assertEquals(Boolean.FALSE, get("freeWillOn"));
    }
}
