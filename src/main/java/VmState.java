/** What the last loaded VM code recorded: its version and the start time of its run. */
public final class VmState {
	private static final VmState state = new VmState();

	public int version;
	public Long startTime;

	static VmState current() {
		return state;
	}
}
