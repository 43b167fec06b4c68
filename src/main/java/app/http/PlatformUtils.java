package app.http;

import app.core.logging.Logger;
import app.core.messages.RestoreStageMsg;

import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.net.URL;

/**
 * Operating-system tests and the system tray icon, which is installed the first time
 * {@link #hasSystemTray()} is asked and removed by {@link #shutdown()}.
 */
public class PlatformUtils {

    private static TrayIcon trayIcon;
    /**
     * Set on the first call whatever the outcome, so a skipped or failed install is never retried
     * and later calls return false.
     */
    private static boolean trayChecked;

    private PlatformUtils() {
    }

    public static String getOsName() {
        return System.getProperty("os.name", "");
    }

    public static boolean isMac() {
        // A case-insensitive prefix test on os.name. For example, "Mac OS X" is mac and "Windows
        // 11" is windows. A missing property is neither.
        return getOsName().toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return getOsName().toLowerCase().startsWith("windows");
    }

    /**
     * True when our tray icon is installed; installs it on the first call on Windows when the
     * system has a tray. Clicking the icon brings the main window back (RestoreStageMsg). Other
     * systems get no tray icon: on Linux, starting AWT next to JavaFX's GTK crashes the process.
     */
    public static synchronized boolean hasSystemTray() {
        if (!trayChecked) {
            trayChecked = true;
            try {
                if (isWindows() && SystemTray.isSupported()) {
                    URL url = PlatformUtils.class.getResource("/resources/androidicon.png");
                    TrayIcon icon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(url), "App");
                    icon.setImageAutoSize(true);
                    // Runs on the AWT event thread, and EventBus handlers run on the posting
                    // thread, so RestoreStageMsg subscribers run there, not on the FX thread.
                    icon.addActionListener(e -> EventBus.get().post(new RestoreStageMsg()));
                    SystemTray.getSystemTray().add(icon);
                    trayIcon = icon;
                }
            } catch (Exception | Error e) {
                // Errors are caught too, so any failure to set up the tray only costs the icon.
                Logger.getInstance().error("System", "No system tray icon: " + e.getMessage());
            }
        }
        return trayIcon != null;
    }

    /** Platform cleanup at exit: removes the tray icon. */
    public static synchronized void shutdown() {
        if (trayIcon != null) {
            try {
                SystemTray.getSystemTray().remove(trayIcon);
            } catch (Exception e) {
                // tray already gone
            }
            // trayChecked stays true, so after shutdown hasSystemTray returns false and installs
            // nothing.
            trayIcon = null;
        }
    }
}
