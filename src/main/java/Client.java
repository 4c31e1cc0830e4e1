/**
 * The client that runs queued requests off the paint thread.
 */
public class Client {
	private static Client instance = new BackgroundClient();

	/** The queued request, or null. */
	protected Runnable pending;

	public static Client getInstance() {
		return instance;
	}

	public static boolean hasPendingRequest() {
		return instance.pending != null;
	}

	/** Abandons the current request. */
	public void stop() {
		pending = null;
	}
}
