// A screen that the controller shows, hides and refreshes
public abstract class Screen extends AppScreen {
    public void show() {
        DisplayManager.getInstance().show(this);
    }

    public void hide() {
    }

    public void refresh() {
        repaint();
    }
}
