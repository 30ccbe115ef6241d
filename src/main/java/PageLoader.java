/*
 * Loads one page of a listing or a comment thread for a PageHost and then fetches the images it
 * shows. run() first tries PageCache and falls back to download(), which streams the HTML through
 * HtmlScanner into a PageParser. The parser is given this object as its early hook, so a partial
 * view can be published before parsing ends. The final view is then published and handed to
 * loadImages, which drains an ImageJobs queue within a heap-derived bitmap budget. Every stage
 * checks host.isCurrentGen(gen), so a newer load makes this one stop quietly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one request; the display settings are copied in the constructor, so toggling
 * them later does not affect a load already running.
 */
final class PageLoader implements EarlyHook, Runnable {

    // Image-bitmap memory budget: upper bound on bytes reserved for decoded bitmaps.
    private static final int IMAGE_BUDGET_MAX = 512 * 1024;
    // Never let decoded bitmaps eat the heap this far below free.
    private static final int MEM_RESERVE      = 96 * 1024;
    // Don't start the NEXT download unless this much memory is free.
    private static final int MIN_FREE_FOR_IMAGE = 48 * 1024;

    private final PageHost host;
    private final int gen;
    private final String url;
    private final int state;
    private final int page;
    private final boolean wantImages;
    private final boolean wantThumbs;
    private final boolean wantComments;
    private final int scale;
    /**
     * Packs the settings into one int that is stored on the PageData and used with the url as the
     * cache key. For example, images on, thumbs off, comments on and scale 2 give 1 | 4 | (2 << 4)
     * = 37.
     */
    private final int sig;

    // Early-published view + whether IT is the final one: no re-publish then.
    private Vector earlyView = null;
    /**
     * Written by early() on the parser's thread path and read by run() afterwards; it is true only
     * for listing pages (state != STATE_THREAD).
     */
    private boolean earlyIsFinal = false;

    PageLoader(PageHost host, int gen, String url, int state, int page) {
        this.host = host; this.gen = gen; this.url = url;
        this.state = state; this.page = page;
        this.wantImages   = RetroReddit.showImages;
        // Thumbnails are requested only when images are enabled as well.
        this.wantThumbs   = RetroReddit.showImages && RetroReddit.showThumbs;
        this.wantComments = RetroReddit.showComments;
        this.scale        = RetroReddit.imageScale;
        this.sig = (wantImages ? 1 : 0) | (wantThumbs ? 2 : 0)
                 | (wantComments ? 4 : 0) | (scale << 4);
    }

    public void run() {
        Vector view = null;
        try {
            PageData pd = PageCache.get(url, sig);
            // A cached parse may have been fetched for an earlier page and hold too few items, so
            // it is discarded and the page is downloaded again.
            if (pd != null && !satisfies(pd)) pd = null;
            if (pd == null) {
                pd = download();
                // download() has already set the status text on every null return, so only
                // finished() is left to report.
                if (pd == null) { host.finished(gen); return; }
                PageCache.put(pd);
            }
            // A superseded load returns without calling finished(); the newer generation reports
            // its own completion.
            if (!host.isCurrentGen(gen)) return;

            // Reuse the view already published during the download when it is
            // final; otherwise build and publish the complete view now.
            if (earlyView != null && earlyIsFinal) {
                view = earlyView;
            } else {
                view = buildView(pd, true);
                // When the host refuses the view, image loading is skipped as well.
                if (!host.publish(gen, view)) return;
            }
        } catch (Throwable t) {
            // The heap is collected before the status strings are built, which matters after an
            // OutOfMemoryError.
            System.gc();
            host.setStatusFor(gen,
                    t instanceof OutOfMemoryError ? I18n.t(I18n.G_OOM) : I18n.t(I18n.G_NET_ERR));
            host.finished(gen);
            return;
        }

        // Only the field's reference is dropped; view may still be the same Vector that early()
        // published.
        earlyView = null;
        try {
            loadImages(view);
        } catch (Throwable t) { /* images are optional; a failure must not blank the page */ }

        // Collect the parse garbage before reporting the page as finished.
        System.gc();
        host.finished(gen);
    }

