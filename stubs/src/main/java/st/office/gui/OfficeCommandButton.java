// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.Icon;
import javax.swing.JButton;

public class OfficeCommandButton extends JButton {

    private static final long serialVersionUID = 1L;

    public OfficeCommandButton(String text) {
        super(text);
    }

    public OfficeCommandButton(String text, Icon icon) {
        super(text, icon);
    }
}
