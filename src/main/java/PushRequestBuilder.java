/**
 * The request of a push document; the document itself is not read.
 */
public class PushRequestBuilder {

    public static RequestInfo build(BrowserPage page, MarkupParser parser, RequestInfo base) throws Exception {
        return new RequestInfo();
    }
}
