// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A small flat ribbon button: the action's small icon and name in one line.
 */
public class OfficePlainButton extends JButton {

    private static final long serialVersionUID = 1L;

    public OfficePlainButton(Action action) {
        super(action);
        setHorizontalAlignment(LEFT);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusable(false);
    }
}
