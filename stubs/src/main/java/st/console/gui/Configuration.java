// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.console.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The console window's settings, kept in st-console.properties in the working directory.
 */
public class Configuration extends Properties {

    private static final long serialVersionUID = 1L;
    public static final String FILE_NAME = "st-console.properties";

    private static Configuration instance;

    private Configuration() {
        File f = new File(FILE_NAME);
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                load(in);
            } catch (IOException e) {
                Logger.getLogger(Configuration.class).warn("can't load " + FILE_NAME + ": " + e);
            }
        }
    }

    public static Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public void store() {
        try (FileOutputStream out = new FileOutputStream(FILE_NAME)) {
            store(out, null);
        } catch (IOException e) {
            Logger.getLogger(Configuration.class).warn("can't store " + FILE_NAME + ": " + e);
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(key, "" + defaultValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
