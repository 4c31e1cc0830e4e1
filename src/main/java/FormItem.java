/** An item of a form; its bounds are set when it is laid out. */
public abstract class FormItem {
	public ClipRect bounds;
}
