/**
 * A request handed on with a link or a push document.
 */
public class RequestInfo {
}
