/*
 * Builds one ordered list of simple CSS rules from built-in defaults, fetched sheets and inline
 * text. parseStyleSheet strips comments, skips at-rules and hands each block to addRule, which
 * keeps only tag, class and tag.class selectors; getStyle walks the list in three passes.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The style sheets of a page: rules of the forms tag, .class and tag.class,
 * matched in that order of weight, later rules winning among equals.
 */
public class StyleManager {

    // the browser's own rules, before any sheet of the page
    private static final String DEFAULTS = "b,strong,h1,h2,h3,h4,h5,h6,th{font-weight:bold}i,em{font-style:italic}"
            + "u{text-decoration:underline}big,h1,h2{font-size:large}small{font-size:small}"
            + "a,anchor{color:#00c;text-decoration:underline}marquee{display:-wap-marquee}"
            + "body,card{background-color:#fff;width:100%}.leftbar{font-weight:bold;background-color:#ddd;width:100%}";

    public String baseUrl;
    /**
     * Selectors of one comma list share a single declaration table.
     */
    private final Vector rules = new Vector(); // {tag or null, class or null, declarations}

    public StyleManager(String baseUrl) {
        this.baseUrl = baseUrl;
        // The defaults are added first, so any page rule of the same kind comes later in each
        // pass.
        try {
            parseStyleSheet(DEFAULTS, null);
        } catch (Exception e) {
        }
    }

    public static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    public void loadStyleSheet(String cssUrl, String pageUrl, Vector conns) throws Exception {
        Connection c = ConnectionManager.getInstance().openConnection(cssUrl, null, pageUrl, null, null, 0, 0, conns);
        try {
            c.waitForResponse();
            InputStream in = c.stream;
            if (in != null) {
                String type = c.getContentType();
                // The charset is whatever follows "charset=", so "text/css; charset=ISO-8859-1"
                // decodes as ISO-8859-1; without one the bytes are read as UTF-8.
                int cs = type == null ? -1 : type.indexOf("charset=");
                parseStyleSheet(new String(ErrorFormatter.readBytes(in), cs < 0 ? "UTF-8" : type.substring(cs + 8).trim()), cssUrl);
            }
        } finally {
            c.shutdown(true);
        }
    }

    public void parseStyleSheet(String css, String baseUrl) throws Exception {
        StringBuffer b = new StringBuffer();
        int i = 0;
        while (i < css.length()) { // drop comments
            int c = css.indexOf("/*", i);
            if (c < 0) {
                c = css.length();
            }
            b.append(css.substring(i, c));
            int e = css.indexOf("*/", c);
            i = e < 0 ? css.length() : e + 2;
        }
        css = b.toString();
        i = 0;
        while (true) {
            // Text before the next '{' is the selector; once no '{' remains, the rest is ignored.
            int open = css.indexOf('{', i);
            if (open < 0) {
                return;
            }
            String sel = css.substring(i, open).trim();
            if (sel.startsWith("<!--")) {
                sel = sel.substring(4).trim();
            }
            int semi = css.indexOf(';', i);
            // An at-rule ending in ';' before the next '{', such as @import url(x.css);, is
            // skipped without a block.
            if (sel.startsWith("@") && semi >= 0 && semi < open) { // @import ...;
                i = semi + 1;
                continue;
            }
            // Braces are counted so a nested block like @media handheld { p {...} } is skipped
            // whole; with no matching '}', close reaches the end of the text.
            int close = open;
            for (int depth = 0; close < css.length(); close++) {
                char ch = css.charAt(close);
                if (ch == '{') {
                    depth++;
                } else if (ch == '}' && --depth == 0) {
                    break;
                }
            }
            if (!sel.startsWith("@")) {
                addRule(sel, parseDeclarations(css.substring(open + 1, Math.min(close, css.length()))));
            }
            i = close + 1;
        }
    }

    private void addRule(String selectors, Hashtable decls) {
        int i = 0;
        while (i <= selectors.length()) {
            int j = selectors.indexOf(',', i);
            if (j < 0) {
                j = selectors.length();
            }
            String s = selectors.substring(i, j).trim().toLowerCase();
            i = j + 1;
            // Descendant, pseudo-class, id and child selectors are dropped one by one, so in ".a,
            // div p" only .a is kept.
            if (s.length() == 0 || s.indexOf(' ') >= 0 || s.indexOf(':') >= 0 || s.indexOf('#') >= 0
                    || s.indexOf('>') >= 0) {
                continue; // not a supported selector
            }
            int dot = s.indexOf('.');
            String tag = dot < 0 ? s : s.substring(0, dot);
            // An empty or '*' tag becomes null, so ".a" matches on class alone, and "p.a" is
            // stored as tag p with class a.
            rules.addElement(new Object[] { tag.length() == 0 || tag.equals("*") ? null : tag,
                    dot < 0 ? null : s.substring(dot + 1), decls });
        }
    }

    /** Parse "name: value; ..." (a rule body or a style attribute). */
    public static Hashtable parseDeclarations(String body) {
        Hashtable h = new Hashtable();
        int i = 0;
        while (i < body.length()) {
            int j = body.indexOf(';', i);
            if (j < 0) {
                j = body.length();
            }
            String d = body.substring(i, j);
            i = j + 1;
            int colon = d.indexOf(':');
            // Pieces with no name before a colon are skipped; names are lowercased, a repeated
            // name keeps its last value, and "!important" onward is cut.
            if (colon > 0) {
                String v = d.substring(colon + 1).trim();
                int imp = v.indexOf("!important");
                if (imp >= 0) {
                    v = v.substring(0, imp).trim();
                }
                h.put(d.substring(0, colon).trim().toLowerCase(), v);
            }
        }
        return h;
    }

    /**
     * The style of an element: the parent's inherited values, then its tag
     * rules, its class rules and its tag.class rules.
     *
     * @param cls
     *            class attribute, may hold several names
     */
    public ItemStyle getStyle(String tag, String cls, ItemStyle parent) {
        ItemStyle style = new ItemStyle(parent);
        for (int pass = 0; pass < 3; pass++) {
            for (int r = 0; r < rules.size(); r++) {
                Object[] rule = (Object[]) rules.elementAt(r);
                boolean tagOk = rule[0] != null && rule[0].equals(tag);
                boolean clsOk = rule[1] != null && hasClass(cls, (String) rule[1]);
                // Pass 0 takes tag-only rules, pass 1 class-only, pass 2 tag.class, so for p of
                // class a the p.a rule comes last; a "*" rule matches in no pass.
                if (pass == 0 ? tagOk && rule[1] == null : pass == 1 ? clsOk && rule[0] == null : tagOk && clsOk) {
                    style.apply((Hashtable) rule[2]);
                }
            }
        }
        return style;
    }

    private static boolean hasClass(String cls, String name) {
        if (cls == null) {
            return false;
        }
        // Padding with spaces matches whole names only: "x ab" holds no "a"; other whitespace does
        // not separate names.
        cls = " " + cls.toLowerCase() + " ";
        return cls.indexOf(" " + name + " ") >= 0;
    }

    public ItemStyle getLeftBar() {
        // A null tag fails every tag test, so only class-only leftbar rules apply, starting with
        // the default one.
        return getStyle(null, "leftbar", null);
    }

    public ItemStyle getRightBar() {
        // No default rule names rightbar, so only page sheets can style it.
        return getStyle(null, "rightbar", null);
    }
}
