/** A track; nothing stores tracks on the device here, so each is remote and not downloaded. */
public class Track extends MediaItem {
	public String name;
	private String locator;

	public Track(String name, String locator) {
		this.name = name;
		this.locator = locator;
	}

	public String getLocator() {
		return locator;
	}

	public MediaContent getMediaContent() {
		return null;
	}

	public boolean isLocal() {
		return false;
	}

	public String getLocalPath() {
		return null;
	}

	public boolean isDownloaded() {
		return isLocal();
	}
}
