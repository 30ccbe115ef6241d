/**
 * UI string translations. One table per language, looked up by key.
 */
final class I18n {
    /**
     * These ids index NAMES in the same order and are the values accepted by set and returned by
     * fromLocale; COUNT bounds the valid range.
     */
    static final int EN = 0, RU = 1, PL = 2, AR = 3, ID = 4, VI = 5, DE = 6;
    static final int COUNT = 7;
    static final String[] NAMES = { "English", "Русский (Russian)",
            "Polski (Polish)", "العربية (Arabic)", "Bahasa Indonesia (Indonesian)",
            "Tiếng Việt (Vietnamese)", "Deutsch (German)" };

    // --- string keys ---
    // Menu (options)
    static final int MENU_TITLE = 0;
    /**
     * Keys are indices into every language table, from 0 up to 85 without gaps.
     */
    static final int M_SUBREDDITS = 1;
    static final int M_SEARCH_SUB = 2;
    static final int M_SEARCH_USER = 3;
    static final int M_OPEN_LINK = 4;
    static final int M_SETTINGS = 5;
    static final int M_CLEAR = 6;
    static final int M_ABOUT = 7;
    static final int M_EXIT = 8;

    // Commands (soft keys)
    static final int C_BACK = 9;
    static final int C_SEARCH = 10;
    static final int C_OPEN = 11;
    static final int C_SAVE = 12;
    static final int C_MENU = 13;
    static final int C_REFRESH = 14;
    static final int C_COPY_URL = 15;
    static final int C_SAVE_IMAGES = 16;
    static final int C_NEXT = 17;
    static final int C_CANCEL = 18;
    static final int C_SAVE_HERE = 19;
    static final int C_NEW_FOLDER = 20;
    static final int C_CREATE = 21;

    // Text boxes
    static final int L_SEARCH_WORD = 22;
    static final int L_USERNAME = 23;
    static final int L_PASTE_URL = 24;
    static final int L_FOLDER_NAME = 25;

    // Settings list
    static final int S_LANGUAGE = 26;
    static final int S_CANVAS_MODE = 27;
    static final int S_ACTIVE_CANVAS = 28;
    static final int S_OFF_CANVAS = 29;
    static final int S_FONT_SIZE = 30;
    static final int S_SMALL = 31;
    static final int S_MEDIUM = 32;
    static final int S_LARGE = 33;
    static final int S_THEME = 34;
    static final int S_WHITE = 35;
    static final int S_BLACK = 36;
    static final int S_BLUE = 37;
    static final int S_IMG_OPT = 38;
    static final int S_IMG_100 = 39;
    static final int S_IMG_50 = 40;
    static final int S_LOAD_IMAGES = 41;
    static final int S_YES = 42;
    static final int S_NO = 43;
    static final int S_SHOW_COMMENTS = 44;

    // Cache alerts
    static final int G_CACHE_TITLE = 45;
    static final int G_CACHE_CLEARED = 46;

    // Loading / status
    static final int G_LOADING = 47;
    static final int G_READING = 48;
    static final int G_HTTP_ERR = 49;
    static final int G_OOM = 50;
    static final int G_NET_ERR = 51;
    static final int G_NO_DATA = 52;
    static final int G_PREV = 53;
    static final int G_NEXT = 54;
    static final int G_NEXT_META = 55;
    static final int G_ERROR = 56;
    static final int G_NET_FAIL = 57;
    static final int G_LINK_USER = 58;
    static final int G_COMMENTS = 59;
    static final int G_PREV_COMMENTS = 60;
    static final int G_NEXT_COMMENTS = 61;
    static final int G_NEXT_COMMENTS_META = 62;
    static final int G_ABOUT = 63;

    // Save directory picker
    static final int D_SCANNING = 64;
    static final int D_NONE = 65;
    static final int D_SELECT = 66;
    static final int D_CHOOSE_FOLDER = 67;
    static final int D_STORAGE = 68;
    static final int D_UP = 69;
    static final int D_PHOTOS_DIR = 70;
    static final int D_SAVING = 71;
    static final int D_DONE = 72;
    static final int D_NO_FS = 73;
    static final int D_DENIED = 74;
    static final int D_CANCELLED = 75;
    static final int D_MKDIR_ERR = 76;

    /**
     * Numbering continues after the picker keys. A table shorter than a key, or holding an empty
     * entry for it, falls back to English in t.
     */
    static final int S_THUMBS = 77;
    static final int S_IMG_150 = 78;
    static final int S_IMG_200 = 79;
    static final int G_GATE = 80;
    static final int C_OPEN_BROWSER = 81;
    static final int M_HOME = 82;
    static final int G_NO_COMMENTS = 83;
    static final int G_LOADING_ONLY = 84;
    static final int C_VIEW_IMAGE = 85;

    /**
     * The active table and its language id; set skips reloading when asked for the current
     * language.
     */
    private static String[] table;
    private static int cur = -1;

    static void set(int lang) {
        // Any out-of-range id, such as 9, loads English.
        if (lang < 0 || lang >= COUNT) lang = EN;
        if (table != null && lang == cur) return;
        String[] t;
        switch (lang) {
        case RU: t = LangRu.data(); break;
        case PL: t = LangPl.data(); break;
        case AR: t = LangAr.data(); break;
        case ID: t = LangId.data(); break;
        case VI: t = LangVi.data(); break;
        case DE: t = LangDe.data(); break;
        default: t = LangEn.data(); lang = EN; break;
        }
        table = t;
        cur = lang;
    }

    static int current() {
        return cur;
    }

    /**
     * Arabic is the only language reported as right-to-left.
     */
    static boolean isRtl() {
        return cur == AR;
    }

    static String t(int key) {
        // Lazily loads English if t is called before any set.
        if (table == null) set(EN);
        String s = key >= 0 && key < table.length ? table[key] : null;
        // A key outside the table is treated the same as an empty entry.
        if (s == null || s.length() == 0) {
            // missing translation: fall back to English
            if (cur == EN) return "";
            s = englishFallback(key);
        }
        return s;
    }

    /**
     * English is cached separately so fallback lookups never replace the active table; it is
     * loaded on first need.
     */
    private static String[] english;

    private static String englishFallback(int key) {
        if (english == null) english = LangEn.data();
        // Never returns null; an unknown key yields "".
        return key >= 0 && key < english.length ? english[key] : "";
    }

    /** {0}-style substitution for one to three args. */
    static String t(int key, String a0) {
        // The translated string is looked up first, then its placeholder is replaced.
        return Util.replaceString(t(key), "{0}", a0);
    }

    static String t(int key, String a0, String a1) {
        // {0} is replaced before {1}, and the three-argument form adds {2} last.
        return Util.replaceString(Util.replaceString(t(key), "{0}", a0), "{1}", a1);
    }

    static String t(int key, String a0, String a1, String a2) {
        return Util.replaceString(t(key, a0, a1), "{2}", a2);
    }

    /** Picks default language from the system locale prefix. */
    static int fromLocale(String loc) {
        // A null or one-character locale yields English.
        if (loc == null || loc.length() < 2) return EN;
        // Only the first two characters count: "ru_RU" gives RU, while "pt-BR" gives "pt" and
        // falls through to EN.
        String l = loc.substring(0, 2).toLowerCase();
        if (l.equals("ru")) return RU;
        if (l.equals("pl")) return PL;
        if (l.equals("ar")) return AR;
        // Both "id" and the older ISO 639 code "in" select Indonesian.
        if (l.equals("id") || l.equals("in")) return ID;
        if (l.equals("vi")) return VI;
        if (l.equals("de")) return DE;
        return EN;
    }
}
