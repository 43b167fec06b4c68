package app.keys;

import app.core.common.AppDirectories;
import app.core.logging.Logger;
import app.http.EventBus;
import app.platform.keys.events.ShutdownEvent;

import com.google.common.eventbus.Subscribe;

import java.io.File;

/**
 * macOS counterpart of ServicesComm: started once at start-up, it looks up the installed plugins
 * (one folder each in the plugins folder) and logs them for the plugin system. Like ServicesComm
 * on AppClosingEvent, it switches the plugin system off on the ShutdownEvent of the exit.
 */
public class PluginStarter extends Thread {

    public PluginStarter() {
        super("plugin-starter");
        // As a daemon thread, the scan never keeps the JVM alive at exit.
        setDaemon(true);
        // Registered in the constructor, so the shutdown is handled whether or not run has started
        // or finished.
        EventBus.get().register(this);
    }

    @Override
    public void run() {
        // listFiles returns null when the folder is missing or unreadable. The filter keeps
        // folders only.
        File[] folders = new File(AppDirectories.getPluginsFolder()).listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) {
            Logger.getInstance().info("Plugin System", "No plugins installed");
            return;
        }
        for (File folder : folders) {
            Logger.getInstance().info("Plugin System", "Plugin found: " + folder.getName());
        }
    }

    @Subscribe
    public void onShutdown(ShutdownEvent event) {
        // Once unregistered, no later ShutdownEvent reaches this object.
        EventBus.get().unregister(this);
        PluginState.get().deactivate();
    }
}
