/*
 * Declares the callbacks through which a BrowserPage reports to its host: repaint requests, state
 * and bounds changes, focus moves, navigation to a URL with its method, request info, form data
 * and headers, the end of a load, and the making of form items. Each takes the page first, so one
 * listener can serve several pages.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * The host of a BrowserPage: told of repaints, focus, navigation and finished loads.
 */
public interface PageListener {

    void onRepaintRequest(BrowserPage page);

    void onStateChanged(BrowserPage page);

    void onBoundsChanged(BrowserPage page, int x, int y, int width, int height);

    Displayable getDisplayable(BrowserPage page);

    void onFocusChanged(BrowserPage page, boolean textField, boolean canDelete);

    void onNavigate(BrowserPage page, String url, int method, RequestInfo requestInfo, String formData,
            Hashtable headers, boolean singular);

    void onLoadFinished(BrowserPage page, boolean completed, RequestInfo pending);

    Widget createItem(BasePage page, LayoutNode node, ItemStyle style, boolean labelOnLeft, ItemLayout layout,
            String key, String label, int type, int maxLength, MarkupParser parser);
}
