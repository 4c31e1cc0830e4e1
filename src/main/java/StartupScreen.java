/**
 * The first screen: shows the splash while Startup runs.
 */
final class StartupScreen extends LoadingCanvas {
	private LaunchContext parent;

	StartupScreen(LaunchContext parent) {
		this.parent = parent;
	}

	public void init() {
		new BackgroundTask().tryStart(new Startup(parent), null);
	}
}
