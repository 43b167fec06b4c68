package app.core.update;

/**
 * Holds the update state: the offered newer version with its message, and whether an update is
 * being installed (the Windows services helper is not launched then).
 */
public class UpdateManager {

    private static UpdateManager instance;

    private String availableVersion;
    private String message;
    /**
     * Read without the lock, so volatile makes a write from another thread visible.
     */
    private volatile boolean updating;

    private UpdateManager() {
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public static UpdateManager get() {
        return getInstance();
    }

    /**
     * Runs a quiet update check at start; a newer version is kept as the offer, nothing is shown.
     */
    public void init() {
        // The callback runs on the checker's thread, which is why the setter is synchronized.
        new UpdateChecker((updateAvailable, newVersion, text) -> {
            if (updateAvailable) {
                // A failed check or one with no update leaves any earlier offer in place.
                setAvailableUpdate(newVersion, text);
            }
        }).start();
    }

    /**
     * Both fields are replaced under one lock.
     */
    public synchronized void setAvailableUpdate(String newVersion, String message) {
        this.availableVersion = newVersion;
        this.message = message;
    }

    /** The offered version, or null when no newer version is known. */
    public synchronized String getAvailableVersion() {
        return availableVersion;
    }

    public synchronized String getMessage() {
        return message;
    }

    public boolean isUpdating() {
        return updating;
    }
}
