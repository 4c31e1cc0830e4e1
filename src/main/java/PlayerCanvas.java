import javax.microedition.lcdui.Graphics;

/**
 * A canvas that the display manager paints as a player.
 */
public abstract class PlayerCanvas extends AppScreen {
	public abstract void paintPlayer(Graphics g);
}
