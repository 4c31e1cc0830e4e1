// Layout hint passed to the node constructors (callers pass null)
public interface ItemLayout {
}
