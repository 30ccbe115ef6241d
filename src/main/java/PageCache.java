/*
 * Static, synchronized LRU list of parsed pages shared by all callers; a lookup matches only when
 * both sig and url are equal, and put replaces an existing match before appending.
 */
import java.util.Vector;

/** Bounded in-memory cache of recently parsed pages, most recent last.
 *  Keyed on url + signature. */
final class PageCache {
    private static final int MAX = 4;
    private static final int WITH_IMAGES = 2;   // keep decoded images on newest N
    private static final Vector pages = new Vector();

    static synchronized PageData get(String url, int sig) {
        for (int i = 0; i < pages.size(); i++) {
            PageData p = (PageData) pages.elementAt(i);
            if (p.sig == sig && p.url.equals(url)) {
                // Removing and then appending moves a hit to the end, so the front always holds
                // the least recently used entry.
                pages.removeElementAt(i);   // promote to most-recent
                pages.addElement(p);
                return p;
            }
        }
        return null;
    }

    static synchronized void put(PageData p) {
        // replace any existing entry for the same page
        for (int i = 0; i < pages.size(); i++) {
            PageData old = (PageData) pages.elementAt(i);
            if (old.sig == p.sig && old.url.equals(p.url)) {
                pages.removeElementAt(i);
                break;
            }
        }
        // Example: a fifth entry pushes out the one at index 0, and the image loop then strips
        // images at indexes 0 and 1 of the four left.
        pages.addElement(p);          // newest last
        while (pages.size() > MAX) pages.removeElementAt(0);
        // Drop decoded images from all but the newest WITH_IMAGES pages so
        // memory stays bounded.
        for (int i = 0; i < pages.size() - WITH_IMAGES; i++) {
            ((PageData) pages.elementAt(i)).dropImages();
        }
    }

    static synchronized void clear() {
        pages.removeAllElements();
    }
}