    /** Does the cached page hold enough items for the requested page?
     *  Thread pages always qualify; listings need the page's items unless
     *  nothing more is available. */
    private boolean satisfies(PageData pd) {
        // A thread page is always covered in full by the parse.
        if (state == RedditCanvas.STATE_THREAD) return true;
        if (pd.usePosts) {
            // Listings show 10 posts per page, so page 2 needs 30 posts. With 25 cached and
            // moreItems true the cache is rejected; with moreItems false the 25 are all there is,
            // and they are accepted.
            if (pd.posts.size() < (page + 1) * PageData.PER_PAGE && pd.moreItems) return false;
            return true;
        }
        // Flow listings show 24 items per page, so page 1 needs 48 items.
        if (pd.flow.size() < (page + 1) * PageData.FLOW_PER_PAGE && pd.moreItems) return false;
        return true;
    }

    private PageData download() {
        // Each attempt builds a fresh PageData, so a failed first attempt leaves nothing behind in
        // the result.
        for (int attempt = 0; attempt < 2; attempt++) {     // one retry for transient glitches
            if (!host.isCurrentGen(gen)) return null;
            HttpConnection c = null; InputStream in = null;
            try {
                final PageData pd = new PageData();
                pd.url = url; pd.state = state; pd.sig = sig;
                // reset early-view cache for this attempt: a previous failed
                // attempt may have cached a partial view that this attempt
                // doesn't reproduce.
                earlyView = null; earlyIsFinal = false;
                c = Util.openPage(url);
                if (!host.isCurrentGen(gen)) return null;
                final String ct = c.getType();
                // The response's content type picks the decoding: Latin-1 when Util.isLatin1 says
                // so, UTF-8 otherwise.
                final String enc = Util.isLatin1(ct) ? "ISO-8859-1" : "UTF-8";
                in = c.openInputStream();
                host.setStatusFor(gen, I18n.t(I18n.G_LOADING_ONLY));
                // Listings cap parsing at two pages beyond the requested one, for example (1 + 2)
                // * 10 = 30 posts for page 1. Threads pass 0. earlyPage is page for listings; for
                // threads it is 0 on page 0 with comments wanted and -1 otherwise, as a later page
                // has no early view.
                final int goal = (state == RedditCanvas.STATE_THREAD) ? 0 : (page + 2) * PageData.PER_PAGE;
                final int earlyPage = (state == RedditCanvas.STATE_THREAD)
                        ? (wantComments && page == 0 ? 0 : -1) : page;
                pd.postLimit = goal;
                final PageParser pp = new PageParser(pd, host, gen,
                        wantImages, wantThumbs, wantComments, scale, goal, earlyPage, this);
                // The scan feeds the parser as the stream arrives, which is where early() can be
                // called from.
                HtmlScanner.scan(in, enc, pp);
                // A superseded load skips finish() and returns null without setting a status.
                if (!host.isCurrentGen(gen)) return null;
                pp.finish();
                return pd;
            } catch (IOException e) {
                final String msg = e.getMessage();
                if (msg != null && msg.equals("GATE")) {
                    host.setStatusFor(gen, I18n.t(I18n.G_GATE));
                    return null;
                }
                if (msg != null && msg.startsWith("HTTP ")) {
                    // substring(5) drops the "HTTP " prefix and passes the rest into the message.
                    host.setStatusFor(gen, I18n.t(I18n.G_HTTP_ERR, msg.substring(5)));
                    return null;
                }
                if (attempt == 1) { host.setStatusFor(gen, I18n.t(I18n.G_NET_ERR)); return null; }
                try { Thread.sleep(400); } catch (Exception ignore) {}
            } catch (Throwable t) {
                System.gc();
                host.setStatusFor(gen,
                        t instanceof OutOfMemoryError ? I18n.t(I18n.G_OOM) : I18n.t(I18n.G_NET_ERR));
                return null;
            } finally {
                try { if (in != null) in.close(); } catch (Exception ig) {}
                try { if (c != null) c.close(); } catch (Exception ig) {}
            }
        }
        return null;
    }

