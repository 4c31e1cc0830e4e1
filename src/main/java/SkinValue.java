/**
 * A typed skin value. A raw value is space separated and its first word names the type:
 * "scrollbar width" or "textfield fontId background frame cursor text highlight". Numbers are
 * decimal or #RRGGBB.
 */
public abstract class SkinValue {
	static SkinValue parse(String raw) {
		String[] w = new String[7];
		int n = 0;
		for (LineReader r = new LineReader(raw, ' '); r.hasNext() && n < w.length;) {
			String s = r.nextLine().trim();
			if (s.length() > 0) {
				w[n++] = s;
			}
		}
		if ("scrollbar".equals(w[0]) && n == 2) {
			ScrollbarStyle s = new ScrollbarStyle();
			s.width = number(w[1]);
			return s;
		}
		if ("textfield".equals(w[0]) && n == 7) {
			TextFieldStyle t = new TextFieldStyle();
			t.fontId = number(w[1]);
			t.backgroundColor = number(w[2]);
			t.frameStyle = w[3];
			t.cursorColor = number(w[4]);
			t.textColor = number(w[5]);
			t.highlightColor = number(w[6]);
			return t;
		}
		throw new IllegalArgumentException(raw);
	}

	private static int number(String s) {
		return s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
	}
}
