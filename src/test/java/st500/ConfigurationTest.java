/*
 * Drives the Configuration dialogs of the running program through its commands against a local UDP
 * peer. Each dialog job opens the dialog, edits one field, writes with password 0, expects a
 * confirmation, then reopens the dialog and checks the value read back. Some tests also check that
 * neighbouring values stay unchanged. Refusals are tested too: a wrong password, a value out of
 * range, and a dialog with no module.
 */
package st500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static st500.ParametersTest.change;
import static st500.ParametersTest.open;
import static st500.ParametersTest.set;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import st.office.gui.OfficeFloatTextEditor;
import st500.protocol.data.ST500Aperture;
import st500.protocol.data.ST500ConfigIEC101;
import st500.protocol.data.ST500ConfigIEC104;
import st500.protocol.data.ST500LimAux;
import st500.protocol.data.ST500PrpConfig;
import st500.protocol.data.ST500TmLimits;
import st500.protocol.data.ST500TsFiltr;
import st500.protocol.data.ST500TuConfig;
import st500.protocol.data.ST500WrEn;

/** Jobs of the Configuration tab: each change is written, reported and read back changed. */
public class ConfigurationTest {

    /** Opens the dialog, lets edit fill it in, writes it with the password and reopens it. */
    private static Object writeAndReadBack(String cmd, String title, String button, Peer.Job edit) throws Exception {
        // Each job starts from a fresh UDP connection, so earlier tests leave no open dialog or
        // state behind.
        MainWindow.connectUdp();
        Window w = open(cmd, title);
        edit.run();
        change(w, button, 0);
        // The confirmation must contain "измен"; the refusal messages checked below do not.
        assertTrue(Peer.ok().contains("измен"));
        Peer.close(w);
        Window again = open(cmd, title);
        // The fallback is the last reply the module object holds, read right after the dialog
        // opened.
        Object data = MainWindow.mip().getData();
        try {
            // Peer.field throws NoSuchFieldException when the dialog has no "config" field, and
            // the catch then keeps the fallback.
            data = Peer.field(again, "config"); // what the dialog shows, where it reads more than one thing
        } catch (NoSuchFieldException e) {
            // the dialog shows the reply it was opened with
        }
        Peer.close(again);
        return data;
    }

    private static Window current(String title) throws Exception {
        return Peer.window(title);
    }

    @Test
    public void channelControl() throws Exception {
        // Ticks the fifth box. The read-back mask is expected to report index 2 enabled.
        ST500WrEn en = (ST500WrEn) writeAndReadBack("wr-en", "Управление каналами", "Изменить", () -> {
            JCheckBox[] ch = Peer.field(current("Управление каналами"), "chWren");
            SwingUtilities.invokeAndWait(() -> ch[4].setSelected(true));
        });
        assertTrue(en.isEnabledAt(2));
    }

    @Test
    public void iec101AndIec104() throws Exception {
        ST500ConfigIEC101 c101 = (ST500ConfigIEC101) writeAndReadBack("iec-config-101", "Параметры МЭК101", "Изменить (канал 1)",
                () -> Peer.edt(() -> ((JSpinner[]) Peer.field(current("Параметры МЭК101"), "edAddr"))[0].setValue(17)));
        // Only channel 1 was written, through its own button.
        assertEquals(17, c101.getAddress()[0]);

        ST500ConfigIEC104 c104 = (ST500ConfigIEC104) writeAndReadBack("iec-config-104", "Параметры МЭК104", "Изменить (канал 2)",
                () -> Peer.edt(() -> ((JSpinner[]) Peer.field(current("Параметры МЭК104"), "edIo"))[1].setValue(4242)));
        assertEquals(4242, c104.getIoBase()[1]);
        // Writing channel 2 must leave channel 1 at its value of 1.
        assertEquals(1, c104.getIoBase()[0]);
    }

    @Test
    public void iec61850ExplorerStartsForTheModule() throws Exception {
        MainWindow.connectUdp();
        MainWindow.get().execute("61850-cfg");
        Window x = Peer.window("IEC 61850 Explorer");
        assertTrue(Peer.text(x).contains("127.0.0.1") && Peer.text(x).contains("5001"));
        Peer.close(x);
    }

