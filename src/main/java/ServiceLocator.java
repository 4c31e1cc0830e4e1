import java.util.Hashtable;

// Static registry of service entries, looked up by key
public final class ServiceLocator {
    private static Hashtable services;

    /**
     * Only key is used, and scope, domain and region are ignored. While services is null, every
     * lookup returns null.
     */
    public static synchronized PageContext lookup(String key, String scope, String domain, String region) {
        ServiceEntry entry = services != null ? (ServiceEntry) services.get(key) : null;
        if (entry != null) {
            return entry.getContext();
        }
        return null;
    }
}
