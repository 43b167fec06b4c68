package app.core.connection.multi;

import app.core.common.AppDirectories;
import app.core.connection.SecureConnection;
import app.core.connection.events.DeviceDataChangedEvent;
import app.core.connection.events.UnsecureCommunicationEvent;
import app.core.connection.events.VersionPopupEvent;
import app.core.connection.multi.events.ConnectionStatesChangedMsg;
import app.core.connection.multi.events.HandshakeFinishedMsg;
import app.core.editor.actions.Action;
import app.core.engine.runtime.ExecutionManager;
import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.core.messages.NeedMobileUpdateMsg;
import app.core.messages.RestoreStageMsg;
import app.core.model.DeepLink;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.pages.PageManager;
import app.http.EventBus;
import app.plugins.event.PluginConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the connected devices and speaks the device protocol (one JSON object per line):
 * "pair" (name, code, version), "press" (page, x, y), "link" (link, page[, x, y]) and "restore"
 * from the device; "paired", "blocked", "page" and "image" to it. A device older than
 * {@link #MIN_DEVICE_VERSION} locks editing while it is connected.
 */
public class ConnectionManager {

    /** Oldest device app version that is fully supported. */
    public static final int MIN_DEVICE_VERSION = 400000;

    /**
     * Created lazily; the synchronized getInstance guards it.
     */
    private static ConnectionManager instance;

    /**
     * Serving threads add and remove devices while refreshPage, updateLock and the popup iterate.
     * Iteration sees a snapshot, so it never fails with a concurrent modification.
     */
    private final List<ConnectedDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this, in isLocked and updateLock.
     */
    private boolean locked;

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public static ConnectionManager get() {
        return getInstance();
    }

    public List<ConnectedDevice> getDevices() {
        // A read-only view that still reflects later connects and disconnects.
        return Collections.unmodifiableList(devices);
    }

    public List<ConnectedDevice> getClients() {
        return getDevices();
    }

    /** True while a paired device is older than the minimum version; editing panels are disabled. */
    public synchronized boolean isLocked() {
        return locked;
    }

    /**
     * Serves one accepted connection until it closes. A connection becomes a device (state 1)
     * with its first message other than "restore" or "plugin" (a plugin program, served by
     * PluginConnection), and state 3 once it paired.
     */
    public void serve(Socket socket) {
        // Stays null until the first device message. The finally block relies on this to choose
        // between removing the device and only closing the socket.
        ConnectedDevice device = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines are skipped without turning the connection into a device.
                if (line.isBlank()) {
                    continue;
                }
                JSONObject message;
                try {
                    message = new JSONObject(line);
                } catch (JSONException e) {
                    Logger.getInstance().warning("Connection", "Ignoring unreadable message: " + line);
                    // A malformed line is logged and skipped; the connection stays open.
                    continue;
                }
                String type = message.optString("type");
                // Restore is handled before a device is created, so a second instance of the
                // program never shows up as a device.
                if (type.equals("restore")) {
                    // A second instance of the program asks this one to come to the front.
                    socket.getOutputStream().write("{\"type\":\"restored\"}\n".getBytes(StandardCharsets.UTF_8));
                    EventBus.get().post(new RestoreStageMsg());
                    continue;
                }
                // Only the first non-restore message can make the connection a plugin. After
                // PluginConnection.serve returns, the finally block closes the socket, because
                // device is still null.
                if (type.equals("plugin") && device == null) {
                    PluginConnection.serve(socket, in, message);
                    break;
                }
                // Any other type, unknown ones included, turns the connection into a device.
                if (device == null) {
                    device = new ConnectedDevice(socket);
                    devices.add(device);
                    Logger.getInstance().info("Connection", "Device connected from " + socket.getInetAddress().getHostAddress());
                    EventBus.get().post(new ConnectionStatesChangedMsg());
                }
                if (type.equals("pair")) {
                    // A blocked device ends the loop, and the finally block removes it and closes
                    // its socket.
                    if (!pair(device, message)) {
                        break;
                    }
                } else if (type.equals("press")) {
                    press(device, message);
                } else if (type.equals("link")) {
                    link(device, message);
                } else {
                    Logger.getInstance().warning("Connection", "Unknown message type from device: " + type);
                }
            }
        } catch (IOException e) {
            // Also reached when the socket was closed on our side, for example after a failed
            // send.
            Logger.getInstance().info("Connection", "Device connection ended: " + e.getMessage());
        } finally {
            if (device != null) {
                remove(device);
            } else {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /** Pairs the device; false when secure connection blocked it. */
    private boolean pair(ConnectedDevice device, JSONObject message) {
        // Defaults: name "Device", code "", version 0. A pair message without a version counts as
        // older than MIN_DEVICE_VERSION and locks editing once paired.
        String name = message.optString("name", "Device");
        String code = message.optString("code", "");
        int version = message.optInt("version", 0);
        // The data is stored before the secure check so a blocked device is still shown with its
        // name. A repeated pair message overwrites it.
        device.setData(name, code, version);
        EventBus.get().post(new DeviceDataChangedEvent(device));

        if (SecureConnection.isEnabled() && !SecureConnection.isAllowed(name, code)) {
            Logger.getInstance().warning("Connection", "Blocked device '" + name + "' with code " + code);
            // The device gets "blocked" before the event is posted, then the connection is closed
            // by serve.
            device.send(new JSONObject().put("type", "blocked"));
            EventBus.get().post(new UnsecureCommunicationEvent(code, name));
            return false;
        }

        // The state is set before the page dump, so a concurrent refreshPage may also send pages
        // to this device during the dump.
        device.setState(ConnectedDevice.STATE_PAIRED);
        device.send(new JSONObject().put("type", "paired"));
        Logger.getInstance().info("Connection", "Device '" + name + "' paired (version " + version + ")");
        // every page (as refreshPage sends it) and its button images (as the button editor sends them)
        for (Page page : PageManager.get().getPages()) {
            device.send(pageMessage(page));
            for (Map.Entry<GridPosition, Profile> entry : page.getButtons().entrySet()) {
                Profile button = entry.getValue();
                // Without its own action image, a button uses "ia_" plus its image name, e.g.
                // "icon.png" gives "ia_icon.png".
                String actionImage = button.getActionImageName().isBlank() ? "ia_" + button.getImageName() : button.getActionImageName();
                String[] images = {button.getImageName(), actionImage};
                // Index 1 is the action image, which is what the i == 1 flag marks.
                for (int i = 0; i < images.length; i++) {
                    File file = new File(AppDirectories.getImagesDirectory(), images[i]);
                    // Image files that are missing are skipped without notice.
                    if (file.isFile()) {
                        device.sendImage(page.getId(), entry.getKey().x, entry.getKey().y, file, images[i], i == 1);
                    }
                }
            }
        }
        EventBus.get().post(new HandshakeFinishedMsg(device));

        // For example, version 399999 triggers the update message, while 400000 does not.
        if (version < MIN_DEVICE_VERSION) {
            EventBus.get().post(new NeedMobileUpdateMsg(device));
        }
        updateLock();
        return true;
    }

    /** Runs the primary actions of the pressed button in order on a worker thread. */
    private void press(ConnectedDevice device, JSONObject message) {
        // Presses from a device that has not paired yet are ignored.
        if (device.getState() != ConnectedDevice.STATE_PAIRED) {
            Logger.getInstance().warning("Connection", "Ignoring a press from a device that has not paired");
            return;
        }
        String pageId = message.optString("page");
        // Missing coordinates default to -1.
        int x = message.optInt("x", -1);
        int y = message.optInt("y", -1);
        Page page = PageManager.get().getPage(pageId);
        Profile button = page == null ? null : page.getProfile(x, y);
        if (button == null) {
            Logger.getInstance().warning("Connection", "No button at " + x + "," + y + " of page " + pageId);
            return;
        }
        // The list is copied, so later edits of the button's list do not change this run.
        List<Action> actions = new ArrayList<>(button.getPrimaryActions());
        // Each press gets its own daemon thread, so presses can run at the same time and never
        // keep the JVM alive.
        Thread worker = new Thread(() -> ExecutionManager.getInstance().run(actions, new ResultSink()), "Press " + x + "," + y);
        worker.setDaemon(true);
        worker.start();
    }

    /** Posts a paired device's in-app link (1001 open page, 1002 show button) as a DeepLink. */
    private void link(ConnectedDevice device, JSONObject message) {
        String pageId = message.optString("page");
        // x and y may be absent, as in a 1001 page link, and then the position is (-1, -1).
        if (device.getState() != ConnectedDevice.STATE_PAIRED || PageManager.get().getPage(pageId) == null) {
            Logger.getInstance().warning("Connection", "Ignoring link to page " + pageId);
            return;
        }
        GridPosition position = new GridPosition(message.optInt("x", -1), message.optInt("y", -1));
        // A missing link code becomes 0.
        EventBus.get().post(new DeepLink(message.optInt("link"), pageId, position));
    }

    /** Sends the page to every paired device, e.g. after a button of it was saved. */
    public void refreshPage(String pageId) {
        Page page = PageManager.get().getPage(pageId);
        if (page == null) {
            Logger.getInstance().warning("Connection", "Cannot refresh unknown page " + pageId);
            return;
        }
        // The message is built once and the same object is sent to every paired device.
        JSONObject message = pageMessage(page);
        for (ConnectedDevice device : devices) {
            if (device.getState() == ConnectedDevice.STATE_PAIRED) {
                device.send(message);
            }
        }
    }

    private static JSONObject pageMessage(Page page) {
        return new JSONObject().put("type", "page").put("page", page.toJson());
    }

    private void remove(ConnectedDevice device) {
        // Closing clears isConnected, so updateLock below ignores the device even if another
        // thread still sees it in a snapshot.
        device.close();
        devices.remove(device);
        Logger.getInstance().info("Connection", "Device '" + device.getName() + "' disconnected");
        EventBus.get().post(new ConnectionStatesChangedMsg());
        updateLock();
    }

    /** Recomputes the lock and posts VersionPopupEvent when it changed. */
    private void updateLock() {
        boolean changed;
        // The lock is computed under the monitor, but the event is posted outside it, so bus
        // handlers never run while holding the manager.
        synchronized (this) {
            boolean now = false;
            for (ConnectedDevice device : devices) {
                // Only connected, paired devices count; an old device does not lock editing while
                // it is still connecting.
                if (device.isConnected() && device.getState() == ConnectedDevice.STATE_PAIRED
                        && device.getVersion() < MIN_DEVICE_VERSION) {
                    now = true;
                }
            }
            // The event is posted only on a change; e.g. a second old device connecting posts
            // nothing.
            changed = now != locked;
            locked = now;
        }
        if (changed) {
            EventBus.get().post(new VersionPopupEvent());
        }
    }
}
