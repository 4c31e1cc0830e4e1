import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows either one checked row beside a check mark (single-choice mode) or a row list with an
 * optional scrollbar. FIRE in single-choice mode pops the box up into the container's scrollable
 * area, where it acts as a list until FIRE closes it.
 */
public final class ChoiceBox extends ItemBase implements FocusableItem {
	private Vector items; // [ListItem]
	private int visibleCount;    // number of visible rows, at least 1
	private boolean multiSelect;
	private int focusIndex = -1; // -1 = none
	private int checkedIndex = -1; // -1 = none

	private boolean expanded;
	private int checkX, checkY, checkWidth;

	private int savedX, savedY, savedWidth, savedHeight;
	private int lastWidth, lastHeight;
	private int savedIndex;

	private int contentHeight; // only updated while the item is not expanded
	private boolean dirty;

	// scrollable
	private ItemScroller scroller;

	public ChoiceBox(BasePage page, LayoutNode parent, ItemStyle style,
					 boolean focusable, ItemLayout layout, ItemLayout2 layout2,
					 String label, boolean disabled, char accessKey,
					 int visibleCount, boolean multiSelect)
	{
		super(page, parent, style, focusable, layout, layout2,
				label, null, disabled, accessKey, false);
		this.visibleCount = visibleCount;
		this.multiSelect = multiSelect;
		// Zero or negative counts become 1, so the visible-height formula in layoutItems never
		// multiplies by zero.
		if (this.visibleCount <= 0)
			this.visibleCount = 1;

		scroller = new ItemScroller(this);

		init();
	}

	/** Tells if this item behaves like a single-selection list. */
	private boolean isSingleChoice() {
		// Being expanded turns this off, so a popped-up box gets focus movement and a scrollbar
		// even with one visible row.
		return visibleCount == 1 && !multiSelect && !expanded;
	}

	public final boolean isMultiSelect() {
		return multiSelect;
	}

	public final boolean isScrollable() {
		return !isSingleChoice();
	}

	/**
	 * Must run before any method that reads items. With single select, the first row flagged
	 * selected keeps its check and later ones are unchecked: flags on rows 1 and 3 give
	 * checkedIndex 1 with row 3 unchecked.
	 */
	public final void setItems(Vector items) {
		this.items = items;

		final int itemCount = this.itemCount();

		// uncheck all but one (leave that one as checked)
		if (!multiSelect) {
			for (int i = 0; i < itemCount; i++)
				if (this.itemAt(i).selected) {
					this.checkedIndex = i;
					for (int j = i + 1; j < itemCount; j++)
						this.itemAt(j).setChecked(false);
					break;
				}
		}

		// focus the first enabled item
		for (int i = 0; i < itemCount; i++)
			if (!this.itemAt(i).disabled) {
				// In single-choice mode selectItem returns at once, so focusIndex stays -1.
				this.selectItem(i);
				break;
			}
	}

	public final void setFocused(boolean focused) {
		if (this.isSingleChoice()) {
			if (checkedIndex != -1)
				itemAt(checkedIndex).setFocused(focused);
		} else {
			if (focusIndex != -1)
				itemAt(focusIndex).setFocused(focused);
		}
		super.setFocused(focused);
	}

	/** Selects the given item. Returns true if the current item changed, otherwise false. */
	private boolean selectItem(int index) {
		// An out-of-range index clears the focus instead of failing.
		if (index < -1 || index >= itemCount()) index = -1;
		if (isSingleChoice() || (this.focusIndex == index)) return false;

		// Row focus flags change only while the box holds focus; setFocused brings them in line
		// later.
		if (hasFocus) {
			if (this.focusIndex != -1)
				itemAt(this.focusIndex).setFocused(false);
			if (index != -1)
				itemAt(index).setFocused(true);
		}
		this.focusIndex = index;
		return true;
	}

	private int itemCount() {
		return items.size();
	}

	private ListItem itemAt(int i) {
		return (ListItem) items.elementAt(i);
	}

