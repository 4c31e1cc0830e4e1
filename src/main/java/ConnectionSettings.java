/**
 * How requests reach the network. No setting names a mode, so it is always 0, direct.
 */
public final class ConnectionSettings {
	private static ConnectionSettings instance = new ConnectionSettings();

	public static ConnectionSettings getInstance() {
		return instance;
	}

	public int getMode() {
		return 0;
	}
}
