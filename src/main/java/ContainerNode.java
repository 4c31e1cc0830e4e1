/*
 * Base for layout nodes that keep child nodes in a Vector, along with their page and the content
 * insets taken at construction.
 */
import java.util.Vector;

// A layout node with children
public abstract class ContainerNode extends LayoutNode {
    public Vector children = new Vector();
    public BasePage context;
    public int padStart, padEnd, padRight;

    public ContainerNode(BasePage page, LayoutNode parent, ItemStyle style, boolean focusable, ItemLayout layout,
            boolean unused) {
        super(page, parent, style, focusable, layout, unused);
        context = page;
        // These pads are captured once, when the node is built, while the margin methods below
        // call the inset methods again each time they are used.
        padStart = contentTop();
        padEnd = contentBottom();
        padRight = contentRight();
    }

    public int childCount() {
        return children.size();
    }

    public boolean validate() {
        return false;
    }

    public int topMargin() {
        return contentTop();
    }

    public int bottomMargin() {
        return contentBottom();
    }

    public int leftMargin() {
        return contentLeft();
    }

    public int rightMargin() {
        return contentRight();
    }
}
