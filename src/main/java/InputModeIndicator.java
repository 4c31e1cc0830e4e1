import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Shows the text input mode (Abc, abc, ABC, 123) while a text field has the focus
public class InputModeIndicator {
    private static final String[] NAMES = { "Abc", "abc", "ABC", "123" };
    private int mode = -1;
    private boolean visible;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Draws the mode name with its top right corner at (x, y). */
    public void paint(Graphics g, int x, int y, int color) {
        if (visible && mode >= 0) {
            g.setColor(color);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(NAMES[mode], x, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
