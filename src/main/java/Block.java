/*
 * Holds one laid-out item of the flow: kind picks which of the content fields are in use, and the
 * remaining fields carry tab choices, an image and layout results. A comment count is staged in
 * count and merged into meta by flushCount through addMeta, so the same duplicate check and length
 * cap apply to it.
 */
import javax.microedition.lcdui.Image;

/** One piece of content on the flow, with its layout results. */
final class Block {
    static final int POST = 0;
    static final int TITLE = 1;
    static final int TEXT = 2;
    static final int IMAGE = 3;
    static final int CHEAD = 4;    // comment header
    static final int CBODY = 5;    // comment body
    static final int LINK = 6;
    static final int NAV = 7;
    static final int HEAD = 8;
    static final int META = 9;
    static final int TABS = 10;
    int kind;

    String text;
    String meta;        // footer / info line
    String url;
    String score;
    String count;       // pending comment count, folded into meta by flushCount
    int depth;          // comment nesting depth

    Image img;
    String imgUrl;
    boolean imgFailed;
    Object view;

    String[] tabNames;
    String[] tabUrls;
    int tabSel;
    /**
     * Starts at -1, which is never a valid index into tabNames.
     */
    int tabActive = -1;

    String[] lines;     // wrapped rows
    String[] mlines;
    boolean rtl;
    int y, h, tx, tw;

    Block(int kind, String text, String url) {
        this.kind = kind;
        this.text = text;
        this.url = url;
    }

    /** Folds the pending comment count into the meta line. */
    void flushCount() {
        if (count != null) {
            addMeta(count);
            // Clearing count makes a second flushCount a no-op.
            count = null;
        }
    }

    /** Appends a bullet-separated part to meta, skipping duplicates and
     *  stopping once meta grows past 160 chars. */
    void addMeta(String s) {
        if (s == null || s.length() == 0) return;
        if (meta == null) meta = s;
        else if (meta.indexOf(s) == -1 && meta.length() <= 160) {
            meta = meta + "  \u2022  " + s;
        }
    }
}
