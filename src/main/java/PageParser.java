/*
 * Receives text and tag callbacks from HtmlScanner, buffering text until a block-level tag
 * arrives, at which point flush decides what the buffered chunk becomes. In threads the chunks go
 * to pd.body until a comment marker, a comments heading or a second byline switches into comment
 * mode; after that they are grouped into pd.comments, with each group starting at a comment
 * header. Otherwise links containing "/comments/" start posts in pd.posts, and the text around
 * them becomes each post's score, count, thumbnail and meta lines, while every block is also kept
 * in pd.flow. Setting stop makes text and tag return false, which ends the scan, and finish must
 * run last to flush the final block and settle the comments, title and flow.
 */
import java.util.Vector;

/**
 * Converts the HTML token stream into Blocks, presentation-agnostic.
 * A "block" is a chunk of visual text: buffered characters are flushed
 * whenever a block-level tag is met, then classified by what surrounded
 * the text (links), how long it is, and where it appears in the page.
 */
final class PageParser implements HtmlScanner.Sink {

    /**
     * Pixel size passed to Util.withSize for list thumbnails; it is static and mutable, so every
     * parser shares it.
     */
    static int thumbSize = Util.THUMB_DEFAULT;
    private static final int MAX_FLOW = 160;
    private static final int MAX_COMMENTS = 80;
    private static final int COMMENT_CHARS = 1200;
    private static final int POST_CHARS = 6000;
    /**
     * Checked before a block is added, so pd.body can pass this total by up to one truncated block
     * of POST_CHARS plus three characters.
     */
    private static final int BODY_TOTAL = 14000;

    private final PageData pd;
    private final PageHost host;
    /**
     * Copied from pd once in the constructor, so the parser keeps one mode for the whole page.
     */
    private final int gen, state;
    private final boolean wantImages, wantThumbs, wantComments;
    /**
     * A negative earlyPage never fires the hook; 0 fires it when comments start, and n fires it
     * once post (n+1)*10+1 is added, e.g. the 21st post for n = 1.
     */
    private final int scale, postLimit, earlyPage;
    private final EarlyHook hook;

    /**
     * Ensures hook.early runs at most once per parse.
     */
    private boolean earlyDone = false;
    private final StringBuffer buf = new StringBuffer(256);
    private String blkUrl = null;
    /**
     * These describe the block being buffered: the first link's href and text length, and whether
     * a heading opened since the last flush.
     */
    private int blkLinkChars = 0; private boolean blkHeading = false;

    private boolean inA = false;
    private String aHref = null;
    /**
     * Buffer offset where the current anchor's text begins; a flush inside the anchor can shrink
     * buf below it, hence the clamp in closeAnchor.
     */
    private int aStart = 0;
    /**
     * Nesting count of form controls whose text and links are dropped while it is above zero.
     */
    private int skip = 0;
    private boolean inTitle = false;
    private StringBuffer titleBuf = new StringBuffer();

    private int bq = 0, lists = 0, indentDivs = 0;
    private int divTop = 0, divOver = 0;
    /**
     * Stack recording whether each open div was an indent div, so the matching close can undo it;
     * divs past 64 are only counted in divOver and never change the depth.
     */
    private final boolean[] divFlag = new boolean[64];
    private boolean inComments = false;
    private boolean sawHeader = false;
    /**
     * Nesting depth at the start of the comments, so comment depths are relative to it.
     */
    private int baseDepth = 0;

    private Vector curGroup = null;
    /**
     * Comment bodies seen before any header, kept so they can become single-block groups in
     * finish.
     */
    private Vector pending = new Vector();
    private Block curPost = null;
    private Block titleBlock = null;
    private String pendingThumb = null;
    private String pendingScore = null;

    private int thumbs = 0, images = 0, bodyChars = 0;
    boolean stop = false;

    private int bylines = 0;
    /**
     * bylines counts comment-header-like lines still in the thread body; countHeading is set once
     * a comments heading has been seen.
     */
    private boolean countHeading = false;

    PageParser(PageData pd, PageHost host, int gen,
            boolean wantImages, boolean wantThumbs, boolean wantComments,
            int scale, int postLimit, int earlyPage, EarlyHook hook) {
        this.pd = pd; this.host = host; this.gen = gen;
        this.state = pd.state;
        this.wantImages = wantImages; this.wantThumbs = wantThumbs;
        this.wantComments = wantComments; this.scale = scale;
        this.postLimit = postLimit; this.earlyPage = earlyPage; this.hook = hook;
    }

