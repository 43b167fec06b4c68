package app.screens.events;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

/**
 * The side panel of the Global events tab: creates a new event run in the FlowEditorStage.
 */
public class GlobalEventsPanel extends VBox {

    public GlobalEventsPanel() {
        super(10);
        setPadding(new Insets(16));
        Button create = new Button(Messages.getString("GlobalEvents.button_new_event_run"));
        create.getStyleClass().add("primaryButton");
        create.setMaxWidth(Double.MAX_VALUE);
        // null opens the editor for a new run; its id is chosen when it is saved.
        create.setOnAction(e -> GlobalEventsScreen.openEditor(null));
        getChildren().add(create);
    }

    /**
     * Disabled while editing is locked.
     */
    public void setEnabledState(boolean enabled) {
        // Disabling the VBox also disables every child, including the button.
        setDisable(!enabled);
    }
}
