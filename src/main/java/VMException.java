// Exception with numeric code and optional detail message
public final class VMException extends Exception {
    public int code;
    private String detail = null;

    public VMException(int code) {
        this(code, null);
    }

    public VMException(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    /**
     * Formats "VMException <code>", plus a space and detail when detail is set; code 12 with
     * detail "io" gives "VMException 12 io".
     */
    public final String toString() {
        String msg = "VMException " + this.code;
        if (this.detail != null) {
            msg = new StringBuffer().append(msg).append(' ').append(this.detail).toString();
        }
        return msg;
    }
}
