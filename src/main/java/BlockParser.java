/** The skin config under the name TextField uses for it. */
public final class BlockParser {
	private static final BlockParser instance = new BlockParser();

	static BlockParser getInstance() {
		return instance;
	}

	Object getElement(String name) {
		return SkinConfig.getInstance().getItem(name);
	}
}
