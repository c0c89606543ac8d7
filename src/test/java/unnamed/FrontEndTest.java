/*
 * Drives the running game's front end through Phone with key presses and checks the result in
 * GameScreen's fields, in the texts of TextRenderer and in the bytes of the PMDATA record. Game
 * classes are reached by reflection through the loader that loaded GameScreen, so Phone.start must
 * have run before any helper here is used. Each test first calls Phone.toMainMenu. The three tests
 * that change the language or an option put it back in a finally block, because all tests share
 * one game and its in-memory records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.jar.Manifest;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The front end (J2, J3, J4, J8, J19, J20): language, options, help and about, reset, quit, more games. */
public class FrontEndTest {
    /** Per option row: its label when on, when off, and its byte in "PMDATA" (-1: sound is not stored). */
    static final int[][] ROWS = {{173, 174, -1}, {184, 183, 1}, {185, 186, 2}, {187, 188, 3}};
    /**
     * Names the static boolean that holds each ROWS row's setting. Row 0's lives in SoundManager
     * and the others in GameScreen; setting() picks the class by row.
     */
    static final String[] FIELDS = {"enabled", "vibrationOn", "freeWillOn", "savePromptOn"};

    /** The text that the game shows for id in its current language. */
    static String shown(int id) throws Exception {
        return texts("get", id).toString();
    }

