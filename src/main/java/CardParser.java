/*
 * Walks pull-parser events recursively from a card or body start tag. It builds nested ItemGroup
 * blocks under one ScrollableItem root and fills each block with line boxes of text runs, fields
 * and choice boxes. State such as the open block, line, link, form and waiting anchor names is
 * saved and restored around nested elements. Each element's content is read by a call to content
 * that stops at its end tag. Anchors, access keys, focusable runs and named form fields are
 * registered on the page as they are made. Timer and forward events are left in public fields for
 * the caller.
 */
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds the layout tree of a WML card or an XHTML body. Called on the start
 * tag; leaves the parser on the matching end tag.
 */
public class CardParser {

    public ScrollableItem root;
    public String timerUrl; // the go href of an ontimer or onenterforward event, unresolved
    /**
     * Stays -1 until a timer element is read, then holds its value in milliseconds.
     */
    public long timerDelay = -1;
    /**
     * True when timerUrl came from onenterforward rather than ontimer.
     */
    public boolean forwardNow;

    private final BrowserPage page;
    private final MarkupParser p;
    private final StyleManager sm;

    private ContainerNode block; // takes the block children
    private ItemStyle blockStyle;
    private EllipsisItem line; // the open line box of the block, or null
    private boolean nowrap;
    private boolean spaceBefore; // the line ends in a space
    /**
     * True inside pre: leading spaces are kept.
     */
    private boolean pre;

    private LinkEvent link; // the open link, its form fields and access key
    private Vector fields;
    private char accessKey;
    /**
     * Type of the enclosing onevent element, or null outside one.
     */
    private String onevent;

    private Vector formFields; // the open form: fields, action and method
    private String formAction;
    /**
     * 1 for post and 0 otherwise, the same coding as LinkEvent's method.
     */
    private int formMethod;

    private final Vector anchors = new Vector(); // names waiting for the next node
    /**
     * Node registered most recently; submit ties form fields to it.
     */
    private LayoutNode last;

    public CardParser(BrowserPage page, MarkupParser p, StyleManager s, boolean isFirst) throws Exception {
        this.page = page;
        this.p = p;
        this.sm = s;
        ItemStyle style = styleOf(p.tagName, null);
        // Time left until the page's refresh deadline, or 0 when none is set.
        long delay = page.refreshDeadline == -1 ? 0 : page.refreshDeadline - System.currentTimeMillis();
        root = new ScrollableItem(page, style, null, delay, page.redirectUrl);
        block = root;
        blockStyle = style;
        last = root;
        // The root's content is parsed first; names still waiting at the end go to the last node
        // made.
        content(style);
        anchor(last);
    }

    private ItemStyle styleOf(String tag, ItemStyle parent) {
        // Style from the tag and class, with the element's inline style applied on top.
        ItemStyle st = sm.getStyle(tag, attr("class"), parent);
        String inline = attr("style");
        if (inline != null) {
            st.apply(StyleManager.parseDeclarations(inline));
        }
        return st;
    }

    private String attr(String name) {
        return p.getAttribute(null, name);
    }

