/*
 * Feeds HTML strings through HtmlScanner into a PageParser and inspects the PageData it fills. The
 * checks cover listing posts with scores, thumbnails and counts; tabs; plain flow pages; thread
 * bodies; and comment groups with their depth and limits. parse() fixes the site url and the
 * remaining constructor arguments, and calls finish() after the scan. Its early hook records an
 * encoded size each time the parser hands over a partial page. The Host accepts every publish and
 * ignores the other calls.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PageParserTest {

    static final class Host implements PageHost {
        public boolean isCurrentGen(int gen) { return true; }
        public void setStatusFor(int gen, String msg) {}
        public boolean publish(int gen, Vector els) { return true; }
        public void imageLoaded(int gen, Block b) {}
        public void finished(int gen) {}
    }

    /**
     * Each hook call stores posts * 1000 + body blocks. For example, 21000 means 21 posts and no
     * body, and 6 means no posts and six body blocks.
     */
    final List<Integer> early = new ArrayList<>();

    PageData parse(int state, boolean comments, int postLimit, int earlyPage, String html) throws IOException {
        PageData pd = new PageData();
        pd.state = state;
        pd.url = "http://www.retroreddit.com/r/x";
        // Besides the host and generation 1, this passes two true flags, the comments switch, 100
        // and the post limit. The 100 reappears as size=100 in thread image addresses. Last come
        // the page whose completion fires the early hook, and the hook itself.
        PageParser pp = new PageParser(pd, new Host(), 1, true, true, comments, 100, postLimit, earlyPage,
            p -> early.add(p.posts.size() * 1000 + p.body.size()));
        HtmlScanner.scan(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "UTF-8", pp);
        // finish() runs after the scan ends, since the asserts also cover results that only settle
        // once the input is over.
        pp.finish();
        return pd;
    }

    static Block at(Vector<?> v, int i) {
        return (Block) v.elementAt(i);
    }

    @Before
    public void thumbSize() {
        // thumbSize is static, so it is set before each test; it appears as size=48 in thumbnail
        // addresses.
        PageParser.thumbSize = 48;
    }

    /**
     * Three posts laid out three ways: score and thumbnail before the title, thumbnail and score
     * after it, and score just ahead of the title link.
     */
    static final String LISTING = "<div><a href='/'>RetroReddit</a></div>"
        + "<div><a href='/r/x/hot'>hot</a> | <a href='/r/x/new'>new</a></div>\n"
        // score and thumbnail ahead of the title wait for it
        + "<div>12</div><img src='http://i.redd.it/a.png' width='70'>"
        + "<a href='/r/x/comments/aa/one'>First post</a>"
        + "<div>submitted 1 hour ago by <a href='/user/u'>u</a></div>"
        + "<a href='/r/x/comments/aa/one'>4 comments</a>\n"
        // a thumbnail after the title joins it; the score comes off the front of the meta line
        + "<a href='/r/x/comments/bb/two'>Second post</a><img src='http://i.redd.it/b.png'>"
        + "<div>7 points, 3 hours ago</div><a href='/r/x/comments/bb/two?x=1'>1 comment</a>\n"
        // the score right before the title link
        + "<div>1.5k <a href='/r/x/comments/cc/three'>Third post</a></div>";

    @Test
    public void listingPostsScoresThumbnailsCountsAndTabs() throws IOException {
        // State 0 is a listing, the post limit 20 is above the three posts, and an early page of
        // -1 never fires the hook.
        PageData pd = parse(0, false, 20, -1, LISTING);
        // Tab names are capitalised from the link text, while the urls stay as given.
        assertEquals(List.of("Hot", "New"), new ArrayList<>(pd.tabNames));
        assertEquals(List.of("/r/x/hot", "/r/x/new"), new ArrayList<>(pd.tabUrls));
        assertEquals(3, pd.posts.size());
        Block one = at(pd.posts, 0), two = at(pd.posts, 1), three = at(pd.posts, 2);
        assertEquals("First post", one.text);
        assertEquals("12", one.score);
        assertEquals(Util.PROXY + "http://i.redd.it/a.png&size=48", one.imgUrl);
        // The byline and the comment-count link text are joined with two spaces, a bullet and two
        // spaces.
        assertEquals("submitted 1 hour ago by u  \u2022  4 comments", one.meta);
        assertEquals("7", two.score);
        assertEquals(Util.PROXY + "http://i.redd.it/b.png&size=48", two.imgUrl);
        assertEquals("3 hours ago  \u2022  1 comment", two.meta);
        assertEquals("1.5k", three.score);
        assertNull(three.imgUrl);
        assertTrue(pd.usePosts);
        // A page with posts keeps no flow blocks, and three posts under the limit leave moreItems
        // false.
        assertEquals(0, pd.flow.size());
        assertFalse(pd.moreItems);
    }

    @Test
    public void postLimitStopsTheParseAndEarlyHookFiresOnce() throws IOException {
        // A limit of 2 ends the parse after the second post and sets moreItems.
        PageData pd = parse(0, false, 2, -1, LISTING);
        assertEquals(2, pd.posts.size());
        assertTrue(pd.moreItems);
        assertEquals(List.of(), early);
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 25; i++) many.append("<p><a href='/r/x/comments/p").append(i).append("/s'>Post ").append(i).append("</a></p>");
        // Early page 1 with a limit of 40: the hook fires once, and the parse still runs on to all
        // 25 posts.
        pd = parse(0, false, 40, 1, many.toString());
        assertEquals(25, pd.posts.size());
        assertEquals(List.of(21000), early);            // page 1 is complete with the 21st post
    }

    @Test
    public void pagesWithoutPostsKeepTheirFlow() throws IOException {
        // State 2 with no post links keeps its flow as heading, text and link, and usePosts stays
        // false.
        PageData pd = parse(2, false, 20, -1, "<h1>u/x</h1><p>text one</p>"
            + "<p><a href='/r/x/comments/aa/one'>full comments (3)</a> in r/x</p>");
        assertFalse(pd.usePosts);
        assertEquals(3, pd.flow.size());
        assertEquals(Block.TEXT, at(pd.flow, 1).kind);
        assertEquals(Block.LINK, at(pd.flow, 2).kind);
        assertEquals("/r/x/comments/aa/one", at(pd.flow, 2).url);
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 170; i++) big.append("<p>line ").append(i).append("</p>");
        pd = parse(0, false, 20, -1, big.toString());
        // 170 paragraphs are cut to 160 flow blocks, and the cut sets moreItems.
        assertEquals(160, pd.flow.size());
        assertTrue(pd.moreItems);
    }

    /**
     * The body has a heading, a score line, a bare-url link, a paragraph with an inline link,
     * three images and an image link. The comments nest inside child, blockquote, list, indent and
     * replies wrappers.
     */
    static final String THREAD = "<h1>Title here</h1>"
        + "<p>100 points \u00b7 submitted 1 hour ago by <a href='/user/op'>op</a></p>"
        + "<p><a href='http://ex.org/a'>http://ex.org/a</a></p>"
        + "<p>Read <a href='http://ex.org/b'>this</a> before you start, it explains everything.</p>"
        + "<img src='/image.php?url=http://i.redd.it/p.png'><img src='http://x.org/pixel.gif'>"
        + "<img src='http://x.org/a.png' width='5'>"
        + "<p><a href='http://i.redd.it/q.jpg'>q.jpg</a></p>"
        + "<h2>3 comments</h2><div id='comments'>"
        + "<div class='comment'><p><a href='/user/a'>a</a> 5 points 1 hour ago</p><p>well said</p>"
        + "<div class='child'><div class='comment'><p><a href='/user/b'>b</a> 2 points</p><p>agreed here</p>"
        + "<div class='child'><blockquote><ul><div class='indent'><div class='replies'><div class='child'>"
        + "<p><a href='/user/c'>c</a> 1 point</p></div></div></div></ul></blockquote></div></div></div></div>"
        + "</div>";

    @Test
    public void threadBodyAndCommentsWithDepth() throws IOException {
        // State 1 is a thread with comments on, no post limit, and the hook fired for page 0.
        PageData pd = parse(1, true, 0, 0, THREAD);
        // the image link stays a link: the page already has an image
        int[] kinds = {Block.TITLE, Block.META, Block.LINK, Block.TEXT, Block.IMAGE, Block.LINK};
        assertEquals(kinds.length, pd.body.size());
        for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], at(pd.body, i).kind);
        // The paragraph stays one TEXT block and carries the url of its inline link.
        assertEquals("http://ex.org/b", at(pd.body, 3).url);
        // The image.php source goes through the resizer at size 100. The pixel.gif and the 5-wide
        // image add no blocks, since the body has only one IMAGE.
        assertEquals(Util.PROXY + "http://i.redd.it/p.png&size=100", at(pd.body, 4).imgUrl);
        assertTrue(pd.hasComments);
        // The hook fires once, with six body blocks and no posts.
        assertEquals(List.of(6), early);                // published when the comments begin
        assertEquals(3, pd.comments.size());
        String[] text = {"a 5 points 1 hour ago", "b 2 points", "c 1 point"};
        // The third comment sits in many wrapper elements and ends at depth 5.
        int[] depth = {0, 1, 5};
        for (int i = 0; i < 3; i++) {
            Block head = at((Vector<?>) pd.comments.elementAt(i), 0);
            assertEquals(Block.CHEAD, head.kind);
            assertEquals(text[i], head.text);
            assertEquals(depth[i], head.depth);
        }
        Block body = at((Vector<?>) pd.comments.elementAt(1), 1);
        assertEquals(Block.CBODY, body.kind);
        assertEquals("agreed here", body.text);
        assertEquals(1, body.depth);
    }

    @Test
    public void withoutCommentsTheParseStopsAtTheCommentArea() throws IOException {
        // With comments off, the same six body blocks come out, with no groups and hasComments
        // false.
        PageData pd = parse(1, false, 0, -1, THREAD);
        assertEquals(6, pd.body.size());
        assertEquals(0, pd.comments.size());
        assertFalse(pd.hasComments);
    }

    @Test
    public void commentsFoundWithoutAMarker() throws IOException {
        // the second byline starts the comments; the first stays in the body
        PageData pd = parse(1, true, 0, -1, "<h1>T</h1><p><a href='/user/op'>op</a> 3 points</p><p>Body text</p>"
            + "<p><a href='/user/x'>x</a> 1 point 2 hours ago</p><p>first comment</p>");
        assertEquals(3, pd.body.size());
        assertEquals(1, pd.comments.size());
        assertEquals("first comment", at((Vector<?>) pd.comments.elementAt(0), 1).text);
        // bodies with no header become a group each; a page with no heading promotes its first text
        pd = parse(1, true, 0, -1, "<p>Just text</p><div class='commentarea'><p>loose one</p><p>[-] loose two</p></div>");
        // The first text is promoted to the title.
        assertEquals(Block.TITLE, at(pd.body, 0).kind);
        assertEquals(2, pd.comments.size());
        // Each loose body becomes its own group, and the leading "[-] " is removed from the
        // second.
        assertEquals("loose two", at((Vector<?>) pd.comments.elementAt(1), 0).text);
    }

    @Test
    public void commentGroupsAreCappedAt80() throws IOException {
        StringBuilder html = new StringBuilder("<h1>T</h1><div id=comments>");
        // Ninety header and body pairs, with the bylines linking under /u/.
        for (int i = 0; i < 90; i++) html.append("<p><a href='/u/n").append(i).append("'>n").append(i).append("</a></p><p>c</p>");
        PageData pd = parse(1, true, 0, -1, html.append("</div>").toString());
        // Groups stop at 80 and moreComments records the overflow.
        assertEquals(80, pd.comments.size());
        assertTrue(pd.moreComments);
    }
}
