import java.util.Hashtable;

// The settings as the preferences callers know them
public final class SettingsStore extends Settings {
    public SettingsStore(Hashtable values) {
        super(values);
    }
}
