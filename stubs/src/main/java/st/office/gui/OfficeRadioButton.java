// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JRadioButton;

public class OfficeRadioButton extends JRadioButton {

    private static final long serialVersionUID = 1L;

    public OfficeRadioButton(String text, boolean selected) {
        super(text, selected);
        setOpaque(false);
    }
}
