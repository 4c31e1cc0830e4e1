// Receives the data of a command or a background task
public interface ItemListener {
    void onCommand(Object data);
}
