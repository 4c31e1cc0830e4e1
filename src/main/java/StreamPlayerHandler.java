/*
 * Media source without seek support that plays a track either from its local path or from the
 * transport's input stream. createPlayer returns the track's own media content. On failure it
 * closes the stream and rethrows the wrapped error.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.PlayerListener;

public final class StreamPlayerHandler extends MediaSource {
	private InputStream stream;

	public final boolean supportsSeek() {
		return false;
	}

	public final void close() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			} finally {
				// The field is cleared in finally, so a failed close still leaves no stream for a
				// later close call.
				stream = null;
			}
		}
	}

	public StreamPlayerHandler(Track track) {
		super(track);
	}

	public final MediaContent createPlayer(MediaResponse transport,
			String encoderInputType, PlayerListener playerListener, int loopCount,
			String encoderOutputType) throws PlaybackException {
		MediaContent response;
		Track track = super.track;
		try {
			response = track.getMediaContent();
			MediaManager audioManager = MediaManager.getInstance();
			if (track.isLocal()) {
				audioManager.playLocal(track.getLocalPath(), playerListener);
			} else {
				stream = transport.openInputStream();
				audioManager.playStream(stream, encoderInputType, playerListener, loopCount);
			}
		} catch (Exception e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {

				}
			}
			throw MediaSource.wrapException(e);
		}
		return response;
	}
}
