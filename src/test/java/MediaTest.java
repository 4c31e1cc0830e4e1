/*
 * Runs the whole MIDlet on MicroEmulator with an in-memory record store, against the shop server
 * from TestDevice.shop(). All tests share one App and display manager. start() brings up the
 * splash controller and waits for the default ItemScreen. set() writes straight into app.config,
 * and the tests poll with short sleeps for screens and statuses that change on other threads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Start, players, library, the download gate and command dispatch, as the program joins them. */
public class MediaTest {
	static App app;
	static String base;
	static String asked;

	@BeforeClass
	public static void start() throws Exception {
		// Common sets up the emulator runtime, and the memory record store keeps saved data, such
		// as hidden flags, out of files.
		new org.microemu.app.Common(new TestDevice())
				.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
		app = TestDevice.app();
		base = TestDevice.shop();
		new SplashController().startWith(app);
		waitFor(ItemScreen.getDefault());
	}

	static DisplayManager dm() {
		return DisplayManager.getInstance();
	}

	static void waitFor(Object screen) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts, so a screen that never
		// shows fails the test instead of hanging it.
		for (int i = 0; i < 100 && dm().navigation.current != screen; i++) {
			Thread.sleep(50);
		}
		assertSame(screen, dm().navigation.current);
	}

	static void set(String key, String value) {
		app.config.values.put(key, value);
	}

	@Test
	public void splashWhileStartupRuns() throws Exception {
		Image img = Image.createImage(176, 176);
		img.getGraphics().fillRect(0, 0, 176, 176); // black, so the check sees the splash's white
		int[] px = new int[1];
		StartupScreen screen = new StartupScreen(app);
		Startup s = new Startup(screen);
		// paintCanvas must return true while the splash draws, and false once startup has
		// finished.
		assertTrue(dm().paintCanvas(screen, img.getGraphics()));
		img.getRGB(px, 0, 1, 5, 5, 1, 1);
		assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
		BaseController.setInstance(null); // the start registers a controller of its own
		dm().show(screen);
		s.onCommand(null);
		assertFalse(Startup.isRunning());
		assertTrue(BaseController.getInstance() instanceof AppController);
		waitFor(ItemScreen.getDefault());
		assertFalse(dm().paintCanvas(screen, img.getGraphics()));
	}

	@Test
	public void playTrackThenLibrary() throws Exception {
		AppController c = (AppController) BaseController.getInstance();
		set("useDataSourcePlayback", "false");
		// With useDataSourcePlayback false, a track URL must open the compact player. With true,
		// onTrackSelected must open the full one.
		ItemScreen.getDefault().onNavigate(null, base + "t.wav", 0, null, null, null, false);
		PlayerScreen p = (PlayerScreen) dm().navigation.current;
		assertTrue(p instanceof CompactPlayerScreen);
		assertSame(ItemScreen.getDefault(), p.returnScreen);
		// "endOfMedia" is the MMAPI end-of-media event name, which status must carry.
		for (int i = 0; i < 100 && !"endOfMedia".equals(p.status); i++) {
			Thread.sleep(50);
		}
		assertEquals("endOfMedia", p.status);
		p.onCommand("btn.back");
		waitFor(ItemScreen.getDefault());

		set("useDataSourcePlayback", "true");
		c.onTrackSelected(null, "t.wav", null, null, base + "t.wav", 0, -1);
		p = (PlayerScreen) dm().navigation.current;
		assertTrue(p instanceof FullPlayerScreen);
		set("musicKeysAlwaysOn", "true");
		set("hardkey.stop", "53");
		((SplashController) dm()).setKeysSuppressed(false);
		set("musicKeysAlwaysOn", "false");
		// 53 is the code just set for hardkey.stop, so this press must stop playback and return to
		// the default screen.
		p.keyPressed(53);
		waitFor(ItemScreen.getDefault());

		// The shop has no such file, so the status must become the text of a java.io exception.
		c.onTrackSelected(null, "x.mp3", null, null, base + "missing.mp3", 0, -1);
		p = (PlayerScreen) dm().navigation.current;
		for (int i = 0; i < 100 && !p.status.startsWith("java.io"); i++) {
			Thread.sleep(50);
		}
		assertTrue(p.status, p.status.startsWith("java.io"));

		c.handleCommand("pl.pendingDownload", null);
		Library lib = (Library) dm().navigation.current;
		assertEquals(2, lib.size());
		assertEquals("t.wav", lib.getString(0));
	}

	@Test
	public void hiddenNamesRoundTripAndFilter() throws Exception {
		set("showHideTrackCmd", "true");
		Track[] t = { new Track("a", "a.wav"), new Track("b", "b.wav"), new Track("c", "c.wav") };
		HiddenTracks h = new HiddenTracks();
		// With nothing hidden, filterVisible must return the same array, not a copy.
		assertSame(t, h.filterVisible(t));
		h.saveHidden(t, new boolean[] { false, true, false });
		// A fresh HiddenTracks must read back the saved flags, so they outlive the object.
		h = new HiddenTracks();
		assertArrayEquals(new boolean[] { false, true, false }, h.hiddenFlags(t));
		Track[] v = h.filterVisible(t);
		assertEquals(2, v.length);
		assertSame(t[2], v[1]);
		PendingDownloadList pending = new PendingDownloadList();
		PlaylistUpdate all = new PlaylistUpdate();
		all.tracks = t;
		pending.update(all);
		assertArrayEquals(t, pending.tracks);
		assertEquals(2, new Library(pending).size());
		// new boolean[3] is all false, so every track is visible again for later tests.
		h.saveHidden(t, new boolean[3]);
		set("showHideTrackCmd", "false");
	}

	@Test
	public void gateRefusesUnlessTheShopSaysYes() throws Exception {
		AppController c = new AppController();
		BaseController.setInstance(c);
		ByteArrayOutputStream log = TestDevice.log();
		try {
			// The configured shop refuses, so the call logs E4410. The sleep gives any load
			// started on another thread time to reach loaded or screen before the asserts.
			BaseController.startDownload();
			Thread.sleep(500); // a load would run on a thread of its own
		} finally {
			// Restored in finally, so a throwing call does not leave System.out captured.
			System.setOut(TestDevice.STDOUT);
		}
		assertTrue(log.toString(), log.toString().contains("E4410 not entitled: btn.download"));
		assertFalse(c.loaded);
		assertNull(c.screen);
		// A shop of the test's own that says yes.
		HttpServer yes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		yes.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				asked = x.getRequestURI().toString();
				x.sendResponseHeaders(200, 3);
				x.getResponseBody().write("yes".getBytes());
				x.close();
			}
		});
		yes.start();
		set("server.1.shop", "http://127.0.0.1:" + yes.getAddress().getPort() + "/shop/index.wml");
		c = new AppController();
		BaseController.setInstance(c);
		try {
			BaseController.startDownload();
		} finally {
			set("server.1.shop", base + "index.wml");
			// Both the setting and the server are restored before the asserts, so a failure cannot
			// leave them changed for other tests.
			yes.stop(0);
		}
		assertTrue(c.loaded);
		// The request must go to /shop/start on the configured shop host, with the item and source
		// in the query.
		assertTrue(asked, asked.endsWith("/shop/start?item=btn.download&source=ingrace"));
		for (int i = 0; i < 100 && c.screen == null; i++) {
			Thread.sleep(50);
		}
		assertSame(ItemScreen.getDefault(), c.screen);
	}

	@Test
	public void commandsReachHandleCommand() throws Exception {
		final Hashtable got = new Hashtable();
		ItemListener target = new ItemListener() {
			public void onCommand(Object data) {
				got.put("data", data);
			}
		};
		Form f = new Form("f");
		Command known = new Command("K", Command.SCREEN, 1);
		Command unknown = new Command("U", Command.SCREEN, 1);
		// An Object[] of listener and argument must reach that listener's onCommand with "k". The
		// Integer must be logged as not handled.
		dm().addCommand(f, known, new Object[] { target, "k" });
		dm().addCommand(f, unknown, new Integer(7));
		dm().commands.commandAction(known, f);
		for (int i = 0; i < 100 && got.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals("k", got.get("data"));
		Thread.sleep(100); // the dispatcher drops a command while its worker still runs
		ByteArrayOutputStream log = TestDevice.log();
		try {
			dm().commands.commandAction(unknown, f);
			for (int i = 0; i < 100 && !log.toString().contains("E8492"); i++) {
				Thread.sleep(20);
			}
		} finally {
			System.setOut(TestDevice.STDOUT);
		}
		assertTrue(log.toString().contains("E8492 command not handled: java.lang.Integer 7"));
	}
}
