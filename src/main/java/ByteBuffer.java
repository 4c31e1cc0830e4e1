// Byte buffer backed by a ByteSource
public class ByteBuffer {
    public ByteSource source;
    public byte[] data;
    public int length;
    public boolean closed;

    public final int available() {
        return this.source.available();
    }

    public final void reset() {
        // Zero-fills the whole backing array, not only the first length bytes, then marks the
        // buffer empty.
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = 0;
        }
        this.length = 0;
    }
}
