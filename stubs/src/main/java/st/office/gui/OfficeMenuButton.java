// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A big ribbon button: the action's icon above its name, which a "\n" splits over two lines.
 */
public class OfficeMenuButton extends JButton {

    private static final long serialVersionUID = 1L;

    public OfficeMenuButton(Action action) {
        super(action);
        setVerticalTextPosition(BOTTOM);
        setHorizontalTextPosition(CENTER);
        setFocusable(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
    }

    @Override
    public void setText(String text) {
        super.setText(text != null && text.contains("\n")
                ? "<html><center>" + text.replace("\n", "<br>") + "</center></html>" : text);
    }
}