    private int intAttr(String name, int dflt) {
        try {
            // A missing or non-numeric attribute gives the default.
            return Integer.parseInt(attr(name).trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    // registers a new node: it takes the waiting anchor names
    private LayoutNode anchor(LayoutNode n) {
        // Every name waiting since the last node points to this one, e.g. an element with id x
        // followed by text makes x refer to that text run.
        for (int i = 0; i < anchors.size(); i++) {
            page.anchors.put(anchors.elementAt(i), n);
        }
        anchors.removeAllElements();
        last = n;
        return n;
    }

    private void breakLine() {
        // The next text starts a new line box.
        line = null;
        spaceBefore = false;
    }

    private EllipsisItem line() {
        if (line == null) {
            // Made lazily in the current block, with a copy of the block's style and its nowrap
            // mode.
            line = new EllipsisItem(page, block, new ItemStyle(blockStyle), null, nowrap, false);
            spaceBefore = false;
        }
        return line;
    }

    // parses up to the end tag of the current element
    private void content(ItemStyle style) throws Exception {
        while (true) {
            int type = p.nextEvent();
            if (type == XmlPullParser.END_TAG) {
                return;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new Exception("unexpected end of document");
            } else if (type == XmlPullParser.START_TAG) {
                element(style);
            } else if (type == XmlPullParser.TEXT) {
                text(BrowserPage.readText(p, true, pre), style);
            }
        }
    }

    private void text(String s, ItemStyle style) {
        // Outside pre, one leading space is dropped at the start of a line or after a run that
        // ended in whitespace, so runs are not separated by a double space.
        if (!pre && (line == null || spaceBefore) && s.startsWith(" ")) {
            s = s.substring(1);
        }
        if (s.length() == 0) {
            return;
        }
        // Remembers whether this run ended in whitespace, for the next run.
        spaceBefore = StyleManager.isWhitespace(s.charAt(s.length() - 1));
        // The run carries the open link, so text inside a link belongs to that link.
        ItemSequence run = new ItemSequence(page, line(), style, s, link);
        run.nowrap = nowrap;
        item(run);
    }

    // a new focusable item of the open link, or a field
    private void item(LayoutNode n) {
        anchor(n);
        // A run of a link gets the link's field list, shared with the link's other runs.
        if (n instanceof ItemSequence && link != null) {
            ((ItemSequence) n).fields = fields;
        }
        // The waiting access key goes to the first focusable item after it and is then cleared.
        if (accessKey != 0 && n instanceof PageItem) {
            page.accessKeys.put(new Character(accessKey), n);
            accessKey = 0;
        }
    }

    private static boolean isBlock(String tag) {
        // The tag is looked up between spaces so that p does not match pre.
        return " p div h1 h2 h3 h4 h5 h6 li tr td th fieldset form pre center ul ol dl dt dd table blockquote address "
                .indexOf(" " + tag + " ") >= 0;
    }

    private void element(ItemStyle parent) throws Exception {
        String tag = p.tagName.toLowerCase();
        String id = attr("id");
        // WML anchors and XHTML a elements without an id use their name attribute.
        if (id == null && (tag.equals("a") || tag.equals("anchor"))) {
            id = attr("name");
        }
        if (id != null) {
            anchors.addElement(id);
        }
        ItemStyle style = styleOf(tag, parent);
        // Read from any element; it waits for the next item.
        if (attr("accesskey") != null && attr("accesskey").length() > 0) {
            accessKey = attr("accesskey").charAt(0);
        }

        if (tag.equals("br")) {
            breakLine();
            content(style);
        } else if (tag.equals("form")) {
            formFields = new Vector();
            formAction = attr("action");
            formMethod = "post".equalsIgnoreCase(attr("method")) ? 1 : 0;
            block(style);
            // Fields after the form ends are no longer collected.
            formFields = null;
        } else if (tag.equals("marquee")) {
            // A marquee gets its own nowrap line in the current block; afterwards nowrap is
            // restored and the line is closed.
            style.set("display", "-wap-marquee");
            if (attr("loop") != null) {
                style.set("-wap-marquee-loop", attr("loop"));
            }
            breakLine();
            boolean outerNowrap = nowrap;
            nowrap = true;
            line = new EllipsisItem(page, block, style, null, true, false);
            content(style);
            nowrap = outerNowrap;
            breakLine();
        } else if (isBlock(tag)) {
            block(style);
        } else if ((tag.equals("a") && attr("href") != null) || tag.equals("anchor")) {
            String href = attr("href");
            // Fragment links stay unresolved and others are resolved against the page base; a WML
            // anchor without href opens a link with a null address that a nested go can set.
            openLink(href == null ? null : href.startsWith("#") ? href : page.resolveUrl(href), 0, null);
            content(style);
            link = null;
        } else if (tag.equals("do")) {
            // A do element is a link with its own field list, labelled by its label, else its
            // type, else OK.
            openLink(null, 0, new Vector());
            String label = attr("label");
            text(label != null ? label : attr("type") != null ? attr("type") : "OK", style);
            content(style);
            link = null;
        } else if (tag.equals("go")) {
            String href = attr("href");
            // Inside ontimer or onenterforward the address is kept unresolved for the caller
            // instead of changing a link.
            if ("ontimer".equals(onevent) || "onenterforward".equals(onevent)) {
                timerUrl = href;
                forwardNow = onevent.equals("onenterforward");
            } else if (link != null && href != null) {
                // Inside an open link, go sets that link's address and method.
                link.url = page.resolveUrl(href);
                link.method = "post".equalsIgnoreCase(attr("method")) ? 1 : 0;
                // When the link has no field list yet, one is made and given to every run of this
                // link made so far, so the postfields that follow reach them.
                if (fields == null) {
                    fields = new Vector();
                    for (int i = 0; i < page.linkItems.size(); i++) {
                        Object item = page.linkItems.elementAt(i);
                        if (item instanceof ItemSequence && ((ItemSequence) item).link == link) {
                            ((ItemSequence) item).fields = fields;
                        }
                    }
                }
            }
            content(style);
        } else if (tag.equals("postfield") || tag.equals("setvar")) {
            if (fields != null && attr("name") != null) {
                // Postfield and setvar both add a name and value pair; a missing value becomes an
                // empty string.
                fields.addElement(new Object[] { attr("name"), attr("value") != null ? attr("value") : "" });
            }
            content(style);
        } else if (tag.equals("onevent")) {
            onevent = attr("type");
            content(style);
            onevent = null;
        } else if (tag.equals("timer")) {
            // WML timer values are tenths of a second, e.g. value 50 gives 5000 ms.
            timerDelay = intAttr("value", 0) * 100L;
            content(style);
        } else if (tag.equals("input")) {
            input(style);
        } else if (tag.equals("textarea")) {
            String name = attr("name");
            // A textarea defaults to 3 rows and no column limit; its text is read as the initial
            // value.
            int rows = intAttr("rows", 3);
            int cols = intAttr("cols", -1);
            field(name, new TextInputField(page, line(), style, true, null, null, attr("title"),
                    BrowserPage.readCardText(p, false), false, accessKey, false, cols, -1, rows, true));
        } else if (tag.equals("select")) {
            select(style);
        } else if (tag.equals("img")) {
            // Only an image's alt text is shown.
            if (attr("alt") != null) {
                text(attr("alt"), style);
            }
            content(style);
        } else if (tag.equals("head") || tag.equals("script") || tag.equals("title") || tag.equals("template")) {
            // These elements are read to their end and add nothing to the layout.
            BrowserPage.readCardText(p, false);
        } else {
            content(style); // inline or unknown: its content in the line
        }
    }

    private void openLink(String url, int method, Vector f) {
        // A new link replaces any open one; the caller clears it after its content.
        link = new LinkEvent(url, method, null, null);
        fields = f;
    }

    private void block(ItemStyle style) throws Exception {
        // The outer block state is saved so that the nested block's settings end with it.
        ContainerNode outerBlock = block;
        ItemStyle outerStyle = blockStyle;
        boolean outerNowrap = nowrap;
        boolean outerPre = pre;
        breakLine();
        block = (ContainerNode) anchor(new ItemGroup(page, outerBlock, style, false, null, false));
        blockStyle = style;
        // nowrap comes from the mode attribute or the white-space style and is not inherited from
        // the outer block.
        nowrap = "nowrap".equals(attr("mode")) || "nowrap".equals(style.props.get("white-space"));
        // pre is inherited, so blocks nested in pre keep it.
        pre = pre || p.tagName.equals("pre");
        content(style);
        block = outerBlock;
        blockStyle = outerStyle;
        nowrap = outerNowrap;
        pre = outerPre;
        breakLine();
    }

    private void input(ItemStyle style) throws Exception {
        // The type defaults to text; hidden inputs only add a fixed pair to the open form.
        String type = attr("type") == null ? "text" : attr("type").toLowerCase();
        String name = attr("name");
        String value = attr("value");
        if (type.equals("hidden")) {
            if (formFields != null && name != null) {
                formFields.addElement(new Object[] { name, value == null ? "" : value });
            }
        } else if (type.equals("submit") || type.equals("button")) {
            // Submit and button inputs both make a submit link labelled by their value, else
            // Submit.
            submit(value != null ? value : "Submit", style);
        } else {
            // The format and emptyok=false are passed to the field through its style.
            if (attr("format") != null) {
                style.set("-wap-input-format", attr("format"));
            }
            if ("false".equals(attr("emptyok"))) {
                style.set("-wap-input-required", "true");
            }
            // Password inputs are masked; size and maxlength default to -1, with one row.
            field(name, new TextInputField(page, line(), style, true, null, null, attr("title"), value, false,
                    accessKey, type.equals("password"), intAttr("size", -1), intAttr("maxlength", -1), 1, false));
        }
        // The input's content, usually empty, is parsed up to its end tag.
        content(style);
    }

    private void submit(String label, ItemStyle style) {
        // Outside a form no submit link is made.
        if (formFields == null) {
            return;
        }
        LinkEvent outer = link;
        Vector outerFields = fields;
        // The submit link uses the form's resolved action and method and its live field list, so
        // fields that follow the button are sent too.
        openLink(page.resolveUrl(formAction), formMethod, formFields);
        text(label, style);
        // Each field not yet tied to a form is tied to the node made last, normally this submit's
        // label run, so the first submit of a form claims its earlier fields.
        for (int i = 0; i < formFields.size(); i++) {
            Object input = ((Object[]) formFields.elementAt(i))[1];
            if (input instanceof ItemBase && ((ItemBase) input).form == null) {
                ((ItemBase) input).form = (PageItem) last;
            }
        }
        // The enclosing link and its fields are restored.
        link = outer;
        fields = outerFields;
    }

    private void field(String name, ItemBase item) {
        item(item);
        // Unnamed fields are shown but are not registered as form data or variables.
        if (name != null) {
            page.formVars.put(name, item);
            if (formFields != null) {
                formFields.addElement(new Object[] { name, item });
            }
        }
    }

    private void select(ItemStyle style) throws Exception {
        boolean multiple = attr("multiple") != null;
        String name = attr("name");
        ChoiceBox box = new ChoiceBox(page, line(), style, true, null, null, attr("title"), false, accessKey,
                intAttr("size", multiple ? 4 : 1), multiple);
        Vector rows = new Vector();
        boolean any = false;
        // Only option start tags are used up to the closing select; other events are skipped.
        while (true) {
            int type = p.nextEvent();
            if (type == XmlPullParser.END_TAG && p.tagName.equals("select")) {
                break;
            }
            if (type == XmlPullParser.START_TAG && p.tagName.equals("option")) {
                String value = attr("value");
                boolean selected = attr("selected") != null;
                boolean disabled = attr("disabled") != null;
                any |= selected;
                // The option's text becomes its label.
                String label = BrowserPage.readCardText(p, false);
                rows.addElement(new ListItem(page, box, sm.getStyle("option", null, style), label, value, selected,
                        disabled));
            }
        }
        // A single select with no selected option selects the first one.
        if (!any && !multiple && rows.size() > 0) {
            ((ListItem) rows.elementAt(0)).selected = true;
            ((ListItem) rows.elementAt(0)).setChecked(true);
        }
        box.setItems(rows);
        field(name, box);
    }
}
