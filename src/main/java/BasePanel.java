/** A panel that draws a background. */
public abstract class BasePanel {
}
