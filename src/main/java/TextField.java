import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A single-line text input field */
public final class TextField extends FormItem {
	private Font font;
	private int verticalPadding; // Padding above the text
	public String text; // The text that is being edited
	private int horizontalPadding = 4; // Padding left of the text
	public int cursor; // Position of the cursor.
	private boolean cursorVisible = true; // True if the cursor is currently visible.
	private int blinkInterval = 500; // Blinking period
	private int repeatDelay = 1000; // How long a multi-tap character can still be replaced
	/**
	 * Blinking is driven only by paint(), so the cursor toggles no faster than the field is
	 * repainted.
	 */
	private long nextBlinkTime = System.currentTimeMillis() + blinkInterval; // Next time the cursor blink toggles

	private long pendingCharExpiry = System.currentTimeMillis(); // When the pending character gets committed
	private boolean charPending = false; // Whether the next key press replaces the previous character
	private char lastKey = '\0'; // The last character produced by the key map, or 0 if there was none
	private int lastKeyCode = 0; // Key code of the last key press
	private TextFieldStyle style = null;
	private boolean uppercase = false; // Whether typed letters are uppercased; only applies while the indicator is
	// visible
	private int indicatorWidth;

	private boolean hideIndicator = false; // Never show the case indicator
	private boolean indicatorVisible = true; // Whether the case indicator is shown and applied

	/**
	 * A null previousText becomes an empty string, and the cursor starts after the last character.
	 */
	public TextField(String previousText, String prompt, TextFieldStyle style, boolean hideIndicator, InputOwner owner) {
		this.style = style;
		text = previousText;
		this.hideIndicator = hideIndicator;
		if (text == null) {
			text = "";
		}
		font = Platform.getFont(style.fontId);
		verticalPadding = 2;
		cursor = text.length();
		setIndicatorVisible(!hideIndicator);
	}

	/**
	 * Reserves the width of "ABC" in the field's font so the text area leaves room for the case
	 * indicator.
	 */
	public final void setIndicatorVisible(boolean b) {
		indicatorVisible = b;
		if (indicatorVisible) {
			indicatorWidth = font.stringWidth("ABC");
		} else {
			indicatorWidth = 0;
		}
	}

