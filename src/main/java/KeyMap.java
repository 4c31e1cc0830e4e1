/**
 * The device's key codes for text entry and media keys, and the ITU-T keypad multi-tap table.
 */
public final class KeyMap {
	private static final KeyMap instance = new KeyMap();

	/** The letters of the keys 0 to 9, in multi-tap order, each ending with its digit. */
	private static final String[] TAP_CHARS = { " 0", ".,?!'\"-()@/:_1", "abc2", "def3", "ghi4", "jkl5", "mno6",
			"pqrs7", "tuv8", "wxyz9" };

	private static int pencilKey = '#';
	private static int deleteKey = '*';

	/** Previous track, play/pause, next track, stop and two spare codes; 0 means unbound. */
	static int[] mediaKeys = new int[6];

	public static KeyMap getInstance() {
		return instance;
	}

	/** MicroEmulator's default device has an ITU-T keypad. */
	public boolean isFullKeyboard() {
		return false;
	}

	public static boolean hasNativeTextInput() {
		return false;
	}

	/** The key that changes the input mode or case. */
	public static int getPencilKey() {
		return pencilKey;
	}

	/** The clear key of common handsets. */
	public static int getBackspaceKey() {
		return -8;
	}

	public static int getDeleteKey() {
		return deleteKey;
	}

	public static void setSpecialKeys(int pencil, int delete) {
		pencilKey = pencil;
		deleteKey = delete;
	}

	public boolean supportsMediaKeys() {
		return false;
	}

	public static void setMediaKeys(int previous, int playPause, int next, int stop, int a, int b) {
		mediaKeys = new int[] { previous, playPause, next, stop, a, b };
	}

	/**
	 * The character after last on the key, or the key's first one when last is not on it; 0 when
	 * the key has no characters.
	 */
	public char getMultiTapChar(char last, int key) {
		if (key < '0' || key > '9') {
			return 0;
		}
		String chars = TAP_CHARS[key - '0'];
		return chars.charAt((chars.indexOf(Character.toLowerCase(last)) + 1) % chars.length());
	}

	/** A key outside the keypad that gives a printable character types it; 0 means a cursor move. */
	public char getSpecialChar(int gameAction, int key) {
		return key >= 32 ? (char) key : 0;
	}
}
