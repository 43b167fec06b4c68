package app.keys;

import app.core.logging.Logger;

/**
 * Whether the plugin system has been switched on for this run (macOS: by the main window when it
 * is built).
 */
public class PluginState {

    private static PluginState instance;

    private volatile boolean active;

    public static synchronized PluginState get() {
        if (instance == null) {
            instance = new PluginState();
        }
        return instance;
    }

    public static PluginState getInstance() {
        return get();
    }

    /**
     * Switches the plugin system on.
     */
    public void activate() {
        active = true;
        Logger.get().log("Plugin System", "Plugin system active");
    }

    public boolean isActive() {
        return active;
    }
}
