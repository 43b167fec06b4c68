package app.core.common;

import app.core.utilities.Pref;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Paths of the config folder (&lt;user.home&gt;/.app) and of the data folder with its
 * subfolders. The data folder is Pref's "overrideDataFolder" when set, else the config folder.
 * The icons folder is also the images folder.
 */
public class AppDirectories {

    /** (device, code) pairs already announced in this session. */
    private static final Set<String> seenSecureCodes = new HashSet<>();

    private AppDirectories() {
    }

    /**
     * Always under user.home, whatever the data folder override is, so the config folder never
     * moves with the data.
     */
    public static String getConfigFolder() {
        return System.getProperty("user.home") + File.separator + ".app";
    }

    public static String getDataFolder() {
        // A blank override counts as unset and falls back to the config folder.
        String override = Pref.getInstance().getString("overrideDataFolder");
        if (override != null && !override.isBlank()) {
            return override;
        }
        return getConfigFolder();
    }

    /** Reads a JSON array file of the data folder; a missing file gives an empty array. */
    public static JSONArray readDataArray(String fileName) throws IOException {
        File f = new File(getDataFolder(), fileName);
        // A missing file gives an empty array, but a file that is present and not a valid JSON
        // array throws from the JSONArray constructor.
        return f.isFile() ? new JSONArray(Files.readString(f.toPath(), StandardCharsets.UTF_8)) : new JSONArray();
    }

    /** Writes a JSON array file of the data folder. */
    public static void writeDataArray(String fileName, JSONArray arr) throws IOException {
        File f = new File(getDataFolder(), fileName);
        // The parent is created first because an overridden data folder may not exist yet. The
        // mkdirs result is ignored, so a folder that cannot be created shows up as an IOException
        // from writeString.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), arr.toString(2), StandardCharsets.UTF_8);
    }

    private static String sub(String name) {
        return getDataFolder() + File.separator + name;
    }

    public static String getPagesFolder() {
        return sub("pages");
    }

    public static String getIconsFolder() {
        return sub("icons");
    }

    /**
     * These three aliases and getIconsFolder must keep resolving to the same folder, since icons
     * and images share it.
     */
    public static String getIconsDirectory() {
        return getIconsFolder();
    }

    public static String getImagesDirectory() {
        return getIconsFolder();
    }

    public static String getImagesDir() {
        return getIconsFolder();
    }

    public static String getPluginsFolder() {
        return sub("plugins");
    }

    public static String getBackupsFolder() {
        return sub("backups");
    }

    public static String getLogsFolder() {
        return sub("logs");
    }

    public static String getTempFolder() {
        return sub("temp");
    }

    public static String getIntegrationFolder(String name) {
        return sub("integrations") + File.separator + name;
    }

    /** Creates the config folder and the integrations root. */
    public static void initFolders() {
        new File(getConfigFolder()).mkdirs();
        // Integrations live under the data folder, which differs from the config folder when the
        // override is set.
        new File(sub("integrations")).mkdirs();
    }

    /** True only the first time this (device, code) pair is seen in this session. */
    public static synchronized boolean isNewSecureCode(String deviceName, String code) {
        // The newline separator keeps ("ab", "c") and ("a", "bc") apart unless a part itself holds
        // a newline. The set is never cleared, so it grows for the whole session.
        return seenSecureCodes.add(deviceName + "\n" + code);
    }
}
