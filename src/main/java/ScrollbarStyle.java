/** The skin of a scrollbar. */
public final class ScrollbarStyle extends SkinValue {
	public int width;
}
