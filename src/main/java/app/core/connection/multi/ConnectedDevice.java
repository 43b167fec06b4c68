package app.core.connection.multi;

import app.core.logging.Logger;
import app.http.FileEncoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One device connected to the socket server. State 1 = connected, 3 = handshake (pairing) done.
 * Messages to the device are single JSON lines; sending is thread-safe.
 */
public class ConnectedDevice {

    public static final int STATE_CONNECTED = 1;
    /**
     * ConnectionManager gates presses, links and page refreshes on this state.
     */
    public static final int STATE_PAIRED = 3;

    private final Socket socket;
    private final PrintWriter out;

    /**
     * These fields are volatile because the serving thread writes them while other threads read
     * them, such as the popup or a page refresh.
     */
    private volatile int state = STATE_CONNECTED;
    private volatile boolean connected = true;
    private volatile String name = "";
    private volatile String code = "";
    private volatile int version;

    public ConnectedDevice(Socket socket) throws IOException {
        this.socket = socket;
        // Autoflush makes each println go out at once. checkError flushes and reports a failed
        // write.
        this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getVersion() {
        return version;
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Package-private: only ConnectionManager sets the data, during pairing.
     */
    void setData(String name, String code, int version) {
        this.name = name;
        this.code = code;
        this.version = version;
    }

    void setState(int state) {
        this.state = state;
    }

    /** Sends one JSON line; a failed send is logged and closes the connection. */
    public synchronized void send(JSONObject message) {
        // Once the device is closed, sends are dropped silently.
        if (!connected) {
            return;
        }
        out.println(message.toString());
        // PrintWriter swallows IOExceptions, so checkError is the only sign of a failed write.
        if (out.checkError()) {
            Logger.getInstance().warning("Connection", "Could not send to device '" + name + "'");
            close();
        }
    }

    /**
     * Sends an image of the button at (x, y) of page pageId: the button image, or with
     * isActionImage the image shown while its actions run. The file's bytes go as base64.
     */
    public void sendImage(String pageId, int x, int y, File file, String fileName, boolean isActionImage) {
        JSONObject json = new JSONObject();
        json.put("type", "image");
        json.put("page", pageId);
        json.put("x", x);
        json.put("y", y);
        json.put("name", fileName);
        json.put("action", isActionImage);
        // The whole file goes into this single JSON line, so the line grows with the image size.
        json.put("data", FileEncoder.encode(file));
        send(json);
    }

    public void close() {
        // The flag is cleared first so that sends arriving from now on are dropped. Closing the
        // socket also makes the serving readLine end with an IOException.
        connected = false;
        try {
            socket.close();
        } catch (IOException e) {
            Logger.getInstance().warning("Connection", "Closing device connection failed: " + e.getMessage());
        }
    }
}
