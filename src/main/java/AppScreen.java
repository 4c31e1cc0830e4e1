import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A full-screen canvas of the program; the display manager paints it unless it paints itself
public abstract class AppScreen extends Canvas {
    public void init() {
    }

    protected void paint(Graphics g) {
        DisplayManager.getInstance().paintCanvas(this, g);
    }
}
