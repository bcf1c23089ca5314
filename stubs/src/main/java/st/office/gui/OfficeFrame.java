// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * The main window: a tool bar with the system menu button and the quick actions, the ribbon
 * under it, the content, and a status bar at the bottom.
 */
public class OfficeFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final OfficeStatusBar statusBar = new OfficeStatusBar();
    private final JToolBar topBar = new JToolBar();
    private final JButton systemButton = new JButton("☰");
    private JPopupMenu systemMenu;

    public OfficeFrame(String title, ImageIcon icon, OfficeTabbedPane ribbon, JComponent content) {
        super(title);
        if (icon != null) {
            setIconImage(icon.getImage());
        }
        topBar.setFloatable(false);
        systemButton.setToolTipText("Меню");
        systemButton.addActionListener(e -> {
            if (systemMenu != null) {
                systemMenu.show(systemButton, 0, systemButton.getHeight());
            }
        });
        JPanel north = new JPanel(new BorderLayout());
        north.add(topBar, BorderLayout.NORTH);
        north.add(ribbon, BorderLayout.CENTER);
        JPanel root = new JPanel(new BorderLayout());
        root.add(north, BorderLayout.NORTH);
        root.add(content, BorderLayout.CENTER);
        root.add(statusBar, BorderLayout.SOUTH);
        setContentPane(root);
        setTopMenuActions(new Action[0]);
    }

    public OfficeStatusBar getStatusBar() {
        return statusBar;
    }

    public void setSystemMenu(JPopupMenu menu) {
        systemMenu = menu;
    }

    /**
     * The quick actions beside the system menu button; null stands for a separator.
     */
    public void setTopMenuActions(Action[] actions) {
        topBar.removeAll();
        topBar.add(systemButton);
        topBar.addSeparator();
        for (Action a : actions) {
            if (a == null) {
                topBar.addSeparator();
            } else {
                JButton b = topBar.add(a);
                b.setText(String.valueOf(a.getValue(Action.NAME)).replace("\n", " "));
            }
        }
        topBar.revalidate();
    }

    public static class OfficeStatusBar extends JLabel {

        private static final long serialVersionUID = 1L;

        OfficeStatusBar() {
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                    BorderFactory.createEmptyBorder(2, 6, 2, 6)));
            setText(" ");
        }

        public void setStatusString(String text) {
            setText(text == null || text.isEmpty() ? " " : text);
        }
    }
}
