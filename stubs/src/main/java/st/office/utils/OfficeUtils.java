// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import st.office.gui.OfficeFrame;
import st.office.gui.OfficeMenuBarPanel;
import st.office.gui.OfficeMenuButton;
import st.office.gui.OfficeMenuPanel;
import st.office.gui.OfficeSeparator;
import st.office.gui.OfficeTabbedPane;

public class OfficeUtils {

    private static final Logger logger = Logger.getLogger(OfficeUtils.class);

    public static GridBagConstraints bc(GridBagConstraints gbc, int x, int y, int w, int h, double weightx, double weighty) {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        return gbc;
    }

    public static void center(Window w) {
        w.setLocationRelativeTo(null);
    }

    public static void setupJTable(JTable t) {
        t.setRowHeight(20);
        t.setShowGrid(true);
        t.setFillsViewportHeight(true);
        t.setIntercellSpacing(new Dimension(1, 1));
        t.getTableHeader().setReorderingAllowed(false);
    }

    /**
     * An action named label (a "\n" splits it over two lines on a big button) whose
     * ACTION_COMMAND_KEY is command; firing it calls method on target with the command.
     */
    public static Action createAction(String label, Icon icon, String command, String description, final Method method,
            final Object target) {
        Action a = new AbstractAction(label) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (method == null) {
                    return;
                }
                try {
                    method.invoke(target, getValue(ACTION_COMMAND_KEY));
                } catch (ReflectiveOperationException ex) {
                    logger.error("action " + getValue(ACTION_COMMAND_KEY) + " failed", ex);
                }
            }
        };
        a.putValue(Action.SMALL_ICON, toImageIcon(icon));
        a.putValue(Action.ACTION_COMMAND_KEY, command);
        if (description != null) {
            a.putValue(Action.SHORT_DESCRIPTION, description);
        }
        return a;
    }

    /**
     * The same, with one of this library's own icons.
     */
    public static Action createAction(String label, String iconPath, String command, String description, Method method,
            Object target) {
        return createAction(label, getIcon(iconPath), command, description, method, target);
    }

    private static ImageIcon toImageIcon(Icon icon) {
        if (icon == null || icon instanceof ImageIcon) {
            return (ImageIcon) icon;
        }
        BufferedImage b = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, b.getGraphics(), 0, 0);
        return new ImageIcon(b);
    }

    /**
     * One of this library's own icons; a blank one where the library has none at that path.
     */
    public static ImageIcon getIcon(String path) {
        URL u = OfficeUtils.class.getResource("/st/office/resources/" + path);
        if (u != null) {
            return new ImageIcon(u);
        }
        int size = path.startsWith("32/") ? 32 : 16;
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }

    public static ImageIcon getIconSmall(ImageIcon icon) {
        return scale(icon, 16);
    }

    public static ImageIcon getIcon32(ImageIcon icon) {
        return scale(icon, 32);
    }

    private static ImageIcon scale(ImageIcon icon, int size) {
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    public static JMenuItem createMenuItem(Action action) {
        JMenuItem item = new JMenuItem(action);
        item.setText(String.valueOf(action.getValue(Action.NAME)).replace("\n", " "));
        return item;
    }

    /**
     * A ribbon group of big buttons, one for each action; null stands for a separator.
     */
    public static OfficeMenuPanel createOfficeMenuPanel(String title, boolean collapsible, Action[] actions) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(1, 1, 1, 1);
        int x = 0;
        for (Action a : actions) {
            p.add(a == null ? new OfficeSeparator(SwingConstants.VERTICAL) : new OfficeMenuButton(a),
                    bc(gbc, x++, 0, 1, 1, 0, 1));
        }
        return createOfficeMenuPanel(title, collapsible, p);
    }

    public static OfficeMenuPanel createOfficeMenuPanel(String title, boolean collapsible, JComponent content) {
        return new OfficeMenuPanel(title, content);
    }

    public static OfficeMenuBarPanel createOfficeMenuBarPanel(OfficeMenuPanel[] groups) {
        return new OfficeMenuBarPanel(groups);
    }

    public static OfficeFrame createOfficeFrame(String title, ImageIcon icon, OfficeTabbedPane ribbon, JComponent content) {
        return new OfficeFrame(title, icon, ribbon, content);
    }
}