    // Called during parsing with the partially-parsed page. Builds the
    // readable view and ships it to the UI for immediate render.
    public void early(PageData pd) {
        // A stale generation publishes nothing and leaves earlyView untouched.
        if (!host.isCurrentGen(gen)) return;
        final Vector view = buildView(pd, false);
        if (host.publish(gen, view)) {
            // buildView ignores full for listings, so their early view already matches the final
            // form and run() reuses it without rebuilding. Threads rebuild because their early
            // view shows a loading line in place of the comments.
            earlyView = view; earlyIsFinal = (state != RedditCanvas.STATE_THREAD);
        }
    }

    // Builds the Block list for the requested state + page. The same code path
    // produces the early (partial page) and final (complete page) views.
    private Vector buildView(PageData pd, boolean full) {
        final Vector view = new Vector();
        if (state != RedditCanvas.STATE_THREAD) {
            if (pd.usePosts) {
                if (page == 0 && pd.tabNames.size() > 0) view.addElement(tabsBlock(pd));
                // Navigation blocks carry a "LOCAL_PAGE:n" target holding the page index to switch
                // to.
                if (page > 0) view.addElement(new Block(Block.NAV, I18n.t(I18n.G_PREV), "LOCAL_PAGE:" + (page - 1)));
                // Page 1 of 25 posts gives s = 10 and e = min(20, 25) = 20. Page 3 gives s = 30
                // and e = 25, so the loop adds nothing.
                final int s = page * PageData.PER_PAGE, e = Math.min(s + PageData.PER_PAGE, pd.posts.size());
                for (int i = s; i < e; i++) view.addElement(pd.posts.elementAt(i));
                if (pd.posts.size() > e || pd.moreItems) // there may be more posts beyond what was fetched
                    view.addElement(new Block(Block.NAV, I18n.t(I18n.G_NEXT), "LOCAL_PAGE:" + (page + 1)));
            } else {
                if (page > 0) view.addElement(new Block(Block.NAV, I18n.t(I18n.G_PREV), "LOCAL_PAGE:" + (page - 1)));
                final int s = page * PageData.FLOW_PER_PAGE, e = Math.min(s + PageData.FLOW_PER_PAGE, pd.flow.size());
                for (int i = s; i < e; i++) view.addElement(pd.flow.elementAt(i));
                // The next link also appears when the parse stopped at its goal while the site
                // reports more items.
                if (pd.flow.size() > e || pd.moreItems)
                    view.addElement(new Block(Block.NAV, I18n.t(I18n.G_NEXT), "LOCAL_PAGE:" + (page + 1)));
            }
        } else {
            if (page == 0) {
                for (int i = 0; i < pd.body.size(); i++) view.addElement(pd.body.elementAt(i));
                if (wantComments) {
                    view.addElement(new Block(Block.HEAD, I18n.t(I18n.G_COMMENTS), null));
                    // During the early build the comments aren't parsed yet:
                    // show a loading status in their place.
                    if (!full) view.addElement(new Block(Block.META, I18n.t(I18n.G_LOADING_ONLY), null));
                    else addComments(view, pd);
                }
            } else {
                view.addElement(new Block(Block.HEAD, I18n.t(I18n.G_COMMENTS) + " " + (page + 1), null));
                addComments(view, pd);
            }
        }
        // An empty view still gets a single status block, so the host never receives an empty
        // Vector.
        if (view.size() == 0) view.addElement(new Block(Block.TEXT, I18n.t(I18n.G_NO_DATA), null));
        return view;
    }

    private void addComments(Vector view, PageData pd) {
        // Paging counts top-level threads, 15 per page. Each element of comments is a Vector of
        // Blocks for one thread, so a page can add many more than 15 blocks.
        final int s = page * PageData.COMMENTS_PER_PAGE,
                e = Math.min(s + PageData.COMMENTS_PER_PAGE, pd.comments.size());
        if (page > 0) view.addElement(new Block(Block.NAV, I18n.t(I18n.G_PREV_COMMENTS), "LOCAL_PAGE:" + (page - 1)));
        for (int i = s; i < e; i++) {
            final Vector thread = (Vector) pd.comments.elementAt(i);
            for (int j = 0; j < thread.size(); j++) view.addElement(thread.elementAt(j));
        }
        // Show "Next page" if there are comments beyond this page or more
        // can be fetched; otherwise note when there are no comments at all.
        if (pd.comments.size() > e || pd.moreComments)
            view.addElement(new Block(Block.NAV, I18n.t(I18n.G_NEXT_COMMENTS), "LOCAL_PAGE:" + (page + 1)));
        else if (pd.comments.size() == 0)
            view.addElement(new Block(Block.META, I18n.t(I18n.G_NO_COMMENTS), null));
    }

