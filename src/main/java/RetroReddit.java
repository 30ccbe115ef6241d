/*
 * Drives a MIDlet reader for retroreddit pages: it builds the menu and settings screens, keeps a
 * list of visited pages, and hands each page to one of two display views. Settings are read from a
 * record store before any screen exists and written back whenever they are confirmed. Every
 * navigation passes through openPage, which records the previous entry, and then through
 * showEntry, which frees the unused view and loads the page into the chosen one. Links tapped
 * inside a page come back through processGlobalClickUrl, which sends them to the image viewer, an
 * external-URL box or openByType.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the single listener for every form, list and text box it builds, so commandAction tells
 * screens apart by comparing the Displayable and Command references.
 */
public class RetroReddit extends MIDlet implements CommandListener {

    /**
     * Stays null until the first startApp, and startApp uses that null to decide whether to
     * initialise.
     */
    private Display display;
    public RedditCanvas canvas;
    public OffCanvasView offView;

    private Form searchForm, searchUserForm, settingsForm, aboutForm, openUrlForm;
    private List menuList, subredditsList;
    private TextField searchField, searchUserField, urlField;
    private TextBox copyUrlBox;
    private ChoiceGroup canvasChoice, themeChoice, fontChoice, imgScaleChoice, imgToggleChoice, commentsChoice, langChoice, thumbsChoice;
    private TextBox extUrlBox;
    private Command cmdBrowser;
    private String extUrl = "";

    private Command cmdBack, cmdExit;

    /**
     * Preferences are static, so they outlive any form and are read when the forms and views are
     * set up; defaults apply when no stored record exists.
     */
    public static int themeColor = 0;
    /**
     * Holds an MIDP Font size constant, SIZE_SMALL by default; the settings form maps SIZE_SMALL,
     * SIZE_MEDIUM and SIZE_LARGE to indices 0, 1 and 2.
     */
    public static int fontSize = Font.SIZE_SMALL;
    /**
     * Percent scale; only 50, 100, 150 and 200 are written by the settings form.
     */
    public static int imageScale = 100; // 50,100,150,200
    public static boolean useCanvas = true;
    public static boolean showImages = true;
    public static boolean showThumbs = true;
    public static boolean showComments = false;
    public static int language = I18n.EN;
    public static String downloadDir = "";

    private static final String RMS_NAME = "RetroRedditPrefs";

    private static final int HISTORY_MAX = 20;
    /**
     * Holds NavEntry objects, oldest first, and never includes cur itself.
     */
    private Vector history = new Vector();
    private NavEntry cur = null;

