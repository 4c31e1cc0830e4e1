/*
 * Vertical scroll container. Children are laid out at full height, and an ItemScroller tracks the
 * offset, visible height, limit and whether the scroll bar is active. paint shifts graphics by the
 * offset and clips to the area between padStart and padEnd. Layout runs up to two passes, because
 * isChildVisible turns the bar on or off mid-pass and so changes the width left for children. The
 * first layout restores saved scroll, focus and line texts from the page context, or focuses the
 * first visible link; later layouts refocus when the focused item scrolls out of view. A context
 * timer with id 0, set only with a target and a positive delay, opens target.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Vertically scrollable item container with an optional timer that opens a target
public final class ScrollableItem extends ItemGroup implements LayoutItem {
    /**
     * Full viewport height including both paddings; getVisibleHeight subtracts them.
     */
    public int viewHeight;
    public String target;
    public ItemScroller scrollState;
    /**
     * Cleared by isChildVisible to ask layout for another pass.
     */
    private boolean layoutDone;
    /**
     * True until the first layout, which alone handles restore or initial focus.
     */
    private boolean firstLayout = true;

    public ScrollableItem(BasePage ctx, ItemStyle style, ItemLayout layout, long scrollDelay, String target) {
        super(ctx, null, style, false, layout, false);
        this.scrollState = new ItemScroller(this);
        this.target = target;
        // schedule does nothing while context is null.
        schedule(scrollDelay);
        super.lockedHeight = true;
        init();
    }

    public final void schedule(long delay) {
        if (this.context == null) {
            return;
        }
        // A null target or a delay of zero or less cancels any pending timer.
        if (this.target == null || delay <= 0) {
            this.context.stopTimer(this, 0);
        } else {
            this.context.startTimer(delay, this, 0, true);
        }
    }

    // Adds or subtracts the scroll offset for hit-testing
    public final int adjustY(int y, boolean hitTest) {
        // hitTest true subtracts the scroll offset, false adds it. For example, offset 30 maps 100
        // to 70 or to 130.
        int offset = this.scrollState != null ? this.scrollState.offset : 0;
        return hitTest ? y - offset : y + offset;
    }

    public final void repaintRect(int x, int y, int width, int height) {
        // Subtracting the offset matches paint's translate by -offset, so the repainted area is
        // where the child actually shows.
        super.repaintRect(x, adjustY(y, true), width, height);
    }

    public final int handleMessage(int message) {
        if (message == 0) {
            // The timer tick opens target and returns -1.
            this.context.openTarget(this.target);
            return -1;
        }
        return super.handleMessage(message);
    }

    public final boolean isScrollBarShown() {
        return this.scrollState.active;
    }

    public final int getScrollPos() {
        return this.scrollState.offset;
    }

    public final int getContentTop() {
        return this.y + this.padStart;
    }

    public final int getVisibleHeight() {
        return this.viewHeight - this.padStart - this.padEnd;
    }

    public final boolean setScrollPos(int position) {
        boolean changed = this.scrollState.scrollTo(position);
        if (changed) {
            // Layout is requested only when the scroller actually moved.
            this.context.requestLayout();
        }
        return changed;
    }

    public final int getScrollMax() {
        return this.scrollState.limit;
    }

    public final void onBeforeLayout() {
        super.onBeforeLayout();
        // Passes the current visible height to the scroller before layout, so isChildVisible
        // compares against the current viewport.
        this.scrollState.visibleHeight = getVisibleHeight();
    }

    // Lays out children, retrying if the scroller requests more space
    public final void layout(int x, int y, int width, int height, int[] state) {
        int[] savedState = null;
        if (state != null) {
            // Keeps the caller's state[0] so each pass starts from the same value instead of where
            // the previous pass ended.
            savedState = new int[]{state[0]};
        }
        this.layoutDone = false;
        this.scrollState.measure(this.style, width);
        // At most two passes. isChildVisible clears layoutDone when the active flag flips, which
        // forces a second pass with a different indicator size.
        for (int attempt = 0; !this.layoutDone && attempt < 2; attempt++) {
            this.layoutDone = true;
            if (state != null) {
                state[0] = savedState[0];
            }
            // Children get the width minus the indicator size for the current active state, and it
            // is added back afterwards so this item keeps its full width.
            int scrollIndicatorSize = this.scrollState.measure();
            super.layout(x, y, width - scrollIndicatorSize, height, state);
            this.width += scrollIndicatorSize;
        }
        // Places the scroller at the content top, with the visible height and the total content
        // height minus the paddings.
        this.scrollState.layout(x, this.padStart + y, this.width - this.padRight, getVisibleHeight(), (this.height - this.padStart) - this.padEnd);
        if (this.firstLayout) {
            this.firstLayout = false;
            // Restore order: scroll position, then focus through ensureVisible (which may scroll
            // further), then line texts only when the counts match, then finishRestore.
            if (this.context.restoreNeeded) {
                // Restore saved scroll position and line text
                setScrollPos(this.context.scrollIndex);
                ensureVisible(this.context.getItem(this.context.restoreIndex));
                String[] savedLines = this.context.lineTexts;
                Vector lineItems = this.context.lineItems;
                if (savedLines != null && lineItems != null && savedLines.length == lineItems.size()) {
                    for (int i = 0; i < savedLines.length; i++) {
                        ((ItemLayout2) lineItems.elementAt(i)).setText(savedLines[i]);
                    }
                }
                this.context.finishRestore();
            } else if (this.context.focusIndex == -1) {
                focusFirstVisible();
            }
        } else {
            int focusIndex = this.context.focusIndex;
            if (focusIndex != -1) {
                PageItem focusedItem = this.context.getItem(focusIndex);
                // The focused index no longer maps to an item, so the layout is reset and this
                // pass ends.
                if (focusedItem == null) {
                    this.context.resetLayout();
                    return;
                }
                int itemY = focusedItem.getY();
                int scrollOffset = this.scrollState.offset;
                // When the focused item lies wholly above or below the viewport, focus moves to
                // the first visible item.
                if (itemY + focusedItem.getHeight() <= y + this.padStart + scrollOffset ||
                    itemY >= y + this.viewHeight - this.padEnd + scrollOffset) {
                    focusFirstVisible();
                }
            }
        }
    }

    public final boolean scrollToIndex(int index) {
        return scrollToItem(this.context.getItem(index));
    }

    public final boolean ensureVisible(PageItem item) {
        boolean focused = this.context.focusItem(item);
        // True when either the focus or the scroll changed; scrollToItem runs in both cases.
        return scrollToItem(item) | focused;
    }

    public final boolean scrollToItem(PageItem item) {
        if (item == null) {
            return false;
        }
        return scrollIntoView(item.getY(), item.getHeight());
    }

    /**
     * Scrolls the item into view, aligning its top with the content top or its bottom with the
     * content bottom. For example, with y 0, padStart 10, viewHeight 200, padEnd 10 and offset 0,
     * an item at 250 with height 20 scrolls to 270 - 200 + 10 = 80.
     */
    public final boolean scrollIntoView(int itemY, int itemHeight) {
        int scrollOffset = this.scrollState.offset;
        boolean changed;
        // Above case example: with offset 80, y 0 and padStart 10, an item at 50 scrolls to 50 - 0
        // - 10 = 40, so it sits at the content top.
        if (itemY < this.y + this.padStart + scrollOffset) {
            // Item is above the visible area
            changed = this.scrollState.scrollTo(itemY - this.y - this.padStart);
        } else if (itemY + itemHeight >= this.y + scrollOffset + (this.viewHeight - this.padEnd)) {
            // Item is below the visible area
            changed = this.scrollState.scrollTo(((itemY + itemHeight) - this.y - this.viewHeight) + this.padEnd);
        } else {
            changed = false;
        }
        if (changed) {
            this.context.requestLayout();
        }
        return changed;
    }

    // Focuses the first item visible in the scrolled view
    public final boolean focusFirstVisible() {
        Vector items = this.context.linkItems;
        if (items == null) {
            return false;
        }
        int scrollOffset = this.scrollState.offset;
        // The break on the first item starting below the viewport relies on items being ordered by
        // y.
        for (int i = 0; i < items.size(); i++) {
            PageItem item = this.context.getItem(i);
            int itemY = item.getY();
            if (itemY >= this.y + (this.viewHeight - this.padEnd) + scrollOffset) {
                break;
            }
            if (itemY + item.getHeight() > this.y + this.padStart + scrollOffset) {
                return this.context.setFocusIndex(i);
            }
        }
        // No item is visible: focus is cleared, and a change is reported only if something was
        // focused.
        if (this.context.focusIndex != -1) {
            this.context.setFocusIndex(-1);
            return true;
        }
        return false;
    }

    public final boolean isChildVisible(int index) {
        // Flips active whenever height crosses visibleHeight and clears layoutDone, so
        // layout runs one more pass.
        if (!this.scrollState.active) {
            if (super.height > this.scrollState.visibleHeight) {
                this.scrollState.active = true;
                this.layoutDone = false;
                return false;
            }
        } else {
            // The bar is turned off only at the last child, when the full height is known, but
            // turned on as soon as the height exceeds the viewport. Returning false marks the pass
            // as invalid.
            if (index == this.children.size() - 1 && super.height <= this.scrollState.visibleHeight) {
                this.scrollState.active = false;
                this.layoutDone = false;
                return false;
            }
        }
        return true;
    }

    // Paints children with clip offset and scroll indicator if applicable
    public final void paint(Graphics g, ClipRect clip) {
        // Children are clipped to the content area inside the paddings and left of padRight; a
        // clip with nothing left paints nothing, not even the scroller.
        ClipRect contentClip = clip.intersect(super.x, this.y + this.padStart, this.width - this.padRight, getVisibleHeight());
        if (contentClip.isEmpty()) {
            return;
        }
        contentClip.apply(g);
        int offset = this.scrollState.offset;
        // Graphics move up by the offset and the clip moves down by it, so children paint in
        // content coordinates; both are undone before the scroller paints unshifted.
        g.translate(0, -offset);
        contentClip.y += offset;
        super.paint(g, contentClip);
        contentClip.y -= offset;
        g.translate(0, offset);
        clip.apply(g);
        this.scrollState.paint(g, this.style);
    }
}
