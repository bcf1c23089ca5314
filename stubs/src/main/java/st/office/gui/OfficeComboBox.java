// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JComboBox;

@SuppressWarnings({"rawtypes", "unchecked"})
public class OfficeComboBox extends JComboBox {

    private static final long serialVersionUID = 1L;

    public OfficeComboBox() {
        super();
    }

    public OfficeComboBox(Object[] items) {
        super(items);
    }
}
