// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.common;

import java.awt.Image;
import java.io.File;
import java.nio.ByteBuffer;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class STUtilities {

    public static final String LOG_PATTERN = "%d{dd.MM.yyyy HH:mm:ss,SSS} %-5p %c{1} - %m%n";

    /**
     * Length of the log file when this run first opened it: this run's lines begin there.
     */
    private static long logStart = -1;

    /**
     * Sends the program's log to the standard output and to the file baseName.log in the working
     * directory.
     */
    public static void initLogger(String baseName) {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        root.setLevel(Level.INFO);
        root.addAppender(new ConsoleAppender(new PatternLayout(LOG_PATTERN)));
        if (logStart < 0) {
            logStart = new File(baseName + ".log").length();
        }
        try {
            root.addAppender(new FileAppender(new PatternLayout(LOG_PATTERN), baseName + ".log", true));
        } catch (java.io.IOException e) {
            root.warn("can't open log file: " + e);
        }
    }

    public static long getLogStart() {
        return logStart;
    }

    public static void setLookAndFeel() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (Exception e) {
            Logger.getLogger(STUtilities.class).warn("can't set look and feel: " + e);
        }
    }

    public static ImageIcon getSmallIcon(ImageIcon icon) {
        return new ImageIcon(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hex bytes of the whole buffer, from 0 to its limit.
     */
    public static String byteBufferToString(ByteBuffer buf) {
        return hex(buf, 0, buf.limit());
    }

    /**
     * Hex bytes of the next n bytes; the position stays where it was.
     */
    public static String byteBufferToString(ByteBuffer buf, int n) {
        return hex(buf, buf.position(), Math.min(buf.limit(), buf.position() + n));
    }

    private static String hex(ByteBuffer buf, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format(i > from ? " %02X" : "%02X", buf.get(i)));
        }
        return sb.toString();
    }
}
