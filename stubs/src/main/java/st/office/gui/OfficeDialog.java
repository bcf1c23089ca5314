// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The program's dialog window. It declares no setVisible() without arguments: the dialogs that
 * extend it declare their own, with their own results.
 */
public class OfficeDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public OfficeDialog(String title, ImageIcon icon, boolean modal) {
        this((Window) null, title, icon, modal);
    }

    public OfficeDialog(Window owner, String title, ImageIcon icon, boolean modal) {
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        if (icon != null) {
            setIconImage(icon.getImage());
        }
    }

    public OfficeDialog(String title, ImageIcon icon, JFrame parent, boolean modal) {
        this((Window) parent, title, icon, modal);
    }

    public OfficeDialog(Frame parent, String title, boolean modal) {
        this((Window) parent, title, null, modal);
    }
}
