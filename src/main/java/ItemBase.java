import javax.microedition.lcdui.Graphics;

// A form control: text field or select
public abstract class ItemBase extends PageItem implements ItemLayout2 {
    public BasePage container;
    public String label;
    public int checkGap = 2;
    public boolean sizeByColumns;
    /** The form's submit item, set by the parser; FIRE in a one-line field activates it. */
    public PageItem form;

    public ItemBase(BasePage page, LayoutNode parent, ItemStyle style, boolean focusable, ItemLayout layout,
            ItemLayout2 layout2, String label, String text, boolean unused, char accessKey, boolean sizeByColumns) {
        super(page, parent, style, focusable, layout, false);
        container = page;
        this.label = label;
        this.sizeByColumns = sizeByColumns;
    }

    public static boolean isInputEnabled() {
        return true;
    }

    /** Joins the focus order and the restore list. */
    public void init() {
        super.init();
        page.lineItems.addElement(this);
    }

    public void paint(Graphics g, ClipRect clip) {
        paintItems(g, clip);
    }

    /** Background and a 1-px frame. */
    public void paintItems(Graphics g, ClipRect clip) {
        super.paint(g, clip);
        ClipRect c = clip.intersect(x, y, width, height);
        if (!c.isEmpty()) {
            c.apply(g);
            g.setColor(style.getColor());
            g.drawRect(x, y, width - 1, height - 1);
            clip.apply(g);
        }
    }

    /** Draws the label at (x, y) on a line of the page background. */
    public void paintAt(Graphics g, int x, int y, ClipRect clip, int flags) {
        if (label != null && !clip.isEmpty()) {
            clip.apply(g);
            int bg = page.rootItem.style.getBackgroundColor();
            g.setColor(bg == -1 ? 0xFFFFFF : bg);
            g.fillRect(clip.x, y, clip.width, style.getFont().getHeight());
            g.setColor(style.getColor());
            g.setFont(style.getFont());
            g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** flags: 1 fills, 2 frames. */
    public void drawCheckBox(Graphics g, int x, int y, int w, int h, int fill, int border, int flags) {
        if ((flags & 1) != 0) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if ((flags & 2) != 0) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public void showRect(int x, int y, int w, int h) {
        page.showRect(x, y, w, h);
    }

    /** The y on the view: y less the ancestors' scroll, not above this item. */
    public int clampY(int y) {
        for (LayoutNode n = parent; n != null; n = n.parent) {
            y -= n.adjustY(0, false);
        }
        return Math.max(this.y, y);
    }

    public void refreshCursor() {
        repaintRect(x, y, width, height);
    }

    /** Submits the form this field belongs to. */
    public void submit() {
        if (form != null) {
            form.activate();
        }
    }

    public boolean isFocusable() {
        return false;
    }

    public int getExpandedWidth() {
        return x;
    }

    public int getExpandedHeight() {
        return height;
    }

    public int getPaddingLeft() {
        return contentLeft();
    }

    public int getPaddingTop() {
        return contentTop();
    }

    public int getPaddingRight() {
        return contentRight();
    }

    public int getPaddingBottom() {
        return contentBottom();
    }
}
