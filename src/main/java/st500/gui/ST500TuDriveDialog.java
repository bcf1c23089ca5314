/*
 * A modal Swing dialog for test-firing the telecontrol (ТУ) outputs of one ST500 device. It works
 * in one of two modes, chosen once in the constructor. In the classic mode it shows three output
 * check boxes per channel plus a pulse-duration spinner; "Выполнить" packs the ticked boxes into a
 * bit mask and sends it through ST500DataChanger as a TU_DRIVE command. In the IEC 61850 mode each
 * channel gets on/off buttons whose action commands are routed through actionPerformed to
 * switchTu, which sends a telecontrol subcode through ST500Processor. The alt array holds one
 * control-mode code per channel and shapes both the channel captions and the ON+OFF confirmation
 * in drive.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeRadioButton;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;
import st.office.utils.SpringUtilities;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.ST500DataChanger;
import st500.gui.iec61850.ST500Processor;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.utils.Common;

import st61850.protocol.Arguments;
import st61850.protocol.Subcodes61850;

public class ST500TuDriveDialog extends OfficeDialog implements ActionListener {

    private static final Logger LOG = Logger.getLogger(ST500TuDriveDialog.class);
    // Предупреждение
    private static final String WARNING_TEST
            = "<html><center><font color='red'><b>Внимание!</b></font></center>Данная процедура телеуправления предназначена исключительно"
            + "<br>для тестирования работоспособности модуля! Процедура <b>не меняет</b> никаких"
            + "<br>настроек модуля а только выполняет однократную подачу импульса"
            + "<br>на выбранные выходы на указанное время (<i>Длительность импульса</i>).<br>"
            + "<ul>"
            + "<li>Длительность импульса равная 0 приводит к подаче постоянного"
            + "<br>сигнала на выбранные выходы</li>"
            + "<li>Длительность импульса не влияет на выходы со сброшенным флажком</li>"
            + "<li>Установленный флажок у соответствующего выхода означает что реле будет включено</li>"
            + "</ul>"
            + "<font color='red'><center><b>Пользуйтесь процедурой только в режиме отладки!</b></center></font>";
    // Предупреждение
    private static final String WARNING_TEST_61850
            = "<html><center><font color='red'><b>Внимание!</b></font></center>Данная процедура телеуправления предназначена исключительно"
            + "<br>для тестирования работоспособности модуля! Процедура <b>не меняет</b> никаких"
            + "<br>настроек модуля а только выполняет однократную подачу импульса"
            + "<br>на выбранные выходы.<br>"
            + "<font color='red'><center><b>Пользуйтесь процедурой только в режиме отладки!</b></center></font>";
    // Предупреждение
    private static final String WARNING_BOTH_OUTPUTS
            = "<html><center><font color='red'><b>Внимание важно:</b></font></center>Если каналы телеуправления подключены к рабочей схеме и <b>не работают"
            + "<br>в режиме раздельного управления</b> ТУ каналов, <b>одновременная"
            + "<br>подача импульса на выходы ВКЛ и ВЫКЛ</b> может вызвать проблемы!";
    private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
    private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Выполнить ", Common.getChangeIcon());
    // Длительность импульса
    private final JSpinner spDur = new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
    private final ST500 mip;
    // Флажки выходов
    private OfficeCheckBox[] chChan;
    // Режим выходов
    private int[] alt = null;
    // Режим импульса
    private final OfficeRadioButton rbMode[] = new OfficeRadioButton[]{
        new OfficeRadioButton("Короткий импульс", true),
        new OfficeRadioButton("Длинный импульс", false),
        new OfficeRadioButton("Постоянный сигнал", false)
    };

    /**
     * In classic mode tuCount is the number of output check boxes, consumed three per channel;
     * when it is 0, chChan stays null and createComponents shows the "no telecontrol" notice. In
     * IEC 61850 mode tuCount is the number of channel button rows.
     */
    public ST500TuDriveDialog(ST500 mip, ImageIcon icon, int[] alt, boolean iec61850Support) {
        super("Телеуправление МИП: №" + (mip != null ? mip.getSerialString() : 0), icon, true);
        this.mip = mip;
        this.alt = alt;
        int tuCount = mip.getTuCount();
        if (!iec61850Support) {
            if (tuCount > 0) {
                chChan = new OfficeCheckBox[tuCount];
            }
            createComponents();
        } else {
            createComponentsIec61850(tuCount);
        }
        OfficeUtils.center(this);
    }

    /**
     * Builds the titled panel for channel chan and fills chChan[idx..idx+2] with its ВКЛ, ВЫКЛ and
     * АПВ БЛОК boxes, so the caller must pass idx = 3 * chan. The caption reflects alt[chan]: 0
     * means breaker-control mode, non-zero means separate control, and a channel beyond the end of
     * alt is marked as unknown.
     */
    private JComponent createChannel(int chan, int idx) {
        OfficePanel home = new OfficePanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.ipady = 4;
        gbc.ipadx = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        int y = 0;
        home.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Канал ТУ №" + (chan + 1)));
        if (alt.length > chan && alt[chan] == 0) {
            home.add(new JLabel("<html><font color='red'><center>Канал в режиме управления высоковольтным выключателем!", JLabel.CENTER),
                    OfficeUtils.bc(gbc, 0, y++, 3, 1, 0.0, 0.0));

        } else if (alt.length > chan && alt[chan] != 0) {
            home.add(new JLabel("<html><center>Канал в режиме раздельного управления.", JLabel.CENTER),
                    OfficeUtils.bc(gbc, 0, y++, 3, 1, 0.0, 0.0));
        } else if (alt.length <= chan) {
            home.add(new JLabel("<html><font color='red'><center><i>Мода управления канала неизвестна!", JLabel.CENTER),
                    OfficeUtils.bc(gbc, 0, y++, 3, 1, 0.0, 0.0));
        }
        chChan[idx] = new OfficeCheckBox("Выход 1 (ВКЛ)", false);
        chChan[idx + 1] = new OfficeCheckBox("Выход 2 (ВЫКЛ)", false);
        chChan[idx + 2] = new OfficeCheckBox("Выход 3 (АПВ БЛОК)", false);
        home.add(chChan[idx], OfficeUtils.bc(gbc, 0, y, 1, 1, 1.0, 0.0));
        home.add(chChan[idx + 1], OfficeUtils.bc(gbc, 1, y, 1, 1, 1.0, 0.0));
        home.add(chChan[idx + 2], OfficeUtils.bc(gbc, 2, y++, 1, 1, 1.0, 0.0));
        return home;
    }

    /**
     * Lays out one row per channel (label, "Включить" sending "I<n>", "Выключить" sending "O<n>")
     * in a tuCount x 3 compact grid. The pulse-mode radio buttons go in a ButtonGroup on the east
     * side, so at most one is selected and the first starts selected.
     */
    private JComponent createIec61850Panel(int tuCount) {
        OfficePanel p = new OfficePanel(new SpringLayout());
        for (int i = 0; i < tuCount; i++) {
            p.add(new JLabel("Канал №" + (i + 1) + ":"));
            OfficeCommandButton b = new OfficeCommandButton(" Включить ", null);
            b.setActionCommand("I" + i);
            b.addActionListener(this);
            p.add(b);
            b = new OfficeCommandButton(" Выключить ", null);
            b.setActionCommand("O" + i);
            b.addActionListener(this);
            p.add(b);
        }
        SpringUtilities.makeCompactGrid(p, tuCount, 3, 2, 2, 2, 2);
        OfficePanel p1 = new OfficePanel(new BorderLayout(2, 2));
        p1.add(p, BorderLayout.CENTER);
        Box p2 = Box.createVerticalBox();
        ButtonGroup bg = new ButtonGroup();
        for (int i = 0; i < rbMode.length; i++) {
            p2.add(rbMode[i]);
            bg.add(rbMode[i]);
        }
        p2.add(Box.createVerticalGlue());
        p1.add(p2, BorderLayout.EAST);
        return p1;
    }

    /**
     * Builds the mode value for switchTu: bit 0 is the on flag and bits 2 and up hold the selected
     * radio index plus one. For example, on with "Длинный импульс" (index 1) gives 1 | (2 << 2) =
     * 9. If no radio is selected only the on flag is returned.
     */
    private int getMode(boolean on) {
        int mode = on ? 1 : 0;
        for (int i = 0; i < rbMode.length; ++i) {
            if (rbMode[i].isSelected()) {
                mode |= ((i + 1) << 2);
                return mode;
            }
        }
        return mode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the IEC 61850 channel buttons register this listener. The digits after the prefix
        // are the zero-based channel index; "I2" switches channel 2 on with the current pulse
        // mode.
        String cmd = e.getActionCommand();
        if (cmd.startsWith("I")) {
            int idx = Integer.valueOf(cmd.substring(1));
            switchTu(idx, getMode(true));
        } else if (cmd.startsWith("O")) {
            int idx = Integer.valueOf(cmd.substring(1));
            // Switching off sends mode 0 directly rather than getMode(false), so the pulse-mode
            // radios have no effect on the off command.
            switchTu(idx, 0);
        }
    }

    /**
     * Sends the channel number and mode as the argument pair of a telecontrol-subcode request
     * through a fresh ST500Processor for this device. On any protocol or I/O failure the error is
     * shown and logged, stored as the device's error message, and the device's packet is cleared,
     * so callers see a failed exchange rather than a stale packet.
     */
    public void switchTu(int tuNumber, int mode) {
        Arguments arg = new Arguments(7, Subcodes61850.SUBCODE_TU, 0,
                new Object[]{tuNumber, mode});
        ST500Processor proc = new ST500Processor(mip);
        try {
            proc.dialog(true, true, arg);
        } catch (IOException | STCommandErrorException | STHeaderFormatException | STPacketFormatException e) {
            Common.displayError(LOG, mip, e);
            mip.setErrorMessage(e.getMessage());
            mip.setPacket(null);
        } catch (STNotRespondedException e) {
            Common.displayError(LOG, mip, e);
            mip.setErrorMessage(e.getMessage());
            mip.setPacket(null);
        }
    }

    /**
     * The tuCount == 0 branch does not advance y, so the separator lands in row 0 next to the
     * notice.
     */
    private void createComponentsIec61850(int tuCount) {
        OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
        OfficePanel home = new OfficePanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.ipady = 4;
        gbc.ipadx = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        int y = 0;
        if (tuCount == 0) {
            home.add(new JLabel("<html><font color='red'><b>Данная модель не имеет ТУ", JLabel.CENTER),
                    OfficeUtils.bc(gbc, 0, y, 1, 1, 1.0, 0.0));
        } else {
            // Предупреждение
            home.add(new JLabel(WARNING_TEST_61850), OfficeUtils.bc(gbc, 0, y++, 4, 1, 1.0, 0.0));
            // Кнопки каналов и режим
            home.add(createIec61850Panel(tuCount), OfficeUtils.bc(gbc, 0, y++, 4, 1, 1.0, 0.0));
        }
        // The separator is the only component with weighty 1.0, so it takes up all spare vertical
        // space and keeps the rows above it packed at the top.
        home.add(new OfficeSeparator(JSeparator.HORIZONTAL), OfficeUtils.bc(gbc, 0, y, 1, 1, 1.0, 1.0));
        cont.setBorder(new EmptyBorder(8, 4, 4, 4));
        cont.add(home, BorderLayout.CENTER);
        cont.add(createCommands(true), BorderLayout.SOUTH);
        setContentPane(cont);
        // pack runs after the content pane is set so the dialog sizes to its content, and resizing
        // is then turned off to keep that size.
        pack();
        setResizable(false);
    }

    private void createComponents() {

        OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
        OfficePanel home = new OfficePanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.ipady = 4;
        gbc.ipadx = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        int y = 0;
        // chChan is null only when the device reports no outputs, which is why it serves as the
        // "no telecontrol" test here.
        if (chChan == null) {
            home.add(new JLabel("<html><font color='red'><b>Данная модель не имеет ТУ", JLabel.CENTER),
                    OfficeUtils.bc(gbc, 0, y, 1, 1, 1.0, 0.0));
        } else {
            // Предупреждение
            home.add(new JLabel(WARNING_TEST), OfficeUtils.bc(gbc, 0, y++, 4, 1, 1.0, 0.0));
            // Предупреждение2 
            home.add(new JLabel(WARNING_BOTH_OUTPUTS), OfficeUtils.bc(gbc, 0, y++, 4, 1, 1.0, 0.0));
            // Флажки выходов
            for (int i = 0, ch = 1; i < chChan.length; i += 3, ++ch) {
                // i steps by 3 through the check-box array while ch counts channels from 1, so
                // channel ch - 1 owns boxes i to i + 2.
                home.add(createChannel(ch - 1, i), OfficeUtils.bc(gbc, 0, y++, 4, 1, 0.0, 0.0));
            }
        }
        home.add(new OfficeSeparator(JSeparator.HORIZONTAL), OfficeUtils.bc(gbc, 0, y, 1, 1, 1.0, 1.0));
        cont.setBorder(new EmptyBorder(8, 4, 4, 4));
        cont.add(home, BorderLayout.CENTER);
        cont.add(createCommands(false), BorderLayout.SOUTH);
        setContentPane(cont);
        pack();
        setResizable(false);
    }

    /**
     * In IEC 61850 mode the duration spinner and execute button are left out and only the close
     * button is shown. The execute listener is still attached, but the button is never added to
     * the dialog.
     */
    private JComponent createCommands(boolean iec61850) {
        Box box = Box.createHorizontalBox();
        if (!iec61850) {
            box.add(new JLabel("Длительность импульса, мс:"));
            box.add(spDur);
            box.add(Box.createHorizontalStrut(4));
            box.add(Box.createHorizontalGlue());
            box.add(cmdChange);
            box.add(Box.createHorizontalStrut(4));
        } else {
            box.add(Box.createHorizontalGlue());
        }
        box.add(cmdClose);
        cmdClose.addActionListener((ActionEvent e) -> {
            dispose();
        });
        cmdChange.addActionListener((ActionEvent e) -> {
            // drive returns null when the user cancels the confirmation or the password prompt. In
            // those cases no success report is shown.
            if (drive() != null) {
                Common.showReport("Команда телеуправления выполнена.");
            }
        });
        return box;
    }

    /**
     * Each check box maps to one bit, in array order: box i sets bit 2^i. For example, ticking
     * channel 1 ВЫКЛ (box 1) and channel 2 ВКЛ (box 3) gives 2 + 8 = 10.
     */
    private int getMask() {
        int mask = 0;
        int chan = 0;
        for (OfficeCheckBox c : chChan) {
            if (c.isSelected()) {
                mask |= (int) Math.pow(2, chan);
            }
            ++chan;
        }
        return mask;
    }

    private int getDuration() {
        return (Integer) spDur.getValue();
    }

    /**
     * Bits 1 and 2 are channel 1's ВКЛ and ВЫКЛ, and bits 8 and 16 are channel 2's. Sending both
     * together on a channel in breaker-control mode (alt == 0) needs an explicit Yes, and any
     * other answer aborts. Only the first two channels are checked this way.
     */
    private ST500Packet drive() {
        int mask = getMask();
        if (((mask & 1) != 0 && (mask & 2) != 0 && alt.length > 0 && (alt[0] == 0))
                || (((mask & 8) != 0 && (mask & 16) != 0 && alt.length > 1 && (alt[1] == 0)))) {
            if (JOptionPane.showConfirmDialog(this, "<html><center><font color='red'><b>Внимание важно:</b></font></center>"
                    + "если каналы телеуправления подключены к рабочей схеме<br>"
                    + "<b>одновременная подача импульса на выходы ВКЛ. и ВЫКЛ</b> может вызвать проблемы!<br>"
                    + "Вы уверены, что хотите продолжить?", "ТУ", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        // A password of -1 means the user cancelled the prompt, so nothing is sent.
        int password = Common.getUserPassword(this);
        if (password == -1) {
            return null;
        }
        int duration = getDuration();
        // The command carries the password, the output mask and the duration in that order, and
        // the returned packet is passed back to the execute button's listener.
        return ST500DataChanger.getInstance().execute(mip, ST500Command.TU_DRIVE, new Object[]{password, mask, duration});
    }
}
