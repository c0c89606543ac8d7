/*
 * Checks Gauge's easing and TextRenderer's width and wrapping by calling those classes directly
 * rather than through the running game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the helper classes: Gauge easing, text width and wrapping. */
public class HelperClassesTest {
    @Test
    public void aGaugeEasesTowardItsTargetAndArrivesExactly() {
        // With rate 5 the first step is one fifth of 100, that is 20. Later, a fifth of the 2 from
        // 100 to 98 is under 1, yet it still moves by 1 to 99.
        Gauge g = new Gauge(0, 5);
        g.moveTo(100);
        g.update();
        assertEquals(20, g.getValue());
        for (int i = 0; i < 40; i++) {
            g.update();
        }
        assertEquals(100, g.getValue());
        g.moveTo(98);
        g.update();
        assertEquals("a step smaller than 1/rate still moves by 1", 99, g.getValue());
        g.snapTo(-7);
        assertEquals(-7, g.getTarget());
    }

    static GameObject text(String s) {
        return TextRenderer.append(null, s);
    }

    @Test
    public void textsWrapAtSpacesAndNewlinesAndBreakLongWords() throws Exception {
        Phone.start();  // the fonts need the emulator's device
        TextRenderer.init();
        int a = TextRenderer.width(text("aaa"), 0);
        assertEquals(a + TextRenderer.width(text(" bbb"), 0), TextRenderer.width(text("aaa bbb"), 0));
        // At the width of "aaa bbb" the third word goes to a second line. A newline breaks even at
        // width 1000, and twelve a's at the width of three need at least four lines.
        int lines = TextRenderer.wrap(text("aaa bbb ccc"), -1, TextRenderer.width(text("aaa bbb"), 0), 0);
        assertEquals(2, lines);
        assertEquals(lines, TextRenderer.wrappedLines);
        assertEquals(2, TextRenderer.wrap(text("aaa\nb"), -1, 1000, 0));
        assertTrue(TextRenderer.wrap(text("aaaaaaaaaaaa"), -1, a, 0) >= 4);
    }
}