	public final String[] getSelectedValues(boolean complete) throws EmptyInputException {
		// Single select returns null when nothing is checked, multi-select an empty array; checked
		// rows with null text are left out.
		if (!multiSelect) {
			String value = (checkedIndex != -1) ?
					itemAt(checkedIndex).text : null;
			if (value != null) {
				return new String[] {value};
			} else {
				return null;
			}

		} else {

			Vector v = new Vector();
			for (int i = 0, count = this.itemCount(); i < count; i++) {
				ListItem item = this.itemAt(i);
				if (!item.isChecked()) continue;
				String s = item.text;
				if (s != null)
					v.addElement(s);
			}
			String[] values = new String[v.size()];
			v.copyInto(values);
			return values;
		}
	}

	public final void setText(String value) {
		if (value == null) return;

		boolean changed = false;
		// Only the first row with matching text is affected; in multi-select an already checked
		// row stays checked.
		for (int i = 0, count = this.itemCount(); i < count; i++)
			if (value.equals(this.itemAt(i).text)) {
				changed = this.toggleItem(i);
				break;
			}

		// redraw if single choice and selection changed
		if (!multiSelect && changed)
			this.container.requestLayout();
	}

	public final boolean applySelection() {
		// reset the check states to the items' "selected" flags
		boolean changed = false;
		for (int i = 0, count = this.itemCount(); i < count; i++) {
			ListItem item = this.itemAt(i);
			if (item.isChecked() != item.selected) {
				changed = true;
				item.setChecked(item.selected);
			}
		}

		// The non-short-circuit | makes scrollToSelected run even when check states changed.
		return changed | scrollToSelected();
	}

	/**
	 * Returns whether any check changed. Single select moves the one check to index, and -1 just
	 * clears it; multi-select only ever adds a check.
	 */
	private boolean toggleItem(int index) {
		boolean changed = false;
		if (!multiSelect) {
			if (checkedIndex == index) return false;
			changed = true;
			if (checkedIndex != -1) {
				itemAt(checkedIndex).setChecked(false);
				checkedIndex = -1;
			}
		}
		if (index != -1 && !itemAt(index).isChecked()) {
			changed = true;
			itemAt(index).setChecked(true);
			if (!multiSelect)
				checkedIndex = index;
		}
		return changed;
	}

	//
	// positioning & layout
	//

	public final int getExpandedWidth() {
		return expanded ? savedWidth : super.getExpandedWidth();
	}

	public final void onResize(int width) {
		// While expanded, parent layouts are not applied; dirty makes collapsing ask the container
		// for a fresh layout instead of restoring.
		if (!expanded)
			super.onResize(width);
		else
			dirty = true; // void layout information
	}

	public final void onLayout(int x, int y, int width) {
		if (!expanded)
			super.onLayout(x, y, width);
		else
			dirty = true; // void layout information
	}

	public final int getExpandedHeight() {
		return expanded ? savedHeight : super.getExpandedHeight();
	}

	public final void accept(LayoutVisitor visitor) {
		if (!expanded)
			super.accept(visitor);
		else {
			// The parent keeps reserving the saved size, so the slot the box left stays open.
			contentOffset = savedHeight - contentBottom();
			visitor.visit(this, savedWidth, savedHeight, -1, true);
		}
	}

	public final void layout(int x, int y, int width, int height, int[] minWidthCache) {
		boolean needScrollbar;

		if (!expanded) {
			// Kept so collapsing can lay the box out again with the same width and height.
			lastWidth = width;
			lastHeight = height;
			// figure if we need a scrollbar (not necessary for single choice lists)
			needScrollbar = (itemCount() > visibleCount) && !isSingleChoice();
		}
		else {
			// Expanded layout ignores the passed position and width; contentHeight from the last
			// collapsed layout decides the scrollbar.
			ScrollableItem scrollable = container.rootItem;
			// use the position and width of the expanded area
			x = scrollable.x;
			y = scrollable.getTop();
			width = scrollable.width;
			minWidthCache = null;

			// if the list scrollIntoView the expanded area, add a scrollbar
			needScrollbar = (contentHeight > scrollable.getHeight());
		}

		this.layoutItems(x, y, width, height, minWidthCache, needScrollbar);
	}

