// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * One group of the ribbon: its buttons above, its title below.
 */
public class OfficeMenuPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public OfficeMenuPanel(String title, JComponent content) {
        super(new BorderLayout(2, 2));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        add(content, BorderLayout.CENTER);
        add(new JLabel(title, SwingConstants.CENTER), BorderLayout.SOUTH);
    }
}
