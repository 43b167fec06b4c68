package app.http;

import app.core.logging.Logger;
import app.core.messages.RestoreFailedMsg;
import app.core.network.ConnectionInfo;
import app.core.utilities.Pref;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.json.JSONObject;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Desktop helpers: network adapters, the single-instance restore, browser, window placement,
 * background and delayed tasks, sleeps and string checks.
 */
public class DesktopUtils {

    /** Timeout in ms for connecting to and hearing from a running instance. */
    static int restoreTimeout = 2000;

    /**
     * A single thread runs delayed tasks one after another, so a slow task postpones the ones due
     * after it. The thread is a daemon, so it never keeps the JVM alive.
     */
    private static final ScheduledExecutorService delayed = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "delayed-task");
        t.setDaemon(true);
        return t;
    });

    /**
     * Created lazily by runInBackground and reset to null by stopBackgroundTasks. It is only
     * touched under the class lock.
     */
    private static ExecutorService background;

    private DesktopUtils() {
    }

    // region Network

    /** The IPv4 addresses of the network adapters that are up, loopback excluded; never null. */
    public static ArrayList<ConnectionInfo> getAdapters() {
        ArrayList<ConnectionInfo> list = new ArrayList<>();
        try {
            // If listing fails part way, the failure is logged and the addresses found before it
            // are still returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped. One adapter can give several entries, one per
                    // IPv4 address.
                    if (address instanceof Inet4Address) {
                        list.add(new ConnectionInfo(ni.getDisplayName(), address.getHostAddress()));
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().error("Connection", "Could not list network adapters: " + e.getMessage());
        }
        return list;
    }

    public static ArrayList<ConnectionInfo> getLocalIps() {
        return getAdapters();
    }

    /**
     * The adapter devices reach us on: the one chosen in the bottom bar ("usedNetworkInterface")
     * while it is still present, else the first private (site-local) address, else the first;
     * null when none.
     */
    public static ConnectionInfo getMainAdapter() {
        ArrayList<ConnectionInfo> adapters = getAdapters();
        // A stored interface wins only while its IP is still on a live adapter. The live entry,
        // with its current display name, is returned.
        ConnectionInfo chosen = ConnectionInfo.parse(AppSettings.getInstance().getString("usedNetworkInterface", ""));
        for (ConnectionInfo info : adapters) {
            if (chosen != null && info.getIp().equals(chosen.getIp())) {
                return info;
            }
        }
        for (ConnectionInfo info : adapters) {
            try {
                if (InetAddress.getByName(info.getIp()).isSiteLocalAddress() && !info.getIp().equals("192.168.56.1")) {
                    return info;
                }
            } catch (IOException e) {
                // skip
            }
        }
        // No adapter gives null, so callers must handle null.
        return adapters.isEmpty() ? null : adapters.get(0);
    }

    /** The interface stored as "usedNetworkInterface", else the main adapter; null when neither. */
    public static ConnectionInfo getLastConnection() {
        String stored = AppSettings.getInstance().getString("usedNetworkInterface", "");
        // Unlike getMainAdapter, a stored value is returned even when that adapter is no longer
        // present.
        if (stored != null && !stored.isBlank()) {
            ConnectionInfo info = ConnectionInfo.parse(stored);
            if (info != null) {
                return info;
            }
        }
        return getMainAdapter();
    }

    /**
     * Asks the instance running on localhost:Pref port to show its window: sends
     * {"type":"restore"} and expects {"type":"restored"}. Without that answer the port is held
     * by another program, and RestoreFailedMsg is posted.
     */
    public static void restoreRunningInstance() {
        int port = Pref.getInstance().getPort();
        try (Socket socket = new Socket()) {
            // restoreTimeout limits both the connect and the wait for the reply, so giving up can
            // take about twice its value.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), restoreTimeout);
            socket.setSoTimeout(restoreTimeout);
            // Auto-flush sends the line at once. Otherwise readLine would wait for a reply to a
            // request that was never sent.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println(new JSONObject().put("type", "restore"));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            // A reply that is not JSON throws, and ends in the catch. An end of stream or another
            // type falls through. Both cases post RestoreFailedMsg.
            if (line != null && "restored".equals(new JSONObject(line).optString("type"))) {
                Logger.getInstance().info("System", "Running instance restored");
                return;
            }
        } catch (Exception e) {
            Logger.getInstance().error("System", "No running instance answers on port " + port + ": " + e.getMessage());
        }
        // Reached after any failure or wrong answer; only a "restored" reply returns before this.
        Logger.getInstance().error("System", "No running instance could be restored on port " + port);
        EventBus.get().post(new RestoreFailedMsg());
    }

    // endregion

    // region Desktop

    /** Opens the address in the system browser, off the FX thread (by the system's opener, not AWT, which clashes with JavaFX's GTK on Linux). */
    public static void openUrl(String url) {
        // The thread only starts the opener process and does not wait for it. As a daemon it never
        // delays exit.
        Thread t = new Thread(() -> {
            try {
                if (PlatformUtils.isMac()) {
                    new ProcessBuilder("open", url).start();
                } else if (PlatformUtils.isWindows()) {
                    new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
                } else {
                    new ProcessBuilder("xdg-open", url).start();
                }
            } catch (Exception e) {
                Logger.getInstance().error("System", "Could not open " + url + ": " + e.getMessage());
            }
        }, "open-url");
        t.setDaemon(true);
        t.start();
    }

    /** Ctrl/Cmd+B: brings the window back to the middle of the primary screen, e.g. when it got lost off-screen. */
    public static void handleShortcut(Stage stage) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        stage.setIconified(false);
        // Uses the stage's current size. For example, on a 1920 wide screen an 800 wide stage gets
        // x = minX + 560. A stage larger than the screen starts left of or above it.
        stage.setX(screen.getMinX() + (screen.getWidth() - stage.getWidth()) / 2);
        stage.setY(screen.getMinY() + (screen.getHeight() - stage.getHeight()) / 2);
        stage.toFront();
    }

    /** Releases a node tree: clears images and children so the closed window keeps nothing alive. */
    public static void dispose(Node node) {
        // Children are visited before the Pane's list is cleared, so clearing never cuts the walk
        // short.
        if (node instanceof ImageView) {
            ((ImageView) node).setImage(null);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                dispose(child);
            }
        }
        if (node instanceof Pane) {
            ((Pane) node).getChildren().clear();
        }
    }

    // endregion

    // region Placement

    /** Top-left point that centres a width x height window on the given bounds. */
    public static Point centerIn(double width, double height, double x, double y, double boundsWidth, double boundsHeight) {
        // The casts truncate toward zero. For example, width 300 on bounds at x=100 with width
        // 1000 gives x = 100 + 350 = 450. A window larger than the bounds gets a point left of or
        // above them.
        return new Point((int) (x + (boundsWidth - width) / 2), (int) (y + (boundsHeight - height) / 2));
    }

    public static Point centerPosition(double width, double height, double x, double y, double boundsWidth, double boundsHeight) {
        return centerIn(width, height, x, y, boundsWidth, boundsHeight);
    }

    public static Point pointCenteredInBounds(double width, double height, double x, double y, double boundsWidth, double boundsHeight) {
        return centerIn(width, height, x, y, boundsWidth, boundsHeight);
    }

    /** Top-left point that centres a width x height window over the owner, or on the primary screen without one; null when no screen is known. */
    public static Point computePosition(Window owner, double width, double height) {
        // An owner that has not been sized yet has a NaN width, so the primary screen is used
        // instead.
        if (owner != null && !Double.isNaN(owner.getWidth())) {
            return centerIn(width, height, owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
        }
        try {
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            return centerIn(width, height, screen.getMinX(), screen.getMinY(), screen.getWidth(), screen.getHeight());
        } catch (Exception e) {
            return null;
        }
    }

    public static Point getCenteredLocation(Window owner, double width, double height) {
        return computePosition(owner, width, height);
    }

    public static Point pointCentered(Window owner, double width, double height) {
        return computePosition(owner, width, height);
    }

    /** Places a width x height popup right below the anchor node, kept inside the anchor's screen. */
    public static void placeNear(Window popup, double width, double height, Node anchor) {
        Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        // The anchor has no screen bounds when it is not in a showing window. The popup is then
        // left where it is.
        if (b == null) {
            return;
        }
        double x = b.getMinX();
        double y = b.getMaxY();
        // The screens are those holding the anchor's top-left pixel. With none, the position is
        // not clamped. x is kept in [minX, maxX - width], and minX wins when the popup is wider
        // than the screen.
        for (Screen screen : Screen.getScreensForRectangle(b.getMinX(), b.getMinY(), 1, 1)) {
            Rectangle2D s = screen.getVisualBounds();
            x = Math.max(s.getMinX(), Math.min(x, s.getMaxX() - width));
            // Flips the popup above the anchor when it would pass the screen's bottom. For
            // example, with maxY 1080, an anchor bottom of 1000 and a height of 200, it goes to
            // the anchor's top minus 200, but never above minY.
            if (y + height > s.getMaxY()) {
                y = Math.max(s.getMinY(), b.getMinY() - height);
            }
        }
        popup.setX(x);
        popup.setY(y);
    }

    // endregion

    // region Tasks

    /** Runs the task once on a daemon thread after the delay. */
    public static void runDelayed(int millis, Runnable task) {
        // Exceptions are caught here so they are logged; the executor would otherwise keep them in
        // the unread future. A zero or negative delay runs the task as soon as possible.
        delayed.schedule(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Logger.getInstance().error("System", "Delayed task failed: " + e);
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the task on the background pool of the current screen. */
    public static synchronized void runInBackground(BackgroundTask task) {
        if (background == null) {
            // Two threads: at most two tasks run at once, and the rest wait in submission order.
            background = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "background-task");
                t.setDaemon(true);
                return t;
            });
        }
        background.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Logger.getInstance().error("System", "Background task failed: " + e);
            }
        });
    }

    /** Drops the pending background tasks and interrupts the running ones (a screen was left). */
    public static synchronized void stopBackgroundTasks() {
        if (background != null) {
            // Queued tasks are discarded unrun. Running ones are interrupted and keep going if
            // they ignore the interrupt. The next runInBackground creates a fresh pool.
            background.shutdownNow();
            background = null;
        }
    }

    /** Sleeps; an interrupt ends the sleep early and is otherwise ignored. */
    public static void sleep(int millis) {
        sleepQuietly(millis);
    }

    public static void sleepQuietly(long millis) {
        try {
            // After an interrupt the thread's interrupt status stays cleared, so callers cannot
            // see it.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignored on purpose
        }
    }

    // endregion

    // region Text

    /** Reads the reader to its end; lines are joined with "\n". */
    public static String readAll(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips \r\n, \r and \n, and no newline is added after the last line. For
        // example, "a\r\nb\n" becomes "a\nb". Empty input gives "".
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    public static boolean hasText(String text) {
        // Whitespace counts as text here. For example, " " gives hasText true and isNullOrEmpty
        // false, but isEmpty true.
        return text != null && !text.isEmpty();
    }

    public static boolean isNullOrEmpty(String text) {
        return !hasText(text);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isBlank();
    }

    // endregion
}
