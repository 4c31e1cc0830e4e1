/*
 * Feeds WML to an ItemScreen as a user would. open() wraps a body in one card and loads it into a
 * BrowserPage from bytes, keys() presses and releases each code in turn, and text() reads a
 * field's text. Covered are multi-tap entry, single and multiple selects, a marquee's scroll and
 * rest, and line wrapping, which the last test checks through TextWrapper directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The widgets as BrowserPage and ItemScreen join them: text entry, selects, marquee, wrapping. */
public class LayoutTest {
    /**
     * Raw key codes, passed straight to keyPressed, for the fire and down keys.
     */
    static final int FIRE = -5, DOWN = -2;

    static ItemScreen open(String body) throws Exception {
        TestDevice.app();
        ItemScreen s = new ItemScreen();
        s.page = new BrowserPage("http://127.0.0.1:1/x.wml", s, null, null, null, null);
        byte[] b = ("<wml><card title=\"T\">" + body + "</card></wml>").getBytes("UTF-8");
        // The length is the count of UTF-8 bytes, not of characters.
        s.page.loadFromStream(new ByteArrayInputStream(b), b.length, "text/vnd.wap.wml", null);
        return s;
    }

    static void keys(ItemScreen s, int[] k) {
        for (int i = 0; i < k.length; i++) {
            s.keyPressed(k[i]);
            s.keyReleased(k[i]);
        }
    }

    static String text(ItemScreen s, int i) throws Exception {
        // Only element 0 of the returned array is compared with the expected text.
        return ((TextInputField) s.page.getItem(i)).getValidatedText(false)[0];
    }

    @Test
    public void multiTapModesDigitsAndEnter() throws Exception {
        ItemScreen s = open("<p><input name=\"q\"/><input name=\"n\" format=\"*N\"/><textarea name=\"t\"/>"
                + "<input name=\"m\" maxlength=\"2\"/></p>");
        s.page.setFocusIndex(0);
        // 44 -> "H" (mode Abc), 33 -> "e" (abc), pencil -> ABC, 5 -> "J", Delete softkey removes it
        keys(s, new int[] { '4', '4', '3', '3', '#', '5' });
        assertEquals("HeJ", text(s, 0));
        s.commandAction(s.delete, s);
        assertEquals("He", text(s, 0));
        s.page.setFocusIndex(1);
        // In the *N field the keys give digits, and '#' adds nothing, as the expected "223" shows.
        keys(s, new int[] { '2', '2', '#', '3' });
        assertEquals("223", text(s, 1));
        // Enter at the end of a multiline field, then one more letter on the new line
        s.page.setFocusIndex(2);
        keys(s, new int[] { '2', FIRE, '3' });
        assertEquals("A\nd", text(s, 2));
        // At the maximum length a repeated key leaves the last letter alone
        s.page.setFocusIndex(3);
        // With maxlength 2, 2 and 3 fill the field as "Ad", and both presses of 4 are refused.
        keys(s, new int[] { '2', '3', '4', '4' });
        assertEquals("Ad", text(s, 3));
    }

    @Test
    public void singleAndMultipleSelect() throws Exception {
        ItemScreen s = open("<p><select name=\"g\"><option value=\"pop\">Pop</option><option value=\"rock\">Rock</option>"
                + "</select><select name=\"m\" multiple=\"true\"><option value=\"a\">A</option><option value=\"b\">B</option>"
                + "<option value=\"c\">C</option></select></p>");
        ChoiceBox single = (ChoiceBox) s.page.getItem(0), multi = (ChoiceBox) s.page.getItem(1);
        s.page.setFocusIndex(0);
        // Read before opening, so the test can require the open list to keep the closed width.
        int width = single.width;
        keys(s, new int[] { FIRE });
        assertTrue(single.isExpanded());
        assertEquals(width, single.getExpandedWidth());
        // An open select is listed in the page's choiceBoxes and leaves it when closed.
        assertEquals(1, s.page.choiceBoxes.size());
        keys(s, new int[] { DOWN, FIRE });
        assertFalse(single.isExpanded());
        assertEquals(0, s.page.choiceBoxes.size());
        assertArrayEquals(new String[] { "rock" }, single.getSelectedValues(true));
        s.page.setFocusIndex(1);
        keys(s, new int[] { FIRE, DOWN, FIRE });
        assertArrayEquals(new String[] { "a", "b" }, multi.getSelectedValues(true));
    }

    @Test
    public void marqueeScrollsThenRests() throws Exception {
        ItemScreen s = open("<p><marquee loop=\"1\">A line much too long to fit on one line of the small phone screen</marquee></p>");
        EllipsisItem line = (EllipsisItem) ((ContainerNode) s.page.rootItem.children.elementAt(0)).children.elementAt(0);
        LayoutNode run = (LayoutNode) line.children.elementAt(0);
        // The test then steps the marquee itself through handleMessage.
        s.page.stopTimer(line, 0);
        int x0 = run.getLastLineX(), ticks = 0;
        assertEquals(0, line.handleMessage(0));
        // Each tick moves the run 4 pixels to the left.
        assertEquals(x0 - 4, run.getLastLineX());
        // Counts ticks while handleMessage returns 0, and the cap of 1000 ends the loop if the
        // marquee never rests.
        while (line.handleMessage(0) == 0 && ticks < 1000) {
            ticks++;
        }
        assertTrue(ticks > 20 && ticks < 1000);
        // After its single loop the run must be back at its start.
        assertEquals(x0, run.getLastLineX());
    }

    @Test
    public void textWrapsAndBlocksStack() throws Exception {
        ItemScreen s = open("<p>one two three four five six seven eight nine ten eleven twelve thirteen</p><p>next</p>");
        ContainerNode p1 = (ContainerNode) s.page.rootItem.children.elementAt(0);
        ItemSequence run = (ItemSequence) ((ContainerNode) p1.children.elementAt(0)).children.elementAt(0);
        assertTrue(run.getCount() > 1);
        // Each wrapped line is exactly one font height, with no gap between lines.
        assertEquals(run.getCount() * run.style.getFont().getHeight(), run.getHeight());
        assertTrue(run.x + run.width <= s.getWidth());
        assertTrue(((LayoutNode) s.page.rootItem.children.elementAt(1)).getY() >= run.getY() + run.getHeight());
    }

    @Test
    public void textWrapper() {
        TestDevice.init();
        Font f = Font.getDefaultFont();
        int[] st = new int[2];
        // The width of "ab c" is too narrow for "ab cd", so the break falls at the space, and the
        // newline forces the break before "ef".
        assertArrayEquals(new String[] { "ab", "cd", "ef" }, TextWrapper.wrap("ab cd\nef", f, f.stringWidth("ab c"), 9, null, st));
        // st[1] is 8, the full length of "ab cd\nef". With a limit of one line it is 3, where "cd"
        // starts.
        assertEquals(-1, st[0]);
        assertEquals(8, st[1]);
        assertArrayEquals(new String[] { "ab" }, TextWrapper.wrap("ab\ncd", f, 100, 1, null, st));
        assertEquals(0, st[0]);
        assertEquals(3, st[1]);
        // Empty input gives no lines at all, not one empty line.
        assertEquals(0, TextWrapper.wrap("", f, 100, 1, null, st).length);
    }
}
