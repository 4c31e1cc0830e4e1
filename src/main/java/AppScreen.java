import javax.microedition.lcdui.Canvas;

// A full-screen canvas of the program
public abstract class AppScreen extends Canvas {
    public void init() {
    }
}
