/*
 * Abstract controller that keeps one process-wide instance, the current Screen and a title, while
 * subclasses supply page loading, text lookup and library callbacks. Item requests go from
 * openItem or fetchItem to runInBackground, which starts a thread that asks the registered
 * instance to loadPage and then showScreen, so setInstance must be called before any request runs.
 * showScreen is synchronized and hides the old screen before swapping, while setScreen swaps
 * without showing. Commands that no subclass handles are logged with a description of their type
 * and value.
 */
import java.util.Vector;

// Abstract controller that manages screen lifecycle and command dispatch
public abstract class BaseController {
    /**
     * Process-wide controller used by the static helpers and the background threads; null until
     * setInstance is called.
     */
    private static BaseController instance;
    /**
     * Becomes true once ItemStarter.start reports success; after that resolveItem does nothing.
     */
    public boolean loaded;
    public Screen screen;
    public String title;
    private boolean started = false;

    public abstract void onEnter();

    public abstract String localize(String key);

    public abstract void refresh();

    public void onIdle() {
    }

    public boolean canExit() {
        return false;
    }

    public void processArgs(String[] args) {
        processArgsWithFlag(args, false);
    }

    public void processArgsWithFlag(String[] args, boolean isStartup) {
    }

    // Main command dispatcher — subclasses override to handle commands
    public void handleCommand(Object command, Screen targetScreen) {
        // The default logs code 8492 with the command's type and value; targetScreen is not used.
        StringBuffer error = new StringBuffer();
        error.append("command not handled: ").append(Describer.describeType(command));
        error.append(" ").append(Describer.describeValue(command));
        AppSettings.logError(8492, error.toString());
    }

    public void clearScreen() {
        // If hide throws, the exception is swallowed and the assignment below is skipped, so
        // screen keeps its old value.
        try {
            if (this.screen != null) {
                this.screen.hide();
            }
            this.screen = null;
        } catch (Exception e) {
        }
    }

    public final void begin() {
        if (!this.started) {
            this.started = true;
        }
        onEnter();
    }

    public static void startDownload() {
        // Builds a download request under the default ItemScreen's parentId and sends it through
        // the registered instance's fetchItem, so the item is resolved before anything loads.
        ItemRequest request = new ItemRequest("btn.download", true, ItemScreen.getDefault().parentId);
        request.source = "ingrace";
        getInstance().fetchItem(request);
    }

    public abstract ItemScreen loadPage(ItemRequest request);

    // Opens an item — either loads it in the background or re-enters the controller
    public final void openItem(ItemRequest request) {
        // A non-null request is loaded on a background thread through the registered instance. A
        // null request makes that instance run onEnter on the calling thread.
        if (request != null) {
            runInBackground(request);
            return;
        }
        getInstance().onEnter();
    }

    public final void fetchItem(ItemRequest request) {
        resolveItem(request);
        // The load runs only when resolveItem succeeded now or earlier; if ItemStarter.start
        // returns false nothing loads, and the next call tries again.
        if (this.loaded) {
            runInBackground(request);
        }
    }

    public final void resolveItem(ItemRequest request) {
        if (!this.loaded) {
            this.loaded = new ItemStarter().start(request);
        }
    }

    // Spawns a background thread to load and display a page from a request
    public static void runInBackground(ItemRequest request) {
        // The thread looks up the instance when it runs, not when the request is made, so
        // whichever controller is registered then loads and shows the page. showScreen's lock
        // orders the screen swaps of concurrent loads.
        new Thread(new Runnable() {
            public final void run() {
                BaseController controller = BaseController.getInstance();
                ItemScreen screen = controller.loadPage(request);
                controller.showScreen(screen);
            }
        }).start();
    }

    public final void openDefault() {
        showScreen(ItemScreen.getDefault());
    }

    public final void refreshScreen() {
        if (this.screen != null) {
            this.screen.refresh();
        }
    }

    public void setTitle(String text) {
        this.title = text;
    }

    public final void clearTitle() {
        this.title = null;
    }

    // Replaces the current screen without showing the new one
    public final void setScreen(Screen newScreen) {
        // Passing the current screen again does nothing, so it is not hidden.
        if (this.screen != newScreen) {
            if (this.screen != null) {
                this.screen.hide();
            }
            this.screen = newScreen;
        }
    }

    /**
     * Unlike setScreen, this also hides and re-shows the same screen. onScreenShown runs after
     * screen is updated but before show. newScreen must not be null, since show is called on it.
     */
    public final synchronized void showScreen(Screen newScreen) {
        if (this.screen != null) {
            this.screen.hide();
        }
        this.screen = newScreen;
        onScreenShown();
        newScreen.show();
    }

    public void onScreenShown() {
    }

    public static BaseController getInstance() {
        return instance;
    }

    public static void setInstance(BaseController controller) {
        instance = controller;
    }

    public abstract void onTrackSelected(Library library, String title, String artist, String genre, String path, int bitrate, int index);

    public abstract void onAlbumSelected(Library library, String albumTitle, String year, String genre, String duration, String artist, int index, int trackCount, Vector tracks);

    public abstract void onNavigate(Library library, String path, String page, String item, String subItem);

    public abstract void onToggle(Library library, String key, String value, Boolean enabled);
}
