/*
 * Opens HTTP connections for the page loader and follows redirects by hand before wrapping the
 * final response in a Connection. A POST body is sent only on the first request, and every
 * redirected request is a GET. A caller may pass a Vector that collects each returned Connection
 * so that closeAll can shut them all down. Network failures become a LoadException with a negative
 * code: -1 when interrupted, -3 for other I/O errors and -2 for too many redirects.
 */
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens the shop browser's HTTP connections: GET, POST of a form body, and
 * the redirects, which MIDP's HttpConnection does not follow itself.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    /**
     * Builds the shared instance on first use; synchronized so that two threads cannot each create
     * one.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * @param postBody
     *            the POST body when requestFlags is 1
     */
    public Connection openConnection(String url, String sessionKey, String baseUrl, String postBody, String secure,
            int requestFlags, int headFlags, Vector conns) throws Exception {
        String redirect = null;
        boolean post = requestFlags == 1;
        // Each pass sends one request, so at most four redirects are followed; a fifth redirect
        // answer leaves the loop and ends in the -2 error.
        for (int hops = 0; hops < 5; hops++) {
            HttpConnection c = null;
            int status;
            try {
                c = (HttpConnection) Connector.open(url);
                if (post) {
                    // Content-Length counts the UTF-8 bytes, not the characters, so it matches
                    // what is written; postBody must not be null when requestFlags is 1.
                    byte[] body = postBody.getBytes("UTF-8");
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.setRequestProperty("Content-Length", String.valueOf(body.length));
                    OutputStream out = c.openOutputStream();
                    out.write(body);
                    out.close();
                }
                // Reading the status sends the request, so its I/O errors are caught along with
                // those from the setup.
                status = c.getResponseCode();
            } catch (InterruptedIOException e) {
                close(c);
                throw new LoadException(-1, e.getMessage());
            } catch (IOException e) {
                close(c);
                throw new LoadException(-3, e.toString());
            }
            // A redirect status without a Location header is not followed and is returned like any
            // other status.
            String location = c.getHeaderField("Location");
            if ((status == HttpConnection.HTTP_MOVED_PERM || status == HttpConnection.HTTP_MOVED_TEMP
                    || status == HttpConnection.HTTP_SEE_OTHER || status == HttpConnection.HTTP_TEMP_REDIRECT)
                    && location != null) {
                close(c);
                // Location may be relative, so it is resolved against the URL just requested;
                // redirect keeps the latest target for Connection.getRedirect.
                url = BasePage.resolve(url, location);
                redirect = url;
                post = false;
                continue;
            }
            Connection result = new Connection(c, status, redirect);
            // Only the connection handed back is added; the ones closed for redirects never enter
            // the Vector.
            if (conns != null) {
                conns.addElement(result);
            }
            return result;
        }
        throw new LoadException(-2, "Too many redirects: " + url);
    }

    private static void close(HttpConnection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeAll(Vector v) {
        if (v == null) {
            return;
        }
        for (int i = v.size() - 1; i >= 0; i--) {
            ((Connection) v.elementAt(i)).shutdown(true);
        }
    }

    /** The page is read from the stream passed to MarkupParser.parse, so there is no reader. */
    public static Reader openReader(String url) {
        return null;
    }
}
