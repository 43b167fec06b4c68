package app.http;

/**
 * Feature switches of this build.
 */
public class Capabilities {

    private Capabilities() {
    }

    /** The main window has a Settings tab. */
    public static boolean hasSettingsScreen() {
        // Always true, so every platform shows the Settings tab.
        return true;
    }

    /** The button editor offers the shortcut control type (key shortcuts are sent on Windows only). */
    public static boolean isShortcutControlSupported() {
        return PlatformUtils.isWindows();
    }
}
