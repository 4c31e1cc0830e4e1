/*
 * Keeps the state of one shop page between loads: its location, focusable items, anchors, access
 * keys, form variables and timers. Subclasses do the actual loading, layout and painting. To load,
 * a link is resolved against the base address, stored as the location and handed to load.
 * resetState clears the per-page collections for new content. Focus moves go through
 * setFocusIndex, which updates the old and new items and then repaints. formLink turns a form into
 * URL-encoded request data, and timers run on one shared Timer under the page's lock.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page shown in the shop browser: its location, link and focus list,
 * anchors, title bar, layout root, page timers and the restore state.
 */
public abstract class BasePage {

    public String url;
    public boolean noRetry;
    public int x, y, width, height;

    public LayoutNode topBar;
    public ScrollableItem rootItem;
    public Vector choiceBoxes;
    /**
     * Index into linkItems of the focused item; -1 means no item has the focus.
     */
    public int focusIndex;
    public Vector linkItems;
    public Hashtable requestHeaders;

    public String sessionKey;
    public String baseUrl;
    public String postBody; // POST body, null for GET
    public String secure;
    public boolean ownsSession;
    public PageContext itemFactory;

    public Hashtable anchors; // name -> LayoutNode
    public Hashtable accessKeys; // Character -> PageItem
    /**
     * A new table is made by resetState, so variables of the old content no longer resolve.
     */
    public Hashtable formVars = new Hashtable(); // field name -> ItemBase, for forms and $(name)

    // restore state (history)
    public boolean restoreNeeded;
    public int scrollIndex;
    public int restoreIndex;
    public String[] lineTexts;
    public Vector lineItems = new Vector();

    /**
     * Created lazily by setHeaderBars and hidden again by resetState.
     */
    public InputModeIndicator inputIndicator;

    private Timer timer;
    private final Vector timers = new Vector();

    public BasePage(String url, String sessionKey, String secret, PageContext ctx) {
        this.url = url;
        this.sessionKey = sessionKey;
        this.secure = secret;
        this.itemFactory = ctx;
        this.focusIndex = -1;
        this.linkItems = new Vector();
        this.anchors = new Hashtable();
        this.accessKeys = new Hashtable();
    }

    public abstract void load(Hashtable headers);

    public abstract void requestRepaint();

    public abstract void openLink(LinkEvent e);

    public abstract void onFocusChanged(PageItem oldItem, PageItem newItem);

    public abstract void onItemEvent(PageItem item, boolean canDelete);

    public abstract void setBounds(int x, int y, int width, int height);

    public void stop() {
        cancelTimers();
        url = null;
    }

    public void setLocation(String u) {
        url = u;
    }

    public void setContentBase(String u) {
        baseUrl = u;
    }

    public String getBaseUrl() {
        // A base set by the content wins over the page location; resetState clears it.
        return baseUrl != null ? baseUrl : url;
    }

    /**
     * Resolve a link against the base URL.
     */
    public String resolveUrl(String href) {
        return resolve(getBaseUrl(), href);
    }

    static String resolve(String base, String href) {
        // An absolute link, or a missing base or link, comes back unchanged; a scheme is
        // recognised by :// after the first character.
        if (href == null || base == null || href.indexOf("://") > 0) {
            return href;
        }
        int q = base.indexOf('?');
        // The base's query is dropped for every case except a fragment-only link.
        String b = q < 0 ? base : base.substring(0, q);
        int hostEnd = b.indexOf('/', b.indexOf("://") + 3);
        if (href.startsWith("//")) {
            return b.substring(0, b.indexOf("//")) + href;
        }
        if (href.startsWith("/")) {
            return (hostEnd < 0 ? b : b.substring(0, hostEnd)) + href;
        }
        if (href.startsWith("?")) {
            return b + href;
        }
        if (href.startsWith("#")) {
            // A fragment keeps the full base, query included.
            return base + href;
        }
        int slash = b.lastIndexOf('/');
        String dir = slash < hostEnd || hostEnd < 0 ? b + "/" : b.substring(0, slash + 1);
        while (true) {
            if (href.startsWith("./")) {
                href = href.substring(2);
            } else if (href.startsWith("../")) {
                href = href.substring(3);
                int s = dir.lastIndexOf('/', dir.length() - 2);
                if (s >= hostEnd && hostEnd >= 0) {
                    dir = dir.substring(0, s + 1);
                }
            } else {
                break;
            }
        }
        return dir + href;
    }

    public PageItem getItem(int i) {
        // Any index outside the list, including -1, gives null, so focusIndex can be passed
        // directly.
        if (linkItems == null || i < 0 || i >= linkItems.size()) {
            return null;
        }
        return (PageItem) linkItems.elementAt(i);
    }

    public PageItem getAccessKeyItem(char c) {
        return (PageItem) accessKeys.get(new Character(c));
    }

