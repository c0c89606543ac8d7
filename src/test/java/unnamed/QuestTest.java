package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Quests and chapters (J12, J13): quests started and done on their people, the journal, chapter 1's end. */
public class QuestTest {
    static final int START = 1000;      // + quest id: the quest's row "start quest" (action 12) in its giver's menu
    static final int SOCIAL = 229;      // the menu row that opens the first group of social actions
    static final int TALK = 700;        // action 6, the step "talk to the marked person"

    /** Waits until the game settles in state s and takes keys again (the transition has ended). */
    static boolean at(int s) throws Exception {
        if (!Phone.reaches(s)) {
            return false;
        }
        for (int i = 0; i < 100 && Phone.state() == s && Phone.is("inputLocked"); i++) {
            Thread.sleep(50);
        }
        return Phone.state() == s && !Phone.is("inputLocked");
    }

    /** Picks the rows showing the given texts in the menu of person p, one list after another. */
    static void act(int p, int... texts) throws Exception {
        at(0);
        Phone.pick(Phone.getInt("baseIndex") + p);
        for (int t : texts) {
            // A new list shows its first row selected; down to the row of text t, select.
            short[] rows = (short[]) Phone.get("itemTextIds");
            for (int r = 0; rows[r] != t; r++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.SELECT);
        }
    }

    /** Waits for the quest page and leaves it with Back for play. */
    static void page() throws Exception {
        assertTrue("the quest page shows", at(4));
        Phone.answer(4, Phone.RIGHT_SOFT);
        assertTrue(at(0));
    }

    /** Turns the save prompt of the options over, from the pause menu, and resumes play. */
    static void toggleSavePrompt() throws Exception {
        Phone.answer(0, Phone.RIGHT_SOFT);
        assertTrue(at(5));
        Phone.choose("pauseMenuIds", 322);
        assertTrue(Phone.reachesMenu(1) && at(1));
        Phone.choose("buttonIds", Phone.is("savePromptOn") ? 187 : 188);
        Phone.answer(1, Phone.RIGHT_SOFT);
        assertTrue(at(5));
        Phone.choose("pauseMenuIds", 190);
        assertTrue(at(0));
    }

    /** Goes through the door and the map to the zone right of the home zone on the map (zone 3). */
    static void toZone3() throws Exception {
        at(0);
        WorldTest.door();
        Phone.answer(3, Phone.SELECT);          // the map's one-time hint, due a second later
        assertTrue(at(13));
        for (int i = 0; i < 10 && Phone.getInt("lastZone") != 1; i++) {
            Phone.tap((Phone.getInt("zoneLabelWidth") >> 1) + 107, 88);     // the right arrow
        }
        Phone.answer(13, Phone.LEFT_SOFT);
        for (int i = 0; i < 150 && (Phone.getInt("levelIndex") != 3 || Phone.getInt("mode") != 0); i++) {
            Thread.sleep(100);
        }
        assertTrue(at(0));
        assertEquals(3, Phone.getInt("levelIndex"));
    }

