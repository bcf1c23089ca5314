// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

/**
 * A field for a whole number. Other text can't be typed in; an empty field is 0.
 */
public class OfficeNumberTextEditor extends JTextField {

    private static final long serialVersionUID = 1L;

    public OfficeNumberTextEditor(int value) {
        super(6);
        ((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter("-?\\d{0,9}"));
        setValue(value);
    }

    public int getValue() {
        try {
            return Integer.parseInt(getText());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }
}
