/*
 * Stacks child nodes vertically inside the margins and paints them. layout adds the margins and
 * each child's outer height into height and, unless fixedWidth is set, narrows width to the
 * children's right edge. paint relies on that top-to-bottom order to stop at the first child below
 * the clip.
 */
import javax.microedition.lcdui.Graphics;

public class ItemGroup extends ContainerNode {
	public boolean lockedHeight;

	public ItemGroup(BasePage page, LayoutNode parent, ItemStyle style, boolean focusable,
			ItemLayout layout, boolean unused) {
		super(page, parent, style, focusable, layout, unused);
	}

	public void onBeforeLayout() {
	}

	/**
	 * EllipsisItem children are validated only when the inherited check passes, and their results
	 * are ignored.
	 */
	public final boolean validate() {
		if (super.validate()) {
			int count = childCount();
			for (int i = 0; i < count; i++) {
				Object child = super.children.elementAt(i);
				if (child instanceof EllipsisItem) {
					((EllipsisItem) child).validate();
				}
			}
			return true;
		}
		return false;
	}

	// Stacks the children vertically inside the margins
	public void layout(int pageX, int y, int w, int h, int[] lowestPosition) {
		super.layout(pageX, y, w, h, lowestPosition);
		onBeforeLayout();
		int startY = y;
		// This is the height left by the inherited layout, where -1 means no preset. Otherwise
		// children get it minus both margins, and it replaces the summed height at the end unless
		// lockedHeight is set.
		int presetHeight = this.height;
		int topMargin = topMargin();
		int bottomMargin = bottomMargin();
		this.height = topMargin;

		startY += this.height;

		int leftMargin = leftMargin();
		int startX = pageX + leftMargin;
		int rightMargin = rightMargin();
		int childWidth = width - leftMargin - rightMargin;
		int childHeight = presetHeight - topMargin - bottomMargin;
		int childCount = childCount();

		// Both margins are counted before any child, so with margins 2 and 3 and children of outer
		// height 10 and 15 the height comes to 30.
		this.height += bottomMargin;
		int maximumRight = this.x;
		if (childCount > 0) {
			int[] childState = new int[1];
			for (int i = 0; i < childCount; i++) {
				LayoutNode child = (LayoutNode) super.children.elementAt(i);

				child.layout(startX, startY, childWidth, childHeight, childState);
				int childOuterHeight = child.getOuterHeight();
				startY += childOuterHeight;
				this.height += childOuterHeight;

				// A child for which isChildVisible is false still adds its height, but the loop
				// stops before its right edge is counted.
				if (!isChildVisible(i)) {
					break;
				}

				if (!fixedWidth) {
					maximumRight = Math.max(maximumRight, child.x + child.width);
				}

			}
		}
		if (!fixedWidth) {
			//Shrink to the rightmost edge of the children
			width = Math.min(width, maximumRight - this.x + rightMargin);
		}
		if (presetHeight != -1 && !lockedHeight) {
			this.height = presetHeight;
		}
	}

	public boolean isChildVisible(int index) {
		return true;
	}

	public final void accept(LayoutVisitor v) {
		v.begin();
		layout(v.x, v.y, v.width(), v.height, null);
		v.advance(height);
	}

	public void paint(Graphics g, ClipRect clip) {
		if (!(this.y + height > clip.y
				&& this.y < clip.y
						+ clip.height)) {
			return;
		}
		super.paint(g, clip);
		int count = childCount();
		for (int i = 0; i < count; i++) {
			LayoutNode child = (LayoutNode) super.children.elementAt(i);
			int childY = child.getTop();
			if (childY + child.getOuterHeight() > clip.y) {
				if (childY >= clip.y + clip.height) {
					break;
				}
				child.paint(g, clip);
			}
		}
	}

}
