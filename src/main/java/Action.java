/** An action bound to a key. */
public interface Action {
}
