// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.console.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import st.utils.common.STUtilities;

/**
 * A window that shows the program's log: this run's lines from its log file, then each new line as it comes.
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
        Logger root = Logger.getRootLogger();
        // log4j writes an event while holding the logger's lock, so no line falls between the
        // file read and the new appender.
        synchronized (root) {
            Enumeration<?> appenders = root.getAllAppenders();
            while (appenders.hasMoreElements()) {
                Object a = appenders.nextElement();
                if (a instanceof FileAppender) {
                    text.append(readLog(((FileAppender) a).getFile()));
                }
            }
            root.addAppender(appender);
        }
    }

    private static String readLog(String fileName) {
        try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
            long start = Math.min(STUtilities.getLogStart(), file.length());
            byte[] b = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(b);
            return new String(b, Charset.defaultCharset());
        } catch (IOException e) {
            return "";
        }
    }

    public static StConsole getInstance() {
        if (instance == null) {
            instance = new StConsole();
        }
        return instance;
    }
}
