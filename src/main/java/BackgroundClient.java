final class BackgroundClient extends Client {
	/** Runs the queued request. */
	void process() {
	}
}
