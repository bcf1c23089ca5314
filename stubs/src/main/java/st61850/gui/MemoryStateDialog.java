// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.gui;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import st61850.protocol.Processor61850;
import st61850.protocol.data.MemoryStateResult;
import st61850.utils.Device61850;

/**
 * Shows the device's IEC 61850 memory state and offers to clear it.
 */
public abstract class MemoryStateDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private boolean purged;

    public MemoryStateDialog(Device61850 device, MemoryStateResult result, Processor61850 proc, ImageIcon icon) {
        super((java.awt.Window) null, "Состояние памяти МЭК-61850", ModalityType.APPLICATION_MODAL);
        if (icon != null) {
            setIconImage(icon.getImage());
        }
        JButton purge = new JButton("Очистить");
        purge.addActionListener(e -> {
            try {
                purged = proc.purge() >= 0;
                dispose();
            } catch (Exception ex) {
                displayError(Logger.getLogger(MemoryStateDialog.class), device, ex);
            }
        });
        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.add(new JLabel("Устройство " + device.getAddressString()), BorderLayout.CENTER);
        p.add(purge, BorderLayout.SOUTH);
        setContentPane(p);
        pack();
    }

    /**
     * Shows the dialog until it is closed: true when the memory was cleared.
     */
    public boolean showDialog() {
        setVisible(true);
        return purged;
    }

    public abstract void displayError(Logger logger, Device61850 device, Exception e);
}
