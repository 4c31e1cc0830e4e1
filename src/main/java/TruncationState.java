import java.util.Vector;

/**
 * The truncated line of an EllipsisItem and its marquee: passes left (-1 without end), tick delay
 * in ms and step in px, from the style marquee values.
 */
public class TruncationState {
    public int remaining, delay, step, offset, x, y, width, height, limit;
    public Vector items;

    public TruncationState(int[] m) {
        reset(m);
    }

    public void reset(int[] m) {
        remaining = m[0];
        delay = m[1];
        step = m[2];
    }
}