	private void layoutItems(int x, int y, int width, int height, int[] minWidthCache, boolean needScrollbar) {
		super.layout(x, y, width, height, minWidthCache);
		// Integer.MIN_VALUE left by super.layout counts as unset and becomes zero.
		if (this.minWidth == Integer.MIN_VALUE) this.minWidth = 0;
		if (this.minHeight == Integer.MIN_VALUE) this.minHeight = 0;

		final int left = contentLeft();
		final int right = contentRight();
		final int top = contentTop();
		final int bottom = contentBottom();

		// start at the top-left corner
		int itemX = this.x + left;
		int itemY = this.y + top, startY = itemY;
		int offsetY = 0;

		// set maximal available width and height
		int wantWidth, wantHeight;
		wantWidth = width - left - right;
		wantHeight = height - top - bottom;

		// reserve space for a scrollbar if needed
		int scrollbarWidth = 0;
		if (needScrollbar) {
			scroller.active = true;
			scroller.measure(style, width);
			scrollbarWidth = scroller.measure();
			wantWidth -= scrollbarWidth;
		} else
			scroller.active = false;

		// reserve space for check box areas if this is a single-choice box
		int checkAreaWidth = 0, checkHalfSize = 0;
		if (isSingleChoice()) {
			// draw the check mark as large as possible;
			// make sure its size is odd
			checkWidth = style.getFont().charWidth(' ');
			// An odd width lets the mark shrink by 2 per row to a 1-pixel tip: width 7 draws rows
			// of 7, 5, 3 and 1, so checkHalfSize is 4.
			checkWidth |= 1;
			checkHalfSize = (checkWidth + 1) / 2;
			checkAreaWidth = 2 * checkGap + indent + checkWidth;
			wantWidth -= checkAreaWidth;
		}

		// layout items
		int itemWidth = 0;
		int[] heightCache = new int[1];
		final int count = this.itemCount();
		for (int index = 0; index < count; index++) {
			final ListItem item = this.itemAt(index);

			item.layout(itemX, itemY, wantWidth, wantHeight, heightCache);

			// compute the maximal item width and the total height
			itemWidth = Math.max(itemWidth, item.x + item.width - itemX);
			int rowHeight = item.getHeight();

			offsetY += rowHeight;
			itemY += rowHeight;
		}

		// figure out the height of the list: compute visible height as
		// total height * visible items / total items for scrolling list
		// or check field height for single choice list
		int itemHeight = 0;
		// List example: five rows totalling 100 pixels with visibleCount 3 give 100 * 3 / 5 = 60;
		// the division rounds down.
		if (isSingleChoice()) {
			// if there is a selected item, use its height
			if (checkedIndex != -1) {
				ListItem item = itemAt(checkedIndex);
				// All rows were stacked below startY; the checked row is laid out again at the top
				// because it is the only one painted in this mode.
				item.layout(itemX, startY, wantWidth, wantHeight, null);
				itemHeight = item.getHeight();
			}

			// the size of the check box is the size of the check mark,
			// but we'll use item's height if this line is larger
			checkX = left + itemWidth + 2 * checkGap + indent;
			// checkX and checkY are offsets from the box's x and y; paint adds them.
			checkY = top;
			// The mark is checkHalfSize rows tall, so the line is at least that high.
			if (checkHalfSize > itemHeight)
				itemHeight = checkHalfSize; // smaller than check mark, size to it
			else
				checkY += (itemHeight - checkHalfSize) / 2; // size to item, center the check mark

		} else {
			// compute the visible height of the list
			if (count > 0)
				itemHeight = offsetY * visibleCount / count;
		}

		// set size
		this.width = left + itemWidth + checkAreaWidth + right + scrollbarWidth;
		this.height = top + itemHeight + bottom;

		if (expanded) {
			ScrollableItem scrollable = container.rootItem;

			int maxHeight = scrollable.getVisibleHeight();
			// If the full list does not fit and no scrollbar was reserved, lay out again with one;
			// that pass has needScrollbar set, so this recurses at most once.
			if (!needScrollbar && (top + offsetY + bottom > maxHeight)) {
				layoutItems(x, y, width, height, minWidthCache, true);
				return;
			}

			// stretch as needed to fill the area beyond the field's boundaries
			this.height = Math.min(top + offsetY + bottom, scrollable.getVisibleHeight());
			// keep the box visible
			int _x = Math.min(savedX, this.x + width - this.width);
			int _y = Math.min(clampY(savedY), this.y + scrollable.getVisibleHeight() - this.height);

			// if the location has changed, move
			if (this.x != _x)
				setLeft(_x);
			if (this.y != _y)
				setTop(_y);

			// Opening focuses the checked row, or row 0 when none is checked.
			if (checkedIndex != -1)
				selectItem(checkedIndex);
			else
				selectItem(0);

			// From here itemHeight is the visible height the scrollbar needs.
			itemHeight = this.height - top - bottom;
		}

		// layout the scrollbar
		if (needScrollbar) {
			scroller.viewHeight = itemHeight;
			scroller.layout(this.x, this.y + contentTop(), this.width - right, itemHeight, offsetY);
			scrollToSelected();
		}

		if (!expanded)
			contentHeight = top + offsetY + bottom;
	}