    /**
     * Lets the scanner abandon the parse once the host has moved to a newer generation.
     */
    public boolean alive() { return host.isCurrentGen(gen); }

    public boolean text(String s) {
        if (stop) return false;
        // The cap is checked before appending, so the title can exceed 300 characters by one
        // chunk.
        if (inTitle) { if (titleBuf.length() < 300) titleBuf.append(s); return true; }
        if (skip > 0) return true;
        // Leading spaces are stripped when buf is empty or ends in a space, so runs collapse
        // across chunks: "foo " then "  bar" gives "foo bar".
        if (buf.length() == 0 || buf.charAt(buf.length() - 1) == ' ') {
            int k = 0;
            while (k < s.length() && s.charAt(k) == ' ') k++;
            if (k > 0) s = s.substring(k);
            if (s.length() == 0) return true;
        }
        buf.append(s);
        // Very long runs are split into separate blocks rather than growing without bound.
        if (buf.length() > 5000) flush();
        // flush can set stop, so the result is rechecked after appending.
        return !stop;
    }

    public boolean tag(String name, boolean closing, String attrs) {
        if (stop) return false;
        if (name.equals("title")) {
            if (closing) { inTitle = false; pd.pageTitle = Util.decodeEntities(titleBuf.toString()).trim(); }
            else { inTitle = true; titleBuf.setLength(0); }
            return true;
        }
        if (name.equals("textarea") || name.equals("select") || name.equals("option")
                || name.equals("button")) {
            // A stray closing tag cannot drive skip below zero.
            if (closing) { if (skip > 0) skip--; } else skip++;
            return true;
        }
        if (closing) closeTag(name); else openTag(name, attrs);
        return !stop;
    }

    private static boolean isBlockTag(String n) {
        int len = n.length();
        if (len == 1) return n.equals("p");
        if (len == 2) return n.equals("br") || n.equals("li") || n.equals("ul")
                || n.equals("ol") || n.equals("dl") || n.equals("dt") || n.equals("dd")
                || n.equals("tr") || n.equals("td") || n.equals("th") || n.equals("hr")
                || (n.charAt(0) == 'h' && n.charAt(1) >= '1' && n.charAt(1) <= '6');
        return n.equals("div") || n.equals("table") || n.equals("blockquote")
                || n.equals("pre") || n.equals("center") || n.equals("form")
                || n.equals("nav") || n.equals("section") || n.equals("article")
                || n.equals("header") || n.equals("footer") || n.equals("aside")
                || n.equals("tbody") || n.equals("thead");
    }

    private static boolean isHeadingTag(String n) {
        return n.length() == 2 && n.charAt(0) == 'h'
                && n.charAt(1) >= '1' && n.charAt(1) <= '6';
    }

    private void openTag(String n, String attrs) {
        if (n.equals("a")) {
            // An unclosed anchor is finalized before the new one starts.
            closeAnchor();                 // close any anchor still open
            inA = true; aStart = buf.length();
            String h = Util.attr(attrs, "href"); aHref = (h != null) ? h.trim() : null;
            return;
        }
        if (n.equals("img")) { handleImg(attrs); return; }
        // The flush comes before the counters change, so the buffered text keeps the depth it was
        // written at.
        if (isBlockTag(n)) flush();
        if (n.equals("blockquote")) bq++;
        else if (n.equals("ul") || n.equals("ol") || n.equals("dl")) lists++;
        else if (n.equals("div")) {
            boolean ind = Util.isIndentDiv(attrs);
            if (divTop < divFlag.length) { divFlag[divTop++] = ind; if (ind) indentDivs++; }
            else divOver++;
        }
        if (isHeadingTag(n)) blkHeading = true;
        // The marker is checked on any tag with attributes except a and img, only on thread pages
        // and only until comments begin.
        if (state == RedditCanvas.STATE_THREAD && !inComments && attrs.length() > 0 && Util.isCommentMarker(attrs))
            enterComments();
    }

