/*
 * Stand-in for the phone's soft-key handling of full-screen screens; not part of the app.
 *
 * MicroEmulator puts a full-screen Canvas's commands on its soft buttons but fires them only for
 * screens that are not full-screen, while the phones the app targets offer them on the soft keys.
 * This launcher starts org.microemu.app.Main with the same arguments and, while the current screen
 * is full-screen, makes a soft-key press (the skin's button clicked, or its keyboard key) do what
 * MicroEmulator does for other screens. Run: java -cp CLASSPATH stubs/SoftKeys.java ARGS...
 */
import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.app.ui.swing.SwingDeviceComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;

public class SoftKeys {

    public static void main(String[] args) {
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            J2SEButton button = null;
            if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getSource() instanceof SwingDeviceComponent)
                button = J2SEDeviceButtonsHelper.getSkinButton((MouseEvent) event);
            else if (event.getID() == KeyEvent.KEY_PRESSED)
                button = J2SEDeviceButtonsHelper.getButton((KeyEvent) event);
            if (button instanceof SoftButton && MIDletBridge.getCurrentMIDlet() != null
                    && DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode())
                press(((SoftButton) button).getCommand());
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        Main.main(args);
    }

    /** Delivers the command after MicroEmulator has handled the press as a key of the full-screen canvas. */
    static void press(Command command) {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        if (command == null || display == null)
            return;
        EventQueue.invokeLater(() -> {
            if (command.equals(CommandManager.CMD_MENU))
                CommandManager.getInstance().commandAction(command);
            else
                display.commandAction(command, display.getCurrent());
        });
    }
}
