/*
 * Reads string values from a Hashtable as typed settings; a missing key yields the default, and
 * only exactly "true" is true.
 */
import java.util.Hashtable;

// A read-only table of settings and strings, typed on reading
public class Settings {
    public Hashtable values;

    public Settings(Hashtable values) {
        this.values = values;
    }

    public String getString(String key) {
        return (String) this.values.get(key);
    }

    public boolean getBoolean(String key, boolean def) {
        String v = getString(key);
        return v == null ? def : v.equals("true");
    }

    public int getInt(String key, int def) {
        String v = getString(key);
        // Non-numeric text throws NumberFormatException rather than returning def.
        return v == null ? def : Integer.parseInt(v);
    }
}
