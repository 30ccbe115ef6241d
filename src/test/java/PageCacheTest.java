/*
 * Checks that PageCache keeps a small set of pages in least-recently-used order, keyed by url
 * together with a settings signature. It also checks that only the two newest pages keep their
 * loaded images. Pages come from page(), and each one carries one post with an image, a
 * failed-image flag and a view. Tests can then see which of these the cache clears. Cache state is
 * static, so each test calls clear() first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageCacheTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();   // images need the phone
    }

    /**
     * Sets every per-post field that eviction of images should reset, so a test can check each one
     * afterwards.
     */
    static PageData page(String url, int sig) {
        PageData pd = new PageData();
        pd.url = url;
        pd.sig = sig;
        Block b = new Block(Block.POST, "p", url);
        b.img = Image.createImage(2, 2);
        b.imgFailed = true;
        b.view = "item";
        pd.posts.addElement(b);
        return pd;
    }

    @Test
    public void leastRecentlyUsedPageGoesFirst() {
        PageCache.clear();
        PageData a = page("a", 1), b = page("b", 1);
        PageCache.put(a);
        PageCache.put(b);
        PageCache.put(page("c", 1));
        PageCache.put(page("d", 1));
        // The get refreshes a, which leaves b as the least recently used of the four pages held.
        assertSame(a, PageCache.get("a", 1));          // a is now the newest
        assertNull(PageCache.get("a", 2));             // same page, other settings
        // A fifth page evicts b and keeps the other three, so four pages fit here.
        PageCache.put(page("e", 1));
        assertNull(PageCache.get("b", 1));
        assertSame(a, PageCache.get("a", 1));
        PageData a2 = page("a", 1);
        // Same url and signature as a, so the entry is replaced and c, d and e all stay.
        PageCache.put(a2);                             // replaces, evicts nothing
        assertSame(a2, PageCache.get("a", 1));
        assertNotNull(PageCache.get("c", 1));
        assertNotNull(PageCache.get("d", 1));
        assertNotNull(PageCache.get("e", 1));
    }

    @Test
    public void onlyTheTwoNewestPagesKeepTheirImages() {
        PageCache.clear();
        PageData a = page("a", 1), b = page("b", 1), c = page("c", 1);
        PageCache.put(a);
        PageCache.put(b);
        assertNotNull(((Block) a.posts.elementAt(0)).img);
        // Adding c makes a the third newest, so its post loses the image, the failed flag and the
        // view.
        PageCache.put(c);
        Block dropped = (Block) a.posts.elementAt(0);
        assertNull(dropped.img);
        assertFalse(dropped.imgFailed);                // reads as never loaded
        assertNull(dropped.view);
        assertNotNull(((Block) b.posts.elementAt(0)).img);
        assertNotNull(((Block) c.posts.elementAt(0)).img);
    }
}