    public boolean setFocusIndex(int i) {
        // No change and false when the index already has the focus; otherwise both items are
        // updated, the subclass is told and a repaint is asked for even if either item is null.
        if (i == focusIndex) {
            return false;
        }
        PageItem old = getItem(focusIndex);
        PageItem item = getItem(i);
        if (old != null) {
            old.setFocused(false);
        }
        focusIndex = i;
        if (item != null) {
            item.setFocused(true);
        }
        onFocusChanged(old, item);
        requestRepaint();
        return true;
    }

    public boolean focusItem(PageItem item) {
        // An item not in linkItems gives index -1, which clears the focus.
        return setFocusIndex(linkItems.indexOf(item));
    }

    public LayoutNode findAnchor(String name) {
        return (LayoutNode) anchors.get(name);
    }

    public void loadUrl(String u) {
        loadPage(u, null, false);
    }

    public void postData(String u, String data) {
        // Set before loadPage, whose post flag keeps it; a GET through loadUrl clears it.
        postBody = data;
        loadPage(u, null, true);
    }

    public void loadPage(String u, Hashtable headers, boolean post) {
        if (u == null) {
            return;
        }
        if (!post) {
            postBody = null;
        }
        // Resolved against the old base before load runs.
        setLocation(resolveUrl(u));
        load(headers);
    }

    public void openTarget(String u) {
        loadUrl(u);
    }

    public void resetState(boolean reset) {
        // Clears everything tied to the old content before new content is built.
        cancelTimers();
        focusIndex = -1;
        linkItems = new Vector();
        lineItems = new Vector();
        choiceBoxes = null;
        anchors = new Hashtable();
        accessKeys = new Hashtable();
        formVars = new Hashtable();
        baseUrl = null;
        if (inputIndicator != null) {
            inputIndicator.setVisible(false);
        }
        // Only a full reset drops the pending history restore; otherwise the flag stays as it was.
        if (reset) {
            restoreNeeded = false;
        }
    }

    public int getRequestFlags() {
        // 1 marks a POST request and 0 a GET, following postBody as set by postData and loadPage.
        return postBody != null ? 1 : 0;
    }

    public void close(boolean release) {
        cancelTimers();
        if (release) {
            stop();
        }
    }

    /**
     * Show a title bar with the text; null styles give the default style.
     */
    public void setHeaderBars(ItemStyle left, ItemStyle right, String text) {
        // The bar uses the left style, or a default style when that is null.
        ItemStyle style = left != null ? left : new ItemStyle(null);
        if (inputIndicator == null) {
            inputIndicator = new InputModeIndicator();
        }
        // the bar shows the text input mode at its right end
        EllipsisItem bar = new EllipsisItem(this, null, style, null, true, false) {
            public void paint(Graphics g, ClipRect clip) {
                super.paint(g, clip);
                // Drawn after the bar's own painting so it stays on top, in the colour of the
                // bar's style.
                inputIndicator.paint(g, x + width - 2, y + 1, style.getColor());
            }
        };
        // The title text becomes a run inside the bar that never wraps.
        new ItemSequence(this, bar, new ItemStyle(style), text, null).nowrap = true;
        topBar = bar;
    }