    private void closeTag(String n) {
        if (n.equals("a")) { closeAnchor(); return; }
        if (isBlockTag(n)) flush();
        if (n.equals("blockquote")) { if (bq > 0) bq--; }
        else if (n.equals("ul") || n.equals("ol") || n.equals("dl")) { if (lists > 0) lists--; }
        else if (n.equals("div")) {
            // Overflowed divs are closed first, so the flag stack pops only for divs it actually
            // recorded.
            if (divOver > 0) divOver--;
            else if (divTop > 0) { divTop--; if (divFlag[divTop]) indentDivs--; }
        }
    }

    private int curDepth() { return bq + lists + indentDivs; }

    private void enterComments() {
        flush();
        // Without comments wanted, parsing simply ends at the comment section.
        if (!wantComments) { stop = true; return; }
        inComments = true;
        pd.hasComments = true;
        baseDepth = curDepth();
        if (earlyPage == 0 && !earlyDone && hook != null) { earlyDone = true; hook.early(pd); }
    }

    private void closeAnchor() {
        if (!inA) return;
        inA = false;
        String href = aHref; aHref = null;
        // For these early returns the anchor's text stays in buf as plain text with no link
        // recorded.
        if (skip > 0 || href == null || href.length() == 0) return;
        int s = aStart; if (s > buf.length()) s = 0;
        String text = buf.toString().substring(s).trim();
        if (Util.isDeadHref(href)) return;

        if (state == RedditCanvas.STATE_THREAD && !inComments && images < 8 && Util.isImageUrl(href))
            addThreadImage(href);

        if (text.length() > 0 && !inComments) {
            // Before any post, up to 8 short sort-word links become tabs with their first letter
            // capitalized, e.g. "hot" becomes "Hot"; processing then continues.
            if (pd.posts.size() == 0 && pd.tabNames.size() < 8
                    && text.length() < 16 && Util.isSortWord(text)) {
                pd.tabNames.addElement(text.substring(0, 1).toUpperCase()
                        + text.substring(1).toLowerCase());
                pd.tabUrls.addElement(href);
            }
            if (state != RedditCanvas.STATE_THREAD && href.indexOf("/comments/") != -1) {
                String t = Util.asciiPunct(Util.decodeEntities(text)).trim();
                // A link to the same post as curPost is its count, so its text is cut from buf and
                // stored instead.
                if (curPost != null && Util.samePost(href, curPost.url)) {
                    buf.setLength(s); curPost.count = t; return;
                }
                // Otherwise the link starts a post: the text before the anchor stays in buf and is
                // also offered as the post's score.
                if (t.length() >= 3 && !Util.isCountText(t)) {
                    String pre = buf.toString().substring(0, s).trim();
                    buf.setLength(s);
                    blkUrl = null;
                    startPost(t, href, pre);
                    return;
                }
            }
        }
        if (text.length() == 0) return;
        // Only the block's first link is recorded, along with its text length for the link-ratio
        // test.
        if (blkUrl == null) { blkUrl = href; blkLinkChars = text.length(); }
    }

    private void startPost(String t, String href, String pre) {
        // Reaching postLimit marks more items and ends the parse.
        if (pd.posts.size() >= postLimit) { pd.moreItems = true; stop = true; return; }
        if (curPost != null) curPost.flushCount();
        Block p = new Block(Block.POST, t, href);
        if (pre.length() > 0 && pre.length() <= 8 && Util.isScoreText(pre))
            p.score = pre;
        // A thumbnail met before the post's title link belongs to this post.
        if (pendingThumb != null) { p.imgUrl = pendingThumb; pendingThumb = null; }
        if (pendingScore != null && p.score == null) p.score = pendingScore;
        pendingScore = null;
        curPost = p;
        pd.posts.addElement(p);
        pd.usePosts = true;
        if (earlyPage >= 0 && !earlyDone && pd.posts.size() > (earlyPage + 1) * PageData.PER_PAGE && hook != null) {
            earlyDone = true; hook.early(pd);
        }
    }

    private void addThreadImage(String href) {
        String u = Util.withSize(href, scale);
        // Any existing image block, from an img tag or an earlier link, blocks this one, so links
        // add at most one image.
        for (int i = 0; i < pd.body.size(); i++)
            if (((Block) pd.body.elementAt(i)).kind == Block.IMAGE) return;
        Block b = new Block(Block.IMAGE, null, null); b.imgUrl = u;
        pd.body.addElement(b); images++;
    }

