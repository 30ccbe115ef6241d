import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

import org.junit.Test;

public class UtilTest {

    static final String SITE = "http://www.retroreddit.com";

    @Test
    public void pastedLinksBecomeSiteLinks() {
        // Reddit host variants, with or without scheme and surrounding spaces, map onto SITE with
        // the path kept.
        assertEquals(SITE + "/r/a/comments/x", Util.toRetroUrl(" https://old.reddit.com/r/a/comments/x "));
        assertEquals(SITE + "/r/a", Util.toRetroUrl("m.reddit.com/r/a"));
        assertEquals(SITE + "/u/b", Util.toRetroUrl("np.reddit.com/u/b"));
        assertEquals(SITE + "/r/a", Util.toRetroUrl("reddit.com/r/a"));
        assertEquals(SITE + "/r/a", Util.toRetroUrl("https://www.retroreddit.com/r/a"));
        // Another host stays as it is, even when its path contains reddit.com, and blank input
        // gives "".
        assertEquals("http://example.org/reddit.com", Util.toRetroUrl("http://example.org/reddit.com"));
        assertEquals("", Util.toRetroUrl("   "));
        // cleanUrl collapses a doubled slash, puts a bare path under SITE and turns null into "".
        assertEquals(SITE + "/r/a", Util.cleanUrl("http://www.retroreddit.com//r/a"));
        assertEquals(SITE + "/user/c", Util.cleanUrl("user/c"));
        assertEquals("", Util.cleanUrl(null));
        // A protocol-relative address gets http:, and a bare name is joined under SITE with a
        // slash.
        assertEquals("http://cdn.org/x.png", Util.absoluteUrl("//cdn.org/x.png"));
        assertEquals(SITE + "/x", Util.absoluteUrl("x"));
    }

    @Test
    public void routingHelpers() {
        // pathOf lowercases the path, drops the query, fragment and trailing slashes, and gives
        // "/" when there is no path.
        assertEquals("/r/nokia/top", Util.pathOf("http://www.retroreddit.com/R/Nokia/top//?x=1#c"));
        assertEquals("/", Util.pathOf("http://www.retroreddit.com"));
        assertTrue(Util.isExternal("https://example.org/a"));
        assertFalse(Util.isExternal("/r/a"));
        assertFalse(Util.isExternal("http://www.retroreddit.com/r/a"));
        assertTrue(Util.isImageUrl("http://h/a.JPG?x=1#y"));
        assertTrue(Util.isImageUrl(SITE + "/image.php?url=abc"));
        // The image extension must end the path, so .jpg.html does not count.
        assertFalse(Util.isImageUrl("http://h/a.jpg.html"));
        assertTrue(Util.isGateUrl("http://www.retroreddit.com/verify?dest=/r/a"));
        assertFalse(Util.isGateUrl("http://www.retroreddit.com/r/verify"));
        assertTrue(Util.isDeadHref("javascript:void(0)"));
        // Posts match on their comments id, ignoring slug, host and query; other paths match
        // without their query.
        assertTrue(Util.samePost("/r/a/comments/abc/x", "http://h/r/a/comments/abc/y?s=1"));
        assertFalse(Util.samePost("/r/a/comments/abc/x", "/r/a/comments/abd/x"));
        assertTrue(Util.samePost("/user/a?x=1", "/user/a"));
    }

    @Test
    public void imageAddressesThroughTheResizer() {
        // An outside address is wrapped in PROXY with a size. An image.php address has its old
        // size replaced, wherever it stood, and is made absolute.
        assertEquals(Util.PROXY + "http://h/a.png&size=48", Util.withSize("http://h/a.png", 48));
        assertEquals(SITE + "/image.php?url=x&size=96", Util.withSize("/image.php?url=x&size=48", 96));
        assertEquals(SITE + "/image.php?url=x&size=96", Util.withSize("/image.php?size=48&url=x", 96));
        // The parameter and its separator go from either position, and an address without it is
        // unchanged.
        assertEquals("a?url=x", Util.stripParam("a?size=4&url=x", "size"));
        assertEquals("a?url=x", Util.stripParam("a?url=x&size=4", "size"));
        assertEquals("a?url=x", Util.stripParam("a?url=x", "size"));
    }