    /**
     * Invokes TextRenderer's static method of that name: with no argument when id is empty,
     * otherwise with id[0] as its int, ignoring any further ids. For example, texts("current")
     * yields the language index and texts("get", 511) a text.
     */
    static Object texts(String method, int... id) throws Exception {
        Class<?>[] types = id.length == 0 ? new Class<?>[0] : new Class<?>[] {int.class};
        java.lang.reflect.Method m = game("TextRenderer").getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, id.length == 0 ? new Object[0] : new Object[] {Integer.valueOf(id[0])});
    }

    static Class<?> game(String name) throws Exception {
        // The emulator loads the game through its own class loader, so the class must come from
        // it; a class of the same name loaded elsewhere would have statics of its own.
        // Phone.screen stays null until Phone.start has run.
        return Phone.screen.getClassLoader().loadClass("unnamed." + name);
    }

    static byte[] settings() throws Exception {
        // Null when the store does not exist. The tests below read byte 0 as the language, bytes 1
        // to 3 as the options listed in ROWS, and bytes 64 to 66 as the slots' used flags.
        return Phone.record("PMDATA");
    }

    static int records() throws Exception {
        int n = 0;
        // listRecordStores returns null when the phone has no stores, hence the null check in the
        // loop condition; no stores then count as zero records.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            n += Phone.records(names[i]).size();
        }
        return n;
    }

    static boolean setting(int row) throws Exception {
        if (row > 0) {
            return Phone.is(FIELDS[row]);
        }
        java.lang.reflect.Field f = game("SoundManager").getDeclaredField(FIELDS[0]);
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /** Waits for the transition that a key started, then for the front-end screen and its keys. */
    static void settles(int screen) throws Exception {
        // First gives up to 2 s (40 × 50 ms) for the pressed key to switch keys off. Without this
        // wait, choosing inside help, where screenState stays 3, would let reachesMenu pass on the
        // screen that is being left.
        for (int i = 0; i < 40 && Phone.is("keyEnabled"); i++) {
            Thread.sleep(50);
        }
        assertTrue("screen " + screen, Phone.reachesMenu(screen));
        takesKeys();
    }

    /** Waits until the screen takes keys (its transition has ended). */
    static void takesKeys() throws Exception {
        // Waits up to 5 s (100 × 50 ms) and returns without failing if keys stay off, leaving the
        // next assertion to notice.
        for (int i = 0; i < 100 && !Phone.is("keyEnabled"); i++) {
            Thread.sleep(50);
        }
    }

    /** Flips an option row with the keys (once on it, select alone); waits for its setting and label to change. */
    static void flip(int row, boolean onIt) throws Exception {
        // Setting and label are taken before the key, so the loop below can wait up to 2 s until
        // both have changed; waiting on only one could let the caller read the other before it
        // changes.
        boolean on = setting(row);
        short label = ((short[]) Phone.get("buttonIds"))[row];
        if (onIt) {
            Phone.press(Phone.SELECT);
        } else {
            Phone.choose("buttonIds", ((short[]) Phone.get("buttonIds"))[row]);
        }
        for (int i = 0; i < 40 && (setting(row) == on || ((short[]) Phone.get("buttonIds"))[row] == label); i++) {
            Thread.sleep(50);
        }
    }

    /** From the main menu: Options, Language, the row of language n, then Back to the main menu. */
    static void language(int n) throws Exception {
        // Row 322 opens screen 1 and row 175 its language list, screen 2. Language n is the row of
        // text 176 + n, so n = 3 picks 179, and picking it returns to screen 1.
        Phone.choose("mainMenuItems", 322);
        settles(1);
        Phone.choose("buttonIds", 175);
        settles(2);
        Phone.choose("languageTextIds", 176 + n);
        settles(1);
        Phone.press(Phone.RIGHT_SOFT);
        settles(0);
    }

    @Test
    public void quitAsksThenEndsTheGameAndTheNextStartOnAnEmptyPhoneAsksTheLanguage() throws Exception {
        Phone.toMainMenu();
        // The first quit dialog is refused with the right soft key and the menu stays; the second
        // is accepted with the left soft key, which ends the MIDlet.
        Phone.choose("mainMenuItems", 515);
        assertTrue(Phone.dialogOpen());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.dialogOpen());
        assertTrue(Phone.reachesMenu(0));

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.choose("mainMenuItems", 515);
        Phone.press(Phone.LEFT_SOFT);
        // Waits up to 10 s (100 × 100 ms) for the emulator to drop or replace the MIDlet that
        // quit.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, Phone.state());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        // state() is now -1, so start() launches a new MIDlet. With no records found, it shows the
        // first-start language list: state 7, startScreen 0.
        Phone.start();
        try {
            assertTrue(Phone.reaches(7));
            assertEquals("the first-start list", 0, Phone.getInt("startScreen"));
            assertEquals("no records", 0, records());
            // Text 179 is language 3 (176 + 3), so the shown texts then read "l3 T" followed by
            // their id.
            Phone.choose("languageTextIds", 179);
            assertTrue(Phone.reaches(7));
            for (int i = 0; i < 40 && Phone.getInt("startScreen") != 1; i++) {
                Thread.sleep(50);
            }
            assertEquals("the sound question", 1, Phone.getInt("startScreen"));
            assertEquals("l3 T181", shown(181));
            Phone.toMainMenu();
            assertEquals("l3 T511", shown(511));
        } finally {
            // Sets language 0 back through the options for the tests that follow.
            Phone.toMainMenu();
            language(0);
        }
    }

    @Test
    public void theOptionsPickALanguageWhoseTextsAreShownAndStored() throws Exception {
        Phone.toMainMenu();
        int was = ((Integer) texts("current")).intValue();
        // Picks 2 unless the language already is 2, then 4, so the pick always differs: was 0
        // gives 2, was 2 gives 4.
        int other = was == 2 ? 4 : 2;
        try {
            language(other);
            assertEquals("l" + other + " T511", shown(511));
            assertEquals(other, Phone.getInt("languageIndex"));
            assertEquals(other, settings()[0]);
        } finally {
            Phone.toMainMenu();
            language(was);
        }
        assertEquals("l" + was + " T511", shown(511));
    }

    @Test
    public void eachOptionRowFlipsItsLabelAndSettingAndTheGameHidesLanguageAndReset() throws Exception {
        Phone.toMainMenu();
        Phone.choose("mainMenuItems", 322);
        settles(1);
        // Holds the settings from before the test; finally flips back any row that still differs
        // from them.
        boolean[] was = new boolean[ROWS.length];
        for (int row = 0; row < ROWS.length; row++) {
            was[row] = setting(row);
        }
        try {
            for (int row = 0; row < ROWS.length; row++) {
                // Flips each row twice, so it ends as it began: turn 0 moves the cursor there with
                // choose(), turn 1 only presses SELECT.
                for (int turn = 0; turn < 2; turn++) {
                    boolean on = !setting(row);
                    flip(row, turn == 1);
                    assertEquals(on, setting(row));
                    // ROWS[row][0] labels the on state and [1] the off state. Row 0 has no byte
                    // (-1), so only its label and field are checked.
                    assertEquals(ROWS[row][on ? 0 : 1], ((short[]) Phone.get("buttonIds"))[row]);
                    if (ROWS[row][2] >= 0) {
                        assertEquals(on ? 1 : 0, settings()[ROWS[row][2]]);
                    }
                }
            }
            Phone.press(Phone.RIGHT_SOFT);
            settles(0);

            // From play, the pause menu's row 322 opens the options screen without the language
            // row 175 and the reset row 517. The free-will row shows the label of the setting
            // restored above.
            Phone.newGame();
            Phone.press(Phone.RIGHT_SOFT);
            assertTrue(Phone.reaches(5));
            Phone.choose("pauseMenuIds", 322);
            assertTrue(Phone.reachesMenu(1));
            for (int i = 0; i < 40 && Phone.offers("buttonIds", 175); i++) {
                Thread.sleep(50);       // the rows are labelled in the screen's first frame
            }
            assertTrue(Phone.offers("buttonIds", ROWS[2][was[2] ? 0 : 1]));
            assertFalse(Phone.offers("buttonIds", 175));
            assertFalse(Phone.offers("buttonIds", 517));
            Phone.press(Phone.RIGHT_SOFT);
            assertTrue(Phone.reaches(5));
        } finally {
            // Counts the rows left changed by a failure; the options screen is reopened only when
            // there is one.
            int changed = 0;
            for (int row = 0; row < ROWS.length; row++) {
                changed += setting(row) != was[row] ? 1 : 0;
            }
            if (changed > 0) {
                Phone.toMainMenu();
                Phone.choose("mainMenuItems", 322);
                settles(1);
                for (int row = 0; row < ROWS.length; row++) {
                    if (setting(row) != was[row]) {
                        // Passes false so that flip finds the row by its label, since the cursor's
                        // position is unknown here.
                        flip(row, false);
                    }
                }
                Phone.press(Phone.RIGHT_SOFT);
                settles(0);
            }
        }
    }

    @Test
    public void helpOpensItsListsAndPagesAndAboutShowsTheVersion() throws Exception {
        Phone.toMainMenu();
        // Help opens on screen 3 with menuItemsA; its row 352 swaps in menuItemsB on the same
        // screen, and row 358 opens page screen 6 at sub 359. Each right soft key goes back one
        // level.
        Phone.choose("mainMenuItems", 323);
        settles(3);
        assertSame(Phone.get("menuItemsA"), Phone.get("menuIds"));
        Phone.choose("menuIds", 352);
        settles(3);
        assertSame(Phone.get("menuItemsB"), Phone.get("menuIds"));
        Phone.choose("menuIds", 358);
        settles(6);
        assertEquals(358, Phone.getInt("selectedMenu"));
        assertEquals(359, Phone.getInt("selectedSub"));
        Phone.press(Phone.RIGHT_SOFT);
        settles(3);
        assertSame(Phone.get("menuItemsB"), Phone.get("menuIds"));
        Phone.press(Phone.RIGHT_SOFT);
        settles(3);
        assertSame(Phone.get("menuItemsA"), Phone.get("menuIds"));
        Phone.press(Phone.RIGHT_SOFT);
        settles(0);

        Phone.choose("mainMenuItems", 513);
        settles(4);
        String version;
        // Reads the version from the manifest the emulator was started with, so the about text
        // must end with the same MIDlet-Version.
        try (FileInputStream in = new FileInputStream("target/classes/META-INF/MANIFEST.MF")) {
            version = new Manifest(in).getMainAttributes().getValue("MIDlet-Version");
        }
        assertEquals(shown(516) + version, Phone.get("aboutText").toString());
        Phone.press(Phone.RIGHT_SOFT);
        settles(0);
    }

    @Test
    public void moreGamesOpensTheCatalogueAndAKeyBringsBackTheMainMenu() throws Exception {
        Phone.toMainMenu();
        // Row 514 leaves the front end for state 14; SELECT returns to the main menu.
        Phone.choose("mainMenuItems", 514);
        assertTrue("the catalogue", Phone.reaches(14));
        takesKeys();
        Phone.press(Phone.SELECT);
        settles(0);
        assertTrue("offered again", Phone.offers("mainMenuItems", 514));
    }

    @Test
    public void resetClearsTheSlotsTurnsBothGameSettingsOnAndUnsetsTheLanguage() throws Exception {
        Phone.toMainMenu();
        // Row 512 is offered while a slot is used, and the reset below removes it; without it, a
        // new game is started to fill a slot.
        if (!Phone.offers("mainMenuItems", 512)) {
            Phone.newGame();        // a used slot, for the reset to clear
            Phone.toMainMenu();
        }
        assertTrue(Phone.offers("mainMenuItems", 512));
        Phone.choose("mainMenuItems", 322);
        settles(1);
        // Turns rows 2 and 3 off first, so that the reset turning them on shows in bytes 2 and 3.
        for (int row = 2; row < 4; row++) {
            if (setting(row)) {
                flip(row, false);
            }
        }
        Phone.choose("buttonIds", 517);
        assertTrue(Phone.dialogOpen());
        Phone.press(Phone.LEFT_SOFT);
        settles(0);
        byte[] record = settings();
        // Byte 0 goes to -1 together with languageIndex, leaving the language unset.
        assertEquals(-1, record[0]);
        assertEquals(1, record[2]);
        assertEquals(1, record[3]);
        assertEquals("the slots' used flags", 0, record[64] | record[65] | record[66]);
        assertEquals(-1, Phone.getInt("languageIndex"));
        assertTrue(Phone.is("freeWillOn") && Phone.is("savePromptOn"));
        assertFalse(Phone.offers("mainMenuItems", 512));
    }
}
