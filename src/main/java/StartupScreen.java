/**
 * The first screen: shows the splash while Startup runs.
 */
final class StartupScreen extends LoadingCanvas {
	StartupScreen(LaunchContext parent) {
	}

	public void init() {
		new BackgroundTask().tryStart(new Startup(this), null);
	}
}
