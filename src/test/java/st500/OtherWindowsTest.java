/*
 * Covers the measurement check window that polls the serial and Ethernet links side by side, the
 * program's other main classes run as separate processes, and the exchange and search calls that
 * callers use directly. The check window's test reconnects both links, waits for polls, checks the
 * statistics rows, and then saves on each disconnect. It covers a save that fails and two that
 * succeed.
 */
package st500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import st.office.gui.OfficeNumberTextEditor;
import st500.ems.EmsProperties;
import st500.ems.EmsTest;
import st500.ems.ST500EmsOperateDiffTableModel;
import st500.ems.ST500EmsOperateDiffValue;
import st500.ems.ST500EmsOperateTableModel;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.protocol.data.ST500PassportA;

/** The measurement check window, the other entry points, and the calls offered to other callers. */
public class OtherWindowsTest {

    @Test
    public void measurementCheckPollsBothLinksAndSavesTheDifferences() throws Exception {
        // the Ethernet side polls on the port the user gave in the main window
        MainWindow.connectUdp();
        // The main window drops its link, so only the check window talks to the peer.
        MainWindow.get().execute("disconnect");
        EmsTest[] ems = new EmsTest[1];
        // A stored serial port that does not exist; the combo box below is set to the peer's port.
        EmsProperties.getInstance().setPort(300); // a port that is no longer there
        Peer.edt(() -> {
            ems[0] = new EmsTest();
            ems[0].setVisible(true);
            ((JComboBox<?>) Peer.field(ems[0], "cmbPortNumber")).setSelectedItem("COM" + Peer.COM);
            ((OfficeNumberTextEditor) Peer.field(ems[0], "txtAddress")).setValue(Peer.ADDRESS);
            ((JTextField) Peer.field(ems[0], "txtAddressIp")).setText("127.0.0.1");
        });
        // "connect" opens the serial link and "connect-ip" the Ethernet link.
        Peer.edt(() -> ems[0].execute("connect"));
        Peer.edt(() -> ems[0].execute("connect-ip"));
        // reconnected before the first poll: the links' first timers poll no more
        Timer rsTimer = Peer.field(ems[0], "timerRs");
        Timer udpTimer = Peer.field(ems[0], "timerUdp");
        Peer.edt(() -> {
            // Both links are dropped and reopened before their first poll.
            for (String cmd : new String[] {"disconnect", "connect", "disconnect-ip", "connect-ip"}) {
                ems[0].execute(cmd);
            }
        });
        // Neither first timer may still run after the reconnects.
        assertFalse(rsTimer.isRunning() || udpTimer.isRunning());
        // 3.5 s for each link to make at least two polls.
        Thread.sleep(3500);
        ST500EmsOperateTableModel rs = Peer.field(ems[0], "rsOperate");
        ST500EmsOperateTableModel udp = Peer.field(ems[0], "udpOperate");
        assertTrue(rs.getRowCount() >= 2 && udp.getRowCount() >= 2);
        ST500EmsOperateDiffTableModel diff = Peer.field(ems[0], "udpDiffOperate");
        ST500EmsOperateDiffValue d = (ST500EmsOperateDiffValue) diff.getValueAt(0, 0);
        assertTrue(d.getUpdatesCount() >= 2);
        float min = Float.parseFloat(d.getMin().getValueAt(2).toString());
        float max = Float.parseFloat(d.getMax().getValueAt(2).toString());
        float avg = Float.parseFloat(d.getAvg().getValueAt(2).toString());
        // min < max needs at least two differing readings of the first value.
        assertTrue(min < max && min <= avg && avg <= max);

        // a file that can't be written is reported
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        for (long s = 0; s < 5; s++) {
            Date at = new Date(System.currentTimeMillis() + 1000 * s);
            // A directory in place of each name a save could use in the next five seconds, so the
            // write fails.
            new File(".\\ems\\" + day.format(at) + "\\ems-12345-67-" + time.format(at) + ".csv").mkdir();
        }
        // In the background, because the error dialog is modal.
        Peer.background(() -> Peer.edt(() -> ems[0].execute("disconnect")));
        assertTrue(Peer.ok().startsWith("<html>Ошибка записи файла"));
        for (File f : new File(".").listFiles((dir, name) -> name.startsWith(".\\ems\\"))) {
            f.delete();
        }
        // Reconnects the serial link so it has rows to save again.
        Peer.edt(() -> ems[0].execute("connect"));
        Thread.sleep(1500);

        for (String link : new String[] {"disconnect", "disconnect-ip"}) {
            // Disconnecting each link saves exactly one CSV for it.
            ems[0].execute(link);
            File[] saved = new File(".").listFiles((dir, name) -> name.startsWith(".\\ems\\") && name.endsWith(".csv"));
            assertEquals(link, 1, saved.length);
            List<String> lines = Files.readAllLines(saved[0].toPath());
            saved[0].delete();
            assertTrue(lines.get(0).startsWith("Время;Статус;UA;"));
            // The file ends with the statistics rows: average third from last, maximum last.
            assertTrue(lines.toString(), lines.get(lines.size() - 3).startsWith("Среднее;"));
            assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith("Максимум;"));
        }
        // Disposes the frame so no window or timer is left for later tests.
        SwingUtilities.invokeAndWait(() -> ems[0].getFrame().dispose());
    }

    /** Starts a main of the program as its user would and gives its output once it has run. */
    private static String run(String mainClass, long msec) throws Exception {
        // Standard output and error both go to target/<class>.out.
        File log = new File("target/" + mainClass + ".out");
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), mainClass)
                .redirectErrorStream(true).redirectOutput(log).start();
        Thread.sleep(msec);
        // Taken before destroy: a process still alive after msec kept its window open.
        boolean alive = p.isAlive();
        p.destroy();
        p.waitFor();
        String out = new String(Files.readAllBytes(log.toPath()));
        // Any "Exception" in the output fails the run, alive or not.
        assertTrue(mainClass + ": " + out, !out.contains("Exception"));
        return (alive ? "running\n" : "ended\n") + out;
    }

    @Test
    public void otherMainsShowTheirWindows() throws Exception {
        for (String c : new String[] {"st500.ST500Main", "st500.ST500DataLoader", "st500.ST500ConfigVersion",
            "st500.gui.ST500HtmlHelpDialog", "st500.gui.ST500OperateDialog", "st500.gui.ST500SntpDialog",
            "st500.gui.ST500SerialNumberDialog", "st500.gui.iec61850.ST500Rebooter", "st500.gui.plot.OperatePlot",
            "st500.gui.plot.DynamicPlot", "st500.utils.UsingRegexFormatter"}) {
            // Each main must still be running after 3 s.
            assertTrue(c, run(c, 3000).startsWith("running"));
        }
        String seq = run("st500.utils.Sequence", 1500);
        // Either decimal separator is accepted, since the format depends on the locale.
        assertTrue(seq, seq.contains("V1=220,00") || seq.contains("V1=220.00"));
    }

    @Test
    public void exchangerAndUdpSearchAnswerACaller() throws Exception {
        Peer.start();
        ST500 m = new ST500("127.0.0.1");
        // With broadcast off, the request goes straight to the address.
        m.setBroadcast(false);
        ST500Packet p = ST500Exchanger.getExchanger().execute(m, ST500Command.READ_PASSPORT_A);
        assertNotNull(m.getErrorMessage(), p);
        // The serial the peer reports.
        assertEquals(1234567L, ((ST500PassportA) p.getData()).getPassport().getSerial());

        assertEquals(1234567L, ST500Protocol.searchByIp("127.0.0.1", Peer.PORT).getSerial());
        Vector<ST500> all = ST500Protocol.searchAll(Peer.PORT);
        // The peer is the only module found.
        assertEquals(1, all.size());
        assertEquals("127.0.0.1", all.get(0).getAddressString());
        assertEquals(1234567L, ST500Protocol.connectUdp(Peer.PORT, "127.0.0.1", 1234567L).getSerial());

        ST500 silent = new ST500("127.0.0.1");
        silent.setBroadcast(false);
        // A port nobody answers on: execute returns null and leaves the error text.
        ST500ConfigProperties.getInstance().setIpPort(Peer.PORT + 50);
        try {
            assertEquals(null, ST500Exchanger.getExchanger().execute(silent, ST500Command.READ_TIME));
            assertEquals("Модуль не отвечает", silent.getErrorMessage());
        } finally {
            // Restored in finally, so later calls reach the peer.
            ST500ConfigProperties.getInstance().setIpPort(Peer.PORT);
        }

        // a search or a connection that nobody answers leaves no socket open
        long sockets = Peer.openFiles(f -> f.startsWith("socket:"));
        assertEquals(null, ST500Protocol.connectUdp(Peer.PORT + 50, "127.0.0.1", 1234567L));
        assertEquals(null, ST500Protocol.searchUdp(Peer.PORT + 50, "127.0.0.1", false));
        // The count must be unchanged.
        assertEquals(sockets, Peer.openFiles(f -> f.startsWith("socket:")));
    }

    @Test
    public void plotStopsWhenClosed() throws Exception {
        st500.gui.plot.OperatePlot plot = new st500.gui.plot.OperatePlot(null, "Plot under test");
        // In the background, in case showing the plot blocks this thread.
        Peer.background(() -> Peer.edt(() -> {
            plot.pack(); // as its main shows it
            plot.setVisible(true);
        }));
        // Waits until the window appears.
        Peer.window("Plot under test");
        Peer.close(plot);
        org.jfree.data.time.TimeSeries ua = ((org.jfree.data.time.TimeSeriesCollection[]) Peer.field(plot, "datasets"))[0].getSeries(0);
        // The point count once the plot is closed.
        int points = ua.getItemCount();
        Thread.sleep(1500);
        // No new points 1.5 s after closing means its updates stopped.
        assertEquals(points, ua.getItemCount());
    }
}
