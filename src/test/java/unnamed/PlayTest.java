/*
 * Drives a running game through the Phone helper to check four parts of play: a walk command, an
 * object's use and its cost, the board cursor under the direction keys, and a pause and blanking
 * after an interruption or a screen turned wide. Each test begins with Phone.newGame and then
 * reads or calls game members by name. Waits are polled loops: busy and idle watch one unit's
 * pending command, and playRuns watches the blink timer. drawnOnCanvas checks that a frame reached
 * the canvas by scanning the GameCanvas off-screen buffer for a pixel that is not white.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Play (J5, J9, J21): a new game, a walk, an object's use, the board cursor on the keys, an interruption. */
public class PlayTest {
    static final Class<?>[] NONE = {};
    static final int FRIDGE = 0;    // the first object of the home zone: its action 100 uses it for 2 money

    static int money() throws Exception {
        return Phone.getInt("playerMoney");
    }

    /**
     * The unit index selects the element of menuItems whose isPending tells whether that unit
     * still has a command under way.
     */
    static boolean busy(int unit) throws Exception {
        return ((Boolean) Phone.call(Array.get(Phone.get("menuItems"), unit), "isPending")).booleanValue();
    }

    /**
     * Polls at most 150 times, 100 ms apart, so it waits about 15 seconds before the assertion
     * fails the test.
     */
    static void idle(int unit) throws Exception {
        for (int i = 0; i < 150 && busy(unit); i++) {
            Thread.sleep(100);
        }
        assertFalse(busy(unit));
    }

