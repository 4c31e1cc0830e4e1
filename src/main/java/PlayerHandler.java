/*
 * Media source that plays a track by wrapping it in a StreamDataSource and passing that to
 * PlayerFactory. createPlayer stops current playback, opens the data source, then creates and
 * starts a player. It returns any response bytes left in responseHolder as MediaContent, or null
 * if there are none. The setters record duration, position, priority, rewind and content type, and
 * close releases the data source.
 */
import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerHandler extends MediaSource {
	public boolean autoRewind = false;
	public int priority = 0;
	public String contentType = null;

	private StreamDataSource dataSource;
	/**
	 * Integer.MIN_VALUE marks an unknown duration, which is what hasDuration tests for.
	 */
	public long durationMs = Integer.MIN_VALUE;

	public long positionMs = -1;

	//Receives the response data while the player is created
	private Object[] responseHolder = new Object[1];

	public final boolean hasDuration() {
		if (durationMs != Integer.MIN_VALUE) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean supportsSeek() {
		return true;
	}

	public final void close() {
		if (dataSource != null) {
			try {
				dataSource.close();
				dataSource = null;
			} catch (IOException e) {
			}
		}
	}

	public PlayerHandler(Track track) {
		super(track);
	}

	public final MediaContent createPlayer(final MediaResponse response,
			String encoderInputType, PlayerListener playerListener, int loopCount,
			String encoderOutputType) throws PlaybackException {
		MediaManager.getInstance().stopPlayback();
		boolean useDataSource = App.getInstance().settings.getBoolean("useDataSourcePlayback", false);
		// It is reset first so the catch block closes only a source created by this call.
		dataSource = null;
		try {
			dataSource =
				new StreamDataSource(encoderInputType, super.track.getLocator(),
						ConnectionSettings.getInstance(), useDataSource, response);

			Player playerImpl = PlayerFactory.getInstance().createPlayer(dataSource, MediaSource.playerOptions, this);

			MediaManager.getInstance().startPlayer(playerImpl, encoderInputType, playerListener);
			return responseHolder[0] == null ? null : new MediaContent(encoderOutputType, (byte[]) responseHolder[0]);
		} catch (Exception e) {
			if (dataSource != null) {
				try {
					dataSource.close();
				} catch (Exception e2) {
				}
			}
			throw MediaSource.wrapException(e);
		} finally {
			// This runs on both success and failure, so bytes from one call never reach the next.
			responseHolder[0] = null;
		}
	}

	public final Object[] getResponseHolder() {
		return responseHolder;
	}

	public final void setContentType(String contentType) {
		// The first non-null content type sticks, and later calls are ignored.
		if (this.contentType == null) {
			this.contentType = contentType;
		}
	}
	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final void setAutoRewind(boolean autoRewind) {
		this.autoRewind = autoRewind;		
	}

	public final void setDuration(long duration) {
		durationMs = duration;
	}

	public final void setPosition(long position) {
		positionMs = position;
	}

}
