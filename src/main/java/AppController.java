/*
 * Routes commands from screens and plays tracks picked from shop links. The command
 * "pl.pendingDownload" shows the pending-download library and "exit" ends the MIDlet. An array
 * command goes back to the listener in its first slot, and any other command passes to the base
 * controller. A track picked with no library is kept once per link in allTracks. Every picked
 * track goes to the display manager's player with a content type chosen from the link's suffix.
 */
import java.util.Vector;

/**
 * The one controller: opens the shop, plays tracks and shows the library.
 */
final class AppController extends BaseController implements ItemListener {
	/** The tracks opened from shop links in this run. */
	PlaylistUpdate allTracks = new PlaylistUpdate();

	AppController() {
		allTracks.tracks = new Track[0];
	}

	/** The content type of a track link by its suffix, or null when the link is no track. */
	static String formatFor(String locator) {
		// Lower-cased and with the query cut off, so song.MP3?id=5 still ends in .mp3 and gives
		// audio/mpeg.
		String s = locator.toLowerCase();
		int q = s.indexOf('?');
		if (q >= 0) {
			s = s.substring(0, q);
		}
		if (s.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (s.endsWith(".au")) {
			return "audio/basic";
		} else if (s.endsWith(".mid") || s.endsWith(".midi")) {
			return "audio/midi";
		} else if (s.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		return null;
	}

	public void onCommand(Object data) {
		handleCommand(data, screen);
	}

	public void onEnter() {
		openDefault();
	}

	public String localize(String key) {
		return AppSettings.getString(key);
	}

	public void refresh() {
		refreshScreen();
	}

	public ItemScreen loadPage(ItemRequest request) {
		return ItemScreen.getDefault();
	}

	public void handleCommand(Object command, Screen targetScreen) {
		// Lists only the tracks kept in allTracks during this run.
		if ("pl.pendingDownload".equals(command)) {
			PendingDownloadList p = new PendingDownloadList();
			p.update(allTracks);
			DisplayManager.getInstance().show(new Library(p));
		} else if ("exit".equals(command)) {
			AppSettings.getInstance().notifyDestroyed();
		} else if (command instanceof Object[]) {
			// A screen's own command: the screen and its key.
			Object[] c = (Object[]) command;
			((ItemListener) c[0]).onCommand(c[1]);
		} else {
			super.handleCommand(command, targetScreen);
		}
	}

	public void onTrackSelected(Library library, String title, String artist, String genre, String path,
			int bitrate, int index) {
		Track t = new Track(title, path);
		if (library == null) {
			Track[] old = allTracks.tracks;
			int i = 0;
			// Linear search by link, so a link already in the list is not added again and the
			// array grows by one only for a new link.
			while (i < old.length && !old[i].getLocator().equals(path)) {
				i++;
			}
			if (i == old.length) {
				Track[] all = new Track[old.length + 1];
				System.arraycopy(old, 0, all, 0, old.length);
				all[old.length] = t;
				allTracks.tracks = all;
			}
		}
		// The player gets null as the content type when formatFor does not recognise the suffix.
		DisplayManager.getInstance().createPlayer(t, formatFor(path), artist, title, false);
	}

	public void onAlbumSelected(Library library, String albumTitle, String year, String genre, String duration,
			String artist, int index, int trackCount, Vector tracks) {
	}

	public void onNavigate(Library library, String path, String page, String item, String subItem) {
	}

	public void onToggle(Library library, String key, String value, Boolean enabled) {
	}
}
