import java.util.Hashtable;

// A session kept by AppSettings under its key until it is closed
public final class Session {
    private final Hashtable owner;
    private final String key;

    Session(Hashtable owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    public void close() {
        this.owner.remove(this.key);
    }
}
