import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads a code block, decodes it with a key built from the attach tables, checks its header and
 * runs it in a VmInterpreter.
 */
public final class VmCodeLoader extends VmBase {

	public byte[] code = null;
	private int entryPoint = 0;
	private int vmVersion = 0;

	//-----------------------------------------------------------------------------
	public VmCodeLoader(Hashtable attachTables, String fileName, int attachId, VmCallback callback) {
		super(attachId, callback);
		VmSupport.check(attachTables);
	}

	//-----------------------------------------------------------------------------
	public final void release() {
		VmRegistry.unregister(this);
		VmSupport.detach(this);
	}

	//-----------------------------------------------------------------------------
	/**
	 * Reads data into buffer, calling read() until all the requested
	 *  data has arrived.
	 *
	 * @param is -
	 *            data stream
	 * @param len -
	 *            number of bytes to read
	 * @return buffer
	 * @throws IOException -
	 *             if len bytes cannot be read
	 */
	private static byte[] readFully(InputStream is, int len) throws IOException {
		byte[] buffer = new byte[len];
		int offs = 0, rcnt;

		// read may return fewer bytes than asked, so this loops; an early end of stream throws
		// IOException.
		while (offs < len) {
			rcnt = is.read(buffer, offs, len - offs);
			if (rcnt == -1) {
				break;
			}
			offs += rcnt;
		}
		if (offs != len) {
			// signal unexpected EOF
			throw new java.io.IOException("Unexpected EOF!");
		}

		return buffer;
	}

	//-----------------------------------------------------------------------------
	public final void loadFromStream(InputStream dis, int size, Hashtable attachTables) throws Exception {
		byte[] vmData = readFully(dis, size);
		this.parseHeader(vmData, attachTables);
	}

	//-----------------------------------------------------------------------------
	public final VmResult runVm(Hashtable attachTables, boolean async) throws VmLoadException {
		VmInterpreter vm = new VmInterpreter(attachTables);
		try {
			// Fast mode needs async and version 0x0107 or later; only from that version is the
			// start time recorded.
			if (async && vmVersion >= 0x0107) {
				vm.run(this.code, this.entryPoint, VmInterpreter.MODE_FAST);
				// note current VM's start time
				if (VmState.current() != null) {
					VmState.current().startTime = (Long) vm.get(VmInterpreter.KEY_START_TIME);
				}
			} else {
				vm.run(this.code, this.entryPoint, VmInterpreter.MODE_NORMAL);
				// note current VM's start time
				if (vmVersion >= 0x0107 && VmState.current() != null) {
					VmState.current().startTime = (Long) vm.get(VmInterpreter.KEY_START_TIME);
				}
			}
		} catch (VMException e) {
			System.out.println("VM error " + e.code);
			throw new VmLoadException(10, "VMError " + e.code, e);
		}

		return new VmResult(vm.output, true);
	}

	//-----------------------------------------------------------------------------
	private void parseHeader(byte[] vmData, Hashtable attachTables) throws Exception {
		// decode with a key built from the attach tables
		byte[] key = VmInterpreter.buildKey(attachTables);
		VmResult decodedData = new VmResult(key, true);
		byte[] plainCode = decodedData.decode(vmData);

		// The decoded block begins with a seven-byte header: the letters SDC, two version bytes
		// and two entry-point bytes; code keeps the rest.
		if ((plainCode[0] != (byte) 'S') || (plainCode[1] != (byte) 'D') || (plainCode[2] != (byte) 'C')) {
			// signal invalid VM code
			throw new Exception("Invalid VM code header");
		}

		this.vmVersion = ((plainCode[3] & 0xFF) << 8) | (plainCode[4] & 0xFF);
		// set current VM's version
		if (VmState.current() != null) {
			VmState.current().version = this.vmVersion;
		}

		// this is the position in byte code where execution should begin
		this.entryPoint = ((plainCode[5] & 0xFF) << 8) | (plainCode[6] & 0xFF);
		this.code = new byte[plainCode.length - 7];
		System.arraycopy(plainCode, 7, this.code, 0, this.code.length);
	}

	//-----------------------------------------------------------------------------
	public final void load(byte[] vmData, Hashtable attachTables) {
		// Every failure, including the VmLoadException thrown below, is printed and swallowed;
		// callers see no exception.
		try {
			this.parseHeader(vmData, attachTables);

			// execute rtl-block; do nothing if unsupported
			if (this.vmVersion < 0x0108) {
				return;
			}

			try {
				VmInterpreter vm = new VmInterpreter(attachTables);
				vm.run(this.code, this.entryPoint, VmInterpreter.MODE_INIT);
			} catch (VMException e) {
				System.out.println("VM error " + e.code);
				throw new VmLoadException(10, "VMError " + e.code, e);
			}
		} catch (Exception e) {
			System.out.println("rtl " + e);
		}
	}
}
