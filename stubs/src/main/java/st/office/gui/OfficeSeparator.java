// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JSeparator;

public class OfficeSeparator extends JSeparator {

    private static final long serialVersionUID = 1L;

    public OfficeSeparator(int orientation) {
        super(orientation);
    }
}
