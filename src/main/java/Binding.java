/** A key binding with a flag. */
public class Binding {
	public boolean flag;

	Binding(boolean flag) {
		this.flag = flag;
	}
}