	/**
	 * Besides drawing, this advances the cursor blink and commits an expired multi-tap character,
	 * so those timers depend on repaints.
	 */
	public final void paint(Graphics g) {
		ClipRect b = bounds;
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		//Blink cursor
		if (System.currentTimeMillis() >= nextBlinkTime) {
			nextBlinkTime = System.currentTimeMillis() + blinkInterval;
			cursorVisible = !cursorVisible;
		}

		//Commit the pending character once its time is up
		if (charPending && System.currentTimeMillis() >= pendingCharExpiry) {
			lastKey = '\0';
			charPending = false;
		}

		// Width of the text area, e.g. bounds 120 wide, indicator 24 and padding 4 leave 92
		// pixels.
		int textAreaWidth = b.width - indicatorWidth - horizontalPadding;

		//Draw background
		g.setClip(b.x, b.y, textAreaWidth, b.height);
		g.setColor(style.backgroundColor);

		// With the outline frame style, the cursor and the pending highlight are also drawn in the
		// background colour.
		if (style.frameStyle.equals("O")) {
			g.drawRect(b.x, b.y, textAreaWidth - 1, b.height - 1);
		} else {
			g.fillRect(b.x, b.y, textAreaWidth, b.height);
		}

		String leftText = text;
		String currentLetter = null;
		String rightText = null;
		int leftWidth = font.stringWidth(leftText);
		int letterWidth = 0;
		if (charPending) {
			//Highlight the character that may still be replaced
			if (cursor > 0) {
				// The pending character is the one just before the cursor, because insertChar and
				// replaceChar leave the cursor after it.
				leftText = text.substring(0, cursor - 1);
				currentLetter = text.substring(cursor - 1, cursor);
				rightText = text.substring(cursor);

				leftWidth = font.stringWidth(leftText);
				letterWidth = font.stringWidth(currentLetter);

				if (style.frameStyle.equals("O")) {
					g.setColor(style.backgroundColor);
				} else {
					g.setColor(style.cursorColor);
				}

				g.fillRect(b.x + horizontalPadding + leftWidth, b.y + verticalPadding, letterWidth, font
						.getHeight());
			}
		} else {
			//Draw the text cursor while it is in its visible blink phase
			if (cursorVisible) {
				// One pixel left of where the next character starts, so the bar sits between
				// characters.
				int cursorLoc = b.x + horizontalPadding + font.stringWidth(text.substring(0, cursor)) - 1;
				int top = b.y + verticalPadding;
				int bottom = top + font.getHeight();

				if (style.frameStyle.equals("O")) {
					g.setColor(style.backgroundColor);
				} else {
					g.setColor(style.cursorColor);
				}
				g.drawLine(cursorLoc, top, cursorLoc, bottom);
				g.drawLine(cursorLoc - 2, top, cursorLoc + 2, top);
				g.drawLine(cursorLoc - 2, bottom, cursorLoc + 2, bottom);
			}
		}

		g.setColor(style.textColor);

		//Draw all of the text except the pending character
		g.setFont(font);
		g.drawString(leftText, b.x + horizontalPadding, b.y + verticalPadding, Graphics.TOP | Graphics.LEFT);
		if (rightText != null) {
			g
			.drawString(rightText, b.x + horizontalPadding + leftWidth + letterWidth, b.y + verticalPadding,
					Graphics.TOP | Graphics.LEFT);
		}
		if (currentLetter != null) {
			//Draw pending letter
			g.setColor(style.highlightColor);
			g.drawString(currentLetter, b.x + horizontalPadding + leftWidth, b.y + verticalPadding,
					Graphics.TOP | Graphics.LEFT);
		}

		//Case indicator
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		if (!hideIndicator) {
			if (indicatorVisible) {
				String draw = "ABC";
				if (!uppercase) {
					draw = draw.toLowerCase();
				}

				int xPos = b.x + textAreaWidth + horizontalPadding;
				g.setColor(style.textColor);
				g.drawString(draw, xPos, b.y + verticalPadding, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Returns whether c fitted and was inserted. */
	private boolean insertChar(char c) {
		StringBuffer str = new StringBuffer();
		String draw = text + c;
		int newWidth = font.stringWidth(draw);
		//Only insert if the text still fits
		if (newWidth < bounds.width - 2 * horizontalPadding - indicatorWidth) {
			String left = text.substring(0, cursor);
			String right = cursor < text.length() ? text.substring(cursor) : "";
			text = str.append(left).append(c).append(right).toString();
			cursor++;
			return true;
		}
		return false;
	}

	/**
	 * Needs cursor >= 1. Swaps the character before the cursor and leaves the cursor where it is.
	 */
	private void replaceChar(char c) {
		StringBuffer str = new StringBuffer();
		String left = text.substring(0, cursor - 1);
		String right = cursor < text.length() ? text.substring(cursor) : "";
		text = str.append(left).append(c).append(right).toString();
	}

	private void deleteAtCursor() {
		deleteCharAt(cursor);
	}

	/**
	 * Out-of-range positions change no text, but they still commit any pending character and
	 * restart the blink.
	 */
	private void deleteCharAt(int position) {
		lastKey = '\0';
		charPending = false;
		if (position > -1 && position < text.length()) {
			String left = text.substring(0, position);
			String right = text.substring(position + 1, text.length());
			text = new StringBuffer().append(left).append(right).toString();
			// The cursor only moves back when the removed character was before it.
			if (position < cursor) {
				cursor--;
			}
		}
		resetCursorBlink();
	}

	public final void backspace() {
		// At cursor 0 this targets -1, which deleteCharAt ignores.
		deleteCharAt(cursor - 1);
	}

	public final void setBounds(LayoutCursor w) {
		bounds =
			new ClipRect(w.x, w.y, w.width, font
					.getHeight() + 4);
		w.advance(font.getHeight() + 4);
	}

	/**
	 * Case is forced only while the indicator is shown. Otherwise the key map's character is kept
	 * as is.
	 */
	private char applyCase(char c) {
		if (indicatorVisible) {
			if (uppercase) {
				return Character.toUpperCase(c);
			} else {
				return Character.toLowerCase(c);
			}
		} else {
			return c;
		}
	}

	public final boolean handleKey(int keyCode, int gameAction) {
		// When the platform ignores the keypad, positive key codes are consumed with no effect.
		if (Platform.ignoresKeypad() && keyCode > 0) {
			return true;
		}
		//A different key ends the multi-tap sequence of the previous one
		if (keyCode != lastKeyCode) {
			lastKey = '\0';
			charPending = false;
		}

		if (keyCode == Platform.caseKeyCode()) {
			// Returning false lets the caller handle the case key when no indicator is shown.
			if (!indicatorVisible) {
				return false;
			}
			lastKey = '\0';
			uppercase = !uppercase;
			return true;
		} else if (keyCode == Platform.backspaceKeyCode()) {
			backspace();
			return true;
		} else if (keyCode == Platform.deleteKeyCode()) {
			deleteAtCursor();
			return true;
		}

		// nextChar steps through the characters of a repeated key, starting from the last one. A
		// result of '\0' means the key produced none.
		char selection = Platform.keyMap().nextChar(lastKey, keyCode);
		lastKey = selection;
		lastKeyCode = keyCode;
		if (selection != '\0') {
			selection = applyCase(selection);
			// The next press of the same key within repeatDelay replaces this character instead of
			// adding one; a character that did not fit leaves nothing to replace.
			if (!charPending) {
				charPending = insertChar(selection);
			} else {
				replaceChar(selection);
			}
			pendingCharExpiry = System.currentTimeMillis() + repeatDelay;
			return true;
		} else {
			selection = Platform.keyMap().charForGameAction(gameAction, keyCode);
			if (selection != 0) {
				selection = applyCase(selection);
				if (!charPending) {
					insertChar(selection);
				} else {
					// Replaces a character still pending from the same key, then commits it at
					// once.
					replaceChar(selection);
				}
				charPending = false;
				return true;
			}
		}
		switch (gameAction) {
			// Moves left even while a character is pending, which also commits it.
			case Canvas.LEFT:
				lastKey = '\0';
				if (charPending) {
					charPending = false;
				}

				if (cursor > 0) {
					cursor--;
				}

				resetCursorBlink();
				return true;
			case Canvas.RIGHT:
				lastKey = '\0';
				// The cursor already sits after a pending character, so the first press only
				// commits it.
				if (charPending) {
					charPending = false;
				} else if (cursor < text.length()) {
					cursor++;
				}

				resetCursorBlink();
				return true;
			default:
				return false;
		}
	}

	private void resetCursorBlink() {
		nextBlinkTime = System.currentTimeMillis() + blinkInterval;
		cursorVisible = true;
	}

	/**
	 * When selected, the field sits just above selectedAbsY. Otherwise it is placed font height +
	 * 6 above the bottom.
	 */
	public final void layoutPlacement(int width, int x, int height, boolean foundSelected, int selectedAbsY) {
		int scrollbarWidth = ((ScrollbarStyle) BlockParser.getInstance().getElement("scrollbar")).width;
		ClipRect b;
		if (foundSelected) {
			b =
				new ClipRect(x + scrollbarWidth, selectedAbsY - 1, width - (2 * scrollbarWidth - horizontalPadding + 1),
						font.getHeight() + 4);
		} else {
			b =
				new ClipRect(x + scrollbarWidth, height - (font.getHeight() + 6), width
						- (2 * scrollbarWidth - horizontalPadding + 1), font.getHeight() + 4);
		}
		bounds = b;
	}
}
