/*
 * A canvas that hosts one BrowserPage: it acts as the page's listener, repaints whenever the page
 * asks, and passes key presses, repeats and releases on to it. getDefault builds one shared screen
 * on the first configured server's URL and starts loading it. After each load the page is sized to
 * the canvas and asked to report its focus, and that report shows or hides the Delete softkey.
 * Commands other than Delete go to whatever listener was set from outside.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The shop screen: hosts one BrowserPage, lays it out after each load, paints
 * it, hands it the keys and opens what its links and forms ask for.
 */
public class ItemScreen extends Screen implements PageListener, CommandListener {

    private static ItemScreen instance;

    public String parentId;
    public BrowserPage page;
    final Command delete = new Command("Delete", Command.ITEM, 1);
    private boolean deleteShown;
    private CommandListener next; // the listener set from outside gets the other commands

    /** The home screen, opened on the first shop server's page. */
    public static synchronized ItemScreen getDefault() {
        if (instance == null) {
            instance = new ItemScreen();
            String url = null;
            try {
                // If the configuration yields no server, the error is logged and url stays null,
                // yet the page is still created and loaded with it.
                url = ServerEntry.parseServers(AppSettings.getInstance().config.values, 1)[0].versionedUrl;
            } catch (Exception e) {
                AppSettings.logError(5120, e);
            }
            instance.page = new BrowserPage(url, instance, null, null, null, null);
            instance.page.load(null);
            DisplayManager.getInstance().addCommand(instance,
                    new Command("Library", Command.SCREEN, 2), "pl.pendingDownload");
            DisplayManager.getInstance().addCommand(instance, new Command("Exit", Command.EXIT, 3), "exit");
        }
        return instance;
    }

    public ItemScreen() {
        // Registers this screen with the Canvas itself; the override below only stores the outside
        // listener, so Delete keeps reaching commandAction.
        super.setCommandListener(this);
    }

    public void setCommandListener(CommandListener l) {
        next = l;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == delete) {
            synchronized (page) { // the text field's timers run under the page lock
                page.backspace();
            }
            repaint();
        } else if (next != null) {
            next.commandAction(c, d);
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (page != null) {
            page.paint(g, new ClipRect(0, 0, getWidth(), getHeight()));
        }
    }

    /**
     * Keeps the page bounds matched to the canvas between loads, as onLoadFinished does after each
     * one.
     */
    protected void sizeChanged(int w, int h) {
        if (page != null) {
            page.setBounds(0, 0, w, h);
        }
    }

    /**
     * MIDP's getGameAction throws for a key code that is not valid; 0 then means no game action.
     */
    private int gameAction(int key) {
        try {
            return getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike paint, the key handlers do not test page for null, so page must be set before keys
     * arrive.
     */
    protected void keyPressed(int key) {
        page.handleKey(key, gameAction(key), false);
        repaint();
    }

    protected void keyRepeated(int key) {
        page.handleKey(key, gameAction(key), true);
        repaint();
    }

    protected void keyReleased(int key) {
        page.handleKeyRelease(key, gameAction(key), false);
        repaint();
    }

    public void onRepaintRequest(BrowserPage p) {
        repaint();
    }

    public void onStateChanged(BrowserPage p) {
        repaint();
    }

    public void onBoundsChanged(BrowserPage p, int x, int y, int width, int height) {
        repaint();
    }

    public Displayable getDisplayable(BrowserPage p) {
        return this;
    }

    /** Offers the Delete softkey while the focused text field has a character to delete. */
    public synchronized void onFocusChanged(BrowserPage p, boolean textField, boolean canDelete) {
        // deleteShown tracks whether Delete is on screen, so the command is added or removed only
        // when the state flips.
        boolean show = textField && canDelete;
        if (show != deleteShown) {
            deleteShown = show;
            if (show) {
                addCommand(delete);
            } else {
                removeCommand(delete);
            }
        }
    }

    public void onNavigate(BrowserPage p, String url, int method, RequestInfo requestInfo, String formData,
            Hashtable headers, boolean singular) {
        if (formData != null) {
            p.submitForm(url, formData, method);
        } else if (AppController.formatFor(url) != null) {
            BaseController.getInstance().onTrackSelected(null, url.substring(url.lastIndexOf('/') + 1), null, null,
                    url, 0, -1);
        } else {
            p.loadUrl(url);
        }
    }

    public void onLoadFinished(BrowserPage p, boolean completed, RequestInfo pending) {
        // Runs whether or not the load completed, so the page is always laid out to the current
        // canvas size and its focus state is reported again.
        p.setBounds(0, 0, getWidth(), getHeight());
        p.notifyFocus();
        repaint();
    }

    public Widget createItem(BasePage p, LayoutNode node, ItemStyle style, boolean labelOnLeft, ItemLayout layout,
            String key, String label, int type, int maxLength, MarkupParser parser) {
        return null;
    }
}
