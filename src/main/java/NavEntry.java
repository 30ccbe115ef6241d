/**
 * Plain mutable record that groups a URL, title, state and page number, all set by the
 * constructor.
 */
class NavEntry {
    String url, title;
    int state, page;
    NavEntry(String url, String title, int state, int page) {
        this.url = url;
        this.title = title;
        this.state = state;
        this.page = page;
    }
}
