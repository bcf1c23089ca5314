// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose named components an OfficeMultySplitLayout places.
 */
public class OfficeMultySplitPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private int dividerSize = 4;

    @Override
    public void setLayout(LayoutManager layout) {
        super.setLayout(layout);
        setDividerSize(dividerSize);
    }

    public void setDividerSize(int size) {
        dividerSize = size;
        if (getLayout() instanceof OfficeMultySplitLayout) {
            ((OfficeMultySplitLayout) getLayout()).setDividerSize(size);
        }
    }
}
