import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text, broken into parts (one per line) at spaces; '\n' ends a line. With a LinkEvent it
 * is focusable and is the link, or with fields the form's submit item.
 */
public class ItemSequence extends PageItem {
    public String text;
    public LinkEvent link;
    /** The form fields of a submit item, {name, value} pairs (see BasePage.formLink). */
    public Vector fields;
    /** Kept on one line (marquee, nowrap). */
    public boolean nowrap;
    private Vector parts = new Vector(); // int[] {start, end, x, y, width}

    public ItemSequence(BasePage page, LayoutNode parent, ItemStyle style, String text, LinkEvent link) {
        super(page, parent, style, link != null, null, false);
        this.text = text;
        this.link = link;
        init();
    }

    public int getCount() {
        return parts.size();
    }

    public void accept(LayoutVisitor v) {
        parts.removeAllElements();
        Font f = style.getFont();
        int fh = f.getHeight();
        int len = text.length();
        for (int i = 0; i < len;) {
            int end = text.indexOf('\n', i);
            if (end == i) {
                if (v.isLineEmpty()) {
                    v.advance(fh);
                } else {
                    v.begin();
                }
                i++;
                continue;
            }
            if (end < 0) {
                end = len;
            }
            int n = end;
            int room = v.space();
            if (!nowrap && !v.isTruncated() && f.substringWidth(text, i, end - i) > room) {
                // break at the last space that fits
                n = -1;
                for (int j = text.indexOf(' ', i + 1); j > 0 && j < end
                        && f.substringWidth(text, i, j - i) <= room; j = text.indexOf(' ', j + 1)) {
                    n = j;
                }
                if (n == -1) {
                    if (!v.isLineEmpty()) {
                        v.begin();
                        continue;
                    }
                    n = text.indexOf(' ', i + 1); // one word wider than the line
                    if (n < 0 || n > end) {
                        n = end;
                    }
                }
            }
            int w = f.substringWidth(text, i, n - i);
            parts.addElement(new int[] { i, n, v.x, v.y, w });
            v.visit(this, w, fh, f.getBaselinePosition(), true);
            if (n < end) {
                v.begin(); // the rest goes on the next line
            }
            for (i = n; i < len && text.charAt(i) == ' ';) {
                i++;
            }
        }
        bounds();
    }

    // the box around all parts
    private void bounds() {
        int fh = style.getFont().getHeight();
        int r = x, b = y; // no parts: an empty box
        for (int i = 0; i < parts.size(); i++) {
            int[] p = (int[]) parts.elementAt(i);
            x = i == 0 ? p[2] : Math.min(x, p[2]);
            y = i == 0 ? p[3] : Math.min(y, p[3]);
            r = i == 0 ? p[2] + p[4] : Math.max(r, p[2] + p[4]);
            b = i == 0 ? p[3] + fh : Math.max(b, p[3] + fh);
        }
        width = r - x;
        height = b - y;
    }

    private int[] last() {
        return (int[]) parts.lastElement();
    }

    // setLeft and setTop move the last part only
    public void setLeft(int x) {
        if (parts.isEmpty()) {
            this.x = x;
        } else {
            last()[2] = x;
            bounds();
        }
    }

    public void setTop(int y) {
        if (parts.isEmpty()) {
            this.y = y;
        } else {
            last()[3] = y;
            bounds();
        }
    }

    public int getLastLineX() {
        return parts.isEmpty() ? x : last()[2];
    }

    public void paint(Graphics g, ClipRect clip) {
        Font f = style.getFont();
        int fh = f.getHeight();
        int color = style.getColor();
        g.setFont(f);
        for (int i = 0; i < parts.size(); i++) {
            int[] p = (int[]) parts.elementAt(i);
            g.setColor(color);
            if (hasFocus) {
                g.fillRect(p[2], p[3], p[4], fh);
                g.setColor(highlightColor(color));
            } else if (link != null) {
                g.drawLine(p[2], p[3] + fh - 1, p[2] + p[4] - 1, p[3] + fh - 1);
            }
            g.drawSubstring(text, p[0], p[1] - p[0], p[2], p[3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Follows the link; a submit item sends its form's fields. */
    public void activate() {
        if (link != null) {
            page.openLink(fields == null ? link : page.formLink(link, fields));
        }
    }
}
