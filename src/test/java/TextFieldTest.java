/*
 * Drives one TextField with raw key codes. It checks multi-tap letters, the '#' case change,
 * cursor moves, two ways to delete, and that a pause ends a pending tap.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextFieldTest {
	@Test
	public void multiTapCaseDeletionAndCursor() throws Exception {
		TestDevice.init();
		Graphics g = Image.createImage(176, 40).getGraphics();
		TextFieldStyle style = (TextFieldStyle) SkinValue.parse("textfield 0 #FFFFFF O 0 0 #FF0000");
		TextField f = new TextField("xy", null, style, false, null);
		LayoutCursor c = new LayoutCursor();
		c.width = 170;
		f.setBounds(c);
		f.handleKey('2', 0);
		f.handleKey('2', 0);
		assertEquals("xyb", f.text);
		f.paint(g);
		assertTrue(f.handleKey('#', 0));
		f.handleKey('2', 0);
		assertEquals("xybA", f.text);
		f.handleKey(-3, Canvas.LEFT);
		// Two lefts from the end of "xybA" leave the cursor at 2, between y and b.
		f.handleKey(-3, Canvas.LEFT);
		assertEquals(2, f.cursor);
		// Backspace removes the character before the cursor (y), leaving the cursor at 1. '*' then
		// removes the one after it (b).
		f.handleKey(KeyMap.getBackspaceKey(), 0);
		assertEquals("xbA", f.text);
		f.handleKey('*', 0);
		assertEquals("xA", f.text);
		f.handleKey(-4, Canvas.RIGHT);
		assertEquals(2, f.cursor);
		f.handleKey('3', 0);
		// After a wait of over a second and a paint, the second 3 adds a new D instead of cycling
		// the first one.
		Thread.sleep(1100);
		f.paint(g);
		f.handleKey('3', 0);
		assertEquals("xADD", f.text);
		// A full field takes no letter, and the repeated key has none to replace
		TextField full = new TextField("", null, style, false, null);
		full.setBounds(new LayoutCursor());
		full.handleKey('2', 0);
		full.handleKey('2', 0);
		assertEquals("", full.text);
	}
}
