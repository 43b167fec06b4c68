package app.core.utilities;

import app.core.common.AppDirectories;
import app.http.PropertiesFile;

import java.io.File;

/**
 * The user preferences, kept in &lt;user.home&gt;/.app/pref.properties and saved on every set.
 * Typed getters give the defaults when a key is missing or unreadable.
 */
public class Pref {

    /** TCP port of the device server and of the single-instance check. */
    public static final int DEFAULT_PORT = 12136;
    public static final int DEFAULT_UDP_PORT = 12138;
    public static final int DEFAULT_WIFI_PORT = 12139;
    public static final int DEFAULT_ANDROID_PORT = 12140;

    private static Pref instance;

    /**
     * Created together with the singleton on the first getInstance call.
     */
    private final PropertiesFile store = new PropertiesFile(
            new File(AppDirectories.getConfigFolder(), "pref.properties"));

    private Pref() {
    }

    public static synchronized Pref getInstance() {
        if (instance == null) {
            instance = new Pref();
        }
        return instance;
    }

    public static Pref get() {
        return getInstance();
    }

    /** The stored text, or "" when the key is not set. */
    public String getString(String key) {
        // The typed getters rely on this "" default: they call trim() without a null check.
        return store.get(key, "");
    }

    public void setString(String key, String value) {
        store.set(key, value);
    }

    public void putString(String key, String value) {
        setString(key, value);
    }

    private int getInt(String key, int def) {
        try {
            // Trimmed, so " 8080 " still parses. "", "abc" or a number outside the int range gives
            // def.
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private boolean getBoolean(String key, boolean def) {
        String v = getString(key).trim();
        // Only an empty value gives the default. Any other text except "true" (in any case), for
        // example "yes", reads as false.
        return v.isEmpty() ? def : Boolean.parseBoolean(v);
    }

    public double getDouble(String key, double def) {
        try {
            // parseDouble accepts "NaN" and "Infinity", so those are returned instead of the
            // default.
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void putDouble(String key, double value) {
        // String.valueOf always writes a dot as decimal separator, which parseDouble reads back.
        setString(key, String.valueOf(value));
    }

    public int getPort() {
        return getInt("port", DEFAULT_PORT);
    }

    public int getUdpPort() {
        return getInt("udpPort", DEFAULT_UDP_PORT);
    }

    /** The port shown to the phone (bottom bar, QR code): the device server's {@link #getPort()}. */
    public int getOscPort() {
        // Same key as getPort, so changing "port" moves both values.
        return getPort();
    }

    public int getWifiPort() {
        return getInt("wifiPort", DEFAULT_WIFI_PORT);
    }

    public int getAndroidPort() {
        return getInt("androidPort", DEFAULT_ANDROID_PORT);
    }

    public String getBasePath() {
        return getString("basePath");
    }

    public void setBasePath(String path) {
        setString("basePath", path);
    }

    public void setConnectionType(String type) {
        setString("connectionType", type);
    }

    public boolean usePremadeControls() {
        return getBoolean("usePremadeControls", false);
    }

    public boolean isDevToolsEnabled() {
        return getBoolean("devTools", false);
    }

    public boolean isFirewallWarningDisabled() {
        return getBoolean("firewallWarningDisabled", false);
    }

    public boolean isLogRegexMode() {
        return getBoolean("logRegexMode", false);
    }

    public void setLogRegexMode(boolean regex) {
        setString("logRegexMode", String.valueOf(regex));
    }

    /** Whether Escape closes the editor windows. */
    public boolean isCloseOnEscape() {
        // Defaults to true. Only a stored non-empty value other than "true" turns it off.
        return getBoolean("closeOnEscape", true);
    }

    public boolean isEscapeToClose() {
        return isCloseOnEscape();
    }

    public int getProfileId() {
        return getInt("profileId", 0);
    }

    public void setProfileId(int id) {
        setString("profileId", String.valueOf(id));
    }

    public int getThemeId() {
        // An id that no theme has falls back to the first theme in OptionsCodec.
        return getInt("themeId", 0);
    }

    public void setThemeId(int id) {
        setString("themeId", String.valueOf(id));
    }

    /** Whether the editor title bar shows the profile and theme selectors. */
    public boolean isSelectorsInTitleBar() {
        return getBoolean("selectorsInTitleBar", true);
    }

    public String getLastImageFolder() {
        return getString("lastImageFolder");
    }

    public void setLastImageFolder(String folder) {
        setString("lastImageFolder", folder);
    }

    /** Edge length in pixels of button image thumbnails. */
    public int getThumbSize() {
        return getInt("thumbSize", 128);
    }
}
