import javax.microedition.lcdui.Graphics;

/**
 * The compact player: plays through StreamPlayerHandler and shows one line, title and status.
 */
public final class CompactPlayerScreen extends PlayerScreen {
	public CompactPlayerScreen(MediaItem item, String format, String artist, String title, boolean loop) {
		super(item, format, artist, title, loop);
		source = new StreamPlayerHandler(track);
	}

	public void paintPlayer(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(title + ": " + status, 2, 2, Graphics.TOP | Graphics.LEFT);
	}
}
