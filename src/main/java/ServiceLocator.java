import java.util.Hashtable;

// Static registry of service entries, looked up by key
public final class ServiceLocator {
    private static Hashtable services;

    /** Adds or replaces the entry under key. */
    public static synchronized void register(String key, ServiceEntry entry) {
        if (services == null) {
            services = new Hashtable();
        }
        services.put(key, entry);
    }

    /**
     * Only key is used, and scope, domain and region are ignored. A key with no registered entry
     * gives null.
     */
    public static synchronized PageContext lookup(String key, String scope, String domain, String region) {
        ServiceEntry entry = services != null ? (ServiceEntry) services.get(key) : null;
        if (entry != null) {
            return entry.getContext();
        }
        return null;
    }
}