	//
	// painting
	//

	public final void paintFull(Graphics g, ClipRect clip) {
		paint(g, clip, true);
	}

	public final void paintItems(Graphics g, ClipRect clip) {
		paint(g, clip, false);
	}

	/**
	 * When expanded, parents are painted first, nearest to root, each shifted by its scroll
	 * offset; the shifts add up in translateY and are undone in one step.
	 */
	public final void paintExpanded(Graphics g, int offsetX, int offsetY, int width, int height, int flags, ClipRect clip) {
		// if expanded, paint whole tree from field to root
		if (expanded) {

			// build a stack of parents
			Vector parents = new Vector();
			LayoutNode lnode = this;
			while((lnode = lnode.parent) != null)
				parents.addElement(lnode);

			// embed the whole parent tree
			// NB. don't forget to count translations! (we can't have clip.x = 0 always)

			ClipRect curr = clip.intersect(offsetX, offsetY, width, height);
			curr.apply(g);

			int translateY = 0;
			for (int i = 0; i < parents.size(); i++) {
				LayoutNode node = (LayoutNode)parents.elementAt(i);

				// translate for node's auto-scroll
				int _y = node.adjustY(0, false);
				translateY += _y;
				g.translate(0, -_y);
				curr.y += _y;

				int indent = node.borderLeft() + node.indent;
				int vindent = node.borderTop + node.paddingTop;
				node.paintExpanded(g, node.x + indent, node.getTop() + vindent,
						node.width - indent - node.borderRight() - node.paddingRight,
						node.getHeight() - vindent - node.borderBottom - node.paddingBottom,
						node.style.getBackgroundColor(), curr);
			}

			// clean up translations
			g.translate(0, translateY);
			clip.apply(g);
		}

		super.paintExpanded(g, offsetX, offsetY, width, height, flags, clip);
	}

	private void paintLabel(Graphics g, ClipRect clip) {
		// paint at the top of the expanded area, full width
		ScrollableItem scrollable = container.rootItem;
		int x = scrollable.x;
		int y = scrollable.getTop();
		paintAt(g, x, y,
				clip.intersect(x, y, scrollable.width, scrollable.getVisibleHeight()),
				80);
	}

