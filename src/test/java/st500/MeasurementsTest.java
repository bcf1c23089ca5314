/*
 * Exercises the measurement, input, remote control and journal windows against the local peer,
 * over UDP and once over the serial line. Tests that need internal mode switch it on and back off
 * around their window. pollsLeaveTheEventThreadFree makes the module silent by moving the port,
 * then times an empty event-thread task.
 */
package st500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static st500.ParametersTest.open;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import st500.protocol.data.ST500Archive;
import st61850.protocol.Subcodes61850;
import st61850.protocol.data.STConfigIEC61850;

/** Jobs of measurements, control, journals and archives. */
public class MeasurementsTest {

    @Test
    public void currentMeasurementsRefreshThemselves() throws Exception {
        // Auto-refresh and the plot tab exist only in internal mode, which is undone at the end.
        new Mode(true); // auto-refresh and the plot are offered in internal mode
        MainWindow.connectUdp();
        Window w = open("current-measurement", "Текущие измерения");
        JTable t = Peer.all(w, JTable.class, x -> true).get(0);
        // Row 2, column 1 is expected to hold a voltage near 220.
        String before = String.valueOf(t.getValueAt(2, 1));
        assertTrue(before, before.startsWith("220."));
        assertEquals("График (динамический)", Peer.all(w, JTabbedPane.class, x -> true).get(0).getTitleAt(1));
        Peer.click(w, "Автообновление");
        // Gives auto-refresh 2.5 s to replace the value.
        Thread.sleep(2500);
        assertNotEquals(before, String.valueOf(t.getValueAt(2, 1)));
        pollsLeaveTheEventThreadFree();
        Peer.click(w, "Закрыть");
        new Mode(false);
    }

    /** While the module is silent, a window's polls wait for it off the event thread. */
    private static void pollsLeaveTheEventThreadFree() throws Exception {
        // Nothing answers on PORT + 50, so every poll waits for its timeout.
        ST500ConfigProperties.getInstance().setIpPort(Peer.PORT + 50);
        try {
            Thread.sleep(1500);
            long start = System.currentTimeMillis();
            // An empty task that takes longer than 500 ms would mean a poll is blocking the event
            // thread.
            Peer.edt(() -> { });
            assertTrue(System.currentTimeMillis() - start < 500);
        } finally {
            // Restored in finally, so later tests reach the peer again.
            ST500ConfigProperties.getInstance().setIpPort(Peer.PORT);
        }
    }

    @Test
    public void inputsAndImpulseOutput() throws Exception {
        new Mode(true);
        MainWindow.connectUdp();
        Window w = open("get-inputs", "Состояние входов");
        assertTrue(Peer.text(w).length() > 0);
        Peer.click(w, "Автообновление");
        pollsLeaveTheEventThreadFree();
        Peer.click(w, "Закрыть");
        new Mode(false);

        Window i = ParametersTest.open("impulses", "МИП №");
        List<JRadioButton> rb = Peer.all(i, JRadioButton.class, x -> true);
        SwingUtilities.invokeAndWait(() -> rb.get(1).setSelected(true));
        Peer.click(i, "Изменить");
        Thread.sleep(500);
        // The impulse window closes itself after the write.
        assertTrue(!i.isShowing());
        // The last packet sent must be the input change command.
        assertEquals(st500.protocol.ST500Command.CHANGE_INPUT, MainWindow.mip().getPacket().getHeader().getCommand());
    }

    @Test
    public void tuDriveThroughTheIec61850Request() throws Exception {
        MainWindow.connectUdp();
        Window w = open("tu-drive", "Телеуправление");
        Peer.click(w, "Включить");
        // The last reply must be an IEC 61850 request with the remote control subcode.
        STConfigIEC61850 r = (STConfigIEC61850) MainWindow.mip().getData();
        assertEquals(Subcodes61850.SUBCODE_TU, r.getSubcode());
        Peer.close(w);
    }

    @Test
    public void everyJournalIsReadToItsEndAndSaved() throws Exception {
        MainWindow.connectUdp();
        for (int i = 0; i < 8; i++) {
            final int log = i;
            // Journals log0 to log7. The title fragment "рхив №n" matches either case of its first
            // letter.
            Window w = ParametersTest.open("log" + log, "рхив №" + (i + 1));
            JTable t = Peer.all(w, JTable.class, x -> true).get(0);
            // Rows arrive in the background: polls up to 3 s until five are shown.
            for (int k = 0; k < 30 && t.getRowCount() < 5; k++) {
                Thread.sleep(100);
            }
            assertEquals("archive " + i, 5, t.getRowCount());
            assertEquals(0, ((ST500Archive) MainWindow.mip().getData()).getNum());
            if (i == 7) {
                File f = new File("target/energy.csv");
                f.delete();
                // Runs in the background because the save dialog is modal and would block this
                // thread.
                Peer.background(() -> Peer.click(w, "Сохранить"));
                JFileChooser fc = null;
                // Checks every showing window for up to 5 s until one holds a file chooser.
                for (int k = 0; k < 50 && fc == null; k++) {
                    Thread.sleep(100);
                    for (Window x : Window.getWindows()) {
                        if (x.isShowing() && !Peer.all(x, JFileChooser.class, c -> true).isEmpty()) {
                            fc = Peer.all(x, JFileChooser.class, c -> true).get(0);
                        }
                    }
                }
                JFileChooser chooser = fc;
                SwingUtilities.invokeAndWait(() -> {
                    // Chosen without an extension; the test then reads target/energy.csv.
                    chooser.setSelectedFile(new File("target/energy"));
                    chooser.approveSelection();
                });
                assertEquals("Данные сохранены в файл.", Peer.ok());
                // Six lines: one more than the five rows.
                assertEquals(6, Files.readAllLines(f.toPath()).size());
            }
            Peer.close(w);
        }
    }

    @Test
    public void journalOverTheSerialLine() throws Exception {
        // Serial instead of UDP, to show that the journal reads the same way over that line.
        MainWindow.connectSerial();
        Window w = ParametersTest.open("log4", "рхив №5");
        JTable t = Peer.all(w, JTable.class, x -> true).get(0);
        for (int k = 0; k < 30 && t.getRowCount() < 5; k++) {
            Thread.sleep(100);
        }
        assertEquals(5, t.getRowCount());
        // The reply must name the first log index.
        assertEquals(ST500Archive.ARCH_IND_LOG_1, ((ST500Archive) MainWindow.mip().getData()).getInd());
        Peer.close(w);
    }
}
