import java.util.Hashtable;

/** Checks and clean-up shared by the VM loaders. */
public final class VmSupport {
	/** Without attach tables no decode key can be built. */
	static void check(Hashtable attachTables) {
		if (attachTables == null) {
			throw new CryptoException(1);
		}
	}

	/** Frees the loader's code. */
	static void detach(VmCodeLoader loader) {
		loader.code = null;
	}
}