    /**
     * A resume after pauseApp also calls startApp, so the null check keeps forms, views and
     * history from being rebuilt. Settings must load before I18n.set, and I18n.set must run before
     * initForms, because the forms take translated labels and preselect their choices from the
     * loaded values.
     */
    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            loadSettings();
            I18n.set(language);
            initForms();
            canvas = new RedditCanvas(this);
            offView = new OffCanvasView(this);
            openPage("http://www.retroreddit.com/r/popular", "POPULAR", RedditCanvas.STATE_FEED, 0);
        }
    }

    /**
     * Builds every screen from scratch. It runs again after a language change, so each call
     * replaces all form fields and Command objects, and commandAction compares against the newest
     * cmdBack and cmdExit.
     */
    private void initForms() {
        cmdBack = new Command(I18n.t(I18n.C_BACK), Command.BACK, 1);
        cmdExit = new Command(I18n.t(I18n.M_EXIT), Command.EXIT, 1);

        // List positions 0 to 8 are fixed; commandAction dispatches by selected index, so adding
        // or moving an entry here needs a matching change there.
        menuList = new List(I18n.t(I18n.MENU_TITLE), List.IMPLICIT);
        menuList.append(I18n.t(I18n.M_HOME), null);
        menuList.append(I18n.t(I18n.M_SUBREDDITS), null);
        menuList.append(I18n.t(I18n.M_SEARCH_SUB), null);
        menuList.append(I18n.t(I18n.M_SEARCH_USER), null);
        menuList.append(I18n.t(I18n.M_OPEN_LINK), null);
        menuList.append(I18n.t(I18n.M_SETTINGS), null);
        menuList.append(I18n.t(I18n.M_CLEAR), null);
        menuList.append(I18n.t(I18n.M_ABOUT), null);
        menuList.append(I18n.t(I18n.M_EXIT), null);
        menuList.addCommand(cmdBack);
        menuList.addCommand(cmdExit);
        menuList.setCommandListener(this);

        subredditsList = new List(I18n.t(I18n.M_SUBREDDITS), List.IMPLICIT);
        // Entries are shown as "r/" plus the name, and commandAction strips those two characters
        // back off with substring(2).
        String[] subs = {"popular", "all", "askreddit", "movies", "gaming", "worldnews", "news", "todayilearned", "programming", "vintagecomputing", "retrobattlestations", "retrocomputing", "nokia"};
        for (int i = 0; i < subs.length; i++) {
            subredditsList.append("r/" + subs[i], null);
        }
        subredditsList.addCommand(cmdBack);
        subredditsList.setCommandListener(this);

        searchForm = new Form(I18n.t(I18n.M_SEARCH_SUB));
        searchField = new TextField(I18n.t(I18n.L_SEARCH_WORD), "", 30, TextField.ANY);
        searchForm.append(searchField);
        searchForm.addCommand(new Command(I18n.t(I18n.C_SEARCH), Command.OK, 1));
        searchForm.addCommand(cmdBack);
        searchForm.setCommandListener(this);

        searchUserForm = new Form(I18n.t(I18n.M_SEARCH_USER));
        searchUserField = new TextField(I18n.t(I18n.L_USERNAME), "", 30, TextField.ANY);
        searchUserForm.append(searchUserField);
        searchUserForm.addCommand(new Command(I18n.t(I18n.C_SEARCH), Command.OK, 1));
        searchUserForm.addCommand(cmdBack);
        searchUserForm.setCommandListener(this);

        openUrlForm = new Form(I18n.t(I18n.M_OPEN_LINK));
        urlField = new TextField(I18n.t(I18n.L_PASTE_URL), "", 200, TextField.URL);
        openUrlForm.append(urlField);
        openUrlForm.addCommand(new Command(I18n.t(I18n.C_OPEN), Command.OK, 1));
        openUrlForm.addCommand(cmdBack);
        openUrlForm.setCommandListener(this);

        copyUrlBox = new TextBox(I18n.t(I18n.C_COPY_URL), "", 250, TextField.ANY);
        copyUrlBox.addCommand(cmdBack);
        copyUrlBox.setCommandListener(this);

        settingsForm = new Form(I18n.t(I18n.M_SETTINGS));

        langChoice = new ChoiceGroup(I18n.t(I18n.S_LANGUAGE), Choice.POPUP);
        // I18n.COUNT languages are offered here and in loadSettings' range check, so I18n.NAMES
        // must hold that many names.
        for (int i = 0; i < I18n.COUNT; i++) {
            langChoice.append(I18n.NAMES[i], null);
        }
        langChoice.setSelectedIndex(language, true);

        canvasChoice = new ChoiceGroup(I18n.t(I18n.S_CANVAS_MODE), Choice.EXCLUSIVE);
        canvasChoice.append(I18n.t(I18n.S_ACTIVE_CANVAS), null);
        canvasChoice.append(I18n.t(I18n.S_OFF_CANVAS), null);
        canvasChoice.setSelectedIndex(useCanvas ? 0 : 1, true);

        fontChoice = new ChoiceGroup(I18n.t(I18n.S_FONT_SIZE), Choice.EXCLUSIVE);
        fontChoice.append(I18n.t(I18n.S_SMALL), null);
        fontChoice.append(I18n.t(I18n.S_MEDIUM), null);
        fontChoice.append(I18n.t(I18n.S_LARGE), null);
        fontChoice.setSelectedIndex(fontSize == Font.SIZE_SMALL ? 0 : (fontSize == Font.SIZE_MEDIUM ? 1 : 2), true);

        themeChoice = new ChoiceGroup(I18n.t(I18n.S_THEME), Choice.EXCLUSIVE);
        themeChoice.append(I18n.t(I18n.S_WHITE), null);
        themeChoice.append(I18n.t(I18n.S_BLACK), null);
        themeChoice.append(I18n.t(I18n.S_BLUE), null);
        themeChoice.setSelectedIndex(themeColor, true);

        imgScaleChoice = new ChoiceGroup(I18n.t(I18n.S_IMG_OPT), Choice.EXCLUSIVE);
        imgScaleChoice.append(I18n.t(I18n.S_IMG_50), null);
        imgScaleChoice.append(I18n.t(I18n.S_IMG_100), null);
        imgScaleChoice.append(I18n.t(I18n.S_IMG_150), null);
        imgScaleChoice.append(I18n.t(I18n.S_IMG_200), null);
        // Rounds any stored scale up to the next option, so a value of 120 selects index 2 and is
        // saved as 150 once the form is confirmed.
        imgScaleChoice.setSelectedIndex(imageScale <= 50 ? 0 : (imageScale <= 100 ? 1 : (imageScale <= 150 ? 2 : 3)), true);

        imgToggleChoice = new ChoiceGroup(I18n.t(I18n.S_LOAD_IMAGES), Choice.EXCLUSIVE);
        imgToggleChoice.append(I18n.t(I18n.S_YES), null);
        imgToggleChoice.append(I18n.t(I18n.S_NO), null);
        imgToggleChoice.setSelectedIndex(showImages ? 0 : 1, true);

        thumbsChoice = new ChoiceGroup(I18n.t(I18n.S_THUMBS), Choice.EXCLUSIVE);
        thumbsChoice.append(I18n.t(I18n.S_YES), null);
        thumbsChoice.append(I18n.t(I18n.S_NO), null);
        thumbsChoice.setSelectedIndex(showThumbs ? 0 : 1, true);

        commentsChoice = new ChoiceGroup(I18n.t(I18n.S_SHOW_COMMENTS), Choice.EXCLUSIVE);
        commentsChoice.append(I18n.t(I18n.S_YES), null);
        commentsChoice.append(I18n.t(I18n.S_NO), null);
        commentsChoice.setSelectedIndex(showComments ? 0 : 1, true);

        settingsForm.append(langChoice);
        settingsForm.append(canvasChoice);
        settingsForm.append(fontChoice);
        settingsForm.append(themeChoice);
        settingsForm.append(imgScaleChoice);
        settingsForm.append(imgToggleChoice);
        settingsForm.append(thumbsChoice);
        settingsForm.append(commentsChoice);
        settingsForm.addCommand(new Command(I18n.t(I18n.C_SAVE), Command.OK, 1));
        settingsForm.addCommand(cmdBack);
        settingsForm.setCommandListener(this);

        // Uses type OK like the other confirm commands, but commandAction checks for it by
        // reference on extUrlBox before the type-based form checks run.
        cmdBrowser = new Command(I18n.t(I18n.C_OPEN_BROWSER), Command.OK, 1);
        extUrlBox = new TextBox(I18n.t(I18n.C_COPY_URL), "", 250, TextField.ANY);
        extUrlBox.addCommand(cmdBrowser);
        extUrlBox.addCommand(cmdBack);
        extUrlBox.setCommandListener(this);

        aboutForm = new Form(I18n.t(I18n.M_ABOUT));
        aboutForm.append(new StringItem("RetroReddit 3.1.0", I18n.t(I18n.G_ABOUT)));
        aboutForm.addCommand(cmdBack);
        aboutForm.setCommandListener(this);
    }

    /**
     * Reads the single preference record field by field in a fixed order. Older records hold only
     * the first five fields, so the inner try stops at the first missing field and keeps the
     * defaults for the rest. Every failure is swallowed, which leaves the static defaults in
     * place.
     */
    private void loadSettings() {
        // Becomes true once downloadDir has been read. A record that lacks only showThumbs still
        // counts, so its stored language is kept.
        boolean v2 = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
            if (rs.getNumRecords() > 0) {
                // Assumes the preferences live at record ID 1, which is where saveSettings writes
                // them.
                byte[] data = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                useCanvas = dis.readBoolean();
                fontSize = dis.readInt();
                themeColor = dis.readInt();
                imageScale = dis.readInt();
                showImages = dis.readBoolean();
                // Older records end here; the remaining fields are optional
                try {
                    showComments = dis.readBoolean();
                    language = dis.readInt();
                    downloadDir = dis.readUTF();
                    v2 = true;
                    showThumbs = dis.readBoolean();
                } catch (Exception e) {}
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        // When there is no stored language, the language is taken from the device locale property
        // instead.
        if (!v2) {
            language = I18n.fromLocale(System.getProperty("microedition.locale"));
        }
        // Clamps both stored and locale-derived values into the 0 to 6 range that langChoice
        // offers.
        if (language < 0 || language >= I18n.COUNT) {
            language = I18n.EN;
        }
        if (downloadDir == null) {
            downloadDir = "";
        }
    }

    /**
     * Writes the fields in exactly the order loadSettings reads them, with the newest field last;
     * a new field must be appended after showThumbs to keep older records readable. Errors are
     * swallowed, so a failed save leaves the previous record unchanged; the store is closed
     * either way.
     */
    private void saveSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(RMS_NAME, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(useCanvas);
            dos.writeInt(fontSize);
            dos.writeInt(themeColor);
            dos.writeInt(imageScale);
            dos.writeBoolean(showImages);
            dos.writeBoolean(showComments);
            dos.writeInt(language);
            dos.writeUTF(downloadDir == null ? "" : downloadDir);
            dos.writeBoolean(showThumbs);
            byte[] data = baos.toByteArray();
            // The first save adds the record, which an empty store numbers 1; after that the
            // record is overwritten in place.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            dos.close();
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    public void persist() {
        saveSettings();
    }

    public void showMenu() {
        display.setCurrent(menuList);
    }

    public void showCopyUrlBox(String url) {
        copyUrlBox.setString(url);
        display.setCurrent(copyUrlBox);
    }

    /**
     * Chooses the screen to return to from the useCanvas preference, not from whichever view was
     * last shown.
     */
    private Displayable view() {
        if (useCanvas) return canvas;
        return offView;
    }

    /**
     * Pushes the current entry onto history only if the target differs in URL, state or page, so
     * reloading the same page does not create a back step. State values used here are 0 for
     * listings, 1 for posts and 2 for users.
     */
    public void openPage(String url, String title, int state, int page) {
        if (cur != null && (!cur.url.equals(url) || cur.state != state || cur.page != page)) {
            history.addElement(cur);
            // Caps history at HISTORY_MAX by dropping the oldest entry, so the 21st push discards
            // the first page visited.
            if (history.size() > HISTORY_MAX) history.removeElementAt(0);
        }
        cur = new NavEntry(url, title, state, page);
        showEntry(cur);
    }

    /**
     * Releases the unused view before loading into the active one, so only one view holds page
     * content after a switch between modes.
     */
    private void showEntry(NavEntry entry) {
        if (useCanvas) {
            offView.release();
            canvas.loadPage(entry.url, entry.title, entry.state, entry.page);
        } else {
            canvas.release();
            offView.loadPage(entry.url, entry.title, entry.state, entry.page);
        }
        display.setCurrent(view());
    }

    /**
     * Pops the newest history entry into cur without pushing the page being left, so going back is
     * one-way and has no forward list; with empty history it does nothing.
     */
    public void goBack() {
        int sz = history.size();
        if (sz == 0) return;
        NavEntry e = (NavEntry) history.elementAt(sz - 1);
        history.removeElementAt(sz - 1);
        cur = e;
        showEntry(cur);
    }

    /**
     * Order matters: empty, local-page and dead links are ignored first, image URLs open in the
     * viewer before any external check, and only the remaining links are converted and routed by
     * path.
     */
    public void processGlobalClickUrl(String link) {
        if (link == null || link.length() == 0 || link.startsWith("LOCAL_PAGE:")) return;
        if (Util.isDeadHref(link)) return;
        if (Util.isImageUrl(link)) {
            openImageUrl(link);
            return;
        }
        // The link is also stored in extUrl, so the browser request uses the original link even if
        // the text in the box is edited.
        if (Util.isExternal(link)) {
            extUrl = link;
            extUrlBox.setString(link);
            display.setCurrent(extUrlBox);
            return;
        }
        openByType(Util.toRetroUrl(link), "LINK");
    }

    /**
     * Post paths such as /r/nokia/comments/abc also contain /r/, so the comments and /s/ tests
     * must come before the subreddit test or posts would open as listings. Titles are built from
     * the upper-cased user or subreddit name.
     */
    private void openByType(String url, String targetTitle) {
        url = Util.cleanUrl(url);
        String path = Util.pathOf(url);
        if (path.indexOf("/comments/") != -1 || path.indexOf("/s/") != -1) {
            openPage(url, "POST", RedditCanvas.STATE_THREAD, 0);
        } else if (path.indexOf("/user/") != -1 || path.startsWith("/u/")) {
            // A trailing slash is added so that a name at the end of the path, as in /u/bob, still
            // has a delimiter to end at.
            String user = Util.extractAttribute(path + "/", path.startsWith("/u/") ? "/u/" : "/user/", "/");
            openPage(url, "USER/" + user.toUpperCase(), RedditCanvas.STATE_USER, 0);
        } else if (path.indexOf("/r/") != -1) {
            String sub = Util.extractAttribute(path + "/", "/r/", "/");
            openPage(url, "R/" + sub.toUpperCase(), RedditCanvas.STATE_FEED, 0);
        } else {
            openPage(url, targetTitle, RedditCanvas.STATE_FEED, 0);
        }
    }

    private void openPastedUrl(String u) {
        String url = Util.toRetroUrl(u);
        // An input that converts to an empty string is ignored, and the URL form stays on screen.
        if (url.length() == 0) return;
        openByType(url, "LINK");
    }

    /**
     * Without a block or image URL, it shows a 1.5-second notice and then returns to the current
     * screen, or to the active view if none is set.
     */
    public void openImageViewer(String pageUrl, Block block) {
        if (block == null || block.imgUrl == null) {
            Alert a = new Alert(I18n.t(I18n.C_VIEW_IMAGE), I18n.t(I18n.D_NONE), null, AlertType.INFO);
            a.setTimeout(1500);
            Displayable prev = display.getCurrent() != null ? display.getCurrent() : view();
            display.setCurrent(a, prev);
            return;
        }
        Displayable prev = display.getCurrent();
        if (prev == null) prev = view();
        display.setCurrent(new ImageViewer(this, display, prev, pageUrl, block.imgUrl, block.img));
    }

    public void openImageUrl(String imgUrl) {
        Displayable prev = display.getCurrent();
        if (prev == null) prev = view();
        display.setCurrent(new ImageViewer(this, display, prev, cur != null ? cur.url : "", Util.absoluteUrl(imgUrl), null));
    }

    /**
     * Does nothing when imgUrl is empty. Any Throwable raised while creating or starting the saver is
     * shown as an error alert that stays until dismissed, after which the active view returns.
     */
    public void saveImage(String pageUrl, String imgUrl) {
        if (imgUrl == null || imgUrl.length() == 0) return;
        try {
            Displayable prev = display.getCurrent();
            new ImageSaver(this, display, prev != null ? prev : view(), pageUrl, imgUrl).begin();
        } catch (Throwable t) {
            Alert a = new Alert(I18n.t(I18n.C_SAVE_IMAGES), I18n.t(I18n.D_NO_FS), null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, view());
        }
    }

    /**
     * The Back command returns to the menu from the menu's own sub-screens and to the active page
     * view from everything else, including the menu, the copy box and the external-URL box.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdExit) {
            notifyDestroyed();
        } else if (c == cmdBack) {
            if (d == subredditsList || d == searchForm || d == searchUserForm || d == openUrlForm || d == settingsForm || d == aboutForm) {
                display.setCurrent(menuList);
            } else {
                display.setCurrent(view());
            }
        } else if (d == menuList && c == List.SELECT_COMMAND) {
            int index = menuList.getSelectedIndex();
            if (index == 0) {
                openPage("http://www.retroreddit.com/r/popular", "POPULAR", RedditCanvas.STATE_FEED, 0);
            } else if (index == 1) display.setCurrent(subredditsList);
            else if (index == 2) display.setCurrent(searchForm);
            else if (index == 3) display.setCurrent(searchUserForm);
            else if (index == 4) display.setCurrent(openUrlForm);
            else if (index == 5) display.setCurrent(settingsForm);
            else if (index == 6) {
                // Empties the page cache and asks for garbage collection, then confirms with a
                // short alert that returns to the menu.
                PageCache.clear();
                System.gc();
                Alert a = new Alert(I18n.t(I18n.G_CACHE_TITLE), I18n.t(I18n.G_CACHE_CLEARED), null, AlertType.INFO);
                a.setTimeout(1500);
                display.setCurrent(a, menuList);
            } else if (index == 7) display.setCurrent(aboutForm);
            else if (index == 8) notifyDestroyed();
        } else if (d == extUrlBox && c == cmdBrowser) {
            // Errors from platformRequest are swallowed, so an unsupported request leaves the URL
            // box on screen.
            try {
                platformRequest(extUrl);
            } catch (Throwable t) {}
        } else if (d == subredditsList && c == List.SELECT_COMMAND) {
            String sel = subredditsList.getString(subredditsList.getSelectedIndex());
            String name = sel.substring(2);
            openPage("http://www.retroreddit.com/r/" + name, "R/" + name.toUpperCase(), RedditCanvas.STATE_FEED, 0);
        } else if (d == searchForm && c.getCommandType() == Command.OK) {
            // The query is used as a subreddit name, lower-cased for the URL and upper-cased for
            // the title; a blank query is ignored.
            String q = searchField.getString().trim().toLowerCase();
            if (q.length() > 0) openPage("http://www.retroreddit.com/r/" + q, "R/" + q.toUpperCase(), RedditCanvas.STATE_FEED, 0);
        } else if (d == searchUserForm && c.getCommandType() == Command.OK) {
            String u = searchUserField.getString().trim();
            if (u.length() > 0) openPage("http://www.retroreddit.com/user/" + u, "USER/" + u.toUpperCase(), RedditCanvas.STATE_USER, 0);
        } else if (d == openUrlForm && c.getCommandType() == Command.OK) {
            openPastedUrl(urlField.getString());
        } else if (d == settingsForm && c.getCommandType() == Command.OK) {
            // Keeps the old values so it can later tell whether a full reload is needed or only a
            // configuration refresh.
            boolean oldImages = showImages;
            boolean oldComments = showComments;
            boolean oldThumbs = showThumbs;
            boolean oldUseCanvas = useCanvas;
            int oldScale = imageScale;
            int oldLanguage = language;
            
            language = langChoice.getSelectedIndex();
            useCanvas = canvasChoice.getSelectedIndex() == 0;
            int fs = fontChoice.getSelectedIndex();
            // Maps indices back to the MIDP constants, matching the reverse mapping in initForms.
            fontSize = fs == 0 ? Font.SIZE_SMALL : (fs == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
            themeColor = themeChoice.getSelectedIndex();
            int is = imgScaleChoice.getSelectedIndex();
            imageScale = is == 0 ? 50 : (is == 1 ? 100 : (is == 2 ? 150 : 200));
            showThumbs = thumbsChoice.getSelectedIndex() == 0;
            showImages = imgToggleChoice.getSelectedIndex() == 0;
            showComments = commentsChoice.getSelectedIndex() == 0;
            saveSettings();
            // A language change rebuilds every form with new labels and relabels both views before
            // the refresh below.
            if (language != oldLanguage) {
                I18n.set(language);
                initForms();
                canvas.applyLanguage();
                offView.applyLanguage();
            }
            
            canvas.refreshConfiguration();
            offView.refreshConfiguration();

            // Font and theme changes are left out on purpose; refreshConfiguration covers them
            // without reloading the page.
            boolean layoutChange = (oldImages != showImages || oldComments != showComments || oldScale != imageScale || oldLanguage != language || oldThumbs != showThumbs || oldUseCanvas != useCanvas);
            if (layoutChange && cur != null) {
                // When comments are switched off while a post is shown, the post is reloaded from
                // page 0.
                if (cur.state == RedditCanvas.STATE_THREAD && !showComments) cur.page = 0;
                showEntry(cur);
            } else {
                display.setCurrent(view());
            }
        }
    }

    /**
     * Pausing and destroying need no cleanup, since settings are already saved each time they are
     * confirmed.
     */
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}
}
