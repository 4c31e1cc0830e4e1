import javax.microedition.lcdui.Graphics;

/**
 * A box of the page layout tree. A node joins its parent's children when it is made, so the
 * construction order is the document order.
 */
public abstract class LayoutNode {
    public BasePage page;
    public LayoutNode parent;
    public ItemStyle style;
    public int x, y, width, height;
    public int minWidth = Integer.MIN_VALUE, minHeight = Integer.MIN_VALUE; // MIN_VALUE = unset
    public boolean fixedWidth;
    public boolean focusable;
    public boolean visible = true;
    public int indent, paddingRight, paddingTop, paddingBottom, borderTop, borderBottom;
    public int marginLeft, marginTop, marginRight, marginBottom;
    public int contentOffset; // baseline, from the top

    public LayoutNode(BasePage page, LayoutNode parent, ItemStyle style, boolean focusable, ItemLayout layout,
            boolean unused) {
        this.page = page;
        this.parent = parent;
        this.style = style;
        this.focusable = focusable;
        indent = style.getLeftPad();
        paddingRight = style.getRightPad();
        if (parent instanceof ContainerNode) {
            ((ContainerNode) parent).children.addElement(this);
        }
    }

    /** Places the box; a height of -1 means the subclass measures it. */
    public void layout(int x, int y, int w, int h, int[] state) {
        this.x = x;
        this.y = y;
        int pw = style.getPreferredWidth(w);
        fixedWidth = pw != -1;
        width = fixedWidth ? Math.min(pw, w) : w;
        height = -1;
        minWidth = minHeight = Integer.MIN_VALUE;
    }

    public void paint(Graphics g, ClipRect clip) {
        paintExpanded(g, x, y, width, Math.max(height, minHeight), style.getBackgroundColor(), clip);
    }

    /** Fills the rectangle with the colour bg, unless it is -1. */
    public void paintExpanded(Graphics g, int x, int y, int w, int h, int bg, ClipRect clip) {
        if (bg != -1) {
            ClipRect c = clip.intersect(x, y, w, h);
            if (!c.isEmpty()) {
                g.setColor(bg);
                g.fillRect(c.x, c.y, c.width, c.height);
            }
        }
    }

    /** An atomic inline box. */
    public void accept(LayoutVisitor v) {
        layout(v.x, v.y, v.width(), v.height, null);
        contentOffset = height - contentBottom();
        v.visit(this, width, height, -1, true);
    }

    public int getTop() {
        return y;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public int getOuterHeight() {
        return marginTop + height + marginBottom;
    }

    /** Maps a y by this node's scroll offset (none here). */
    public int adjustY(int y, boolean toView) {
        return y;
    }

    public int borderLeft() {
        return 0;
    }

    public int borderRight() {
        return 0;
    }

    public int contentLeft() {
        return borderLeft() + indent;
    }

    public int contentRight() {
        return borderRight() + paddingRight;
    }

    public int contentTop() {
        return borderTop + paddingTop;
    }

    public int contentBottom() {
        return borderBottom + paddingBottom;
    }

    public void setLeft(int x) {
        this.x = x;
    }

    public void setTop(int y) {
        this.y = y;
    }

    public void onLayout(int x, int y, int w) {
        setLeft(x);
        setTop(y);
    }

    public void onResize(int w) {
        width = w;
    }

    /** The x of the node's last line box. */
    public int getLastLineX() {
        return x;
    }

    public void setLastLineX(int v) {
        setLeft(v);
    }

    /** Asks for a repaint of the rectangle. */
    public void repaintRect(int x, int y, int w, int h) {
        if (parent != null) {
            parent.repaintRect(x, y, w, h);
        } else {
            page.requestRepaint();
        }
    }

    public int handleMessage(int id) {
        return -1;
    }

    public static int highlightColor(int rgb) {
        return rgb ^ 0xFFFFFF;
    }

    public void init() {
    }
}
