// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import st61850.protocol.data.PrpConfig;

/**
 * Edits PRP settings. Its change button calls changePrpConfig(), and the dialog closes when that
 * succeeds.
 */
public class PrpDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final PrpConfig config;
    private final JTextField flags = new JTextField();
    private final JTextField goose = new JTextField();
    private final JTextField mms = new JTextField();
    private final JTextField name = new JTextField(24);
    private final JTextField password = new JTextField();
    private final JTextField selTimeout = new JTextField();
    private final JTextField[][] tu;

    public PrpDialog(PrpConfig config, ImageIcon icon) {
        super((java.awt.Window) null, "Настройки PRP", ModalityType.APPLICATION_MODAL);
        this.config = config;
        if (icon != null) {
            setIconImage(icon.getImage());
        }
        tu = new JTextField[config.getTuNum()][3];
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        add(fields, "Флаги PRP", flags, config.getPrpFlags());
        add(fields, "Окно GOOSE", goose, config.getSlideWindowSizeGoose());
        add(fields, "Окно MMS", mms, config.getSlideWindowSizeMms());
        add(fields, "Имя устройства", name, config.getDeviceName());
        add(fields, "Пароль", password, config.getPassword());
        if (config.getTuNum() > 0) {
            add(fields, "Таймаут SELECT, мс", selTimeout, config.getSelTimeout());
        }
        for (int i = 0; i < tu.length; i++) {
            tu[i] = new JTextField[] {new JTextField(), new JTextField(), new JTextField()};
            add(fields, "ТУ" + (i + 1) + " значение", tu[i][0], config.getTuValue(i));
            add(fields, "ТУ" + (i + 1) + " режим импульса", tu[i][1], config.getPulseMode(i));
            add(fields, "ТУ" + (i + 1) + " длительность, мс", tu[i][2], config.getPulseDuration(i));
        }
        JButton change = new JButton("Изменить");
        change.addActionListener(e -> {
            if (changePrpConfig()) {
                dispose();
            }
        });
        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        p.add(fields, BorderLayout.CENTER);
        p.add(change, BorderLayout.SOUTH);
        setContentPane(p);
        pack();
        setLocationRelativeTo(null);
    }

    private static void add(JPanel p, String label, JTextField field, Object value) {
        field.setText(String.valueOf(value));
        p.add(new JLabel(label + ":"));
        p.add(field);
    }

    /**
     * The number in a field, or -1 after telling the user that it is no number from 0 to max.
     */
    private int number(JTextField field, String what, long max) {
        try {
            long v = Long.parseLong(field.getText().trim());
            if (v >= 0 && v <= max) {
                return (int) v;
            }
        } catch (NumberFormatException e) {
            // told below
        }
        JOptionPane.showMessageDialog(this, what + ": введите число от 0 до " + max, "Warning", JOptionPane.WARNING_MESSAGE);
        return -1;
    }

    /**
     * Checks the fields and copies them into the settings; false, after a message, when a field is
     * wrong.
     */
    public boolean changePrpConfig() {
        int f = number(flags, "Флаги PRP", 0xFFFF);
        int g = f < 0 ? -1 : number(goose, "Окно GOOSE", 0xFFFF);
        int m = g < 0 ? -1 : number(mms, "Окно MMS", 0xFFFF);
        int s = m < 0 ? -1 : tu.length > 0 ? number(selTimeout, "Таймаут SELECT", Integer.MAX_VALUE) : 0;
        if (s < 0) {
            return false;
        }
        if (name.getText().length() > PrpConfig.NAME_LENGTH || password.getText().length() > PrpConfig.PASSWORD_LENGTH) {
            JOptionPane.showMessageDialog(this, "Имя: не более " + PrpConfig.NAME_LENGTH + " символов, пароль: не более "
                    + PrpConfig.PASSWORD_LENGTH, "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        int[][] t = new int[tu.length][3];
        for (int i = 0; i < tu.length; i++) {
            long[] max = {0xFF, 0xFF, 0xFFFF};
            for (int j = 0; j < 3; j++) {
                if ((t[i][j] = number(tu[i][j], "ТУ" + (i + 1), max[j])) < 0) {
                    return false;
                }
            }
        }
        config.setPrpFlags(f);
        config.setSlideWindowSizeGoose(g);
        config.setSlideWindowSizeMms(m);
        config.setSelTimeout(s);
        config.setDeviceName(name.getText());
        config.setPassword(password.getText());
        for (int i = 0; i < tu.length; i++) {
            config.setTuValue(i, t[i][0]);
            config.setPulseMode(i, t[i][1]);
            config.setPulseDuration(i, t[i][2]);
        }
        return true;
    }

    public PrpConfig getPrpConfig() {
        return config;
    }

    /**
     * Shows the dialog until it is closed.
     */
    public PrpConfig setVisible() {
        setVisible(true);
        return config;
    }
}
