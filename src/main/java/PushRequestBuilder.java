/**
 * Reads a push document into the request it asks for.
 */
public class PushRequestBuilder {

    public static RequestInfo build(BrowserPage page, MarkupParser parser, RequestInfo base) throws Exception {
        return new RequestInfo();
    }
}
