/*
 * Drives the RetroReddit MIDlet end to end inside the MicroEmulator through the Phone helper: it
 * presses commands, sends keys and pointer events, waits for screens, and reads private fields to
 * check what a user would see. All tests share one app started once, along with its static
 * settings, history and page cache. They therefore run in name order, and the @Before hook brings
 * each one back to the page view with default settings. The settings helper drives the real
 * Settings form rather than writing fields, and job99Exit, which sorts last, shuts the MIDlet
 * down. The exact titles, counts and addresses asserted rely on the served pages being fixed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, each run on the real MIDlet in the phone, as its user would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    // Settings form items, in the order the form shows them.
    static final int LANG = 0, CANVAS = 1, FONT = 2, THEME = 3, SCALE = 4, IMAGES = 5, THUMBS = 6, COMMENTS = 7;
    /**
     * Title of the post that carries an image; several jobs find that post, or its form item, by
     * this text.
     */
    static final String AMIGA = "Found an Amiga 500 in my grandfather's attic";
    /**
     * One app instance shared by every test, so each test inherits the history, cache and settings
     * left by the ones before it.
     */
    static RetroReddit app;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start launches the MIDlet in the emulator and returns it; it runs once for the
        // class, not once per test.
        app = Phone.start();
    }

    /** Every test starts on the page view with the default settings. */
    @Before
    public void defaults() {
        // A test may end on a menu, a viewer or a text box, so the page view is made current
        // before waiting for it.
        if (!(Phone.current() == Phone.view())) Display.getDisplay(app).setCurrent(Phone.view());
        Phone.waitFor(() -> Phone.current() == Phone.view());
        // The Settings form is driven only when some setting differs from the defaults, because
        // saving may reload the page. The pairs pick the first language, the canvas view, scale
        // index 1 (100), images and thumbnails on, and comments index 1, which is showComments
        // false.
        if (RetroReddit.language != 0 || !RetroReddit.useCanvas || RetroReddit.showComments
                || !RetroReddit.showImages || !RetroReddit.showThumbs || RetroReddit.imageScale != 100) {
            settings(LANG, 0, CANVAS, 0, SCALE, 1, IMAGES, 0, THUMBS, 0, COMMENTS, 1);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Menu > Settings in any language, sets the choices (item, index pairs) and saves. */
    static void settings(int... pairs) {
        // Menu is found by priority 2 rather than by label, so this works whatever language is
        // selected.
        Phone.press(Phone.view(), Phone.command(Phone.view(), c -> c.getPriority() == 2));   // Menu
        // The Settings entry is taken by position, index 5 of the menu list, for the same reason.
        Phone.choose((List) Phone.current(), ((List) Phone.current()).getString(5));
        Form f = (Form) Phone.current();
        // The pairs are read two at a time: a form item index from the constants above, then the
        // choice index to select in that group.
        for (int i = 0; i < pairs.length; i += 2) ((ChoiceGroup) f.get(pairs[i])).setSelectedIndex(pairs[i + 1], true);
        // OK is found by command type, which does not depend on the language either.
        Phone.press(f, Phone.command(f, c -> c.getCommandType() == Command.OK));
        // Waiting for busy to clear lets any reload caused by the new settings finish before the
        // test goes on.
        Phone.waitFor(() -> Phone.current() == Phone.view() && !(boolean) Phone.get(Phone.view(), "busy"));
    }

    static int focus() {
        // The canvas's private focus index, which is the position of the focused block in
        // Phone.blocks().
        return Phone.get(app.canvas, "focus");
    }

    static int scrollY() {
        // Vertical scroll offset of the canvas, in pixels.
        return Phone.get(app.canvas, "scrollY");
    }

    /** Moves the canvas focus to the block with key 8 and opens it with key 5. */
    static void openOnCanvas(Block b) {
        // The block must be on the page now shown, or the assertion fails.
        int idx = Phone.blocks().indexOf(b);
        assertTrue(idx >= 0);
        // Key 8 moves the focus down one block at a time; the cap of 80 presses makes a block the
        // focus never reaches fail the next assertion instead of looping forever.
        for (int i = 0; i < 80 && focus() != idx; i++) Phone.key(Canvas.KEY_NUM8);
        assertEquals(idx, focus());
        Phone.key(Canvas.KEY_NUM5);
    }

    static String title() {
        // Title drawn in the canvas header, upper-cased from the path, such as "USER/ALICE".
        return Phone.get(app.canvas, "headerTitle");
    }

    static int count(int kind) {
        int n = 0;
        // Only the blocks of the page now shown are counted, not those on other pages of the same
        // listing.
        for (Block b : Phone.blocks()) if (b.kind == kind) n++;
        return n;
    }

    static Block post(int i) {
        // Returns the i-th POST block counting from zero, skipping tabs, headings and navigation,
        // or null when the page has fewer posts; the post-decrement compares before counting down,
        // so i = 0 returns the first post.
        for (Block b : Phone.blocks()) if (b.kind == Block.POST && i-- == 0) return b;
        return null;
    }

    static String status() {
        // Text of the canvas status line, where load errors are shown.
        return Phone.get(app.canvas, "statusState");
    }

    static void home() {
        // Phone.load runs the action and waits for the page load it starts; the menu entry is
        // matched by its English label, so English must be selected.
        Phone.load(() -> Phone.menu("Home (popular)"));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void job01FrontPageAtStart() {
        // With no navigation done yet, the start page is the popular listing on the canvas.
        assertSame(app.canvas, Phone.current());
        assertEquals("http://www.retroreddit.com/r/popular", app.canvas.currentUrl);
        assertEquals("POPULAR", title());
        // The first block is the sort tab bar, with Hot, index 0, active.
        Block tabs = Phone.blocks().firstElement();
        assertEquals(Block.TABS, tabs.kind);
        assertArrayEquals(new String[] {"Hot", "New", "Top"}, tabs.tabNames);
        assertEquals(0, tabs.tabActive);
        // A listing page holds 10 posts.
        assertEquals(10, count(Block.POST));
        Block first = post(0);
        assertEquals("What piece of old technology do you still use every day?", first.text);
        assertEquals("2.5k", first.score);
        assertTrue(first.meta, first.meta.contains("by judy to r/askreddit") && first.meta.endsWith("3 comments"));
        assertNull(first.imgUrl);
        Block amiga = post(2);
        assertEquals(AMIGA, amiga.text);
        assertEquals("1.2k", amiga.score);
        // Thumbnails come through the image proxy at size 48, and the decoded thumbnail is 48 by
        // 36, keeping the 4:3 shape of the 800x600 source.
        assertTrue(amiga.imgUrl, amiga.imgUrl.endsWith("image.php?url=http://i.redd.it/amiga.png&size=48"));
        assertEquals(48, amiga.img.getWidth());
        assertEquals(36, amiga.img.getHeight());
        Block next = Phone.blocks().lastElement();
        assertEquals(Block.NAV, next.kind);
        assertEquals("Next Page ->", next.text);
        // The Next link carries a local page index, 1, instead of a site address.
        assertEquals("LOCAL_PAGE:1", next.url);
        assertEquals(0, RetroReddit.language);
    }

    @Test
    public void job02ListingPaging() {
        home();
        String page0 = post(0).text;
        Phone.key(Canvas.KEY_NUM8);                            // off the tab bar, where 6 picks a tab
        Phone.load(() -> Phone.key(Canvas.KEY_NUM6));
        // Page 1 opens with a Previous link and holds the next 10 posts.
        assertEquals("<- Previous Page", Phone.blocks().firstElement().text);
        assertEquals(10, count(Block.POST));
        assertFalse(page0.equals(post(0).text));
        assertEquals("LOCAL_PAGE:2", Phone.blocks().lastElement().url);
        // pages 2 and 3 lie past the first fetch: 34 posts in all, 4 on the last page
        Phone.load(() -> Phone.key(Canvas.KEY_NUM6));
        // Pages 0 to 2 take 30 of the 34 posts, which leaves 4 for page 3.
        Phone.load(() -> Phone.key(Canvas.KEY_NUM6));
        assertEquals(4, count(Block.POST));
        // With no further page the list ends with a post rather than a Next link.
        assertEquals(Block.POST, Phone.blocks().lastElement().kind);
        // loadGen counts the loads started, so an unchanged value shows that key 6 started none.
        int gen = Phone.get(app.canvas, "loadGen");
        Phone.key(Canvas.KEY_NUM6);   // no next page: nothing happens
        assertEquals(gen, (int) Phone.get(app.canvas, "loadGen"));
        // Key 4 goes back one page, to a full 10 posts.
        Phone.load(() -> Phone.key(Canvas.KEY_NUM4));
        assertEquals(10, count(Block.POST));
        // a page without posts pages its flow, 24 blocks a page: 1 heading + 13 comments of 2 blocks
        Phone.open("reddit.com/u/lurker_dave");
        // The first page holds 24 of the 27 flow blocks, plus the Next link.
        assertEquals(25, Phone.blocks().size());
        assertEquals("u/lurker_dave", Phone.blocks().firstElement().text);
        Phone.load(() -> Phone.key(Canvas.KEY_NUM6));
        // The remaining 3 flow blocks follow the Previous link on the second page.
        assertEquals(4, Phone.blocks().size());
        assertEquals("<- Previous Page", Phone.blocks().firstElement().text);
        assertTrue(Phone.blocks().lastElement().text.startsWith("full comments (3) in r/gaming"));
    }

    @Test
    public void job03SortTabs() {
        home();
        Phone.key(Canvas.KEY_NUM8);
        Phone.load(() -> Phone.key(Canvas.KEY_NUM6));          // page 1
        Phone.load(() -> Phone.key(Canvas.KEY_NUM4));          // back to page 0, focus on the tabs
        Block tabs = Phone.blocks().firstElement();
        // Returning to page 0 puts the focus on the tab bar, block 0.
        assertEquals(0, focus());
        Phone.key(Canvas.KEY_NUM4);                            // already the first tab: stays
        // tabSel is the highlighted tab and tabActive the loaded one; keys 4 and 6 only move the
        // highlight, held between 0 and 2.
        assertEquals(0, tabs.tabSel);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM6);                            // past the last tab: stays on Top
        assertEquals(2, tabs.tabSel);
        // Key 5 loads the highlighted tab: the address gains "/top", paging starts again at page
        // 0, and Top becomes the active tab.
        Phone.load(() -> Phone.key(Canvas.KEY_NUM5));
        assertEquals("http://www.retroreddit.com/r/popular/top", app.canvas.currentUrl);
        assertEquals(0, (int) Phone.get(app.canvas, "currentPage"));
        assertEquals(2, Phone.blocks().firstElement().tabActive);
        assertEquals("My collection after ten years of garage sales", post(1).text);
        assertEquals("1.2k", post(2).score);
    }

    @Test
    public void job04OpenPost() {
        // Choice 0 turns comments on for this test.
        settings(COMMENTS, 0);
        Phone.open("reddit.com/r/retrocomputing/comments/1a2b3c/x");
        assertEquals("POST", title());
        Vector<Block> v = Phone.blocks();
        assertEquals(Block.TITLE, v.get(0).kind);
        assertEquals(AMIGA, v.get(0).text);
        assertEquals(Block.META, v.get(1).kind);
        // The post page shows the exact score, 1204, where the listing showed "1.2k".
        assertTrue(v.get(1).text.startsWith("1204 points"));
        // The post image is proxied at size 100, the default image scale, and it is the only image
        // block.
        assertTrue(Phone.find(Block.IMAGE, null).imgUrl.endsWith("image.php?url=http://i.redd.it/amiga.png&size=100"));
        assertEquals(1, count(Block.IMAGE));
        assertNotNull(Phone.find(Block.TEXT, "original mouse"));
        // A u/ mention in the text becomes a link block pointing at the /user/ path.
        assertEquals("/user/bob", Phone.find(Block.TEXT, "Thanks to u/bob").url);
        assertEquals("Comments", Phone.find(Block.HEAD, null).text);
        // bob > alice > bob, carol > dave, lurker_dave
        String[] who = {"bob", "alice", "bob", "carol", "dave", "lurker_dave"};
        // Each CHEAD is checked in page order against the expected author and reply depth, where 0
        // is a top-level comment.
        int[] depth = {0, 1, 2, 0, 1, 0};
        int h = 0;
        for (Block b : v) {
            if (b.kind != Block.CHEAD) continue;
            assertTrue(b.text, b.text.startsWith(who[h] + " "));
            assertEquals(depth[h++], b.depth);
        }
        // Exactly six comment heads, no more and no fewer than the table lists.
        assertEquals(6, h);
        // Each comment head is followed directly by its body block.
        Block body = v.get(v.indexOf(Phone.find(Block.CHEAD, "carol")) + 1);
        assertEquals(Block.CBODY, body.kind);
        assertTrue(body.text.startsWith("The A500 keyboard"));
        // 18 comments: 15 a page, then the rest
        Phone.open("reddit.com/r/retrocomputing/comments/3c4d5e/x");
        // 15 of the post's 18 comments are on the first page, and a More link ends it.
        assertEquals(15, count(Block.CHEAD));
        assertEquals("More comments ->", Phone.blocks().lastElement().text);
        Phone.load(() -> Phone.key(Canvas.KEY_NUM6));
        // The second comment page opens with a numbered heading and a Previous link, and holds the
        // last 3 comments.
        assertEquals("Comments 2", Phone.blocks().firstElement().text);
        assertEquals("<- Previous comments", Phone.blocks().get(1).text);
        assertEquals(3, count(Block.CHEAD));
        assertTrue(Phone.blocks().lastElement().text.startsWith("A Spectrum +2"));
        Phone.open("reddit.com/r/retrocomputing/comments/5e6f7a/x");
        // A post without comments ends with a notice block.
        assertEquals("No comments found.", Phone.blocks().lastElement().text);
        // comments off: the page ends with the post's body
        settings(COMMENTS, 1);
        // With comments off there is no Comments heading and no comment heads at all.
        Phone.open("reddit.com/r/retrocomputing/comments/1a2b3c/x");
        assertNull(Phone.find(Block.HEAD, null));
        assertEquals(0, count(Block.CHEAD));
        assertTrue(Phone.blocks().lastElement().text.startsWith("Full size photo"));
    }

    @Test
    public void job05UserPage() {
        Phone.menu("Search User");
        Phone.submit("   ", "Search");                   // blank: ignored
        // Blank input leaves the search form on screen and loads nothing.
        assertTrue(Phone.current() instanceof Form);
        // The name becomes a /user/ path, and the page lists only that user's posts.
        Phone.load(() -> Phone.submit("alice", "Search"));
        assertEquals("USER/ALICE", title());
        assertEquals("http://www.retroreddit.com/user/alice", app.canvas.currentUrl);
        assertEquals(3, count(Block.POST));
        for (Block b : Phone.blocks()) if (b.kind == Block.POST) assertTrue(b.meta.contains("by alice"));
        // a user link in a post
        Phone.open("reddit.com/r/retrocomputing/comments/1a2b3c/x");
        // Opening the mention link through the canvas loads that user's page, the same as a search
        // would.
        Phone.load(() -> openOnCanvas(Phone.find(Block.TEXT, "Thanks to u/bob")));
        assertEquals("USER/BOB", title());
        assertEquals(2, count(Block.POST));
        assertEquals("Restored a Commodore 64 breadbin, before and after", post(0).text);
    }

    @Test
    public void job06Home() {
        Phone.open("reddit.com/r/nokia");
        // Home from any page returns to the popular listing.
        home();
        assertEquals("http://www.retroreddit.com/r/popular", app.canvas.currentUrl);
        assertEquals("POPULAR", title());
        assertEquals("What piece of old technology do you still use every day?", post(0).text);
    }

    @Test
    public void job07Subreddits() {
        Phone.menu("Subreddits");
        List list = (List) Phone.current();
        // Thirteen entries, with the popular listing first.
        assertEquals(13, list.size());
        assertEquals("r/popular", list.getString(0));
        // Choosing an entry loads that community's listing, with only its own posts.
        Phone.load(() -> Phone.choose(list, "r/nokia"));
        assertEquals("R/NOKIA", title());
        assertEquals(5, count(Block.POST));
        for (Block b : Phone.blocks()) if (b.kind == Block.POST) assertTrue(b.meta.contains("to r/nokia"));
    }

    @Test
    public void job08SearchSubreddit() {
        Phone.menu("Search Subreddit");
        // Input of spaces only is ignored, the same as in the user search.
        Phone.submit("  ", "Search");
        assertTrue(Phone.current() instanceof Form);
        // The spaces around the name are trimmed and the name is lowercased in the address, while
        // the header shows it upper-cased.
        Phone.load(() -> Phone.submit(" Programming ", "Search"));
        assertEquals("R/PROGRAMMING", title());
        assertEquals("http://www.retroreddit.com/r/programming", app.canvas.currentUrl);
        assertEquals(5, count(Block.POST));
        assertEquals("Writing a tiny HTML scanner for a 2MB heap", post(0).text);
    }

    @Test
    public void job09OpenRedditLink() {
        Phone.menu("Open Reddit Link");
        Phone.submit("", "Open");                        // empty: ignored
        assertTrue(Phone.current() instanceof Form);
        // A link on another host of the site is rewritten to the mirror's host, with the path
        // kept.
        Phone.load(() -> Phone.submit("https://old.reddit.com/r/nokia/comments/0b1c2d/my_nokia", "Open"));
        assertEquals("POST", title());
        assertEquals("http://www.retroreddit.com/r/nokia/comments/0b1c2d/my_nokia", app.canvas.currentUrl);
        assertEquals("My Nokia 3310 still holds a charge for a week", Phone.blocks().firstElement().text);
        Phone.open("reddit.com/r/nokia/s/Qw3Er5");        // share link: redirected to the post
        assertEquals("POST", title());
        assertEquals("My Nokia 3310 still holds a charge for a week", Phone.blocks().firstElement().text);
        // The m. and np. prefixes are rewritten in the same way.
        Phone.open("m.reddit.com/user/carol");
        assertEquals("USER/CAROL", title());
        assertEquals("http://www.retroreddit.com/user/carol", app.canvas.currentUrl);
        Phone.open("np.reddit.com/r/gaming/");
        // The header title has no trailing slash.
        assertEquals("R/GAMING", title());
        assertEquals(2, count(Block.POST));
        // An address already on the mirror is used as it is.
        Phone.open("www.retroreddit.com/r/askreddit");
        assertEquals("R/ASKREDDIT", title());
    }

    @Test
    public void job10Back() {
        home();
        Phone.open("reddit.com/r/nokia");
        Phone.open("reddit.com/r/nokia/comments/0b1c2d/x");
        // Back returns to the previous address in the history.
        Phone.load(() -> Phone.press(app.canvas, "Back"));
        assertEquals("http://www.retroreddit.com/r/nokia", app.canvas.currentUrl);
        Phone.load(() -> Phone.press(app.canvas, "Back"));
        assertEquals("http://www.retroreddit.com/r/popular", app.canvas.currentUrl);
        // 21 more pages: only the last 20 steps stay, the oldest is dropped
        for (int i = 1; i <= 21; i++) Phone.open("reddit.com/r/popular?p=" + i);
        // The 21 opens push the popular page and p=1 to p=20, which is 21 entries, so the popular
        // page falls out; 20 Backs then end on p=1 with nothing left.
        for (int i = 0; i < 20; i++) Phone.load(() -> Phone.press(app.canvas, "Back"));
        assertEquals("http://www.retroreddit.com/r/popular?p=1", app.canvas.currentUrl);
        int gen = Phone.get(app.canvas, "loadGen");
        Phone.press(app.canvas, "Back");                // history empty: nothing happens
        assertEquals(gen, (int) Phone.get(app.canvas, "loadGen"));
    }

    @Test
    public void job11Refresh() {
        Phone.open("reddit.com/r/nokia");
        Block before = post(0);
        home();
        Phone.load(() -> Phone.press(app.canvas, "Back"));
        assertSame(before, post(0));                   // from the page cache
        // Refresh loads the page again instead of using the cache, which gives new Block objects
        // with the same text.
        Phone.load(() -> Phone.press(app.canvas, "Refresh"));
        assertEquals("http://www.retroreddit.com/r/nokia", app.canvas.currentUrl);
        assertNotSame(before, post(0));                // parsed anew
        assertEquals(before.text, post(0).text);
    }

    @Test
    public void job12CopyUrl() {
        Phone.open("reddit.com/r/gaming/top");
        // Copy URL shows the current address in a TextBox, where the user can copy it.
        Phone.press(app.canvas, "Copy URL");
        TextBox box = (TextBox) Phone.current();
        assertEquals("http://www.retroreddit.com/r/gaming/top", box.getString());
        Phone.press(box, "Back");
        assertSame(app.canvas, Phone.current());
    }

    @Test
    public void job13ExternalLink() {
        Phone.open("reddit.com/r/vintagecomputing/comments/9c0d1e/x");
        // An outside link keeps its own address and is not rewritten to the mirror.
        Block link = Phone.find(Block.LINK, "pdp11");
        assertEquals("http://www.pdp11.example.org/frontpanel", link.url);
        openOnCanvas(link);
        // Opening an outside link does not load it in the app; it shows the address in a TextBox
        // instead.
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox) Phone.current();
        assertEquals("http://www.pdp11.example.org/frontpanel", box.getString());
        Phone.press(box, "Open in browser");          // answered by the emulator
        assertSame(box, Phone.current());
        Phone.press(box, "Back");
        assertSame(app.canvas, Phone.current());
    }

    @Test
    public void job14ImageViewer() throws Exception {
        Phone.open("reddit.com/r/retrocomputing/comments/1a2b3c/x");
        openOnCanvas(Phone.find(Block.IMAGE, null));
        Phone.waitFor(() -> Phone.current() instanceof ImageViewer);
        ImageViewer viewer = (ImageViewer) Phone.current();
        // Waiting for both flags lets the screen-sized render finish before its width is read.
        Phone.waitFor(() -> (boolean) Phone.get(viewer, "big") && !(boolean) Phone.get(viewer, "loading"));
        // the screen-sized render: 800x600 fitted to the 176 px width
        assertEquals(176, ((javax.microedition.lcdui.Image) Phone.get(viewer, "img")).getWidth());
        Phone.press(viewer, "Zoom +");
        // zi is the zoom step; 0 is the fitted view.
        assertEquals(1, (int) Phone.get(viewer, "zi"));
        // Stage 2 is the larger render asked for by the zoom.
        Phone.waitFor(() -> (int) Phone.get(viewer, "stage") == 2 && !(boolean) Phone.get(viewer, "loading"));
        assertEquals(528, ((javax.microedition.lcdui.Image) Phone.get(viewer, "img")).getWidth());   // larger render
        // Phone.sync lets the events queued on the phone's thread run before the fields are read.
        Phone.sync();
        int x = Phone.get(viewer, "curOx");
        assertEquals((264 - 176) / 2, x);               // still centred: 528 px shown at 264
        // The centred offset is (264 - 176) / 2 = 44; key 4 pans by 44, to 0.
        Phone.key(Canvas.KEY_NUM4);
        assertEquals(x - 44, (int) Phone.get(viewer, "curOx"));
        Phone.access().pointerPressed(100, 100);
        Phone.access().pointerDragged(60, 100);
        Phone.access().pointerReleased(60, 100);
        Phone.sync();
        // Dragging 40 px to the left adds 40 to curOx, from 0 to 40.
        assertEquals(x - 44 + 40, (int) Phone.get(viewer, "curOx"));
        Phone.press(viewer, "Zoom -");
        // Zoom - steps back to the fitted view.
        assertEquals(0, (int) Phone.get(viewer, "zi"));
        Phone.tap(50, 50);
        Phone.tap(50, 50);                              // double tap zooms in
        Phone.sync();
        assertEquals(1, (int) Phone.get(viewer, "zi"));
        // Zoom 100% also goes back to step 0.
        Phone.press(viewer, "Zoom 100%");
        assertEquals(0, (int) Phone.get(viewer, "zi"));
        Phone.press(viewer, "Back");
        assertSame(app.canvas, Phone.current());
        // an image link opens the viewer on the image's own address
        openOnCanvas(Phone.find(Block.TEXT, "Full size photo: i.redd.it/amiga.png"));
        // The viewer opens on the link's direct address, not a proxied one.
        Phone.waitFor(() -> Phone.current() instanceof ImageViewer);
        assertEquals("http://i.redd.it/amiga.png", Phone.get(Phone.current(), "imgUrl"));
        Phone.press(Phone.current(), "Back");
        // no image: a notice, then back to the page
        Phone.onPhone(() -> app.openImageViewer(app.canvas.currentUrl, new Block(Block.POST, "no image", null)));
        // openImageViewer was called on the phone thread with a post block that carries no image,
        // which reaches the empty case.
        assertEquals("No images found in this post.", Phone.alertText());
        Phone.waitFor(() -> Phone.current() == app.canvas);
    }

    @Test
    public void job15SaveImage() throws Exception {
        Path fs = Path.of(System.getProperty("user.home"), ".microemulator", "filesystem");
        Phone.open("reddit.com/r/retrocomputing/comments/1a2b3c/x");
        openOnCanvas(Phone.find(Block.IMAGE, null));
        Phone.waitFor(() -> Phone.current() instanceof ImageViewer);
        ImageViewer viewer = (ImageViewer) Phone.current();
        // Setting the photos property adds the starred shortcut at the top of the storage list.
        System.setProperty("fileconn.dir.photos", "file:///c/Photos/");
        Phone.press(viewer, "Save");
        List roots = (List) Phone.current();
        assertEquals("Choose storage", roots.getTitle());
        assertEquals("* Photos folder", roots.getString(0));
        Phone.choose(roots, "c/");
        List c = (List) Phone.current();
        assertEquals("c/", c.getTitle());
        assertEquals(".. (up)", c.getString(0));
        Phone.press(c, "New folder");
        ((TextBox) Phone.current()).setString("/?*");   // nothing left of the name
        Phone.press(Phone.current(), "Create");
        // A name with nothing left after cleaning creates no folder, and the same list stays on
        // screen.
        assertSame(c, Phone.current());
        Phone.press(c, "New folder");
        ((TextBox) Phone.current()).setString("Re:tro");
        // The illegal ':' is dropped, so "Re:tro" becomes "Retro", and the new folder's list
        // opens.
        Phone.press(Phone.current(), "Create");
        List pics = (List) Phone.current();
        assertEquals("c/Retro/", pics.getTitle());
        Phone.press(pics, "Save here");
        assertEquals("Saved 1 of 1 images to:\nc/Retro/", Phone.alertText());
        // The file is named rr_, the post id and the image number, and its bytes match the served
        // image exactly.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/img/amiga.png")),
            Files.readAllBytes(fs.resolve("c/Retro/rr_1a2b3c_1.png")));
        // The chosen folder is stored as the download folder and offered again on the next save.
        assertEquals("file:///c/Retro/", RetroReddit.downloadDir);
        Phone.dismiss();
        Phone.waitFor(() -> Phone.current() == viewer);
        // the folder is remembered; a second save gets a new name
        Phone.press(viewer, "Save");
        List again = (List) Phone.current();
        assertEquals("c/Retro/", again.getTitle());
        Phone.press(again, "Save here");
        Phone.alertText();
        // The name already exists, so "_1" is added before the extension.
        assertTrue(Files.exists(fs.resolve("c/Retro/rr_1a2b3c_1_1.png")));
        Phone.dismiss();
        Phone.waitFor(() -> Phone.current() == viewer);
        // the folder is gone before saving: not writable; before New folder: not created
        Phone.press(viewer, "Save");
        // The folder is deleted on disk while its list is open, which leads to the write failure
        // and then the create failure.
        List gone = (List) Phone.current();
        Files.walk(fs.resolve("c/Retro")).sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        Phone.press(gone, "Save here");
        assertEquals("Cannot write to this folder. Choose another one.", Phone.alertText());
        Phone.dismiss();
        Phone.waitFor(() -> Phone.current() == gone);
        Phone.press(gone, "New folder");
        ((TextBox) Phone.current()).setString("Sub");
        Phone.press(Phone.current(), "Create");
        assertEquals("Could not create the folder.", Phone.alertText());
        Phone.dismiss();
        Phone.waitFor(() -> Phone.current() == gone);
        Phone.press(gone, "Cancel");
        assertSame(viewer, Phone.current());
        // no storage at all
        System.clearProperty("fileconn.dir.photos");
        // With the photos property cleared and both roots deleted, no storage is left to offer.
        Files.delete(fs.resolve("c"));
        Files.delete(fs.resolve("e"));
        Phone.press(viewer, "Save");
        assertEquals("File access is not available on this device.", Phone.alertText());
        // The roots are created again so that later tests and later runs find them.
        Files.createDirectories(fs.resolve("c"));
        Files.createDirectories(fs.resolve("e"));
        Phone.dismiss();
        Phone.waitFor(() -> Phone.current() == viewer);
        Phone.press(viewer, "Back");
    }

    @Test
    public void job16Settings() throws Exception {
        // language: every screen relabelled at once
        settings(LANG, 6);
        // Choice 6 selects German, and the menu and the off-canvas form change their labels at
        // once, even though the form is not on screen.
        assertEquals(6, I18n.current());
        assertNotNull(Phone.command(app.canvas, "Menü"));
        assertNotNull(Phone.command(app.offView, "Aktualisieren"));
        Phone.press(app.canvas, "Menü");
        assertEquals("RetroReddit-Menü", Phone.current().getTitle());
        assertEquals("Home (popular)", ((List) Phone.current()).getString(0));   // no German text: English
        Phone.press(Phone.current(), "Zurück");
        settings(LANG, 0);
        assertNotNull(Phone.command(app.canvas, "Menu"));
        // the other choices, saved in the record's order and applied at once
        Phone.open("reddit.com/r/retrocomputing");
        assertNotNull(post(0).imgUrl);
        // Font index 2 is size 16, theme 2, scale index 3 is 200, thumbnails off and comments on.
        settings(FONT, 2, THEME, 2, SCALE, 3, THUMBS, 1, COMMENTS, 0);
        // Turning thumbnails off reloads the page without them.
        assertNull(post(0).imgUrl);                     // thumbnails off: reloaded without them
        assertEquals(16, RetroReddit.fontSize);
        // Record 1 is read back in its stored order: a flag, font size 16, theme 2, scale 200, two
        // flags, language 0, the download folder, and a last flag that is false with thumbnails
        // off.
        RecordStore rs = RecordStore.openRecordStore("RetroRedditPrefs", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertTrue(in.readBoolean());
        assertEquals(16, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(200, in.readInt());
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(0, in.readInt());
        assertEquals(RetroReddit.downloadDir, in.readUTF());
        assertFalse(in.readBoolean());
        Phone.open("reddit.com/r/retrocomputing/comments/7a8b9c/x");
        // The new scale reaches the image address as "&size=200".
        assertTrue(Phone.find(Block.IMAGE, null).imgUrl.endsWith("&size=200"));
        // the next start reads them back
        Method load = RetroReddit.class.getDeclaredMethod("loadSettings");
        // loadSettings is private, so reflection calls it the way a restart would.
        load.setAccessible(true);
        // The fields are overwritten first, so the checks below can only pass with values read
        // from the record.
        RetroReddit.fontSize = 8; RetroReddit.themeColor = 0; RetroReddit.imageScale = 100;
        RetroReddit.showThumbs = true; RetroReddit.showComments = false;
        load.invoke(app);
        assertEquals(16, RetroReddit.fontSize);
        assertEquals(2, RetroReddit.themeColor);
        assertEquals(200, RetroReddit.imageScale);
        assertFalse(RetroReddit.showThumbs);
        assertTrue(RetroReddit.showComments);
        // an older record (five fields) keeps the defaults; the phone's locale picks the language
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(old);
        // Only the first five fields: a flag, font 0, theme 1, scale 50, a flag.
        out.writeBoolean(true); out.writeInt(0); out.writeInt(1); out.writeInt(50); out.writeBoolean(true);
        rs = RecordStore.openRecordStore("RetroRedditPrefs", false);
        rs.setRecord(1, old.toByteArray(), 0, old.size());
        rs.closeRecordStore();
        RetroReddit.showThumbs = true; RetroReddit.showComments = false;
        // The record stores no language, so the locale decides it: "pl-PL" gives language 2.
        System.setProperty("microedition.locale", "pl-PL");
        load.invoke(app);
        System.clearProperty("microedition.locale");
        // The five stored fields are read, while thumbnails and comments keep their defaults of on
        // and off.
        assertEquals(0, RetroReddit.fontSize);
        assertEquals(1, RetroReddit.themeColor);
        assertEquals(50, RetroReddit.imageScale);
        assertTrue(RetroReddit.showThumbs);
        assertFalse(RetroReddit.showComments);
        assertEquals(2, RetroReddit.language);
        // English and the default font and theme are set back so later tests start as usual.
        RetroReddit.language = 0;
        settings(FONT, 0, THEME, 0);
    }

    @Test
    public void job17ClearCache() {
        Phone.open("reddit.com/r/gaming");
        int sig = 1 | 2 | (100 << 4);   // images, thumbnails, no comments, scale 100
        // Cache entries are keyed by the address and a signature of the settings that change how a
        // page is parsed.
        assertNotNull(PageCache.get("http://www.retroreddit.com/r/gaming", sig));
        Phone.menu("Clear Memory/Cache");
        assertEquals("Application cache & memory cleared.", Phone.alertText());
        // After clearing, the same key finds nothing.
        assertNull(PageCache.get("http://www.retroreddit.com/r/gaming", sig));
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.press(Phone.current(), "Back");
    }

    @Test
    public void job18About() {
        Phone.menu("About & Info");
        Form about = (Form) Phone.current();
        StringItem item = (StringItem) about.get(0);
        // The label carries the app name and version, and the text opens with the description.
        assertEquals("RetroReddit 3.1.0", item.getLabel());
        assertTrue(item.getText().startsWith("Unofficial adaptation for vintage computers."));
        Phone.press(about, "Back");
        assertTrue(Phone.current() instanceof List);
        Phone.press(Phone.current(), "Back");
        assertSame(app.canvas, Phone.current());
    }

    @Test
    public void job20OffCanvasView() {
        settings(CANVAS, 1);
        // Choice 1 switches to the Form-based view, which is shown at once.
        assertSame(app.offView, Phone.current());
        home();
        Form f = app.offView;
        assertEquals("POPULAR", f.getTitle());
        // The first items are the tab links, with the active one in brackets.
        assertEquals("[Hot]", ((StringItem) f.get(0)).getText());
        // A post line is the score, two spaces, then the title.
        assertEquals("2.5k  What piece of old technology do you still use every day?", ((StringItem) f.get(3)).getText());
        ImageItem thumb = null;
        for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof ImageItem && thumb == null) thumb = (ImageItem) f.get(i);
        assertNotNull(thumb.getImage());                // filled in as it loaded
        // Next / Previous page commands
        Phone.load(() -> Phone.press(f, "Next Page ->"));
        // In this view paging is done with commands, and page 2 shows as "p2" in the title.
        assertEquals("POPULAR p2", f.getTitle());
        Phone.load(() -> Phone.press(f, "<- Previous Page"));
        assertEquals("POPULAR", f.getTitle());
        // a tab link
        Phone.load(() -> Phone.select(f.get(2)));
        // Selecting the Top tab item loads that sort and moves the brackets to it.
        assertEquals("[Top]", ((StringItem) f.get(2)).getText());
        // a post, its image and the viewer from a post thumbnail
        Item amiga = null;
        for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof StringItem && ((StringItem) f.get(i)).getText().endsWith(AMIGA)) amiga = f.get(i);
        // A post's thumbnail ImageItem sits just before its text item.
        Item thumbOfAmiga = f.get(indexOf(f, amiga) - 1);
        Phone.select(thumbOfAmiga);
        Phone.waitFor(() -> Phone.current() instanceof ImageViewer);
        // Selecting the thumbnail opens the viewer on that post's image.
        assertTrue(((String) Phone.get(Phone.current(), "imgUrl")).contains("amiga.png"));
        Phone.press(Phone.current(), "Back");
        final Item open = amiga;
        Phone.load(() -> Phone.select(open));
        assertEquals("POST", f.getTitle());
        assertEquals(AMIGA, ((StringItem) f.get(0)).getText());
        // The post image is added to the form once it has loaded, so the test waits for an
        // ImageItem.
        Phone.waitFor(() -> { for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof ImageItem) return true; return false; });
        settings(CANVAS, 0);
        assertSame(app.canvas, Phone.current());
        assertEquals(0, f.size());                      // the unused view is emptied
    }

    static int indexOf(Form f, Item item) {
        // Items are compared by identity, so the exact item object is found, or -1.
        for (int i = 0; i < f.size(); i++) if (f.get(i) == item) return i;
        return -1;
    }

    @Test
    public void job21CanvasNavigation() {
        home();
        assertEquals(0, focus());
        // Key 8 moves the focus down one block and key 2 moves it up.
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(1, focus());
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(0, focus());
        Phone.key(Canvas.KEY_POUND);
        // '#' scrolls down a page, '*' returns to the top, 7 jumps to maxScroll, and 1 goes to the
        // top and puts the focus back on the first block.
        int down = scrollY();
        assertTrue(down > 0);
        Phone.key(Canvas.KEY_STAR);
        assertEquals(0, scrollY());
        Phone.key(Canvas.KEY_NUM7);
        int max = Phone.get(app.canvas, "maxScroll");
        assertEquals(max, scrollY());
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(0, scrollY());
        assertEquals(0, focus());
        // drag scrolls, a tap opens what it hits
        Phone.access().pointerPressed(80, 150);
        Phone.access().pointerDragged(80, 100);
        Phone.access().pointerReleased(80, 100);
        Phone.sync();
        // Dragging up by 50 px scrolls the page down by exactly 50.
        assertEquals(50, scrollY());
        Phone.key(Canvas.KEY_NUM1);
        // Content starts below the header, which is the bold font height plus 6 px, and block y is
        // measured within the content, so the tap lands 10 px into the first post.
        int header = ((javax.microedition.lcdui.Font) Phone.get(app.canvas, "fontBold")).getHeight() + 6;
        Block first = post(0);
        Phone.load(() -> Phone.tap(90, header + first.y + 10));
        assertEquals("POST", title());
        // The tap opened the post, whose title matches the listing's.
        assertEquals(first.text, Phone.blocks().firstElement().text);
    }

    @Test
    public void job22LoadErrors() throws Exception {
        Phone.menu("Subreddits");
        Phone.load(() -> Phone.choose((List) Phone.current(), "r/news"));
        // A verification page instead of content is reported in the status line and leaves no
        // blocks.
        assertTrue(status(), status().startsWith("The site shows its verification page first"));
        assertEquals(0, Phone.blocks().size());
        Phone.open("reddit.com/r/movies");
        // An HTTP error status is shown with its code.
        assertEquals("HTTP Error: 404", status());
        Phone.open("reddit.com/r/worldnews");
        // A page with nothing readable shows a single notice block.
        assertEquals("No readable data found.", Phone.blocks().firstElement().text);
        int closed;
        // Binding port 0 and closing the socket gives a port with nothing listening, so a refresh
        // through that proxy port fails to connect.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            Phone.load(() -> Phone.press(app.canvas, "Refresh"));
            assertEquals("Network error.", status());
        } finally {
            // The proxy port is set back so later tests reach the served pages again.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void job99Exit() {
        Phone.press(app.canvas, "Menu");
        List menu = (List) Phone.current();
        // Exit is the last entry of the menu.
        assertEquals("Exit", menu.getString(menu.size() - 1));
        Command exit = Phone.command(menu, "Exit");
        Phone.onPhone(() -> Phone.access().commandAction(exit, menu));   // no sync: the MIDlet is gone
        // The test ends once the emulator no longer reports this app as its current MIDlet.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
