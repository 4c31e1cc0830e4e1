import java.util.Vector;

/**
 * Flows inline boxes into lines from x+leftPad to x+width-rightPad. A box wider than a whole line
 * makes its line the truncated line, and every later box goes on that line too.
 */
public class LayoutVisitor {
    public int x, y; // the current line's start and top
    public int height; // < 0: unbounded
    public int limit; // content width of the truncated line
    private int right, y0, penX, asc, desc, bottom;
    private boolean truncated;
    private Vector line = new Vector();
    private Vector bases = new Vector();

    public LayoutVisitor(int x, int y, int width, int height, int firstLineOffset, int leftPad, int rightPad) {
        this.x = x + leftPad;
        this.right = x + width - rightPad;
        this.y = y0 = y;
        this.height = height;
        penX = this.x + firstLineOffset;
    }

    public int width() {
        return right - x;
    }

    /** The room left on the current line. */
    public int space() {
        return right - penX;
    }

    public boolean isLineEmpty() {
        return line.isEmpty();
    }

    /** Ends a non-empty line. */
    public void begin() {
        if (!truncated && !line.isEmpty()) {
            endLine();
            y += asc + desc;
            penX = x;
            asc = desc = 0;
            line.removeAllElements();
            bases.removeAllElements();
        }
    }

    public void advance(int h) {
        if (!truncated) {
            y += h;
        }
    }

    public void ensureHeight(int h) {
        if (asc + desc < h) {
            desc = h - asc;
        }
    }

    public void visit(LayoutNode n, int w, int h, int baseline, boolean breakable) {
        if (baseline < 0) {
            baseline = n.contentOffset;
        }
        if (!truncated) {
            if (penX + w > right && !line.isEmpty()) {
                begin();
            }
            truncated = penX + w > right;
        }
        n.onLayout(penX, y, w);
        line.addElement(n);
        bases.addElement(new Integer(baseline));
        asc = Math.max(asc, baseline);
        desc = Math.max(desc, h - baseline);
        penX += w;
        limit = penX - x;
    }

    private void endLine() {
        for (int i = 0; i < line.size(); i++) {
            ((LayoutNode) line.elementAt(i)).setTop(y + asc - ((Integer) bases.elementAt(i)).intValue());
        }
    }

    public boolean isTruncated() {
        return truncated;
    }

    /** The height of the truncated line. */
    public int getHeight() {
        return asc + desc;
    }

    /** The boxes of the truncated line, in order. */
    public Vector getItems() {
        return line;
    }

    public void finish() {
        endLine();
        bottom = y + asc + desc;
    }

    public int measureHeight() {
        return bottom - y0;
    }
}
