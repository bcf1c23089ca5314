// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JCheckBox;

public class OfficeCheckBox extends JCheckBox {

    private static final long serialVersionUID = 1L;

    public OfficeCheckBox(String text, boolean selected) {
        super(text, selected);
        setOpaque(false);
    }
}
