import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// A server from the shops list, with a name and versioned URL.
// Maintains a global table of known URLs for this session.
public final class ServerEntry {
    public String name = null;
    public String versionedUrl = null;
    /**
     * Static and shared by every entry for the whole session. Entries are only ever added, never
     * removed.
     */
    private static Hashtable knownUrls = new Hashtable();

    /**
     * Callers must pass the versioned form, because only URLs with VER appended are stored.
     */
    public static final boolean isKnown(String url) {
        if (url == null) {
            return false;
        }
        return knownUrls.get(url) != null;
    }

    private ServerEntry(String name, String url, int version) {
        this.name = name;
        // The same URL under a different version counts as a separate known URL.
        this.versionedUrl = appendVersion(url, version);
        if (knownUrls.get(this.versionedUrl) == null) {
            knownUrls.put(this.versionedUrl, this.versionedUrl);
        }
    }

    // Appends VER=<version> to a URL, using & if a query string already exists
    public static final String appendVersion(String url, int version) {
        // An empty URL is returned unchanged, without a version parameter.
        if (url.length() == 0) {
            return url;
        }
        // For example, "shop.jar" with version 3 becomes "shop.jar?VER=3", and "list?x=1" becomes
        // "list?x=1&VER=3".
        char separator = url.indexOf('?') == -1 ? '?' : '&';
        return new StringBuffer().append(url).append(separator).append("VER=").append(version).toString();
    }

    // Parses server entries from a properties hashtable (server.N.name / server.N.shop)
    public static ServerEntry[] parseServers(Hashtable properties, int version) throws IOException {
        Vector entries = new Vector();
        // Only indices 1 to 19 are read, and they must be contiguous. The first gap ends the scan
        // even if later entries exist.
        for (int i = 1; i < 20; i++) {
            String prefix = new StringBuffer().append("server.").append(i).append(".").toString();
            Object name = properties.get(new StringBuffer().append(prefix).append("name").toString());
            Object shop = properties.get(new StringBuffer().append(prefix).append("shop").toString());
            if (name == null || shop == null) {
                break; // Stop at the first missing entry
            }
            entries.addElement(new ServerEntry(name.toString(), shop.toString(), version));
        }
        // Returns null rather than an empty array when no entry was found, so callers must check
        // for null.
        if (entries.size() == 0) {
            AppSettings.logError(5423);
            return null;
        }
        ServerEntry[] result = new ServerEntry[entries.size()];
        entries.copyInto(result);
        return result;
    }
}
