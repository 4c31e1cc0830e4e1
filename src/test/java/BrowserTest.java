/*
 * Drives the browser end to end against the shop at TestDevice.shop's base URL: each test opens
 * pages through a Host screen, waits for a load with the expected URL, then inspects the item
 * tree, focus, scroll and form fields. cssMatching and urlResolution test style matching and URL
 * resolution without loading pages.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop pages through ItemScreen and BrowserPage, against the stand-in in stubs/. */
public class BrowserTest {
    static final int FIRE = -5, DOWN = -2;
    static String base;

    /** The host, counting finished loads. */
    static class Host extends ItemScreen {
        /**
         * Volatile so the polling test thread sees what the load callback writes.
         */
        volatile String done = "";
        volatile int loads;

        public void onLoadFinished(BrowserPage p, boolean completed, RequestInfo pending) {
            super.onLoadFinished(p, completed, pending);
            // done keeps the URL of the last finished load and loads counts them; forwards uses
            // the count to show a timed forward fires once.
            done = p.url;
            loads++;
        }

        Host await(String suffix) throws Exception {
            // Polls at most 100 times at 50 ms; setting done to null beforehand stops an older URL
            // from ending the wait.
            for (int i = 0; i < 100 && (done == null || done.indexOf(suffix) < 0); i++) {
                Thread.sleep(50);
            }
            assertTrue(done + " is not " + suffix, done.indexOf(suffix) >= 0);
            Thread.sleep(100);
            return this;
        }

