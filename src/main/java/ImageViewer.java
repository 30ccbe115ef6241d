/*
 * Shows one image full screen, starting from a supplied preview and swapping in downloaded renders
 * that run() fetches on a background thread. showNotify starts the first download once, and the
 * first zoom step above level 0 in setZoom starts a second, larger one; offX/offY carry over to
 * each new image. paint() derives a 16.16 fixed-point scale from the fit-to-screen factor and
 * the ZOOM percentage, clamps the pan offsets and records the rendered geometry in
 * curOx/curOy/curS16. It then draws the image directly or as a bilinear-resampled viewport, row by
 * row. Keys, double taps and commands all funnel into pan() and setZoom(), which read that
 * recorded geometry; drags add to the pan offsets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen image viewer with bilinear zoom and pan.
 *
 * Stage 1 (open): shows the preview passed in and loads a screen-sized
 * render in the background.
 *
 * Stage 2 (first zoom above 100%): loads a larger render, as big as free
 * memory allows, and keeps the viewport on the same relative position.
 *
 * Scaling blends neighbouring source pixels (bilinear) and only the part
 * of the scaled image that is inside the viewport is drawn.
 */
final class ImageViewer extends Canvas implements Runnable, CommandListener {

    /**
     * Zoom percentages indexed by zi, where index 0 is fit to screen; setZoom wraps any index at
     * or past the end back to 0.
     */
    private static final int[] ZOOM = {100, 150, 200, 300, 400};

    private final RetroReddit midlet;
    private final Display display;
    private final Displayable back;
    private final String pageUrl, imgUrl;
    private Image img;
    private boolean big = false;      // current img is a downloaded render, not the preview?
    private boolean loading = false;
    private boolean started = false, closed = false, failed = false;
    /**
     * 0 before the canvas is first shown, 1 once the screen-sized load starts, 2 once the larger
     * render is requested; setZoom moves to 2 only from 1.
     */
    private int stage = 0;
    private int zi = 0;
    /**
     * Requested top-left of the viewport in scaled-image pixels; paint clamps them to the scaled
     * image and writes the clamped values back.
     */
    private int offX = 0, offY = 0;
    // Geometry actually rendered by the last paint: stable while the
    // zoom level is unchanged, so navigation uses these, not current img.
    private int curOx = 0, curOy = 0, curS16 = 65536;
    /**
     * Viewport size cached by paint for setZoom and the key step sizes; until the first paint both
     * are 1.
     */
    private int vw = 1, vh = 1;
    // Row-interpolation scratch buffers, reallocated when the source
    // width changes.
    private int[] row, rowB, out;
    // Per-column source index and blend fraction.
    private int[] xm, xf;
    /**
     * Pointer position of the previous event, the reference for each drag delta.
     */
    private int lastX, lastY;
    private boolean dragging;
    /**
     * Time of the previous lone tap; reset to 0 after a double tap so a third tap starts a new
     * pair.
     */
    private long lastTap = 0;

    private Command cmdIn, cmdOut, cmdFit, cmdSave, cmdBack;

    ImageViewer(RetroReddit midlet, Display display, Displayable back,
                String pageLink, String imageUrl, Image preview) {
        this.midlet = midlet;
        this.display = display;
        this.back = back;
        this.pageUrl = pageLink;
        this.imgUrl = imageUrl;
        // The preview may be null; paint then shows a status message until a download arrives.
        this.img = preview;
        setFullScreenMode(true);
        cmdIn = new Command("Zoom +", Command.ITEM, 1);
        cmdOut = new Command("Zoom -", Command.ITEM, 2);
        cmdFit = new Command("Zoom 100%", Command.ITEM, 3);
        cmdSave = new Command(I18n.t(I18n.C_SAVE), Command.ITEM, 4);
        cmdBack = new Command(I18n.t(I18n.C_BACK), Command.BACK, 5);
        addCommand(cmdIn);
        addCommand(cmdOut);
        addCommand(cmdFit);
        addCommand(cmdSave);
        addCommand(cmdBack);
        setCommandListener(this);
    }

    protected void showNotify() {
        // showNotify can run every time the canvas becomes visible, so the flag keeps the stage-1
        // download to a single run.
        if (started) return;
        started = true;
        startStage(1);
    }

    private void startStage(int s) {
        stage = s;
        // Set before the thread starts so paint shows " ..." at once and setZoom cannot start
        // another load while this one runs.
        loading = true;
        new Thread(this).start();
        repaint();
    }

