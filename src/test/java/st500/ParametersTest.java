/*
 * Drives the parameter jobs through MainWindow.execute and then works the dialogs that open as a
 * user would, with Peer filling fields, clicking buttons and answering the password prompt and
 * message boxes. Each test connects first, over UDP or the serial line, to a module started by
 * Peer. It writes a value, and most tests then reopen the same job and check the value read back
 * from MainWindow.mip().getData() or from the dialog's field. Jobs that open modal windows start
 * on a background thread so the test can go on. The address and password tests set their values
 * back before they end.
 */
package st500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import st500.gui.ST500DetailsView;
import st500.protocol.data.ST500Coeffs;
import st500.protocol.data.ST500IpParams;
import st500.protocol.data.ST500RsParams;
import st500.protocol.data.ST500Sntp;

/** Jobs of the Parameters tab and the model description, run from the ribbon against the stand-in. */
public class ParametersTest {

    /**
     * The command runs on the event thread, but it is started from a background thread, because
     * the modal dialog it opens would block this thread. Peer.window then waits up to about ten
     * seconds (100 tries of 100 ms) for a showing window whose title contains title, and fails
     * with an AssertionError if none appears.
     */
    static Window open(String cmd, String title) throws Exception {
        Peer.background(() -> Peer.edt(() -> MainWindow.get().execute(cmd)));
        return Peer.window(title);
    }

    /**
     * The private field is read by reflection before the event-thread job. The value is applied by
     * the component's kind: a spinner takes the object as is (so integer spinners need an
     * Integer), a combo box selects the equal item, and anything else is cast to JTextField and
     * gets String.valueOf(value), so 77 becomes "77".
     */
    static void set(Window w, String field, Object value) throws Exception {
        Object c = Peer.field(w, field);
        Peer.edt(() -> {
            if (c instanceof JSpinner) {
                ((JSpinner) c).setValue(value);
            } else if (c instanceof JComboBox) {
                ((JComboBox<?>) c).setSelectedItem(value);
            } else {
                ((JTextField) c).setText(String.valueOf(value));
            }
        });
    }

    /** Clicks the button and gives the password when the program asks for it. */
    static void change(Window w, String button, int password) throws Exception {
        // The click runs in the background because the handler shows a modal password prompt.
        // answer waits for that box, types the password as text (0 becomes "0") and confirms with
        // OK.
        Peer.background(() -> Peer.click(w, button));
        Peer.answer(javax.swing.JOptionPane.OK_OPTION, "" + password);
    }

