import java.io.InputStream;
import java.util.Hashtable;

// Singleton loader for the skin config file, caching typed values by key
public final class SkinConfig {
    private static SkinConfig instance;
    public Hashtable config;

    /**
     * Loads once, without synchronization. Any failure with the primary resource, including a
     * missing stream, falls back to the second name. If that fails too, the table is empty and
     * every later getItem throws.
     */
    public static SkinConfig getInstance() {
        if (instance == null) {
            instance = new SkinConfig();
            try {
                InputStream in = instance.getClass().getResourceAsStream(
                    AppSettings.getInstance().config.getString("skin.config.name"));
                instance.config = ErrorFormatter.readHashtable(in);
                in.close();
            } catch (Exception e) {
                try {
                    InputStream in2 = instance.getClass().getResourceAsStream(
                        AppSettings.getInstance().config.getString("skin.config.name.2"));
                    instance.config = ErrorFormatter.readHashtable(in2);
                    in2.close();
                } catch (Exception e2) {
                    AppSettings.logError(4057, e2);
                    instance.config = new Hashtable();
                }
            }
        }
        return instance;
    }

    // Returns the first key if it exists in config, otherwise the fallback key
    public final SkinValue getItemOrDefault(String primary, String fallback) {
        // The fallback key is not checked, so getItem throws when neither key exists.
        String key = this.config.get(primary) != null ? primary : fallback;
        return getItem(key);
    }

    public final boolean hasItem(String key) {
        return this.config.get(key) != null;
    }

    // Retrieves a skin value by key, parsing and caching string values lazily
    public final SkinValue getItem(String key) {
        Object value = this.config.get(key);
        // A missing key is logged and then raised as IllegalArgumentException, so callers must
        // check with hasItem first.
        if (value == null) {
            AppSettings.logError(4056, key);
            throw new IllegalArgumentException("4056 " + key);
        }
        if (!(value instanceof String)) {
            return (SkinValue) value;
        }
        // Follow @key references (aliased lookups)
        String raw = ((String) value).trim();
        if (raw.startsWith("@")) {
            // References may chain through several keys but must not form a cycle, or this
            // recursion never ends.
            return getItem(raw.substring(1, raw.length()));
        }
        // Parse the string into a typed SkinValue and cache the result
        SkinValue parsed = SkinValue.parse(raw);
        // The parsed value replaces the string under the resolved key. An alias key keeps its
        // reference text and is resolved again on each lookup.
        this.config.put(key, parsed);
        return parsed;
    }

    private SkinConfig() {
    }
}
