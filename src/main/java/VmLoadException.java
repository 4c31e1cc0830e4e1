/** VM code that could not be loaded or run. */
public class VmLoadException extends Exception {
	public VmLoadException(int code, String message, Exception cause) {
		super(message);
	}
}
