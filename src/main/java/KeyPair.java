/**
 * Holds two actions for one binding.
 */
public class KeyPair extends Binding {
	public Action primary;
	public Action secondary;
	
	/**
	 * flag is passed through unchanged to Binding.
	 */
	public KeyPair(boolean flag, Action n1, Action n2) {
		super(flag);
		primary = n1;
		secondary = n2;
	}
	
}
