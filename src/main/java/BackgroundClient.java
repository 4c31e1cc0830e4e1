final class BackgroundClient extends Client {
	/** Runs the queued request and clears it. */
	void process() {
		Runnable r = pending;
		pending = null;
		if (r != null) {
			r.run();
		}
	}
}
