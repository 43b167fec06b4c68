package app.keys;

import app.core.logging.Logger;

/**
 * Whether the plugin system is on (macOS: switched on by the main window when it is built, off
 * by PluginStarter on the exit's ShutdownEvent).
 */
public class PluginState {

    private static PluginState instance;

    /**
     * The field is volatile, so isActive on any thread sees the latest switch without taking a
     * lock.
     */
    private volatile boolean active;

    /**
     * Created on first use, under the class lock.
     */
    public static synchronized PluginState get() {
        if (instance == null) {
            instance = new PluginState();
        }
        return instance;
    }

    /**
     * Same as get.
     */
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

    /**
     * Switches the plugin system off.
     */
    public void deactivate() {
        active = false;
        Logger.get().log("Plugin System", "Plugin system stopped");
    }

    public boolean isActive() {
        return active;
    }
}
