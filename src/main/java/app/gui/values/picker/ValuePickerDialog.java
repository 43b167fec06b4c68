package app.gui.values.picker;

import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Drop-down style dialog listing the defined Values (ValueRegistry), filtered by a search field.
 * Picking one (click or Enter) stores it as the selected Value, runs the callback and closes the
 * dialog; losing focus closes it too. With allowLocal, a name typed in the search field and
 * confirmed with Enter while nothing matches picks the flow-local Value "$local{name}".
 */
public class ValuePickerDialog extends Stage {

    /** Called once a Value has been picked; the dialog gives the pick through getSelectedValue. */
    @FunctionalInterface
    public interface PickListener {
        void picked(ValuePickerDialog dialog);
    }

    private final PickListener listener;
    private final boolean allowLocal;
    private final TextField search = new TextField();
    private final ListView<ValueReference> list = new ListView<>();
    private ValueReference selectedValue;

    /**
     * @param primaryCss   border colour
     * @param secondaryCss background colour
     * @param allowLocal   whether a typed name may pick a flow-local Value
     */
    public ValuePickerDialog(int width, int height, String primaryCss, String secondaryCss,
                             boolean allowLocal, PickListener listener) {
        this.listener = listener;
        this.allowLocal = allowLocal;
        initStyle(StageStyle.UNDECORATED);

        // Every text change re-reads the registry and refilters.
        search.textProperty().addListener((o, a, b) -> fill(b));
        search.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // Enter picks the first shown match, not the list's current selection.
                ValueReference first = list.getItems().isEmpty() ? null : list.getItems().get(0);
                if (first != null) {
                    pick(first);
                } else if (this.allowLocal && !search.getText().isBlank()) {
                    // Trimmed, so "  speed " gives id "$local{speed}" with name "speed".
                    String name = search.getText().trim();
                    // The local reference is only passed to the listener; it is not added to
                    // ValueRegistry.
                    pick(new ValueReference("$local{" + name + "}", name, "", ""));
                }
            } else if (e.getCode() == KeyCode.ESCAPE) {
                close();
            }
        });
        // Any click picks the current selection, including one made before the click.
        list.setOnMouseClicked(e -> {
            ValueReference r = list.getSelectionModel().getSelectedItem();
            if (r != null) {
                pick(r);
            }
        });
        list.setOnKeyPressed(e -> {
            ValueReference r = list.getSelectionModel().getSelectedItem();
            if (e.getCode() == KeyCode.ENTER && r != null) {
                pick(r);
            } else if (e.getCode() == KeyCode.ESCAPE) {
                close();
            }
        });
        VBox.setVgrow(list, Priority.ALWAYS);

        VBox root = new VBox(6, search, list);
        root.setPadding(new Insets(6));
        root.setStyle("-fx-background-color: " + secondaryCss + "; -fx-border-color: " + primaryCss
                + "; -fx-border-width: 2;");
        setScene(new Scene(root, width, height));
        // Closes only on a change from focused to unfocused.
        focusedProperty().addListener((o, was, is) -> {
            if (was && !is) {
                close();
            }
        });
        // An empty filter lists every defined Value on open.
        fill("");
    }

    private void fill(String filter) {
        // Matching is a case-insensitive substring test on name or group, e.g. "sp" matches the
        // name "Speed" or the group "Spindle".
        String f = filter == null ? "" : filter.trim().toLowerCase();
        List<ValueReference> all = ValueRegistry.getInstance().getAll();
        list.getItems().setAll(all.stream()
                .filter(r -> f.isEmpty() || (r.getName() != null && r.getName().toLowerCase().contains(f))
                        || (r.getGroup() != null && r.getGroup().toLowerCase().contains(f)))
                .collect(Collectors.toList()));
    }

    private void pick(ValueReference r) {
        // Stored before the callback so the listener can read it through getSelectedValue; the
        // dialog is already closed when picked runs.
        selectedValue = r;
        close();
        listener.picked(this);
    }

    /**
     * @return the picked Value, or null before a pick
     */
    public ValueReference getSelectedValue() {
        return selectedValue;
    }
}
