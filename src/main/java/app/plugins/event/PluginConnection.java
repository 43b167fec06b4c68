package app.plugins.event;

import app.core.logging.Logger;
import app.core.states.StatesManager;
import app.http.EventBus;
import app.plugins.triggers.PluginTrigger;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A running plugin program's link. The plugin connects to the device server's port
 * from this machine and names itself with {"type":"plugin","id":…}, which ConnectionManager hands
 * here. Each later line {"type":"event","id":…} posts a PluginTrigger and
 * {"type":"state","id":…,"value":…} sets the state in StatesManager. Other addresses and ids no
 * installed plugin has are refused. The traffic is logged in "Plugin Instance" (-logPlugin).
 */
public class PluginConnection {

    private static final String CATEGORY = "Plugin Instance";

    private PluginConnection() {
    }

    /**
     * Answers the plugin's hello with "registered" or "refused" and serves its messages until it
     * closes the connection; the caller closes the socket.
     */
    public static void serve(Socket socket, BufferedReader in, JSONObject hello) throws IOException {
        // optString gives "" when the hello has no id.
        String id = hello.optString("id");
        String address = socket.getInetAddress().getHostAddress();
        // Only loopback connections for an installed plugin id pass. A refused plugin gets one
        // reply, and the caller closes the socket.
        if (!socket.getInetAddress().isLoopbackAddress() || PluginRegistry.getInstance().getPlugin(id) == null) {
            Logger.getInstance().warning("Connection", "Refused plugin '" + id + "' from " + address);
            send(socket, new JSONObject().put("type", "refused"));
            return;
        }
        Logger.getInstance().info(CATEGORY, "Plugin '" + id + "' connected from " + address);
        send(socket, new JSONObject().put("type", "registered").put("id", id));
        String line;
        // readLine returns null when the plugin closes its side, which ends the loop.
        while ((line = in.readLine()) != null) {
            // Blank lines are skipped and not logged.
            if (line.isBlank()) {
                continue;
            }
            Logger.getInstance().info(CATEGORY, "From '" + id + "': " + line);
            JSONObject message;
            try {
                message = new JSONObject(line);
            } catch (JSONException e) {
                Logger.getInstance().warning(CATEGORY, "Ignoring unreadable message: " + line);
                continue;
            }
            String type = message.optString("type");
            if (type.equals("event")) {
                EventBus.get().post(new PluginTrigger(message.optString("id")));
            } else if (type.equals("state")) {
                // A missing "value" is passed on as null.
                StatesManager.get().update(message.optString("id"), message.optString("value", null));
            } else {
                Logger.getInstance().warning(CATEGORY, "Unknown message type from plugin '" + id + "': " + type);
            }
        }
        Logger.getInstance().info(CATEGORY, "Plugin '" + id + "' disconnected");
    }

    private static void send(Socket socket, JSONObject message) throws IOException {
        Logger.getInstance().info(CATEGORY, "To plugin: " + message);
        // One JSON object per line in UTF-8. JSONObject's toString has no line breaks, so each
        // message stays on one line.
        socket.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
