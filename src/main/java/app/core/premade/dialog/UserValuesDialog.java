package app.core.premade.dialog;

import app.core.model.GridPosition;
import app.core.premade.PremadeControl;
import app.core.premade.UserValue;
import app.diag.MainStage;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Asks for the user values of a premade control dropped on a cell. OK stores the entered values
 * in the control's user values and calls back with them; Cancel calls nothing.
 */
public class UserValuesDialog extends Stage {

    /** The state option of a premade control. */
    public static class StateSettings {
        private final boolean enabled;

        public StateSettings(boolean enabled) {
            this.enabled = enabled;
        }

        /** @return true when the button keeps its state action */
        public boolean isEnabled() {
            return enabled;
        }
    }

    /** What the user entered: placeholder to value, and the state option. */
    public static class Values {
        private final Map<String, String> values;
        private final StateSettings settings;

        public Values(Map<String, String> values, StateSettings settings) {
            this.values = values;
            this.settings = settings;
        }

        public Map<String, String> getValues() {
            return values;
        }

        public StateSettings getSettings() {
            return settings;
        }
    }

    private final PremadeControl control;
    private final GridPosition position;
    private final Consumer<Values> callback;
    private final List<TextField> fields = new ArrayList<>();
    private final CheckBox statesBox = new CheckBox();

    public UserValuesDialog(PremadeControl control, GridPosition position, Consumer<Values> callback) {
        this.control = control;
        this.position = position;
        this.callback = callback;
        // Owned by the main window when it exists, so window-modal blocks that window; without an
        // owner it blocks no window.
        if (MainStage.instance != null) {
            initOwner(MainStage.instance);
        }
        initModality(Modality.WINDOW_MODAL);
        setTitle(control.getTitle());

        VBox box = new VBox(8);
        box.setPadding(new Insets(16));
        box.getChildren().add(new Label(control.getDescription()));
        // Fields are added in user-value order. accept() pairs them by index, so the two lists
        // must stay in step.
        for (UserValue v : control.getUserValues()) {
            TextField f = new TextField(v.getValue());
            fields.add(f);
            box.getChildren().addAll(new Label(v.getLabel()), f);
        }
        statesBox.setText(Messages.get("PremadeControls.label_use_states"));
        // Selected by default; the box is shown only when the template has a state action.
        statesBox.setSelected(true);
        if (control.hasStates()) {
            box.getChildren().add(statesBox);
        }

        Button ok = new Button(Messages.get("General.ok"));
        // Enter triggers OK and Escape triggers Cancel.
        ok.setDefaultButton(true);
        ok.setOnAction(e -> accept());
        Button cancel = new Button(Messages.get("General_cancel"));
        cancel.setCancelButton(true);
        // Cancel only closes; the callback is not called.
        cancel.setOnAction(e -> close());
        box.getChildren().add(new HBox(8, ok, cancel));
        setScene(new Scene(box));
    }

    public GridPosition getPosition() {
        return position;
    }

    /** @return the value field of each user value, in order */
    public List<TextField> getFields() {
        return fields;
    }

    /**
     * Takes the entered values into the control's user values, closes and calls back.
     */
    public void accept() {
        Map<String, String> map = new LinkedHashMap<>();
        List<UserValue> values = control.getUserValues();
        for (int i = 0; i < values.size(); i++) {
            // Writes into the control's shared user values, so the next dialog for this control
            // starts with these entries.
            values.get(i).setValue(fields.get(i).getText());
            // Keyed by placeholder in order; a placeholder listed twice keeps the later value.
            map.put(values.get(i).getPlaceholder(), values.get(i).getValue());
        }
        // Closed before the callback runs, so the callback never sees this dialog open.
        close();
        // The state option counts only when the template has one; a hidden, still-selected box
        // gives false.
        callback.accept(new Values(map, new StateSettings(control.hasStates() && statesBox.isSelected())));
    }
}
