package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games (J11): the shooting game, started from its object, lost and won while quest 0 asks for its win. */
public class MiniGameTest {
    static final int SHOOTING = 5;  // the home zone's object with action 31, mini-game 0

    /** Starts game 0 from its object (its one row) and waits for the moving marker, past the explanation. */
    static void startShooting() throws Exception {
        Phone.pick(SHOOTING);
        Phone.press(Phone.SELECT);
        for (int i = 0; i < 300 && !(Phone.getInt("mode") == 2 && Phone.getInt("galleryState") == 2); i++) {
            if (Phone.getInt("mode") == 2 && Phone.getInt("galleryState") == 1) {
                Phone.press(Phone.LEFT_SOFT);
            }
            Thread.sleep(50);
        }
        assertEquals("game 0 runs", 0, Phone.getInt("activeMinigame"));
    }

    /** Clears a round: SELECT when the marker, moving towards the target, comes near its centre. */
    static void clearRound() throws Exception {
        int round = Phone.getInt("levelCount");
        long end = System.currentTimeMillis() + 10000;
        while (Phone.getInt("levelCount") == round && System.currentTimeMillis() < end) {
            int ahead = (((int[]) Phone.get("targetPos"))[0] - Phone.getInt("markerPos")) * Phone.getInt("sweepDirection");
            if (Phone.getInt("galleryState") == 2 && !Phone.is("shotActive") && ahead > -1000 && ahead < 3000) {
                Phone.press(Phone.SELECT);
            } else {
                Thread.sleep(5);
            }
        }
        assertEquals("round cleared without a miss", round + 1, Phone.getInt("levelCount"));
        assertEquals(0, Phone.getInt("missCount"));
    }

    /** Waits for the game's end and checks that play (state 0, mode 0) is back. */
    static void backInPlay() throws Exception {
        for (int i = 0; i < 100 && Phone.getInt("mode") == 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(Phone.reaches(0));
        assertEquals("back in play", 0, Phone.getInt("mode"));
        assertEquals(-1, Phone.getInt("activeMinigame"));
    }

    @Test
    public void theShootingGameStoppedEarlyIsLostAndLeavesQuestZeroOpenClearedToRoundThreeItIsWonAndEndsIt() throws Exception {
        Phone.newGame();
        Phone.pick(Phone.getInt("baseIndex") + 1);    // person 1 gives quest 0: its first row
        Phone.press(Phone.SELECT);
        Phone.answer(4, Phone.RIGHT_SOFT);      // the quest page
        assertEquals(0, Phone.getInt("currentRoute"));

        // Lost: one round cleared, then stopped with the left soft key; in quest mode that is a loss.
        int money = PlayTest.money();
        startShooting();
        assertTrue("quest mode", Phone.is("galleryQuestMode"));
        clearRound();
        Phone.press(Phone.LEFT_SOFT);
        backInPlay();
        assertEquals("a hit pays 1", money + 1, PlayTest.money());
        assertEquals("the step stays open", 0, Phone.getInt("currentRoute"));
        assertEquals(0, Phone.getInt("currentStep"));
        assertEquals(0, Phone.getInt("doneRoutes") & 1);

        // Won: three rounds cleared; the win is confirmed with the left soft key and ends quest 0.
        money = PlayTest.money();
        startShooting();
        for (int round = 0; round < 3; round++) {
            clearRound();
        }
        for (int i = 0; i < 100 && Phone.getInt("galleryState") != 4; i++) {
            Thread.sleep(50);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.answer(4, Phone.RIGHT_SOFT);      // the quest page of the finished quest
        assertTrue(Phone.reaches(0));
        for (int i = 0; i < 30 && !Phone.dialogOpen(); i++) {
            Thread.sleep(100);
        }
        if (Phone.dialogOpen()) {
            Phone.press(Phone.RIGHT_SOFT);      // "save?": no
        }
        backInPlay();
        assertEquals("three hits pay 3", money + 3, PlayTest.money());
        assertEquals("quest 0 is done", -1, Phone.getInt("currentRoute"));
        assertEquals(1, Phone.getInt("doneRoutes") & 1);
    }
}
