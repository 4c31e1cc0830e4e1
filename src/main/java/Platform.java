import javax.microedition.lcdui.Font;

/** The key map and fonts under the names TextField uses for them. */
public final class Platform {
	private static final Platform instance = new Platform();

	/** fontId is a MIDP font specifier: 0 static text, 1 input text. */
	static Font getFont(int fontId) {
		return Font.getFont(fontId);
	}

	static boolean ignoresKeypad() {
		return KeyMap.hasNativeTextInput();
	}

	static int caseKeyCode() {
		return KeyMap.getPencilKey();
	}

	static int backspaceKeyCode() {
		return KeyMap.getBackspaceKey();
	}

	static int deleteKeyCode() {
		return KeyMap.getDeleteKey();
	}

	static Platform keyMap() {
		return instance;
	}

	char nextChar(char last, int keyCode) {
		return KeyMap.getInstance().getMultiTapChar(last, keyCode);
	}

	char charForGameAction(int gameAction, int keyCode) {
		return KeyMap.getInstance().getSpecialChar(gameAction, keyCode);
	}
}
