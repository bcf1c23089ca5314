// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

public class OfficeScrollPane extends JScrollPane {

    private static final long serialVersionUID = 1L;

    public OfficeScrollPane(Component view) {
        super(view);
    }
}
