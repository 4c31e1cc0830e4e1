/*
 * Holds a rectangle used to clip painting: intersect derives the overlap with another box, isEmpty
 * tells whether anything is left to draw, and apply sets it as a Graphics clip.
 */
import javax.microedition.lcdui.Graphics;

// A clip rectangle
public final class ClipRect {
    public int x, y, width, height;

    public ClipRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // The part of this rectangle inside the given one, possibly empty
    public ClipRect intersect(int x, int y, int width, int height) {
        int left = Math.max(this.x, x);
        int top = Math.max(this.y, y);
        // Right and bottom are exclusive edges, so (0,0,10,10) and (5,5,10,10) give (5,5,5,5);
        // disjoint boxes clamp to zero width or height.
        int right = Math.min(this.x + this.width, x + width);
        int bottom = Math.min(this.y + this.height, y + height);
        return new ClipRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    public boolean isEmpty() {
        return this.width <= 0 || this.height <= 0;
    }

    public void apply(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
    }
}
