/*
 * Checks rules of GameScreen by calling its static methods and setting its static fields by
 * reflection, with no game running: key codes to masks, presses seen once per frame, path finding
 * on a small tile grid, and random ranges. call and set are the only ways in; both pass null as
 * the receiver, so they reach static members only. grid must fill the map and buffer fields before
 * findPath runs. All tests share GameScreen's static state, so each one sets the state it reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/** Rules of GameScreen that the jobs rest on, called on the class itself (no emulator needed). */
public class RulesTest {
    /**
     * getDeclaredMethod needs the exact parameter types, with int.class for int parameters, and
     * the null receiver works only for static methods.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Field.set does not narrow an Integer into a byte or short field, so those fields take the
     * narrowed value through setByte or setShort; 300 into a byte field becomes 44.
     */
    static void set(String field, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(null, ((Integer) value).byteValue());
        } else if (f.getType() == short.class) {
            f.setShort(null, ((Integer) value).shortValue());
        } else {
            f.set(null, value);
        }
    }

    static int mask(int keyCode) throws Exception {
        return ((Integer) call("keyCodeToMask", new Class<?>[] {int.class}, keyCode)).intValue();
    }

    static boolean pressed(int mask) throws Exception {
        return ((Boolean) call("isKeyPressed", new Class<?>[] {int.class}, mask)).booleanValue();
    }

    /**
     * One call of updateKeys stands for one frame.
     */
    static void frame() throws Exception {
        call("updateKeys", new Class<?>[0]);
    }

    @Test
    public void keyCodesMapToTheirGroupMasks() throws Exception {
        assertEquals(1, mask(-5));      // fire
        assertEquals(1, mask(53));      // 5
        assertEquals(8, mask(-3));      // left
        assertEquals(64, mask(-2));     // down
        assertEquals(4, mask(-7));      // right soft key
        assertEquals(1024, mask(57));   // 9
        // A key code with no group gets the single bit 1 << 30.
        assertEquals(1 << 30, mask(99)); // unmapped
    }

    @Test
    public void aPressIsSeenInOneFrameOnlyEvenWhenReleasedBeforeIt() throws Exception {
        // Key state is static and may remain from other tests, so it is cleared first.
        call("clearKeys", new Class<?>[0]);
        call("pressKey", new Class<?>[] {int.class}, 64);
        call("releaseKey", new Class<?>[] {int.class}, 64);
        frame();
        // The press and release both came before the frame, and the press still shows in that
        // frame.
        assertTrue(pressed(64));
        frame();
        assertFalse(pressed(64));
        call("pressKey", new Class<?>[] {int.class}, 64);
        frame();
        frame();
        assertFalse("a held key is a press in its first frame only", pressed(64));
    }

    /** Sets up a 5x3 grid at origin 0,0: tile 3 is a wall. */
    static void grid(byte[] tiles, int width, int height) throws Exception {
        set("tileGrid", tiles);
        set("mapWidth", Integer.valueOf(width));
        set("nodeGridWidth", Integer.valueOf(width));
        set("mapHeight", Integer.valueOf(height));
        set("mapOriginX", Integer.valueOf(0));
        set("mapOriginY", Integer.valueOf(0));
        set("nodeSlots", new short[width * height]);
        set("openList", new short[600]);
        set("nodeScores", new short[600]);
        set("nodeCosts", new short[600]);
        set("nodeParents", new short[600]);
        set("pathBuffer", new byte[300]);
    }

    /**
     * Returns the byte count written to pathBuffer, which is two per cell, or -1 when there is no
     * path; heading 0 and false are passed.
     */
    static int path(int sx, int sy, int gx, int gy) throws Exception {
        return ((Integer) call("findPath", new Class<?>[] {int.class, int.class, int.class, int.class, byte.class, boolean.class},
            sx, sy, gx, gy, Byte.valueOf((byte) 0), Boolean.FALSE)).intValue();
    }

    @Test
    public void findPathGoesAroundAWallAndRefusesABlockedGoal() throws Exception {
        grid(new byte[] {
            0, 0, 0, 0, 0,
            0, 3, 3, 3, 0,
            0, 0, 0, 0, 0}, 5, 3);
        // Five cells give 10 bytes.
        int length = path(1, 0, 1, 2);
        Field f = GameScreen.class.getDeclaredField("pathBuffer");
        f.setAccessible(true);
        byte[] steps = (byte[]) f.get(null);
        // Around the wall's left end: (1,0) (0,0) (0,1) (0,2) (1,2), as x,y byte pairs.
        assertEquals(10, length);
        byte[] walked = new byte[length];
        System.arraycopy(steps, 0, walked, 0, length);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1, 0, 2, 1, 2}, walked);
        // The goal (2,1) is a wall, so there is no path.
        assertEquals(-1, path(0, 0, 2, 1));
    }

    @Test
    public void findPathWithAHeadingGoesOnButDoesNotStartBackwards() throws Exception {
        grid(new byte[] {0, 0, 0, 0, 0}, 5, 1);
        Class<?>[] types = {int.class, int.class, int.class, int.class, byte.class, boolean.class};
        // Heading 0 is east: the goal ahead is reached straight on, the one behind not at all.
        assertEquals(6, call("findPath", types, 1, 0, 3, 0, Byte.valueOf((byte) 0), Boolean.TRUE));
        assertEquals(-1, call("findPath", types, 1, 0, 0, 0, Byte.valueOf((byte) 0), Boolean.TRUE));
    }

    @Test
    public void randomRangeGivesBothOfTwoAdjacentBounds() throws Exception {
        set("randomSeed", Long.valueOf(1));
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 50; i++) {
            // The value minus 3 is the index, so a result outside 3 to 4 throws instead of
            // passing.
            seen[((Integer) call("randomRange", new Class<?>[] {int.class, int.class}, 3, 4)).intValue() - 3] = true;
        }
        assertTrue(seen[0] && seen[1]);
    }
}