    private void handleImg(String attrs) {
        if (skip > 0) return;
        // Thread pages keep images even when wantImages is false.
        if (!wantImages && state != RedditCanvas.STATE_THREAD) return;
        if (inComments) return;
        String src = Util.attr(attrs, "src");
        if (src == null || src.length() == 0) return;
        boolean thumb = (state != RedditCanvas.STATE_THREAD);
        // Sources containing "image.php" skip the junk filters.
        boolean proxied = src.indexOf("image.php") != -1;
        if (!proxied && (thumb ? Util.isJunkThumb(src) : Util.isJunkImage(src))) return;
        int width = Util.intAttr(attrs, "width"), height = Util.intAttr(attrs, "height");
        // Images with a positive width or height of 8 or less are dropped.
        if ((width > 0 && width <= 8) || (height > 0 && height <= 8)) return;
        if (state == RedditCanvas.STATE_THREAD) {
            if (images >= 8) return;
            // Flushing first places the image after the text that preceded it.
            flush();
            Block b = new Block(Block.IMAGE, null, null); b.imgUrl = Util.withSize(src, scale);
            pd.body.addElement(b); images++;
        } else if (wantThumbs) {
            if (thumbs >= 16) return;
            String u = Util.withSize(src, thumbSize);
            // The thumbnail joins the current post only before it has an image or meta; otherwise
            // it waits for the next post, and it is dropped if one is already waiting.
            if (curPost != null && curPost.imgUrl == null && curPost.meta == null) {
                curPost.imgUrl = u; thumbs++;
            } else if (pendingThumb == null) {
                pendingThumb = u; thumbs++;
            }
        }
    }

    // ========================= BLOCK PIPELINE ========================

    private void flush() {
        // Even with nothing buffered the block attributes are reset, so a heading or link never
        // leaks into the next block.
        if (buf.length() == 0) { blkUrl = null; blkHeading = false; blkLinkChars = 0; return; }
        String raw = buf.toString().trim();
        buf.setLength(0);
        String url = blkUrl; boolean head = blkHeading; int linkChars = blkLinkChars;
        blkUrl = null; blkHeading = false; blkLinkChars = 0;
        if (raw.length() == 0) return;
        String txt = Util.asciiPunct(Util.decodeEntities(raw)).trim();
        if (txt.length() == 0) return;

        if (Util.isIgnoredMenuText(txt, url == null ? "" : url)) return;

        // Thread pages and list pages classify blocks differently.
        if (state == RedditCanvas.STATE_THREAD) threadBlock(txt, url, head, linkChars);
        else listBlock(txt, url);
    }

    private void listBlock(String txt, String url) {
        if (Util.isHeaderLine(txt)) return;
        // Trailing separators are trimmed, e.g. "Share | " becomes "Share".
        while (txt.length() > 0 && (txt.endsWith("|") || txt.endsWith("-") || txt.endsWith(" ")))
            txt = txt.substring(0, txt.length() - 1);
        if (txt.length() == 0) return;

        // Short score text goes to the current post only while it has no score, meta or count;
        // otherwise it is held for the next post.
        if (txt.length() <= 7 && Util.isScoreText(txt)) {
            if (curPost != null && curPost.score == null && curPost.meta == null && curPost.count == null)
                curPost.score = txt;
            else pendingScore = txt;
            return;
        }
        // Every block enters flow up to MAX_FLOW; once flow is full the parse stops only if no
        // post has been found.
        if (pd.flow.size() < MAX_FLOW) {
            Block b = new Block(url != null ? 6 : 2, txt, url);
            pd.flow.addElement(b);
        } else if (pd.posts.size() == 0) {
            pd.moreItems = true; stop = true; return;
        }
        if (curPost == null || txt.length() == 0) return;
        if (Util.isChromeText(txt)) return;

        if (curPost.score == null) {
            // A score at the front of a meta line is split off when the post still lacks one.
            String[] ss = Util.splitScore(txt);
            if (ss != null) { curPost.score = ss[0]; txt = ss[1]; if (txt.length() == 0) return; }
        }
        // Long meta is cut to 120 characters, e.g. 200 characters become 117 plus "...".
        if (txt.length() > 120) txt = txt.substring(0, 117) + "...";
        curPost.addMeta(txt);
    }

