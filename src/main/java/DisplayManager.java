import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Shows the program's screens and keeps the current one
public abstract class DisplayManager {
    private static DisplayManager instance;
    public Display display = Display.getDisplay(AppSettings.getInstance());
    public Navigation navigation = new Navigation();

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
}
