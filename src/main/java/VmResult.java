/**
 * A block of VM bytes. As a key it decodes code blocks: each byte is XORed with the key byte at
 * the same position modulo the key length; an empty key leaves the bytes as they are. This is
 * this project's own minimal format, not a recovered one.
 */
public final class VmResult {
	public byte[] data;

	public VmResult(byte[] data, boolean ok) {
		this.data = data;
	}

	public byte[] decode(byte[] in) {
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = data.length == 0 ? in[i] : (byte) (in[i] ^ data[i % data.length]);
		}
		return out;
	}
}