    // Build the in-content tab row block placed at the top of the front page
    // (page 0), right above the first post.
    private Block tabsBlock(PageData pd) {
        final Block tb = new Block(Block.TABS, null, null);
        final int n = pd.tabNames.size();
        tb.tabNames = new String[n];
        tb.tabUrls  = new String[n];
        // Tabs are matched on path only, so a query string or host difference does not stop the
        // current tab from matching.
        final String curPath = Util.pathOf(url);
        int matched = -1, hot = -1;
        for (int i = 0; i < n; i++) {
            tb.tabNames[i] = (String) pd.tabNames.elementAt(i);
            tb.tabUrls[i]  = (String) pd.tabUrls.elementAt(i);
            if (Util.pathOf(tb.tabUrls[i]).equals(curPath)) matched = i;
            if (tb.tabNames[i].equals("Hot")) hot = i;
        }
        // When neither the path nor "Hot" matches, tabActive stays -1 while tabSel falls back to
        // 0.
        if (matched == -1) matched = hot;                // default-to-Hot fallback
        tb.tabActive = matched;
        tb.tabSel = (matched >= 0) ? matched : 0;
        return tb;
    }

    // Download the Blocks' thumbnails/images, attaching the decoded Image and
    // notifying the host. Bounded by the image-memory budget; once exhausted
    // the rest are marked failed.
    private void loadImages(Vector view) {
        if (view == null) return;

        // Collect image-bearing blocks and the bitmap bytes already held, so
        // the budget reflects what is in memory.
        final Vector jobs = new Vector();
        int used = 0;
        for (int i = 0; i < view.size(); i++) {
            final Block b = (Block) view.elementAt(i);
            if (b.imgUrl == null) continue;
            if (b.kind == Block.IMAGE && !wantImages) continue;   // full images opt-in
            // Bitmaps are costed at 4 bytes per pixel, so an image already attached counts against
            // the budget instead of being fetched again.
            if (b.img != null) used += b.img.getWidth() * b.img.getHeight() * 4;
            else if (!b.imgFailed) jobs.addElement(b);
        }
        if (jobs.size() == 0) return;

        final long free = Runtime.getRuntime().freeMemory();
        // With 400 KB free, 400 < 512 + 96, so the budget is 400 - 96 = 304 KB. With less than 96
        // KB free the budget is negative, and every reserve() then fails.
        final int budget = (free > IMAGE_BUDGET_MAX + MEM_RESERVE)
                ? IMAGE_BUDGET_MAX : (int) (free - MEM_RESERVE);

        // Shared job source drained by this thread and, for larger listing
        // pages, a helper thread as well.
        final ImageJobs queue = new ImageJobs(host, gen, jobs, budget - used, scale);
        Thread helper = null;
        // The helper thread is used only for listings with more than three jobs; thread pages are
        // always loaded one at a time.
        if (jobs.size() > 3 && state != RedditCanvas.STATE_THREAD) {
            helper = new Thread(queue);
            helper.start();
        }
        // The calling thread drains the same queue, and the join makes run() report finished only
        // after both threads stop.
        queue.run();
        if (helper != null) {
            try { helper.join(); } catch (InterruptedException ignore) {}
        }
    }

    /**
     * Pulls image jobs until the queue is drained, the page is superseded, or
     * the budget is spent. May be run by two threads at once — all shared
     * state is behind this object's monitor.
     *
     * Charges the scaled bitmap size against the budget, settling the
     * reservation with the actual decoded size.
     */
    static final class ImageJobs implements Runnable {

