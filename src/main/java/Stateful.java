/**
 * canMove both tests and applies the move, returning true when applied.
 */
public interface Stateful {

	/**
	 * Reset.
	 */
	void onReset();

	/**
	 * Test & set.
	 * 
	 * @param newx x-coordinate
	 * @param newy y-coordinate
	 * @return true if the new position has been set
	 */
	boolean canMove(int newx, int newy);

	/**
	 * Update callback.
	 */
	void onUpdate();
}
