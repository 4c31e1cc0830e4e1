/**
 * The one-time gate before a requested item loads: asks the shop whether the item may start. Only
 * an answer "yes" lets it pass.
 */
public final class ItemStarter {
	public boolean start(ItemRequest request) {
		Connection c = null;
		try {
			String url = ServerEntry.parseServers(AppSettings.getInstance().config.values, 1)[0].versionedUrl;
			url = url.substring(0, url.lastIndexOf('/') + 1) + "start?item=" + request.key + "&source="
					+ request.source;
			c = ConnectionManager.getInstance().openConnection(url, null, null, null, null, 0, 0, null);
			c.waitForResponse();
			if (c.stream != null && new String(ErrorFormatter.readBytes(c.stream)).trim().equals("yes")) {
				return true;
			}
			AppSettings.logError(4410, "not entitled: " + request.key);
		} catch (Exception e) {
			AppSettings.logError(4411, e);
		} finally {
			if (c != null) {
				c.shutdown(true);
			}
		}
		return false;
	}
}
