package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text engine. Texts are GameObjects of 16-bit characters, looked up by id in the text packs of the
 * current language. The game files it reads through GameScreen.loadFileByName:
 * "lang": a byte count of languages, then per language its UTF code and its built-in texts (a short count,
 * then UTF strings), which are usable before any pack is loaded;
 * "text{language}_{pack}": a short count, then per text a short id and a UTF string.
 * A template text takes its arguments at "%0", "%1", ... Fonts are the device's fonts, drawn in white.
 */
final class TextRenderer {
    /** Number of languages. */
    static int count;
    /** The fonts, by font index. */
    static Object[] fonts;
    /** The line count that stands for "all lines" in drawWrapped. */
    static int lineLimit = 1000;
    /** The number of lines that the last wrap produced. */
    static int wrappedLines;

    private static final int COLOR = 0xFFFFFF;
    private static String[] codes;
    private static String[][] builtins;
    private static int language = -1;
    private static int font;
    /** Loaded packs: pack number -> (Integer id -> String text). */
    private static final Hashtable packs = new Hashtable();

    private TextRenderer() {
    }

    /** Reads the language list and sets up the fonts; runs once. */
    static void init() {
        if (fonts != null) {
            return;
        }
        fonts = new Object[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
        byte[] data = GameScreen.loadFileByName("lang");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            count = in.readByte();
            codes = new String[count];
            builtins = new String[count][];
            for (int i = 0; i < count; i++) {
                codes[i] = in.readUTF();
                builtins[i] = new String[in.readShort()];
                for (int j = 0; j < builtins[i].length; j++) {
                    builtins[i][j] = in.readUTF();
                }
            }
        } catch (Exception e) {
            count = 0;
        }
    }

    /** The index of language lang, or -1 - the index to use when lang is not one of them. */
    static int find(int lang) {
        if (lang >= 0 && lang < count) {
            return lang;
        }
        return -1;
    }

    /** Switches to language index and reloads the loaded packs in it. */
    static void select(int index) {
        language = index;
        java.util.Enumeration e = packs.keys();
        while (e.hasMoreElements()) {
            Integer pack = (Integer) e.nextElement();
            packs.put(pack, readPack(pack.intValue()));
        }
    }

    static int current() {
        return language;
    }

    static GameObject getString(int lang, int id) {
        String s = lang < count && id < builtins[lang].length ? builtins[lang][id] : "";
        return append(null, s);
    }

    static boolean isLoaded(int pack) {
        return packs.containsKey(new Integer(pack));
    }

    static void load(int pack) {
        packs.put(new Integer(pack), readPack(pack));
    }

    static void unload(int pack) {
        packs.remove(new Integer(pack));
    }

