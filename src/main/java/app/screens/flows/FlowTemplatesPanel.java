package app.screens.flows;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

/**
 * The side panel of the Flow templates tab: creates a new flow template in the FlowEditorStage.
 */
public class FlowTemplatesPanel extends VBox {

    public FlowTemplatesPanel() {
        // Ten pixels between children, sixteen pixels of padding.
        super(10);
        setPadding(new Insets(16));
        Button create = new Button(Messages.getString("FlowTemplates.button_new_flow"));
        create.getStyleClass().add("primaryButton");
        create.setMaxWidth(Double.MAX_VALUE);
        // A null flow opens the editor on a new, empty flow. Its Save then draws a fresh id from
        // FlowRegistry.
        create.setOnAction(e -> FlowTemplatesScreen.openEditor(null));
        getChildren().add(create);
    }

    /**
     * Disabled while editing is locked.
     */
    public void setEnabledState(boolean enabled) {
        setDisable(!enabled);
    }
}
