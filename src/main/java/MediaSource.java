import javax.microedition.media.PlayerListener;

/**
 * Plays one track; PlayerHandler and StreamPlayerHandler are the two ways.
 */
public abstract class MediaSource {
	/** Options handed to the player factory; none on this host. */
	public static Object playerOptions = null;

	protected Track track;

	public MediaSource(Track track) {
		this.track = track;
	}

	public abstract void close();

	public abstract MediaContent createPlayer(MediaResponse response, String encoderInputType,
			PlayerListener playerListener, int loopCount, String encoderOutputType)
			throws PlaybackException;

	/** Many exceptions carry no message, so the wrapped text is the exception's toString. */
	public static PlaybackException wrapException(Exception e) {
		if (e instanceof PlaybackException) {
			return (PlaybackException) e;
		}
		return new PlaybackException(e.toString());
	}
}
