import javax.microedition.lcdui.Graphics;

/**
 * The vertical scroll state of a node and its scroll bar.
 */
public class ItemScroller {
    public int offset;
    public int limit; // content height less view height, at least 0
    public boolean active; // the bar is shown
    public int visibleHeight; // the view height while the owner lays out
    public int viewHeight, viewportHeight;
    private int barX, barY, barWidth, barHeight, contentHeight;

    public ItemScroller(LayoutNode owner) {
    }

    public boolean scrollTo(int pos) {
        pos = Math.max(0, Math.min(pos, limit));
        if (pos == offset) {
            return false;
        }
        offset = pos;
        return true;
    }

    public boolean scrollBy(int d) {
        return scrollTo(offset + d);
    }

    public void measure(ItemStyle style, int availW) {
        barWidth = Math.max(3, style.getFont().getHeight() / 4);
    }

    public int measure() {
        return active ? barWidth : 0;
    }

    public void layout(int x, int top, int right, int viewH, int contentH) {
        barX = x + right - barWidth;
        barY = top;
        barHeight = viewH;
        contentHeight = contentH;
        limit = Math.max(0, contentH - viewH);
        scrollTo(offset);
    }

    public void paint(Graphics g, ItemStyle style) {
        if (active && contentHeight > 0) {
            g.setColor(style.getColor());
            g.drawLine(barX + barWidth / 2, barY, barX + barWidth / 2, barY + barHeight - 1);
            int h = Math.max(barWidth, barHeight * barHeight / Math.max(contentHeight, barHeight));
            int t = barY + (limit == 0 ? 0 : offset * (barHeight - h) / limit);
            g.fillRect(barX, t, barWidth, h);
        }
    }

    public int getX() {
        return barX;
    }

    public void setX(int x) {
        barX = x;
    }

    public int getY() {
        return barY;
    }

    public void setY(int y) {
        barY = y;
    }

    /** The scroll step of one page press, in (0, page]. */
    public int getPageStep(int page) {
        return Math.max(1, page * 3 / 4);
    }
}
