import java.io.IOException;
import java.io.InputStream;

/**
 * The source of a player created by PlayerFactory: the track's type, locator and response, and the
 * stream opened from it.
 */
public final class StreamDataSource {
	String contentType;
	String locator;
	ConnectionSettings settings;
	boolean useDataSource;
	MediaResponse response;
	InputStream stream;

	public StreamDataSource(String contentType, String locator, ConnectionSettings settings,
			boolean useDataSource, MediaResponse response) {
		this.contentType = contentType;
		this.locator = locator;
		this.settings = settings;
		this.useDataSource = useDataSource;
		this.response = response;
	}

	public void close() throws IOException {
		if (stream != null) {
			InputStream in = stream;
			stream = null;
			in.close();
		}
	}
}
