/**
 * Reads a header from a resource: after super(resourcePath) returns, the field initializers read
 * two shorts, an int and two strings in declaration order.
 */
public final class ResourceHeader extends ResourceReader {

    public int primaryCount = readShort();

    public int secondaryCount = readShort();

    public int totalSize = readInt();

    public String title = readString();

    public String subtitle = readString();

    public ResourceHeader(String resourcePath) throws Exception {
        super(resourcePath);
    }
}
