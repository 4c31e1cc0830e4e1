/*
 * Opens the data source's response as a stream, stores it in ds.stream, and makes an unstarted
 * player of ds.contentType over it; the options and handler arguments are not used.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Creates an unstarted player over a data source's stream.
 */
public final class PlayerFactory {
	private static PlayerFactory instance = new PlayerFactory();

	public static PlayerFactory getInstance() {
		return instance;
	}

	public Player createPlayer(StreamDataSource ds, Object options, PlayerHandler handler)
			throws IOException, MediaException {
		ds.stream = ds.response.openInputStream();
		return Manager.createPlayer(ds.stream, ds.contentType);
	}
}
