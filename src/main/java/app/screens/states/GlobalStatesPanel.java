package app.screens.states;

import app.core.values.ValueStore;
import app.diag.MainStage;
import app.frames.Messages;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Side panel of the Global states tab: adds a global value from a name and a default value; the
 * value is saved at once and the tab shows it.
 */
public class GlobalStatesPanel extends VBox {

    private final TextField nameField = new TextField();
    private final TextField valueField = new TextField();
    private final Button addButton = new Button(Messages.get("GlobalStates.button_add"));

    public GlobalStatesPanel() {
        setSpacing(8);
        setPadding(new Insets(20));
        setPrefWidth(260);
        nameField.setPromptText(Messages.get("GlobalStates.column_name"));
        valueField.setPromptText(Messages.get("GlobalStates.label_default"));
        addButton.setOnAction(e -> {
            // The fields are cleared only when a value was added, so a blank name leaves the typed
            // default in place.
            if (addValue(nameField.getText(), valueField.getText()) != null) {
                nameField.clear();
                valueField.clear();
            }
        });
        getChildren().addAll(new Label(Messages.get("GlobalStates.label_new")), nameField, valueField, addButton);
    }

    /**
     * Defines a new global value with its default, then refreshes the tab.
     *
     * @return the new value's definition, null when the name is blank
     */
    public ValueReference addValue(String name, String defaultValue) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // The name is trimmed before it is registered, and the store below is keyed by the id of
        // the reference the registry returns.
        ValueReference ref = ValueRegistry.getInstance().add(new ValueReference("", name.trim(), "", ""));
        // A null default is saved as an empty string.
        ValueStore.getInstance().set(ref.getId(), defaultValue == null ? "" : defaultValue);
        // Without a main window instance the value is still saved, but no tab is refreshed.
        if (MainStage.instance != null) {
            MainStage.instance.refreshActiveTab(false);
        }
        return ref;
    }

    /**
     * Disables adding while editing is locked.
     */
    public void setEnabledState(boolean enabled) {
        nameField.setDisable(!enabled);
        valueField.setDisable(!enabled);
        addButton.setDisable(!enabled);
    }
}
