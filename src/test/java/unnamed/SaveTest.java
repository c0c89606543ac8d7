package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

/** Saving (J17), continuing (J6) and deleting (J7) a saved game, through the pause menu and the slot screen. */
public class SaveTest {
    static final int SOCIAL = 229;  // text of the action menu's group of social actions on a person
    static final int CHAT = 4;      // a social action

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Waits up to ten seconds for a check: a screen's lists and records are rebuilt while its state is
     * entered, after Phone.reaches/reachesMenu may already hold.
     */
    static boolean soon(Check check) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static void useFridge() throws Exception {
        Phone.pick(PlayTest.FRIDGE);
        Phone.press(Phone.SELECT);
        PlayTest.idle(0);
    }

    static int savedMoney(int slot) throws Exception {
        byte[] r = Phone.record("PMDATA" + slot);
        return r[0] & 255 | (r[1] & 255) << 8 | (r[2] & 255) << 16 | r[3] << 24;
    }

    static void pause() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("pause menu", Phone.reaches(5));
    }

    /** On the slot screen (state 1 screen 5), highlights row r with the keys. */
    static void toRow(int r) throws Exception {
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        for (int i = 0; i < r; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    /** From the main menu, opens the Continue screen. */
    static void slots() throws Exception {
        assertTrue("Continue offered", soon(() -> Phone.offers("mainMenuItems", 512)));
        Phone.choose("mainMenuItems", 512);
        assertTrue(Phone.reachesMenu(5));
    }

    @Test
    public void aGameSavedFromThePauseMenuComesBackWithItsMoneyAndFriendshipOnContinue() throws Exception {
        Phone.newGame();
        Thread.sleep(1000);
        int slot = Phone.getInt("currentSaveSlot");
        useFridge();
        int money = PlayTest.money();
        int person = 1;
        while (((Boolean) Phone.call(Array.get(Phone.get("panels"), person), "isHidden")).booleanValue()) {
            person++;
        }
        Phone.pick(Phone.getInt("baseIndex") + person);
        Phone.choose("itemTextIds", SOCIAL);
        Thread.sleep(300);
        Phone.choose("menuActions", CHAT);
        Thread.sleep(300);
        PlayTest.idle(0);
        short friendship = ((short[][]) Phone.get("relationStats"))[0][person];
        assertTrue("the social action met the person", friendship != -101);

        pause();
        Phone.choose("pauseMenuIds", 191);  // save and resume
        assertTrue(Phone.reaches(0));
        assertEquals(money, savedMoney(slot));
        useFridge();                    // spent after the save
        money -= 2;
        assertEquals(money, PlayTest.money());
        pause();
        assertEquals("leaving play saved", money, savedMoney(slot));
        Phone.choose("pauseMenuIds", 192);  // main menu: "save?" no
        assertTrue("the save prompt asks", Phone.dialogOpen());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reachesMenu(0));

        slots();
        final int row = slot;
        assertTrue("the slot shows its game", soon(() -> ((short[]) Phone.get("buttonRow"))[row] == row - 50));
        toRow(slot);
        Phone.press(Phone.SELECT);
        assertTrue("continued into play", Phone.reaches(0));
        Thread.sleep(1000);             // the zone is loaded
        assertEquals(money, PlayTest.money());
        assertEquals(friendship, ((short[][]) Phone.get("relationStats"))[0][person]);
    }

    /** From the slot screen: delete, the slot, then yes or no in the dialog. */
    static void delete(int slot, boolean yes) throws Exception {
        Phone.choose("buttonRow", 518);
        toRow(slot);
        Phone.press(Phone.SELECT);
        assertTrue("delete asks", Phone.dialogOpen());
        Phone.press(yes ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
    }

    static boolean used(int slot) throws Exception {
        return ((boolean[]) Phone.get("slotUsed"))[slot];
    }

    /** The slot's used flag in the settings record, after the 4 option bytes, the colours (30) and profiles (18), each after a 4-byte length. */
    static boolean recorded(int slot) throws Exception {
        byte[] record = Phone.record("PMDATA");
        return record[4 + 4 + 30 + 4 + 18 + 4 + slot] == 1;
    }

    @Test
    public void aDeletedSlotIsFreeAndAnEmptySlotStartsNothingAndContinueGoesWithTheLastSlot() throws Exception {
        Phone.toMainMenu();
        if (!used(0) && !used(1) && !used(2)) {
            Phone.newGame();
            Phone.toMainMenu();
        }
        int slot = used(0) ? 0 : used(1) ? 1 : 2;
        slots();
        delete(slot, false);
        assertTrue(Phone.reachesMenu(5));
        assertTrue("no keeps the slot", used(slot) && recorded(slot));

        boolean tried = false;
        for (int k = 0; k < 3; k++) {
            if (!used(k)) {
                continue;
            }
            for (int empty = 0; empty < 3 && !tried; empty++) {
                final int row = empty;
                if (!used(row)) {
                    assertTrue("the row shows empty", soon(() -> ((short[]) Phone.get("buttonRow"))[row] == 519));
                    toRow(row);
                    Phone.keys(Phone.SELECT, Phone.LEFT_SOFT);
                    Thread.sleep(500);
                    assertTrue("an empty slot starts no game", Phone.reachesMenu(5));
                    tried = true;
                }
            }
            delete(k, true);
            final int gone = k;
            assertTrue("yes frees the slot", soon(() -> !used(gone) && !recorded(gone)));
            boolean left = false;
            for (int other = k + 1; other < 3; other++) {
                left |= used(other);
            }
            assertTrue(Phone.reachesMenu(left ? 5 : 0));
        }
        assertTrue(tried);
        assertTrue("Continue is gone", soon(() -> !Phone.offers("mainMenuItems", 512)));
        assertTrue(Phone.offers("mainMenuItems", 511));
    }
}
