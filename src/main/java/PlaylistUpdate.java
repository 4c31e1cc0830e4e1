/**
 * A set of tracks handed to a list's update; the controller keeps the tracks met in this run in one.
 */
public class PlaylistUpdate extends TrackListHolder {
}
