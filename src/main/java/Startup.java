/**
 * The start-up work: registers the controller, then begins it.
 */
final class Startup implements ItemListener {
	private static boolean running;

	Startup(LaunchContext parent) {
		running = true;
	}

	static boolean isRunning() {
		return running;
	}

	public void onCommand(Object data) {
		try {
			BaseController.setInstance(new AppController());
		} finally {
			running = false;
		}
		BaseController.getInstance().begin();
	}
}