        private final PageHost host;
        private final int gen, scale;
        private final Vector jobs;
        /**
         * Index of the next unclaimed job; take() advances it under the monitor, so each block
         * goes to exactly one thread.
         */
        private int next = 0;
        private int budget;
        /**
         * Once set, every remaining block is marked failed without a download attempt.
         */
        private boolean exhausted = false;

        // Resolved bitmaps keyed by URL, so repeats reuse the instance
        // already in hand; failed URLs are not retried.
        private final Vector okUrls = new Vector();
        private final Vector okImgs = new Vector();
        private final Vector badUrls = new Vector();

        ImageJobs(PageHost host, int gen, Vector jobs, int budget, int scale) {
            this.host = host; this.gen = gen; this.jobs = jobs;
            this.budget = budget; this.scale = scale;
        }

        private synchronized Block take() {
            return (next < jobs.size()) ? (Block) jobs.elementAt(next++) : null;
        }

        private synchronized Image shared(String url) {
            final int i = okUrls.indexOf(url);
            return (i == -1) ? null : (Image) okImgs.elementAt(i);
        }

        private synchronized boolean isBad(String url) { return badUrls.contains(url); }

        /**
         * Reservation happens before the download, so two threads cannot both spend the same
         * remaining budget.
         */
        private synchronized boolean reserve(int cost) {
            if (budget < cost) return false;
            budget -= cost;
            return true;
        }

        /**
         * The worst-case reservation is swapped for the real cost. For example, a 64×64 limit
         * reserves 16384 bytes, and a decoded 60×40 image costs 9600, so 6784 bytes go back to the
         * budget.
         */
        private synchronized void settle(int reserved, int actual, String url, Image img) {
            budget += reserved - actual;
            okUrls.addElement(url);
            okImgs.addElement(img);
        }

        /**
         * A failed download returns its whole reservation, and its URL is not tried again in this
         * queue.
         */
        private synchronized void markBad(String url, int cost) {
            budget += cost;
            badUrls.addElement(url);
        }

        public void run() {
            final Runtime rt = Runtime.getRuntime();
            for (;;) {
                final Block b = take();
                if (b == null) return;
                if (!host.isCurrentGen(gen)) return;
                final String url = b.imgUrl;

                // Each resolved block notifies the host so it can repaint.
                try {
                    // A URL already decoded by either thread is reused, costing nothing more
                    // against the budget.
                    final Image shared = shared(url);
                    if (shared != null) {
                        b.img = shared;
                        host.imageLoaded(gen, b);
                        continue;
                    }
                    if (isBad(url) || exhausted) {
                        b.imgFailed = true;
                        host.imageLoaded(gen, b);
                        continue;
                    }

                    // Thumbnail blocks use the thumbnail size, others the image scale.
                    final int limit = b.kind == Block.POST ? PageParser.thumbSize : scale;
                    final int est = limit * limit * 4;
                    if (!reserve(est)) { exhausted = true;
                        b.imgFailed = true; host.imageLoaded(gen, b); continue; }
                    // A low-memory reading is retried once after a collection before the queue is
                    // declared exhausted.
                    if (rt.freeMemory() < MIN_FREE_FOR_IMAGE) { System.gc();
                        if (rt.freeMemory() < MIN_FREE_FOR_IMAGE) { exhausted = true;
                            b.imgFailed = true; host.imageLoaded(gen, b); continue; }
                    }

                    final Image img = Util.downloadAndScaleImage(url, limit);
                    // A superseded page stops this worker without notifying the host about the
                    // block.
                    if (!host.isCurrentGen(gen)) return;
                    if (img == null) { markBad(url, est);
                        b.imgFailed = true; host.imageLoaded(gen, b); continue; }
                    settle(est, img.getWidth() * img.getHeight() * 4, url, img);
                    b.img = img;
                    host.imageLoaded(gen, b);
                } catch (Throwable t) {
                    // This path marks the block failed, notifies the host and stops later
                    // downloads.
                    exhausted = true;
                    b.imgFailed = true;
                    host.imageLoaded(gen, b);
                }
            }
        }
    }
}
