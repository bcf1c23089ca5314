/*
 * A dialog for editing the device's SNTP time-sync settings: server address, UTC offset, check
 * period and an on/off flag. The settings object comes from the device's current data and fills
 * the fields. On Change they are checked and written back into that same object, and it is sent to
 * the device with the user's password. setVisible() returns the object only after a successful
 * send, otherwise null.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500Sntp;
import st500.utils.Common;

/**
 * Диалог установки параметров протокола SNTP.
 */

public class ST500SntpDialog extends OfficeDialog {
    private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
    private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());
    private final OfficeCheckBox chEnabled = new OfficeCheckBox(
            "Выполнять синхронизацию времени", true);
    /**
     * Both spinners start at 0, step by 1, and cannot go below 0 or above their hex limits.
     */
    private final JSpinner spPeriod = new JSpinner(new SpinnerNumberModel(0, 0, 0x2A30, 1));
    private final JSpinner spBias = new JSpinner(new SpinnerNumberModel(0, 0, 0x5A0, 1));
    private final JTextField txtIp = new JTextField();
    private final ST500 mip;
    /**
     * Null when there is no device or its data is not SNTP settings. In that case the fields stay
     * blank and Change does nothing.
     */
    private final ST500Sntp config;
    private boolean changed = false;

    public ST500SntpDialog(ST500 mip, ImageIcon icon) {
        super("Настройки NTP МИП: №" + (mip != null ? mip.getSerialString() : 0), icon, true);
        this.mip = mip;
        if (mip != null) {
            if (mip.getData() != null && mip.getData() instanceof ST500Sntp) {
                config = (ST500Sntp)mip.getData();
            } else {
                config = null;
            }
        } else {
            config = null;
        }
        createComponents();
        OfficeUtils.center(this);
        fill(config);
    }

    /**
     * A null config clears every field, so the dialog shows empty defaults instead of stale
     * values.
     */
    private void fill(ST500Sntp cfg) {
        if (cfg != null) {
            txtIp.setText(cfg.getIpAddress());
            chEnabled.setSelected(cfg.isEnabled());
            spPeriod.setValue(cfg.getPeriod());
            spBias.setValue(cfg.getBias());
        } else {
            txtIp.setText("");
            chEnabled.setSelected(false);
            spPeriod.setValue(0);
            spBias.setValue(0);
        }
    }

    public ST500Sntp setVisible() {
        setVisible(true);
        return changed ? config : null;
    }

    private void createComponents() {
        OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
        OfficePanel home = new OfficePanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.ipady = 4; gbc.ipadx = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int y = 0;

        Font fixed = new Font("Monospaced", Font.PLAIN, 12);
        home.add(new JLabel("Адрес сервера:"), OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));
        txtIp.setColumns(17);
        txtIp.setFont(fixed);
        home.add(txtIp, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));

        home.add(new JLabel("Смещение от UTC, мин:"), OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));
        home.add(spBias, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));
        home.add(new JLabel("Период проверки, мин:"), OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));
        home.add(spPeriod, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));
        home.add(chEnabled, OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 1));
        home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 1));

        cont.setBorder(new EmptyBorder(8, 4, 4, 4));
        cont.add(home, BorderLayout.CENTER);
        cont.add(createCommands(), BorderLayout.SOUTH);

        setContentPane(cont);
        pack();
    }

    private JComponent createCommands() {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(cmdChange);
        box.add(Box.createHorizontalStrut(4));
        box.add(cmdClose);

        cmdClose.addActionListener(e -> {
            changed = false;
            dispose();
        });
        // The dialog closes only on a successful send. After a bad address, a cancelled password
        // or a failed command it stays open for another try.
        cmdChange.addActionListener(e -> {
            ST500Packet p = changeConfig();
            if (p != null) {
                changed = true;
                dispose();
                JOptionPane.showMessageDialog(null, "Пареметры SNTP изменены!", "ОК", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        return box;
    }

    private ST500Packet changeConfig() {
        if (config == null) {
            return null;
        }
        int[] ip = decompress4(txtIp.getText());
        if (!isValid(ip)) {
            JOptionPane.showMessageDialog(this, "Неверно задан сетевой адрес сервера!", "Error", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        // The fields are written into the shared config before the password prompt, so cancelling
        // it still leaves the edited values in the device's data object.
        config.setIp(ip);
        config.setBias((Integer)spBias.getValue());
        config.setPeriod((Integer)spPeriod.getValue());
        config.setEnabled(chEnabled.isSelected());

        int password = Common.getUserPassword(this);
        // -1 is taken as a cancelled password prompt, and nothing is sent.
        if (password == -1) {
            return null;
        }

        return ST500DataChanger.getInstance().execute(
                mip, ST500Command.WRITE_SNTP, true,
                new Object[]{password, config});
    }

    private static int[] decompress4(String address) {
        String[] parts = address.replace(".", ":").split(":");
        int[] result = new int[4];
        try {
            for (int i = 0; i < result.length; i++) {
                result[i] = Integer.parseInt(parts[i]);
            }
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.err.println("Exception in decopress4("+address+"): " + e);
            // Too few parts or a non-numeric part gives -1s, which isValid refuses.
            return new int[]{-1, -1, -1, -1};
        }
    }

    /**
     * Each part must lie in 0..255. The -1 error marker and typed negatives such as "-5" both fail
     * here.
     */
    private static boolean isValid(int[] address) {
        for (int i = 0; i < address.length; i++) {
            if (address[i] < 0 || address[i] > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs without a device, so the fields are blank and Change returns without sending.
     */
    public static void main(String... args) {
        new ST500SntpDialog(null, null).setVisible(true);
    }
}
