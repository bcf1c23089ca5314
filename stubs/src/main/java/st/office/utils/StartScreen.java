// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Shows a start screen for a moment, then starts the program's main class.
 */
public class StartScreen {

    private static final long SHOW_MSEC = 1500;
    private static URL url;

    public static void setURL(URL codeLocation) {
        url = codeLocation;
    }

    public static void start(Class<?> mainClass, String[] args) {
        JWindow w = null;
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            w = new JWindow();
            JPanel p = new JPanel(new BorderLayout());
            p.setBackground(Color.WHITE);
            p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                    BorderFactory.createEmptyBorder(30, 40, 30, 40)));
            JLabel title = new JLabel(mainClass.getPackage().getName().toUpperCase(), SwingConstants.CENTER);
            title.setFont(title.getFont().deriveFont(Font.BOLD, 22f));
            p.add(title, BorderLayout.CENTER);
            p.add(new JLabel("Загрузка... " + (url != null ? url : ""), SwingConstants.CENTER), BorderLayout.SOUTH);
            w.setContentPane(p);
            w.pack();
            w.setLocationRelativeTo(null);
            w.setVisible(true);
            try {
                Thread.sleep(SHOW_MSEC);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            mainClass.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (ReflectiveOperationException e) {
            Logger.getLogger(StartScreen.class).error("can't start " + mainClass.getName(), e);
        } finally {
            if (w != null) {
                w.dispose();
            }
        }
    }
}