    /**
     * Polls every 100 ms for at most 50 rounds, about five seconds. It returns silently on
     * timeout, so the caller's next assertion is what reports the failure.
     */
    static void gone(Window w) throws InterruptedException {
        for (int i = 0; i < 50 && w.isShowing(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void modelDescriptionAndPassport() throws Exception {
        MainWindow.connectUdp();
        // viewContainer is read by reflection, and "info" goes to the details view rather than to
        // the main window.
        ST500DetailsView view = Peer.field(MainWindow.get(), "viewContainer");
        view.execute("info");
        Window info = Peer.window("Описание модели");
        // The description is HTML, so the check matches the raw table markup around the count of
        // 6.
        assertTrue(Peer.text(info).contains("Выходы ТУ:</td><td><b>6"));
        Peer.close(info);

        Window p = open("read-passport", "Паспортные данные");
        // The window name is the assertion message, so a failure shows which window was read.
        assertTrue(p.getName(), Peer.text(p).contains(st500sim.ST500Simulator.MODEL));
        Peer.close(p);
    }

    @Test
    public void softwareIdentificationFromTheModuleAndBuiltLocally() throws Exception {
        MainWindow.connectUdp();
        Peer.background(() -> Peer.edt(() -> MainWindow.get().execute("crc16")));
        // The identification result arrives in a message box; ok returns its text and closes the
        // box.
        String fromModule = Peer.ok();
        assertTrue(fromModule, fromModule.contains("ST-M2") && fromModule.contains("C181"));

        // a module whose release is below 5 has no READ_CRC16: the program builds it itself
        Peer.startOld();
        // Connects to the second module that startOld launched on PORT + 1 with release 1.2.3.4.
        // The locally built result must still carry the model, the release "1.2" and the same
        // checksum text as the module's own answer.
        MainWindow.connectUdp(Peer.PORT + 1);
        Peer.background(() -> Peer.edt(() -> MainWindow.get().execute("crc16")));
        String local = Peer.ok();
        assertTrue(local, local.contains("ST-M2") && local.contains("1.2") && local.contains("C181"));
    }

    @Test
    public void timeIsWrittenFromTheComputer() throws Exception {
        MainWindow.connectUdp();
        Window w = open("set-time", "МИП №");
        change(w, "Установить", 0);
        String written = Peer.ok();
        // Only the date in dd.MM.yyyy is compared, so the seconds between the write and the
        // message don't matter.
        assertTrue(written, written.contains(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date())));
    }

    @Test
    public void sntpSettingsAreWrittenAndReadBack() throws Exception {
        MainWindow.connectUdp();
        Window w = open("wr-sntp", "Настройки NTP");
        // Each bad address is refused before any password prompt. No answer follows the click, so
        // the first box seen is the validation message: one octet is above 255, the other address
        // has only three octets.
        for (String wrong : new String[] {"300.0.0.1", "127.0.0"}) {
            set(w, "txtIp", wrong);
            Peer.background(() -> Peer.click(w, "Изменить"));
            assertEquals(wrong, "Неверно задан сетевой адрес сервера!", Peer.ok());
        }
        set(w, "txtIp", "127.0.0.9");
        set(w, "spPeriod", 120);
        change(w, "Изменить", 0);
        assertTrue(Peer.ok().contains("изменены"));

        Window again = open("wr-sntp", "Настройки NTP");
        // Reopening the job reads the settings again. mip().getData() then holds the ST500Sntp
        // just received, so the period comes from the module's reply and the address from the
        // field the dialog filled.
        ST500Sntp s = (ST500Sntp) MainWindow.mip().getData();
        assertEquals(120, s.getPeriod());
        assertEquals("127.0.0.9", ((JTextField) Peer.field(again, "txtIp")).getText());
        Peer.close(again);
    }

    @Test
    public void addressAndBaudRateOnTheSerialLine() throws Exception {
        MainWindow.connectSerial();
        Window w = open("set-address", "МИП №");
        set(w, "spAddress", Peer.ADDRESS + 1);
        // No password is answered here. The test waits for the dialog to close, then another
        // second, before reading the address the connection now uses, 3 + 1 = 4.
        Peer.background(() -> Peer.click(w, "Изменить"));
        gone(w);
        Thread.sleep(1000);
        assertEquals(Peer.ADDRESS + 1, MainWindow.mip().getAddress());
        // The address is set back to ADDRESS so later tests find the module where Peer put it.
        Window back = open("set-address", "МИП №");
        set(back, "spAddress", Peer.ADDRESS);
        Peer.background(() -> Peer.click(back, "Изменить"));
        Thread.sleep(1000);
        assertEquals(Peer.ADDRESS, MainWindow.mip().getAddress());

        // The job's thread is kept so that join can wait up to ten seconds for it to return after
        // the change.
        Thread action = Peer.background(() -> Peer.edt(() -> MainWindow.get().execute("set-baudrate")));
        Window b = Peer.window("Скорость обмена");
        set(b, "cmbBr", "9600");
        // The dialog's first check box is reached by order, not by name, and ticked before the
        // change.
        SwingUtilities.invokeAndWait(() -> ((JCheckBox) Peer.all(b, JCheckBox.class, c -> true).get(0)).setSelected(true));
        Peer.background(() -> Peer.click(b, "Изменить"));
        action.join(10000);
        assertEquals(9600, MainWindow.mip().getSerialPort().getBaudrate());
        // Both the connection's serial port and the main window's baud rate combo must show 9600
        // afterwards.
        assertEquals("9600", ((JComboBox<?>) Peer.field(MainWindow.get(), "cmbBaudrate")).getSelectedItem());
    }

    @Test
    public void rsSettingsAreWrittenAndReadBack() throws Exception {
        MainWindow.connectUdp();
        Window w = open("rs-params", "Настройки RS485");
        set(w, "txtDelay", 77);
        // The password 5 is wrong, so the module refuses the write.
        change(w, "Изменить", 5);
        assertTrue(Peer.ok().contains("Неверный пароль"));
        // what the module refused is not kept as its settings
        assertNotEquals(77, ((ST500RsParams) Peer.field(w, "config")).getDelay()[0]);
        // A retry in the same window with the right password 0 succeeds.
        change(w, "Изменить", 0);
        assertTrue(Peer.ok().contains("изменена"));
        Window again = open("rs-params", "Настройки RS485");
        assertEquals(77, ((JSpinner) Peer.field(again, "txtDelay")).getValue());
        Peer.close(again);
    }

    @Test
    public void ipSettingsOfBothInterfaces() throws Exception {
        MainWindow.connectUdp();
        Peer.background(() -> Peer.edt(() -> MainWindow.get().execute("ip-params")));
        // The job first asks which interface to use in an option box; answering with index 1 picks
        // the second option.
        Peer.answer(1, null); // the second interface
        Window w = Peer.window("Сетевые настройки");
        // The check boxes in chField tick the matching entries in txtField. The test uses index 2
        // as the gateway and index 0 as the MAC.
        JCheckBox[] fields = Peer.<JCheckBox[]>field(w, "chField");
        JTextField[] text = Peer.<JTextField[]>field(w, "txtField");
        int gw = 2;
        int mac = 0;
        SwingUtilities.invokeAndWait(() -> fields[gw].doClick());
        // The three bad gateways are an octet above 255, only three octets, and a letter in place
        // of an octet.
        for (String wrong : new String[] {"300.0.0.1", "127.0.0", "127.0.0.x"}) {
            SwingUtilities.invokeAndWait(() -> text[gw].setText(wrong));
            Peer.background(() -> Peer.click(w, "Изменить"));
            assertTrue(wrong, Peer.ok().startsWith("Неверно задан"));
        }
        SwingUtilities.invokeAndWait(() -> text[gw].setText("127.0.0.77"));
        // The gateway is valid again before the MAC box is ticked, so only MAC errors can appear.
        SwingUtilities.invokeAndWait(() -> fields[mac].doClick());
        for (String wrong : new String[] {"00:01:02", "00:01:02:03:04:zz"}) {
            SwingUtilities.invokeAndWait(() -> text[mac].setText(wrong));
            Peer.background(() -> Peer.click(w, "Изменить"));
            assertTrue(wrong, Peer.ok().startsWith("Неверно задан MAC"));
        }
        // A second click unticks the MAC box, so the write carries the gateway alone.
        SwingUtilities.invokeAndWait(() -> fields[mac].doClick());
        SwingUtilities.invokeAndWait(() -> text[gw].setText("127.0.0.77"));
        change(w, "Изменить", 0);
        assertTrue(Peer.ok().contains("изменены"));

        Peer.background(() -> Peer.edt(() -> MainWindow.get().execute("ip-params")));
        Peer.answer(1, null);
        Window again = Peer.window("Сетевые настройки");
        ST500IpParams ip = (ST500IpParams) MainWindow.mip().getData();
        // The dialog is closed before the assertion, so a failing check leaves no dialog open.
        Peer.close(again);
        assertEquals("127.0.0.77", ip.getGwAddress());

        Peer.background(() -> Peer.edt(() -> MainWindow.get().execute("ip-params")));
        Peer.answer(0, null);
        Peer.close(Peer.window("Сетевые настройки"));
        assertEquals("127.0.0.254", ((ST500IpParams) MainWindow.mip().getData()).getGwAddress());
    }

    @Test
    public void userPasswordIsChangedAndChecked() throws Exception {
        MainWindow.connectUdp();
        Window w = open("write-passwd", "Пароль");
        // A repeat that differs from the new password is refused.
        assertTrue(passwords(w, "0", "7", "8").startsWith("Повтор пароля"));
        passwords(w, "0", "7", "7");

        // With the password now 7, writing the coefficients with 0 must be refused.
        Window c = open("read-coeff", "оэффициенты трансформации");
        change(c, "Изменить осн.", 0);
        assertTrue(Peer.ok().contains("Неверный пароль"));
        Peer.close(c);

        // The password goes back to 0, because the other tests confirm with 0.
        passwords(open("write-passwd", "Пароль"), "7", "0", "0");
    }

    /** Types the old, new and repeated password, clicks the change button and gives the answer. */
    private static String passwords(Window w, String... typed) throws Exception {
        // txtField here holds the password fields in the order old, new, repeat; typed fills as
        // many of them as it has values.
        JPasswordField[] f = Peer.field(w, "txtField");
        Peer.edt(() -> {
            for (int i = 0; i < typed.length; i++) {
                f[i].setText(typed[i]);
            }
        });
        Peer.background(() -> Peer.click(w, "Изменить"));
        return Peer.ok();
    }

    @Test
    public void transformationCoefficientsAreWrittenAndReadBack() throws Exception {
        MainWindow.connectUdp();
        Window w = open("read-coeff", "оэффициенты трансформации");
        JSpinner[][] u = Peer.field(w, "spUIN");
        // The first spinner of spUIN gets 6000, which the read-back later finds as
        // getVoltageCoefficient1.
        SwingUtilities.invokeAndWait(() -> u[0][0].setValue(6000));
        change(w, "Изменить осн.", 0);
        // Waits for the dialog to close after the write, so the reopen that follows reads the
        // stored value.
        gone(w);
        Window again = open("read-coeff", "оэффициенты трансформации");
        assertEquals(6000, ((ST500Coeffs) MainWindow.mip().getData()).getVoltageCoefficient1());
        Peer.close(again);
    }
}
