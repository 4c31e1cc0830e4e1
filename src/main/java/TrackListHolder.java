/**
 * Base of TrackList and PlaylistUpdate: a public track array, null until set.
 */
public class TrackListHolder {
	public Track[] tracks;
}
