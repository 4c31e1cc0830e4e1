/** Where a ByteBuffer's bytes come from. */
public interface ByteSource {
	int available();
}
