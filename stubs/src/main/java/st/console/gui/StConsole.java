// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.console.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import st.utils.common.STUtilities;

/**
 * A window that shows the program's log as it comes, from the moment it is first asked for.
 */
public class StConsole extends JFrame {

    private static final long serialVersionUID = 1L;

    private static StConsole instance;

    private final JTextArea text = new JTextArea();

    private StConsole() {
        super("Консоль");
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        Configuration cfg = Configuration.getInstance();
        setBounds(cfg.getInt("console-window-left", 0), cfg.getInt("console-window-top", 0), 800, 400);
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                String line = getLayout().format(event);
                SwingUtilities.invokeLater(() -> {
                    text.append(line);
                    text.setCaretPosition(text.getDocument().getLength());
                });
            }

            @Override
            public boolean requiresLayout() {
                return true;
            }

            @Override
            public void close() {
            }
        };
        appender.setLayout(new PatternLayout(STUtilities.LOG_PATTERN));
        Logger.getRootLogger().addAppender(appender);
    }

    public static StConsole getInstance() {
        if (instance == null) {
            instance = new StConsole();
        }
        return instance;
    }
}
