// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JTextField;

/**
 * A field for a whole number. getValue() gives 0 for text that is no number.
 */
public class OfficeNumberTextEditor extends JTextField {

    private static final long serialVersionUID = 1L;

    public OfficeNumberTextEditor(int value) {
        super(6);
        setValue(value);
    }

    public int getValue() {
        try {
            return Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }
}
