// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

/**
 * The plain tabs of a dialog, with the same line of text as the ribbon's.
 */
public class OfficeSimpleTabbedPane extends OfficeTabbedPane {

    private static final long serialVersionUID = 1L;
}
