import javax.microedition.lcdui.Canvas;

/**
 * The start-up work: registers the controller, then begins it. The splash shows while it runs.
 */
final class Startup implements ItemListener {
	private static boolean running;

	private Canvas splash;

	Startup(Canvas splash) {
		this.splash = splash;
		running = true;
	}

	static boolean isRunning() {
		return running;
	}

	public void onCommand(Object data) {
		try {
			// The splash is painted once before the controller takes over, even when the work
			// ends before the screen comes up.
			for (int i = 0; i < 100 && !splash.isShown(); i++) {
				Thread.sleep(20);
			}
			splash.repaint();
			splash.serviceRepaints();
			BaseController.setInstance(new AppController());
		} catch (InterruptedException e) {
		} finally {
			running = false;
		}
		BaseController.getInstance().begin();
	}
}
