/** Receiver of a VM's calls back to its owner. */
public interface VmCallback {
}
