package app.http;

import app.core.common.AppDirectories;

import java.io.File;

/**
 * The application settings, kept in &lt;user.home&gt;/.app/settings.properties (a fixed place,
 * read before the data folder is chosen) and saved on every set.
 */
public class AppSettings {

    private static AppSettings instance;

    /**
     * The path is fixed when the singleton is first created, in the config folder rather than the
     * data folder.
     */
    private final PropertiesFile store = new PropertiesFile(
            new File(AppDirectories.getConfigFolder(), "settings.properties"));

    private AppSettings() {
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static AppSettings get() {
        return getInstance();
    }

    public String getString(String key, String def) {
        return store.get(key, def);
    }

    public void setString(String key, String value) {
        // Each set saves the file.
        store.set(key, value);
    }

    public boolean getBoolean(String key, boolean def) {
        String v = getString(key, null);
        // Absent or blank gives def. Any text other than "true" (any case) gives false, e.g. "yes"
        // gives false.
        return v == null || v.isBlank() ? def : Boolean.parseBoolean(v.trim());
    }

    public double getDouble(String key, double def) {
        try {
            // A missing key reads as "" and fails to parse, giving def; so does text like "1,5".
            return Double.parseDouble(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setDouble(String key, double value) {
        // String.valueOf writes e.g. 0.75 as "0.75", which getDouble reads back.
        setString(key, String.valueOf(value));
    }
}
