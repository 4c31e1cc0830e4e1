/** The skin of a TextField; frameStyle "O" draws an outline, anything else a filled box. */
public final class TextFieldStyle extends SkinValue {
	public int fontId, backgroundColor, cursorColor, textColor, highlightColor;
	public String frameStyle;
}