    /** Records each state that the game enters, with its parameter ("state/param"), for a minute. */
    static List<String> record() {
        final List<String> seen = new ArrayList<String>();
        Thread t = new Thread() {
            public void run() {
                try {
                    long end = System.currentTimeMillis() + 60000;
                    for (int last = -9; System.currentTimeMillis() < end; Thread.sleep(5)) {
                        int s = Phone.state();
                        if (s != last) {
                            synchronized (seen) {
                                seen.add(s + "/" + Phone.getInt("pendingArg"));
                            }
                            last = s;
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return seen;
    }

    /** The text that a field of the quest page shows. */
    static String text(String field) throws Exception {
        return String.valueOf(Phone.get(field));
    }

    /** The player's social need, which a talk feeds. */
    static int social() throws Exception {
        return ((short[][]) Phone.get("unitNeeds"))[0][2];
    }

    @Test
    public void aQuestIsStartedOnItsPersonItsTwoStepsAreDoneOnTheirPeopleAndTheJournalListsIt() throws Exception {
        Phone.newGame();
        act(3, START + 2);                  // quest 2 on person 3
        assertTrue(at(4));
        assertEquals(2, Phone.getInt("currentRoute"));
        assertEquals("l0 T1062", text("stepHeading"));      // the first step's heading
        page();

        // Talking to another person than the marked one leaves the step as it is.
        int need = social();
        act(8, SOCIAL, TALK);
        PlayTest.idle(0);
        assertTrue("the talk took place", social() > need);
        assertEquals(0, Phone.state());
        assertEquals(0, Phone.getInt("currentStep"));

        act(3, SOCIAL, TALK);
        assertTrue(at(4));
        assertEquals(1, Phone.getInt("currentStep"));
        assertEquals("l0 T1120", text("stepHeading"));      // the second step's heading
        assertEquals("l0 T1092", text("pageText"));       // the first step's page, the last of two
        assertEquals(2, Phone.getInt("pageCount"));
        page();

        toZone3();
        act(4, SOCIAL, TALK);
        assertTrue(at(4));
        assertEquals("l0 T1121", text("pageText"));       // the second step's page
        assertEquals(-1, Phone.getInt("currentRoute"));
        assertEquals("quest 2's finished bit", 4, Phone.getInt("doneRoutes") & 4);
        page();
        if (Phone.dialogOpen()) {
            Phone.press(Phone.RIGHT_SOFT);  // the save prompt: no
        }

        Phone.answer(0, Phone.LEFT_SOFT);
        assertTrue(at(6));
        Phone.choose("gameMenuIds", 338);
        assertTrue("the journal opens", at(19));
        assertEquals(START + 2, ((short[]) Phone.get("listedRouteLabels"))[0]);     // quest 2's row
        Phone.choose("listedRouteLabels", START + 2);
        assertTrue(at(4));
        assertEquals(3, Phone.getInt("pageCount"));     // the quest's page and both steps' pages
        Phone.press(Phone.RIGHT);
        assertEquals("l0 T1092", text("pageText"));
    }

    @Test
    public void chapterOnesQuestsEndInItsCutsceneAndTheEditorForGrowingUpAfterTheLastQuestsPage() throws Exception {
        Phone.newGame();
        toggleSavePrompt();
        try {
            assertFalse(Phone.is("savePromptOn"));
            act(8, START + 7);                  // quest 7 on person 8
            page();
            act(8, SOCIAL, TALK);
            page();
            assertEquals(-1, Phone.getInt("pendingStage"));        // one of the chapter's two quests is done
            toZone3();
            act(12, START + 11);                // quest 11 on person 12
            page();
            act(12, SOCIAL, TALK);
            List<String> seen = record();
            assertTrue("the last quest's closing page shows", at(4));
            assertEquals(1 << 7 | 1 << 11, Phone.getInt("doneRoutes"));
            assertEquals("the chapter's exit is armed", 1, Phone.getInt("pendingStage"));
            assertFalse(Phone.dialogOpen());
            Phone.answer(4, Phone.RIGHT_SOFT);
            assertTrue("the cutscene follows", Phone.reaches(15));
            Phone.answer(15, Phone.LEFT_SOFT);      // each part skipped to its end
            assertTrue("the notice of growing up, in the editor", at(3));
            // The page first, then the cutscene of chapter 1 (1), then the editor for growing up.
            String order = seen.toString();
            assertTrue(order, order.matches(".*\\b4/-1\\b.*\\b15/1\\b.*\\b9/-1000\\b.*"));
            assertTrue("the character is grown up", ((byte[]) Phone.get("playerAttrs"))[4] >= 4);
            Phone.answer(3, Phone.SELECT);
            Phone.answer(9, Phone.LEFT_SOFT);       // the editor: OK, for play in the home zone
            toggleSavePrompt();
            assertTrue(Phone.is("savePromptOn"));
        } finally {
            if (!Phone.is("savePromptOn")) {
                // The test stopped early: the prompt goes back on from the main menu's options.
                Phone.toMainMenu();
                Phone.choose("mainMenuItems", 322);
                Phone.reachesMenu(1);
                at(1);
                Phone.choose("buttonIds", 188);
                Phone.press(Phone.RIGHT_SOFT);
            }
        }
    }
}
