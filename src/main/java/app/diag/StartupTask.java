package app.diag;

import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.values.ValueStore;
import app.firewall.FirewallChecker;
import app.gui.values.ValueRegistry;
import app.http.PlatformUtils;
import app.model.flows.FlowRegistry;
import app.screens.events.GlobalEvents;

import javafx.application.Platform;

/**
 * Background start-up work of the main window: loads the pages, the global values, the flows and
 * the event runs from the data folder, then refreshes the open tab. On Windows it also starts the
 * firewall check.
 */
public class StartupTask implements Runnable {

    private final MainStage stage;

    public StartupTask(MainStage stage) {
        this.stage = stage;
    }

    @Override
    public void run() {
        // One try covers all the loads, so a failure skips the remaining loads. The firewall check
        // and the refresh still run.
        try {
            Logger.get().log("Initializing TP", "Loading pages, values, flows and events...");
            PageManager.get().load();
            ValueRegistry.getInstance().load();
            ValueStore.getInstance().load();
            FlowRegistry.getInstance().load();
            GlobalEvents.load();
            Logger.get().log("Initializing TP", "Data loaded");
        } catch (Exception e) {
            // Only the message is logged; start-up goes on with whatever data has loaded.
            Logger.get().logImportant("Initializing TP", "Loading data failed: " + e.getMessage(), true);
        }

        // The firewall check is started only on Windows, after the data loads have finished or
        // failed.
        if (PlatformUtils.isWindows()) {
            new FirewallChecker().start();
        }

        // The tabs may have been built before the data was there.
        Platform.runLater(() -> stage.refreshActiveTab(false));
    }
}
