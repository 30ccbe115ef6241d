/*
 * Lets the user browse device storage through JSR-75 FileConnection, choose or create a target
 * folder, and then download the chosen image URLs into it on a background thread. begin() builds
 * the commands and opens the list browser. The browser's path and browserTargets, together with
 * the Displayable identities, drive commandAction. Choosing the current folder persists it, shows
 * a gauge form and starts run(). run() loops over the chosen indices and tries each candidate URL
 * through saveOne. The UI thread and the worker share only the cancelled flag, the gauge and the
 * status item, and an Alert reports the outcome at the end.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Lets the user pick a folder on the device storage, then downloads the chosen
 * images into it.
 *
 * File I/O goes through JSR-75 (FileConnection). */
final class ImageSaver implements Runnable, CommandListener {

    /**
     * Limit of 4 * 1024 * 1024 = 4,194,304 bytes, checked against the declared HTTP length and
     * again against the running byte count while copying.
     */
    private static final int MAX_SAVE_BYTES = 4 * 1024 * 1024;

    private final RetroReddit midlet;
    private final Display display;
    private final Displayable back;
    private final String pageUrl;

    /**
     * Written by commandAction on the UI thread and polled by the worker thread in save and
     * saveOne, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Set only when a failure happens during a file-system step, so save can tell a storage
     * problem apart from network failures when nothing was saved.
     */
    private boolean fsError = false;

    private final Vector urls = new Vector();
    /**
     * Indices into urls. Each entry j saves urls[chosen[j]] and numbers the file chosen[j] + 1, so
     * the single default entry 0 produces a name ending in _1.
     */
    private int[] chosen;
    private String path = "";   // "" = roots/suggestions view, otherwise a folder URI ending in '/'

    private Form progressForm;
    private Gauge gauge;
    private StringItem statusItem;
    private List browser;
    /**
     * Parallel to the rows of browser: row i opens browserTargets[i], which is a folder URI or the
     * ".." sentinel for the parent row.
     */
    private Vector browserTargets = new Vector();
    private TextBox folderBox;

    private Command cmdCancel;
    private Command cmdHere;
    private Command cmdNewFolder;
    private Command cmdCreate;
    private Command cmdBack;

    ImageSaver(RetroReddit midlet, Display display, Displayable back,
               String pageUrl, String currentImageUrl) {
        this.midlet = midlet;
        this.display = display;
        this.back = back;
        this.pageUrl = pageUrl;
        // urls starts with exactly one URL and chosen selects it, so a save always covers exactly
        // one image.
        urls.addElement(Util.absoluteUrl(currentImageUrl));
        chosen = new int[] { 0 };
    }

    /** Start the flow: folder browser first, then on to the save progress. */
    void begin() {
        // The commands must exist before showBrowser runs because it attaches them. cmdCancel is
        // shared by the browser and the progress form, and commandAction tells them apart by
        // Displayable.
        cmdCancel = new Command(I18n.t(I18n.C_CANCEL), Command.CANCEL, 1);
        cmdHere = new Command(I18n.t(I18n.C_SAVE_HERE), Command.OK, 1);
        cmdNewFolder = new Command(I18n.t(I18n.C_NEW_FOLDER), Command.ITEM, 2);
        cmdCreate = new Command(I18n.t(I18n.C_CREATE), Command.OK, 1);
        cmdBack = new Command(I18n.t(I18n.C_BACK), Command.BACK, 1);

        showBrowser(startPath());
    }

    public void run() {
        save();
    }

