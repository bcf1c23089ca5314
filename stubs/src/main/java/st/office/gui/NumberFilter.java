// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps the text of a number editor a number, or the start of one: an edit that would make it
 * anything else is refused.
 */
class NumberFilter extends DocumentFilter {

    private final String pattern;

    NumberFilter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        String old = fb.getDocument().getText(0, fb.getDocument().getLength());
        String result = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
        if (result.matches(pattern)) {
            super.replace(fb, offset, length, text, attrs);
        }
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        replace(fb, offset, 0, text, attr);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        replace(fb, offset, length, "", null);
    }
}