	private void paint(Graphics g, ClipRect clip, boolean withLabel) {
		// While expanded, only paintFull draws the box.
		if (expanded && !withLabel) return;

		if (withLabel)
			paintLabel(g, clip);

		// paint borders
		super.paintItems(g, clip);

		int _x, _y;

		// paint checks
		if (isSingleChoice()) {
			g.setColor(style.getTickColor());
			_x = x + checkX;
			_y = y + checkY;
			// Each row is 2 pixels shorter and starts one pixel right and down, forming a downward
			// triangle.
			for (int size = checkWidth; size > 0; size -= 2) {
				g.drawLine(_x, _y, _x + size - 1, _y); // draw horizontal segment
				_x++;
				_y++;
			}

			// paint the check box if there is more place than for the check mark
			if (indent > 0)
				drawCheckBox(g, x + checkX - checkGap - indent, y + borderTop,
					indent, height - borderTop - borderBottom,
					style.getCheckFill(), style.getCheckBorder(),
					3);
		} else {
			// paint the scrollbar before changing clip (it is in padding area)
			scroller.paint(g, style);
		}

		// set clip for paining items
		int cX, cY, cW, cH;
		cX = this.x + contentLeft();
		cY = this.y + contentTop();
		cW = this.width - contentLeft() - contentRight();
		cH = this.height - contentTop() - contentBottom();
		ClipRect curr = clip.intersect(cX, cY, cW, cH);
		curr.apply(g);

		if (!this.isSingleChoice()) {

			// translate for the vertical scrolling offset
			_y = (scroller.active) ? scroller.offset : 0;
			// curr moves with the translation so the visibility tests compare in list coordinates.
			g.translate(0, -_y);
			curr.y += _y;

			// paint visible items
			for (int i = 0, count = this.itemCount(); i < count; i++) {
				ListItem item = this.itemAt(i);
				int itemTop = item.getTop();
				// Rows are stacked top to bottom, so the first row below the clip ends the loop.
				if (itemTop + item.getHeight() <= curr.y) continue;
				if (itemTop >= curr.y + curr.height) break;
				item.paint(g, curr);
			}

			// undo the translation & clip change
			curr.y -= _y;
			g.translate(0, _y);
		} else {
			// paint the curently checked item
			if (checkedIndex != -1)
				itemAt(checkedIndex).paint(g, curr);
		}

		// return to the original clip rectangle
		clip.apply(g);
	}

	//
	// scroller-related methods (delegated to ScrollableItem)
	//

	public final int adjustY(int y, boolean reverse) {
		// No offset counts while the scrollbar is inactive.
		int sy = ((scroller != null) && scroller.active) ? scroller.offset : 0;
		return reverse ? y - sy : y + sy;
	}

	public final void ensureVisible(ListItem item, int x, int y, int width, int height) {
		if (isSingleChoice()) {
			// Only the checked row is on screen in this mode, so other rows are never brought into
			// view.
			if ((checkedIndex == -1) || (itemAt(checkedIndex) != item)) return;
			showRect(x, y, width, height);
			return;
		}

		int sy = ((scroller != null) && scroller.active) ? scroller.offset : 0;
		// Rows wholly outside the scrolled viewport are ignored; others are shifted by the offset.
		if ((y + height < this.y + contentTop() + sy) || (y >= this.y + this.height - contentBottom() + sy)) return;
		showRect(x, y - sy, width, height);
	}

	public final void showRect(int x, int y, int width, int height) {
		if (expanded)
			container.showRect(x, y, width, height);
		else
			super.showRect(x, y, width, height);
	}

	//
	// event handling
	//

	public final boolean handleKey(int keyCode, int gameAction, boolean repeated) {
		boolean changed;
		switch (gameAction) {
			case Canvas.UP:
				changed = selectPrevious();
				break;
			case Canvas.DOWN:
				changed = selectNext();
				break;
			case Canvas.FIRE:
				// A held FIRE opens or closes only once.
				if (repeated) {
					changed = false; // open only once, the first time
					break;
				}
				if (!isSingleChoice() && !expanded) {
					changed = activateCurrent();
					break;
				}
				// expand the combo/multichoice box to a scrollable in window form
				if (expanded) {
					if (focusIndex != -1)
						toggleItem(focusIndex); // select when closing with fire
				}
				toggleExpanded();
				return true; // no repaint, the item will expanded/closed on its own
			default:
				changed = false;
		}
		if (changed) {
			refreshCursor();
			return true;
		}
		// While the popup is open every key is consumed.
		return expanded;
	}

	private boolean selectPrevious() {
		if (isSingleChoice()) return false;
		for (int i = focusIndex - 1; i >= 0; i--) {
			ListItem item = itemAt(i);
			if (!item.disabled) {
				selectItem(i);
				scrollToSelected();
				return true;
			}
		}
		return false;
	}

