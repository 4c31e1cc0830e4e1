/*
 * Covers configuration services: the numbered server list, page contexts looked up by key, skin
 * entries with fallback and aliases, and binary records read field by field. Where an error line
 * is expected, the test captures it with TestDevice.log(), and restore() puts System.out back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class ServicesTest {
	@After
	public void restore() {
		System.setOut(TestDevice.STDOUT);
	}

	@Test
	public void serverListIsVersionedAndEndsAtAGap() throws Exception {
		Hashtable t = new Hashtable();
		t.put("server.1.name", "A");
		t.put("server.1.shop", "http://127.0.0.1/a");
		t.put("server.2.name", "B");
		t.put("server.2.shop", "http://127.0.0.1/b?x=1");
		// server.3 is absent, so parsing stops after 2 and server.4 is never read.
		t.put("server.4.name", "D");
		t.put("server.4.shop", "http://127.0.0.1/d");
		ServerEntry[] s = ServerEntry.parseServers(t, 3);
		assertEquals(2, s.length);
		assertEquals("B", s[1].name);
		// VER is joined with "?" when the URL has no query and with "&" when it has one.
		assertEquals("http://127.0.0.1/a?VER=3", s[0].versionedUrl);
		assertEquals("http://127.0.0.1/b?x=1&VER=3", s[1].versionedUrl);
		assertTrue(ServerEntry.isKnown(s[1].versionedUrl));
		assertFalse(ServerEntry.isKnown("http://127.0.0.1/d?VER=3"));
		ByteArrayOutputStream log = TestDevice.log();
		// Having no server.1 at all gives null, not an empty array, and logs E5423.
		assertNull(ServerEntry.parseServers(new Hashtable(), 3));
		assertTrue(log.toString().startsWith("E5423"));
	}

	@Test
	public void pageContextsAreLookedUpByKey() {
		final PageContext context = new PageContext() {
			public Widget create() {
				return null;
			}
		};
		assertNull(ServiceLocator.lookup("shop", null, null, null));
		ServiceLocator.register("shop", new ServiceEntry() {
			public PageContext getContext() {
				return context;
			}
		});
		assertSame(context, ServiceLocator.lookup("shop", null, null, null));
		assertNull(ServiceLocator.lookup("other", null, null, null));
	}

	private static SkinConfig skin(String first) throws Exception {
		Hashtable t = ErrorFormatter.readHashtable(App.class.getResourceAsStream("/app.properties"));
		t.put("skin.config.name", first);
		new App().config = new SettingsStore(t);
		// Clears the private cached instance by reflection, so the next getInstance() is not
		// served from an earlier test.
		Field f = SkinConfig.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		return SkinConfig.getInstance();
	}

	@Test
	public void skinFallsBackResolvesAliasesAndCaches() throws Exception {
		// A skin file that does not exist, so the expected values come from the fallback.
		SkinConfig c = skin("/missing.properties");
		TextFieldStyle s = (TextFieldStyle) c.getItem("input");
		// "input" and "textfield" must give the very same cached object.
		assertSame(s, c.getItem("textfield"));
		assertEquals(0xFF0000, s.highlightColor);
		assertEquals("F", s.frameStyle);
		assertEquals(1, s.fontId);
		ByteArrayOutputStream log = TestDevice.log();
		try {
			c.getItem("nope");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(log.toString().startsWith("E4056 nope"));
		}
	}

	@Test
	public void recordsAreReadInDeclarationOrder() throws Exception {
		// The files go next to the compiled test classes so they resolve as class-path resources.
		File dir = new File(TestDevice.class.getResource("/TestDevice.class").toURI()).getParentFile();
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, "header.bin")));
		// Two shorts, an int, then two modified-UTF strings. -2 checks the sign, and 70000 needs
		// more than a short.
		o.writeShort(-2);
		o.writeShort(7);
		o.writeInt(70000);
		o.writeUTF("T");
		o.writeUTF("S\u00e9");
		o.close();
		o = new DataOutputStream(new FileOutputStream(new File(dir, "entry.bin")));
		o.writeUTF("t");
		o.writeInt(1);
		o.writeInt(2);
		for (int i = 3; i < 8; i++) {
			o.writeUTF("s" + i);
		}
		o.close();
		ResourceHeader h = new ResourceHeader("/header.bin");
		assertEquals(-2, h.primaryCount);
		assertEquals(7, h.secondaryCount);
		assertEquals(70000, h.totalSize);
		assertEquals("T", h.title);
		assertEquals("S\u00e9", h.subtitle);
		ConfigEntry e = new ConfigEntry("/entry.bin");
		assertEquals("t", e.title);
		assertEquals(1, e.sizeValue);
		assertEquals(2, e.countValue);
		// s3 to s7 must land in subtitle, summary, description, url and footer, in that order.
		assertEquals("s3 s4 s5 s6 s7", e.subtitle + " " + e.summary + " " + e.description + " " + e.url + " " + e.footer);
	}
}
