import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds the one player that plays; starting another stops it first.
 */
public final class MediaManager {
	private static MediaManager instance = new MediaManager();

	private Player current;

	public static MediaManager getInstance() {
		return instance;
	}

	public synchronized void stopPlayback() {
		if (current != null) {
			final Player p = current;
			current = null;
			// The host's close of a playing line blocks for seconds, so it runs on its own thread.
			new Thread(new Runnable() {
				public void run() {
					p.close();
				}
			}).start();
		}
	}

	public synchronized void startPlayer(Player p, String type, PlayerListener l) throws MediaException {
		stopPlayback();
		current = p;
		p.addPlayerListener(l);
		p.realize();
		p.prefetch();
		p.start();
	}

	public synchronized void playStream(InputStream in, String type, PlayerListener l, int loopCount)
			throws IOException, MediaException {
		Player p = Manager.createPlayer(in, type);
		// The host's setLoopCount starts playback at once, so a single play is left to start().
		if (loopCount != 1) {
			p.setLoopCount(loopCount);
		}
		startPlayer(p, type, l);
	}

	public synchronized void playLocal(String path, PlayerListener l) throws IOException, MediaException {
		startPlayer(Manager.createPlayer(path), null, l);
	}
}
