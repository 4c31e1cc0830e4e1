/*
 * Gives the tests one windowless MicroEmulator device, one App set up from /app.properties and one
 * shop server process, each built lazily behind a synchronized method and kept in static fields.
 * init() must run before any lcdui use, and app() calls init() and then shop(). log() swaps
 * System.out for a buffer, and callers put STDOUT back.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's default device once, without a window, so tests can use lcdui. */
public final class TestDevice implements EmulatorContext {
	private final DisplayComponent component = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay display = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();

	/**
	 * Captured when the class loads, before any log() call replaces System.out.
	 */
	static final PrintStream STDOUT = System.out;

	/** Sends System.out, where AppSettings logs, to the returned buffer until System.setOut(STDOUT). */
	static ByteArrayOutputStream log() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		return b;
	}

	private static String shop;
	private static App app;

	/** The shop stand-in of stubs/, started once on a free port: its base URL. */
	static synchronized String shop() throws Exception {
		if (shop == null) {
			// Binding port 0 yields a free port, which is closed again so the server process can
			// bind it.
			ServerSocket s = new ServerSocket(0);
			int port = s.getLocalPort();
			s.close();
			// Starts ShopServer.java as a source file with this JVM's java launcher, passing the
			// port and the page folder.
			final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java",
					"" + port, "stubs/shop").start();
			// Blocks until the first byte of output, which ShopServer's main prints only after the
			// server has started.
			p.getInputStream().read(); // the start line
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					p.destroy();
				}
			});
			shop = "http://127.0.0.1:" + port + "/shop/";
		}
		return shop;
	}

	/**
	 * The MIDlet with the settings of /app.properties, server.1.shop on the stand-in, and its display
	 * manager, without starting the program.
	 */
	static synchronized App app() throws Exception {
		init();
		// Builds a new App when AppSettings.getInstance() no longer returns the cached one.
		if (app == null || AppSettings.getInstance() != app) {
			app = new App();
			// One SettingsStore serves as config, settings and preferences, so a put through any
			// of them is seen by all three.
			app.config = app.settings = app.preferences = new SettingsStore(
					ErrorFormatter.readHashtable(App.class.getResourceAsStream("/app.properties")));
			app.config.values.put("server.1.shop", shop() + "index.wml");
			// Not kept here: MediaTest reaches this object through DisplayManager.getInstance()
			// and casts it to SplashController.
			new SplashController();
		}
		return app;
	}

	static synchronized void init() {
		if (DeviceFactory.getDevice() == null) {
			System.setProperty("java.awt.headless", "true");
			try {
				DeviceFactory.setDevice(DeviceImpl.create(new TestDevice(), TestDevice.class.getClassLoader(),
						DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public DisplayComponent getDisplayComponent() {
		return component;
	}

	public InputMethod getDeviceInputMethod() {
		return input;
	}

	public DeviceDisplay getDeviceDisplay() {
		return display;
	}

	public FontManager getDeviceFontManager() {
		return fonts;
	}

	public InputStream getResourceAsStream(String name) {
		return TestDevice.class.getResourceAsStream(name);
	}

	/**
	 * Refuses every platform request.
	 */
	public boolean platformRequest(String url) {
		return false;
	}
}
