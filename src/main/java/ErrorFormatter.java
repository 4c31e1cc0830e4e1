import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// Stream and text helpers: error messages, whole-stream reads and key=value tables
public final class ErrorFormatter {

    public static String format(Exception e, int code) {
        return e.toString() + " (" + code + ")";
    }

    // Reads to the end of the stream
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // UTF-8 lines "key=value"; lines without '=' after the first character are skipped.
    // A value keeps its trailing spaces (messages such as "Network error: " end in one).
    public static Hashtable readHashtable(InputStream in) throws IOException {
        Hashtable table = new Hashtable();
        LineReader reader = new LineReader(new String(readBytes(in), "UTF-8"), '\n');
        while (reader.hasNext()) {
            String line = reader.nextLine();
            int eq = line.indexOf('=');
            if (eq > 0) {
                String value = line.substring(eq + 1);
                int start = 0;
                int end = value.endsWith("\r") ? value.length() - 1 : value.length();
                while (start < end && value.charAt(start) == ' ') {
                    start++;
                }
                table.put(line.substring(0, eq).trim(), value.substring(start, end));
            }
        }
        return table;
    }
}
