public class TrackList extends TrackListHolder {
	/** Key of the list title in the strings. */
	public String name;
	private boolean builtIn;
	private int id;
	private int displayMode;

	public TrackList(String name, boolean builtIn, int id) {
		this.name = name;
		this.builtIn = builtIn;
		this.id = id;
	}

	/** 1 shows the title first, 2 the artist first. */
	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public boolean isReady() {
		return tracks != null;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}
}
