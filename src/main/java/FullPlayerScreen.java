/*
 * A player screen that plays its track through PlayerHandler and paints title, artist and status
 * on up to three lines.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The full player: plays through PlayerHandler and shows title, artist and status.
 */
public final class FullPlayerScreen extends PlayerScreen {
	public FullPlayerScreen(MediaItem item, String format, String artist, String title, boolean loop) {
		super(item, format, artist, title, loop);
		source = new PlayerHandler(track);
	}

	public void paintPlayer(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		// Lines step by the font height: title at y=2, artist at 2+h, status at 2+2h; without an
		// artist, that line stays blank and status does not move up.
		int h = g.getFont().getHeight();
		g.drawString(String.valueOf(title), 2, 2, Graphics.TOP | Graphics.LEFT);
		if (artist != null) {
			g.drawString(artist, 2, 2 + h, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString(status, 2, 2 + 2 * h, Graphics.TOP | Graphics.LEFT);
	}
}
