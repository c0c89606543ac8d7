package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world around play (J10, J14, J15, J16, J18): people, the in-game menu, the map, pause, hints. */
public class WorldTest {
    static final int DOOR = 4;      // the home zone's door: its action 109 opens the zone map
    static final int PERSON = 1;    // people 1 and 3 stand in the home zone of a new game
    static final int HINT_MAP = 1 << 15;

    /**
     * Waits until the state takes keys: its enter phase is over (the update phase sets inUpdatePhase; keys
     * pressed while entering, e.g. while a zone loads, are dropped) and so is the transition into it.
     */
    static boolean ready(int state) throws Exception {
        int seen = 0;
        for (int i = 0; i < 300 && seen < 2; i++) {
            boolean ready = Phone.state() == state && !Phone.is("stateChangePending") && Phone.is("inUpdatePhase")
                && Phone.is("keyEnabled") && !Phone.is("inputLocked");
            seen = ready ? seen + 1 : 0;
            Thread.sleep(50);
        }
        return seen == 2;
    }

    /** Picks the row of text id in the list on screen and waits for the state it leads to. */
    static void go(String list, int textId, int state) throws Exception {
        Phone.choose(list, textId);
        assertTrue("state " + state + " after " + textId, ready(state));
    }

    /** Presses a key and waits for the state it leads to. */
    static void go(int key, int state) throws Exception {
        Phone.press(key);
        assertTrue("state " + state + " after key " + key, ready(state));
    }

    /** Starts a new game and waits until play takes keys. */
    static void play() throws Exception {
        Phone.newGame();
        assertTrue("play", ready(0));
    }

    /** Uses the door of the home zone and waits for the map. */
    static void door() throws Exception {
        Phone.pick(DOOR);
        Phone.press(Phone.SELECT);
        for (int i = 0; i < 150 && Phone.state() != 13; i++) {
            Thread.sleep(100);
        }
        assertTrue("the door opens the map", ready(13));
    }

    static int friendship(int person) throws Exception {
        return ((short[][]) Phone.get("relationStats"))[0][person];
    }

    @Test
    public void aSocialActionMakesFriendsWithAPersonWhoIsThenListedAsMet() throws Exception {
        play();
        assertEquals("never met", -101, friendship(PERSON));
        Phone.pick(Phone.getInt("baseIndex") + PERSON);
        Phone.choose("itemTextIds", 229);       // the social actions
        Thread.sleep(300);
        Phone.choose("itemTextIds", 703);       // the first of them
        Thread.sleep(500);
        PlayTest.idle(0);
        assertTrue("friendship raised", friendship(PERSON) > 0);

        go(Phone.LEFT_SOFT, 6);
        go("gameMenuIds", 341, 18);
        // Person 3 stands in the same zone but was not talked to: he is not met, not listed.
        assertArrayEquals(new byte[] {PERSON}, (byte[]) Phone.get("metPersonIds"));
        go(Phone.SELECT, 17);
        assertEquals(PERSON, Phone.getInt("selectedEntry"));
        go(Phone.RIGHT_SOFT, 18);
    }

    @Test
    public void theInGameMenuOpensSkillsStatusAndPeopleAndBackLeadsToPlay() throws Exception {
        play();
        go(Phone.LEFT_SOFT, 6);
        go("gameMenuIds", 339, 20);
        go(Phone.RIGHT_SOFT, 6);
        go("gameMenuIds", 340, 21);
        go(Phone.RIGHT_SOFT, 6);
        go("gameMenuIds", 341, 18);
        assertNull("nobody met yet", Phone.get("metPersonIds"));
        go(Phone.RIGHT_SOFT, 6);
        go(Phone.RIGHT_SOFT, 0);
    }

    @Test
    public void theDoorOpensTheMapWhereOnlyAnOpenZoneIsChosenAndLoaded() throws Exception {
        play();
        assertEquals(4, Phone.getInt("levelIndex"));
        door();
        Phone.answer(3, Phone.SELECT);          // the map's first-entry hint
        assertTrue(ready(13));
        // Zone 1 (third on the map) is locked: tapping it twice leaves the current zone chosen.
        Phone.tap(77, 186);
        Phone.tap(77, 186);
        Thread.sleep(500);
        assertEquals(13, Phone.state());
        assertEquals(0, Phone.getInt("lastZone"));
        // Zone 3 (second on the map) is open: a tap chooses it, a second one travels there.
        Phone.tap(60, 207);
        Phone.tap(60, 207);
        assertTrue(ready(0));
        assertEquals(3, Phone.getInt("levelIndex"));
    }

    @Test
    public void pauseResumesAndItsOptionsAndHelpComeBackToIt() throws Exception {
        play();
        go(Phone.RIGHT_SOFT, 5);
        go("pauseMenuIds", 190, 0);
        go(Phone.RIGHT_SOFT, 5);
        go("pauseMenuIds", 322, 1);
        assertEquals("options", 1, Phone.menuScreen());
        go(Phone.RIGHT_SOFT, 5);
        go("pauseMenuIds", 323, 1);
        assertEquals("help", 3, Phone.menuScreen());
        go(Phone.RIGHT_SOFT, 5);
    }

    @Test
    public void theMapsHintShowsOnItsFirstEntryOnly() throws Exception {
        play();
        assertFalse((Phone.getInt("shownHints") & HINT_MAP) != 0);
        door();
        assertTrue("the hint shows", ready(3));
        assertTrue((Phone.getInt("shownHints") & HINT_MAP) != 0);
        go(Phone.SELECT, 13);
        go(Phone.RIGHT_SOFT, 0);
        door();
        Thread.sleep(2000);
        assertEquals("no hint the second time", 13, Phone.state());
    }
}
