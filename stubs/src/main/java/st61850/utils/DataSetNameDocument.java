// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text that stays a valid IEC 61850 data set name: a Latin letter first, then Latin letters,
 * digits and underscores, 32 characters at most. Input that would break this is refused.
 */
public class DataSetNameDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;

    public static final int MAX_LENGTH = 32;

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        String text = getText(0, getLength());
        String result = text.substring(0, offs) + str + text.substring(offs);
        if (result.length() <= MAX_LENGTH && result.matches("[A-Za-z][A-Za-z0-9_]*")) {
            super.insertString(offs, str, a);
        }
    }
}