    public void run() {
        Image ni = null;
        try {
            Runtime rt = Runtime.getRuntime();
            Image cur = img;
            // Target size along the image's longer axis: screen width for a landscape or missing
            // image, otherwise screen height.
            int dim = cur == null || cur.getWidth() >= cur.getHeight()
                    ? getWidth() : getHeight();
            int maxBytes = 256000;
            if (stage == 2) {
                // Largest upgrade the memory budget allows, probing downward.
                int target = Math.min(dim * 3, 960);
                int floor = dim * 3 / 2;
                while (target > floor
                        && rt.freeMemory() < (long) target * target * 6L) {
                    target -= dim / 4 + 1;
                }
                // The last subtraction can undershoot the floor, so it is raised back; if even the
                // floor does not fit, the exception ends this load with no new image.
                if (target < floor) target = floor;
                if (rt.freeMemory() < (long) target * target * 6L) {
                    throw new Exception("memory");
                }
                dim = target;
                maxBytes = 614400;
            }
            // In stage 1 a smaller render is tried before giving up.
            ni = Util.downloadAndScaleImage(Util.withSize(imgUrl, dim),
                    dim, maxBytes);
            if (ni == null && stage == 1) {
                // Stage 1 retries at two thirds of the size, for example 240 becomes 160.
                int smaller = dim * 2 / 3;
                ni = Util.downloadAndScaleImage(
                        Util.withSize(imgUrl, smaller), smaller, maxBytes);
            }
        } catch (Throwable e) {
            // Any failure, OutOfMemoryError included, ends as a null result, so the image already
            // shown stays in place.
            ni = null;
        }
        // After Back, the viewer has dropped its buffers, and a late result is discarded instead
        // of being stored.
        if (closed) return;
        // Failure is reported only when there was no preview and nothing arrived; paint then shows
        // the error text.
        if (ni == null && img == null) failed = true;
        if (ni != null) {
            // offX/offY are screen pixels of the fitted, zoomed image, whose size does not depend on
            // the render's resolution, so the viewport keeps its position as they are.
            img = ni;
            // The zoom indicator drops its " *" suffix once this is set.
            big = true;
        }
        loading = false;
        repaint();
    }

    private void setZoom(int newZoom) {
        if (img == null) return;
        // Zoom levels 1 to 4 request the larger render while still in stage 1. This happens before
        // the range checks and the 6x limit, so the load starts even if this particular zoom is
        // refused.
        if (newZoom > 0 && newZoom < ZOOM.length && stage == 1 && !loading) {
            // First zoom above 100%: fetch a larger render in the background.
            startStage(2);
        }
        if (newZoom < 0) newZoom = 0;
        // An index past the end wraps to fit, which is how the '0' key and cmdFit ask for 100%.
        if (newZoom >= ZOOM.length) newZoom = 0;
        int iw = img.getWidth(), ih = img.getHeight();
        // Scale factor *65536 for the new zoom level
        int s16 = (int) ((long) Math.min((vw << 16) / iw, (vh << 16) / ih)
                * ZOOM[newZoom] / 100L);
        // 393216 is 6 << 16.
        if (newZoom > 0 && s16 > 393216) {
            // Zooming beyond 6x the source pixels is refused.
            return;
        }
        // Keep the center of the view anchored while zoom changes: convert
        // the screen-space center to source coordinates with the current
        // scale, then back with the new one.
        long cx = ((long) (curOx + vw / 2) << 16) / curS16;
        long cy = ((long) (curOy + vh / 2) << 16) / curS16;
        zi = newZoom;
        offX = (int) (cx * s16 >> 16) - vw / 2;
        offY = (int) (cy * s16 >> 16) - vh / 2;
        repaint();
    }

