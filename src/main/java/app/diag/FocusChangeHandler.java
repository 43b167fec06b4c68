package app.diag;

import app.windows.WindowRegistry;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Keeps WindowRegistry.activeStage on the main window while it has the focus. Other windows set
 * it themselves when they gain the focus.
 */
public class FocusChangeHandler implements ChangeListener<Boolean> {

    private final MainStage stage;

    public FocusChangeHandler(MainStage stage) {
        this.stage = stage;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // Boolean.TRUE.equals also accepts a null newValue. Losing the focus leaves activeStage
        // unchanged until another window sets it.
        if (Boolean.TRUE.equals(newValue)) {
            WindowRegistry.activeStage = stage;
        }
    }
}
