/** A width and a height. */
public class Size {
	public int width, height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
