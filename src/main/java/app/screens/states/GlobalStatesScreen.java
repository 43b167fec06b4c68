package app.screens.states;

import app.core.values.StoredValue;
import app.core.values.ValueStore;
import app.diag.ScreenTab;
import app.frames.Messages;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Global states tab: every global value (ValueRegistry) with its group and its current value
 * (ValueStore). refresh() re-reads both.
 */
public class GlobalStatesScreen extends ScreenTab {

    /**
     * One listed value.
     */
    public record Row(String id, String name, String group, String value) {
    }

    private final TableView<Row> table = new TableView<>();

    /**
     * The columns must exist before refresh() at the end fills the rows.
     */
    public GlobalStatesScreen() {
        table.getColumns().add(column(Messages.get("GlobalStates.column_name"), Row::name));
        table.getColumns().add(column(Messages.get("GlobalStates.column_group"), Row::group));
        table.getColumns().add(column(Messages.get("GlobalStates.column_value"), Row::value));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().add(table);
        refresh();
    }

    private static TableColumn<Row, String> column(String title, java.util.function.Function<Row, String> getter) {
        TableColumn<Row, String> col = new TableColumn<>(title);
        // Each cell shows a fixed snapshot of its row, so a changed value appears only after
        // refresh() rebuilds the rows.
        col.setCellValueFactory(cell -> new ReadOnlyStringWrapper(getter.apply(cell.getValue())));
        return col;
    }

    @Override
    public void refresh() {
        // Clearing first makes refresh() replace the rows, so calling it twice never duplicates
        // them.
        table.getItems().clear();
        for (ValueReference ref : ValueRegistry.getInstance().getAll()) {
            StoredValue stored = ValueStore.getInstance().get(ref.getId());
            // A value missing from the store, or holding null, shows as an empty cell.
            String value = stored == null || stored.getValue() == null ? "" : String.valueOf(stored.getValue());
            table.getItems().add(new Row(ref.getId(), ref.getName(), ref.getGroup() == null ? "" : ref.getGroup(), value));
        }
    }

    /** The rows shown, in order. */
    public java.util.List<Row> getRows() {
        // This is the table's own item list, so changing it changes the table.
        return table.getItems();
    }
}
