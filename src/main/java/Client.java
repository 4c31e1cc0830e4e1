/**
 * The client that runs queued requests off the paint thread. Nothing queues a request here.
 */
public class Client {
	private static Client instance = new BackgroundClient();

	public static Client getInstance() {
		return instance;
	}

	public static boolean hasPendingRequest() {
		return false;
	}

	/** Abandons the current request. */
	public void stop() {
	}
}
