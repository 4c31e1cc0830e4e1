/*
 * Lays out a group of children and, when the layout visitor reports that content was cut off,
 * keeps a TruncationState for the cut line and scrolls it sideways as a marquee. A context timer
 * with id 0 drives handleMessage, which moves the offset forward by step, shifts the truncated
 * items' last-line x by the change and repaints only the truncated rectangle. The repeat count in
 * remaining goes down at each wrap; -1 never reaches 0, so it repeats without end. At 0 the
 * marquee stops at offset 0 and paint adds " ..." at the right edge. Truncated items paint under
 * their own clip, and all other children paint normally.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Truncated/ellipsis item group that shows partial content and auto-scrolls
// to reveal the rest.
public class EllipsisItem extends ItemContainer implements LayoutItem {
    /**
     * Null while nothing is truncated. Holds the marquee offset, step, limit, repeat count,
     * truncated rectangle and the items on that line.
     */
    private TruncationState truncation;
    /**
     * When false, the visitor gets offset 0 instead of the style's offset for this width.
     */
    private boolean ellipsize;

    public EllipsisItem(BasePage ctx, LayoutNode parent, ItemStyle style, ItemLayout layout, boolean ellipsize, boolean unused) {
        super(ctx, parent, style, true, layout, unused);
        this.ellipsize = ellipsize;
    }

    private void scheduleScroll() {
        // The timer starts only while repeats remain (-1 or positive); with 0 left the line stays
        // still.
        if (this.truncation.remaining == -1 || this.truncation.remaining > 0) {
            this.context.startTimer(this.truncation.delay, this, 0, false);
        }
    }

    private void cancelScroll() {
        this.context.stopTimer(this, 0);
    }

    /**
     * Re-reads the truncation settings from the new style marquee values. The scroll is rescheduled only
     * when the repeat count or delay actually changed.
     */
    public final void updateLayout(ItemStyle style) {
        super.updateLayout(style);
        if (this.truncation != null) {
            int oldRemaining = this.truncation.remaining;
            int oldDelay = this.truncation.delay;
            this.truncation.reset(this.style.getMarquee());
            if (oldRemaining != this.truncation.remaining) {
                // When the repeats drop to 0, the items shift back by the current offset so the
                // line returns to its unscrolled place, then offset is zeroed and no timer is set.
                if (this.truncation.remaining == 0) {
                    cancelScroll();
                    shiftChildren(this.truncation.offset);
                    this.truncation.offset = 0;
                    return;
                }
                scheduleScroll();
            } else if (oldDelay != this.truncation.delay) {
                scheduleScroll();
            }
        }
    }

    public void layout(int x, int y, int parentWidth, int pageBottom, int[] pageState) {
        super.layout(x, y, parentWidth, pageBottom, pageState);
        int offset = this.ellipsize ? this.style.getOffset(this.width) : 0;
        LayoutVisitor visitor = new LayoutVisitor(x, y, this.width, pageBottom, offset, this.style.getLeftPad(), this.style.getRightPad());
        int childCount = getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                ((LayoutNode) this.children.elementAt(i)).accept(visitor);
            }
        } else {
            visitor.ensureHeight(this.style.getFont().getHeight());
        }
        // On first truncation a new state starts at offset 0 and the timer is scheduled. On a
        // later layout the old offset is kept (or reset to 0 if it reaches the new limit) and
        // applied again as a negative shift, because layout placed the items unscrolled.
        if (visitor.isTruncated()) {
            boolean truncationExisted = this.truncation != null;
            if (this.truncation == null) {
                this.truncation = new TruncationState(this.style.getMarquee());
                this.truncation.offset = 0;
            }
            this.truncation.x = visitor.x;
            this.truncation.y = visitor.y;
            this.truncation.width = this.width;
            this.truncation.limit = visitor.limit;
            this.truncation.height = visitor.getHeight();
            this.truncation.items = visitor.getItems();
            if (truncationExisted) {
                if (this.truncation.offset >= this.truncation.limit) {
                    this.truncation.offset = 0;
                }
                shiftChildren(-this.truncation.offset);
            } else {
                scheduleScroll();
            }
        } else if (this.truncation != null) {
            cancelScroll();
            this.truncation = null;
        }
        visitor.finish();
        // A height of -1 means not yet fixed, so it is taken from the visitor's measurement.
        if (this.height == -1) {
            this.height = visitor.measureHeight();
        }
        // Shrinks to content: width becomes the furthest child right edge minus x, never more than
        // the laid-out width. For example, x 10, width 100 and children ending at 70 give 60.
        if (!this.fixedWidth) {
            int maxRight = this.x;
            for (int i = 0; i < childCount; i++) {
                LayoutNode child = (LayoutNode) this.children.elementAt(i);
                maxRight = Math.max(maxRight, child.x + child.width);
            }
            this.width = Math.min(this.width, maxRight - this.x);
        }
    }

    private void shiftChildren(int delta) {
        // A positive delta moves the last lines right and a negative one moves them left; zero
        // skips the walk.
        if (delta != 0) {
            Vector items = this.truncation.items;
            int count = items.size();
            for (int i = 0; i < count; i++) {
                LayoutNode item = (LayoutNode) items.elementAt(i);
                item.setLastLineX(item.getLastLineX() + delta);
            }
        }
    }

    public final int handleMessage(int message) {
        // Message 0 is the marquee tick; any other message goes to the superclass.
        if (message != 0) {
            return super.handleMessage(message);
        }

        // Scroll forward by the step amount, wrapping around
        int newOffset = this.truncation.offset + this.truncation.step;
        // Wrap example: offset 90, step 5, limit 95, width 50 gives 95, which reaches the limit,
        // so one repeat is used and the offset becomes 95 - (95 + 50) = -50. The shift below is
        // then 90 - (-50) = 140 to the right, so the text comes back in from beyond the right
        // edge.
        if (newOffset >= this.truncation.limit) {
            if (this.truncation.remaining > 0) {
                this.truncation.remaining--;
            }
            if (this.truncation.remaining == 0) {
                newOffset = 0;
            } else {
                // Wrap around, restarting a full view width back
                newOffset -= this.truncation.limit + this.truncation.width;
            }
        }

        // Items move by old minus new offset, so a growing offset slides the content left.
        shiftChildren(this.truncation.offset - newOffset);
        this.truncation.offset = newOffset;
        repaintRect(this.truncation.x, this.truncation.y, this.truncation.width, this.truncation.height);
        // Returns -1 once no repeats remain and 0 while the marquee continues.
        return this.truncation.remaining == 0 ? -1 : 0;
    }

    /**
     * Hands the outer visitor to each child in order and adds nothing of its own.
     */
    public final void accept(LayoutVisitor visitor) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ((LayoutNode) this.children.elementAt(i)).accept(visitor);
        }
    }

    public void paint(Graphics g, ClipRect clip) {
        // Skips painting when the item lies wholly above or below the clip.
        if (this.y + this.height <= clip.y || this.y >= clip.y + clip.height) {
            return;
        }

        super.paint(g, clip);
        int childCount = getChildCount();
        if (childCount > 0) {
            // Paint non-truncated children
            for (int i = 0; i < childCount; i++) {
                LayoutNode child = (LayoutNode) this.children.elementAt(i);
                int childY = child.getY();
                // Truncated items are left out here and painted below under the truncated clip.
                if (childY + child.getHeight() > clip.y && childY < clip.y + clip.height &&
                    (this.truncation == null || this.truncation.items.indexOf(child) == -1)) {
                    child.paint(g, clip);
                }
            }

            if (this.truncation != null) {
                ClipRect truncClip = clip.intersect(this.truncation.x, this.truncation.y, this.truncation.width, this.truncation.height);
                Vector truncItems = this.truncation.items;
                int truncCount = truncItems.size();

                // A multi-part first item is painted in the area above the truncated line
                Object firstItem = truncItems.firstElement();
                // A multi-part ItemSequence at the head of the truncated line also has parts above
                // it, so g is clipped to the rows from this.y down to truncation.y before painting
                // it.
                if (firstItem instanceof ItemSequence && ((ItemSequence) firstItem).getCount() > 1) {
                    ClipRect firstClip = clip.intersect(this.x, this.y, this.width, this.truncation.y - this.y);
                    firstClip.apply(g);
                    ((ItemSequence) firstItem).paint(g, clip);
                }

                int ellipsisWidth = 0;
                int savedClipWidth = 0;
                // Once the marquee has stopped, the truncated clip is cut so content ends where
                // the ellipsis begins. For example, item x 0, width 100, ellipsis 20 and a clip
                // spanning 0 to 100 give overflow 100 - 80 = 20 and a clip width of 80;
                // savedClipWidth keeps the old width.
                if (this.truncation.remaining == 0) {
                    ellipsisWidth = this.style.getFont().stringWidth(" ...");
                    int overflow = (truncClip.x + truncClip.width) - ((this.x + this.width) - ellipsisWidth);
                    if (overflow > 0) {
                        savedClipWidth = truncClip.width;
                        truncClip.width -= overflow;
                        if (truncClip.width < 0) {
                            truncClip.width = 0;
                        }
                    }
                }

                truncClip.apply(g);
                for (int i = 0; i < truncCount; i++) {
                    LayoutNode item = (LayoutNode) truncItems.elementAt(i);
                    int itemY = item.getY();
                    int itemX = item.x;
                    // Paints only items that start above the clip bottom and overlap the truncated
                    // rectangle sideways.
                    if (itemY < clip.y + clip.height && itemX < this.truncation.x + this.truncation.width && itemX + item.width > this.truncation.x) {
                        item.paint(g, truncClip);
                    }
                }

                if (ellipsisWidth > 0) {
                    truncClip.width = savedClipWidth;
                    truncClip.apply(g);
                    g.setColor(this.style.getColor());
                    // The ellipsis is anchored right and bottom at the item's right edge and the
                    // truncated line's bottom, with the full truncated clip width restored.
                    g.drawString(" ...", this.x + this.width, this.truncation.y + this.truncation.height,
                            Graphics.RIGHT | Graphics.BOTTOM);
                }

                // Restores the caller's clip for whatever paints next.
                clip.apply(g);
            }
        }
    }
}
