/*
 * Starts the program once per test JVM, the way its starter does, and gives tests its main window,
 * its module object and its connection fields through reflection. Connecting fills the TCP or
 * serial fields as a user would and runs the "connect" command on the event thread, after closing
 * other windows and disconnecting.
 */
package st500;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import st.office.gui.OfficeFrame;
import st.office.gui.OfficeNumberTextEditor;

/**
 * The program's main window, started once as ST500Starter starts it, and the connection fields
 * a user fills in.
 */
public class MainWindow {

    private static ST500Main main;

    /**
     * Synchronized, so the peer starts and the program launches only once even if tests race.
     * Later calls return the same instance.
     */
    public static synchronized ST500Main get() throws Exception {
        if (main == null) {
            Peer.start();
            // Set before main runs, so the program reads this address at startup.
            ST500ConfigProperties.getInstance().setIpAddress("127.0.0.1");
            SwingUtilities.invokeAndWait(() -> ST500Main.main(new String[0]));
            main = ST500Main.getInstance();
        }
        return main;
    }

    public static ST500 mip() throws Exception {
        return Peer.field(get(), "mip");
    }

    public static OfficeFrame frame() throws Exception {
        return Peer.field(get(), "officeFrame");
    }

    /** Ticks or unticks the TCP box as a user does. */
    public static void tcp(boolean on) throws Exception {
        AbstractButton b = Peer.field(get(), "chIp");
        // Clicks only when the state differs, so doClick fires the box's listeners exactly as a
        // user's click would.
        if (b.isSelected() != on) {
            SwingUtilities.invokeAndWait(b::doClick);
        }
    }

    public static void connectUdp() throws Exception {
        connectUdp(Peer.PORT);
    }

    public static void connectUdp(int port) throws Exception {
        // Windows left by earlier tests are closed before the link changes.
        Peer.closeAll();
        get().execute("disconnect");
        tcp(true);
        Peer.edt(() -> {
            ((JTextField) Peer.field(main, "txtAddressIp")).setText("127.0.0.1");
            ((JSpinner) Peer.field(main, "spPortIp")).setValue(port);
        });
        // Connects on the event thread, where the program's commands run.
        Peer.edt(() -> get().execute("connect"));
    }

    public static void connectSerial() throws Exception {
        Peer.closeAll();
        get().execute("disconnect");
        tcp(false);
        Peer.edt(() -> {
            ((JComboBox<?>) Peer.field(main, "cmbPortNumber")).setSelectedItem("COM" + Peer.COM);
            ((OfficeNumberTextEditor) Peer.field(main, "txtAddress")).setValue(Peer.ADDRESS);
        });
        Peer.edt(() -> get().execute("connect"));
    }

    /** What closing the window runs before the program ends. */
    public static void closing() throws Exception {
        // Calls windowClosing on each listener directly, without disposing the frame, to run the
        // shutdown work that closing would start.
        for (WindowListener l : frame().getWindowListeners()) {
            l.windowClosing(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING));
        }
    }
}
