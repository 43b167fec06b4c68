package app.http;

import javafx.stage.Stage;

/**
 * Size limits of stages.
 */
public class StageLayout {

    private StageLayout() {
    }

    /** Sets the stage's minimum and maximum size. */
    public static void setLimits(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
        stage.setMaxWidth(maxWidth);
        stage.setMaxHeight(maxHeight);
    }

    /**
     * Same as setLimits; kept so callers can use either name.
     */
    public static void setSizeLimits(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
        setLimits(stage, minWidth, minHeight, maxWidth, maxHeight);
    }

    /**
     * Same as setLimits; kept so callers can use either name.
     */
    public static void setBounds(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
        setLimits(stage, minWidth, minHeight, maxWidth, maxHeight);
    }
}
