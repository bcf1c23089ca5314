/*
 * Runs the main window's jobs through MainWindow against the modules Peer starts. The tests cover
 * startup and saving settings on close, connecting over UDP and over the serial line, which
 * parameter actions each connection enables, module search, and the console, help and exchange
 * log. Commands go through MainWindow.get().execute by name, and results are read from private
 * fields by reflection through Peer.field.
 */
package st500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.Action;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;


/** Jobs of the main window: start, exchange log, connection, search, model description. */
public class ST500MainTest {

    /**
     * Reads the static int constant with the given name from ST500Main and uses it as the index
     * into the window's a_params array, so the test follows the program's own numbering.
     */
    private static Action param(String name) throws Exception {
        java.lang.reflect.Field f = ST500Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Action[]) Peer.field(MainWindow.get(), "a_params"))[f.getInt(null)];
    }

    @Test
    public void startLoadsAndStoresTheSettings() throws Exception {
        MainWindow.get();
        assertTrue(MainWindow.frame().isShowing());
        JTabbedPane ribbon = Peer.all(MainWindow.frame(), JTabbedPane.class, t -> true).get(0);
        assertEquals("Главная", ribbon.getTitleAt(0));
        assertEquals("Журналы и архивы", ribbon.getTitleAt(3));
        assertEquals("127.0.0.1", ((javax.swing.JTextField) Peer.field(MainWindow.get(), "txtAddressIp")).getText());

        // tcp(true) and then closing stores the settings file, which must then contain use-tcp=1.
        MainWindow.tcp(true);
        MainWindow.closing();
        String stored = new String(Files.readAllBytes(Paths.get(".\\" + ST500ConfigProperties.PROPERTIES_FILE_NAME)), "ISO-8859-1");
        assertTrue(stored.contains("ip-address=127.0.0.1"));
        assertTrue(stored.contains("use-tcp=1"));
    }

    @Test
    public void connectsOverEthernetAndOverTheSerialLine() throws Exception {
        MainWindow.connectUdp();
        ST500 m = MainWindow.mip();
        assertTrue(m.isTcp());
        assertEquals(1234567L, m.getSerial());
        assertTrue(Peer.text(MainWindow.frame()).contains(st500sim.ST500Simulator.MODEL));
        DefaultTableModel log = Peer.field(MainWindow.get(), "exchangeModel");
        assertTrue(log.getRowCount() > 0);
        // a request that can't be built gives no packet, not the one before it
        st500.protocol.ST500Packet[] none = {m.getPacket()};
        ST500 udp = m;
        // WRITE_ADDR cannot be built on this connection; the loader shows an error box, which ok
        // closes.
        Thread request = Peer.background(() -> Peer.edt(() -> none[0] = ST500DataLoader.getLoader().execute(udp, st500.protocol.ST500Command.WRITE_ADDR)));
        Peer.ok(); // the error is shown
        request.join(5000);
        assertNull(none[0]);

        MainWindow.connectSerial();
        m = MainWindow.mip();
        assertFalse(m.isTcp());
        assertEquals(Peer.ADDRESS, m.getAddress());
        assertNotNull(m.getPassport());

        MainWindow.get().execute("disconnect");
        assertNull(MainWindow.mip());
    }

    @Test
    public void addressAndBaudRateNeedASerialConnection() throws Exception {
        MainWindow.connectUdp();
        // The address and baud rate actions are off over UDP, on over the serial line, and off
        // again after disconnect.
        assertFalse(param("PARAM_ADDR").isEnabled());
        assertFalse(param("PARAM_BAUDRATE").isEnabled());
        MainWindow.connectSerial();
        assertTrue(param("PARAM_ADDR").isEnabled());
        assertTrue(param("PARAM_BAUDRATE").isEnabled());
        MainWindow.get().execute("disconnect");
        assertFalse(param("PARAM_ADDR").isEnabled());
    }

    @Test
    public void findsTheModuleOverEthernetAndOnTheSerialLine() throws Exception {
        MainWindow.get().execute("disconnect");
        MainWindow.tcp(true);
        // the module answers on the IP Порт field's port, not on the one stored before
        ST500ConfigProperties.getInstance().setIpPort(Peer.PORT + 50);
        Peer.edt(() -> ((JSpinner) Peer.field(MainWindow.get(), "spPortIp")).setValue(Peer.PORT));
        MainWindow.get().execute("find-meters");
        assertEquals("127.0.0.1", MainWindow.mip().getAddressString());
        Peer.close(ParametersTest.open("read-passport", "Паспортные данные"));

        MainWindow.get().execute("disconnect");
        MainWindow.tcp(false);
        // The real path of the COM link is what /proc lists as the target of an open descriptor,
        // so counting matches of it shows whether the search left the port open.
        String line = Paths.get("COM" + Peer.COM).toRealPath().toString();
        long open = Peer.openFiles(line::equals);
        Peer.click(ParametersTest.open("find-meters", "Диапазон адресов"), "Отмена");
        assertEquals("Не найдено ни одного счетчика.", Peer.ok());
        // An empty event-thread job waits until the events queued before it, including the end of
        // the search action, have run.
        Peer.edt(() -> { }); // the search action has ended
        assertEquals("the port of a cancelled search is closed", open, Peer.openFiles(line::equals));
        Window range = ParametersTest.open("find-meters", "Диапазон адресов");
        JSpinner[] spin = Peer.all(range, JSpinner.class, s -> true).toArray(new JSpinner[0]);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            // The range 1 to 5 includes the module's address 3.
            spin[0].setValue(1);
            spin[1].setValue(5);
        });
        Peer.click(range, "Начать поиск");
        // Polls up to about ten seconds for the search to set the connection.
        for (int i = 0; i < 100 && MainWindow.mip() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(Peer.ADDRESS, MainWindow.mip().getAddress());
    }

    @Test
    public void consoleHelpChangesAndTheExchangeLog() throws Exception {
        MainWindow.connectUdp();
        MainWindow.get().execute("console");
        Window console = Peer.window("Консоль");
        // The log4j message must show in the console window after a short wait.
        org.apache.log4j.Logger.getLogger(getClass()).info("seen in the console");
        Thread.sleep(300);
        assertTrue(Peer.text(console).contains("seen in the console"));
        console.setVisible(false);

        MainWindow.get().execute("about");
        Window help = Peer.window("Справка: Конфигуратор");
        Thread.sleep(500);
        assertTrue(Peer.text(help).contains("Content.html"));
        javax.swing.JEditorPane page = Peer.all(help, javax.swing.JEditorPane.class, x -> true).get(0);
        assertTrue(page.getDocument().getText(0, page.getDocument().getLength()).contains("Главная"));
        Peer.close(help);

        MainWindow.get().execute("changes");
        Window changes = Peer.window("Справка: История изменений");
        assertTrue(Peer.all(changes, javax.swing.JEditorPane.class, x -> true).get(0).getText().length() > 100);
        Peer.close(changes);

        DefaultTableModel log = Peer.field(MainWindow.get(), "exchangeModel");
        assertTrue(log.getRowCount() > 0);
        // The log's clear button is the first button found in the upper-right corner of a scroll
        // pane. If none is found, nothing is clicked and the count check below fails.
        Peer.all(MainWindow.frame(), javax.swing.JScrollPane.class, x -> true).stream()
                .map(sp -> sp.getCorner(javax.swing.ScrollPaneConstants.UPPER_RIGHT_CORNER))
                .filter(c -> c instanceof javax.swing.AbstractButton).findFirst()
                .ifPresent(b -> ((javax.swing.AbstractButton) b).doClick());
        assertEquals(0, log.getRowCount());
    }
}
