/**
 * Media data captured while a player was created, with its type.
 */
public final class MediaContent {
	public String type;
	public byte[] data;

	public MediaContent(String type, byte[] data) {
		this.type = type;
		this.data = data;
	}
}
