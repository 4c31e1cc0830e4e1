import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * The transport of a track: opens its locator as a stream.
 */
public final class MediaResponse {
	private String locator;

	public MediaResponse(String locator) {
		this.locator = locator;
	}

	public InputStream openInputStream() throws IOException {
		return Connector.openInputStream(locator);
	}
}
