/*
 * Shows one parsed page of blocks (posts, comments, buttons, tabs, images, text) under a header
 * bar, with vertical scrolling and key or touch focus. loadPage bumps a generation counter and
 * starts a PageLoader thread. That loader reports back through the PageHost methods, each call
 * tagged with its generation, and calls from an older generation are dropped. The vector it
 * publishes is laid out lazily inside paint by buildLayout, which gives every Block its position,
 * height, wrapped lines and indent and collects the indices of focusable blocks. Key and pointer
 * handlers move focus and scrollY over that layout, and activate passes the chosen block's target
 * back to the midlet. State shared with loader threads is guarded by synchronizing on the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page view: layout cache, scrollable rendering and focus navigation.
 */
class RedditCanvas extends Canvas implements PageHost, CommandListener {

    /**
     * View modes passed to loadPage and back to midlet.openPage; STATE_THREAD is the one mode that
     * gets no default focus, both after a publish and on key 1.
     */
    public static final int STATE_FEED = 0;
    public static final int STATE_THREAD = 1;
    public static final int STATE_USER = 2;

    /**
     * Shared empty result of wrap for null or empty text, so drawing code can always loop over
     * lines.length without a null check.
     */
    private static final String[] NO_LINES = new String[0];
    /**
     * RGB colors of the comment nesting bars, picked by level modulo six, so level 7 reuses the
     * second color.
     */
    private static final int[] DEPTH_COLORS = {
        0xFF4500, 0x0079D3, 0x46D160, 0xFFB000, 0xA06BD0, 0x00A8A8
    };
    /**
     * Pixels per comment nesting level, used both for text indent in buildLayout and for bar
     * spacing in drawDepthBars.
     */
    private static final int DEPTH_PX = 6;

    private final RetroReddit midlet;

    private Font font, fontSmall, fontBold, fontSmallBold, fontLink;
    /**
     * Line heights: font height plus one pixel of spacing for the plain, bold and small fonts;
     * they are recomputed with the fonts in refreshConfiguration.
     */
    private int lh, lhB, lhS;

    private int currentState = STATE_FEED;
    public String currentUrl = "http://www.retroreddit.com/r/popular";
    private String headerTitle = "POPULAR";
    /**
     * The header shows this plus one, and only when it is above zero.
     */
    private int currentPage;      // 0-based
    private String statusState;   // loading/error message
    // True while a fetch is in flight; the header shows "..." for as long as it is true.
    private boolean busy;

    // One parsed page. elements gets replaced wholesale on publish; that is why it is
    // read into a local variable inside paint, so a mid-paint publish can't tear the frame.
    private Vector elements = new Vector();
    // Identifies the set of blocks being rendered right now.
    // loadGen advances when a new page load starts,
    // publishedGen records which load's blocks 'elements' currently holds.
    // They stay different until the first publish of a new load,
    // which is what resets focus. A later publish of the same load keeps focus.
    private int loadGen;
    /**
     * -1 means nothing has been published for the current load yet; loadPage resets it so the
     * first publish of a new load always counts as new.
     */
    private int publishedGen = -1;

    // Layout cache: blocks grow in height as their images finish loading, so positions
    // are recomputed. layoutSource remembers which vector we built for.
    private Vector layoutSource;
    private boolean layoutDirty = true;
    /**
     * Width the layout was last built for; -1 makes the first paint always build it.
     */
    private int layoutW = -1;
    /**
     * Total laid-out height plus 6 px bottom padding; together with viewH it gives maxScroll and
     * the scrollbar size.
     */
    private int contentH = 0;
    /**
     * Ascending indices into elements of the blocks that can take focus, rebuilt on every layout;
     * nextFocusable and prevFocusable rely on the ascending order.
     */
    private int[] focusables = new int[0];
    /**
     * Filled by buildLayout from LOCAL_PAGE buttons and used by the side keys; both are null when
     * the page has no such buttons.
     */
    private Block prevNav, nextNav;   // "previous page" / "next page" navigation blocks
    private boolean anyScore;         // any post carries a score column?
    private int scoreW;               // width of that column when anyScore

    // Scroll / focus
    private int scrollY, maxScroll;
    private int viewH = 100;          // visible scroll area; set from paint, used by the key handlers
    /**
     * Index into elements, -1 for no focus, -2 for a default focus still to be chosen by the next
     * layout.
     */
    private int focus = -1;
    /**
     * lastTouchY moves along with each drag step, so every step only scrolls by the distance since
     * the previous event.
     */
    private int lastTouchY, lastTouchX;
    /**
     * Set once a drag passes the 6 px threshold; pointerReleased then treats the gesture as a
     * scroll, not a tap.
     */
    private boolean dragging;

    // Theme
    private int colorBg, colorFg, colorLink, colorMeta, colorLine, colorFocus, colorAccent;
    private int colorBar, colorBarText;

    private Command cmdOpen, cmdMenu, cmdBack, cmdRefresh, cmdCopy;

    /**
     * Fonts and theme are built before the commands are added; the canvas is its own command
     * listener.
     */
    public RedditCanvas(RetroReddit midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        refreshConfiguration();
        applyLanguage();
        setCommandListener(this);
    }

