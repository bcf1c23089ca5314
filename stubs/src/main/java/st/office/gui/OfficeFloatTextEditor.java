// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

/**
 * A field for a decimal number; a comma is taken for the decimal point. Other text can't be typed
 * in; an empty field is 0.
 */
public class OfficeFloatTextEditor extends JTextField {

    private static final long serialVersionUID = 1L;

    public OfficeFloatTextEditor(float value) {
        super(8);
        ((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter("-?\\d*([.,]\\d*)?([eE]-?\\d*)?"));
        setValue(value);
    }

    public float getValue() {
        try {
            return Float.parseFloat(getText().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public void setValue(float value) {
        setText(String.valueOf(value));
    }

    public float getFloat() {
        return getValue();
    }

    public void setFloat(float value) {
        setValue(value);
    }
}
