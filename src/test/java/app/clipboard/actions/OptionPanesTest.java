package app.clipboard.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;
import app.gui.values.picker.ValuePickerDialog;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The option panes edit the options: Activate's text fields and operator combo, and the Value
 * field of Clipboard-to-Value, which opens the picker listing the ValueRegistry.
 */
@Timeout(30)
class OptionPanesTest {

    private static void click(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    @Test
    void activatePaneEditsTheThreeOptions() {
        ActivateProcessAction action = new ActivateProcessAction();
        FxTestSupport.run(() -> {
            Pane pane = action.createOptionsPane(0, 0, 0, 0, 0);
            TextField[] fields = pane.lookupAll(".text-field").toArray(new TextField[0]);
            fields[0].setText("proc");
            fields[1].setText("title");
            ((ComboBox<?>) pane.lookup(".combo-box")).getSelectionModel().select(1);
        });
        assertEquals("proc", action.getOption("kTC"));
        assertEquals("title", action.getOption("kTi"));
        assertEquals(1, (int) action.getOption("kO"));
    }

    @Test
    void valueFieldOpensPickerAndStoresPick() {
        ValueReference ref = ValueRegistry.getInstance().add(new ValueReference("", "Picked", "g", ""));
        ClipboardToValueAction action = new ClipboardToValueAction();
        FxTestSupport.run(() -> {
            Pane pane = action.createOptionsPane(0, 0, 0, 0, 0);
            Stage stage = new Stage();
            stage.setScene(new Scene(pane, 400, 100));
            stage.show();
            TextField field = (TextField) pane.lookup(".text-field");
            click(field);
            ValuePickerDialog dialog = (ValuePickerDialog) Window.getWindows().stream()
                    .filter(w -> w instanceof ValuePickerDialog).findFirst().orElseThrow();
            @SuppressWarnings("unchecked")
            ListView<ValueReference> list = (ListView<ValueReference>) dialog.getScene().getRoot().lookup(".list-view");
            ValueReference shown = list.getItems().stream().filter(r -> r.getId().equals(ref.getId()))
                    .findFirst().orElseThrow();
            list.getSelectionModel().select(shown);
            click(list);
            assertEquals("Picked", field.getText());
            stage.close();
        });
        assertEquals(ref.getId(), action.getTargetValue().getId());
    }
}
