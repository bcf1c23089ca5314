// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class OfficePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public OfficePanel(LayoutManager layout) {
        super(layout);
    }
}
