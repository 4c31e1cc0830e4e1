// An item whose value can be set from saved text (history restore)
public interface ItemLayout2 {
    void setText(String text);
}