    @Test
    public void apertureAndLimits() throws Exception {
        ST500Aperture a = (ST500Aperture) writeAndReadBack("aperture-config", "Апертурный контроль", "Изменить", () -> {
            Window w = current("Апертурный контроль");
            set(w, "edPer", 90);
            OfficeFloatTextEditor[] u = Peer.field(w, "edU");
            SwingUtilities.invokeAndWait(() -> {
                u[0].setText("x");
                // The invalid "x" comes first, and the comma decimal "2,5" must still be read as
                // 2.5.
                u[0].setText("2,5");
            });
        });
        assertEquals(90, a.getPeriod());
        assertEquals(2.5f, a.getAperGap()[0], 0);

        ST500TmLimits l = (ST500TmLimits) writeAndReadBack("tm-limits-config", "контроля выхода за пределы", "Изменить", () -> {
            OfficeFloatTextEditor[][] low = Peer.field(current("контроля выхода за пределы"), "edUlow");
            SwingUtilities.invokeAndWait(() -> low[1][0].setValue(170f));
        });
        assertEquals(170f, l.getLimitsU()[1].getLow(), 0);
        // The neighbouring low limit keeps its value of 180 while the second one becomes 170.
        assertEquals(180f, l.getLimitsU()[0].getLow(), 0);
        // with no module there are no limits to write
        Window none = new st500.gui.ST500TmLimitsDialog(null, null);
        Peer.click(none, "Изменить");
        assertTrue(none.isDisplayable());
        Peer.close(none);

        ST500LimAux aux = (ST500LimAux) writeAndReadBack("tm-limits-config-aux", "Пределы (доп. канал)", "Изменить",
                () -> Peer.edt(() -> ((OfficeFloatTextEditor) Peer.field(current("Пределы (доп. канал)"), "edUOff")).setValue(85f)));
        assertEquals(85f, aux.getuOff(), 0);
    }

    @Test
    public void tsFilterRefusesAWrongPassword() throws Exception {
        MainWindow.connectUdp();
        // The title is matched exactly as the dialog spells it.
        Window w = open("ts-filtr", "Фильрация ТС");
        set(w, "edFiltr", 25);
        Peer.background(() -> Peer.click(w, "Изменить"));
        // A password that is not a number is refused before any write, with its own message.
        Peer.answer(javax.swing.JOptionPane.OK_OPTION, "abc");
        assertEquals("Пароль должен быть числом!", Peer.ok());
        // Password 5 reaches the module and is refused; password 0 is accepted on the next line.
        change(w, "Изменить", 5);
        assertTrue(Peer.ok().contains("Неверный пароль"));
        change(w, "Изменить", 0);
        assertTrue(Peer.ok().contains("изменено"));
        Peer.close(open("ts-filtr", "Фильрация ТС"));
        assertEquals(25, ((ST500TsFiltr) MainWindow.mip().getData()).getFiltr());
    }

    @Test
    public void tuConfiguration() throws Exception {
        ST500TuConfig tu = (ST500TuConfig) writeAndReadBack("ty-config", "Конфигурация ТУ", "Изменить",
                () -> set(current("Конфигурация ТУ"), "edShort", 700));
        assertEquals(700, tu.getShortPulseTo()[0]);
        assertEquals(500, tu.getShortPulseTo()[1]);
    }

    @Test
    public void prpSettingsAreWrittenThenTheModuleReboots() throws Exception {
        MainWindow.connectUdp();
        Window w = open("wr-prp", "Настройки PRP");
        // The text fields in the order they are found: the first gets the number and the fourth
        // the device name.
        JTextField[] f = Peer.all(w, JTextField.class, t -> true).toArray(new JTextField[0]);
        SwingUtilities.invokeAndWait(() -> f[0].setText("70000"));
        Peer.background(() -> Peer.click(w, "Изменить"));
        // 70000 is out of range and is refused before any write.
        assertTrue(Peer.ok().contains("от 0 до 65535"));
        SwingUtilities.invokeAndWait(() -> {
            f[0].setText("3");
            f[3].setText("PRP-TEST");
        });
        change(w, "Изменить", 0);
        assertEquals("Параметры PRP изменены!", Peer.ok());
        // Waits up to 20 s (200 × 100 ms) for the dialog to close once the module has rebooted.
        for (int i = 0; i < 200 && w.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the module answered after the reboot", !w.isShowing());
        Peer.close(open("wr-prp", "Настройки PRP"));
        ST500PrpConfig prp = (ST500PrpConfig) MainWindow.mip().getData();
        assertEquals("PRP-TEST", prp.getConfig().getDeviceName());
        // Reopening reads back both written values after the reboot.
        assertEquals(3, prp.getConfig().getPrpFlags());
    }
}