    /** Commands hold a language string; labels are re-created when it changes. */
    public void applyLanguage() {
        // cmdOpen is null only on the first call from the constructor; later calls remove the old
        // commands first so the labels are not added twice.
        if (cmdOpen != null) {
            removeCommand(cmdOpen); removeCommand(cmdMenu);
            removeCommand(cmdBack); removeCommand(cmdRefresh);
            removeCommand(cmdCopy);
        }
        // Priorities 1 to 5 fix the order in which the device lists the commands.
        cmdOpen    = new Command(I18n.t(I18n.C_OPEN),     Command.SCREEN, 1);
        cmdMenu    = new Command(I18n.t(I18n.C_MENU),     Command.ITEM,   2);
        cmdBack    = new Command(I18n.t(I18n.C_BACK),     Command.BACK,   3);
        cmdRefresh = new Command(I18n.t(I18n.C_REFRESH),  Command.ITEM,   4);
        cmdCopy    = new Command(I18n.t(I18n.C_COPY_URL), Command.ITEM,   5);
        addCommand(cmdOpen); addCommand(cmdMenu);  addCommand(cmdBack);
        addCommand(cmdRefresh); addCommand(cmdCopy);
    }

    /**
     * Raising loadGen makes every callback of a running loader fail its generation check, so that
     * loader can no longer publish into the emptied page.
     */
    public void release() {
        synchronized (this) {
            loadGen++;       // abandons older loads
            busy = false;    // no loader left to clear it
            elements = new Vector();
            layoutSource = null;
            layoutDirty = true;
        }
    }

    // --- Commands ---

    public void commandAction(Command c, Displayable d) {
        if (c == cmdMenu) {
            midlet.showMenu();
        } else if (c == cmdRefresh) {
            // PageCache is cleared before the same URL, title, state and page are requested again.
            PageCache.clear();
            loadPage(currentUrl, headerTitle, currentState, currentPage);
        } else if (c == cmdCopy) {
            midlet.showCopyUrlBox(currentUrl);
        } else if (c == cmdBack) {
            midlet.goBack();
        } else if (c == cmdOpen) {
            activateFocus();
        }
    }

    // --- Configuration ---

