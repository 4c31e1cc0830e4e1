/*
 * Paints a white screen with a centred splash image while Startup reports running, hands
 * PlayerCanvas painting to the player, and otherwise defers to DisplayManager. While ready, a
 * pending client request in connection mode 2 is processed on a worker thread, and the static busy
 * flag stops painting until it ends. The static displayState, canvas and keysSuppressed feed
 * applyHardKeys, which maps or clears the media hard keys on ready/not-ready transitions, on
 * player paints and when suppression changes. createPlayer picks a full or compact player screen
 * and shows it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashController extends DisplayManager {

    /**
     * 0 before the first paint, 1 while ready, 2 otherwise; paintCanvas compares it with the
     * previous value so hard keys are remapped only on a change.
     */
    private static int displayState = 0;

    /**
     * Last canvas painted while ready; cleared when not ready so applyHardKeys never sees a stale
     * PlayerCanvas.
     */
    private static Canvas canvas = null;

    private static Image splashImage;

    /**
     * True while the worker thread runs BackgroundClient.process; paintCanvas returns early until
     * setBusy(false) runs in the worker's finally block.
     */
    private static boolean busy = false;

    private static boolean keysSuppressed = false;

    public SplashController() {
        KeyMap.setSpecialKeys(Canvas.KEY_POUND, Canvas.KEY_STAR);
    }

    public final void startWith(LaunchContext parent) {
        StartupScreen screen = new StartupScreen(parent);
        screen.init();
        show(screen);
    }

    public final boolean isReady() {
        return Startup.isRunning();
    }

    public final boolean paintCanvas(Object currentCanvas, Object g) {
        Canvas c = (Canvas) currentCanvas;
        Graphics gr = (Graphics) g;
        int prev = displayState;
        if (isReady()) {
            // Returning before canvas and displayState are touched keeps them as they were when
            // the worker started.
            if (busy) return true;
            canvas = c;
            displayState = 1;
            if (c instanceof PlayerCanvas) {
                // Applied on every player paint: displayState can stay 1 while the canvas switches
                // to a PlayerCanvas, and the key mapping depends on the canvas type.
                applyHardKeys();
                ((PlayerCanvas) c).paintPlayer(gr);
                return true;
            }
            if (ConnectionSettings.getInstance().getMode() == 2 && Client.hasPendingRequest()) {
                if (c instanceof LoadingCanvas) {
                    // A loading canvas means the client is active, so it is stopped before
                    // background processing starts; a failure to stop is only logged.
                    try {
                        Client.getInstance().stop();
                    } catch (Exception e) {
                        AppSettings.logError(647383, e);
                    }
                }
                // Set before the thread starts so paints arriving meanwhile return early.
                busy = true;
                new Thread(new Runnable() {
                    public final void run() {
                        try {
                            ((BackgroundClient) Client.getInstance()).process();
                        } finally {
                            SplashController.setBusy(false);
                        }
                    }
                }).start();
                return true;
            }
            if (prev != displayState) {
                applyHardKeys();
            }
            // A null Graphics still updates state and keys but draws nothing.
            if (gr != null) {
                drawSplash(c, gr);
            }
            return true;
        } else {
            canvas = null;
            displayState = 2;
            if (prev != displayState) {
                applyHardKeys();
            }
            return super.paintCanvas(currentCanvas, g);
        }
    }

    private static void drawSplash(Canvas c, Graphics gr) {
        // Loaded on first use and kept in a static field for later paints.
        if (splashImage == null) {
            splashImage = ImageCache.getImage("/splash_outer.png");
        }
        int w = c.getWidth();
        int h = c.getHeight();
        gr.setColor(0xFFFFFF);
        gr.fillRect(0, 0, w, h);
        gr.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void setKeysSuppressed(boolean newSuppression) {
        keysSuppressed = newSuppression;
        applyHardKeys();
    }

    public final boolean isKeysSuppressed() {
        return keysSuppressed;
    }

    private static void applyHardKeys() {
        SettingsStore settings = AppSettings.getInstance().preferences;
        boolean musicKeysAlwaysOn = settings.getBoolean("musicKeysAlwaysOn", false);
        boolean useMusicKeys = musicKeysAlwaysOn;
        // Unless forced on, media keys need device support, a PlayerCanvas on screen and no
        // suppression; otherwise all six slots are set to 0.
        if (!musicKeysAlwaysOn) {
            useMusicKeys = KeyMap.getInstance().supportsMediaKeys()
                    && canvas instanceof PlayerCanvas && !keysSuppressed;
        }
        if (useMusicKeys) {
            // Key codes come from preferences, each defaulting to 0; the last two slots are always
            // 0.
            KeyMap.setMediaKeys(settings.getInt("hardkey.previousTrack", 0), settings.getInt(
                    "hardkey.playPause", 0), settings.getInt("hardkey.nextTrack", 0),
                    settings.getInt("hardkey.stop", 0), 0, 0);
        } else {
            KeyMap.setMediaKeys(0, 0, 0, 0, 0, 0);
        }
    }

    public final PlayerView createPlayer(MediaItem item,
                                        String format, String artist, String title,
                                        boolean loop) {
        PlayerScreen screen;
        if (useFullPlayer()) {
            screen = new FullPlayerScreen(item, format, artist, title, loop);
        } else {
            screen = new CompactPlayerScreen(item, format, artist, title, loop);
        }
        // Prepared before it is shown, and the current navigation screen is recorded as its return
        // screen.
        screen.prepare();
        setReturnScreen(screen, super.navigation.current);
        show(screen);
        return screen;
    }

    public final boolean isOpaque() {
        return true;
    }

    /**
     * Returns the assigned value; the worker thread calls it with false when processing ends, even
     * after an exception.
     */
    public static boolean setBusy(boolean busy) {
        return SplashController.busy = busy;
    }
}
