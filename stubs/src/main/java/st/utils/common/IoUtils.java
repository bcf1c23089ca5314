// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.common;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class IoUtils {

    /**
     * userHome gives the user's home folder; otherwise the program's own folder, the working
     * directory.
     */
    public static String getHomeDir(boolean userHome) {
        return userHome ? System.getProperty("user.home") : ".";
    }

    /**
     * Creates or overwrites the file, and the folders above it that are missing.
     */
    public static void writeFile(String path, String text) throws IOException {
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asks where to save a file of the given kind; null when the user cancels.
     */
    public static PrintWriter showSave(Component parent, String description, String extension, ImageIcon icon) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = chooser.getSelectedFile();
        if (!f.getName().toLowerCase().endsWith("." + extension)) {
            f = new File(f.getPath() + "." + extension);
        }
        try {
            return new PrintWriter(f, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static String getPathForDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
