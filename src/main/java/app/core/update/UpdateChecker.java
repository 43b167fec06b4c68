package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;
import app.core.version.Version;
import app.http.AppSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Background check for a newer version: reads the JSON {"version":…,"message":…} from the
 * AppSettings "updateUrl" and calls the callback exactly once, on this thread. A failed check
 * counts as "no update".
 */
public class UpdateChecker extends Thread {

    /** Default address: the local stand-in, stubs/update (see its README). */
    public static final String DEFAULT_URL = "http://127.0.0.1:8765/update.json";

    /** Receives the outcome; newVersion and message are null when no update is available. */
    public interface Callback {
        void onResult(boolean updateAvailable, String newVersion, String message);
    }

    private final Callback callback;

    public UpdateChecker(Callback callback) {
        super("UpdateChecker");
        // Daemon thread, so a hanging check does not keep the JVM from exiting.
        setDaemon(true);
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean available = false;
        String newVersion = null;
        String message = null;
        String address = AppSettings.getInstance().getString("updateUrl", DEFAULT_URL);
        try {
            // A malformed address makes URI.create throw. The catch below turns that into "no
            // update" as well.
            HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
            // The wait is bounded to 5 s for connecting and 5 s per blocking read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A missing version gives "", which parses as 0.0.0.0.0.
                String offered = json.optString("version", "");
                if (Version.parse(offered).isNewerThan(MainJavaFXApp.versionInfo)) {
                    available = true;
                    newVersion = offered;
                    message = json.optString("message", "");
                }
            } finally {
                // Runs after the stream is closed, even when reading or parsing fails.
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.getInstance().error("Update", "Could not check for updates at " + address + ": " + e.getMessage());
        }
        Logger.getInstance().info("Update", available ? "Update available: " + newVersion : "No update available");
        // Reached exactly once on every path, on this background thread. UI work in the callback
        // has to move to the FX thread itself.
        callback.onResult(available, newVersion, message);
    }
}
