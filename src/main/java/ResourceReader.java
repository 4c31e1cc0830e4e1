import java.io.DataInputStream;

/**
 * Reads a named binary resource field by field: big-endian shorts and ints, and strings as a
 * two-byte length and modified UTF-8. The stream stays open.
 */
public class ResourceReader {
	private DataInputStream in;

	public ResourceReader(String name) throws Exception {
		in = new DataInputStream(getClass().getResourceAsStream(name));
	}

	int readShort() throws Exception {
		return in.readShort();
	}

	int readInt() throws Exception {
		return in.readInt();
	}

	String readString() throws Exception {
		return in.readUTF();
	}
}
