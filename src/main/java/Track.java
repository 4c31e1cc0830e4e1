public class Track extends MediaItem {
	public String name;
	private String locator;
	private String localPath;
	private MediaContent content;

	public Track(String name, String locator) {
		this.name = name;
		this.locator = locator;
	}

	public String getLocator() {
		return locator;
	}

	public MediaContent getMediaContent() {
		return content;
	}

	public boolean isLocal() {
		return localPath != null;
	}

	public String getLocalPath() {
		return localPath;
	}

	public boolean isDownloaded() {
		return isLocal();
	}
}
