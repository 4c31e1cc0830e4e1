/** VM code that could not be loaded or run, with a numeric code. */
public class VmLoadException extends Exception {
	public int code;
	public Exception cause;

	public VmLoadException(int code, String message, Exception cause) {
		super(message);
		this.code = code;
		this.cause = cause;
	}
}
