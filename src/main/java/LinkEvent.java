/**
 * What a link or a form submit opens: the URL, the method (0 GET, else POST)
 * and the form data.
 */
public class LinkEvent {

    public String url;
    public int method;
    public RequestInfo requestInfo;
    public String formData;

    public LinkEvent(String url, int method, RequestInfo requestInfo, String formData) {
        this.url = url;
        this.method = method;
        this.requestInfo = requestInfo;
        this.formData = formData;
    }
}
