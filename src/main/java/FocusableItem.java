// A page item that takes keys while it has the focus
public interface FocusableItem {
    boolean handleKey(int keyCode, int gameAction, boolean repeated);

    boolean isFocusable();
}
