package app.clipboard.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.buttons.ToolWindow;
import app.buttons.processes.list.events.ProcessListEvent;
import app.buttons.processes.list.events.ProcessListRequestEvent;
import app.frames.FlowEditorStage;
import app.http.EventBus;
import app.screens.flows.FlowTemplatesScreen;
import app.string.manipulation.TrimValueAction;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;
import app.gui.values.picker.ValuePickerDialog;

import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The option panes edit the options: Activate's text fields and operator combo, and the Value
 * field of Clipboard-to-Value, which opens the picker listing the ValueRegistry.
 */
@Timeout(30)
class OptionPanesTest {

    /**
     * A single primary-button click with the primary button flagged as down.
     */
    private static void click(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    @Test
    void activatePaneEditsTheThreeOptions() {
        ActivateProcessAction action = new ActivateProcessAction();
        FxTestSupport.run(() -> {
            // Edits to the fields are written straight into the action's options, which are read
            // after the FX block finishes.
            Pane pane = action.createOptionsPane(0, 0, 0, 0, 0);
            TextField[] fields = pane.lookupAll(".text-field").toArray(new TextField[0]);
            fields[0].setText("proc");
            fields[1].setText("title");
            ((ComboBox<?>) pane.lookup(".combo-box")).getSelectionModel().select(1);
        });
        // First field maps to "kTC", second field to "kTi", and the combo's selected index to
        // "kO".
        assertEquals("proc", action.getOption("kTC"));
        assertEquals("title", action.getOption("kTi"));
        assertEquals(1, (int) action.getOption("kO"));
    }

    @Test
    void valueFieldOpensPickerAndStoresPick() {
        // A value added to the registry must appear in the picker's list.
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
            // The list is searched by id because other tests may have registered values too.
            ValueReference shown = list.getItems().stream().filter(r -> r.getId().equals(ref.getId()))
                    .findFirst().orElseThrow();
            list.getSelectionModel().select(shown);
            // Selection alone does not commit. The click on the list makes the pick and fills the
            // field with the value's name.
            click(list);
            assertEquals("Picked", field.getText());
            stage.close();
        });
        assertEquals(ref.getId(), action.getTargetValue().getId());
    }

    @Test
    void fileChooserRowsShowAndEditThePath() {
        CopyFileToClipboardAction copyFile = new CopyFileToClipboardAction();
        // An option set beforehand must show in the path field.
        copyFile.setOption("KEY_IP", "/tmp/a.txt");
        CopyImageToClipboardAction copyImage = new CopyImageToClipboardAction();
        FxTestSupport.run(() -> {
            Pane filePane = copyFile.createOptionsPane(0, 0, 0, 0, 0);
            TextField path = (TextField) filePane.lookup(".text-field");
            assertEquals("/tmp/a.txt", path.getText());
            path.setText("/tmp/b.txt");
            // The "..." button opens a file chooser. It is only checked for presence, never
            // pressed.
            assertEquals("...", ((Button) filePane.lookup(".button")).getText());

            Pane imagePane = copyImage.createOptionsPane(0, 0, 0, 0, 0);
            ((TextField) imagePane.lookup(".text-field")).setText("/tmp/c.png");
            assertEquals("...", ((Button) imagePane.lookup(".button")).getText());
        });
        assertEquals("/tmp/b.txt", copyFile.getOption("KEY_IP"));
        // The image action exposes its path through getFilePath rather than an option key.
        assertEquals("/tmp/c.png", copyImage.getFilePath());
    }

    @Test
    void nameTypedInThePickerGivesALocalValue() {
        TrimValueAction trim = new TrimValueAction();
        FxTestSupport.run(() -> {
            Pane pane = trim.createOptionsPane(0, 0, 0, 0, 0);
            Stage stage = new Stage();
            stage.setScene(new Scene(pane, 400, 100));
            stage.show();
            click(pane.lookup(".text-field"));
            ValuePickerDialog dialog = (ValuePickerDialog) Window.getWindows().stream()
                    .filter(w -> w instanceof ValuePickerDialog).findFirst().orElseThrow();
            TextField search = (TextField) dialog.getScene().getRoot().lookup(".text-field");
            // The time suffix makes the name unique, so it matches no existing value.
            search.setText("no such value " + System.nanoTime());
            // Enter with no match closes the picker and creates a local value whose id is
            // "$local{" plus the typed name.
            Event.fireEvent(search, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER,
                    false, false, false, false));
            assertFalse(dialog.isShowing());
            stage.close();
        });
        assertTrue(trim.getTargetValue().getId().startsWith("$local{no such value "));
    }

    /** Answers every process-list request with one process. */
    public static class Helper {
        /**
         * Counts requests so the test can check that two presses ask only once.
         */
        final AtomicInteger asked = new AtomicInteger();

        @Subscribe
        public void onRequest(ProcessListRequestEvent e) {
            asked.incrementAndGet();
            // Answers on the same bus with a single process named "editor".
            EventBus.getInstance().post(new ProcessListEvent(new JSONArray().put(new JSONObject().put("name", "editor"))));
        }
    }

    @Test
    void processesButtonOpensOneToolWindowListingTheHelpersProcesses() {
        Helper helper = new Helper();
        EventBus.getInstance().register(helper);
        try {
            FlowEditorStage editor = FxTestSupport.call(() -> {
                FlowEditorStage s = FlowTemplatesScreen.openEditor(null);
                s.getTriggerList().setActions(List.of(new ActivateProcessAction()));
                Button show = (Button) s.getScene().getRoot().lookupAll(".button").stream()
                        .filter(b -> b instanceof Button && "Show current processes".equals(((Button) b).getText()))
                        .findFirst().orElseThrow();
                // Pressed twice. There must still be only one tool window and one request.
                show.fire();
                show.fire();
                return s;
            });
            // Lets the queued FX events run before the windows are counted.
            FxTestSupport.flush();
            ToolWindow tool = FxTestSupport.call(() -> {
                List<Window> tools = Window.getWindows().stream().filter(w -> w instanceof ToolWindow).toList();
                assertEquals(1, tools.size());
                return (ToolWindow) tools.get(0);
            });
            assertEquals(1, helper.asked.get());
            assertTrue(ToolWindow.isShowing.get());
            FxTestSupport.run(() -> {
                // Each process is listed as "name: " followed by its name.
                assertEquals(List.of("name: editor"), ((ListView<?>) tool.getScene().getRoot().lookup(".list-view")).getItems());
                tool.hide();
                editor.dispose();
            });
            // The shared showing flag must drop back to false once the window is hidden.
            assertFalse(ToolWindow.isShowing.get());
        } finally {
            EventBus.getInstance().unregister(helper);
        }
    }
}
