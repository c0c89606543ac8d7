package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The phone that the tests hold: it starts dk.PMMIDlet in MicroEmulator, headless and in this process,
 * as the README's headless command does (records in memory), and drives GameScreen as a player does,
 * with key presses and taps on the canvas. All test classes share one running game; each test first
 * brings it back to a known screen. The emulator loads the MIDlet's classes itself, so GameScreen is
 * reached through the MIDlet's class loader, and its fields are read by reflection.
 */
final class Phone {
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static Class<?> screen;

    private Phone() {
    }

    /** Starts the game, or starts it again once it has quit. */
    static synchronized Class<?> start() throws Exception {
        if (screen == null || MIDletBridge.getCurrentMIDlet() == null || state() == -1) {
            Object old = MIDletBridge.getCurrentMIDlet();
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "dk.PMMIDlet"});
            for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == old); i++) {
                Thread.sleep(50);
            }
            screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameScreen");
            for (int i = 0; i < 200 && get("instance") == null; i++) {
                Thread.sleep(50);
            }
        }
        return screen;
    }

    static Field field(String name) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = screen.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Calls a method without arguments on an object of the game (a Panel, a MenuItem). */
    static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static int state() throws Exception {
        return getInt("gameMode");
    }

    /** The front-end screen of state 1 (0 is the main menu). */
    static int menuScreen() throws Exception {
        return getInt("screenState");
    }

    static boolean dialogOpen() throws Exception {
        return is("dialogShown");
    }

    /**
     * The records of the game's record store name (id to bytes), null when there is no such store. They
     * are read where MicroEmulator's in-memory manager keeps them: its stores have one open flag each,
     * so opening and closing one here could close it under a write of the game's thread.
     */
    static Hashtable<?, ?> records(String name) throws Exception {
        Field stores = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        stores.setAccessible(true);
        Object store = ((Hashtable<?, ?>) stores.get(MIDletBridge.getRecordStoreManager())).get(name);
        Field records = RecordStoreImpl.class.getDeclaredField("records");
        records.setAccessible(true);
        return store == null ? null : (Hashtable<?, ?>) records.get(store);
    }

    /** The first record of the game's record store name, the one that the game reads and writes. */
    static byte[] record(String name) throws Exception {
        Hashtable<?, ?> records = records(name);
        return records == null ? null : (byte[]) records.get(Integer.valueOf(1));
    }

    /** Calls the canvas's method name with int arguments, as the phone does (keyPressed, hideNotify, ...). */
    static void canvas(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        Method m = screen.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(get("instance"), values);
    }

    /** Presses and releases a key on the game canvas, as the phone does. */
    static void press(int keyCode) throws Exception {
        canvas("keyPressed", keyCode);
        Thread.sleep(120);
        canvas("keyReleased", keyCode);
        Thread.sleep(120);
    }

    /** Presses each key in turn. */
    static void keys(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int keyCode, int ms) throws Exception {
        canvas("keyPressed", keyCode);
        Thread.sleep(ms);
        canvas("keyReleased", keyCode);
        Thread.sleep(120);
    }

    /** Taps the screen at x, y with a finger. */
    static void tap(int x, int y) throws Exception {
        canvas("pointerPressed", x, y);
        Thread.sleep(120);
        canvas("pointerReleased", x, y);
        Thread.sleep(120);
    }

    static void pause(int ms) throws Exception {
        Thread.sleep(ms);
    }

    /**
     * Waits up to ten seconds for the loop to settle in the given state. The loop switches to a state
     * before its enter phase has run, so the state must be seen twice, 150 ms apart.
     */
    static boolean reaches(int state) throws Exception {
        return settles(state, -1);
    }

    /** Waits up to ten seconds for the given front-end screen of state 1. */
    static boolean reachesMenu(int screenState) throws Exception {
        return settles(1, screenState);
    }

    private static boolean settles(int state, int screenState) throws Exception {
        int seen = 0;
        for (int i = 0; i < 70 && seen < 2; i++) {
            boolean in = state() == state && (screenState < 0 || menuScreen() == screenState) && !is("stateChangePending");
            seen = in ? seen + 1 : 0;
            Thread.sleep(150);
        }
        return seen == 2;
    }

    /**
     * Brings the game to the main menu from wherever it is, as a player would: the startup screens
     * are answered, play goes through the pause menu (its "main menu" row), screens are left with
     * Back, dialogs with No (a dialog that only closes is answered Yes, a quit dialog never).
     */
    static void toMainMenu() throws Exception {
        start();
        int last = -3;
        int same = 0;
        for (int i = 0; i < 120; i++) {
            int state = state();
            if (state == 1 && menuScreen() == 0 && !dialogOpen() && !is("stateChangePending")) {
                return;
            }
            same = state == last ? same + 1 : 0;
            last = state;
            if (state == 8 || state == 2 || state == -2 || is("stateChangePending")) {
                Thread.sleep(150);
            } else if (dialogOpen()) {
                press(RIGHT_SOFT);
            } else if (state == 7 || state == 3) {
                press(SELECT);
            } else if (state == 5) {
                choose("pauseMenuIds", 192);
            } else if (state == 0 && getInt("mode") == 3) {
                Thread.sleep(150);
            } else {
                // Back leaves every other screen; the editor after a chapter has no Back, only OK.
                press(same > 6 && state == 9 ? LEFT_SOFT : RIGHT_SOFT);
            }
            Thread.sleep(250);
        }
        throw new AssertionError("the main menu is not reached from state " + state());
    }

    /**
     * Picks the row that shows text id in the list of the given field (the list on screen), with the
     * keys: up to its top, down to the row, select.
     */
    static void choose(String list, int textId) throws Exception {
        short[] rows = (short[]) get(list);
        int row = -1;
        int shown = 0;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == textId) {
                row = shown;
            }
            if (rows[i] != -2) {
                shown++;
            }
        }
        if (row < 0) {
            throw new AssertionError("no row " + textId + " in " + list);
        }
        for (int i = 0; i < shown; i++) {
            press(UP);
        }
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Whether the list in the given field offers the text id. */
    static boolean offers(String list, int textId) throws Exception {
        for (short id : (short[]) get(list)) {
            if (id == textId) {
                return true;
            }
        }
        return false;
    }

    /** Presses key each time the loop is in state, until it leaves it. */
    static void answer(int state, int key) throws Exception {
        if (!reaches(state)) {
            throw new AssertionError("state " + state + " not reached, in " + state());
        }
        for (int i = 0; i < 40 && state() == state; i++) {
            press(key);
            Thread.sleep(300);
        }
    }

    /** From the main menu, starts a new game with the default choices and waits for play. */
    static void newGame() throws Exception {
        toMainMenu();
        if (((short[]) get("mainMenuItems"))[0] == -2) {
            // All three slots are used: the first one is deleted (Continue, delete, the slot, yes).
            choose("mainMenuItems", 512);
            reachesMenu(5);
            choose("buttonRow", 518);
            keys(SELECT, LEFT_SOFT);
            toMainMenu();
        }
        choose("mainMenuItems", 511);
        answer(11, LEFT_SOFT);      // character: OK
        answer(9, LEFT_SOFT);       // appearance: OK
        answer(10, LEFT_SOFT);      // trait: OK
        answer(12, LEFT_SOFT);      // name: OK, then yes in the dialog
        // Play takes keys once the zone has loaded (the update phase sets inUpdatePhase) and the transition
        // into it has ended.
        for (int i = 0; i < 200 && !(state() == 0 && getInt("mode") == 0 && is("inUpdatePhase") && is("keyEnabled")); i++) {
            Thread.sleep(100);
        }
        if (!reaches(0)) {
            throw new AssertionError("play not reached");
        }
    }

    /** Where entity e (an object, or baseIndex + a person) stands on the screen. */
    static int[] onScreen(int e) throws Exception {
        short[] x = (short[]) get("entitySpriteX");
        short[] y = (short[]) get("entitySpriteY");
        return new int[] {x[e] - (getInt("cameraX") >> 16), y[e] - (getInt("cameraY") >> 16)};
    }

    /** The entity picked on the board, -1 for none. */
    static int selection() throws Exception {
        return ((Short) call("getSelection", new Class<?>[0])).intValue();
    }

    /**
     * Taps entity e in play, around its spot, until its action menu has opened (again while someone
     * walking by takes the tap; off the screen, the cursor and the view with it are first moved to it
     * with the direction keys).
     */
    static void pick(int e) throws Exception {
        int[] dx = {0, 0, -6, 6, 0};
        int[] dy = {0, -8, -4, -4, -16};
        for (int i = 0; i < 40; i++) {
            int[] at = onScreen(e);
            if (at[0] < 15 || at[0] > 165 || at[1] < 50 || at[1] > 270) {
                hold(at[0] < 15 ? LEFT : at[0] > 165 ? RIGHT : at[1] < 50 ? UP : DOWN, 300);
                continue;
            }
            tap(at[0] + dx[i % 5], at[1] + dy[i % 5]);
            if (getInt("mode") == 1 && selection() == e) {
                // Keys reach the menu once it has opened.
                for (int j = 0; j < 60 && (getInt("infoPanelTargetHeight") == 0 || getInt("infoPanelHeight") < getInt("infoPanelTargetHeight")); j++) {
                    Thread.sleep(50);
                }
                return;
            }
            if (getInt("mode") == 1) {
                press(RIGHT_SOFT);
            }
            Thread.sleep(250);
        }
        throw new AssertionError("entity " + e + " cannot be picked, at " + onScreen(e)[0] + "," + onScreen(e)[1] + ", in state " + state() + " mode " + getInt("mode") + " with " + selection() + " picked");
    }
}
