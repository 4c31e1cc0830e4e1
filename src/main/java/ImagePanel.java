/*
 * Paints a panel background: the whole size is filled with a solid color, then an optional cached
 * image is drawn on top. The image offset is computed once and cached until setSize clears it or
 * setImageOffset replaces it. An image URL that is null or reads "null" in any case means no
 * image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Panel that draws a background image or solid color, with optional image offset
public final class ImagePanel extends BasePanel {
    public Image image = null;
    public Size size = null;
    private int backgroundColor = 0x808080;
    private Offset imageOffset = null;

    public ImagePanel(String imageUrl, int bgColor, Size size) {
        this.backgroundColor = bgColor;
        this.size = size;
        if (imageUrl != null && !imageUrl.toLowerCase().equals("null")) {
            this.image = ImageCache.getImage(imageUrl);
        }
    }

    public final Offset getImageOffset() {
        if (this.imageOffset == null) {
            // Centers the image sideways, clamped at 0: width 240 with a 200-wide image gives x
            // 20, and a wider image gives 0. The bottom-aligned y is computed but then set to 0,
            // so the image is drawn at the top.
            if (this.image == null) {
                this.imageOffset = new Offset(0, 0);
            } else {
                int x = (this.size.width - this.image.getWidth()) / 2;
                int y = this.size.height - this.image.getHeight();
                this.imageOffset = new Offset(Math.max(0, x), Math.max(0, y));
                this.imageOffset.y = 0;
            }
        }
        return this.imageOffset;
    }

    public final void drawBackground(Graphics g) {
        Offset offset = getImageOffset();
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, this.size.width, this.size.height);
        if (this.image != null) {
            g.drawImage(this.image, offset.x, offset.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final Size getContentSize() {
        // Content size is the image size limited to the panel size, or the panel size when there
        // is no image.
        if (this.image == null) {
            return this.size;
        }
        return new Size(Math.min(this.image.getWidth(), this.size.width),
                        Math.min(this.image.getHeight(), this.size.height));
    }

    public final void setSize(Size size) {
        // Dropping the cached offset makes it recompute for the new size, which also discards one
        // set by setImageOffset.
        this.size = size;
        this.imageOffset = null;
    }

    public final void setImageOffset(int x, int y) {
        this.imageOffset = new Offset(x, y);
    }
}
