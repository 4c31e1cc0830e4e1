/** An entry of the ServiceLocator. */
public interface ServiceEntry {
	PageContext getContext();
}