        void keys(int[] k) {
            for (int i = 0; i < k.length; i++) {
                keyPressed(k[i]);
                keyReleased(k[i]);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TestDevice.app();
        base = TestDevice.shop();
    }

    static Host open(String url, String suffix) throws Exception {
        Host h = new Host();
        // The page reports to this host; open returns after a load whose URL contains suffix,
        // which differs from url when the page forwards.
        h.page = new BrowserPage(url, h, null, null, null, null);
        h.page.load(null);
        return h.await(suffix);
    }

    /** The texts of the tree, joined by "|". */
    static String text(LayoutNode n) {
        // Only text runs contribute; containers are walked depth first in child order, so a
        // one-run top bar reads "Shop Home|".
        String s = n instanceof ItemSequence ? ((ItemSequence) n).text + "|" : "";
        if (n instanceof ContainerNode) {
            for (int i = 0; i < ((ContainerNode) n).childCount(); i++) {
                s += text((LayoutNode) ((ContainerNode) n).children.elementAt(i));
            }
        }
        return s;
    }

    static ItemSequence run(LayoutNode n, String text) {
        // Depth-first search for the first run whose text equals the given text exactly; null when
        // none matches.
        if (n instanceof ItemSequence && ((ItemSequence) n).text.equals(text)) {
            return (ItemSequence) n;
        }
        for (int i = 0; n instanceof ContainerNode && i < ((ContainerNode) n).childCount(); i++) {
            ItemSequence r = run((LayoutNode) ((ContainerNode) n).children.elementAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void homePageLoadsAndLaysOut() throws Exception {
        ItemScreen s = ItemScreen.getDefault();
        // The default screen loads the home page itself; the loop waits until its root exists and
        // is laid out taller than the view.
        for (int i = 0; i < 100 && (s.page.rootItem == null || s.page.rootItem.getScrollMax() <= 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(base + "index.wml?VER=1", s.page.url);
        assertEquals("Shop Home|", text(s.page.topBar));
        assertTrue(text(s.page.rootItem).indexOf("Welcome to the shop.") > 0);
        // laid out taller than the view: it scrolls
        assertTrue(s.page.rootItem.getScrollMax() > 0);
        assertTrue(s.page.linkItems.size() > 10);
    }

    @Test
    public void headTitleAndStyleSheets() throws Exception {
        Host h = open(base + "page.html", "page.html");
        assertEquals("Music Page|", text(h.page.topBar));
        // linked sheet (.leftbar), inline sheet in a comment (h1, .note), media sheet (hh.css: h1 padding)
        assertEquals(0xFFFFFF, ((LayoutNode) ((ContainerNode) h.page.topBar).children.elementAt(0)).style.getColor());
        ItemSequence h1 = run(h.page.rootItem, "Music");
        assertEquals(0x880000, h1.style.getColor());
        assertEquals(2, h1.parent.parent.style.getLeftPad());
        assertEquals(0x006600, run(h.page.rootItem, "Fill in a form and send it.").style.getColor());
        assertEquals(4, run(h.page.rootItem, "Fill in a form and send it.").parent.parent.style.getLeftPad());
    }

    @Test
    public void keysMoveFocusScrollAndOpenLinks() throws Exception {
        Host h = open(base + "index.wml", "index.wml");
        ScrollableItem root = h.page.rootItem;
        // Focus after one DOWN is the reference; a second DOWN must move it further.
        h.keys(new int[] { DOWN });
        int f = h.page.focusIndex;
        h.keys(new int[] { DOWN });
        assertTrue(h.page.focusIndex > f);
        h.keys(new int[] { '7' });
        assertEquals(root.getScrollMax(), root.getScrollPos());
        h.keys(new int[] { '1' });
        assertEquals(0, root.getScrollPos());
        // the #bottom anchor scrolls within the page
        h.page.openLink(new LinkEvent("#bottom", 0, null, null));
        assertTrue(root.getScrollPos() > 0);
        // the access key opens its link
        h.done = null;
        h.keys(new int[] { '5' });
        h.await("page.html");
        // FIRE follows the focused link
        h.page.setFocusIndex(h.page.linkItems.indexOf(run(h.page.rootItem, "Home")));
        h.keys(new int[] { FIRE });
        h.await("index.wml");
    }

    @Test
    public void formsSubmitByGetAndPost() throws Exception {
        Host h = open(base + "index.wml", "index.wml");
        // WML: input, select and a go with postfields, sent by POST
        ((TextInputField) h.page.formVars.get("q")).setText("B");
        ((ChoiceBox) h.page.formVars.get("g")).setText("jazz");
        run(h.page.rootItem, "Search").activate();
        assertEquals("POST search|q: B|g: jazz|Home|", text(h.await("search").page.rootItem));
        // HTML GET form, with its mandatory field empty first
        h = open(base + "page.html", "page.html");
        ((TextInputField) h.page.formVars.get("q")).setText("A b");
        ((ChoiceBox) h.page.formVars.get("m")).setText("sad");
        ItemSequence get = run(h.page.rootItem, "Send by GET");
        get.activate();
        // The first submit is held back by the empty mandatory mail field, which takes the focus.
        assertSame(h.page.formVars.get("mail"), h.page.getItem(h.page.focusIndex));
        ((TextInputField) h.page.formVars.get("mail")).setText("m&n");
        get.activate();
        // Fields come back in form order, with empty ones included and "m&n" intact through the
        // query string.
        assertEquals("GET search|q: A b|pw: |pin: |mail: m&n|note: |g: rock|m: sad|Home|",
                text(h.await("search?").page.rootItem));
    }

    @Test
    public void forwards() throws Exception {
        // Each open waits for the forward's target, not the requested page.
        open(base + "fwd.html", "index.wml");
        open(base + "enter.wml", "page.html");
        long t = System.currentTimeMillis();
        Host h = open(base + "timer.wml", "timer.wml");
        h.done = "";
        h.await("index.wml");
        // The timer forward may fire no sooner than 2 s after opening.
        assertTrue(System.currentTimeMillis() - t >= 2000);
        h = open(base + "timed.html", "timed.html");
        assertEquals(base + "page.html", h.page.redirectUrl);
        int loads = h.await("page.html").loads;
        // the forward fires once
        Thread.sleep(2500);
        assertEquals(loads, h.loads);
    }

    @Test
    public void redirectAndErrorPages() throws Exception {
        // The moved URL ends on the content of page.html, whose title is Music Page.
        Host h = open(base + "moved", "moved");
        assertEquals("Music Page|", text(h.page.topBar));
        h = open(base + "missing", "missing");
        assertEquals("Connection error|", text(h.page.topBar));
        // A server error still completes the load, with an error page in place of content.
        assertEquals("Server error: Not Found (404)|", text(h.page.rootItem));
        assertTrue(h.page.completed);
        h = open(base + "bad.wml", "bad.wml");
        assertTrue(text(h.page.rootItem).startsWith("Network error: "));
        // Nothing is expected to listen on port 1, so the connection fails; await still matches
        // because the URL is kept.
        h = open("http://127.0.0.1:1/shop/index.wml", "index.wml");
        assertEquals("Connection error|", text(h.page.topBar));
        assertTrue(text(h.page.rootItem).startsWith("Network error: "));
    }

    @Test
    public void cssMatching() throws Exception {
        StyleManager sm = new StyleManager(null);
        // A comment, an @import, an @media block and a descendant selector add no rule; otherwise
        // p would end white or #123.
        sm.parseStyleSheet("/* c */ @import url(x.css); p { color: red; padding: 1px 2px 3px 4px }"
                + " .a, h2 { color: #00f } p.a { color: #0f0 } @media handheld { p { color: #fff } } div p { color: #123 }"
                + " p.b { font-weight: bold; width: 50% }", null);
        assertEquals(0xFF0000, sm.getStyle("p", null, null).getColor());
        // Four padding values run top, right, bottom, left, so left is 4 and right 2.
        assertEquals(4, sm.getStyle("p", null, null).getLeftPad());
        assertEquals(2, sm.getStyle("p", null, null).getRightPad());
        assertEquals(0x0000FF, sm.getStyle("h2", null, null).getColor());
        assertEquals(0x0000FF, sm.getStyle("span", "x a", null).getColor());
        // p.a is applied after p and .a, so green wins.
        assertEquals(0x00FF00, sm.getStyle("p", "a", null).getColor());
        // inherited: colour and font, not padding or width
        ItemStyle child = sm.getStyle("span", null, sm.getStyle("p", "b", null));
        assertEquals(0xFF0000, child.getColor());
        assertTrue(child.getFont().isBold());
        assertEquals(0, child.getLeftPad());
        assertEquals(-1, child.getPreferredWidth(100));
        assertEquals(50, sm.getStyle("p", "b", null).getPreferredWidth(100));
    }

    @Test
    public void urlResolution() {
        // Resolution follows URL rules: a relative path replaces the last segment, ../ climbs, /
        // keeps the host, // the scheme, ? the path.
        String b = "http://h:1/shop/a/page.wml?x=1";
        assertEquals("http://h:1/shop/a/b.wml", BasePage.resolve(b, "b.wml"));
        assertEquals("http://h:1/shop/b.wml", BasePage.resolve(b, "../b.wml"));
        assertEquals("http://h:1/b.wml", BasePage.resolve(b, "/b.wml"));
        assertEquals("http://g/b.wml", BasePage.resolve(b, "//g/b.wml"));
        assertEquals("http://h:1/shop/a/page.wml?y=2", BasePage.resolve(b, "?y=2"));
        assertEquals("ftp://x/y", BasePage.resolve(b, "ftp://x/y"));
        assertEquals("http://h:1/x", BasePage.resolve("http://h:1", "x"));
    }
}