    /** The remembered folder when it still exists, otherwise the suggestions view. */
    private String startPath() {
        String saved = RetroReddit.downloadDir;
        if (saved != null && saved.length() > 0) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(saved, Connector.READ);
                // The remembered folder is returned only if it still exists as a directory. Any
                // exception, such as a removed card or a denied permission, falls through to the
                // suggestions view.
                if (fc.exists() && fc.isDirectory()) return saved;
            } catch (Throwable e) {
            } finally {
                try { if (fc != null) fc.close(); } catch (Exception e) {}
            }
        }
        return "";
    }

    /** "file:///SDCard/Photos/" -> "SDCard/Photos/" for display. */
    private static String displayPath(String p) {
        // Only the scheme prefix is stripped, so a string without it is returned unchanged.
        return (p.startsWith("file:///")) ? p.substring(8) : p;
    }

    /**
     * The parent of {@code path} (a folder URI that ends in '/'), staying inside
     * the volume: returns "" once we would climb above "file:///volume/". */
    static String parent(String path) {
        // Last separator before the trailing one.
        int slash = path.lastIndexOf('/', path.length() - 2);
        // With no earlier slash there is nothing to climb to.
        if (slash < 0) return "";
        String up = path.substring(0, slash + 1);   // ".../" incl. slash
        // Never list above the volume root.
        if (up.length() <= "file:///".length()) return "";
        return up;
    }

    /** Show a directory listing for {@code path}; "" shows roots + suggestions. */
    private void showBrowser(String path) {
        Vector targets = new Vector();
        List list = new List(path.length() == 0 ? I18n.t(I18n.D_STORAGE) : displayPath(path), List.IMPLICIT);
        try {
            if (path.length() == 0) {
                String photos = System.getProperty("fileconn.dir.photos");
                if (photos != null && photos.length() > 0) {
                    // Keeps the invariant that folder targets end in '/', which the later path +
                    // name concatenation relies on.
                    if (!photos.endsWith("/")) photos += "/";
                    list.append("* " + I18n.t(I18n.D_PHOTOS_DIR), null);
                    targets.addElement(photos);
                }
                Enumeration roots = FileSystemRegistry.listRoots();  // "SDCard/", "Images/", ...
                while (roots.hasMoreElements()) {
                    String root = (String) roots.nextElement();
                    list.append(root, null);
                    targets.addElement("file:///" + root);
                }
                // Having neither a photos suggestion nor any root leaves nothing to browse, so the
                // flow leaves for back without touching this.path.
                if (targets.size() == 0) {
                    alert(I18n.t(I18n.D_NO_FS), AlertType.ERROR, back);
                    return;
                }
            } else {
                list.append(I18n.t(I18n.D_UP), null);
                // The parent row is always at index 0 of a folder listing.
                targets.addElement("..");

                FileConnection fc = null;
                try {
                    fc = (FileConnection) Connector.open(path, Connector.READ);
                    Enumeration e = fc.list("*", false);
                    int n = 0;
                    // Only entries ending in '/' (subfolders) are listed, and at most 120 of them.
                    // Plain files are skipped and do not count toward the cap.
                    while (e.hasMoreElements() && n < 120) {
                        String name = (String) e.nextElement();
                        if (name.endsWith("/")) {
                            list.append(name, null);
                            targets.addElement(path + name);
                            n++;
                        }
                    }
                } finally {
                    try { if (fc != null) fc.close(); } catch (Exception e) {}
                }
            }
        } catch (Throwable e) {
            // A browsed folder we cannot read: degrade to the roots view.
            // At the roots view there is nothing to fall back to.
            if (path.length() > 0) {
                // This recurses at most once, because the "" branch never calls showBrowser again.
                showBrowser("");
                return;
            }
            alert(I18n.t(I18n.D_NO_FS), AlertType.ERROR, back);
            return;
        }

        // State is committed only after a successful listing, so commandAction's browser and
        // targets always match the list on screen.
        this.path = path;
        this.browser = list;
        this.browserTargets = targets;
        list.addCommand(cmdCancel);
        // Saving and creating folders need a real folder URI, so the roots view offers only Cancel
        // and selection.
        if (path.length() > 0) {
            list.addCommand(cmdHere);
            list.addCommand(cmdNewFolder);
        }
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private void showNewFolder() {
        // The typed name is limited to 40 characters before filtering.
        folderBox = new TextBox(I18n.t(I18n.L_FOLDER_NAME), "", 40, TextField.ANY);
        folderBox.addCommand(cmdCreate);
        folderBox.addCommand(cmdBack);
        folderBox.setCommandListener(this);
        display.setCurrent(folderBox);
    }

    private void createFolder() {
        // Drop characters that are not allowed in a folder name, then create
        // the directory inside the current folder.
        String name = folderBox.getString();
        StringBuffer safe = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '/' && c != '\\' && c != ':' && c != '*' && c != '?'
                    && c != '"' && c != '<' && c != '>' && c != '|') {
                safe.append(c);
            }
        }
        // Example: " a/b?c " becomes "abc". A name that filters down to nothing returns to the
        // current listing without any message.
        name = safe.toString().trim();
        if (name.length() == 0) {
            display.setCurrent(browser);
            return;
        }

        String dirPath = path + name + "/";
        FileConnection fc = null;
        boolean created = false;
        try {
            fc = (FileConnection) Connector.open(dirPath, Connector.READ_WRITE);
            if (!fc.exists()) fc.mkdir();
            // Also true if the folder already existed, in which case it is simply opened.
            created = fc.exists();
        } catch (Throwable e) {
        } finally {
            try { if (fc != null) fc.close(); } catch (Exception e) {}
        }

        if (created) {
            // The new folder is opened at once, so Here saves straight into it.
            showBrowser(dirPath);
        } else {
            alert(I18n.t(I18n.D_MKDIR_ERR), AlertType.ERROR, browser);
        }
    }

    // -- CommandListener ---------------------------------------------------

    public void commandAction(Command c, Displayable d) {
        // Dispatch is by which screen raised the command, because cmdCancel is reused across
        // screens.
        if (d == progressForm) {
            // Only Cancel exists here; it stops the worker thread.
            if (c == cmdCancel) cancelled = true;

        } else if (d == browser) {
            if (c == cmdCancel) {
                display.setCurrent(back);
            } else if (c == cmdHere) {
                startSave();
            } else if (c == cmdNewFolder) {
                showNewFolder();
            } else if (c == List.SELECT_COMMAND) {
                int i = browser.getSelectedIndex();
                // Guards against no selection or a list that is out of step with the targets.
                if (i < 0 || i >= browserTargets.size()) return;
                String target = (String) browserTargets.elementAt(i);
                if (target.equals("..")) {
                    // A null-free parent of "" is not possible here, because ".." rows exist only
                    // in folder listings.
                    showBrowser(parent(path));
                } else {
                    showBrowser(target);
                }
            }

        } else if (d == folderBox) {
            if (c == cmdCreate) createFolder();
            else display.setCurrent(browser);   // Back
        }
    }

    // -- Download phase ------------------------------------------------------

    private void startSave() {
        // Remember the chosen folder for next time.
        RetroReddit.downloadDir = path;
        // The folder is persisted before downloading starts, so it is remembered even if the save
        // fails or is cancelled.
        midlet.persist();

        // Reset for this run, so that a cancel or storage error from an earlier attempt from the
        // same browser does not carry over.
        cancelled = false;
        fsError = false;

        progressForm = new Form(I18n.t(I18n.C_SAVE_IMAGES));
        // The gauge's maximum is the number of chosen images, and save advances it by one per
        // image whether or not that image succeeded.
        gauge = new Gauge(null, false, chosen.length, 0);
        statusItem = new StringItem(null, I18n.t(I18n.D_SAVING, "1", String.valueOf(chosen.length)));
        progressForm.append(gauge);
        progressForm.append(statusItem);
        progressForm.addCommand(cmdCancel);
        progressForm.setCommandListener(this);
        display.setCurrent(progressForm);

        // Downloads block on network and storage, so they run off the UI thread. commandAction
        // stays responsive for Cancel.
        new Thread(this).start();
    }

    private void save() {
        int total = chosen.length;
        int saved = 0;
        // Computed once, so every image in this run shares the same base name and differs only by
        // index.
        String base = baseName();

        for (int j = 0; j < total && !cancelled; j++) {
            statusItem.setText(I18n.t(I18n.D_SAVING, String.valueOf(j + 1), String.valueOf(total)));
            String[] candidates = Util.saveCandidates((String) urls.elementAt(chosen[j]));
            if (saveOne(candidates, path, base, chosen[j] + 1)) saved++;
            gauge.setValue(j + 1);
        }

        System.gc();

        // The storage error alert is shown only when nothing was saved, a file-system failure
        // occurred and the user did not cancel. It returns to the browser so another folder can be
        // picked.
        if (saved == 0 && fsError && !cancelled) {
            alert(I18n.t(I18n.D_DENIED), AlertType.ERROR, browser);
            return;
        }

        String msg = I18n.t(I18n.D_DONE, String.valueOf(saved), String.valueOf(total),
                            displayPath(path));
        if (cancelled) msg = I18n.t(I18n.D_CANCELLED) + "\n" + msg;
        // INFO if at least one file was saved, WARNING otherwise. Either way the flow ends at
        // back.
        alert(msg, saved > 0 ? AlertType.INFO : AlertType.WARNING, back);
    }

    /**
     * Tries each candidate URL in order and saves the first one that downloads.
     * A response that opens successfully but has a text content type is skipped,
     * so the next candidate can still be tried.
     */
    private boolean saveOne(String[] candidates, String folder, String base, int index) {
        for (int c = 0; c < candidates.length && !cancelled; c++) {
            HttpConnection hc = null;
            InputStream in = null;
            FileConnection fc = null;
            OutputStream fo = null;
            boolean remove = true;           // don't keep a partial/failed file
            // True while the current step touches storage. The read loop clears it around in.read
            // so a network failure is not blamed on the file system.
            boolean fsAttempted = false;
            try {
                hc = Util.openHttp(candidates[c]);
                // An unopenable candidate moves on to the next one. The finally block still runs.
                if (hc == null) continue;
                String type = hc.getType();
                // A text response is not an image.
                if (type != null && type.toLowerCase().startsWith("text/")) continue;
                // An unknown length (negative) passes this check, and the byte count in the copy
                // loop enforces the cap instead.
                if (hc.getLength() > MAX_SAVE_BYTES) continue;
                String ext = Util.imageExt(type, candidates[c]);
                in = hc.openInputStream();
                fsAttempted = true;

                // The name is base_index followed by ext, made unique in the folder. uniqueName's
                // IOException counts as a storage error because fsAttempted is already true.
                String fname = uniqueName(folder, base + "_" + index, ext);
                fc = (FileConnection) Connector.open(folder + fname, Connector.READ_WRITE);
                if (!fc.exists()) fc.create();
                fo = fc.openOutputStream();
                byte[] buf = new byte[2048];
                int total = 0;
                int len;
                boolean tooBig = false;
                while (true) {
                    fsAttempted = false;
                    len = in.read(buf);
                    // Cancellation is checked after every read. The partial file is then deleted
                    // in finally because remove is still true.
                    if (len == -1 || cancelled) break;
                    total += len;
                    if (total > MAX_SAVE_BYTES) { tooBig = true; break; }
                    fsAttempted = true;
                    fo.write(buf, 0, len);
                }
                fsAttempted = true;
                fo.close();
                fo = null;
                fsAttempted = false;

                // A cancelled, oversized or empty download goes on to the next candidate. The file
                // created for it is deleted in finally.
                if (cancelled || tooBig || total <= 0) continue;
                remove = false;              // keep the completed file
                return true;

            } catch (Throwable e) {
                if (fsAttempted) fsError = true;   // file-system problem, not the network
                // Try the fallback source.
            } finally {
                // The streams are closed before the delete, and the FileConnection is closed last,
                // whatever path the loop took.
                try { if (fo != null) fo.close(); } catch (Exception e) {}
                try { if (in != null) in.close(); } catch (Exception e) {}
                try { if (hc != null) hc.close(); } catch (Exception e) {}
                if (fc != null) {
                    try {
                        if (remove && fc.exists()) fc.delete();
                    } catch (Exception e) {}
                    try { fc.close(); } catch (Exception e) {}
                }
            }
        }
        return false;
    }

    /** A filename in {@code folder} that does not exist yet. */
    private String uniqueName(String folder, String base, String ext) throws IOException {
        // Tries base+ext, then base_1+ext up to base_59+ext, opening each read-only to test for
        // existence.
        for (int i = 0; i < 60; i++) {
            String name = (i == 0) ? (base + ext) : (base + "_" + i + ext);
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(folder + name, Connector.READ);
                if (!fc.exists()) return name;
            } finally {
                try { if (fc != null) fc.close(); } catch (Exception e) {}
            }
        }
        // After 60 taken names, a timestamp suffix is used without checking whether it exists.
        return base + "_" + System.currentTimeMillis() + ext;
    }

    /** Filesystem-safe file base name derived from the post URL. */
    private String baseName() {
        // The post id is taken from the page URL between "/comments/" and the next '/'.
        String id = Util.extractAttribute(pageUrl, "/comments/", "/");
        StringBuffer sb = new StringBuffer("rr_");
        // Only the first 12 characters of the id are examined, and only ASCII letters and digits
        // are kept.
        for (int i = 0; i < id.length() && i < 12; i++) {
            char c = id.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
        }
        // A length of 3 means only "rr_" survived, so up to six digits of the current time are
        // appended to avoid an empty base.
        if (sb.length() == 3) sb.append(System.currentTimeMillis() % 1000000L);
        return sb.toString();
    }

    private void alert(String text, AlertType type, Displayable next) {
        Alert a = new Alert(I18n.t(I18n.C_SAVE_IMAGES), text, null, type);
        // The alert never times out, so the user must dismiss it before next is shown.
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a, next);
    }
}
