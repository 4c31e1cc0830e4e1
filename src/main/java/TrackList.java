public class TrackList extends TrackListHolder {
	/** Key of the list title in the strings. */
	public String name;

	public TrackList(String name, boolean builtIn, int id) {
		this.name = name;
	}

	/** 1 shows the title first, 2 the artist first; a track has only a name, so it changes nothing. */
	public void setDisplayMode(int mode) {
	}
}