    /**
     * The link of a form submit with its form data: fields are {name, value}
     * pairs, the value a field or a text with $(name) variables. Null when a
     * mandatory field is empty; that field gets the focus.
     */
    public LinkEvent formLink(LinkEvent link, Vector fields) {
        // With no fields the same link is returned, without data.
        if (fields.isEmpty()) {
            return link;
        }
        StringBuffer data = new StringBuffer();
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object[] f = (Object[]) fields.elementAt(i);
                // A String value is a template with variables; any other value is a text field or
                // a choice box, checked for empty mandatory input.
                String[] values = f[1] instanceof String ? new String[] { substitute((String) f[1]) }
                        : valuesOf(f[1], true);
                for (int j = 0; values != null && j < values.length; j++) {
                    // Pairs are joined with & and both name and value are encoded; a choice box
                    // with several selections adds one pair per value, e.g. c=1&c=2.
                    data.append(data.length() > 0 ? "&" : "").append(encode((String) f[0])).append('=')
                            .append(encode(values[j]));
                }
            }
        } catch (EmptyInputException e) {
            // The empty mandatory field gets the focus and no link is made.
            setFocusIndex(linkItems.indexOf(e.invalidInput));
            return null;
        }
        // Keeps the link's address, method and request info and adds the encoded data.
        return new LinkEvent(link.url, link.method, link.requestInfo, data.toString());
    }

    private static String[] valuesOf(Object item, boolean check) throws EmptyInputException {
        // Anything that is not a text field is taken to be a choice box; check asks for the
        // empty-input exception, which substitute turns off.
        return item instanceof TextInputField ? ((TextInputField) item).getValidatedText(check)
                : ((ChoiceBox) item).getSelectedValues(check);
    }

    // replaces $(name), $(name:escape) and $name with the field's value
    private String substitute(String s) throws EmptyInputException {
        StringBuffer b = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i++);
            // A $ at the end of the text is copied as it is.
            if (c != '$' || i >= s.length()) {
                b.append(c);
                continue;
            }
            int end;
            String name;
            if (s.charAt(i) == '(') {
                // Without a closing parenthesis the name runs to the end of the text; end++ steps
                // past the parenthesis, so in a=$(q)&b parsing resumes at &.
                end = s.indexOf(')', i);
                end = end < 0 ? s.length() : end;
                name = s.substring(i + 1, end++);
                if (name.indexOf(':') >= 0) {
                    // Any :escape part is dropped and the value is inserted unchanged.
                    name = name.substring(0, name.indexOf(':'));
                }
            } else {
                end = i;
                // A bare name is letters, digits and underscores, so $name! stops before the !.
                while (end < s.length() && (Character.isDigit(s.charAt(end)) || Character.isLowerCase(s.charAt(end))
                        || Character.isUpperCase(s.charAt(end)) || s.charAt(end) == '_')) {
                    end++;
                }
                name = s.substring(i, end);
            }
            Object item = formVars.get(name);
            // An unknown name, or a field with no value, inserts nothing; only the first of
            // several values is used.
            String[] v = item == null ? null : valuesOf(item, false);
            if (v != null && v.length > 0) {
                b.append(v[0]);
            }
            i = end;
        }
        return b.toString();
    }

    static String encode(String s) {
        StringBuffer b = new StringBuffer();
        byte[] bytes;
        try {
            // Encodes the UTF-8 bytes, falling back to the platform encoding if UTF-8 is not
            // supported.
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            // Letters, digits and -_.* are kept, a space becomes +, and any other byte becomes %
            // with two lowercase hex digits, e.g. é gives %c3%a9.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                b.append((char) c);
            } else if (c == ' ') {
                b.append('+');
            } else {
                b.append('%').append("0123456789abcdef".charAt(c >> 4)).append("0123456789abcdef".charAt(c & 15));
            }
        }
        return b.toString();
    }

    public void addWidget(Widget w) {
    }

    public void requestLayout() {
        // Lays out again with the stored bounds, then repaints.
        setBounds(x, y, width, height);
        requestRepaint();
    }

    public void resetLayout() {
        focusIndex = -1;
        requestLayout();
    }

    public void finishRestore() {
        restoreNeeded = false;
    }

    public void showRect(int x, int y, int w, int h) {
        if (rootItem != null) {
            // Only the vertical position and height are used for scrolling.
            rootItem.scrollIntoView(y, h);
        }
    }

    public void popUp(ChoiceBox box) {
        if (choiceBoxes == null) {
            choiceBoxes = new Vector();
        }
        // A box is listed once even if it is popped up twice.
        if (!choiceBoxes.contains(box)) {
            choiceBoxes.addElement(box);
        }
    }

    public void popDown(ChoiceBox box) {
        if (choiceBoxes != null) {
            choiceBoxes.removeElement(box);
        }
    }

    // Timers: one entry per (listener, id); the delay is relative.

    private class Entry extends TimerTask {
        TimerListener listener;
        int id;

        public void run() {
            synchronized (BasePage.this) {
                // An entry removed by stopTimer or cancelTimers may already be running; checking
                // the list under the page lock makes it do nothing then.
                if (!timers.contains(this)) {
                    return;
                }
                // A nonzero result from the listener ends this timer; zero keeps it repeating.
                if (listener.handleMessage(id) != 0) {
                    cancel();
                    timers.removeElement(this);
                }
            }
            // The repaint happens outside the lock.
            requestRepaint();
        }
    }

    public synchronized void startTimer(long delay, TimerListener l, int id, boolean repeat) {
        // Starting the same listener and id again replaces the earlier entry, so each pair has at
        // most one.
        stopTimer(l, id);
        if (timer == null) {
            timer = new Timer();
        }
        Entry e = new Entry();
        e.listener = l;
        e.id = id;
        timers.addElement(e);
        // Runs at a fixed period equal to the delay until the listener returns nonzero or it is
        // stopped; a delay of 0 or less becomes 1 ms.
        long d = delay > 0 ? delay : 1;
        timer.schedule(e, d, d);
    }

    public synchronized void stopTimer(TimerListener l, int id) {
        // Walks backwards so that a removal does not skip the next element.
        for (int i = timers.size() - 1; i >= 0; i--) {
            Entry e = (Entry) timers.elementAt(i);
            if (e.listener == l && e.id == id) {
                e.cancel();
                timers.removeElementAt(i);
            }
        }
    }

    private synchronized void cancelTimers() {
        for (Enumeration en = timers.elements(); en.hasMoreElements();) {
            ((Entry) en.nextElement()).cancel();
        }
        timers.removeAllElements();
    }
}
