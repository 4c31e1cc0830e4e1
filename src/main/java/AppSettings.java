/*
 * Holds the single application instance and the services built on it. The instance is the object
 * whose constructor ran last. It provides settings lookup, error and message logging to standard
 * output, record stores by name, and sessions cached by key.
 */
import java.util.Hashtable;

// The application's services: settings, strings, error log, record storage and sessions
public abstract class AppSettings extends LaunchContext {
    private static AppSettings instance;
    public Settings config;
    public Settings settings;
    public SettingsStore preferences;
    private final Hashtable sessions = new Hashtable();

    public AppSettings() {
        instance = this;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static void logError(int code) {
        logError(code, null);
    }

    public static void logError(int code, Object detail) {
        // Written as E and the code, then the detail after a space if there is one, e.g. E1
        // followed by the exception text.
        System.out.println("E" + code + (detail == null ? "" : " " + detail));
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    public static String getString(String key) {
        // Precondition: an instance exists and its config has been set.
        return getInstance().config.getString(key);
    }

    // Only the "@rms/NAME" form is used: a record store of that name
    public Storage openStorage(String name) {
        // Uses what follows the first slash, so @rms/prefs opens the store named prefs; a name
        // with no slash is used whole.
        return new Storage(name.substring(name.indexOf('/') + 1));
    }

    public Session getSession(String key) {
        // Each key gets one Session, made on the first request and reused afterwards.
        Session s = (Session) this.sessions.get(key);
        if (s == null) {
            s = new Session(this.sessions, key);
            this.sessions.put(key, s);
        }
        return s;
    }
}
