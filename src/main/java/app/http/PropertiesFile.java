package app.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A key/value store kept in a properties file, read once and written on every set
 * (the store behind Pref and AppSettings).
 */
public class PropertiesFile {

    private final Properties props = new Properties();
    private final File file;

    public PropertiesFile(File file) {
        this.file = file;
        // A missing file starts empty. A read failure is printed, and whatever was loaded before
        // it is kept.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                System.err.println("Could not read " + file + ": " + e.getMessage());
            }
        }
    }

    public synchronized String get(String key, String def) {
        // def is returned only when the key is absent, not when its value is empty.
        return props.getProperty(key, def);
    }

    /** Stores the value (null removes the key) and saves the file. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        // Every set rewrites the whole file. When the write fails, the new value lives in memory
        // only.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            System.err.println("Could not write " + file + ": " + e.getMessage());
        }
    }
}
