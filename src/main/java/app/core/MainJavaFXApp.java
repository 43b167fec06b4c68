/*
 * Boots the desktop application: main turns command-line arguments into logger settings, the
 * start-minimized flag and files to import, then hands control to JavaFX. The start callback sets
 * up logging and quits if another instance already holds the configured port. Otherwise it
 * resolves and caches the install base path, starts a platform-specific helper and opens the main
 * window. The window gets this object and can later call startServers to bring up the socket and
 * client servers, plus the multi-device and USB servers on Windows. Static fields hold version
 * data, startup flags, timestamps and the resolved paths that the rest of the program reads.
 */
package app.core;

import app.core.server.devices.UsbDeviceManager;
import app.core.server.devices.ClientServer;
import app.core.server.SocketServer;
import app.core.server.MultiDeviceServer;
import app.core.importer.FileImporter;
import app.core.logging.Logger;
import app.core.logging.LogLevel;
import app.core.network.ConnectionInfo;
import app.core.utilities.Pref;
import app.core.version.Version;
import app.keys.PluginStarter;
import app.firewall.ServicesComm;
import app.http.DesktopUtils;
import app.http.PlatformUtils;
import app.http.AppSettings;
import app.frames.MainWindow;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MainJavaFXApp extends Application {

    public static String VERSION            = "4.4.1.0.0";
    /**
     * Parsed from VERSION during class loading, so VERSION must stay declared above it; assigning
     * VERSION later does not update this value.
     */
    public static Version versionInfo       = Version.parse(VERSION);
    /**
     * Numeric version sent to clients as the "v" field by ClientInfo.buildInfoJson.
     */
    public static int appVersionCode    = 404001;
    /**
     * Set by a leading "-m" argument in main before launch and passed to the main window when it
     * is built.
     */
    public static boolean startMinimized    = false;
    /**
     * When true, start logs the custom build code and turns extended error info on even when the
     * build number is zero.
     */
    public static boolean customBuild       = false;
    public static String customBuildCode    = "TTTpSe005";

    private int port;

    private SocketServer socketServer;
    private ClientServer clientServer;
    private UsbDeviceManager usbDeviceManager;
    private MultiDeviceServer multiDeviceServer;

    private MainWindow mainWindow;

    /**
     * Milliseconds since the epoch, stamped at the start of the JavaFX start callback.
     */
    public static long startTime = 0;

    public static long lastCheckTime = 0;
    public static long lastUpdateTime = 0;

    /**
     * Filled by start from resolveBasePath; jarPath is the "app" subfolder under it, with a
     * trailing separator.
     */
    public static String basePath = "";
    public static String jarPath = "";

    public static boolean enabled = true;

    public static void main(String[] args) {
        System.setProperty("file.encoding", "UTF-8");

                // Only the first argument is checked for "-m". The loop then logs every argument
                // and matches -logPlugin and -noLog case-insensitively. Anything else goes to the
                // file importer, which claims it by returning true. So "-m" also reaches the
                // importer and is logged as unknown unless the importer accepts it.
                if (args.length > 0) {
                    // check parameters
                    if (args[0].equals("-m")) {
                        startMinimized = true;
                        Logger.getInstance().info("Initializing TP", "Startup Parameters: Start up minimized");
                    }
                    for (int p = 0; p < args.length; p++) {
                        Logger.getInstance().info("Initializing TP", "Startup Parameters: " + args[p]);
                        if (args[p].equalsIgnoreCase("-logPlugin")) {
                            Logger.getInstance().setPluginLogging(true);
                            Logger.getInstance().info("Initializing TP", "Startup Parameters: Turning on plugin logging");
                        } else if (args[p].equalsIgnoreCase("-noLog")) {
                            Logger.getInstance().setLogLevel(LogLevel.LOG_LEVEL_NONE);
                            Logger.getInstance().info("Initializing TP", "Startup Parameters: Turning off logging");
                        } else if (FileImporter.getInstance().importFile(args[p])) {
                            Logger.getInstance().info("Initializing TP", "Startup Parameters: File to import: " + args[p]);
                        } else {
                            Logger.getInstance().info("Initializing TP", "Startup Parameters: Unknown parameter: " + args[p]);
                        }
                    }
                } else {
                    Logger.getInstance().info("Initializing TP", "Startup Parameters: None found");
                }

        // Blocks until the JavaFX application exits; JavaFX builds an instance and calls start on
        // its application thread.
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
                    // Order matters below: logging is configured before initialize, and the
                    // single-instance check runs before settings are copied or processes are
                    // touched. The base path is resolved before jarPath and the helper services
                    // are set up.
                    startTime = System.currentTimeMillis();

                // On macOS the plugin log categories and full logging are forced on before
                // initialize, replacing any level chosen by -noLog in main.
                if (PlatformUtils.isMac()) {
                    Logger.getInstance().setCategoryEnabled("Plugin System", true);
                    Logger.getInstance().setCategoryEnabled("Plugin Importer", true);
                    Logger.getInstance().setCategoryEnabled("Plugin Instance", true);
                    Logger.getInstance().setLogLevel(LogLevel.LOG_LEVEL_ALL);
                }
                Logger.getInstance().initialize();
                Logger.getInstance().info("Initializing TP", "Logging initialized...");
                if (customBuild) {
                    Logger.getInstance().info("Initializing TP", "You are running a custom build. Custom builds are build for testing purposed only and should not be used for normal usage.");
                    Logger.getInstance().info("Initializing TP", "Custom Build code: " + customBuildCode);
                }

                // Platform.exit alone would only end the JavaFX toolkit, so System.exit ends the
                // JVM right away; the return is never reached.
                if (isAlreadyRunning()) {
                    Logger.getInstance().info("Initializing TP", "Already running, closing...");
                    Platform.exit();
                    System.exit(0);
                    return;
                }

                // A non-blank override from AppSettings is copied into Pref before the base path
                // is resolved; null or blank leaves Pref as it was.
                String forced = AppSettings.getInstance().getString("overrideDataFolder", "");
                if (forced != null && !forced.isBlank())
                    Pref.getInstance().setString("overrideDataFolder", forced);

                // Force-kills a running services helper on Windows before a new ServicesComm is
                // started further down.
                if (PlatformUtils.isWindows()) {
                    killServices();
                }

                basePath = resolveBasePath();

                jarPath = basePath + "app" + File.separator;
                Logger.getInstance().info("Initializing TP", "Base: " + basePath);
                    // Extended error info is off only for build number 0 of a non-custom build,
                    // and the jar path is logged only when it is on.
                    if (versionInfo.getBuildNumber() == 0 && !MainJavaFXApp.customBuild) {
                        Logger.getInstance().info("Initializing TP", "Extended Error info: OFF");
                    } else {
                        Logger.getInstance().info("Initializing TP", "Path jar: " + jarPath);
                        Logger.getInstance().info("Initializing TP", "Extended Error info: ON");
                    }


                // Windows starts ServicesComm and macOS starts PluginStarter; other platforms
                // start neither.
                if (PlatformUtils.isWindows()) {
                    ServicesComm sc = new ServicesComm();
                    sc.start();
                } else if (PlatformUtils.isMac()) {
                    PluginStarter ps = new PluginStarter();
                    ps.start();
                }

                // makes sure the importer instance exists
                FileImporter.getInstance();

        showMainWindow();
    }

    /**
     * Tries sources in order and returns the first non-blank one: the path stored in Pref, the
     * working directory on Windows, the parent of java.home, the location of this class's code,
     * then a fixed per-platform install path. A candidate whose lower-cased path contains
     * "system32" is rejected. Only the middle three sources are written back to Pref. The next run
     * therefore stops at the first source, and the fixed fallback is never stored.
     */
    private String resolveBasePath() {
        String baseP     = "";

        if (baseP.isBlank()) {
            baseP = Pref.getInstance().getBasePath();
            if (!baseP.isBlank())
                return baseP;
        }

        if (baseP.isBlank() && PlatformUtils.isWindows()) {
            // An empty relative File resolves to the process working directory.
            File data = new File("");
            String workingDir = data.getAbsolutePath();
            if (!workingDir.toLowerCase().contains("system32"))
                baseP = workingDir + File.separator;
        }

        // Runs on every platform. For example, java.home /opt/x/runtime gives parent /opt/x and a
        // base of "/opt/x/". On macOS the parent is instead searched upward for a .app bundle with
        // "Contents/" appended, and no bundle leaves the value blank for the next step.
        if (baseP.isBlank()) {
            String jHome = System.getProperty("java.home");
            File parent = new File(jHome);
            String javaHomeParent = parent.getParent();
            if (PlatformUtils.isMac()) {
                baseP = findAppBundle(new File(javaHomeParent));
                if (!baseP.isBlank()) {
                    baseP = baseP + "Contents" + File.separator;
                }
            }
            else if (!javaHomeParent.toLowerCase().contains("system32")) {
                baseP = javaHomeParent + File.separator;
            }

        }

        if (baseP.isBlank()) {
            try {
                // The canonical path resolves ".." and symbolic links. Any failure here is
                // swallowed and control moves on to the fixed fallback.
                URL codeLocation = MainJavaFXApp.class.getProtectionDomain().getCodeSource().getLocation();
                File codeFile = new File(codeLocation.getPath());
                String codePath = codeFile.getCanonicalPath() + File.separator;
                if (PlatformUtils.isMac()) {
                    baseP = findAppBundle(new File(codePath));
                    if (!baseP.isBlank()) {
                        baseP = baseP + "Contents" + File.separator;
                    }
                }
                else if (!codePath.toLowerCase().contains("system32")) {
                    baseP = codePath;
                }
            } catch (Exception ignored) {
            }
        }

        if (baseP.isBlank()) {
            if (PlatformUtils.isMac()) {
                return "/Applications/TouchPortal.app/Contents/";
            } else {
                return "C:\\Program Files (x86)\\Touch Portal\\";
            }
        }

        Pref.getInstance().setBasePath(baseP);
        return baseP;
    }

    /**
     * Walks from start up through its parents and returns the first directory whose name ends in
     * ".app", with a trailing separator. It returns "" once it passes the root. For example,
     * /Applications/Foo.app/Contents/runtime yields "/Applications/Foo.app/".
     */
    private String findAppBundle(File start) {
        File current = start;
        while (current != null) {
            if (current.getName().endsWith(".app")) {
                return current.getAbsolutePath() + File.separator;
            }
            current = current.getParentFile();
        }
        return "";
    }

    /**
     * Detects another instance by binding a server socket to the configured port on the LAN
     * address and closing it at once; a successful bind returns false. Every exception falls
     * through to return true. An unknown host, or an I/O error whose message lacks "Permission
     * denied", also asks DesktopUtils to restore the running instance.
     */
    private boolean isAlreadyRunning() {
        try {
            int port = Pref.getInstance().getPort();
            Logger.getInstance().info("Initializing TP", "Using port " + port);
            String lanIp = "";

            // Prefers the main adapter's address and falls back to scanning all adapters when
            // there is no adapter or its address is blank. A still-blank address is only logged,
            // and InetAddress.getByName then binds to the loopback address.
            ConnectionInfo mainAdapter = DesktopUtils.getMainAdapter();
            if (mainAdapter == null) {
                Logger.getInstance().error("Initializing TP", "Failed to get the local network IP address (1). Trying to find a proper networking adapter..." + lanIp);
                lanIp = findLocalIp();
            } else
                lanIp = mainAdapter.getIp();

            if (lanIp == null || lanIp.isBlank()) {
                Logger.getInstance().error("Initializing TP", "Failed to get the local network IP address(2). Trying to find a proper networking adapter..." + lanIp);
                lanIp = findLocalIp();
                if (lanIp == null || lanIp.isBlank()) {
                    Logger.getInstance().error("Initializing TP", "Failed to get the local network IP address. Could not find any other. Touch Portal cannot function." + lanIp);
                }
            }
            Logger.getInstance().info("Initializing TP", "Server Ip Address " + lanIp);

            ServerSocket serverSocket;
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(lanIp));

            serverSocket.setSoTimeout(0);
            serverSocket.close();

            return false;
        } catch (UnknownHostException e) {
            Logger.getInstance().error("System", "Touch Portal Instance - Possible TP already running? :  | " + e.getLocalizedMessage());

            DesktopUtils.restoreRunningInstance();

        } catch (IOException e) {
            if (e.getMessage().contains("Permission denied")) {
                Logger.getInstance().error("System", "Touch Portal Could not start. You are probably using a wrong port or you computer is blocking access to retrieving local ip address.");
            } else {
                Logger.getInstance().error("System", "Touch Portal Already running, restoring current running Touch Portal instance... " + e.getMessage());
                Logger.getInstance().error("System", "Return Value: " + e.getMessage());
                DesktopUtils.restoreRunningInstance();
            }
        } catch (Exception e) {
            Logger.getInstance().error("System", "Touch Portal Instance - start failed : " + e.getMessage());
        }

        try {
            // Reached only on the already-running path; getenv returns null when the variable is
            // unset, so "null" is logged rather than an exception thrown.
            String computerName = System.getenv("COMPUTERNAME");
            Logger.getInstance().info("System", "Hostname: " + computerName);
        } catch (Exception e) {
            Logger.getInstance().error("System", "Hostname: Cannot be found: " + e.getMessage());
        }

        // Touch Portal is already running
        return true;
    }

    private String findLocalIp() {
        ArrayList<ConnectionInfo> cons = new ArrayList<>();
        Logger.getInstance().info("Initializing TP", "Searching all network adapters...");
        cons = DesktopUtils.getAdapters();


        if (cons == null) {
            Logger.getInstance().error("Initializing TP", "Failed to get the local network IP address. Failed listing adapters.");
            return null;
        }

        if (cons.size() < 1) {
            Logger.getInstance().error("Initializing TP", "Failed to get the local network IP address. No adapters found.");
            return null;
        }

        for (ConnectionInfo o : cons) {
            try {
                if (o == null)
                    continue;

                    String ipa = o.getIp();
                    if (ipa.equalsIgnoreCase("192.168.56.1")) {
                        Logger.getInstance().info("Initializing TP", "Skipping virtual or localhost address: " + ipa + "...");
                    } else if (ipa.equalsIgnoreCase("127.0.0.1")) {
                        Logger.getInstance().info("Initializing TP", "Skipping virtual or localhost address: " + ipa + "...");
                    } else {
                        return ipa;
                    }

            } catch (Exception ex) {
                Logger.getInstance().error("Initializing TP", "Failed to get the local network IP address. Iterating found adapters failed: " + ex.getMessage());
            }
        }

        return null;
    }

    private void showMainWindow() {
        // The window receives this instance so it can call startServers later. JavaFX only accepts
        // initModality before a stage is first shown, which is why it precedes show.
        mainWindow = new MainWindow(this, startMinimized);


        mainWindow.initModality(Modality.APPLICATION_MODAL);
        mainWindow.show();
    }

    /**
     * Starts the socket server first. An I/O failure there is treated as another instance owning
     * the port: that instance is restored and the method returns before any other server starts,
     * while an unknown-host failure is only logged. Each later server has its own try block, so
     * one failure does not block the next. The multi-device server and the USB manager run only on
     * Windows.
     */
    public void startServers() {
        try {
            socketServer = new SocketServer();
            socketServer.start();
        } catch (UnknownHostException e) {
            Logger.getInstance().error("Connection", "Server - creating socket error (Unknown host): " + port + " | " + e.getLocalizedMessage());
        } catch (IOException e) {
            Logger.getInstance().error("System", "Touch Portal Already running, restoring current running Touch Portal instance... ");

            DesktopUtils.restoreRunningInstance();
            return;
        }
        try {
            clientServer = new ClientServer();
            clientServer.start();
        } catch (Exception e) {
            Logger.getInstance().error("MultipleConnection", "Could not set up server for accepting multiple connecting devices. " + e.getMessage());
        }

        if (PlatformUtils.isWindows()) {
            try {
                multiDeviceServer = new MultiDeviceServer();
                multiDeviceServer.start();
            } catch (Exception e) {
                Logger.getInstance().error("MultipleConnection", "Could not set up server for accepting multiple connecting devices. " + e.getMessage());
            }

            try {
                usbDeviceManager = new UsbDeviceManager();
                usbDeviceManager.start();
            } catch (Exception e) {
                Logger.getInstance().error("MultipleConnection", "Could not set up usb device manager services. " + e.getMessage());
            }
        }
    }

    private void killServices() {
        Process process = null;
        // Runs taskkill with /F and /IM to force-end every process with that image name and waits
        // for it to finish. The exit code is not checked, so a missing process is not reported.
        ProcessBuilder pb = new ProcessBuilder(
                "taskkill",
                "/F",
                "/IM", "touchportalservices.exe"
        );
        try {
            process = pb.start();
            process.waitFor();
        } catch (IOException e) {
            Logger.getInstance().error("Services", "Could not force the services to stop: " + e.getMessage());
        } catch (InterruptedException e) {
            Logger.getInstance().error("Services", "Could not wait for services closing: " + e.getMessage());
        } catch (Exception e) {
            Logger.getInstance().error("Services", "Closing services failed: " + e.getMessage());
        }
    }
}
