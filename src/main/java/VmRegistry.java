import java.util.Vector;

/** The VM instances that are alive. */
public final class VmRegistry {
	static Vector active = new Vector();

	static void unregister(VmBase vm) {
		active.removeElement(vm);
	}
}