    private static Hashtable readPack(int pack) {
        Hashtable texts = new Hashtable();
        // Before a language is selected there is nothing to read; select reads the loaded packs.
        byte[] data = language < 0 ? null : GameScreen.loadFileByName("text" + language + "_" + pack);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readShort(); n > 0; n--) {
                    texts.put(new Integer(in.readShort()), in.readUTF());
                }
            } catch (IOException e) {
            }
        }
        return texts;
    }

    private static String lookup(int id) {
        java.util.Enumeration e = packs.elements();
        while (e.hasMoreElements()) {
            String s = (String) ((Hashtable) e.nextElement()).get(new Integer(id));
            if (s != null) {
                return s;
            }
        }
        return "";
    }

    /** Puts text id into buf (a new text when buf is null) and returns it. */
    static GameObject load(int id, GameObject buf) {
        String s = lookup(id);
        if (buf == null) {
            buf = new GameObject(s.length(), 0);
        }
        buf.setLength(s.length());
        s.getChars(0, s.length(), buf.chars, 0);
        return buf;
    }

    static GameObject get(int id) {
        return load(id, null);
    }

    /** A new text: t followed by s. */
    static GameObject append(GameObject t, String s) {
        int n = t == null ? 0 : t.length;
        GameObject r = new GameObject(n + s.length(), 0);
        r.setLength(n + s.length());
        if (n > 0) {
            System.arraycopy(t.chars, 0, r.chars, 0, n);
        }
        s.getChars(0, s.length(), r.chars, n);
        return r;
    }

    static GameObject concat(GameObject a, GameObject b) {
        return append(a, b.toString());
    }

    static GameObject number(int n) {
        return append(null, String.valueOf(n));
    }

    /** A new text: tmpl with "%i" replaced by args[i]. */
    static GameObject format(GameObject tmpl, GameObject[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tmpl.length; i++) {
            char c = tmpl.chars[i];
            int arg = i + 1 < tmpl.length ? tmpl.chars[i + 1] - '0' : -1;
            if (c == '%' && arg >= 0 && arg < args.length) {
                if (args[arg] != null) {
                    sb.append(args[arg].toString());
                }
                i++;
            } else {
                sb.append(c);
            }
        }
        return append(null, sb.toString());
    }

    static GameObject format(int textId, int n) {
        return format(get(textId), new GameObject[] {number(n)});
    }

    static void setChar(GameObject t, int i, int c) {
        t.chars[i] = (char) c;
    }

    static short getChar(GameObject t, int i) {
        return (short) t.chars[i];
    }

    static boolean equals(GameObject a, GameObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toString().equals(b.toString());
    }

    static int width(GameObject t, int font) {
        return ((Font) fonts[font]).charsWidth(t.chars, 0, t.length);
    }

    static int lineHeight(int font) {
        return ((Font) fonts[font]).getHeight();
    }

    static void setFont(int font) {
        TextRenderer.font = font;
    }

    static int lineHeight() {
        return lineHeight(font);
    }

    static void draw(int x, int y, GameObject t, int font) {
        draw(x, y, t, font, Graphics.TOP | Graphics.LEFT);
    }

    static void draw(GameObject t, int x, int y, int anchor) {
        draw(x, y, t, font, anchor);
    }

    /** Draws t at x, y; anchor takes the Graphics anchor bits, VCENTER included. */
    static void draw(int x, int y, GameObject t, int font, int anchor) {
        drawChars(t.chars, 0, t.length, x, y, font, anchor);
    }

    private static void drawChars(char[] chars, int start, int length, int x, int y, int font, int anchor) {
        Graphics g = GameScreen.graphics;
        Font f = (Font) fonts[font];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.charsWidth(chars, start, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.charsWidth(chars, start, length);
        }
        int color = g.getColor();
        g.setFont(f);
        g.setColor(COLOR);
        g.drawChars(chars, start, length, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }

    /** Breaks t into lines no wider than width and returns the line count; textId names the text. */
    static int wrap(GameObject t, int textId, int width, int font) {
        wrappedLines = breaks(t, width, font).length - 1;
        return wrappedLines;
    }

    /** Draws count lines of t from line first, broken as wrap breaks it, one line height apart from y down. */
    static void drawWrapped(GameObject t, int textId, int width, int font, int first, int count, int x, int y, int anchor) {
        int[] starts = breaks(t, width, font);
        for (int i = first; i < starts.length - 1 && i < first + count; i++) {
            int end = Math.min(starts[i + 1], t.length);
            while (end > starts[i] && (t.chars[end - 1] == ' ' || t.chars[end - 1] == '\n')) {
                end--;
            }
            drawChars(t.chars, starts[i], end - starts[i], x, y + (i - first) * lineHeight(font), font, anchor);
        }
    }

    /**
     * The start of each line of t and, last, t's length + 1: lines break at the last space that fits, inside a
     * word longer than a line, and at '\n'.
     */
    private static int[] breaks(GameObject t, int width, int font) {
        Font f = (Font) fonts[font];
        int[] starts = new int[t.length + 2];
        int lines = 0;
        int start = 0;
        while (start < t.length) {
            starts[lines++] = start;
            int end = start;
            int lastSpace = -1;
            while (end < t.length && t.chars[end] != '\n' && f.charsWidth(t.chars, start, end - start + 1) <= width) {
                if (t.chars[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < t.length && t.chars[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && end < t.length && t.chars[end] != '\n') {
                end++;
            }
            start = end < t.length && (t.chars[end] == ' ' || t.chars[end] == '\n') ? end + 1 : end;
        }
        starts[lines] = t.length + 1;
        int[] result = new int[lines + 1];
        System.arraycopy(starts, 0, result, 0, lines + 1);
        return result;
    }
}
