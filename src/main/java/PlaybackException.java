/**
 * A playback failure carrying only a message, which PlayerScreen shows as its status.
 */
public class PlaybackException extends Exception {
	public PlaybackException(String message) {
		super(message);
	}
}
