package app.windows;

import javafx.stage.Stage;

/**
 * The application window that was focused last (kept by the focus handlers of the windows).
 */
public class WindowRegistry {

    /** The active application window, or null. */
    public static volatile Stage activeStage;

    /**
     * No instances exist; activeStage is volatile, so other threads see the latest window.
     */
    private WindowRegistry() {
    }
}
