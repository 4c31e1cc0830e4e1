/**
 * A virtual machine instance attached to a caller; it registers itself in VmRegistry while it
 * lives.
 */
public abstract class VmBase {
	public int attachId;
	public VmCallback callback;

	public VmBase(int attachId, VmCallback callback) {
		this.attachId = attachId;
		this.callback = callback;
		VmRegistry.active.addElement(this);
	}
}
