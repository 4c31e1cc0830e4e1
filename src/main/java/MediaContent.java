/**
 * Media data captured while a player was created, with its type; nothing reads it, so it is not
 * kept.
 */
public final class MediaContent {
	public MediaContent(String type, byte[] data) {
	}
}
