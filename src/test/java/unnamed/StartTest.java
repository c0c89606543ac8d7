package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The start (J1): boot, the startup screens, the file index and the settings record. */
public class StartTest {
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        return Phone.call(name, types, args);
    }

    /** Starts the game and waits until the loader (state 8) has read the archive index and the settings. */
    static void booted() throws Exception {
        Phone.start();
        for (int i = 0; i < 200 && (Phone.state() == -2 || Phone.state() == 8); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void bootsThroughTheStartupScreensToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        assertEquals(1, Phone.state());
        assertEquals(0, Phone.menuScreen());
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
        Phone.set("freeWillOn", Boolean.FALSE);
        Phone.set("savePromptOn", Boolean.TRUE);
        call("saveSettings", none);
        byte[] record = Phone.record("PMDATA");
        // 4 option bytes, then the slot colours (30), profiles (18), used flags (3) and names (48),
        // each after a 4-byte length.
        assertEquals(119, record.length);
        assertEquals(0, record[2]);
        assertEquals(1, record[3]);
        assertEquals(30, record[4]);
        Phone.set("freeWillOn", Boolean.TRUE);
        call("loadSettings", none);
        assertEquals(Boolean.FALSE, Phone.get("freeWillOn"));
        Phone.set("freeWillOn", Boolean.TRUE);
        call("saveSettings", none);
    }
}
