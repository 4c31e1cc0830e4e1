/** The owner of a TextField. */
public interface InputOwner {
}
