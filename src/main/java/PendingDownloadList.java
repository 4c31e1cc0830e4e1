/*
 * Built-in track list whose update keeps only the tracks that are not yet downloaded, in their
 * original order, and then sets the display mode.
 */
import java.util.Vector;

public final class PendingDownloadList extends TrackList {
	public PendingDownloadList() {
		super("pl.pendingDownload", true, 7);
	}
	
	public final void update(PlaylistUpdate updates) {
		//Keep only the tracks that are not downloaded yet
		Vector tmp = new Vector();
		Track[] t = updates.tracks;
		for (int i = 0; i < t.length; i++) {
			Track track = t[i];
			if (!track.isDownloaded()) {
				tmp.addElement(track);
			}
		}
		Track pending[] = new Track[tmp.size()];
		tmp.copyInto(pending);
		this.tracks = pending;
		// The showTitleFirst setting selects mode 1 when true and mode 2 otherwise, defaulting to
		// false.
		setDisplayMode(App.getInstance().settings.getBoolean("showTitleFirst", false) ? 1 : 2);
	}
	public final boolean isBuiltIn() {
		return true;
	}
}
