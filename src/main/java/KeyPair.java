/**
 * Binding that holds a primary and a secondary Action and passes flag on to Binding.
 */
public class KeyPair extends Binding {
	public Action primary;
	public Action secondary;
	
	public KeyPair(boolean flag, Action primary, Action secondary) {
		super(flag);
		this.primary = primary;
		this.secondary = secondary;
	}
	
}
