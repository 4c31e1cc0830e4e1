/**
 * The markup of an error page: one WML card with the title and the message.
 */
public class AlertDialog {

    /**
     * Shown as the card's title attribute; escape turns a null title into an empty one.
     */
    private String title;
    /**
     * Starts empty, so build() gives an empty paragraph when no message is set.
     */
    private String message = "";

    public AlertDialog(String title, int type, boolean flag) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static String getEncoding() {
        return "UTF-8";
    }

    public String build() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><card title=\"" + escape(title) + "\"><p>"
                + escape(message) + "</p></card></wml>";
    }

    /**
     * Replaces &, <, > and " with their XML entities so neither the attribute nor the text can
     * break the markup, e.g. a<b becomes a&lt;b; a null string gives an empty result.
     */
    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
        return b.toString();
    }
}
