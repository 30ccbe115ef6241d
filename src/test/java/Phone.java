import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * The phone the tests use: the stand-in site from stubs/ on a loopback port and the real MIDlet
 * RetroReddit in headless MicroEmulator, started once per JVM. The helpers act as the user does
 * (commands, list choices, typing, keys, taps) and read what the app shows.
 */
final class Phone {
    static HttpServer site;
    static RetroReddit app;

    static synchronized RetroReddit start() throws Exception {
        if (app != null) return app;
        site = RetroSite.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--impl",
            "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "RetroReddit"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof RetroReddit);
        app = (RetroReddit) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> app.canvas != null && app.offView != null);
        // the front page has loaded
        waitFor(() -> ((Vector<?>) get(app.canvas, "elements")).size() > 0 && !(boolean) get(app.canvas, "busy"));
        return app;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(app).getCurrent();
    }

    /** The page view the settings choose. */
    static Displayable view() {
        return RetroReddit.useCanvas ? app.canvas : app.offView;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The blocks the active view holds. */
    static Vector<Block> blocks() {
        return get(view(), "elements");
    }

    /** Does something that starts a page load in the active view and waits until it has finished. */
    static void load(Runnable action) {
        Object v = view();
        int gen = get(v, "loadGen");
        action.run();
        waitFor(() -> view() != v || (int) get(v, "loadGen") != gen);
        waitFor(() -> !(boolean) get(view(), "busy"));
        waitFor(() -> current() == view());
        sync();
    }

    /** The screen's own command with this label, as its soft key would deliver it. */
    static Command command(Displayable d, String label) {
        return command(d, c -> c.getLabel().equals(label));
    }

    static Command command(Displayable d, Predicate<Command> which) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (which.test((Command) c)) return (Command) c;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no such command on " + d);
    }

    static void press(Displayable d, String label) {
        press(d, command(d, label));
    }

    static void press(Displayable d, Command c) {
        onPhone(() -> access().commandAction(c, d));
        sync();
    }

    /** Runs the action on the phone's event thread, as the phone delivers commands, and waits for it. */
    static void onPhone(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the phone has handled every event so far (screen changes, keys, taps, paints). */
    static void sync() {
        onPhone(() -> {});
        onPhone(() -> {});   // and the paints the first round asked for
    }

    /** Chooses an entry of an implicit list. */
    static void choose(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                onPhone(() -> access().commandAction(List.SELECT_COMMAND, list));
                sync();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Menu (from the page view) and one of its entries. */
    static void menu(String entry) {
        press(view(), "Menu");
        choose((List) current(), entry);
    }

    /** Types into the form's text field and presses its command. */
    static void submit(String text, String label) {
        Form f = (Form) current();
        ((TextField) f.get(0)).setString(text);
        press(f, label);
    }

    /** Opens a link through Menu > Open Reddit Link. */
    static void open(String link) {
        load(() -> {
            menu("Open Reddit Link");
            submit(link, "Open");
        });
    }

    /** Selects a form item, which runs its default command. */
    static void select(Item item) {
        Command c = get(item, "defaultCommand");
        ItemCommandListener l = get(item, "commandListener");
        onPhone(() -> l.commandAction(c, item));
        sync();
    }

    static void key(int code) {
        access().keyPressed(code);
        access().keyReleased(code);
        sync();
    }

    static void tap(int x, int y) {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        sync();
    }

    static String alertText() {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** Dismisses the alert on screen. */
    static void dismiss() {
        Displayable alert = current();
        onPhone(() -> access().commandAction(Alert.DISMISS_COMMAND, alert));
        sync();
    }

    /** The first block of a kind whose text holds the given words, or null. */
    static Block find(int kind, String text) {
        for (Block b : blocks()) {
            if (b.kind == kind && (text == null || (b.text != null && b.text.contains(text)))) return b;
        }
        return null;
    }
}
