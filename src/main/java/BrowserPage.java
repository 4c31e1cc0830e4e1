/*
 * Loads a markup page on a background thread, parses it as WML, push or HTML into a root layout
 * item, and then drives painting, key navigation, focus reporting and redirects for it. load()
 * sets loading, resets state and starts run(), which opens a connection through ConnectionManager,
 * waits for the response and hands the stream to loadContent(); parseContent() chooses a parser by
 * the first tag. Both the parse path and the error path end in finishLoad(), which clears loading,
 * reports to the host and releases the connection. While loading is set, layout of the root item,
 * painting of content, key handling and host notifications are suppressed. Head and card parsing
 * share redirect state (redirectUrl, refreshDeadline, autoForward) and the styleManager.
 * showError() renders an alert as markup through the same parser, so errors display like ordinary
 * pages.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.xmlpull.v1.XmlPullParser;

public class BrowserPage extends BasePage implements Runnable {

    /**
     * Receives repaint, state, bounds, focus, navigation and load-finished callbacks; while it is
     * null those callbacks are skipped and getDisplayable returns null.
     */
    public PageListener host;

    /**
     * Connection of the current load, set in run() and cleared by releaseConnection(); parseHead
     * passes meta expires values to it.
     */
    private Connection connection;
    /**
     * Collects the connections opened for the page and its style sheets; run() creates a fresh
     * Vector for each load, and cancel() copies it out and sets it to null.
     */
    private Vector connections;
    /**
     * Holds parsed style sheets and the title bar styles; resetState() replaces it, so each load
     * starts without earlier sheets.
     */
    private StyleManager styleManager;
    /**
     * True from load() or loadFromStream() until finishLoad(); it blocks a second load from
     * starting and gates layout, painting, keys and host notifications.
     */
    private boolean loading;
    /**
     * Set by releaseConnection(); loadContent reads it to tell a parse failure caused by cancel()
     * from a real parse error.
     */
    private boolean cancelled;
    /**
     * Result of the last finishLoad: true when the load ended through showError or a cancelled
     * parse, false after a normal parse; auto-forwarding happens only when it is false.
     */
    public boolean completed;
    /**
     * While positive, requestRepaint sends nothing to the host; stop() resets it to zero.
     */
    private int busyCount;
    /**
     * Passed as the headers argument when openLink navigates and when finishLoad auto-forwards to
     * redirectUrl.
     */
    private Hashtable params;
    private boolean autoForward; // follow redirectUrl without waiting for a deadline
    /**
     * Absolute time in milliseconds, based on System.currentTimeMillis, at which redirectUrl is
     * due; -1 means no timed refresh.
     */
    public long refreshDeadline = -1;
    /**
     * Resolved target of a meta refresh, a WML ontimer or onenterforward attribute, or a card
     * timer.
     */
    public String redirectUrl;
    private boolean friendlyErrors; // show a generic message for connection errors
    /**
     * Set from outside through setRedirectPending; hasPendingRedirect reports it together with
     * redirectUrl.
     */
    private boolean redirectPending;

    public BrowserPage(String url, PageListener listener, String sessionKey, String secret, PageContext pageContext,
            Hashtable requestHeaders) {
        super(url, sessionKey, secret, pageContext);
        this.host = listener;
        // Built after the super call so getBaseUrl already reflects the page URL; relative style
        // sheet URLs resolve against it.
        styleManager = new StyleManager(getBaseUrl());
        // Read once per page; when true, showError replaces the message for every code of zero or
        // below with one generic string.
        friendlyErrors = AppSettings.getInstance().settings.getBoolean("showFriendlyErrors", false);
    }

    public final void stop() {
        // A null url marks a page that is already stopped, and a page with noRetry set is left
        // running; otherwise BasePage.stop runs first and the page then drops its connection,
        // style and parameter references.
        if (this.url == null) {
            return; // already stopped
        }
        if (noRetry) {
            return;
        }
        super.stop();

        connection = null;
        connections = null;
        styleManager = null;
        params = null;
        busyCount = 0;
    }

    public final void setLocation(String url) {
        super.setLocation(url);

        // Keeps the style manager's base in step so relative URLs in style sheets parsed later
        // resolve against the new location.
        styleManager.baseUrl = getBaseUrl();
    }

    public final void setContentBase(String url) {
        super.setContentBase(url);

        // Same reason as in setLocation: a content base from a server redirect must also apply to
        // style sheet URLs.
        styleManager.baseUrl = getBaseUrl();
    }

    /**
     * Stores the full bounds, lays out a visible top bar first and gives the rest to the root
     * item; for example, height 320 with a 20 pixel bar lays the root out at y + 20 with height
     * 300.
     */
    public final synchronized void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        int[] results = null;
        if (topBar != null && topBar.visible) {
            // The results array exists only when a top bar was laid out and is then passed on to
            // the root layout; otherwise the root gets null.
            results = new int[1];
            topBar.layout(x, y, width, height, results);
            // shrink remainder of content area
            int extra = topBar.getHeight();
            y += extra;
            height -= extra;
        }

        // The root item is not laid out during a load because the parser may still be building or
        // replacing it; content shorter than the view gets its minimum height raised to fill the
        // view.
        if (this.rootItem != null && !this.loading) {
            this.rootItem.viewHeight = height;
            this.rootItem.layout(x, y, width, height, results);
            if (this.rootItem.getHeight() < height) {
                this.rootItem.minHeight = height;
            }
        }
    }

    /**
     * Paint title bar and page content.
     *
     * @param g
     * @param pageClip
     *            intersect with this
     */
    public final synchronized void paint(Graphics g, ClipRect pageClip) {
        // Everything below draws only inside the intersection of the caller's clip and the page
        // bounds; a page entirely outside the clip returns at once.
        ClipRect clip = pageClip.intersect(this.x, this.y, this.width, this.height);

        if (clip.isEmpty()) {
            return;
        }

        // draw title bar
        if (topBar != null && topBar.visible) {
            topBar.paint(g, clip);
        }

        // paint main content, if not loading
        if (this.rootItem != null && !this.loading) {
            this.rootItem.paint(g, clip);

            // paint choice boxes on top of the content
            if (choiceBoxes != null) {
                // Choice boxes are painted after the root item, in list order, so they overlay the
                // content and a later box covers an earlier one.
                for (int i = 0; i < choiceBoxes.size(); i++) {
                    ((ChoiceBox) choiceBoxes.elementAt(i)).paintFull(g, clip);
                }
            }
        }
        // Puts the caller's clip back on the Graphics, since the bar and item painting may have
        // narrowed it.
        pageClip.apply(g);
    }

    /**
     * Request a screen repaint.
     */
    public final synchronized void requestRepaint() {
        // Repaint requests are dropped during a load, without a host, and while busyCount is
        // positive.
        if (!this.loading && this.host != null && this.busyCount <= 0) {
            this.host.onRepaintRequest(this);
        }
    }

    public final void notifyStateChanged() {
        if (!this.loading && this.host != null) {
            this.host.onStateChanged(this);
        }
    }

    public final void notifyResized(int newX, int newY, int newWidth, int newHeight) {
        if (!this.loading && this.host != null) {
            this.host.onBoundsChanged(this, newX, newY, newWidth, newHeight);
        }
    }

    /**
     * Return the constructed displayable.
     *
     * @return null without host
     */
    public final Displayable getDisplayable() {
        if (this.host != null) {
            return this.host.getDisplayable(this);
        } else {
            return null;
        }
    }

    /**
     * Handle key events: passes them to open choice boxes and the focused
     * item first, then to access keys, link navigation and scrolling.
     */
    public final synchronized void handleKey(int keyCode, int gameAction, boolean down) {
        // Layout may be half built during a load, so all keys are ignored until finishLoad clears
        // the flag.
        if (this.loading) {
            return; // avoid inconsistent layout upon click during load
        }

        if (this.choiceBoxes != null) {
            // Walks the choice boxes from last to first so the box painted on top gets the key
            // first; the first box that consumes it ends the handling.
            for (int i = this.choiceBoxes.size() - 1; i >= 0; i--) {
                Object maybe = this.choiceBoxes.elementAt(i);
                if (maybe instanceof FocusableItem) {
                    if (((FocusableItem) maybe).handleKey(keyCode, gameAction, down)) {
                        return;
                    }
                }
            }
        }

        PageItem item;
        // The focused item gets the key next, so text fields and similar items can consume keys
        // before navigation sees them.
        if (this.focusIndex != -1 && (item = getItem(this.focusIndex)) instanceof FocusableItem) {
            if (((FocusableItem) item).handleKey(keyCode, gameAction, down)) {
                // handled in item
                return;
            }
        }

        // access keys activate their item on release
        PageItem accessItem;
        // Access keys act only on release, and the key code is cast to a char for the lookup.
        if (!down && (accessItem = getAccessKeyItem((char) keyCode)) != null) {
            accessItem.activate();
            return;
        }

        // UP and LEFT move backward, RIGHT and DOWN forward; the vertical flag is true only for UP
        // and DOWN, which enables skipping the links on the current line.
        switch (gameAction) {
        case Canvas.UP:
        case Canvas.LEFT:
            focusPreviousLink(gameAction == Canvas.UP, down);
            return;

        case Canvas.RIGHT:
        case Canvas.DOWN:
            focusNextLink(gameAction == Canvas.DOWN, down);
            return;

        case Canvas.FIRE:
            // FIRE activates on release only, so one press and release activates the link once.
            if (!down) {
                // activate focused
                activateFocusedLink();
            }
            return;

        default:
            // Number keys act only when the game action matched none of the cases above: 1 jumps
            // to the top, 3 pages up, 7 jumps to the end and 9 pages down.
            switch (keyCode) {
            case '1':
                scrollToTop();
                return;

            case '3':
                scrollUp();
                return;

            case '7':
                scrollToEnd();
                return;

            case '9':
                scrollDown();
                return;

            default:
                return;
            }
        }
    }

    /**
     * Focus the next link, scrolling as needed; at the page end wraps to the
     * top on key release.
     */
    private void focusNextLink(boolean vertical, boolean down) {
        int maxLast;

        // pos is the scroll offset, page the visible height and scrollPan the step for one scroll;
        // all three are in content coordinates measured from the content top.
        int pos = this.rootItem.getScrollPos();
        int page = this.rootItem.getVisibleHeight();
        int scrollPan = this.rootItem.scrollState.getPageStep(page);

        // Step within page
        if (this.linkItems != null && this.linkItems.size() > 0) {
            // accept links up to half a scroll step below the view
            maxLast = pos + page + scrollPan / 2;

            // Worked case: pos 100, page 200 and scrollPan 160 give maxLast 380, so a link whose
            // top is at 370 is focused, while one at 400 makes the page scroll instead.
            int first;

            if (this.focusIndex == -1) {
                // no focus yet, focus first
                first = 0;

            } else {
                first = this.focusIndex + 1; // focus next

                if (vertical) {
                    // skip links that end above the bottom of the focused one
                    PageItem base = getItem(this.focusIndex);
                    // When vertical is set (DOWN), links whose bottom does not reach the focused
                    // link's bottom less its padding are skipped. Those are treated as the same
                    // line, so the key moves to the next line.
                    int rawFirstY = base.getY() + base.getHeight() - base.getPadding();
                    PageItem linkItem;
                    boolean firstFound = false;
                    // Finds the first later link whose full bottom reaches rawFirstY; for a
                    // focused link at y 50 with height 20 and padding 2, rawFirstY is 68, so a
                    // link at y 50 with full height 16 (bottom 66) is skipped and one at y 70 is
                    // taken.
                    while (first < this.linkItems.size()) {
                        linkItem = getItem(first);
                        int rawY = linkItem.getY() + linkItem.getFullHeight();
                        if (rawY >= rawFirstY) {
                            firstFound = true;
                            break;
                        }
                        first++;
                    }

                    // No link below the current line, so the code falls through to plain
                    // scrolling.
                    if (!firstFound) {
                        first = -1;
                    }
                }

                if (first >= this.linkItems.size()) {
                    // out of link range
                    first = -1;
                }
            }

            if (first != -1) {
                PageItem linkItem = getItem(first);

                // Item y values are absolute, so the content top is subtracted to compare with the
                // scroll position.
                int linkTop = linkItem.getY() - this.rootItem.getContentTop();
                if (linkTop < maxLast) {
                    // A link above the view is brought to the view top; a link that ends below the
                    // view scrolls by one step, which in the example above moves pos from 100 to
                    // 260.
                    if (linkTop < pos) {
                        this.rootItem.setScrollPos(linkTop);

                    } else if (linkTop + linkItem.getHeight() > pos + page) {
                        // scroll down
                        this.rootItem.setScrollPos(pos + scrollPan);
                    }

                    // Focus moves only when the link was accepted; an index beyond the list or a
                    // link too far down leaves focus unchanged and scrolls instead.
                    setFocusIndex(first);
                    notifyStateChanged();

                    return; // found next link, stop here
                }
            } // else: no link, scroll page
        }

        // At the end of the page a press does nothing and the release wraps to the top, so one key
        // stroke wraps once.
        if (pos == this.rootItem.getScrollMax()) {
            if (!down) {
                // wrap to top
                this.rootItem.setScrollPos(0);

                // focus the first link if it is visible
                int newFocus = -1;
                // After the wrap the first link is focused only if its top lies within the first
                // view height; otherwise focus is cleared to -1.
                if (this.linkItems != null && this.linkItems.size() > 0
                        && getItem(0).getY() - this.rootItem.getContentTop() < page) {
                    newFocus = 0;
                }
                setFocusIndex(newFocus);

                notifyStateChanged();
            }

        } else {
            // Notifies only when setScrollPos reports a change, so a page that cannot scroll
            // further produces no state event.
            if (this.rootItem.setScrollPos(pos + scrollPan)) {
                notifyStateChanged();
            }
        }
    }

    /**
     * Focus the previous link, scrolling as needed; at the page top wraps to
     * the end on key release.
     */
    private void focusPreviousLink(boolean vertical, boolean down) {
        int pos = this.rootItem.getScrollPos();
        int page = this.rootItem.getVisibleHeight();
        int scrollPan = this.rootItem.scrollState.getPageStep(page);

        // Stays -1 when nothing is focused or the first link is focused, which sends the key
        // straight to the page scrolling below.
        int last = -1;

        // Step within page
        if (this.linkItems != null && this.linkItems.size() > 0) {
            if (this.focusIndex > 0) {
                last = this.focusIndex - 1;

                if (vertical) {
                    PageItem base = getItem(this.focusIndex);
                    // Unlike focusNextLink, the reference here is the focused link's full bottom,
                    // and candidate links are compared by their bottom less padding.
                    int rawFirstY = base.getY() + base.getFullHeight();
                    boolean firstFound = false;
                    // find the closest link line above the focused link
                    while (last >= 0) {
                        PageItem linkItem = getItem(last);
                        int rawY = linkItem.getY();
                        // Steps back past links whose bottom less padding lies below the focused
                        // link's full bottom.
                        if (rawY + linkItem.getHeight() - linkItem.getPadding() > rawFirstY) {
                            last--;
                            continue;
                        }

                        // move to the first link of that line
                        while (last > 0) {
                            PageItem prevItem = getItem(last - 1);
                            if (prevItem.getY() + prevItem.getHeight() - prevItem.getPadding() <= rawY) {
                                break;
                            }
                            last--;
                        }
                        firstFound = true;
                        break;
                    }

                    if (!firstFound) {
                        last = -1;
                    }
                }
            }

            if (last != -1) {
                PageItem linkItem = getItem(last);

                int linkTop = linkItem.getY() - this.rootItem.getContentTop();
                int linkHeight = linkItem.getHeight();

                // accept links up to half a scroll step above the view
                if (linkTop + linkHeight + scrollPan / 2 >= pos) {
                    if (linkTop >= pos + page) {
                        // A link below the view is scrolled so its bottom meets the bottom of the
                        // view.
                        this.rootItem.setScrollPos(linkTop - page + linkHeight);

                    } else if (linkTop < pos) {
                        this.rootItem.setScrollPos(pos - scrollPan);
                    }

                    setFocusIndex(last);
                    notifyStateChanged();

                    return; // found previous link, stop here
                }
            } // else: no link, scroll page
        }

        // At the top of the page a press does nothing and the release jumps to the end, mirroring
        // the wrap in focusNextLink.
        if (pos == 0) {
            if (!down) {
                // jump to page end
                this.rootItem.setScrollPos(this.rootItem.getScrollMax());
                // Reads back the position setScrollPos settled on, which is used as the reference
                // for the last link.
                int pageBottom = this.rootItem.getScrollPos();

                // focus the last link if it is visible
                int newFocus = -1;
                if (this.linkItems != null && this.linkItems.size() > 0) {
                    last = this.linkItems.size() - 1;
                    PageItem lastItem = getItem(last);

                    int linkTop = lastItem.getY() - this.rootItem.getContentTop();
                    // pageBottom holds the new scroll position, so the last link is focused when
                    // its top lies below the top edge of the view; otherwise focus is cleared to
                    // -1.
                    if (linkTop > pageBottom) {
                        newFocus = last;
                    }
                }
                setFocusIndex(newFocus);

                notifyStateChanged();
            }

        } else {
            if (this.rootItem.setScrollPos(pos - scrollPan)) {
                notifyStateChanged();
            }
        }
    }

    private void activateFocusedLink() {
        int item = this.focusIndex;
        // Nothing is focused, so FIRE has no effect.
        if (item == -1) {
            return;
        }
        getItem(item).activate();
    }

    /**
     * Scrolls up by one view height.
     */
    private void scrollUp() {
        // Scrolls by a whole view height; only when the position changed does focus move to the
        // first visible item and the host get a state event.
        if (this.rootItem.setScrollPos(this.rootItem.getScrollPos() - this.rootItem.getVisibleHeight())) {
            this.rootItem.focusFirstVisible();
            notifyStateChanged();
        }
    }

    /**
     * Scrolls down by one view height.
     */
    private void scrollDown() {
        if (this.rootItem.setScrollPos(this.rootItem.getScrollPos() + this.rootItem.getVisibleHeight())) {
            this.rootItem.focusFirstVisible();
            notifyStateChanged();
        }
    }

    private void scrollToTop() {
        // Same pattern as scrollUp: focus and notification follow only an actual change of
        // position.
        if (this.rootItem.setScrollPos(0)) {
            this.rootItem.focusFirstVisible();
            notifyStateChanged();
        }
    }

    private void scrollToEnd() {
        if (this.rootItem.setScrollPos(this.rootItem.getScrollMax())) {
            this.rootItem.focusFirstVisible();
            notifyStateChanged();
        }
    }

    // BasePage overrides

    public final void backspace() {
        PageItem item = getItem(this.focusIndex);
        // Only a focused text field handles backspace; any other focused item ignores it.
        if (item instanceof TextInputField) {
            ((TextInputField) item).backspace();
        }
    }

    /**
     * Tell the host whether a text field gained or lost the focus.
     */
    public final void onFocusChanged(PageItem oldItem, PageItem newItem) {
        // Entering a text field reports true and whether a character precedes the caret; leaving
        // one reports false and false; moves between other items report nothing.
        if (newItem instanceof TextInputField) {
            if (this.host != null) {
                this.host.onFocusChanged(this, true, ((TextInputField) newItem).hasCharBeforeCaret());
            }

        } else if (oldItem instanceof TextInputField) {
            if (this.host != null) {
                this.host.onFocusChanged(this, false, false);
            }
        }
    }

    /**
     * Callback from PageItem upon edit field modifications.
     */
    public final void onItemEvent(PageItem modifiedItem, boolean canDelete) {
        // only the focused item is reported
        if (modifiedItem == getItem(this.focusIndex)) {
            // Edits in fields that are not focused are ignored; canDelete is passed on as the
            // host's delete state.
            if (this.host != null) {
                this.host.onFocusChanged(this, true, canDelete);
            }
        }
    }

    /**
     * Notify host of the current focus state.
     */
    public final void notifyFocus() {
        if (this.host == null) {
            return;
        }

        // Reports the full focus state whether or not it changed, for example after the host
        // rebuilds its commands.
        PageItem item = getItem(this.focusIndex);
        boolean isIME = item instanceof TextInputField;
        // The short-circuit keeps the cast and caret check to text fields; other items report
        // false and false.
        boolean hasChar = isIME && ((TextInputField) item).hasCharBeforeCaret();

        this.host.onFocusChanged(this, isIME, hasChar);
    }

    public final void openLink(LinkEvent openEvent) {
        if (openEvent != null) {
            // Brings the focused link into view before leaving, and passes the page params as
            // request headers.
            if (this.rootItem.scrollToIndex(this.focusIndex)) {
                notifyStateChanged();
            }
            navigate(openEvent.url, openEvent.method, openEvent.requestInfo, openEvent.formData, this.params, false);
        }
    }

    /**
     * Handle navigation within single page or to other urls.
     */
    public final void navigate(String url, final int method, final RequestInfo requestInfo, final String formData,
            Hashtable headers, final boolean singularContent) {
        if (url == null) {
            return;
        }

        // A fragment URL scrolls the anchor to the top of the view and focuses the first visible
        // item; for example "#top" looks up the anchor named "top", and an unknown anchor changes
        // nothing.
        if (url.startsWith("#")) {
            // move within same page
            LayoutNode anchorDest = findAnchor(url.substring(1));

            boolean changed = false;
            if (anchorDest != null) { // ignore invalid anchors
                if (this.rootItem.setScrollPos(anchorDest.getY() - this.rootItem.getContentTop())) {
                    changed = true;
                }
                if (this.rootItem.focusFirstVisible()) {
                    changed = true;
                }

                // One state event covers both changes and none is sent if neither scroll nor focus
                // changed.
                if (changed) {
                    notifyStateChanged();
                }
            }

        } else if (this.host != null) {
            // Every URL that is not a fragment is handed to the host; without a host nothing
            // happens.
            this.host.onNavigate(this, url, method, requestInfo, formData, headers, singularContent);
        }
    }

    /**
     * Submit form parameters: appended to the URL for GET, posted otherwise.
     */
    public final void submitForm(String action, String params, int method) {
        // Method 0 appends the parameters to the action: "/s" with "b=2" becomes "/s?b=2", and
        // "/s?a=1" becomes "/s?a=1&b=2"; any other method posts the parameters as the body.
        if (method == 0) {
            // join GET parameters with & or ?
            String joiner;
            int pos = action.indexOf('?');
            if (pos == -1) {
                joiner = action + '?';
            } else {
                joiner = action + '&';
            }
            loadUrl(joiner + params);

        } else {
            postData(action, params);
        }
    }

    public final synchronized void handleKeyRelease(int keyCode, int gameAction, boolean down) {
        if (this.loading) {
            return;
        }

        if (this.choiceBoxes != null) {
            for (int i = this.choiceBoxes.size() - 1; i >= 0; i--) {
                Object maybe = this.choiceBoxes.elementAt(i);
                if (maybe instanceof FocusableItem) {
                    if (((FocusableItem) maybe).isFocusable()) {
                        return;
                    }
                }
            }
        }

        PageItem item;
        if (this.focusIndex != -1 && (item = getItem(this.focusIndex)) instanceof FocusableItem) {
            if (((FocusableItem) item).isFocusable()) {
                return;
            }
        }
    }

    public final void resetState(boolean reset) {
        super.resetState(reset);

        // Clears redirect state so a new load or error page does not inherit an earlier refresh or
        // forward.
        this.autoForward = false;
        this.refreshDeadline = -1;
        this.redirectUrl = null;

        // Called by load, loadFromStream and showError, so each of them starts from an empty style
        // sheet set.
        this.styleManager = new StyleManager(getBaseUrl()); // wipe away style sheet
    }

    /**
     * Returns true if a redirect URL is known or a redirect is pending.
     */
    public final boolean hasPendingRedirect() {
        return this.redirectUrl != null || this.redirectPending;
    }

    public final void setRedirectPending(final boolean redirectPending) {
        this.redirectPending = redirectPending;
    }

    /**
     * Start loading the page in a new thread.
     */
    public final synchronized void load(Hashtable headers) {
        // A second call during a load is ignored; synchronization and the early flag keep two
        // threads from starting for one page.
        if (this.loading) {
            return;
        }

        this.requestHeaders = headers;

        this.loading = true;
        this.cancelled = false;
        this.completed = false;

        // resetState runs before the thread starts, so run and the parser begin with cleared
        // redirect and style state.
        resetState(false);

        new Thread(this).start();
    }

    public final Vector getConnections() {
        return this.connections;
    }

    /**
     * Connect to the page URL and load its content.
     */
    public void run() {
        // Runs on the thread started by load(); every failure is turned into an error page instead
        // of escaping the thread.
        String actualUrl = this.url;
        try {
            this.connections = new Vector();

            int headFlags = (this.noRetry ? 0 : 4);

            this.connection = ConnectionManager.getInstance().openConnection(
                    actualUrl,
                    this.sessionKey, this.baseUrl,
                    this.postBody, this.secure,
                    getRequestFlags(), headFlags, this.connections);

            // The Vector is emptied after the connection is opened and then collects connections
            // for style sheets loaded while parsing the head.
            this.connections.removeAllElements();

            // A missing connection becomes an exception, which the generic handler below shows as
            // error code -2.
            if (this.connection == null) {
                throw new Exception("No connection to " + actualUrl);
            }

            // A redirected location becomes the content base before reading, so relative URLs in
            // the page resolve against the final address.
            String redirect = this.connection.getRedirect();
            if (redirect != null) {
                setContentBase(redirect);
            }
            this.connection.waitForResponse();

            InputStream stream = this.connection.stream;
            // No stream means the request failed; the connection's own error code and message
            // select the error page text.
            if (stream == null) {
                showError(this.connection.errorCode, this.connection.errorMessage);

            } else {
                loadContent(stream, this.connection.getLength(), this.connection.getContentType());
            }

        } catch (LoadException le) {
            // A LoadException keeps its own code; any other exception is shown with code -2 and a
            // formatted message.
            showError(le.code, le.getMessage());

        } catch (Exception e) {
            showError(-2, ErrorFormatter.format(e, 5111));
        }
    }

    /**
     * Load directly from a stream in the calling thread.
     */
    public final synchronized void loadFromStream(InputStream inputStream, int length, String contentType, Hashtable headers) {
        // Same guard and reset as load(), but parsing runs on the calling thread and returns only
        // after finishLoad.
        if (this.loading) {
            return;
        }

        this.requestHeaders = headers;

        this.loading = true;
        this.cancelled = false;
        resetState(false);

        loadContent(inputStream, length, contentType);
    }

    /**
     * Free connection resources to stop downloading.
     */
    public final void cancel() {
        // releaseConnection sets cancelled first, so a parse that fails because its stream was
        // shut down is treated as cancelled and not as an error.
        releaseConnection(true);

        ConnectionManager.closeAll(this.connections);

        if (this.connections != null) {
            Connection[] shutoff;
            synchronized (this.connections) {
                // copy under lock, shut down outside of it
                shutoff = new Connection[this.connections.size()];
                // Setting the field to null while holding the lock lets no other code add to the
                // list after it has been copied; the copied connections are then shut down outside
                // the lock.
                this.connections.copyInto(shutoff);
                this.connections = null;
            }

            for (int i = 0; i < shutoff.length; i++) {
                shutoff[i].shutdown(true);
            }
        }
    }

    /**
     * Abort download.
     */
    public final void abort() {
        cancel();
        // Beyond cancel(), the page is closed through BasePage.close.
        close(true);
    }

    /**
     * Shut down the current connection and close an owned session.
     */
    private void releaseConnection(final boolean completed) {
        // Set on every release, including a normal finish, since finishLoad also calls this
        // method.
        this.cancelled = true;

        if (this.connection != null) {
            this.connection.shutdown(completed);
            this.connection = null;
        }

        // Only a session the page owns is closed; a failure is logged, and the key and base URL
        // are cleared either way so a later call skips this step.
        if (this.sessionKey != null && this.ownsSession) {
            try {
                AppSettings.getInstance().getSession(this.sessionKey).close();

            } catch (Exception e) {
                AppSettings.logError(5100, e);
            }
            this.sessionKey = null;
            this.baseUrl = null;
        }
    }

    /**
     * Parse the content as WML, push or HTML document.
     */
    private void parseContent(InputStream in, int length, String contentType) throws Exception {
        // The first tag decides the format: "wml" and "push" have their own paths, and anything
        // else must be an html element.
        MarkupParser parser = new MarkupParser(ConnectionManager.openReader(this.url));

        parser.parse(in, contentType, length);
        parser.nextTag();
        String contentTag = parser.tagName;

        if (contentTag.equals("wml")) {
            parseWml(parser);

        } else if (contentTag.equals("push")) {
            // A push document ends the load here and hands the built request to the host; the
            // later finishLoad call in loadContent then returns early because loading is already
            // false.
            finishLoad(false, PushRequestBuilder.build(this, parser, null));
            parser.resetReader(null);

        } else {
            // html
            parser.expect(XmlPullParser.START_TAG, null, "html");
            parseHtml(parser);
            parser.nextTag();
            parser.expect(XmlPullParser.END_TAG, null, "html");
            parser.resetReader(null);
        }
    }

    /**
     * Parse WML response: reads the head and the first card, skips the rest.
     */
    private void parseWml(MarkupParser parser) throws Exception {
        // startDepth counts open elements below wml that are not handled; head and the first card
        // are parsed at depth 0 and their end tags are consumed by expect, so the depth stays 0
        // after them.
        boolean cardDone = false;
        int startDepth = 0;

        parser.expect(XmlPullParser.START_TAG, null, "wml");
        wmlLoop:
        while (true) {
            int type = parser.nextEvent();
            switch (type) {
            case XmlPullParser.END_DOCUMENT:
                // A document that ends inside wml is a parse error, which loadContent shows as an
                // error page unless the load was cancelled.
                throw new Exception("unexpected EOD 2");

            case XmlPullParser.START_TAG:
                if (startDepth == 0) {
                    String startTag = parser.tagName;

                    if (startTag.equals("head")) {
                        parseHead(parser);
                        parser.expect(XmlPullParser.END_TAG, null, "head");
                        continue;
                    }

                    if (startTag.equals("card") && !cardDone) {
                        cardDone = true;

                        String title = getAttribute(parser, "title");
                        if (title == null) {
                            // A missing title becomes empty, which setHeaderBars replaces with the
                            // default title.
                            title = "";
                        }
                        applyTitle(title);

                        String cardOntimer = getAttribute(parser, "ontimer");
                        if (cardOntimer != null) {
                            // ontimer sets a 5000 millisecond deadline; onenterforward, read
                            // afterwards, overwrites redirectUrl and sets autoForward so
                            // finishLoad loads it at once.
                            this.redirectUrl = resolveUrl(cardOntimer);
                            setRefreshDelay(5000);
                        }

                        String cardOnenter = getAttribute(parser, "onenterforward");
                        if (cardOnenter != null) {
                            this.redirectUrl = resolveUrl(cardOnenter);
                            this.autoForward = true;
                        }

                        parseCards(parser, true);
                        parser.expect(XmlPullParser.END_TAG, null, "card");
                        continue;
                    }
                }
                // Later cards and other elements are only counted, so their content is skipped.
                startDepth++;
                break;

            case XmlPullParser.END_TAG:
                startDepth--;
                // A depth below zero means the end tag of wml was reached; a document without any
                // card is rejected.
                if (startDepth < 0) {
                    if (!cardDone) {
                        throw new Exception("card tag missing!");
                    }
                    parser.expect(XmlPullParser.END_TAG, null, "wml");
                    parser.resetReader(null);
                    break wmlLoop;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Parse HTML response: optional head, then body.
     */
    private void parseHtml(MarkupParser parser) throws Exception {
        parser.nextTag();

        if (parser.tagName.equals("head")) {
            parser.expect(XmlPullParser.START_TAG, null, "head");
            parseHead(parser);
            parser.expect(XmlPullParser.END_TAG, null, "head");

        } else {
            // Without a head the title is null, which setHeaderBars replaces with the default
            // title.
            applyTitle(null);
        }

        // After a head the parser still sits on its end tag and must advance to body; without a
        // head it is already on body.
        if (parser.tagName.equals("head")) parser.nextTag();
        parser.expect(XmlPullParser.START_TAG, null, "body");

        parseCards(parser, false);

        parser.expect(XmlPullParser.END_TAG, null, "body");
    }

    /**
     * Parse the content and finish the load; parse errors show an error page
     * unless the load was cancelled.
     */
    private void loadContent(InputStream in, int length, String contentType) {
        // Local flag shadowing the field; it becomes true only when a parse failure follows
        // cancel().
        boolean completed = false;

        try {
            parseContent(in, length, contentType);

        } catch (Exception e) {
            // A failure that is not a cancel shows an error page and returns, since showError
            // finishes the load itself.
            if (!this.cancelled) {
                AppSettings.logError(5101, e);
                AppSettings.log("failed URL: " + this.url);

                showError(-2, ErrorFormatter.format(e, 5112));
                return;
            }
            // parsing was interrupted by cancel()
            completed = true;
        }

        // A cancelled parse finishes as completed, so no auto-forward follows it.
        finishLoad(completed, null);
    }

    /**
     * End the load, notify the host and release the connection.
     */
    private void finishLoad(final boolean completed, final RequestInfo pendingRequest) {
        // Only the first call per load acts; later calls, for example after the push path or
        // showError, return here.
        if (!this.loading) {
            return;
        }

        this.loading = false;
        this.completed = completed;

        this.requestHeaders = null;

        if (this.host != null) {
            // The host learns the result before the connection is released, so the connection is
            // still set during the callback.
            this.host.onLoadFinished(this, this.completed, pendingRequest);
        }

        releaseConnection(completed);

        // Auto-forward follows only a normal parse; error pages and cancelled parses never
        // forward.
        if (!this.completed && this.autoForward) {
            loadPage(this.redirectUrl, this.params, false);
        }
    }

    /**
     * Parse the head: title, style sheets, base URL and meta expires/refresh.
     */
    private void parseHead(MarkupParser parser) throws Exception {
        // Walks the head at depth 0 only; startTag remembers the current child element so its text
        // can be routed to the title.
        String startTag = null;
        String title = "";
        Hashtable mediaSheets = null;
        int startDepth = 0;

        headLoop:
        while (true) {
            int type = parser.nextEvent();
            switch (type) {
            case XmlPullParser.END_DOCUMENT:
                throw new Exception("unexpected EOD 3");

            case XmlPullParser.START_TAG:
                if (startDepth == 0) {
                    startTag = parser.tagName;
                    if (startTag.equals("title")) {
                        // Each title element restarts the text, so the last title in the head
                        // wins.
                        title = "";

                    } else if (startTag.equals("style")) {
                        String styleType = getAttribute(parser, "type");
                        if (styleType != null && styleType.equals("text/css")) {
                            parseStyle(parser);
                            // parseStyle consumed the content and the end tag, so the depth
                            // counter must not be raised for this element.
                            continue headLoop; // style content and end tag are consumed
                        }
                    } else if (startTag.equals("link")) {
                        String rel = getAttribute(parser, "rel");
                        if (rel != null && rel.equals("stylesheet")) {
                            String styleType = getAttribute(parser, "type");
                            // A link typed text/css is loaded at once; an untyped one is collected
                            // by media, and links of any other type are ignored.
                            if (styleType != null) {
                                if (styleType.equals("text/css")) {
                                    String cssHrefUrl = getAttribute(parser, "href");
                                    if (cssHrefUrl != null) {
                                        styleManager.loadStyleSheet(resolveUrl(cssHrefUrl), this.url, this.connections);
                                    }
                                }
                            } else {
                                // untyped sheets are collected per media, one is chosen at the end
                                String media = getAttribute(parser, "media");
                                String styleUrl = getAttribute(parser, "href");
                                if (media != null && styleUrl != null) {
                                    if (mediaSheets == null) {
                                        mediaSheets = new Hashtable();
                                    }
                                    mediaSheets.put(media, resolveUrl(styleUrl));
                                }
                            }
                        }
                    } else if (startTag.equals("base")) {
                        setLocation(getAttribute(parser, "href"));

                    } else if (startTag.equals("meta")) {
                        String metaContent = getAttribute(parser, "content");
                        if (metaContent != null) {
                            String key = getAttribute(parser, "http-equiv");
                            if (key != null) {
                                if (key.equals("expires")) {
                                    if (this.connection != null) {
                                        this.connection.setExpires(metaContent);
                                    }

                                } else if (key.equals("refresh")) {
                                    // content is "seconds" or "seconds; URL=target"
                                    String nextUrl = null;
                                    String refreshAfter = null;

                                    // "5; URL=/next" gives refreshAfter "5" and, since "URL=" is
                                    // four characters, nextUrl "/next"; "0" alone forwards at once
                                    // to the page's own URL.
                                    int index = metaContent.indexOf(';');
                                    if (index != -1) {
                                        refreshAfter = metaContent.substring(0, index).trim();

                                        // The search is case sensitive, so only an uppercase URL
                                        // key is found; without it the current url is used.
                                        index = metaContent.indexOf("URL", index + 1);
                                        if (index != -1) {
                                            nextUrl = metaContent.substring(index + 4).trim();
                                        }
                                    } else {
                                        refreshAfter = metaContent;
                                    }

                                    if (nextUrl == null) {
                                        nextUrl = this.url;
                                    }
                                    nextUrl = resolveUrl(nextUrl);

                                    long refreshMs = -1;
                                    try {
                                        // Seconds are converted to milliseconds in long
                                        // arithmetic; a value that is not a number is logged and
                                        // -1 is passed on.
                                        refreshMs = Integer.parseInt(refreshAfter) * 1000L;

                                    } catch (Exception ex) {
                                        AppSettings.logError(5102, ex);
                                    }

                                    setRefreshDelay(refreshMs);

                                    this.redirectUrl = nextUrl;
                                }
                            }
                        }
                    }
                }
                startDepth++;
                break;

            case XmlPullParser.END_TAG:
                startDepth--;
                if (startDepth < 0) {
                    break headLoop;
                }
                // Back at depth 0, so text between head children is not added to the title.
                if (startDepth == 0) {
                    startTag = null;
                }
                break;

            case XmlPullParser.TEXT:
                if (startTag != null && startTag.equals("title")) {
                    // A leading space in the next chunk is kept only when the title so far ends in
                    // a character that is not whitespace, so "Foo" followed by " bar" gives "Foo
                    // bar".
                    title += readText(parser, title.length() > 0 && !StyleManager.isWhitespace(title.charAt(title.length() - 1)),
                            false);
                }
                break;

            default:
                break;
            }
        }

        // Applied after the style sheets are read, so the title bars use their styles.
        applyTitle(title.trim());

        if (mediaSheets != null) {
            // Picks one collected sheet in the order handheld, screen, all; sheets for other media
            // are never loaded.
            String cssUrl = (String) mediaSheets.get("handheld");
            if (cssUrl == null) {
                cssUrl = (String) mediaSheets.get("screen");
            }
            if (cssUrl == null) {
                cssUrl = (String) mediaSheets.get("all");
            }
            if (cssUrl != null) {
                styleManager.loadStyleSheet(cssUrl, this.url, this.connections);
            }
        }
    }

    /**
     * Set the refresh deadline; a delay of 0 forwards without waiting.
     *
     * @param delay
     *            time in ms
     */
    private void setRefreshDelay(long delay) {
        // Zero forwards at once and clears any deadline; otherwise the deadline is now plus the
        // delay, for example 3000 ms at time T gives T + 3000.
        if (delay == 0) {
            this.autoForward = true;
            this.refreshDeadline = -1;

        } else {
            // Once autoForward is set, a later timed refresh cannot turn the immediate forward
            // back into a wait.
            if (!this.autoForward) {
                this.refreshDeadline = (System.currentTimeMillis() + delay);
            }
        }
    }

    /**
     * Read the text of an element up to its end tag, skipping nested tags.
     *
     * @param parser
     *            Parser positioned after opening tag
     * @param withComments
     *            also append comment text
     */
    public static String readCardText(MarkupParser parser, boolean withComments) throws Exception {
        // level counts nested tags; the loop ends at the end tag at level 0, which belongs to the
        // element and is consumed here.
        StringBuffer result = new StringBuffer();
        int level = 0;

        readMarkupText:
        while (true) {
            int type = parser.nextToken();

            switch (type) {
            case XmlPullParser.START_TAG:
                level++;
                break;

            case XmlPullParser.END_TAG:
                if (level == 0) {
                    break readMarkupText;
                }
                level--;
                break;

            case XmlPullParser.TEXT:
                // Each text chunk is trimmed and appended with no separator between chunks.
                result.append(readTrimmedText(parser));
                break;

            case XmlPullParser.COMMENT:
                if (withComments) {
                    result.append(parser.getCurrentText());
                }
                break;
            }
        }

        return result.toString();
    }

    private void parseStyle(final MarkupParser parser) throws Exception {
        // Comments are included because style sheet text may sit inside comment markers.
        String inner = readCardText(parser, true);
        this.styleManager.parseStyleSheet(inner, getBaseUrl());
    }

    /**
     * Read the current text with whitespace collapsed to single spaces.
     *
     * @param keepLeadingSpace
     *            keep a leading space
     * @param raw
     *            return the raw text unchanged; also set by xml:space="preserve"
     */
    public static String readText(final MarkupParser parser, boolean keepLeadingSpace, boolean raw) {
        int[] pos = new int[2];
        // getTextBuffer fills pos with the start and limit used to copy the text out of the shared
        // buffer.
        char[] buf = parser.getTextBuffer(pos);
        int start = pos[0];
        int limit = pos[1];
        String xmlspace;

        // xml:space="preserve" on the current element returns the raw text unchanged, just like
        // raw set.
        if (!raw && (xmlspace = getAttribute(parser, "xml:space")) != null
                && xmlspace.equals("preserve")) {
            // After this, raw covers both cases and the text is returned without any collapsing.
            raw = true;
        }

        if (raw) {
            return new String(buf, start, limit);
        }

        StringBuffer conversion = new StringBuffer();

        char c;
        innerLoop:
        for (int i = start; i < limit; i++) {
            c = buf[i];

            // Line breaks count as spaces and then collapse. "  a\n\n b" with keepLeadingSpace false
            // becomes "a b". Tabs, form feeds and zero-width spaces are removed outright, so
            // "a\tb" becomes "ab".
            if (c == '\n' || c == '\r') {
                c = ' ';
            }

            switch (c) {
            case '\t':
            case '\u200b':
            case '\f':
                // dropped
                continue innerLoop;

            case ' ':
                // collapse repeated spaces
                int len = conversion.length();
                // A leading space is dropped unless keepLeadingSpace is set. A single trailing space is
                // kept.
                if ((len > 0 && conversion.charAt(len - 1) == ' ')
                        || ((len == 0 && !keepLeadingSpace))) {
                    continue innerLoop;
                }
            }

            // Every character that was not dropped or collapsed is kept, including a single
            // trailing space.
            conversion.append(c);
        }
        return conversion.toString();
    }

    /**
     * Read the current text, trimmed.
     */
    public static String readTrimmedText(MarkupParser parser) {
        int[] pos = new int[2];
        char[] buf = parser.getTextBuffer(pos);
        int start = pos[0];
        int limit = pos[1];
        // Copied from the same buffer as readText, then trimmed at both ends.
        return new String(buf, start, limit).trim();
    }

    private static String getAttribute(final MarkupParser parser, final String key) {
        // Attributes are looked up without a namespace.
        return parser.getAttribute(null, key);
    }

    /**
     * Parse card content into the root item; for the first card also take
     * over its forward URL and refresh timing.
     */
    private void parseCards(MarkupParser parser, boolean isFirst) throws Exception {
        // Each call replaces rootItem with the new parser's root.
        CardParser cardParser = new CardParser(this, parser, styleManager, isFirst);

        this.rootItem = cardParser.root;

        if (isFirst) {
            String timerUrl = cardParser.timerUrl;
            if (timerUrl != null) {
                this.redirectUrl = resolveUrl(timerUrl);
                // The timer target is resolved against the page and also stored on the root item.
                this.rootItem.target = this.redirectUrl;
            }

            long delay = cardParser.timerDelay;
            // A forward-now card behaves like a zero delay, so setRefreshDelay sets autoForward;
            // -1 means the card has no timer.
            if (cardParser.forwardNow) {
                delay = 0L;
            }
            if (delay != -1L) {
                setRefreshDelay(delay);
                // The root item gets the delay after setRefreshDelay has run. Under autoForward
                // the delay is negative, which cancels the root's timer.
                this.rootItem.schedule(this.refreshDeadline - System.currentTimeMillis());
            }
        }
    }

    /**
     * Show an error page for the given error code.
     */
    private void showError(final int code, String message) {
        // Friendly mode takes precedence for any code of zero or below; otherwise -1, -2 or -3,
        // positive HTTP codes and remaining codes each get their own prefix, so 404 with "Not
        // Found" becomes the HTTP prefix plus "Not Found (404)".
        if (this.friendlyErrors && code <= 0) {
            message = AppSettings.getString("err.shop.connect.connection");

        } else if (code == -1) {
            message = AppSettings.getString("err.shop.connect.timeout");

        } else if (code == -2 || code == -3) {
            message = AppSettings.getString("err.shop.connect.ioError") + message;

        } else if (code > 0) {
            message = AppSettings.getString("err.shop.connect.httpError") + message + " (" + code + ")";

        } else {
            message = AppSettings.getString("err.shop.connect.ioError") + message + " (" + code + ")";
        }

        try {
            AlertDialog dlg = new AlertDialog(AppSettings.getString("err.shop.connect.title"), 1, false);
            dlg.setMessage(message);

            String charset = AlertDialog.getEncoding();
            // The alert markup is encoded with the dialog's charset and read back through the
            // normal parser.
            byte[] data = dlg.build().getBytes(charset);
            ByteArrayInputStream input = new ByteArrayInputStream(data);

            // resetState(true) runs before parsing so the error page does not inherit redirects or
            // style sheets from the failed page.
            resetState(true);

            parseContent(input, data.length, charset);

        } catch (Exception e) {
            AppSettings.logError(5109, e);
        }

        // Runs even if building or parsing the alert failed; completed true keeps finishLoad from
        // auto-forwarding.
        finishLoad(true, null);
    }

    public final boolean acceptsInput() {
        return true;
    }

    /**
     * Create an item through the item factory, or else through the host.
     */
    public final Widget createItem(final BasePage parentPage, LayoutNode nextNode, ItemStyle baseStyle, boolean labelOnLeft,
            ItemLayout labelLayout, String itemKey, String labelHtml, int itemType, int maxLength, MarkupParser parser) {

        // The item factory is asked first and the host only when the factory is missing or returns
        // null; a created item is registered with addWidget, and null is returned when neither
        // produced one.
        Widget customItem = this.itemFactory != null ? this.itemFactory.create() : null;
        if (customItem == null) {
            if (this.host != null) {
                customItem = this.host.createItem(parentPage, nextNode, baseStyle, labelOnLeft, labelLayout, itemKey, labelHtml, itemType, maxLength, parser);
            }
        }

        if (customItem != null) {
            addWidget(customItem);
        }

        return customItem;
    }

    public final boolean passThrough(boolean atScroll) {
        return atScroll;
    }

    public final void setHeaderBars(ItemStyle leftBarStyle, ItemStyle rightBarStyle, String barText) {
        // A null or empty title is replaced by the localized default title before the bars are
        // built.
        if (barText == null || barText.length() == 0) {
            barText = AppSettings.getString("shop.defaultTitle");
        }
        super.setHeaderBars(leftBarStyle, rightBarStyle, barText);
    }

    /**
     * Show the title with the style sheet's bar styles.
     *
     * @param content
     *            plain text title
     */
    public final void applyTitle(String content) {
        // Bar styles come from the current styleManager, so a title applied before the style
        // sheets are parsed uses whatever styles are loaded at that moment.
        setHeaderBars(getLeftBar(), getRightBar(), content);
    }

    private ItemStyle getLeftBar() {
        return styleManager.getLeftBar();
    }

    private ItemStyle getRightBar() {
        return styleManager.getRightBar();
    }
}
