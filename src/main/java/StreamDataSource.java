import java.io.IOException;
import java.io.InputStream;

/**
 * The source of a player created by PlayerFactory: the track's type and response, and the
 * stream opened from it.
 */
public final class StreamDataSource {
	String contentType;
	MediaResponse response;
	InputStream stream;

	public StreamDataSource(String contentType, String locator, ConnectionSettings settings,
			boolean useDataSource, MediaResponse response) {
		this.contentType = contentType;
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
