/**
 * A virtual machine instance attached to a caller; it registers itself in VmRegistry while it
 * lives.
 */
public abstract class VmBase {
	public VmBase(int attachId, VmCallback callback) {
		VmRegistry.active.addElement(this);
	}
}
