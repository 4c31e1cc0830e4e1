// A container that lays its children out inline
public abstract class ItemContainer extends ContainerNode {

    public ItemContainer(BasePage page, LayoutNode parent, ItemStyle style, boolean focusable, ItemLayout layout,
            boolean unused) {
        super(page, parent, style, focusable, layout, unused);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Only the style reference is replaced; children and layout are left as they are.
     */
    public void updateLayout(ItemStyle s) {
        style = s;
    }
}
