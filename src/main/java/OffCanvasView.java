/*
 * Renders a parsed page as ordinary Form items rather than on a custom canvas. loadPage bumps the
 * generation counter loadGen, shows a status line and starts a PageLoader thread, whose PageHost
 * callbacks are ignored once their generation is outdated. publish stores the Block vector, and
 * rebuild turns it into items while keeping itemObjs and itemData index-aligned with the Form, so
 * item commands can find the Block or tab URL behind a selected item. The monitor on this guards
 * the load state, and buildLock serializes every Form edit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

final class OffCanvasView extends Form implements PageHost, CommandListener, ItemCommandListener {

    private final RetroReddit midlet;
    private Font fontBold, fontSmall, fontNormal;

    private int currentState = RedditCanvas.STATE_FEED;
    private String currentUrl = "http://www.retroreddit.com/r/popular";
    private String headerTitle = "POPULAR";
    private int currentPage = 0;

    /**
     * True from loadPage until finished or release runs for the same generation; it only adds the
     * trailing " ..." in updateTitle.
     */
    private boolean busy = false;             // load run sedang berjalan
    /**
     * Incremented by every loadPage and release, so callbacks still running with an earlier value
     * fail the gen != loadGen checks and change nothing.
     */
    private int loadGen = 0;                  // id berlangsungnya load run
    private Vector elements = new Vector();   // published document

    // Mirror Form <-> document:  itemObjs[i] is the Form Item whose data sits
    // at itemData[i].  Item objects (not Form indices) are used as handles.
    private final Vector itemObjs = new Vector();
    /**
     * For each item this holds the Block it renders, an absolute tab URL String, or null for plain
     * text; commandAction acts only on the first two.
     */
    private final Vector itemData = new Vector();
    private final Vector shown = new Vector();    // blocks currently rendered
    /**
     * Example: a card block rendered as thumbnail, title and meta takes items 0 to 2, and a
     * heading after it starts at item 3, giving starts [0, 3].
     */
    private final Vector starts = new Vector();   // item index where block i starts
    /**
     * -1 matches no generation, so the next rebuild clears everything instead of reusing a prefix.
     */
    private int shownGen = -1;                    // load run currently rendered
    private final Object buildLock = new Object(); // whole render operation as one transaction

    private Command cmdMenu, cmdBack, cmdRefresh, cmdCopy, cmdOpenItem, cmdViewItem;
    private Command cmdPrev, cmdNext;   // current page navigation
    private Block prevBlock, nextBlock;

    OffCanvasView(RetroReddit midlet) {
        super("RetroReddit");
        this.midlet = midlet;
        refreshFonts();
        applyLanguage();
        setCommandListener(this);
    }

    private void refreshFonts() {
        fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, RetroReddit.fontSize);
        fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, RetroReddit.fontSize);
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Rebuild the fixed command set for the active language. */
    public void applyLanguage() {
        // Skipped on the first call from the constructor; cmdOpenItem and cmdViewItem are only set
        // on items and never added to the Form, so they are replaced without removal.
        if (cmdMenu != null) {
            removeCommand(cmdMenu);
            removeCommand(cmdBack);
            removeCommand(cmdRefresh);
            removeCommand(cmdCopy);
        }
        cmdMenu    = new Command(I18n.t(I18n.C_MENU), Command.SCREEN, 2);
        cmdBack    = new Command(I18n.t(I18n.C_BACK), Command.BACK, 1);
        cmdRefresh = new Command(I18n.t(I18n.C_REFRESH), Command.SCREEN, 4);
        cmdCopy    = new Command(I18n.t(I18n.C_COPY_URL), Command.SCREEN, 5);
        cmdOpenItem = new Command(I18n.t(I18n.C_OPEN), Command.ITEM, 1);
        cmdViewItem = new Command(I18n.t(I18n.C_VIEW_IMAGE), Command.ITEM, 1);
        addCommand(cmdMenu);
        addCommand(cmdBack);
        addCommand(cmdRefresh);
        addCommand(cmdCopy);
    }

    /** Reload the fonts and re-render the current document with them. */
    public void refreshConfiguration() {
        refreshFonts();
        // The local copies keep rebuild on one document and one generation even if a load swaps
        // them meanwhile; when nothing is published, the status text stays.
        Vector els = elements;
        int gen = loadGen;
        if (els.size() > 0) {
            shownGen = -1;           // force full rebuild with the new font size
            rebuild(gen, els);
        }
    }

    public void release() {
        synchronized (this) {
            loadGen++;               // invalidate any running load
            busy = false;
            elements = new Vector();
        }
        // clearAll waits for buildLock, so a rebuild in progress first finishes or sees the new
        // generation and yields before the Form is emptied.
        synchronized (buildLock) {
            clearAll();
        }
    }

    /** Load a page into this Form.  Fetches and parses off-thread, then
     *  publishes the document to be rendered PROGRESSIVELY. */
    public void loadPage(String url, String title, int state, int page) {
        url = Util.cleanUrl(url);
        final int gen;
        synchronized (this) {
            loadGen++;
            gen = loadGen;
            currentUrl = url;
            headerTitle = title;
            currentState = state;
            currentPage = page;
            elements = new Vector();
            busy = true;
        }
        setNavCommands(null);
        showStatus(I18n.t(I18n.G_LOADING_ONLY));
        updateTitle();
        // The loader thread gets this host and the generation captured above; a callback is
        // accepted only when it returns that same value.
        new Thread(new PageLoader(this, gen, url, state, page)).start();
    }

    // ---------------- PageHost callbacks (background threads) -----------------

    public synchronized boolean isCurrentGen(int gen) { return gen == loadGen; }

    /**
     * Before anything is published the message replaces the Form content; afterwards it goes only
     * to the title, so the rendered blocks stay visible.
     */
    public void setStatusFor(int gen, String msg) {
        boolean show;
        synchronized (this) {
            if (gen != loadGen) return;
            show = (elements.size() == 0);
        }
        if (show) showStatus(msg);
        else setTitle(msg);
    }

    /**
     * A stale generation returns false without touching the Form; rebuild checks the generation
     * again under buildLock, because a newer load can start between the two checks.
     */
    public boolean publish(int gen, Vector data) {
        synchronized (this) {
            if (gen != loadGen) return false;
            elements = data;
        }
        rebuild(gen, data);
        setNavCommands(data);
        updateTitle();
        return true;
    }

    /**
     * For blocks of any kind but IMAGE, an existing ImageItem (the card thumbnail) gets the picture
     * in place. For IMAGE blocks the view may still be the text placeholder from addBlock; it is
     * found by object identity in itemObjs and replaced by a full ImageItem at the same index, while
     * itemData keeps the Block so commands still resolve. If a rebuild has already removed the
     * placeholder, indexOf gives -1 and nothing happens.
     */
    public void imageLoaded(int gen, Block b) {
        synchronized (this) {
            if (gen != loadGen) return;
        }
        Object v = b.view;
        try {
            if (b.kind != Block.IMAGE) {
                if (v instanceof ImageItem) ((ImageItem) v).setImage(b.img);
                return;
            }
            if (b.img == null) return;
            if (v instanceof ImageItem) {
                ((ImageItem) v).setImage(b.img);
            } else {
                synchronized (buildLock) {
                    int j = itemObjs.indexOf(v);   // Item object, stable
                    if (j >= 0) {
                        ImageItem ii = bigImageItem(b);
                        set(j, ii);
                        itemObjs.setElementAt(ii, j);
                        b.view = ii;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public void finished(int gen) {
        synchronized (this) {
            if (gen != loadGen) return;
            busy = false;
        }
        updateTitle();
    }

    // -------------------------------------------------------------------------

    private void updateTitle() {
        // Example: headerTitle "POPULAR", currentPage 1 and busy give "POPULAR p2 ..."; the page
        // number shown is one-based.
        String t = headerTitle == null ? "RetroReddit" : headerTitle;
        if (currentPage > 0) t += " p" + (currentPage + 1);
        if (busy) t += " ...";
        setTitle(t);
    }

    private void clearAll() {
        deleteAll();
        itemObjs.removeAllElements();
        itemData.removeAllElements();
        shown.removeAllElements();
        starts.removeAllElements();
        shownGen = -1;
    }

    /**
     * The status item is appended directly, outside the mirror vectors; clearAll has set shownGen
     * to -1, so the next rebuild removes it with a full clear.
     */
    private void showStatus(String msg) {
        synchronized (buildLock) {
            clearAll();
            append(new StringItem(null, msg));
        }
    }

    /**
     * Every rendered item must pass through here so that Form index i and mirror index i always
     * name the same item; the index-based delete and set calls rely on that.
     */
    private void add(Item item, Object data) {
        append(item);
        itemObjs.addElement(item);
        itemData.addElement(data);
    }

    private void link(Item it, Command c, Object data) {
        it.setDefaultCommand(c);
        it.setItemCommandListener(this);
        add(it, data);
    }

    /** Bring the Form in sync with `elements`.  Incremental: only the changed
     *  suffix of the document is re-rendered, so text rebuilds stay cheap. */
    private void rebuild(int gen, Vector els) {
        // Blocks are compared by reference. Example: shown [A, B, C] and els [A, B, D, E] give
        // start 2; items from starts[2] to the end are deleted from the back so lower indexes stay
        // valid, the mirrors are cut to two entries, and then D and E are appended. A different
        // generation skips the prefix and clears everything.
        synchronized (buildLock) {
            if (gen != loadGen) return;

            int start = 0;
            if (shownGen == gen) {
                int lim = Math.min(shown.size(), els.size());
                while (start < lim
                        && shown.elementAt(start) == els.elementAt(start)) {
                    start++;
                }
                int firstItem = start < starts.size() ? ((Integer) starts.elementAt(start)).intValue() : itemObjs.size();
                for (int i = itemObjs.size() - 1; i >= firstItem; i--) {
                    delete(i);
                    itemObjs.removeElementAt(i);
                    itemData.removeElementAt(i);
                }
                shown.setSize(start);
                starts.setSize(start);
            } else {
                clearAll();
            }
            shownGen = gen;
            for (int i = start; i < els.size(); i++) {
                if (gen != loadGen) return;   // new load started → yield
                Block b = (Block) els.elementAt(i);
                starts.addElement(new Integer(itemObjs.size()));
                shown.addElement(b);
                addBlock(b);
            }
        }
    }

    /** ">" quote markers for a block on a replied comment (depth >= 1). */
    private static String quote(int depth) {
        // Example: depth 2 gives ">> "; depth 0 or less gives an empty string.
        if (depth <= 0) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < depth; i++) sb.append('>');
        sb.append(' ');
        return sb.toString();
    }

    /** Left-aligned text item on a line of its own. */
    private StringItem text(String s, Font f, int appearance) {
        StringItem si = new StringItem(null, s, appearance);
        si.setFont(f);
        si.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        return si;
    }

    /** Centred ImageItem on a line of its own that opens the image viewer. */
    private ImageItem bigImageItem(Block b) {
        ImageItem ii = new ImageItem(null, b.img,
            Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER,
            "", Item.HYPERLINK);
        ii.setDefaultCommand(cmdViewItem);
        ii.setItemCommandListener(this);
        return ii;
    }

    private void addBlock(Block b) {
        // Cleared first so that a block left over from an earlier render never points at a stale
        // item; only POST and IMAGE blocks set it again.
        b.view = null;
        switch (b.kind) {
            case Block.POST: {
                // The thumbnail is added even while b.img is still null, and imageLoaded fills it
                // later; a failed image gets no item at all.
                if (b.imgUrl != null && !b.imgFailed) {
                    ImageItem ii = new ImageItem(null, b.img, Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_LEFT, "", Item.HYPERLINK);
                    b.view = ii;
                    link(ii, cmdViewItem, b);
                }
                // Example: score "42" and text "Hi" give "42  Hi"; a null score adds no prefix.
                String prefix = b.score == null ? "" : b.score + "  ";
                StringItem ct = new StringItem(null, prefix + b.text, Item.HYPERLINK);
                ct.setFont(fontBold);
                ct.setLayout(Item.LAYOUT_LEFT);
                link(ct, cmdOpenItem, b);
                if (b.meta != null && b.meta.length() > 0) {
                    add(text(b.meta, fontSmall, Item.PLAIN), null);
                }
                break;
            }
            case Block.TITLE:
                add(text(b.text, fontBold, Item.PLAIN), null);
                break;
            case Block.META:
                add(text(b.text, fontSmall, Item.PLAIN), null);
                break;
            case Block.CHEAD:
                add(text(quote(b.depth) + b.text, fontSmall, Item.PLAIN), null);
                break;
            case Block.CBODY:
                if (b.url != null) {
                    link(text(quote(b.depth) + b.text, fontNormal, Item.HYPERLINK), cmdOpenItem, b);
                } else {
                    add(text(quote(b.depth) + b.text, fontNormal, Item.PLAIN), null);
                }
                break;
            case Block.NAV: {
                Item it = new StringItem(null, b.text, Item.BUTTON);
                it.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                link(it, cmdOpenItem, b);
                break;
            }
            case Block.HEAD:
                add(text(b.text, fontBold, Item.PLAIN), null);
                break;
            case Block.IMAGE:
                if (b.imgUrl == null) break;
                if (b.img != null) {
                    ImageItem ii = bigImageItem(b);
                    b.view = ii;
                    add(ii, b);
                } else {
                    // Until the image is decoded, a clickable text placeholder stands in for it,
                    // using the same label as the view command.
                    StringItem tv = text("[ " + I18n.t(I18n.C_VIEW_IMAGE) + " ]", fontBold, Item.HYPERLINK);
                    b.view = tv;
                    link(tv, cmdViewItem, b);
                }
                break;
            case Block.TABS:
                // Example: names [Hot, New] with tabActive 1 render as "Hot" and "[New]". Each tab
                // carries its absolute URL String rather than the Block, and commandAction treats
                // that as a tab link opened at page 0.
                for (int i = 0; i < b.tabNames.length; i++) {
                    String tn = (i == b.tabActive)
                        ? "[" + b.tabNames[i] + "]" : b.tabNames[i];
                    StringItem ti = new StringItem(null, tn, Item.HYPERLINK);
                    ti.setFont(fontSmall);
                    // the tab row starts on a new line
                    ti.setLayout(i == 0 ? (Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT)
                                        : Item.LAYOUT_LEFT);
                    link(ti, cmdOpenItem, Util.absoluteUrl(b.tabUrls[i]));
                }
                break;
            default:
                if (b.url != null) {
                    link(text(b.text, fontNormal, Item.HYPERLINK), cmdOpenItem, b);
                } else {
                    add(text(b.text, fontNormal, Item.PLAIN), null);
                }
                break;
        }
    }

    /** Make Prev/Next page commands match the page-nav links in `els`. */
    private void setNavCommands(Vector els) {
        // The old commands are always removed first, so a call with null, as loadPage makes, just
        // clears them.
        if (cmdPrev != null) { removeCommand(cmdPrev); cmdPrev = null; }
        if (cmdNext != null) { removeCommand(cmdNext); cmdNext = null; }
        prevBlock = null;
        nextBlock = null;
        if (els == null) return;
        // Only NAV blocks whose url starts with the 11-character LOCAL_PAGE: prefix count.
        // Example: with currentPage 2, LOCAL_PAGE:1 becomes prevBlock and LOCAL_PAGE:3 becomes
        // nextBlock; a later match on the same side replaces an earlier one, and a number equal to
        // currentPage counts as next.
        for (int i = 0; i < els.size(); i++) {
            Block b = (Block) els.elementAt(i);
            if (b.kind != Block.NAV) continue;
            if (b.url == null || !b.url.startsWith("LOCAL_PAGE:")) continue;
            if (num(b.url.substring(11)) < currentPage) prevBlock = b;
            else nextBlock = b;
        }
        if (prevBlock != null) {
            cmdPrev = new Command(prevBlock.text, Command.SCREEN, 1);
            addCommand(cmdPrev);
        }
        if (nextBlock != null) {
            cmdNext = new Command(nextBlock.text, Command.SCREEN, 1);
            addCommand(cmdNext);
        }
    }

    private static int num(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    private void openBlock(Block b) {
        if (b.url == null || b.url.length() == 0) return;
        // Page links reopen the same URL, title and state at the new page; every other URL goes to
        // the midlet's global link handling.
        if (b.url.startsWith("LOCAL_PAGE:")) {
            midlet.openPage(currentUrl, headerTitle, currentState, num(b.url.substring(11)));
        } else {
            midlet.processGlobalClickUrl(b.url);
        }
    }

    public void commandAction(Command c, Item item) {
        // Items are found by object identity, not by Form index; plain text items carry null data
        // and fall through both type checks.
        int idx = itemObjs.indexOf(item);
        if (idx < 0 || idx >= itemData.size()) return;
        Object d = itemData.elementAt(idx);
        if (d instanceof String) {       // tab link
            midlet.openPage((String) d, headerTitle, currentState, 0);
            return;
        }
        if (!(d instanceof Block)) return;
        Block b = (Block) d;
        if (c == cmdViewItem) {
            midlet.openImageViewer(currentUrl, b);
        } else {
            openBlock(b);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdMenu) {
            midlet.showMenu();
        } else if (c == cmdBack) {
            midlet.goBack();
        } else if (c == cmdRefresh) {
            // Empties the whole shared PageCache, not only this page's entry, before reloading the
            // same URL, state and page.
            PageCache.clear();
            loadPage(currentUrl, headerTitle, currentState, currentPage);
        } else if (c == cmdCopy) {
            midlet.showCopyUrlBox(currentUrl);
        } else if (c == cmdPrev && prevBlock != null) {
            openBlock(prevBlock);
        } else if (c == cmdNext && nextBlock != null) {
            openBlock(nextBlock);
        }
    }
}
