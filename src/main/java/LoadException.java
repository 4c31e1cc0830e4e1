/**
 * A failed page load: -1 timeout, -2/-3 I/O, above 0 the HTTP status.
 */
public class LoadException extends Exception {

    public int code;

    public LoadException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
