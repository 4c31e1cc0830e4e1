/** A position inside a panel. */
public class Offset {
	public int x, y;

	public Offset(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
