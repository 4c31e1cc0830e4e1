/*
 * Keeps a page element's style as a table of CSS property strings and converts them on request
 * into MIDP values: a Font, colours, paddings, lengths, marquee timing and input hints. A new
 * style copies only the inheritable properties from its parent; apply and set then overlay
 * declarations of its own. The Font is built once and cached, and apply with declarations or set
 * drops that cache so the next getFont rebuilds it.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The computed style of a page element: CSS declarations (name -> value),
 * the inherited ones copied from the parent style.
 */
public class ItemStyle {

    /**
     * Only these five pass to children; background-color, padding, width and the rest start unset
     * in every new style.
     */
    private static final String[] INHERITED = { "color", "font-size", "font-weight", "font-style", "text-indent" };

    public final Hashtable props = new Hashtable();
    private Font font;

    public ItemStyle(ItemStyle parent) {
        if (parent != null) {
            for (int i = 0; i < INHERITED.length; i++) {
                Object v = parent.props.get(INHERITED[i]);
                if (v != null) {
                    props.put(INHERITED[i], v);
                }
            }
        }
    }

    /** Overlay declarations (later ones win). */
    public void apply(Hashtable decls) {
        if (decls != null) {
            for (Enumeration e = decls.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                props.put(k, decls.get(k));
            }
            // The cached font is dropped only when declarations were given; a null table changes
            // nothing.
            font = null;
        }
    }

    public void set(String name, String value) {
        props.put(name, value);
        font = null;
    }

    private String get(String name) {
        return (String) props.get(name);
    }

    public Font getFont() {
        if (font == null) {
            int st = Font.STYLE_PLAIN;
            String w = get("font-weight");
            // Bold for "bold", "bolder" or any value starting with 7, 8 or 9 such as "700"; "600"
            // or "normal" stays plain.
            if (w != null && (w.equals("bold") || w.equals("bolder") || w.startsWith("7") || w.startsWith("8")
                    || w.startsWith("9"))) {
                st |= Font.STYLE_BOLD;
            }
            String s = get("font-style");
            if ("italic".equals(s) || "oblique".equals(s)) {
                st |= Font.STYLE_ITALIC;
            }
            // text-decoration is not inherited, so underlining comes only from this style's own
            // declarations.
            if ("underline".equals(get("text-decoration"))) {
                st |= Font.STYLE_UNDERLINED;
            }
            int size = Font.SIZE_MEDIUM;
            String z = get("font-size");
            if (z != null) {
                // Keywords match as substrings, so "x-small" and "smaller" give small and "larger"
                // gives large; px or pt below 12 is small and above 16 large, so "14px" is medium,
                // "18pt" large, and an unreadable number counts as 12.
                if (z.indexOf("small") >= 0) {
                    size = Font.SIZE_SMALL;
                } else if (z.indexOf("large") >= 0) {
                    size = Font.SIZE_LARGE;
                } else if (z.endsWith("px") || z.endsWith("pt")) {
                    int n = toInt(z, 0, 12);
                    size = n < 12 ? Font.SIZE_SMALL : n > 16 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
                }
            }
            // The face is always proportional; only the style bits and the size vary.
            font = Font.getFont(Font.FACE_PROPORTIONAL, st, size);
        }
        return font;
    }

    public int getColor() {
        return toColor(get("color"), 0);
    }

    /** Background colour, -1 for none. */
    public int getBackgroundColor() {
        return toColor(get("background-color"), -1);
    }

    public int getTickColor() {
        return getColor();
    }

    public int getCheckFill() {
        return toColor(get("background-color"), 0xFFFFFF);
    }

    public int getCheckBorder() {
        return toColor(get("border-color"), getColor());
    }

    public int getLeftPad() {
        // Index 3 is the left value in the top-right-bottom-left order and index 1 the right; only
        // the leading integer counts, so "4px" gives 4 and an unset side 0.
        return toInt(side("padding-left", 3), 0, 0);
    }

    public int getRightPad() {
        return toInt(side("padding-right", 1), 0, 0);
    }

