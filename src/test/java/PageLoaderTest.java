import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PageLoaderTest {

    /** Records what a load reports; publish also notes whether the page was in the cache yet. */
    static final class Host implements PageHost {
        /**
         * Each publish is copied, so later changes to the loader's own vector do not alter what
         * was recorded.
         */
        final List<Vector<Block>> views = new ArrayList<>();
        final List<Boolean> cachedWhenPublished = new ArrayList<>();
        String status;
        boolean finished;
        String url;
        int sig;

        public boolean isCurrentGen(int gen) { return true; }
        public void setStatusFor(int gen, String msg) { status = msg; }
        @SuppressWarnings("unchecked")
        public boolean publish(int gen, Vector els) {
            views.add(new Vector<>(els));
            // True means the page reached the cache before this publish, which tells an early
            // publish from a final one.
            cachedWhenPublished.add(PageCache.get(url, sig) != null);
            return true;
        }
        public void imageLoaded(int gen, Block b) {}
        public void finished(int gen) { finished = true; }
    }

    static final String SITE = "http://www.retroreddit.com";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void settings() {
        RetroReddit.showImages = false;
        RetroReddit.showThumbs = false;
        RetroReddit.showComments = false;
        RetroReddit.imageScale = 100;
        PageCache.clear();
    }

    static Host load(String url, int state, int page) {
        Host host = new Host();
        host.url = url;
        // Rebuilds the cache key the loader uses: 4 when comments are shown, OR'd with the image
        // scale shifted left by 4. With the defaults this gives 100 << 4 = 1600.
        host.sig = (RetroReddit.showComments ? 4 : 0) | (RetroReddit.imageScale << 4);
        // run() is called directly rather than on a thread, so the load has finished by the time
        // it returns.
        new PageLoader(host, 1, url, state, page).run();
        assertTrue(host.finished);
        return host;
    }

    static PageData cached(String url, int posts, boolean more) {
        PageData pd = new PageData();
        pd.url = url;
        pd.sig = 100 << 4;
        // Marks the page as a posts page with no fetch, so a load can page through the posts.
        pd.usePosts = true;
        pd.moreItems = more;
        for (int i = 0; i < posts; i++) pd.posts.addElement(new Block(Block.POST, "post " + i, SITE + "/r/c/comments/" + i));
        PageCache.put(pd);
        return pd;
    }

    @Test
    public void cachedParseServesThePagesItHolds() {
        String url = SITE + "/r/nosuchsub";
        PageData pd = cached(url, 25, true);
        // Page 1 of 25 cached posts is a back link to page 0, then posts 10 to 19 at indices 1 to
        // 10, then a link to page 2. That makes ten posts per page.
        Vector<Block> view = load(url, 0, 1).views.get(0);
        assertEquals("LOCAL_PAGE:0", view.firstElement().url);
        assertSame(pd.posts.elementAt(10), view.get(1));
        assertSame(pd.posts.elementAt(19), view.get(10));
        assertEquals("LOCAL_PAGE:2", view.lastElement().url);
        // page 2 needs 30 posts while the site has more: fetched again (an unknown subreddit here)
        Host again = load(url, 0, 2);
        // No view is published; the page is fetched again and the unknown subreddit gives a 404
        // status.
        assertEquals(0, again.views.size());
        assertEquals("HTTP Error: 404", again.status);
        // without more on the site the 25 are all there is
        pd = cached(url, 25, false);
        // With moreItems false, page 2 has six blocks and ends on post 24, so no next-page link
        // follows the last post.
        view = load(url, 0, 2).views.get(0);
        assertEquals(6, view.size());
        assertSame(pd.posts.elementAt(24), view.lastElement());
    }

    @Test
    public void listingIsPublishedOnceWhileParsing() {
        Host host = load(SITE + "/r/popular", 0, 0);
        // One publish only, made while the page was not yet cached.
        assertEquals(List.of(false), host.cachedWhenPublished);   // before the parse ended
        Vector<Block> view = host.views.get(0);
        assertEquals(Block.TABS, view.firstElement().kind);
        // Twelve blocks: the tabs block, ten posts for page 0, and the link to page 1. The cache
        // keeps all 20 parsed posts and notes that the site has more.
        assertEquals(12, view.size());
        assertEquals("LOCAL_PAGE:1", view.lastElement().url);
        PageData pd = PageCache.get(SITE + "/r/popular", 100 << 4);
        assertEquals(20, pd.posts.size());
        assertTrue(pd.moreItems);
    }

    @Test
    public void threadShowsLoadingUntilItsCommentsAreParsed() {
        RetroReddit.showComments = true;
        Host host = load(SITE + "/r/nokia/comments/1c2d3e/x", 1, 0);
        // Two publishes: the first ends with a Comments heading and a Loading block, and the
        // second ends with a comment body and holds three comment headers.
        assertEquals(2, host.views.size());
        Vector<Block> first = host.views.get(0), last = host.views.get(1);
        assertEquals("Loading", first.lastElement().text);
        assertEquals("Comments", first.get(first.size() - 2).text);
        assertEquals(Block.CBODY, last.lastElement().kind);
        assertEquals(3, last.stream().filter(b -> b.kind == Block.CHEAD).count());
        // the parse only ever covers page 0 of a thread; page 1 has the comments' second page
        Vector<Block> page1 = load(SITE + "/r/nokia/comments/1c2d3e/x", 1, 1).views.get(0);
        assertEquals("Comments 2", page1.get(0).text);
        assertEquals("LOCAL_PAGE:0", page1.get(1).url);
    }
}
