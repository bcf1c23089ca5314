// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * One tab of the ribbon: its groups side by side. With the help group right-aligned, the last
 * group stands at the right edge.
 */
public class OfficeMenuBarPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final OfficeMenuPanel[] groups;

    public OfficeMenuBarPanel(OfficeMenuPanel[] groups) {
        this.groups = groups;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setHelpRightAligned(false);
    }

    public void setHelpRightAligned(boolean right) {
        removeAll();
        for (int i = 0; i < groups.length; i++) {
            if (right && i == groups.length - 1) {
                add(Box.createHorizontalGlue());
            }
            add(groups[i]);
        }
        if (!right) {
            add(Box.createHorizontalGlue());
        }
        revalidate();
    }
}
