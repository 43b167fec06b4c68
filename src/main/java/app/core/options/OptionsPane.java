package app.core.options;

import app.core.controls.ValueField;
import app.core.controls.ValueFieldListener;
import app.core.options.action.BaseAction;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

/**
 * One option row of an action in a list: a prefix or label text, then editors in numbered
 * columns. Each editor reports its changes through the listener it is given (the actions write
 * them back with setOption).
 */
public class OptionsPane extends GridPane {

    private final BaseAction action;

    /**
     * A single row of three columns, the last row of the action.
     */
    public OptionsPane(BaseAction action) {
        this(action, 3, true);
    }

    /**
     * @param columns number of columns; the last one takes the spare width
     * @param lastRow true for the action's last row, which gets a bottom margin
     */
    public OptionsPane(BaseAction action, int columns, boolean lastRow) {
        this.action = action;
        setHgap(8);
        setAlignment(Pos.CENTER_LEFT);
        // Only the action's last row gets the 10 px bottom padding, so the rows of one action sit
        // together.
        setPadding(new Insets(4, 10, lastRow ? 10 : 0, 10));
        // Creates columns + 1 constraints (indices 0 to columns). With 3, column 3 takes the spare
        // width.
        for (int i = 0; i <= columns; i++) {
            ColumnConstraints c = new ColumnConstraints();
            if (i == columns) {
                c.setHgrow(Priority.ALWAYS);
            }
            getColumnConstraints().add(c);
        }
    }

    public BaseAction getAction() {
        return action;
    }

    private void place(Node node, int column) {
        GridPane.setValignment(node, javafx.geometry.VPos.CENTER);
        // Everything goes in row 0; a pane is one row, and more rows need more panes.
        add(node, column, 0);
    }

    /** The bold text that starts the row. */
    public void addPrefix(int column, String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold;");
        place(l, column);
    }

    /**
     * A plain label; wrap lets long text wrap.
     */
    public void addLabel(int column, String text, boolean wrap) {
        Label l = new Label(text);
        l.setWrapText(wrap);
        place(l, column);
    }

    /** A text field reporting each change. */
    public TextField addTextField(int column, String initial, TextChangeListener listener) {
        TextField tf = new TextField(initial == null ? "" : initial);
        // Added after the initial text, so only later edits are reported: every keystroke and
        // every setText.
        tf.textProperty().addListener((o, a, b) -> listener.textChanged(b));
        GridPane.setHgrow(tf, Priority.ALWAYS);
        place(tf, column);
        return tf;
    }

    /**
     * A combo box of the items with selected chosen; the listener gets the newly chosen item.
     * @param type the item type (for the compiler only)
     */
    public <T> ComboBox<T> addComboBox(int column, Class<T> type, T selected, List<T> items, Consumer<T> listener) {
        ComboBox<T> cb = new ComboBox<>();
        cb.getItems().addAll(items);
        if (selected != null) {
            cb.getSelectionModel().select(selected);
        }
        // Added after the initial selection, so selecting the given value does not call the
        // listener.
        cb.valueProperty().addListener((o, a, b) -> {
            // A value cleared to null is not reported.
            if (b != null) {
                listener.accept(b);
            }
        });
        place(cb, column);
        return cb;
    }

    /**
     * A read-only Value field showing displayText; clicking it calls the listener.
     */
    public ValueField addValueField(int column, String displayText, ValueFieldListener listener) {
        ValueField vf = new ValueField(displayText, listener);
        GridPane.setHgrow(vf, Priority.ALWAYS);
        place(vf, column);
        return vf;
    }

    /**
     * A path field with a browse button that opens a file chooser filtered by the patterns
     * ("*.png", "*.*"); typed or chosen paths go to the listener.
     * @param span number of columns the field spans
     */
    public HBox addFileChooser(int column, String initialPath, List<String> extensionFilters,
                               Consumer<String> listener, int span) {
        TextField tf = new TextField(initialPath == null ? "" : initialPath);
        // A path picked with the browse button reaches the listener through this same text
        // listener.
        tf.textProperty().addListener((o, a, b) -> listener.accept(b));
        HBox.setHgrow(tf, Priority.ALWAYS);
        Button browse = new Button("...");
        browse.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            if (extensionFilters != null && !extensionFilters.isEmpty()) {
                // The description lists the patterns, such as "*.png, *.*".
                fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                        String.join(", ", extensionFilters), extensionFilters));
            }
            File current = new File(tf.getText());
            // Opens in the typed path's folder only when that folder exists; otherwise the
            // chooser's default folder is used.
            if (current.getParentFile() != null && current.getParentFile().isDirectory()) {
                fc.setInitialDirectory(current.getParentFile());
            }
            // Without a scene the dialog has no owner window.
            File chosen = fc.showOpenDialog(getScene() == null ? null : getScene().getWindow());
            if (chosen != null) {
                tf.setText(chosen.getAbsolutePath());
            }
        });
        HBox box = new HBox(4, tf, browse);
        box.setAlignment(Pos.CENTER_LEFT);
        GridPane.setHgrow(box, Priority.ALWAYS);
        // A span below 1 is treated as 1.
        GridPane.setColumnSpan(box, Math.max(1, span));
        place(box, column);
        return box;
    }
}
