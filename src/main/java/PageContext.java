/** What a page is opened in; it may make items for the page. */
public interface PageContext {
    Widget create();
}
