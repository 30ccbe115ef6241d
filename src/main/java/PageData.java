/*
 * Mutable holder for one parsed page: its URL, signature and state, the block and tab vectors,
 * paging flags and per-page size constants. dropImages removes decoded images so an older cached
 * page keeps only its text.
 */
import java.util.Vector;

/** A whole cached page: its parsed posts/comments plus the block vectors and
 *  metadata. */
final class PageData {
    static final int PER_PAGE = 10;
    static final int FLOW_PER_PAGE = 24;
    static final int COMMENTS_PER_PAGE = 15;
    String url, pageTitle = "";
    int state, sig;
    Vector posts = new Vector(), flow = new Vector(), body = new Vector(),
           comments = new Vector(), tabNames = new Vector(), tabUrls = new Vector();
    boolean usePosts, moreItems, moreComments, hasComments;
    int postLimit;
    /** Drop heavy decoded Images from every block so this page doesn't pin
     *  memory while it sits in the LRU cache (newest pages keep theirs). */
    void dropImages() {
        dropIn(posts); dropIn(flow); dropIn(body);
    }
    /**
     * Only blocks that hold an image are reset, with imgFailed and view cleared as well so the
     * block reads as never loaded; the comments vector is never touched.
     */
    private static void dropIn(Vector els) {
        for (int i = 0; i < els.size(); i++) {
            Block b = (Block) els.elementAt(i);
            if (b.img != null) {
                b.img = null;
                b.imgFailed = false;
                b.view = null;
            }
        }
    }
}