    @Test
    public void entitiesAndAttributes() {
        // Entities are decoded once, so &amp;lt; becomes &lt;. Decimal, hex and named forms are
        // decoded, and the non-breaking space becomes a space. Unknown names and a lone ampersand
        // stay as written.
        assertEquals("&lt; \u2019 A \u00e4  &bogus; & far;", Util.decodeEntities("&amp;lt; &#8217; &#x41; &auml;&nbsp; &bogus; & far;"));
        assertEquals("&#x;", Util.decodeEntities("&#x;"));
        // Attribute names match in any case. A value-less attribute gives "", values have entities
        // decoded, and a missing attribute gives null.
        assertEquals("a.png", Util.attr("img SRC='a.png' alt=x", "src"));
        assertEquals("", Util.attr("option selected value=1", "selected"));
        assertEquals("/r?a=1&b=2", Util.attr("a href=\"/r?a=1&amp;b=2\"", "href"));
        assertNull(Util.attr("a href=x", "title"));
        // Leading digits are read, so 120px gives 120; a value without digits gives -1.
        assertEquals(120, Util.intAttr("img width=\"120px\"", "width"));
        assertEquals(-1, Util.intAttr("img width=auto", "width"));
    }

    @Test
    public void scoresAndCounts() {
        // A score followed by points or votes is split off together with the separator after it. A
        // score starting with a dot, or followed by another word, gives null.
        assertArrayEquals(new String[] {"1.2k", "3 hours ago"}, Util.splitScore("1.2k points, 3 hours ago"));
        assertArrayEquals(new String[] {"7", "by u"}, Util.splitScore("7 votes | by u"));
        assertNull(Util.splitScore(".5 points"));
        assertNull(Util.splitScore("12 apples"));
        // Digits with commas count as a score, but a suffix alone or a number followed by words
        // does not.
        assertTrue(Util.isScoreText("3,400"));
        assertFalse(Util.isScoreText("k"));
        assertFalse(Util.isScoreText("12 points"));
        assertTrue(Util.isCountText("full comments (12)"));
        assertFalse(Util.isCountText("a long title about comments on things"));
        assertTrue(Util.isCommentsHeading("1,234 Comments"));
        assertTrue(Util.isCommentsHeading("sorted by: best"));
        assertFalse(Util.isCommentsHeading("comments about x"));
    }

    @Test
    public void menuTextIsLeftOut() {
        // Bracketed labels, sort links and share are left out; the word new on a post link stays
        // as content.
        assertTrue(Util.isIgnoredMenuText("[ new ]", ""));
        assertTrue(Util.isIgnoredMenuText("Top 10", "/r/a/top"));
        assertTrue(Util.isIgnoredMenuText("share", "/r/a/comments/x"));
        assertFalse(Util.isIgnoredMenuText("new", "/r/a/comments/x"));   // a post link is content
        assertFalse(Util.isIgnoredMenuText("New keyboard", ""));
        // A comment header needs a user link; the same text on a subreddit link does not count.
        assertTrue(Util.isCommentHeader("bob 45 points 2 hours ago", "/user/bob"));
        assertFalse(Util.isCommentHeader("bob 45 points 2 hours ago", "/r/bob"));
        // Leading spaces and "[-]" are removed, while "[deleted]" is kept.
        assertEquals("text", Util.cleanCommentText(" [-] text"));
        assertEquals("[deleted] text", Util.cleanCommentText("[deleted] text"));
    }

    @Test
    public void openPageFollowsRedirectsAndReportsTheGate() throws Exception {
        Phone.start();
        // The short /s/ link redirects to the full comments address.
        HttpConnection c = Util.openPage(SITE + "/r/nokia/s/Qw3Er5");
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getURL(), c.getURL().contains("/r/nokia/comments/0b1c2d/"));
        c.close();
        assertEquals("GATE", error(SITE + "/r/news"));
        assertEquals("HTTP 404", error(SITE + "/r/nokia/s/nope"));
        // openHttp returns null instead of throwing for a page the site does not have.
        assertNull(Util.openHttp(SITE + "/r/nope"));
        assertNotNull(Util.downloadAndScaleImage("http://i.redd.it/amiga.png", 40));
        assertEquals(30, Util.downloadAndScaleImage("http://i.redd.it/amiga.png", 40).getHeight());
        assertNull(Util.downloadAndScaleImage("http://i.redd.it/amiga.png", 40, 100));   // too large
    }

    /**
     * Returns null when the page opens, otherwise the message of the IOException that openPage
     * threw.
     */
    static String error(String url) {
        try {
            Util.openPage(url).close();
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
