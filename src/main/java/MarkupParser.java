/*
 * Wraps a kXML2 pull parser and updates tagName after each advance, so callers can read the
 * current element name without asking the parser. Input comes either from a Reader or from a byte
 * stream whose encoding is taken from a content type.
 */
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;

/**
 * The markup reader of the shop browser, over kXML2's pull parser.
 */
public class MarkupParser {

    public String tagName;
    private final KXmlParser parser = new KXmlParser();

    public MarkupParser(Reader r) throws Exception {
        parser.setInput(r);
    }

    public void parse(InputStream in, String contentType, int length) throws Exception {
        String cs = null;
        if (contentType != null) {
            int i = contentType.indexOf("charset=");
            if (i >= 0) {
                // "text/html; charset=utf-8" gives "utf-8", the trimmed text after the marker.
                cs = contentType.substring(i + 8).trim();
            } else if (contentType.indexOf('/') < 0) {
                // A value without '/' is taken as the charset name itself, e.g. "UTF-8"; with
                // neither, cs stays null and the parser works out the encoding.
                cs = contentType;
            }
        }
        parser.setInput(in, cs);
    }

    private int track(int type) {
        // For text events getName is null, so tagName is null until the next tag.
        tagName = parser.getName();
        return type;
    }

    public int nextTag() throws Exception {
        return track(parser.nextTag());
    }

    public void expect(int type, String ns, String name) throws Exception {
        parser.require(type, ns, name);
    }

    public int nextEvent() throws Exception {
        return track(parser.next());
    }

    public int nextToken() throws Exception {
        return track(parser.nextToken());
    }

    /**
     * pos receives the start and length of the text within the returned array.
     */
    public char[] getTextBuffer(int[] pos) {
        return parser.getTextCharacters(pos);
    }

    public String getCurrentText() {
        return parser.getText();
    }

    public String getAttribute(String ns, String name) {
        return parser.getAttributeValue(ns, name);
    }

    public void resetReader(Reader r) throws Exception {
        parser.setInput(r);
    }
}
