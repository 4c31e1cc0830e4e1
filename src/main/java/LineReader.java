// Splits a text into lines at a separator character
public final class LineReader {
    private final String text;
    private final char sep;
    private int pos;

    public LineReader(String text, char sep) {
        this.text = text;
        this.sep = sep;
    }

    public boolean hasNext() {
        return this.pos < this.text.length();
    }

    public String nextLine() {
        // Consecutive separators give empty lines: "a,,b" yields "a", "", "b". A trailing
        // separator gives no empty last line, since pos then reaches the length.
        int end = this.text.indexOf(this.sep, this.pos);
        if (end < 0) {
            end = this.text.length();
        }
        String line = this.text.substring(this.pos, end);
        // Skips the separator; on the last line pos becomes length + 1, which still ends hasNext.
        this.pos = end + 1;
        return line;
    }
}
