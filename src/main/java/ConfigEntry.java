/**
 * Fills its fields by calling the inherited readers in declaration order, after super(name) has
 * run, so moving or inserting a field changes which read it gets.
 */
public final class ConfigEntry extends FieldReader {
	//Fields are read in declaration order
	public String title = readString();
	public int sizeValue = readInt();
	public int countValue = readInt();
	
	public String subtitle = readString();
	public String summary = readString();
	public String description = readString();
	public String url = readString();
	public String footer = readString();
	
	public ConfigEntry(String name) throws Exception {
		super(name);
	}
}
