package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import org.junit.Test;

/** A new game, and a unit's command, in the running game (MicroEmulator, headless). */
public class PlayTest {
    static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Presses key each time the loop is in state, until it leaves the states of the new-game screens. */
    static void answer(int state, int key) throws Exception {
        for (int i = 0; i < 40 && StartTest.state() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, StartTest.state());
        for (int i = 0; i < 40 && StartTest.state() == state; i++) {
            StartTest.press(key);
            Thread.sleep(300);
        }
    }

    @Test
    public void aNewGameOpensItsHomeZoneAndThePlayerWalksToTheCellHeIsSentTo() throws Exception {
        StartTest.toMainMenu();
        answer(1, -5);      // main menu: the first entry, new game
        answer(11, -6);     // character: OK
        answer(9, -6);      // appearance: OK
        answer(10, -6);     // trait: OK
        answer(12, -6);     // name: OK, then yes in the dialog
        assertTrue(StartTest.reaches(0));
        Object player = Array.get(StartTest.get("panels"), 0);
        for (int i = 0; i < 100 && (player == null || !((Boolean) call(player, "isDone")).booleanValue()); i++) {
            Thread.sleep(100);
            player = Array.get(StartTest.get("panels"), 0);
        }
        int entity = ((Integer) StartTest.get("baseIndex")).intValue();
        int x = Array.getInt(StartTest.get("xs"), entity) >> 16;
        int y = Array.getInt(StartTest.get("ys"), entity) >> 16;
        Class<?>[] cell = {int.class, int.class};
        int tx = ((Integer) StartTest.call("tileAt", cell, x + 1, y)).intValue() != 3 ? x + 1 : x - 1;
        StartTest.call("issueCommandFull", new Class<?>[] {int.class, int.class, byte.class, byte.class, byte.class},
            -3, -1, Byte.valueOf((byte) tx), Byte.valueOf((byte) y), Byte.valueOf((byte) 0));
        Object command = Array.get(StartTest.get("menuItems"), 0);
        assertTrue("the walk is running", ((Boolean) call(command, "isPending")).booleanValue());
        for (int i = 0; i < 100 && ((Boolean) call(command, "isPending")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertFalse("the walk has ended", ((Boolean) call(command, "isPending")).booleanValue());
        assertEquals(tx, Array.getInt(StartTest.get("xs"), entity) >> 16);
        assertEquals(y, Array.getInt(StartTest.get("ys"), entity) >> 16);
    }
}