    // the side's own property, else its value in the padding shorthand (top right bottom left)
    private String side(String name, int index) {
        String v = get(name);
        String p = get("padding");
        if (v == null && p != null) {
            String[] parts = split(p);
            // One value covers every side and four pick by index; with two or three values the
            // second is the horizontal one, which is right for both left and right.
            v = parts[parts.length == 1 ? 0 : parts.length == 4 ? index : 1];
        }
        return v;
    }

    private static String[] split(String s) {
        java.util.Vector v = new java.util.Vector();
        // Splits on single spaces; the empty parts left by repeated spaces are dropped.
        for (LineReader words = new LineReader(s.trim(), ' '); words.hasNext();) {
            String part = words.nextLine();
            if (part.length() > 0) {
                v.addElement(part);
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    public int getOffset(int width) {
        return length(get("text-indent"), width, 0);
    }

    public int getPreferredWidth(int width) {
        // -1 marks an unset width; a percentage is taken of the width passed in.
        return length(get("width"), width, -1);
    }

    /** {loops (-1 infinite, 0 none), delay ms, step px} of a marquee line. */
    public int[] getMarquee() {
        int loops = 0;
        if ("-wap-marquee".equals(get("display"))) {
            String l = get("-wap-marquee-loop");
            // Loops count only when display is -wap-marquee: no loop value gives 1, "infinite"
            // gives -1, and a number gives itself (1 if unreadable); delay is 200 ms slow, 50
            // fast, else 100, and the step is always 4 px.
            loops = l == null ? 1 : l.equals("infinite") ? -1 : toInt(l, 0, 1);
        }
        String sp = get("-wap-marquee-speed");
        int delay = "slow".equals(sp) ? 200 : "fast".equals(sp) ? 50 : 100;
        return new int[] { loops, delay, 4 };
    }

    public String getInputFormat() {
        String f = get("-wap-input-format");
        // Strips one pair of quotes by dropping the first and last characters, e.g. "'NNN'"
        // becomes NNN; only the opening character is checked.
        if (f != null && f.length() > 1 && (f.charAt(0) == '"' || f.charAt(0) == '\'')) {
            f = f.substring(1, f.length() - 1);
        }
        return f;
    }

    public boolean isMandatory() {
        return "true".equals(get("-wap-input-required"));
    }

    private static int length(String v, int width, int dflt) {
        if (v == null) {
            return dflt;
        }
        if (v.endsWith("%")) {
            // Integer percentage of the given width: "50%" of 175 gives 87.
            return toInt(v, 0, 0) * width / 100;
        }
        return toInt(v, 0, dflt);
    }

    // the leading integer of s, from index i
    private static int toInt(String s, int i, int dflt) {
        if (s == null) {
            return dflt;
        }
        int j = i;
        // Reads digits from i, with '-' allowed only at i: "12px" gives 12 and "-3em" gives -3,
        // while "px" or a lone "-" fails to parse and returns dflt.
        while (j < s.length() && (Character.isDigit(s.charAt(j)) || (j == i && s.charAt(j) == '-'))) {
            j++;
        }
        try {
            return Integer.parseInt(s.substring(i, j));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * NAMES and VALUES are parallel arrays matched by index; "gray" and "grey" both map to the
     * same value.
     */
    private static final String[] NAMES = { "black", "white", "red", "green", "blue", "yellow", "gray", "grey", "navy",
            "silver", "maroon", "purple", "teal", "olive", "lime", "aqua", "fuchsia" };
    private static final int[] VALUES = { 0, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080,
            0x000080, 0xC0C0C0, 0x800000, 0x800080, 0x008080, 0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF };

    static int toColor(String v, int dflt) {
        if (v == null) {
            return dflt;
        }
        v = v.trim().toLowerCase();
        if (v.startsWith("#")) {
            String h = v.substring(1);
            // The value is trimmed and lowercased first, and a three-digit form doubles each
            // digit, so "#F0A" becomes "ff00aa", which is 0xFF00AA; other lengths parse as they
            // are, and anything that is not hex falls back to dflt.
            if (h.length() == 3) {
                h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
            }
            try {
                return Integer.parseInt(h, 16);
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(v)) {
                return VALUES[i];
            }
        }
        return dflt;
    }
}