	private boolean selectNext() {
		if (isSingleChoice()) return false;
		// From no focus (-1) the search starts at row 0.
		int i = findEnabledFrom(focusIndex + 1);
		if (i == -1) return false;
		selectItem(i);
		scrollToSelected();
		return true;
	}

	private int findEnabledFrom(int index) {
		for (int i = index, count = itemCount(); i >= 0 && i < count; i++)
			if (!itemAt(i).disabled)
				return i;
		return -1;
	}

	private boolean activateCurrent() {
		if (focusIndex != -1)
			return toggleCurrent();
		return false;
	}

	private boolean toggleCurrent() {
		if (multiSelect) {
			ListItem item = itemAt(focusIndex);
			item.setChecked(!item.isChecked());
		} else {
			// toggleItem never unchecks, so activating the checked row of a single-select list
			// reports no change.
			if (!toggleItem(focusIndex)) return false;
		}
		return true;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	/**
	 * Scrolls just far enough: with the viewport top at 100 and the row top at 90, it scrolls by
	 * -10.
	 */
	private boolean scrollToSelected() {
		if (focusIndex == -1) return false;

		boolean changed = false;
		ListItem item = itemAt(focusIndex);

		int _y = item.getTop();
		int _h = item.getHeight();
		if (scroller.active) {
			int pos = this.y + contentTop() + scroller.offset;
			if (_y < pos)
				changed = scroller.scrollBy(_y - pos);
			else {
				pos = this.y + this.height - contentBottom() + scroller.offset;
				if (_y + _h > pos)
					changed = scroller.scrollBy(_y + _h - pos);
			}
			_y -= scroller.offset;
		}

		if (!expanded) {
			// if the scrollable scrolls to show the box, request a repaint instead
			ScrollableItem scrollable = container.rootItem;
			// A collapsed box scrolled into view is repainted by the container and reports no change.
			if (scrollable.scrollIntoView(_y, _h)) {
				container.requestRepaint();
				return false;
			}
		}
		return changed;
	}

	//
	// expand/collapse
	//

	private void toggleExpanded() {
		if (itemCount() == 0) return; // ignore this call if there are no items

		if (expanded) {
			// remove from layout container
			container.popDown(this);
			expanded = false;

			if (!dirty) {
				// restore state by relayout
				int[] hints = (savedIndex == 0) ? null : new int[] {savedIndex};
				this.layout(savedX, savedY, lastWidth, lastHeight, hints);
			}

			// if the box size has changed, invalidate
			if (dirty || (width != savedWidth) || (height != savedHeight)) {
				container.requestLayout();
				// When ensureVisible returns false, this returns without the repaint request
				// below.
				if (!container.rootItem.ensureVisible(this))
					// no repaint request in this case
					return;
			}
		} else {
			// save current position and size
			savedX = x;
			savedY = y;
			savedWidth = width;
			savedHeight = height;
			dirty = false;

			// move to main layout container
			container.popUp(this);
			// expanded must be set first; layout then takes position and width from the scrollable
			// area and ignores these zeros.
			expanded = true;

			// do an initial layout (setup/reset the real position)
			layout(0, 0, 0, 0, null);
		}

		// request repaint
		container.requestRepaint();
	}

	/* positioning */

	public final void setLeft(int x) {
		// Rows and the scrollbar follow the box by the same delta.
		int offsetX = x - this.x;
		for (int i = 0, count = itemCount(); i < count; i++) {
			ListItem item = itemAt(i);
			item.setLeft(item.x + offsetX);
		}
		if (scroller.active)
			scroller.setX(scroller.getX() + offsetX);
		super.setLeft(x);
	}

	public final void setTop(int y) {
		int offsetY = y - this.y;
		for (int i = 0, count = itemCount(); i < count; i++) {
			ListItem item = itemAt(i);
			item.setTop(item.getTop() + offsetY);
		}
		if (scroller.active)
			scroller.setY(scroller.getY() + offsetY);
		super.setTop(y);
	}
}
