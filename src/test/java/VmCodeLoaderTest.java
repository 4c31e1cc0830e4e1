/*
 * Builds SDC code blocks in memory, XORs them with a three-byte key kept under "key" in tables,
 * and checks VmCodeLoader's loading, running, release and errors. restore() puts System.out back
 * after tests that capture the log.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class VmCodeLoaderTest {
	private final byte[] key = { 0x5A, (byte) 0x93, 0x11 };
	private final Hashtable tables = new Hashtable();

	@After
	public void restore() {
		System.setOut(TestDevice.STDOUT);
	}

	/** An SDC block of the version, with entry point 1 and the code, XORed with the key. */
	private byte[] block(int version, String code) {
		// Bytes 3 and 4, overwritten below, take the version high byte first: 0x01F0 gives 0x01
		// then 0xF0.
		byte[] b = ("SDC\0\0\0\1" + code).getBytes();
		b[3] = (byte) (version >> 8);
		b[4] = (byte) version;
		for (int i = 0; i < b.length; i++) {
			// Byte i is XORed with key[i % 3], so the key repeats every three bytes.
			b[i] ^= key[i % key.length];
		}
		return b;
	}

	private VmCodeLoader loader(int version, String code) throws Exception {
		tables.put("key", key);
		VmCodeLoader l = new VmCodeLoader(tables, "f", 1, null);
		byte[] b = block(version, code);
		l.loadFromStream(new ByteArrayInputStream(b), b.length, tables);
		return l;
	}

	@Test
	public void keyedBlockRunsToItsOutput() throws Exception {
		// Cleared so the later assertion shows that the run set it.
		VmState.current().startTime = null;
		VmCodeLoader l = loader(0x01F0, "\7\1\2hi\1\1!\0");
		assertEquals(0x01F0, VmState.current().version);
		assertEquals("hi!", new String(l.runVm(tables, true).data));
		assertNotNull(VmState.current().startTime);
		assertTrue(VmRegistry.active.contains(l));
		l.release();
		assertFalse(VmRegistry.active.contains(l));
		assertNull(l.code);
	}

	@Test
	public void badHeaderAndBadInstructionFail() throws Exception {
		tables.put("key", new byte[0]);
		try {
			new VmCodeLoader(tables, "f", 1, null).loadFromStream(new ByteArrayInputStream("SDX\1\1\0\0\0".getBytes()), 8, tables);
			fail();
		} catch (Exception e) {
			assertEquals("Invalid VM code header", e.getMessage());
		}
		try {
			loader(0x0107, "\0\1\1").runVm(tables, false);
			fail();
		} catch (VmLoadException e) {
			assertEquals("VMError 2", e.getMessage());
		}
	}

	@Test
	public void loadRunsOnlyAnInitBlockAndSwallowsItsErrors() throws Exception {
		tables.put("key", key);
		VmCodeLoader l = new VmCodeLoader(tables, "f", 1, null);
		ByteArrayOutputStream log = TestDevice.log();
		// The two blocks differ only in their version. 0x0107 must log nothing, while 0x0108 must
		// log the VM error without throwing out of load.
		l.load(block(0x0107, "\0\7"), tables);
		assertEquals("", log.toString());
		l.load(block(0x0108, "\0\7"), tables);
		assertTrue(log.toString().startsWith("VM error 1"));
		assertTrue(log.toString().contains("rtl VmLoadException: VMError 1"));
	}
}
