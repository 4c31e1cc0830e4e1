import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * One HTTP exchange of the shop browser: its final URL, status and body stream.
 */
public class Connection {

    public InputStream stream;
    public int errorCode;
    public String errorMessage;
    private HttpConnection conn;
    private final int status;
    private final String redirect;

    Connection(HttpConnection conn, int status, String redirect) {
        this.conn = conn;
        this.status = status;
        this.redirect = redirect;
    }

    /** The final URL after redirects, or null. */
    public String getRedirect() {
        return redirect;
    }

    public void waitForResponse() throws Exception {
        if (status == HttpConnection.HTTP_OK) {
            stream = conn.openInputStream();
        } else {
            stream = null;
            errorCode = status;
            errorMessage = conn.getResponseMessage();
        }
    }

    public int getLength() {
        return (int) conn.getLength();
    }

    public String getContentType() {
        return conn.getType();
    }

    /** Nothing is cached, so the expiry has no effect. */
    public void setExpires(String expires) {
    }

    public void shutdown(boolean completed) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
        stream = null;
        conn = null;
    }
}
