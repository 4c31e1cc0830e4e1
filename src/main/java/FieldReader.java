/** The resource reader under the name ConfigEntry uses for it. */
public class FieldReader extends ResourceReader {
	public FieldReader(String name) throws Exception {
		super(name);
	}
}
