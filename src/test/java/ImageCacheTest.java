/*
 * Checks that a missing image gives the shared placeholder, logged as E3000, and that a 30-by-5
 * ImagePanel places that 10-pixel-wide image at x = (30 − 10) / 2 = 10.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ImageCacheTest {
	@After
	public void restore() {
		System.setOut(TestDevice.STDOUT);
	}

	@Test
	public void missingImageGivesTheCachedPlaceholderCentredInAPanel() {
		TestDevice.init();
		ByteArrayOutputStream log = TestDevice.log();
		Image i = ImageCache.getImage("/none.png");
		assertSame(ImageCache.placeholderImage, i);
		ImagePanel p = new ImagePanel("/none.png", 0, new Size(30, 5));
		assertSame(i, p.image);
		assertEquals("E3000 /none.png", log.toString().trim());
		assertEquals(10, p.getImageOffset().x);
		assertEquals(0, p.getImageOffset().y);
		assertEquals(10, p.getContentSize().width);
		assertEquals(5, p.getContentSize().height);
		Image bg = Image.createImage(30, 5);
		p.drawBackground(bg.getGraphics());
		int[] px = new int[1];
		// createImage gives a white mutable image, so a 0 at (2, 2), left of the image, means
		// drawBackground painted there.
		bg.getRGB(px, 0, 1, 2, 2, 1, 1);
		assertEquals(0, px[0] & 0xFFFFFF);
	}
}
