/*
 * Implements an editable text item for keypad devices, either one row scrolled sideways or wrapped
 * rows with a vertical ItemScroller. The text lives in one string while the caret is a row
 * (caretLine) and column (caretPos); relayout wraps the text into lines, with lineOffsets giving
 * each row's start, and getCaretIndex/setCaretIndex convert between the two forms. handleKey turns
 * presses into multi-tap letters, digits, special characters, deletions or caret moves; a
 * multi-tap letter stays replaceable until timer message 1 commits it, while message 0 blinks the
 * cursor. Edits are followed by relayout, scrollToCaret, updateDeleteState and usually
 * refreshCursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInputField extends ItemBase implements TimerListener,
		FocusableItem {

	/**
	 * Chooses between wrapped rows with a scroll bar, where activate inserts a line break, and a
	 * single row scrolled by scrollX, where activate submits.
	 */
	private final boolean multiline;

	/**
	 * Set by the "*N" input format; fixes numeric mode and makes the pencil key do nothing.
	 */
	private final boolean numericOnly;

	private Font font;

	private String text;

	/**
	 * Text after constructor truncation to maxChars; restoreDefault puts it back.
	 */
	private String defaultText;

	/**
	 * -1 means unset; layout then uses a width of five 'm' characters.
	 */
	private int columns;

	/**
	 * -1 means unset; a multi-line field then shows 3 rows.
	 */
	private int maxRows;

	/**
	 * -1 means no length limit.
	 */
	private int maxChars;

	/**
	 * Wrapped rows from the last relayout, read only in multi-line mode, where relayout keeps at
	 * least one row.
	 */
	private String[] lines = new String[0];

	/**
	 * Index in text where each row of lines starts, parallel to lines; empty until the first
	 * relayout.
	 */
	private int[] lineOffsets = new int[0];

	/**
	 * Caret column within row caretLine; in single-line mode it is the index into text.
	 */
	private int caretPos;

	private int caretLine;

	private int visibleRows;

	private final boolean masked;

	private int textColor;

	private int composingColor;

	private int cursorColor;

	private boolean cursorVisible;

	/**
	 * 0 "Abc", 1 "abc", 2 "ABC", 3 digits, cycled in that order by the pencil key; -1 when a full
	 * keyboard or native text input is present, which leaves case unchanged and stops cycling.
	 */
	private int inputMode;

	/**
	 * Previous multi-tap character, passed to getMultiTapChar so repeated presses of one key step
	 * through its letters; 0 starts a fresh cycle.
	 */
	private char lastKeyChar;

	/**
	 * A press of a different key commits any pending multi-tap character.
	 */
	private int lastKeyCode;

	/**
	 * True while the character before the caret is still a multi-tap candidate that another press
	 * of the same key replaces.
	 */
	private boolean multiTapActive;

	/**
	 * Last value of hasCharBeforeCaret sent to the page, so onItemEvent fires only on changes.
	 */
	private boolean deleteEnabled;

	/**
	 * Horizontal pixel shift of single-line text, kept by scrollToCaret so the caret stays inside
	 * the text area.
	 */
	private int scrollX;

	/**
	 * Offset of the text area inside the item, set to the left and top padding by layout.
	 */
	private int textX;

	private int textY;

	private int textWidth;

	private int textHeight;

	private int lineHeight;

	private ItemScroller scrollBar;

	/**
	 * Limits relayout to one nested pass when the scroll bar's visibility toggles.
	 */
	private boolean layoutInProgress;

	public TextInputField(BasePage page, LayoutNode parent, ItemStyle style, boolean focusable,
						  ItemLayout keyLayout, ItemLayout2 valueLayout, String label, String text, boolean indentContent,
						  char accessKey, boolean masked, int columns, int maxChars, int maxRows, boolean multiline) {
		super(page, parent, style, focusable, keyLayout, valueLayout, label, text, indentContent, accessKey, false);
		this.masked = masked;
		// Any negative columns or maxRows collapses to -1, the unset value.
		this.columns = Math.max(columns, -1);
		this.maxRows = Math.max(maxRows, -1);
		this.multiline = multiline;
		this.text = text == null ? "" : text;
		// Truncates text before it becomes defaultText, so the default never exceeds maxChars.
		setMaxChars(maxChars);
		this.defaultText = this.text;
		this.caretPos = 0;
		this.caretLine = 0;
		this.deleteEnabled = false;
		if (multiline) {
			scrollBar = new ItemScroller(this);
		}
		if ("*N".equals(style.getInputFormat())) {
			numericOnly = true;
			inputMode = 3;
		} else {
			numericOnly = false;
			inputMode = 0;
		}
		// Overrides numeric mode too; with -1 there is no fast digit entry, no case change and no
		// mode cycling.
		if (KeyMap.getInstance().isFullKeyboard() || KeyMap.hasNativeTextInput()) {
			inputMode = -1;
		}
		init();
	}

	public final void activate() {
		if (!ItemBase.isInputEnabled()) {
			return;
		}
		if (multiline) {
			// At the maximum length the line break is ignored, as a typed character is.
			if (maxChars != -1 && text.length() >= maxChars) {
				return;
			}
			int index = getCaretIndex();
			text = new StringBuffer().append(text.substring(0, index)).append("\n").append(text.substring(index)).toString();
			relayout();
			// relayout restored the caret to its old index, just before the new break; these lines
			// move it to column 0 of the following row.
			caretPos = 0;
			caretLine++;
			scrollToCaret();
			updateDeleteState();
			refreshCursor();
		} else {
			submit();
		}
	}

	public final String[] getValidatedText(boolean fromUser)
			throws EmptyInputException {
		// Throws only for user-triggered checks of an empty mandatory field; otherwise returns a
		// one-element array holding the current text.
		if (fromUser && text.length() == 0 && style.isMandatory()) {
			throw new EmptyInputException(this);
		}
		return new String[] { text };
	}

	public final void setText(String str) {
		replaceText(str);
	}

	public final boolean restoreDefault() {
		replaceText(defaultText);
		return false;
	}

	private void replaceText(String newText) {
		if (newText == null) {
			// Null becomes the empty string, and the caret returns to the start without a repaint.
			newText = "";
		}
		text = newText;
		resetCursor(false);
	}

	private void resetCursor(boolean refresh) {
		if (multiline) {
			// The scroll position is reset before rewrapping so the new rows are laid out from the
			// top.
			scrollBar.scrollTo(0);
			relayout();
		}
		scrollX = 0;
		caretPos = 0;
		caretLine = 0;
		updateDeleteState();
		if (refresh) {
			refreshCursor();
		}
	}

	/**
	 * Returns true when text was cut; for example maxChars 5 turns "abcdefg" into "abcde".
	 */
	private boolean setMaxChars(int newMaxChars) {
		maxChars = Math.max(newMaxChars, -1);
		if (maxChars != -1 && text.length() > maxChars) {
			text = text.substring(0, maxChars);
			return true;
		}
		return false;
	}

	public final void setFocused(boolean focused) {
		super.setFocused(focused);
		if (focused) {
			// Gaining focus scrolls the page so the caret row is visible; the result is not needed
			// here.
			isLineVisible();
		}
	}

	public final void layout(int x, int y, int width, int height, int[] params) {
		super.layout(x, y, width, height, params);
		// Integer.MIN_VALUE marks an unset minimum left by the base layout and is replaced by 0.
		if (super.minWidth == Integer.MIN_VALUE) {
			super.minWidth = 0;
		}
		if (super.minHeight == Integer.MIN_VALUE) {
			super.minHeight = 0;
		}
		font = style.getFont();
		lineHeight = font.getHeight();
		textColor = style.getColor();
		composingColor = LayoutNode.highlightColor(textColor);
		cursorColor = textColor;
		// -1 means no preferred width; with sizeByColumns the style's width is never consulted.
		textWidth = -1;
		textHeight = lineHeight;
		if (!super.sizeByColumns) {
			textWidth = style.getPreferredWidth(width);
		}
		if (textWidth == -1) {
			// Calculate item width from number of columns
			int chWidth = font.charWidth('m');
			if (columns == -1) {
				textWidth = 5 * chWidth;
			} else {
				textWidth = columns * chWidth;
			}
		}
		if (multiline) {
			// Height is visibleRows rows, e.g. 3 × 12 px = 36 px when maxRows is unset.
			visibleRows = maxRows == -1 ? 3 : maxRows;
			textHeight = visibleRows * lineHeight;
			scrollBar.measure(style, width);
		}
		int lpad = getPaddingLeft();
		int tpad = getPaddingTop();
		int rpad = getPaddingRight();
		int bpad = getPaddingBottom();
		textX = lpad;
		textY = tpad;
		// The text width never exceeds the available width minus horizontal padding.
		textWidth = Math.min(textWidth, width - lpad - rpad);
		this.width = lpad + textWidth + rpad;
		super.height = tpad + textHeight + bpad;
		if (multiline) {
			// Wrapping needs the final textWidth and textHeight, so it runs last.
			relayout();
		}
	}

	private void relayout() {
		// The caret is saved as a text index because the rows it refers to are rebuilt below.
		int caret = getCaretIndex();
		// Break lines
		Vector lines = new Vector();
		Vector lineOffsets = new Vector();
		int[] wordIndex = new int[3];
		int offset = 0;
		// Rows are wrapped to the width left after the scroll bar's measured width.
		int visibleWidth = textWidth - scrollBar.measure();
		String[] rawLines;
		// Only the first row returned for the remaining text is kept per pass; the loop stops when
		// wordIndex[0] is -1 or when wordIndex[1] advances offset to the end of text.
		while ((rawLines = TextWrapper.wrap(text.substring(offset), font,
				visibleWidth, 1, null, wordIndex)).length > 0) {
			lines.addElement(rawLines[0]);
			lineOffsets.addElement(new Integer(offset));
			if (wordIndex[0] == -1) {
				break;
			}
			offset += wordIndex[1];
			if (offset == text.length()) {
				break;
			}
		}
		int lineCount = lines.size();
		// Keeps at least one line, and an empty last line after a final newline, so the caret can always index its line.
		if (lineCount == 0 || text.endsWith("\n")) {
			lines.addElement("");
			lineOffsets.addElement(new Integer(offset));
			lineCount++;
		}
		// Check if scroll bar must be shown
		boolean relayout = false;
		// Toggling the scroll bar changes the wrap width, so the text is wrapped again; e.g. 4
		// rows with 3 visible turn the bar on and narrow every row.
		if (lineCount > visibleRows) {
			if (!scrollBar.active) {
				scrollBar.active = true;
				relayout = true;
			}
		} else {
			if (scrollBar.active) {
				scrollBar.active = false;
				relayout = true;
			}
		}
		// Wrap text again for the changed scroll bar
		// or update the scroll pane
		if (relayout) {
			// In the nested pass a second toggle does not recurse again.
			if (!layoutInProgress) {
				layoutInProgress = true;
				relayout();
				layoutInProgress = false;
			}
		} else {
			// Content height is lineCount × lineHeight, which bounds how far the scroller can
			// move.
			scrollBar.viewportHeight = textHeight;
			scrollBar.layout(
					x,
					super.y + getPaddingTop(),
					this.width - getPaddingRight(),
					textHeight, lineCount * lineHeight);
			// Store lines in array
			this.lines = new String[lineCount];
			this.lineOffsets = new int[lineCount];
			for (int i = 0; i < this.lines.length; i++) {
				this.lines[i] = (String) lines.elementAt(i);
				this.lineOffsets[i] = ((Integer) lineOffsets.elementAt(i)).intValue();
			}
			// Maps the saved index onto the new rows, which also rescrolls and updates the delete
			// state.
			setCaretIndex(caret);
		}
	}

	public final void setLeft(int x) {
		if (scrollBar != null) {
			// The scroll bar holds absolute coordinates, so it is shifted by the move delta before
			// the base class updates the position.
			scrollBar.setX(scrollBar.getX() + x - this.x);
		}
		super.setLeft(x);
	}

	public final void setTop(int y) {
		if (scrollBar != null) {
			scrollBar.setY(scrollBar.getY() + y - this.y);
		}
		super.setTop(y);
	}

	public final boolean startCursorBlink() {
		boolean visible = super.startCursorBlink();
		InputModeIndicator indicator = page.inputIndicator;
		// On focus the mode indicator shows the current mode and timer 0 blinks the cursor every
		// 500 ms; on blur both stop. Clearing lastKeyChar makes the first press start a fresh
		// multi-tap cycle.
		if (hasFocus) {
			lastKeyChar = 0;
			if (indicator != null) {
				indicator.setMode(inputMode);
				indicator.setVisible(true);
			}
			cursorVisible = true;
			page.startTimer(500L, this, 0, false);
		} else {
			page.stopTimer(this, 0);
			if (indicator != null) {
				indicator.setVisible(false);
			}
		}
		return visible;
	}

	public final int handleMessage(int id) {
		// Message 0 is the blink tick; message 1 is the multi-tap timeout, which commits the
		// pending letter, turns "Abc" into "abc" and returns -1; other ids go to the base class.
		if (id == 0) {
			cursorVisible = !cursorVisible;
			refreshCursor();
		} else if (id == 1) {
			if (multiTapActive) {
				lastKeyChar = 0;
				multiTapActive = false;
				promoteInputMode();
				refreshCursor();
			}
			return -1;
		} else {
			return super.handleMessage(id);
		}
		return 0;
	}

	public final void paint(Graphics g, ClipRect clipRect) {
		super.paint(g, clipRect);
		if (scrollBar != null) {
			scrollBar.paint(g, style);
		}
		int drawX = x + textX;
		int drawY = super.y + textY;
		ClipRect clip;
		// Text is clipped to the text area, then shifted left by scrollX and up by the scroller
		// offset.
		clip = clipRect.intersect(drawX, drawY, textWidth, textHeight);
		clip.apply(g);
		int clipX = drawX;
		drawX -= scrollX;
		if (scrollBar != null) {
			drawY -= scrollBar.offset;
		}
		int lineCount = multiline ? lines.length : 1;
		for (int i = 0; i < lineCount; i++) {
			String currentLine = multiline ? lines[i] : text;
			String line1 = currentLine, line2 = null, line3 = null;
			// Masked text is drawn as one '*' per character.
			if (masked) {
				char[] maskedChars = new char[line1.length()];
				for (int j = 0; j < maskedChars.length; j++) {
					maskedChars[j] = '*';
				}
				line1 = new String(maskedChars);
			}
			int width1 = font.stringWidth(line1),
					width2 = 0;
			if (hasFocus && caretLine == i) { // Paint line with cursor
				// Highlight mode splits the caret row into the part before the pending letter, the
				// letter and the rest; e.g. "hello" with caretPos 3 gives "he", "l", "lo". The
				// pending letter stays unmasked and is drawn in composingColor over a cursorColor
				// box.
				if (multiTapActive) { // Highlight mode
					if (caretPos > 0) {
						line1 = currentLine.substring(0, caretPos - 1);
						line2 = currentLine.substring(caretPos - 1, caretPos);
						line3 = currentLine.substring(caretPos);
						if (masked) {
							char[] charArray = new char[line1.length()];
							for (int j = 0; j < charArray.length; j++) {
								charArray[j] = '*';
							}
							line1 = new String(charArray);
							if (line3 != null) {
								char[] charArray2 = new char[line3.length()];
								for (int k = 0; k < charArray2.length; k++) {
									charArray2[k] = '*';
								}
								line3 = new String(charArray2);
							}
						}
						width1 = font.stringWidth(line1);
						width2 = font.stringWidth(line2);
						g.setColor(cursorColor);
						g.fillRect(
								drawX + width1, drawY,
								width2, lineHeight);
					}
				} else if (cursorVisible) { // Show cursor
					// Draw vertical bar
					ClipRect cursorClip;
					// The cursor clip is widened by the item margins so the 2 px serifs at the
					// caret are not cut off at the text edges.
					cursorClip = clipRect.intersect(
							clipX - marginLeft, drawY - marginTop,
							textWidth + marginLeft + marginRight, textHeight + marginTop + marginBottom);
					cursorClip.apply(g);
					int startX;
					startX = drawX
							+ font.stringWidth(
							line1.substring(
									0, caretPos));
					// Between two characters the bar moves 1 px left into the gap; at either end
					// it stays on the measured edge.
					if (caretPos > 0
							&& caretPos < currentLine.length()) {
						startX--;
					}
					int startY = drawY;
					int endY = startY + lineHeight - 1;
					g.setColor(cursorColor);
					g.drawLine(startX, startY, startX, endY);
					// Draw top and bottom line
					g.drawLine(startX - 2, startY, startX + 2, startY);
					g.drawLine(startX - 2, endY, startX + 2, endY);
					// Restores the text-area clip for the row's drawString calls.
					clip.apply(g);
				}
			}
			g.setColor(textColor);
			g.setFont(font);
			g.drawString(line1, drawX, drawY,
					Graphics.TOP | Graphics.LEFT);
			if (line3 != null) {
				g.drawString(line3, drawX + width1 + width2, drawY,
						Graphics.TOP | Graphics.LEFT);
			}
			if (line2 != null) {
				g.setColor(composingColor);
				g.drawString(line2, drawX + width1, drawY,
						Graphics.TOP | Graphics.LEFT);
			}
			drawY += lineHeight;
		}
		// Puts back the caller's clip.
		clipRect.apply(g);
	}

	private String getDisplayLine(int line) {
		// Returns the row as drawn, used by scrollToCaret to measure the caret: masked text is all
		// '*' except that during focused multi-tap the character at caretPos shows through.
		String newLine = multiline ? lines[line] : text;
		if (masked) {
			char[] charArray = new char[newLine.length()];
			for (int i = 0; i < charArray.length; i++) {
				charArray[i] = '*';
			}
			if (hasFocus && multiTapActive) { // Highlight mode
				if (caretPos < charArray.length) {
					charArray[caretPos] = newLine.charAt(caretPos);
				}
			}
			return new String(charArray);
		}
		return newLine;
	}

	public final boolean hasCharBeforeCaret() {
		// False for empty text or a caret at row 0, column 0; a caret at column 0 of a later row
		// counts as having a character before it.
		if (text.length() > 0
				&& (caretPos > 0 || caretLine > 0)) {
			return true;
		}
		return false;
	}

	private boolean deleteForward() {
		return deleteChar(false);
	}

	public final boolean backspace() {
		if (!hasCharBeforeCaret()) {
			return false;
		}
		return deleteChar(true);
	}

	private boolean deleteChar(boolean backward) {
		// End pending multi-tap input
		if (multiTapActive) {
			page.stopTimer(this, 1);
			multiTapActive = false;
		}
		String newText;
		if (multiline) {
			if (backward) {
				if (caretPos > 0) {
					int index = getCaretIndex();
					newText = new StringBuffer().append(text.substring(0, index - 1)).append(text.substring(index)).toString();
				} else { // Move remaining text to previous row
					// At column 0 the gap between the end of the previous row's text and this
					// row's start is removed, joining the rows; e.g. rows "ab" at 0 and "cd" at 3
					// in "ab\ncd" leave "abcd".
					newText = new StringBuffer().append(text.substring(0, lineOffsets[caretLine - 1] + lines[caretLine - 1].length())).append(text.substring(lineOffsets[caretLine])).toString();
				}
			} else {
				int index = getCaretIndex();
				if (index < text.length()) {
					newText = new StringBuffer().append(text.substring(0, index)).append(text.substring(index + 1)).toString();
				} else {
					// At the end of the text nothing is removed, but the key still counts as
					// handled.
					newText = text;
				}
			}
		} else {
			if (backward) {
				newText = text.substring(0, caretPos - 1);
				if (caretPos < text.length()) {
					newText = new StringBuffer().append(newText).append(text.substring(caretPos)).toString();
				}
			} else {
				newText = text.substring(0, caretPos);
				// When the caret is on the last character only the prefix remains, which drops
				// that character.
				if (caretPos + 1 < text.length()) {
					newText = new StringBuffer().append(newText).append(text.substring(caretPos + 1)).toString();
				}
			}
		}
		text = newText;
		if (backward) {
			caretPos--;
			// The caret moves to the end of the previous row using the rows from before relayout;
			// that old offset plus row length is the join point in the new text, which relayout
			// then maps onto the new rows.
			if (caretPos < 0) { // Beginning of row reached
				caretLine--;
				caretPos = lines[caretLine].length();
			}
		}
		if (multiline) {
			relayout();
		}
		scrollToCaret();
		refreshCursor();
		updateDeleteState();
		return true;
	}

	public final boolean handleKey(int keyCode, int gameAction, boolean repeat) {
		// A press of a different key first commits any pending multi-tap letter; that alone is
		// enough to repaint.
		boolean repaint = flushMultiTapOnKeyChange(keyCode);
		boolean checkCharHdlr;
		if (keyCode == KeyMap.getPencilKey()) { // Pencil
			checkCharHdlr = cycleInputMode();
		} else if (keyCode == KeyMap.getBackspaceKey()) { // Softkey: Delete last letter
			// When nothing is deleted the key is reported unhandled.
			if (backspace()) {
				return true;
			}
			checkCharHdlr = false;
		} else if (keyCode == KeyMap.getDeleteKey()) { // Delete character at caret
			if (deleteForward()) {
				return true;
			}
			checkCharHdlr = false;
		} else {
			KeyMap keys = KeyMap.getInstance();
			char newChar;
			// In numeric mode digit keys insert their digit directly, without multi-tap.
			if (inputMode == 3
					&& keyCode >= '0' && keyCode <= '9') { // Fast numeric input
				newChar = (char) keyCode;
				checkCharHdlr = false;
			} else { // Get letter from key code
				newChar = keys.getMultiTapChar(lastKeyChar, keyCode);
				checkCharHdlr = true;
				// With native text input a key that maps to a letter or special character is
				// consumed without editing here.
				if (KeyMap.hasNativeTextInput() && (newChar != 0 || keys.getSpecialChar(gameAction, keyCode) != 0)) {
					return true;
				}
			}
			// Remembered before inserting so the next press of this key continues the multi-tap
			// cycle.
			lastKeyChar = newChar;
			lastKeyCode = keyCode;
			if (newChar != 0) {
				checkCharHdlr = insertChar(newChar, checkCharHdlr);
			} else { // Check special characters
				newChar = keys.getSpecialChar(gameAction, keyCode);

				if (newChar != 0
						&& typeChar(newChar)) {
					checkCharHdlr = true;
				} else { // Move cursor
					// A key with no character is treated as a move by its game action.
					checkCharHdlr = moveCursor(gameAction);
				}
			}
		}
		if (checkCharHdlr || repaint) {
			refreshCursor();
		}
		return checkCharHdlr;
	}

	public final boolean isFocusable() {
		// Reports false regardless of the focusable constructor argument.
		return false;
	}

	private boolean typeChar(char newChar) {
		// In numeric mode a non-digit special character is refused, so handleKey treats the key as
		// a caret move instead.
		if (inputMode == 3 && !Character.isDigit(newChar)) {
			return false;
		}
		return insertChar(newChar, false);
	}

	private boolean flushMultiTapOnKeyChange(int keyCode) {
		if (keyCode != lastKeyCode) {
			if (commitPendingChar()) {
				return true;
			}
		}
		return false;
	}

	private boolean commitPendingChar() {
		// Always clears lastKeyChar; only an active multi-tap stops timer 1, turns "Abc" into
		// "abc" and returns true.
		lastKeyChar = 0;
		if (multiTapActive) {
			page.stopTimer(this, 1);
			multiTapActive = false;
			promoteInputMode();
			return true;
		}
		return false;
	}

	private boolean moveCursor(int direction) {
		int newCaretPos = caretPos;
		int newCaretLine = caretLine;
		boolean changed = false;
		switch (direction) {
			// UP and DOWN keep the column, clamped to the target row's length, e.g. column 7
			// moving to a 4-character row lands at 4; in single-line mode caretLine is 0, so UP
			// never moves.
			case Canvas.UP:
				if (caretLine > 0) {
					changed = true;
					newCaretLine--;
					newCaretPos = Math
							.min(caretPos, getLineLength(newCaretLine));
				}
				break;
			case Canvas.DOWN:
				if (multiline && caretLine < lines.length - 1) {
					changed = true;
					newCaretLine++;
					newCaretPos = Math
							.min(caretPos, getLineLength(newCaretLine));
				}
				break;
			case Canvas.LEFT:
				// LEFT at column 0 wraps to the end of the previous row.
				if (caretPos > 0 || caretLine > 0) {
					changed = true;
					newCaretPos--;
					if (newCaretPos < 0) { // Beginning of row reached
						newCaretLine--;
						newCaretPos = lines[newCaretLine].length();
					}
				}
				break;
			case Canvas.RIGHT:
				// During multi-tap RIGHT only commits the pending letter; the caret already sits
				// after it.
				if (multiTapActive) {
					changed = true;
				} else {
					int length = getLineLength(caretLine);
					if (caretPos < length) {
						changed = true;
						newCaretPos++;
					} else if (multiline && caretLine < lines.length - 1) {
						// End of row reached
						changed = true;
						newCaretPos = 0;
						newCaretLine++;
					}
				}
				break;
		}
		// Any move commits a pending letter and shows the cursor at once.
		if (changed) {
			commitPendingChar();
			caretPos = newCaretPos;
			caretLine = newCaretLine;
			scrollToCaret();
			cursorVisible = true;
			updateDeleteState();
		}
		return changed;
	}

	private boolean insertChar(char newChar, boolean multiTap) {
		if (!multiTapActive) {
			// Nothing was inserted at the maximum length, so no multi-tap starts for a repeat to replace.
			if (!insertAtCaret(newChar)) {
				return true;
			}
		} else {
			// A repeat press replaces the pending letter before the caret instead of adding one.
			replaceCharAtCaret(newChar);
		}
		// Only keys decoded by multi-tap, outside numeric mode, start the 1000 ms window that ends
		// as message 1.
		if (multiTap && inputMode != 3) {
			// Need to wait for more chars
			multiTapActive = true;
			page.startTimer(1000L, this, 1, false);
		}
		return true;
	}

	private boolean cycleInputMode() {
		// Steps 0, 1, 2, 3, then back to 0; does nothing in mode -1 or numeric-only fields, and
		// reports the pencil key handled unless the field is numeric-only.
		if (!numericOnly && inputMode != -1) {
			lastKeyChar = 0;
			inputMode = (inputMode + 1) % 4;
			InputModeIndicator indicator = page.inputIndicator;
			if (indicator != null) {
				indicator.setMode(inputMode);
			}
		}
		return !numericOnly;
	}

	private void promoteInputMode() { // "Abc" --> "abc"
		// Only mode 0 changes, so a field starting with a capital continues in lowercase.
		if (inputMode == 0) {
			inputMode = 1;
			InputModeIndicator indicator = page.inputIndicator;
			if (indicator != null) {
				indicator.setMode(inputMode);
			}
		}
	}

	private char applyCase(char ch) {
		if (inputMode == 2 || inputMode == 0) { // "ABC" or "Abc"
			return Character.toUpperCase(ch);
		} else if (inputMode == 1) { // "abc"
			return Character.toLowerCase(ch);
		}
		// Modes 3 and -1 leave the character as typed.
		return ch;
	}

	/**
	 * At the maximum length, input is ignored without notice and false is returned.
	 */
	private boolean insertAtCaret(char newChar) {
		// Check max characters
		if (maxChars != -1 && text.length() + 1 > maxChars) {
			return false;
		}
		int caretIndex = getCaretIndex();
		String start = text.substring(0, caretIndex);
		String end = caretIndex < text.length() ?
				text.substring(caretIndex) : "";
		text = new StringBuffer().append(start).append(applyCase(newChar)).append(end).toString();
		// The caret advances before relayout so the saved index includes the new character; if
		// that character wraps to the next row, setCaretIndex follows it there.
		caretPos++;
		if (multiline) {
			relayout();
		}
		scrollToCaret();
		updateDeleteState();
		return true;
	}

	private void replaceCharAtCaret(char newChar) {
		int caretIndex = getCaretIndex();
		// The character just before the caret is the pending multi-tap letter; the caret stays
		// put, which needs caretIndex of at least 1, as the preceding insertion ensures.
		String start = text.substring(0, caretIndex - 1);
		String end = caretIndex < text.length() ?
				text.substring(caretIndex) : "";
		text = new StringBuffer().append(start).append(applyCase(newChar)).append(end).toString();
		if (multiline) {
			relayout();
		}
	}

	private int getLineLength(int line) {
		if (multiline) {
			return lines[line].length();
		} else {
			return text.length();
		}
	}

	private int getCaretIndex() {
		if (multiline) {
			// Before the first relayout lineOffsets is empty and the column alone is the index.
			if (lineOffsets.length > 0) {
				return lineOffsets[caretLine] + caretPos;
			} else {
				return caretPos;
			}
		} else {
			return caretPos;
		}
	}

	private void setCaretIndex(int index) {
		if (multiline) {
			caretLine = 0;
			// Picks the first row whose end is at or past index, with the last row catching
			// anything beyond; with rows "ab" at 0 and "cd" at 3, index 2 gives row 0 column 2 and
			// index 3 gives row 1 column 0.
			while (index > lineOffsets[caretLine] + lines[caretLine].length()
					&& caretLine < lines.length - 1) {
				caretLine++;
			}
			// Clamping keeps an index that falls in gap characters between rows on the row's last
			// column.
			caretPos = Math.min(index - lineOffsets[caretLine],
					lines[caretLine].length());
		} else {
			caretPos = index;
		}
		scrollToCaret();
		updateDeleteState();
	}

	private void updateDeleteState() {
		// The page is told only when whether a character precedes the caret changes.
		if (deleteEnabled != hasCharBeforeCaret()) {
			deleteEnabled = !deleteEnabled;
			page.onItemEvent(this, deleteEnabled);
		}
	}

	private boolean isLineVisible() {
		if (multiline) {
			// Converts the caret row to page coordinates by subtracting the field's own scroll
			// offset; the root item's result decides whether scrollToCaret repaints.
			int lineY = super.y
					+ textY - scrollBar.offset + caretLine * lineHeight;
			return page.rootItem.scrollIntoView(lineY, lineHeight);
		} else {
			return false;
		}
	}

	private void scrollToCaret() {
		if (multiline) { // Multiline scroll
			int startY = super.y + textY;
			int lineY = startY + caretLine * lineHeight;
			int pageY = startY + scrollBar.offset;
			// The field scrolls just enough to show the caret row; e.g. with 10 px rows, 30 px
			// visible and offset 0, row 3 ends at 40, so the offset becomes 40 − 30 = 10.
			if (lineY < pageY) { // Above visible area
				scrollBar.scrollTo(lineY - startY);
			} else if (lineY + lineHeight > pageY + textHeight) {
				// Below visible area
				scrollBar.scrollTo(lineY + lineHeight - startY - textHeight);
			}
			if (isLineVisible()) { // Scroll the form
				page.requestRepaint();
			}
		} else { // Single line scroll
			int startX = x + textX;
			String lineText = getDisplayLine(0);
			// The caret is measured on the displayed text, so masked fields use '*' widths.
			int caretX = startX
					+ font.stringWidth(lineText.substring(0, caretPos));
			// scrollX keeps the caret within [scrollX, scrollX + textWidth); e.g. width 50 with
			// the caret 60 px in and scrollX 0 gives scrollX 10.
			if (caretX < startX + scrollX) { // Scroll left
				scrollX = caretX - startX;
			} else if (caretX >= startX + scrollX + textWidth) {
				scrollX = caretX - startX - textWidth;
			}
		}
	}
}
