import java.util.Vector;

import javax.microedition.lcdui.Font;

// Breaks text into lines of a given width
public final class TextWrapper {

    /**
     * Returns at most maxLines lines of s, each broken at '\n' or after the last space that fits
     * (a word wider than the line is cut); the break char is in no line. st[0] is -1 when a line
     * ran to the end of s, st[1] the chars consumed, breaks included.
     */
    public static String[] wrap(String s, Font f, int width, int maxLines, String[] unused, int[] st) {
        Vector lines = new Vector();
        int len = s.length(), pos = 0;
        st[0] = 0;
        while (pos < len && lines.size() < maxLines) {
            int end = pos, next = -1, space = -1;
            for (; end < len; end++) {
                char c = s.charAt(end);
                if (c == '\n') {
                    next = end + 1;
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                if (f.substringWidth(s, pos, end + 1 - pos) > width) {
                    if (space >= 0) {
                        end = space;
                        next = space + 1;
                    } else {
                        end = Math.max(end, pos + 1);
                        next = end;
                    }
                    break;
                }
            }
            lines.addElement(s.substring(pos, end));
            if (next < 0) {
                st[0] = -1;
                next = len;
            }
            pos = next;
        }
        st[1] = pos;
        String[] r = new String[lines.size()];
        lines.copyInto(r);
        return r;
    }
}
