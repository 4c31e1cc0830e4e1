/*
 * Checks that commands run on a worker thread, one at a time. The shared listener records each
 * call's thread and data. It throws for "throw" and blocks every other call until the latch is
 * released, so a test can hold a call open while it sends more. The tests wait for a call through
 * call(i) and free it with countDown().
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;

public class DispatchTest {
	private final Vector data = new Vector();
	private final Vector threads = new Vector();
	/**
	 * The count is 1, so a single countDown() frees every blocked call, and any call made
	 * afterwards passes await at once.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/** Records each call; data "throw" throws, other data blocks until released. */
	private final ItemListener listener = new ItemListener() {
		public void onCommand(Object d) {
			threads.addElement(Thread.currentThread());
			data.addElement(d);
			if ("throw".equals(d)) {
				throw new RuntimeException("boom");
			}
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}
	};

	@After
	public void restore() {
		System.setOut(TestDevice.STDOUT);
	}

	/** Waits for call i to begin and returns its thread. */
	private Thread call(int i) throws Exception {
		// Polls every 5 ms, because the only sign that call i has begun is its thread being added
		// to threads.
		while (threads.size() <= i) {
			Thread.sleep(5);
		}
		return (Thread) threads.elementAt(i);
	}

	@Test
	public void dispatcherRunsOneRegisteredCommandAtATime() throws Exception {
		CommandDispatcher d = new CommandDispatcher(listener);
		Command ok = new Command("Ok", Command.OK, 1);
		Command back = new Command("Back", Command.BACK, 1);
		d.registerCommand(ok, "ok");
		d.registerCommand(back, "back");
		d.commandAction(ok, null);
		Thread worker = call(0);
		assertNotSame(Thread.currentThread(), worker);
		// Sent while ok is still blocked on the latch, so the expected data "[ok]" requires this
		// command to be dropped, not queued for later.
		d.commandAction(back, null);
		release.countDown();
		worker.join();
		ByteArrayOutputStream log = TestDevice.log();
		// A command that was never registered: only the E7600 line with its label may be logged,
		// and the listener is not called.
		d.commandAction(new Command("Other", Command.SCREEN, 1), null);
		assertEquals("E7600 Other", log.toString().trim());
		assertEquals("[ok]", data.toString());
	}

	@Test
	public void backgroundTaskRefusesOverlapsAndRecoversFromAThrow() throws Exception {
		BackgroundTask t = new BackgroundTask();
		ByteArrayOutputStream log = TestDevice.log();
		assertTrue(t.tryStart(listener, "throw"));
		call(0).join();
		assertTrue(log.toString().startsWith("E650 java.lang.RuntimeException: boom"));
		assertTrue(t.tryStart(listener, "a"));
		assertFalse(t.tryStart(listener, "b"));
		release.countDown();
		call(1).join();
		assertEquals("[throw, a]", data.toString());
	}
}
