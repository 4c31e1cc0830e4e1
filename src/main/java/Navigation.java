import javax.microedition.lcdui.Displayable;

// The screen shown now
public final class Navigation {
    public Displayable current;
}