    public void refreshConfiguration() {
        // The user font size applies to the plain, bold and link fonts; the small fonts always use
        // SIZE_SMALL.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, RetroReddit.fontSize);
        fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, RetroReddit.fontSize);
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontLink = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, RetroReddit.fontSize);

        lh = font.getHeight() + 1;
        lhB = fontBold.getHeight() + 1;
        lhS = fontSmall.getHeight() + 1;

        // themeColor 0 selects light, 1 dark, and any other value falls through to midnight blue.
        if (RetroReddit.themeColor == 0) {          // Classic light
            colorBg = 0xFFFFFF; colorFg = 0x000000; colorLink = 0x0645AD;
            colorMeta = 0x666666; colorLine = 0xDDDDDD; colorFocus = 0xE8F0FF;
            colorAccent = 0xCC3700; colorBar = 0xF2F2F2; colorBarText = 0x222222;
        } else if (RetroReddit.themeColor == 1) {   // Night dark
            colorBg = 0x000000; colorFg = 0xE8E8E8; colorLink = 0x6CA8FF;
            colorMeta = 0x999999; colorLine = 0x2A2A2A; colorFocus = 0x1A2538;
            colorAccent = 0xFF7A45; colorBar = 0x161616; colorBarText = 0xDDDDDD;
        } else {                                    // Midnight blue
            colorBg = 0x000033; colorFg = 0xFFFFFF; colorLink = 0x9CC4FF;
            colorMeta = 0xBBBBDD; colorLine = 0x1A1A66; colorFocus = 0x101060;
            colorAccent = 0xFFB060; colorBar = 0x00004A; colorBarText = 0xEEEEFF;
        }

        // Line heights may have changed, so block positions must be rebuilt on the next paint.
        layoutDirty = true;
        repaint();
    }

    // --- Loading ---

    // Starts asynchronously loading a page.
    public void loadPage(String url, String title, int state, int page) {
        // The cleaned URL is the one stored in currentUrl and handed to the loader.
        url = Util.cleanUrl(url);
        int gen;
        // All resets happen in the same lock as the generation bump, so a callback from an older
        // loader sees either the old state or a generation it no longer matches.
        synchronized (this) {
            loadGen++;              // blocks any earlier loader
            gen = loadGen;
            currentUrl = url;
            headerTitle = title;
            currentState = state;
            currentPage = page;
            scrollY = 0;
            focus = -1;
            elements = new Vector();
            layoutSource = null;
            layoutDirty = true;
            // Makes the first publish of this load count as a new page (scroll to top, default
            // focus).
            publishedGen = -1;
            busy = true;
            // The empty-page panel in paint shows this status until the first publish clears it.
            statusState = I18n.t(I18n.G_LOADING_ONLY);
        }
        // Repaint happens outside the lock and shows the emptied page with its loading status.
        repaint();
        // The loader runs on its own thread and carries gen into every PageHost call it makes.
        new Thread(new PageLoader(this, gen, url, state, page)).start();
    }

    // --- PageHost ---

    public synchronized boolean isCurrentGen(int gen) {
        // Lets a loader ask whether its load is still the current one.
        return gen == loadGen;
    }

    /**
     * Stale calls are ignored; the repaint runs outside the lock.
     */
    public void setStatusFor(int gen, String status) {
        synchronized (this) {
            if (gen != loadGen)
                return;
            statusState = status;
        }
        repaint();
    }

    /**
     * Returns false when the load is stale. Example: for load 5, the first publish finds
     * publishedGen -1, resets scroll and sets focus -2; a second publish for load 5 swaps in the
     * new vector but keeps scroll and focus.
     */
    public boolean publish(int gen, Vector parsed) {
        synchronized (this) {
            if (gen != loadGen)
                return false;
            boolean sameLoad = (publishedGen == gen);
            publishedGen = gen;
            elements = parsed;
            statusState = null;
            layoutDirty = true;  // rebuilt at paint with the real width; layout has no Graphics
            if (!sameLoad) {
                scrollY = 0;
                focus = -2;      // resolved to the first focusable in paint; a new page drops the old focus
            }
        }
        repaint();
        return true;
    }

    /**
     * Only marks the layout dirty; the new height comes from the block's img when buildLayout runs
     * at the next paint.
     */
    public void imageLoaded(int gen, Block b) {
        synchronized (this) {
            if (gen != loadGen)
                return;
            layoutDirty = true; // the block grew vertically (or switched from placeholder to image)
        }
        repaint();
    }

    /**
     * Clears busy so the header stops showing "..."; stale calls cannot clear the flag of a newer
     * load.
     */
    public void finished(int gen) {
        synchronized (this) {
            if (gen != loadGen)
                return;
            busy = false;
        }
        repaint();
    }

    // --- Layout ---

    private String[] wrap(String text, Font f, int width) {
        // Greedy word wrap measured with per-character widths of the given font; returns at least
        // one line for non-empty text.
        if (text == null || text.length() == 0)
            return NO_LINES;
        // Narrow columns are treated as 24 px wide so every line still holds some text.
        if (width < 24)
            width = 24;
        // Text that already fits is returned as one line without scanning.
        if (f.stringWidth(text) <= width)
            return new String[]{text};

        Vector lines = new Vector();
        int len = text.length();
        int start = 0;

        while (start < len) {
            // Leading spaces are skipped, so a line that broke at a space does not start the next
            // line with it.
            while (start < len && text.charAt(start) == ' ')
                start++;
            if (start >= len)
                break;

            int w = 0;
            int i = start;
            int lastSpace = -1;

            // Adds characters until the next one would pass the width; lastSpace keeps the latest
            // break point inside the fitted run.
            while (i < len) {
                char ch = text.charAt(i);
                int cw = f.charWidth(ch);
                if (w + cw > width)
                    break;
                w += cw;
                if (ch == ' ')
                    lastSpace = i;
                i++;
            }

            // The remainder fits, so it becomes the last line.
            if (i >= len) {
                lines.addElement(text.substring(start, len));
                break;
            }
            int end;
            // Breaks at the last space when it is past start. Example, 6 px characters and width
            // 24 on "ab cd": the scan stops at 'd' with lastSpace 2, giving "ab", then the space
            // is skipped and "cd" follows.
            if (lastSpace > start)
                end = lastSpace;
            else if (i > start)
                end = i;        // oversized word: hard break
            else
                end = start + 1;
            // A word wider than the line is cut where it stops fitting; if not even one character
            // fits, end is start + 1 so the loop always advances.
            lines.addElement(text.substring(start, end));
            start = end;
        }

        String[] arr = new String[lines.size()];
        lines.copyInto(arr);
        return arr;
    }

    // Builds the layout for elements at screen width w.
    private void buildLayout(Vector elems, int w) {
        layoutDirty = false;
        int margin = 4;
        // Three pixels on the right are kept for the scrollbar, matching cw in drawBlock.
        int tw = w - 3;
        int y = 0;
        int count = elems.size();

        // Score column is reserved only when some post carries a score.
        anyScore = false;
        for (int i = 0; i < count; i++) {
            Block p = (Block) elems.elementAt(i);
            if (p.kind == Block.POST && p.score != null) {
                anyScore = true;
                break;
            }
        }
        // The score gutter fits "99.9k" in small bold plus 4 px, capped at a fifth of the text
        // width; with tw 173 the cap is 34 px.
        scoreW = anyScore
                ? Math.min(fontSmallBold.stringWidth("99.9k") + 4, tw / 5)
                : 0;

        int fc = 0;
        // Sized for the worst case where every block is focusable; only the first fc entries are
        // copied out.
        int[] tmpFoc = new int[count];
        prevNav = null;
        nextNav = null;

        for (int idx = 0; idx < count; idx++) {
            Block b = (Block) elems.elementAt(idx);
            b.y = y;
            int h;

            switch (b.kind) {
                case Block.POST: {
                    // A post keeps thumbnail space only while it has an image URL that has not
                    // failed; the thumbnail column is thumbSize plus 6 px.
                    boolean hasThumb = b.imgUrl != null && !b.imgFailed;
                    int thumbW = hasThumb ? PageParser.thumbSize + 6 : 0;
                    b.tx = margin + scoreW + thumbW;
                    b.tw = tw - b.tx - margin;
                    b.rtl = Util.isRtl(b.text);
                    b.lines = wrap(b.text, fontBold, b.tw);
                    b.mlines = wrap(b.meta, fontSmall, b.tw);
                    // Title lines in bold plus meta lines in small plus 2, raised to fit the
                    // thumbnail, plus 10 padding. Example: 2 title lines at 15, 1 meta line at 12
                    // gives 44, raised to 50 for a 48 px thumbnail, then 60.
                    h = (b.lines.length * lhB) + (b.mlines.length * lhS) + 2;
                    if (hasThumb && h < PageParser.thumbSize + 2)
                        h = PageParser.thumbSize + 2;
                    h += 10;
                    break;
                }
                case Block.TITLE: // thread title
                    b.tx = margin;
                    b.tw = tw - 2 * margin;
                    b.rtl = Util.isRtl(b.text);
                    b.lines = wrap(b.text, fontBold, b.tw);
                    h = b.lines.length * lhB + 10;
                    break;
                case Block.IMAGE:
                    // A loaded image takes its own height plus 10; a pending one gets a one-line
                    // placeholder; with neither, height 0 keeps it from being drawn or focused.
                    if (b.img != null) {
                        h = b.img.getHeight() + 10;
                    } else if (b.imgUrl != null) {
                        b.tx = margin;
                        b.tw = tw - 2 * margin;
                        h = lhB + 14;
                    } else {
                        h = 0;
                    }
                    break;
                case Block.CHEAD: // comment meta
                    // Comment text starts past its depth bars: depth 2 gives tx = 4 + 12 + 4 = 20.
                    b.tx = margin + b.depth * DEPTH_PX + 4;
                    b.tw = tw - b.tx - margin;
                    b.rtl = Util.isRtl(b.text);
                    b.lines = wrap(b.text, fontSmallBold, b.tw);
                    h = b.lines.length * lhS + 5;
                    break;
                case Block.CBODY:
                    b.tx = margin + b.depth * DEPTH_PX + 4;
                    b.tw = tw - b.tx - margin;
                    b.rtl = Util.isRtl(b.text);
                    b.lines = wrap(b.text, font, b.tw);
                    h = b.lines.length * lh + 3;
                    break;
                case Block.NAV: // button
                    b.tx = margin + 6;
                    b.tw = tw - 2 * margin - 12;
                    b.rtl = false;
                    b.lines = wrap(b.text, fontBold, b.tw);
                    h = b.lines.length * lhB + 14;
                    // The number after the 11-character LOCAL_PAGE: prefix is compared with
                    // currentPage: lower becomes the previous link, equal or higher the next; a
                    // later button of either side replaces an earlier one.
                    if (b.url != null && b.url.startsWith("LOCAL_PAGE:")) {
                        int np = parseInt(b.url.substring(11));
                        if (np < currentPage)
                            prevNav = b;
                        else
                            nextNav = b;
                    }
                    break;
                case Block.HEAD: // section header
                    b.tx = margin;
                    b.tw = tw - 2 * margin;
                    b.lines = wrap(b.text, fontBold, b.tw);
                    h = b.lines.length * lhB + 8;
                    break;
                case Block.META: // small meta text
                    b.tx = margin;
                    b.tw = tw - 2 * margin;
                    b.rtl = Util.isRtl(b.text);
                    b.lines = wrap(b.text, fontSmall, b.tw);
                    h = b.lines.length * lhS + 4;
                    break;
                case Block.TABS:
                    // Tabs are laid out in drawTabs, so tx, tw and lines are not set for them
                    // here.
                    h = lhS + 10;    // one row: name + underline
                    break;
                default:
                    b.tx = margin;
                    b.tw = tw - 2 * margin;
                    b.rtl = Util.isRtl(b.text);
                    // LINK blocks use the underlined link font; every other kind not listed above
                    // is laid out as plain body text.
                    b.lines = wrap(b.text, b.kind == Block.LINK ? fontLink : font, b.tw);
                    h = b.lines.length * lh + 6;
                    break;
            }
            b.h = h;
            y += h;
            // Focusable are blocks with non-zero height that are posts, buttons, tabs or images,
            // or carry any URL; indices are added in order, so focusables stays ascending.
            if (h > 0 && (b.kind == Block.POST
                    || b.kind == Block.NAV
                    || b.kind == Block.TABS
                    || b.kind == Block.IMAGE
                    || b.url != null)) {
                tmpFoc[fc++] = idx;
            }
        }

        focusables = new int[fc];
        System.arraycopy(tmpFoc, 0, focusables, 0, fc);
        // Six pixels of padding below the last block.
        contentH = y + 6;
        layoutW = w;
        // paint compares this with its snapshot to notice that publish swapped in a new vector.
        layoutSource = elems;

        // Deferred default focus from publish() (first visit only):
        // the first focusable block, except in a thread. Resolved under the lock and only for the
        // published vector, so a publish during this layout leaves it to the next one.
        synchronized (this) {
            if (focus == -2 && elems == elements) {
                // focus is -2 only after a new publish, so re-layouts from image loads or rotation
                // keep the user's focus.
                focus = (fc > 0 && currentState != STATE_THREAD) ? tmpFoc[0] : -1;
            } else if (focus >= count) {
                // A focus index past the end of a shorter vector is dropped.
                focus = -1;
            }
        }
    }

    /**
     * Malformed or empty text gives 0, so a LOCAL_PAGE link with no valid number leads to the
     * first page.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The header is one bold line plus 6 px; the body and the touch hit-test both start below it.
     */
    private int headerH() {
        return fontBold.getHeight() + 6;
    }

    /**
     * Only flags the layout; the real width is read from getWidth in paint.
     */
    protected void sizeChanged(int w, int h) {
        layoutDirty = true;
    }

    // --- Paint ---

    protected void paint(Graphics g) {
        int w = getWidth();      // not cached: rotation can change it at any time
        int h = getHeight();
        // Set before buildLayout so thumbnail widths match the screen: 32 px below 176 px wide,
        // otherwise 48.
        PageParser.thumbSize = (w < 176) ? 32 : Util.THUMB_DEFAULT;

        // The same local vector is used for layout and drawing, so both see one page.
        Vector elems = elements;
        if (layoutDirty || w != layoutW || elems != layoutSource)
            buildLayout(elems, w);

        int hh = headerH();
        viewH = h - hh;
        // Clamped on every paint because a new layout can shrink the content under the current
        // scroll position.
        maxScroll = contentH - viewH;
        if (maxScroll < 0)
            maxScroll = 0;
        if (scrollY > maxScroll)
            scrollY = maxScroll;
        if (scrollY < 0)
            scrollY = 0;

        // The header and background are drawn with the full screen as clip; the body clip below
        // keeps scrolled blocks out of the header.
        g.setClip(0, 0, w, h);
        g.setColor(colorBg);
        g.fillRect(0, 0, w, h);

        // --- Header ---
        drawHeader(g, w, hh);

        // --- Body (clipped: top rows belong to the header) ---
        g.setClip(0, hh, w, viewH);
        String status = statusState;
        int total = elems.size();
        // The centered status panel is shown only while the page has no blocks; otherwise the
        // status is a small line at the bottom.
        if (status != null && total == 0) {
            // Loading/error panel for empty pages
            g.setFont(font);
            g.setColor(colorFg);
            String[] sl = wrap(status, font, w - 16);
            int sy = hh + 30;
            for (int i = 0; i < sl.length; i++) {
                g.drawString(sl[i], w / 2, sy, Graphics.TOP | Graphics.HCENTER);
                sy += lh;
            }
        } else {
            // Blocks above the view are skipped with a binary search, and the loop stops at the
            // first block starting below the screen.
            int start = firstVisible(elems, scrollY);
            for (int i = start; i < total; i++) {
                Block b = (Block) elems.elementAt(i);
                int y = hh + b.y - scrollY;
                if (y >= h)
                    break;
                // Zero-height blocks and blocks ending above the body are not drawn.
                if (b.h == 0 || y + b.h <= hh)
                    continue;
                drawBlock(g, b, y, w, i == focus);
            }

            if (status != null) {
                // small unobtrusive status overlay while content exists
                g.setFont(fontSmall);
                g.setColor(colorMeta);
                g.drawString(status, w / 2, h - lhS - 2, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // --- Scrollbar ---
        if (maxScroll > 0) {
            // Thumb length is proportional to the visible share, at least 8 px. Example: viewH
            // 200, contentH 800 gives 50 px; at scrollY 300 of maxScroll 600 it sits 75 px below
            // the header.
            int thumb = viewH * viewH / contentH;
            if (thumb < 8)
                thumb = 8;
            int ty = hh + (viewH - thumb) * scrollY / maxScroll;
            g.setColor(colorLine);
            g.fillRect(w - 2, hh, 2, viewH);
            g.setColor(colorAccent);
            g.fillRect(w - 2, ty, 2, thumb);
        }
        // Clip is restored to the full screen for later drawing.
        g.setClip(0, 0, w, h);
    }

    /**
     * Binary search for the first block whose bottom lies below scroll, assuming y grows with
     * index as buildLayout assigns it; returns the vector size when there is none. Also serves as
     * the hit test in pointerReleased.
     */
    private int firstVisible(Vector v, int scroll) {
        int lo = 0, hi = v.size() - 1, res = v.size();
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            Block b = (Block) v.elementAt(mid);
            if (b.y + b.h > scroll) {
                res = mid;
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        return res;
    }

    /**
     * Draws the bar, the two-color logo, the page title and, on the right, a busy and page
     * indicator, trimming the title to the space between.
     */
    private void drawHeader(Graphics g, int w, int hh) {
        g.setColor(colorBar);
        g.fillRect(0, 0, w, hh);
        g.setColor(colorLine);
        g.drawLine(0, hh - 1, w, hh - 1);

        // Logo
        g.setFont(fontBold);
        String r1 = "Retro";
        int lx = 4;
        // The logo colors are fixed and do not follow the theme.
        g.setColor(0x00A88F);          // "Retro..." part
        g.drawString(r1, lx, 3, Graphics.TOP | Graphics.LEFT);
        lx += fontBold.stringWidth(r1);

        String r2 = "reddit";
        g.setColor(0xFF66B2);          // "...reddit" part
        g.drawString(r2, lx, 3, Graphics.TOP | Graphics.LEFT);
        lx += fontBold.stringWidth(r2) + 6;

        // Page indicator / loading, right side
        String right = null;
        // busy is read once so both uses agree.
        boolean b = busy;
        if (b)
            right = "...";
        // The page number appears only past the first page and then replaces the plain "...";
        // currentPage 1 while busy shows "... p2".
        if (currentPage > 0)
            right = (b ? "... " : "") + "p" + (currentPage + 1);
        int rightW = (right == null) ? 0 : fontSmall.stringWidth(right) + 4;

        // Section title, truncated if needed
        g.setFont(fontSmall);
        g.setColor(colorBarText);
        // Room between the end of the logo and the right-side text, less 2 px.
        int avail = w - lx - rightW - 2;
        String title = headerTitle;
        // With 12 px or less of room the title is not drawn at all.
        if (title != null && avail > 12) {
            // Drops one character at a time until the title fits, then, if anything was cut and
            // more than two characters remain, swaps the last kept character for "~".
            while (title.length() > 1 && fontSmall.stringWidth(title) > avail) {
                title = title.substring(0, title.length() - 1);
            }
            if (title.length() < headerTitle.length() && title.length() > 2) {
                title = title.substring(0, title.length() - 1) + "~";
            }
            g.drawString(title, lx, 5, Graphics.TOP | Graphics.LEFT);
        }

        if (right != null) {
            g.setColor(colorAccent);
            g.drawString(right, w - 3, 5, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws lines top-down, one lineH apart; right-to-left blocks anchor on the right edge of tx +
     * tw.
     */
    private void drawLines(Graphics g, String[] lines, Font f, int lineH, Block b, int y, int col) {
        g.setFont(f);
        g.setColor(col);
        // RTL lines are right-aligned within the block
        int ax = b.rtl ? (b.tx + b.tw) : b.tx;
        int anc = Graphics.TOP | (b.rtl ? Graphics.RIGHT : Graphics.LEFT);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], ax, y, anc);
            y += lineH;
        }
    }

    private void drawBlock(Graphics g, Block b, int y, int w, boolean focused) {
        // Matches the 3 px kept on the right by buildLayout.
        int cw = w - 3;   // element-drawing width; the rest is the scrollbar / spare column

        // Focus fills the whole block height with the focus color and marks a 2 px accent bar on
        // the left.
        if (focused) {
            g.setColor(colorFocus);
            g.fillRect(0, y, cw, b.h);
            g.setColor(colorAccent);
            g.fillRect(0, y, 2, b.h);
        }

        switch (b.kind) {
            case Block.POST: {
                int x0 = 4;
                // Score column in its own gutter.
                if (b.score != null && scoreW > 0) {
                    g.setFont(fontSmallBold);
                    g.setColor(colorAccent);
                    g.drawString(b.score, x0 + scoreW / 2, y + 5,
                            Graphics.TOP | Graphics.HCENTER);
                }
                // Thumbnail image
                if (b.imgUrl != null && !b.imgFailed) {
                    int ts = PageParser.thumbSize;
                    // The thumbnail frame sits 2 px after the score gutter and is thumbSize + 2 px
                    // square.
                    int bx = x0 + scoreW + 2;
                    g.setColor(colorLine);
                    g.drawRect(bx, y + 5, ts + 1, ts + 1);
                    if (b.img != null) {
                        // Images smaller than thumbSize are centered inside the frame.
                        int dx = bx + 1 + (ts - b.img.getWidth()) / 2;
                        int dy = y + 6 + (ts - b.img.getHeight()) / 2;
                        g.drawImage(b.img, dx, dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
                int ty = y + 5;
                drawLines(g, b.lines, fontBold, lhB, b, ty, colorFg);
                ty += b.lines.length * lhB;
                drawLines(g, b.mlines, fontSmall, lhS, b, ty + 1, colorMeta);
                // Separator
                g.setColor(colorLine);
                g.drawLine(4, y + b.h - 1, cw - 4, y + b.h - 1);
                break;
            }
            case Block.TITLE: // thread title
                drawLines(g, b.lines, fontBold, lhB, b, y + 5, colorFg);
                g.setColor(colorLine);
                g.drawLine(4, y + b.h - 2, cw - 4, y + b.h - 2);
                break;
            case Block.IMAGE:
                if (b.img != null) {
                    // Full images are centered on the screen width and framed 2 px wider than the
                    // image.
                    int ix = w / 2 - b.img.getWidth() / 2;
                    g.setColor(colorLine);
                    g.drawRect(ix - 2, y + 3, b.img.getWidth() + 3, b.img.getHeight() + 3);
                    g.drawImage(b.img, ix, y + 5, Graphics.TOP | Graphics.LEFT);
                } else if (b.imgUrl != null) {
                    g.setColor(focused ? colorAccent : colorLine);
                    // Placeholder outline for an image not yet loaded, accented when focused.
                    g.drawRoundRect(b.tx, y + 4, b.tw, b.h - 9, 8, 8);
                    g.setFont(fontBold);
                    g.setColor(colorLink);
                    g.drawString("[ " + I18n.t(I18n.C_VIEW_IMAGE) + " ]", cw / 2, y + 7,
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case Block.CHEAD: // comment meta
                drawDepthBars(g, b, y);
                // Meta lines with a URL use the link color; the others use the accent color.
                drawLines(g, b.lines, fontSmallBold, lhS, b, y + 3, b.url != null ? colorLink : colorAccent);
                break;
            case Block.CBODY:
                drawDepthBars(g, b, y);
                drawLines(g, b.lines, b.url != null ? fontLink : font, lh, b, y + 1,
                        b.url != null ? colorLink : colorFg);
                break;
            case Block.NAV: // button
                g.setColor(focused ? colorAccent : colorLine);
                // The outline reaches 4 px beyond the text area on each side.
                g.drawRoundRect(b.tx - 4, y + 3, b.tw + 8, b.h - 7, 8, 8);
                g.setFont(fontBold);
                g.setColor(focused ? colorAccent : colorLink);
                for (int i = 0; i < b.lines.length; i++) {
                    g.drawString(b.lines[i], cw / 2, y + 7 + i * lhB,
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case Block.HEAD: // section header
                g.setColor(colorBar);
                g.fillRect(0, y + 1, cw, b.h - 2);
                g.setColor(colorAccent);
                g.fillRect(0, y + 1, 3, b.h - 2);
                drawLines(g, b.lines, fontBold, lhB, b, y + 4, colorBarText);
                break;
            case Block.META: // small meta text
                drawLines(g, b.lines, fontSmall, lhS, b, y + 2, colorMeta);
                break;
            case Block.TABS:
                drawTabs(g, b, y, cw, focused);
                break;
            default: // body text, link lines
                drawLines(g, b.lines, b.kind == Block.LINK ? fontLink : font, lh, b, y + 3,
                        b.url != null ? colorLink : colorFg);
                break;
        }
    }

    /**
     * Draws depth + 1 bars, one per level from 0, each 2 px wide and spaced DEPTH_PX apart.
     */
    private void drawDepthBars(Graphics g, Block b, int y) {
        for (int i = 0; i <= b.depth; i++) {
            g.setColor(DEPTH_COLORS[i % DEPTH_COLORS.length]);
            g.fillRect(4 + i * DEPTH_PX, y, 2, b.h);
        }
    }

    // --- Tabs ---

    private int tabW(Block b, int i) {
        // Tab text plus 6 px padding on each side.
        return fontSmall.stringWidth(b.tabNames[i]) + 12;
    }

    /** Horizontal scroll offset: keeps the selected tab fully visible. */
    private int tabOffset(Block b, int avail) {
        // Sums the widths up to and including the selected tab from a 4 px start; any excess over
        // avail - 4 becomes the left shift. Example: 50 px tabs, tabSel 3, avail 150 gives 204 -
        // 146 = 58.
        int sumW = 4;
        for (int i = 0; i <= b.tabSel && i < b.tabNames.length; i++)
            sumW += tabW(b, i);
        return sumW > avail - 4 ? sumW - (avail - 4) : 0;
    }

    private void drawTabs(Graphics g, Block b, int y, int cw, boolean focused) {
        // Starts at the shifted left edge; only tabs overlapping the visible width are drawn.
        int x = 4 - tabOffset(b, cw);
        g.setFont(fontSmall);
        for (int i = 0; i < b.tabNames.length; i++) {
            int tw = tabW(b, i);
            if (x + tw > 0 && x < cw) {
                // The active tab is filled with its text in the background color; the selected tab
                // is outlined only while the bar has focus.
                boolean active = (i == b.tabActive);
                boolean sel = focused && (i == b.tabSel);
                if (active) {
                    g.setColor(colorAccent);
                    g.fillRect(x + 1, y + 3, tw - 2, lhS + 4);
                }
                if (sel) {
                    g.setColor(colorAccent);
                    g.drawRect(x, y + 2, tw - 1, lhS + 5);
                }
                g.setColor(active ? colorBg : colorLink);
                g.drawString(b.tabNames[i], x + 6, y + 5, Graphics.TOP | Graphics.LEFT);
            }
            x += tw;
        }
        g.setColor(colorLine);
        g.drawLine(0, y + b.h - 1, cw, y + b.h - 1);
    }

    // --- Focus navigation ---

    private Block blockAt(int idx) {
        // Reads the current elements; returns null for -1, -2 or any index outside the vector.
        Vector v = elements;
        return (idx >= 0 && idx < v.size()) ? (Block) v.elementAt(idx) : null;
    }

    /**
     * First focusable index after from; from -1 gives the first one. Returns -1 when there is
     * none.
     */
    private int nextFocusable(int from) {
        for (int i = 0; i < focusables.length; i++) {
            if (focusables[i] > from)
                return focusables[i];
        }
        return -1;
    }

    /**
     * With from at or above zero, returns the last focusable index below it; with a negative from,
     * returns the last focusable of the page. Returns -1 when there is none.
     */
    private int prevFocusable(int from) {
        for (int i = focusables.length - 1; i >= 0; i--) {
            if ((from < 0 || focusables[i] < from) && (from >= 0 || i == focusables.length - 1)) {
                return focusables[i];
            }
        }
        return -1;
    }

    /**
     * A block above the view is brought in with a 2 px margin; one below is bottom-aligned with 2
     * px, or top-aligned when taller than the view; the result is clamped to the scroll range.
     */
    private void ensureVisible(Block b) {
        if (b.y < scrollY)
            scrollY = b.y - 2;
        else if (b.y + b.h > scrollY + viewH)
            scrollY = b.h > viewH ? b.y : b.y + b.h - viewH + 2;
        if (scrollY < 0)
            scrollY = 0;
        if (scrollY > maxScroll)
            scrollY = maxScroll;
    }

    /**
     * Focus moves on only if the next focusable starts at least one line above the bottom edge;
     * otherwise the view scrolls two thirds of a screen (140 px for viewH 210). At the bottom,
     * focus moves anyway.
     */
    private void moveDown() {
        int step = viewH * 2 / 3;
        int next = nextFocusable(focus);
        Block nb = blockAt(next);
        if (nb != null && nb.y < scrollY + viewH - lh) {
            focus = next;
            ensureVisible(nb);
        } else if (scrollY < maxScroll) {
            scrollY += step;
            if (scrollY > maxScroll)
                scrollY = maxScroll;
        } else if (nb != null) {
            focus = next;
            ensureVisible(nb);
        }
    }

    private void moveUp() {
        int step = viewH * 2 / 3;
        // With no focus there is no previous block, so Up only scrolls.
        int prev = (focus < 0) ? -1 : prevFocusable(focus);
        Block pb = blockAt(prev);
        // The previous block counts as visible if its bottom reaches more than one line below the
        // top edge.
        if (pb != null && pb.y + pb.h > scrollY + lh) {
            focus = prev;
            ensureVisible(pb);
        } else if (scrollY > 0) {
            scrollY -= step;
            if (scrollY < 0)
                scrollY = 0;
        } else if (pb != null) {
            focus = prev;
            ensureVisible(pb);
        }
    }

    private void activateFocus() {
        Block b = blockAt(focus);
        if (b != null)
            activate(b);
    }

    /**
     * Tabs open the selected tab's URL at page 0, images open the viewer, LOCAL_PAGE links reload
     * the current URL at the given page, and other non-empty URLs go to the midlet.
     */
    private void activate(Block b) {
        if (b.kind == Block.TABS) {
            // OK opens the selected tab's URL.
            if (b.tabSel >= 0 && b.tabSel < b.tabUrls.length)
                midlet.openPage(Util.absoluteUrl(b.tabUrls[b.tabSel]),
                        headerTitle, currentState, 0);
        } else if (b.kind == Block.IMAGE) {
            midlet.openImageViewer(currentUrl, b);
        } else if (b.url != null && b.url.length() > 0) {
            if (b.url.startsWith("LOCAL_PAGE:")) {
                midlet.openPage(currentUrl, headerTitle, currentState,
                        parseInt(b.url.substring(11)));
            } else {
                midlet.processGlobalClickUrl(b.url);
            }
        }
    }

    /**
     * On a focused tab bar the side keys only change the selection, stopping at both ends; opening
     * it takes Fire. Elsewhere they follow the previous or next page link, if any.
     */
    private void sideKey(boolean forward) {
        // When a tab bar is focused, the side keys move between tabs;
        // everywhere else they are the page navigation (prev / next).
        Block b = blockAt(focus);
        if (b != null && b.kind == Block.TABS) {
            int s = b.tabSel + (forward ? 1 : -1);
            if (s >= 0 && s < b.tabNames.length)
                b.tabSel = s;
            return;
        }
        Block nav = forward ? nextNav : prevNav;
        if (nav != null)
            activate(nav);
    }

    // --- Input ---

    protected void keyPressed(int keyCode) {
        // Each action takes the game action or its numeric key, so devices without a joystick can
        // use 2, 4, 6, 8 and 5.
        int act = getGameAction(keyCode);
        if (act == UP || keyCode == KEY_NUM2) {          // 2
            moveUp();
        } else if (act == DOWN || keyCode == KEY_NUM8) { // 8
            moveDown();
        } else if (act == LEFT || keyCode == KEY_NUM4) { // 4 = previous page / tab
            sideKey(false);
        } else if (act == RIGHT || keyCode == KEY_NUM6) { // 6 = next page / tab
            sideKey(true);
        } else if (act == FIRE || keyCode == KEY_NUM5) { // 5 = open/activate
            activateFocus();
            // Activation returns before the shared repaint at the end.
            return;
        } else if (keyCode == KEY_NUM1) {                // 1 = top
            scrollY = 0;
            // Key 1 follows the default-focus rule of buildLayout, with no focus change in a
            // thread.
            if (focusables.length > 0 && currentState != STATE_THREAD) {
                focus = focusables[0];
            }
        } else if (keyCode == KEY_NUM7) {                // 7 = bottom
            scrollY = maxScroll;
        } else if (keyCode == KEY_STAR) {                // * = page up
            // Page jumps keep one line of overlap with the previous view.
            scrollY -= viewH - lh;
            if (scrollY < 0)
                scrollY = 0;
        } else if (keyCode == KEY_POUND) {               // # = page down
            scrollY += viewH - lh;
            if (scrollY > maxScroll)
                scrollY = maxScroll;
        } else {
            return;
        }
        repaint();
    }

    /**
     * Only vertical movement repeats while held; held side and fire keys act once.
     */
    protected void keyRepeated(int keyCode) {
        int act = getGameAction(keyCode);
        if (act == UP || act == DOWN || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
            keyPressed(keyCode);
        }
    }

    protected void pointerPressed(int x, int y) {
        lastTouchY = y;
        lastTouchX = x;
        dragging = false;
    }

    protected void pointerDragged(int x, int y) {
        // Positive dy means the finger moved up, which scrolls the content down.
        int dy = lastTouchY - y;
        // Movement must pass 6 px to start a drag; after that every move scrolls.
        if (dragging || Math.abs(dy) > 6) {
            dragging = true;
            scrollY += dy;
            if (scrollY < 0)
                scrollY = 0;
            if (scrollY > maxScroll)
                scrollY = maxScroll;
            lastTouchY = y;
            // Only the body area is repainted while dragging.
            repaint(0, headerH(), getWidth(), viewH);
        }
    }

    /**
     * Drags end without a tap; a tap is hit-tested by converting the screen y to a content y.
     */
    protected void pointerReleased(int x, int y) {
        if (dragging)
            return;
        int hh = headerH();
        if (y < hh)
            return;
        int absY = (y - hh) + scrollY;
        Vector elems = elements;
        int idx = firstVisible(elems, absY);
        if (idx >= elems.size())
            return;
        Block b = (Block) elems.elementAt(idx);
        // The found block must really contain the point, which rules out gaps and zero-height
        // blocks.
        if (absY < b.y || absY >= b.y + b.h)
            return;

        // Tabs: a tap goes straight to the tab under the finger.
        if (b.kind == Block.TABS) {
            // x is moved into tab-strip coordinates by adding the scroll offset and removing the 4
            // px start; a tap past the last tab keeps the old selection.
            int tx = x + tabOffset(b, getWidth() - 3) - 4;
            int acc = 0;
            for (int i = 0; i < b.tabNames.length; i++) {
                acc += tabW(b, i);
                if (tx < acc) {
                    b.tabSel = i;
                    break;
                }
            }
            // A tap both focuses the tab bar and opens the tab.
            focus = idx;
            activate(b);
            return;
        }

        // The same kinds that take focus in buildLayout respond to taps; the repaint is requested
        // before activation so the new focus shows.
        if (b.kind == Block.POST || b.kind == Block.NAV
                || b.kind == Block.IMAGE || b.url != null) {
            focus = idx;
            repaint();
            activate(b);
        }
    }
}
