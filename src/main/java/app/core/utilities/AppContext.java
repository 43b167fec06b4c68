package app.core.utilities;

import app.model.flows.FlowRegistry;
import app.plugins.event.PluginRegistry;

/**
 * Shared state of the editors. {@link #init()} runs whenever an editor opens and makes sure what
 * its catalog lists (the saved flows and the installed plugins) is loaded.
 */
public class AppContext {

    private static AppContext instance;

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public void init() {
        // The return values are discarded. The calls are made for their loading side effect, so
        // the catalog finds both registries filled.
        FlowRegistry.getInstance().getFlows();
        PluginRegistry.getInstance().getPlugins();
    }
}