    private void pan(int dx, int dy) {
        // Stable base (last rendered) + absolute delta, so short steps are
        // never cancelled by the clamp and hold-to-repeat keeps working.
        offX = curOx + dx;
        offY = curOy + dy;
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // Cached here because getWidth/getHeight are only read during paint; setZoom and
        // keyPressed use these copies.
        vw = w; vh = h;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Local copy, because run() and commandAction reassign the field from other threads and
        // one frame must use a single image.
        Image img = this.img;
        if (img == null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0xffffff);
            g.drawString(loading ? I18n.t(I18n.G_LOADING_ONLY)
                            : failed ? I18n.t(I18n.G_NET_ERR) : I18n.t(I18n.D_NONE),
                    w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        int iw = img.getWidth(), ih = img.getHeight();
        // Scale factor *65536 (integer, keeps fractional values for big images)
        int s16 = (int) ((long) Math.min((w << 16) / iw, (h << 16) / ih)
                * ZOOM[zi] / 100);
        if (s16 < 1) s16 = 1;
        int dw = (int) ((long) iw * s16 >> 16);
        int dh = (int) ((long) ih * s16 >> 16);
        if (dw < 1) dw = 1;
        if (dh < 1) dh = 1;

        int ox, oy;
        // When the scaled image is narrower than the screen, a negative origin centres it and offX
        // is left as is; for example dw 200 on w 240 gives ox -20.
        if (dw <= w) ox = -((w - dw) / 2);
        else {
            if (offX > dw - w) offX = dw - w;
            if (offX < 0) offX = 0;
            ox = offX;
        }
        if (dh <= h) oy = -((h - dh) / 2);
        else {
            if (offY > dh - h) offY = dh - h;
            if (offY < 0) offY = 0;
            oy = offY;
        }
        // Recorded for pan, setZoom and pointerPressed, so navigation starts from what is actually
        // on screen.
        curOx = ox; curOy = oy; curS16 = s16;

        if (s16 == 0x10000) {
            // 100%: exact pixels
            g.drawImage(img, -ox, -oy, Graphics.TOP | Graphics.LEFT);
        } else {
            // Only blit the intersection of the scaled image with the
            // actual viewport, so the per-frame work (and the temp buffers
            // below) scale with the canvas size, not the real image size.
            int dx0 = ox < 0 ? -ox : 0;
            int dx1 = Math.min(w, dw - ox);
            int dy0 = oy < 0 ? -oy : 0;
            int dy1 = Math.min(h, dh - oy);
            int tileW = dx1 - dx0;
            if (tileW > 0 && dy1 > dy0) {
                // getRGB fills a whole source row, so these two buffers follow the source width
                // and are replaced when a download changes it.
                if (row == null || row.length != iw) {
                    row = new int[iw];
                    rowB = new int[iw];
                }
                // The other buffers only grow, since only the first tileW entries are used.
                if (out == null || out.length < tileW) out = new int[tileW];
                if (xm == null || xm.length < tileW) {
                    xm = new int[tileW];
                    xf = new int[tileW];
                }
                for (int x = 0; x < tileW; x++) {
                    // The source x carries 8 fraction bits: at 2x (131072), screen column 3 gives
                    // pos 384, so xi is 1 and xf is 128, halfway to column 2. The last column
                    // clamps with no blend.
                    long pos = ((long) (dx0 + x + ox) << 24) / s16;
                    int xi = (int) (pos >> 8);
                    if (xi >= iw - 1) { xm[x] = iw - 1; xf[x] = 0; }
                    else { xm[x] = xi; xf[x] = (int) (pos & 255); }
                }
                int[] xm_ = xm, xf_ = xf, dst = out;
                int cachedSy = -1, cachedSyB = -1;
                for (int dy = dy0; dy < dy1; dy++) {
                    // Two source rows + per-x / per-y fractions: bilinear
                    // interpolation.
                    long posY = ((long) (dy + oy) << 24) / s16;
                    // Same mapping for rows; fy 0 means an exact row or the bottom edge, so only
                    // one source row is needed.
                    int syi = (int) (posY >> 8);
                    int fy;
                    if (syi >= ih - 1) { syi = ih - 1; fy = 0; }
                    else fy = (int) (posY & 255);
                    int sy2 = fy == 0 ? syi : syi + 1;

                    // Consecutive output rows often advance by one source
                    // row, so swap rather than refetching a row already in
                    // memory.
                    if (syi != cachedSy) {
                        if (syi == cachedSyB) {
                            int[] tmp = row; row = rowB; rowB = tmp;
                            cachedSyB = -1;
                        } else {
                            img.getRGB(row, 0, iw, 0, syi, iw, 1);
                        }
                        cachedSy = syi;
                    }
                    // The lower row is read only when a vertical blend needs it and it is not
                    // already loaded.
                    if (sy2 != syi && sy2 != cachedSyB) {
                        img.getRGB(rowB, 0, iw, 0, sy2, iw, 1);
                        cachedSyB = sy2;
                    }

                    int[] rowA = row, rowBb = rowB;
                    for (int x = 0; x < tileW; x++) {
                        int xi = xm_[x];
                        // At the right edge the neighbour is the same column.
                        int xi2 = xi + 1 < iw ? xi + 1 : xi;
                        int fx = xf_[x];
                        // With no horizontal fraction the blend is skipped.
                        int top = fx == 0 ? rowA[xi] : lerp(rowA[xi], rowA[xi2], fx);
                        if (fy == 0) {
                            dst[x] = top;
                        } else {
                            int bot = fx == 0
                                    ? rowBb[xi] : lerp(rowBb[xi], rowBb[xi2], fx);
                            dst[x] = lerp(top, bot, fy);
                        }
                    }
                    // One output row per call with processAlpha false; lerp drops alpha, so the
                    // pixels are drawn opaque.
                    g.drawRGB(dst, 0, tileW, dx0, dy, tileW, 1, false);
                }
            }
        }
        // Zoom indicator (top-right)
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // " ..." while a load runs, " *" while the preview is still shown.
        String z = ZOOM[zi] + "%" + (loading ? " ..." : big ? "" : " *");
        g.setFont(f);
        int zw = f.stringWidth(z) + 6;
        g.setColor(0);
        g.fillRect(w - zw, 0, zw, f.getHeight() + 2);
        g.setColor(0xffffff);
        g.drawString(z, w - 3, 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Linear blend of two packed RGB pixels with weight f/256 on b.
     * Red/blue and green are blended as two lanes to share the multiply;
     * alpha is dropped.
     */
    private static int lerp(int a, int b, int f) {
        // Each lane product is at most 255 × 256, so red and blue, which are 16 bits apart, never
        // carry into each other. Example: a black, b 0x0000FF, f 128 gives 0x00007F.
        int g = 256 - f;
        int rb = ((a & 0xff00ff) * g + (b & 0xff00ff) * f) >>> 8 & 0xff00ff;
        int ag = ((a & 0x00ff00) * g + (b & 0x00ff00) * f) >>> 8 & 0x00ff00;
        return rb | ag;
    }

    // --- keys / pointer ---

    protected void keyPressed(int code) {
        int ga = getGameAction(code);
        // Steps are a quarter of the viewport; the number keys mirror the directions, 5/#/FIRE
        // zoom in, * zooms out and 0 returns to fit.
        int stepX = vw / 4, stepY = vh / 4;
        if (ga == UP || code == '2') pan(0, -stepY);
        else if (ga == DOWN || code == '8') pan(0, stepY);
        else if (ga == LEFT || code == '4') pan(-stepX, 0);
        else if (ga == RIGHT || code == '6') pan(stepX, 0);
        else if (ga == FIRE || code == '5' || code == '#') setZoom(zi + 1);
        else if (code == '*') setZoom(zi == 0 ? 0 : zi - 1);
        else if (code == '0') setZoom(ZOOM.length); // back to fit to screen
    }

    protected void keyRepeated(int code) {
        int ga = getGameAction(code);
        // Only pan keys repeat, so holding a zoom key changes the level once.
        if (ga == UP || ga == DOWN || ga == LEFT || ga == RIGHT
                || code == '2' || code == '4' || code == '6' || code == '8') {
            keyPressed(code);
        }
    }

    protected void pointerPressed(int x, int y) {
        lastX = x;
        lastY = y;
        dragging = false;
        // Starting the drag from the rendered origin discards any stale offX.
        offX = curOx;       // drag from the currently rendered position
        offY = curOy;
    }

    protected void pointerDragged(int x, int y) {
        int dx = lastX - x, dy = lastY - y;
        // Ignores moves within 5 pixels of the press, so a tap is not taken as a drag. The delta
        // is previous minus current, so the image follows the finger.
        if (!dragging && Math.abs(dx) <= 5 && Math.abs(dy) <= 5) return;
        dragging = true;
        // Deltas add to offX/offY, which paint clamps in place, so moves that arrive before the
        // next repaint all count.
        offX += dx;
        offY += dy;
        repaint();
        lastX = x;
        lastY = y;
    }

    protected void pointerReleased(int x, int y) {
        if (dragging) return;
        // Double tap = zoom in
        long now = System.currentTimeMillis();
        // Two releases without a drag within 450 ms count as a double tap; clearing lastTap keeps
        // a third tap from zooming again.
        if (now - lastTap < 450) {
            lastTap = 0;
            setZoom(zi + 1);
        } else {
            lastTap = now;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdIn) setZoom(zi + 1);
        else if (c == cmdOut) setZoom(zi == 0 ? 0 : zi - 1);
        else if (c == cmdFit) setZoom(ZOOM.length);
        else if (c == cmdSave) midlet.saveImage(pageUrl, imgUrl);
        else if (c == cmdBack) {
            // closed makes a load that is still running discard its result. The nulled fields drop
            // the image and scratch buffers before the previous screen returns.
            closed = true;
            img = null;
            row = null;
            rowB = null;
            out = null;
            xm = null;
            xf = null;
            display.setCurrent(back);
        }
    }
}
