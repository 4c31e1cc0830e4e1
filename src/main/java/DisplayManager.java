import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Shows the program's screens and keeps the current one
public abstract class DisplayManager {
    private static DisplayManager instance;
    public Display display = Display.getDisplay(AppSettings.getInstance());
    public Navigation navigation = new Navigation();
    // The one dispatcher of every softkey; its listener is the registered controller
    public CommandDispatcher commands = new CommandDispatcher(null);

    public DisplayManager() {
        instance = this;
    }

    public static DisplayManager getInstance() {
        return instance;
    }

    public void show(Displayable s) {
        this.navigation.current = s;
        this.display.setCurrent(s);
    }

    public void addCommand(Displayable d, Command c, Object data) {
        this.commands.listener = (ItemListener) BaseController.getInstance();
        this.commands.registerCommand(c, data);
        d.addCommand(c);
        d.setCommandListener(this.commands);
    }

    public void setReturnScreen(PlayerScreen s, Displayable returnTo) {
        s.returnScreen = returnTo;
    }

    public boolean useFullPlayer() {
        return AppSettings.getInstance().settings.getBoolean("useDataSourcePlayback", false);
    }

    // Only a player is painted here; any other canvas gets nothing drawn
    public boolean paintCanvas(Object canvas, Object g) {
        if (canvas instanceof PlayerCanvas) {
            ((PlayerCanvas) canvas).paintPlayer((Graphics) g);
            return true;
        }
        return false;
    }

    public abstract PlayerView createPlayer(MediaItem item, String format, String artist, String title,
            boolean loop);
}