    @Test
    public void aNewGameOpensItsHomeZoneAndThePlayerWalksToTheCellHeIsSentTo() throws Exception {
        Phone.newGame();
        Object player = Array.get(Phone.get("panels"), 0);
        // Waits up to about 10 seconds for panel 0 to report isDone before the player's position
        // is read.
        for (int i = 0; i < 100 && !((Boolean) Phone.call(player, "isDone")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        int entity = Phone.getInt("baseIndex");
        // Positions are 16.16 fixed point, so the shift gives the cell: 0x50000 >> 16 = 5.
        int x = Array.getInt(Phone.get("xs"), entity) >> 16;
        int y = Array.getInt(Phone.get("ys"), entity) >> 16;
        Class<?>[] cell = {int.class, int.class};
        // Tile 3 is a wall, so the target is the right-hand cell unless that one is a wall; the
        // left-hand cell is then taken without a check.
        int tx = ((Integer) Phone.call("tileAt", cell, x + 1, y)).intValue() != 3 ? x + 1 : x - 1;
        // The target cell travels as bytes, so its coordinates must fit in a byte.
        Phone.call("issueCommandFull", new Class<?>[] {int.class, int.class, byte.class, byte.class, byte.class},
            -3, -1, Byte.valueOf((byte) tx), Byte.valueOf((byte) y), Byte.valueOf((byte) 0));
        // Checked at once, before the walk can finish.
        assertTrue("the walk is running", busy(0));
        idle(0);
        assertEquals(tx, Array.getInt(Phone.get("xs"), entity) >> 16);
        assertEquals(y, Array.getInt(Phone.get("ys"), entity) >> 16);
    }

    @Test
    public void theFridgeIsUsedFromItsMenuForMoneyAndOnlyThePlayersUseCosts() throws Exception {
        Phone.newGame();
        // The pause gives the zone time to load before an object is picked.
        Thread.sleep(1000);
        Phone.pick(FRIDGE);
        int before = money();
        // The player's first need is taken before the use, so the test can show afterwards that
        // the fridge raised it.
        short need = ((short[][]) Phone.get("unitNeeds"))[0][0];
        Phone.press(Phone.SELECT);
        idle(0);
        assertEquals(before - 2, money());
        assertTrue("hunger is fed", ((short[][]) Phone.get("unitNeeds"))[0][0] > need);

        // Another person's use of the fridge (its free will) costs the player nothing.
        before = money();
        int person = 1;
        // Skips the player at 0 and any hidden panel, stopping at the first visible person.
        while (((Boolean) Phone.call(Array.get(Phone.get("panels"), person), "isHidden")).booleanValue()) {
            person++;
        }
        Object other = Array.get(Phone.get("menuItems"), person);
        // setAccessible lets the test call setCommand whatever its access, so the person uses the
        // fridge without going through the menu.
        Method use = other.getClass().getDeclaredMethod("setCommand", short.class, short.class, byte.class, byte.class, byte.class);
        use.setAccessible(true);
        use.invoke(other, (short) 100, (short) FRIDGE, (byte) 0, (byte) 0, (byte) 0);
        assertTrue(busy(person));
        idle(person);
        assertEquals(before, money());
    }

    @Test
    public void theDirectionKeysMoveTheBoardCursorOffAPickedObjectAndSelectActsThere() throws Exception {
        Phone.newGame();
        Thread.sleep(1000);
        Phone.pick(FRIDGE);
        Phone.press(Phone.RIGHT_SOFT);      // closes the fridge's menu
        assertEquals(0, Phone.getInt("mode"));
        int x = Phone.getInt("boardX");
        Phone.hold(Phone.LEFT, 1000);
        Thread.sleep(500);
        // boardX is 16.16 fixed point as well: 50 << 16 = 3276800, so the cursor must end more
        // than 50 whole units left of where it started.
        assertTrue("the cursor stays where the keys took it", Phone.getInt("boardX") < x - (50 << 16));
        Phone.press(Phone.SELECT);
        Thread.sleep(300);
        // Fails only if select reopened the fridge's menu, that is mode 1 with the fridge
        // selected.
        assertFalse("select no longer opens the fridge", Phone.getInt("mode") == 1 && Phone.selection() == FRIDGE);
    }

    /** Gives the phone's screen a size, as the emulator's window does when it is resized. */
    static void screenSize(int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        // Without this notification the canvas would not see the new size.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    /** Whether play's frames run: their blink timer moves on every 500 ms. */
    static boolean playRuns() throws Exception {
        // The two readings are 800 ms apart, more than the 500 ms step, so running frames must
        // move the timer at least once.
        long blink = ((Long) Phone.get("blinkNextTime")).longValue();
        Thread.sleep(800);
        return ((Long) Phone.get("blinkNextTime")).longValue() != blink;
    }

    /** Whether what the game draws reaches the canvas: its off-screen buffer (MicroEmulator's) holds a pixel that is not white. */
    static boolean drawnOnCanvas() throws Exception {
        // offscreenBuffer belongs to GameCanvas itself, so it is looked up on that class and made
        // accessible.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image image = (Image) buffer.get(Phone.get("instance"));
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int pixel : pixels) {
            // The alpha byte is masked off so that only the colour decides.
            if ((pixel & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anInterruptionPausesPlayUntilSelectAndAWideScreenBlanksItUntilUprightAgain() throws Exception {
        Phone.newGame();
        Phone.canvas("keyPressed", Phone.LEFT);
        Phone.canvas("hideNotify");         // a call comes in
        Thread.sleep(300);
        assertTrue(Phone.is("paused"));
        // Mask 8 is the left group, so the key pressed before the interruption must not count as
        // held.
        assertFalse("no key stays held", (Boolean) Phone.call("isKeyHeld", new Class<?>[] {int.class}, 8));
        assertFalse(playRuns());
        // The release keeps the emulator's key state matched to the press.
        Phone.canvas("keyReleased", Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertFalse(Phone.is("paused"));
        assertTrue(Phone.reaches(0));
        assertTrue(playRuns());

        int width = DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
        int height = DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
        try {
            // Width and height are swapped to turn the screen wide; the finally block restores
            // them even when an assertion fails.
            screenSize(height, width);
            Thread.sleep(300);
            assertTrue(Phone.is("wrongOrientation"));
            assertFalse("play blanks", playRuns());
        } finally {
            screenSize(width, height);
        }
        Thread.sleep(300);
        assertFalse(Phone.is("wrongOrientation"));
        assertTrue("play goes on", playRuns());
        assertEquals(0, Phone.state());
        assertTrue("play shows on the canvas", drawnOnCanvas());
    }
}
