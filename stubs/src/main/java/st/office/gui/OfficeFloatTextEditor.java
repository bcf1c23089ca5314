// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JTextField;

/**
 * A field for a decimal number; a comma is taken for the decimal point. getValue() gives NaN for
 * text that is no number, so callers can refuse it.
 */
public class OfficeFloatTextEditor extends JTextField {

    private static final long serialVersionUID = 1L;

    public OfficeFloatTextEditor(float value) {
        super(8);
        setValue(value);
    }

    public float getValue() {
        try {
            return Float.parseFloat(getText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Float.NaN;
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
