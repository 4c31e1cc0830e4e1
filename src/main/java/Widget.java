// A custom item made by a page context or the page host
public interface Widget {
}
