import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Runs decoded VM code. The instruction set is this project's own minimal one, not a recovered
 * one: 0x00 ends the run, 0x01 n b1..bn emits n bytes to the output; any other byte is an error.
 * The key of the code blocks is the byte[] under "key" in the attach tables.
 */
public final class VmInterpreter {
	static final int MODE_NORMAL = 0;
	static final int MODE_FAST = 1;
	static final int MODE_INIT = 2;
	static final String KEY_START_TIME = "startTime";

	public byte[] output;
	private Hashtable values = new Hashtable();

	public VmInterpreter(Hashtable attachTables) {
	}

	static byte[] buildKey(Hashtable tables) {
		Object key = tables.get("key");
		return key instanceof byte[] ? (byte[]) key : new byte[0];
	}

	Object get(Object key) {
		return values.get(key);
	}

	/** The mode does not change the result. */
	void run(byte[] code, int entryPoint, int mode) throws VMException {
		values.put(KEY_START_TIME, new Long(System.currentTimeMillis()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pc = entryPoint;
		while (true) {
			if (pc < 0 || pc >= code.length) {
				throw new VMException(2);
			}
			int op = code[pc++];
			if (op == 0x00) {
				output = out.toByteArray();
				return;
			} else if (op == 0x01) {
				int n = pc < code.length ? code[pc] & 0xFF : 0;
				if (pc + 1 + n > code.length) {
					throw new VMException(2);
				}
				out.write(code, pc + 1, n);
				pc += 1 + n;
			} else {
				throw new VMException(1, "op " + op);
			}
		}
	}
}
