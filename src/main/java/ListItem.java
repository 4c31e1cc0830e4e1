/*
 * Draws one option as a square mark, filled when checked and outlined otherwise, half the font
 * height in size, followed by its label; focus inverts the colours. selected keeps the markup
 * default while checked holds the current state, so the two can differ after the user toggles the
 * row.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// One row of a ChoiceBox: a check marker and the option label
public class ListItem extends LayoutNode {
    public boolean selected; // the markup default
    public boolean disabled;
    public String text; // the submitted value
    private String label;
    private boolean checked;
    private boolean focused;

    public ListItem(BasePage page, LayoutNode parent, ItemStyle style, String label, String value, boolean selected,
            boolean disabled) {
        super(page, parent, style, false, null, false);
        this.label = label;
        // Without a value attribute the label is submitted.
        this.text = value != null ? value : label;
        this.selected = selected;
        this.checked = selected;
        this.disabled = disabled;
    }

    public void setChecked(boolean c) {
        checked = c;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setFocused(boolean f) {
        focused = f;
    }

    private int markSize() {
        return style.getFont().getHeight() / 2;
    }

    public void layout(int x, int y, int w, int h, int[] state) {
        super.layout(x, y, w, h, state);
        Font f = style.getFont();
        // Width is capped at mark + 4 px gap + label width: font height 16 gives mark 8, so a 50
        // px label makes 62 unless less room was given.
        width = Math.min(width, markSize() + 4 + f.stringWidth(label));
        height = f.getHeight();
    }

    public void paint(Graphics g, ClipRect clip) {
        Font f = style.getFont();
        int color = disabled ? 0x808080 : style.getColor();
        if (focused) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
            // The row is filled in the text colour and then drawn in its complement, e.g. black
            // text on a black bar turns white.
            color = highlightColor(color);
        }
        g.setColor(color);
        int m = markSize();
        // Centres the mark: height 16 and m 8 give my = y + 4.
        int my = y + (height - m) / 2;
        if (checked) {
            g.fillRect(x + 1, my, m, m);
        } else {
            // drawRect covers w + 1 pixels, so m - 1 gives the same outer size as the filled m
            // square.
            g.drawRect(x + 1, my, m - 1, m - 1);
        }
        g.setFont(f);
        g.drawString(label, x + m + 4, y, Graphics.TOP | Graphics.LEFT);
    }
}
