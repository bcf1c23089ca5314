/*
 * A dialog for changing the device's serial exchange speed. The user picks an entry and presses
 * Change. The handler turns the list position into a speed code and sends it over the current
 * link. It then reopens the port at the matching speed and, if the checkbox is ticked, asks the
 * device to store the value. setVisible() then hands the caller the code that was set, or -1 when
 * the change did not end fully.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import jssc.SerialPort;
import jssc.SerialPortException;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeComboBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.ST500SerialPort;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.utils.Common;

/**
 * Диалог установки скорости обмена.
 */

public class ST500SetBaudRateDialog extends OfficeDialog {
    private static final long serialVersionUID = -4023832066799714272L;
    private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
    private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());
    private final OfficeCommandButton cmdHelp = new OfficeCommandButton(" Справка ", Common.getHelpIcon());
    /**
     * Holds the choices from ST500Protocol.AVAILABLE_BAUDRATES; getBaudrate turns the selected
     * position into the code sent to the device.
     */
    private final OfficeComboBox cmbBr
            = new OfficeComboBox(ST500Protocol.AVAILABLE_BAUDRATES);
    private final OfficeCheckBox chSave = new OfficeCheckBox(
            "Сохранить изменения в память МИП", true);
    private final JLabel lbSave = new JLabel(
             "<html><center><small>Если флажок установлен, новое значение скорости<br>"
            +"будет сохранено с память устройства. Если нет,<br>"
            +"то новое значение скорости будет действовать<br>"
            +"до очередной перезагрузки (выключения) устройства.<br>"
            +"<font color='#880000'>Рекомендуется убедиться, что на вновь установленной<br>"
            +"скорости обмен с устройством идет без сбоев,<br>"
            +"после чего сохранить значение скорости в память.", SwingConstants.CENTER
    );
    /**
     * The device being reconfigured; realChange swaps its serial port object, so the caller's
     * device ends up with the new connection or with none.
     */
    private ST500 mip = null;
    /**
     * Starts as the caller's code and stays so if the dialog is closed without changing. The
     * Change handler overwrites it with the new code, or with -1 when realChange returns null.
     */
    private int baudrate = 0;

    public ST500SetBaudRateDialog(ST500 mip, int baudrate, ImageIcon icon) {
        super("Скорость обмена: " + (mip != null ? mip.getSerialString() : 0), icon, true);
        this.mip = mip;
        this.baudrate = baudrate;
        createComponents();
        OfficeUtils.center(this);
        cmbBr.setSelectedItem("" + baudrate);
    }

    private void createComponents() {
        OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
        OfficePanel home = new OfficePanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.ipady = 4; gbc.ipadx = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        home.add(cmbBr, OfficeUtils.bc(gbc, 1, 0, 1, 1, 1, 0));
        home.add(new JLabel("Скорость обмена:"), OfficeUtils.bc(gbc, 0, 0, 1, 1, 0, 0));
        home.add(chSave, OfficeUtils.bc(gbc, 0, 1, 2, 1, 1, 0));
        home.add(lbSave, OfficeUtils.bc(gbc, 0, 2, 2, 1, 1, 0));
        home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, 3, 2, 1, 1, 1));

        cont.setBorder(new EmptyBorder(8, 4, 4, 4));
        cont.add(home, BorderLayout.CENTER);
        cont.add(createCommands(), BorderLayout.SOUTH);

        setContentPane(cont);
        pack();
        setResizable(false);
    }

    private JComponent createCommands() {
        Box box = Box.createHorizontalBox();
        box.add(cmdHelp);
        box.add(Box.createHorizontalStrut(4));
        box.add(Box.createHorizontalGlue());
        box.add(cmdChange);
        box.add(Box.createHorizontalStrut(4));
        box.add(cmdClose);

        cmdClose.addActionListener(e -> dispose());
        cmdChange.addActionListener(e -> {
            baudrate = getBaudrate();
            // A null packet means either WRITE_BRATE failed or the later SAVE_BRATE failed. Both
            // are reported as -1, even though in the second case the device and port already run
            // at the new speed.
            if (realChange(baudrate, chSave.isSelected()) == null) {
                baudrate = -1;
            }
            dispose();
        });
        cmdHelp.addActionListener(e -> showHelp());

        return box;
    }

    private void showHelp() {
        ST500HtmlHelpDialog help = new ST500HtmlHelpDialog(this, "Установка скорости");
        help.start(ST500SetBaudRateDialog.class.getResource("/st500/html/params/brate.html"));
    }

    /**
     * Выполнить диалог.
     * @return код скорости обмена последовательного порта или -1 при ошибке
     */
    public int setVisible() {
        setVisible(true);
        return baudrate;
    }

    private int getBaudrate() {
        // Codes start at 1, so the first list entry (index 0) gives code 1 and the third gives
        // code 3. No selection (index -1) would give 0.
        return cmbBr.getSelectedIndex() + 1;
    }

    /**
     * Returns the last packet received. A failed SAVE_BRATE replaces the WRITE_BRATE reply with
     * null, while a failed reconnect keeps the non-null WRITE_BRATE reply.
     */
    private ST500Packet realChange(int baudrate, boolean save) {
        ST500Packet p;

        // Меняем скорость обмена устройства
        if ((p = ST500DataChanger.getInstance().execute(
                mip, ST500Command.WRITE_BRATE, new Object[]{baudrate})) != null) {
            // Переключаемся на новую скорость обмена
            mip.getSerialPort().disconnect();
            // The port number is still read from the old port object below, because mip is
            // switched to the new port only after connect succeeds.
            ST500SerialPort port = new ST500SerialPort();
            try {
                port.connect(
                        mip.getSerialPort().getPortNumber(),
                        ST500Protocol.baudrateCodeToValue(baudrate),
                        SerialPort.PARITY_EVEN);
                mip.setSerialPort(port);

                // Если нужно - сохраняем скорость обмена в памяти устройства
                if (save) {
                    // Sent over the new port, so this also checks that exchange works at the new
                    // speed.
                    p = ST500DataChanger.getInstance().execute(mip, ST500Command.SAVE_BRATE);
                    if (p == null) {
                        JOptionPane.showMessageDialog(null,
                                  "<html>Новое значение скорости обмена не сохранено в память устройства.<br>"
                                + "После его перезагрузки будет восстановлено предыдущее значение.",
                                "Error!", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(null,
                              "<html>Новое значение скорости обмена не сохранено в память устройства.<br>"
                            + "После его перезагрузки будет восстановлено предыдущее значение.",
                          "Warning!", JOptionPane.WARNING_MESSAGE);
                }
            } catch (SerialPortException e) {
                JOptionPane.showMessageDialog(null,
                        "<html>Ошибка открытия порта <b>" + port.getPortName() + "</b> на новой скорости:"
                        + "<b><font color='#880000'> " + e + "</font></b>.",
                        "Error!", JOptionPane.ERROR_MESSAGE);
                // After a failed reopen the device is left with no serial port, and the caller
                // must reconnect before further commands.
                mip.setSerialPort(null);
            }
        }

        return p;
    }
}
