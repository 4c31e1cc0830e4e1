// A page node that can take the focus (links, fields, selects)
public abstract class PageItem extends LayoutNode {
    public boolean hasFocus;

    public PageItem(BasePage page, LayoutNode parent, ItemStyle style, boolean focusable, ItemLayout layout,
            boolean unused) {
        super(page, parent, style, focusable, layout, unused);
    }

    public void setFocused(boolean f) {
        hasFocus = f;
        startCursorBlink();
        repaintRect(x, y, width, height);
    }

    /** Focus hook. */
    public boolean startCursorBlink() {
        return false;
    }

    /** FIRE or the access key. */
    public void activate() {
    }

    public int getPadding() {
        return contentBottom();
    }

    public int getFullHeight() {
        return getOuterHeight();
    }

    /** Joins the focus order. */
    public void init() {
        if (focusable) {
            page.linkItems.addElement(this);
        }
    }
}
