/**
 * A request to open an item of the shop.
 */
public final class ItemRequest {
	public String key;
	/** Where the request comes from, e.g. "ingrace" for a subscription grace period. */
	public String source;

	public ItemRequest(String key, boolean flag, String parentId) {
		this.key = key;
	}
}