    private void threadBlock(String txt, String url, boolean head, int linkChars) {
        if (!inComments) {
            // A comments heading is dropped and makes the next block enter comments; otherwise the
            // second comment-header-like block does, and the first stays in the body.
            boolean byline = Util.isCommentHeader(txt, url);
            if (Util.isCommentsHeading(txt)) {
                countHeading = true;
                return;
            }
            if (countHeading || (byline && ++bylines >= 2)) enterComments();
            else { threadBody(txt, url, head, linkChars); return; }
            // enterComments sets stop when comments are not wanted.
            if (stop) return;
        }
        commentBlock(txt, url);
    }

    private void threadBody(String txt, String url, boolean head, int linkChars) {
        if (bodyChars > BODY_TOTAL) return;
        if (txt.length() > POST_CHARS) txt = txt.substring(0, POST_CHARS) + "...";
        bodyChars += txt.length();
        Block b;
        // The first heading block becomes the title unless its link is a "/r/" link that is not a
        // "/comments/" link.
        if (titleBlock == null && head
                && (url == null || url.indexOf("/r/") == -1 || url.indexOf("/comments/") != -1)) {
            b = new Block(Block.TITLE, txt, null);
            titleBlock = b;
        } else if (Util.isMetaLine(txt) && (url == null || url.indexOf("/user/") != -1)) {
            b = new Block(Block.META, txt, null);
        } else if (url != null && linkChars * 10 >= txt.length() * 7) {
            b = new Block(Block.LINK, txt, url);   // mostly link text
        } else {
            b = new Block(Block.TEXT, txt, url);
        }
        pd.body.addElement(b);
    }

    private void commentBlock(String txt, String url) {
        boolean head = Util.isCommentHeader(txt, url);
        // The base depth is re-anchored at the first header, so top-level comments start at depth
        // 0.
        if (head && !sawHeader) baseDepth = curDepth();
        // Depth is clamped to 0..5, e.g. base 2 and current 9 give 5.
        int depth = curDepth() - baseDepth;
        if (depth < 0) depth = 0;
        if (depth > 5) depth = 5;
        if (head) {
            sawHeader = true;
            finishGroup();
            // The limit is checked after the previous group is stored, so at most MAX_COMMENTS
            // groups are kept.
            if (pd.comments.size() >= MAX_COMMENTS) { pd.moreComments = true; stop = true; return; }
            curGroup = new Vector();
            Block b = new Block(Block.CHEAD, Util.cleanCommentText(txt), null);
            b.depth = depth;
            curGroup.addElement(b);
        } else {
            if (txt.length() > COMMENT_CHARS) txt = txt.substring(0, COMMENT_CHARS) + "...";
            Block b = new Block(Block.CBODY, Util.cleanCommentText(txt), url);
            b.depth = depth;
            // Bodies before the first header go to pending, capped at MAX_COMMENTS.
            if (curGroup != null) curGroup.addElement(b);
            else if (!sawHeader && pending.size() < MAX_COMMENTS) pending.addElement(b);
        }
    }

    private void finishGroup() {
        if (curGroup != null && curGroup.size() > 0) pd.comments.addElement(curGroup);
        curGroup = null;
    }

    void finish() {
        // The anchor is closed first so its link is recorded before the last block flushes.
        closeAnchor();
        flush();
        if (curPost != null) curPost.flushCount();
        if (state == RedditCanvas.STATE_THREAD) {
            finishGroup();
            // With no header seen, each pending body becomes its own group, up to MAX_COMMENTS in
            // total.
            if (!sawHeader && pending.size() > 0)
                for (int i = 0; i < pending.size() && pd.comments.size() < MAX_COMMENTS; i++) {
                    Vector g = new Vector(); g.addElement(pending.elementAt(i));
                    pd.comments.addElement(g);
                }
            // Without a heading title, the first text or link block is promoted and loses its
            // link.
            if (titleBlock == null)
                // promote the first text or link block to title
                for (int i = 0; i < pd.body.size(); i++) {
                    Block b = (Block) pd.body.elementAt(i);
                    if (b.kind == Block.TEXT || b.kind == Block.LINK) {
                        b.kind = Block.TITLE; b.url = null; break;
                    }
                }
        } else {
            // When posts exist, flow is discarded so only the posts are presented.
            pd.usePosts = pd.posts.size() > 0;
            if (pd.usePosts) pd.flow = new Vector();
        }
        pending = null;
    }
}
