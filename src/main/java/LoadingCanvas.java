import javax.microedition.lcdui.Graphics;

/**
 * A canvas shown while something loads; the display manager paints it.
 */
public abstract class LoadingCanvas extends AppScreen {
	protected void paint(Graphics g) {
		DisplayManager.getInstance().paintCanvas(this, g);
	}
}
