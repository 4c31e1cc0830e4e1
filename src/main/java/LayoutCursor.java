/** Where the next form item goes: items are stacked down from (x, y), each width wide. */
public class LayoutCursor {
	public int x, y, width;

	void advance(int h) {
		y += h;
	}
}
