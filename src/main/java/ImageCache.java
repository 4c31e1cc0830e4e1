import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	private static Hashtable imageCache = new Hashtable();

	//Returned in place of any image that fails to load
	public static final Image placeholderImage = Image.createImage(10, 10);

	//Returns an image loaded from the imageCache.
	public static Image getImage(String filename) {
		// The literal string "null" is treated like a missing name.
		if (filename == null || filename.equals("null")) {
			return null;
		}
		Image result = (Image) imageCache.get(filename);
		if (result == null) {
			result = loadImage(filename);
			// Failed loads cache the placeholder, so a bad file is not retried.
			imageCache.put(filename, result);
		}
		return result;
	}

	//Loads an image resource, falling back to the placeholder on failure.
	private static Image loadImage(String filename) {
		try {
			return Image.createImage(filename);
		} catch (Exception e) {
			AppSettings.logError(3000, filename);
			return placeholderImage;
		}
	}
}
