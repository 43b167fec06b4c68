package app.core.base.grid;

import app.FxTestSupport;
import app.actions.system.OpenAction;
import app.core.editor.actions.Action;
import app.core.layout.ActionLayout;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

/**
 * Delete, copy and paste of an action list act on the rows the user selected.
 */
@Timeout(60)
class ExtraOptionsTest {

    private static void click(ExtraOptions list, int row) {
        // Rows sit in a VBox, and that VBox is the content of the list's first child, a
        // ScrollPane.
        Node n = ((VBox) ((ScrollPane) list.getChildren().get(0)).getContent()).getChildren().get(row);
        // A plain primary click with no modifier keys, so only this row is selected.
        Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, true, false, false, null));
    }

    private static List<String> targets(ExtraOptions list) {
        List<String> out = new ArrayList<>();
        for (Action a : list.getActions()) {
            out.add(((OpenAction) a).getTarget());
        }
        return out;
    }

    @Test
    void deleteCopyPasteActOnSelection() {
        FxTestSupport.run(() -> {
            ExtraOptions list = new ExtraOptions();
            list.setActions(List.of(new OpenAction("a"), new OpenAction("b"), new OpenAction("c")));

            click(list, 1);
            list.copy(null);
            // An index past the end appends: 99999 puts the copy after "c".
            list.paste(99999);
            assertEquals(List.of("a", "b", "c", "b"), targets(list));
            // Paste inserts new actions, not the copied instances.
            assertNotSame(list.getActions().get(1), list.getActions().get(3), "paste makes new actions");

            // Only the selected row at index 1 goes, not the pasted "b"; the selection is empty
            // afterwards.
            list.deleteSelected();
            assertEquals(List.of("a", "c", "b"), targets(list));
            assertFalse(list.hasSelection());

            ExtraOptions other = new ExtraOptions();
            other.paste(0);
            assertEquals(List.of("b"), targets(other), "the clipboard is shared between lists");

            // Selecting all and deleting must leave the list empty.
            list.selectAll();
            list.deleteSelected();
            assertEquals(List.of(), targets(list));
        });
    }

    @Test
    void fullSnapshotIndentsTheRowsAsTheList() {
        FxTestSupport.run(() -> {
            ExtraOptions list = new ExtraOptions();
            list.setActions(List.of(new OpenAction("a")));
            double flat = list.snapshot(true).getWidth();
            ActionLayout deep = new ActionLayout();
            deep.setDepth(1);
            list.setIndenter(actions -> new ArrayList<>(List.of(deep)));
            // Depth 1 adds 20 px to the full snapshot's width, within 1 px.
            assertEquals(flat + 20, list.snapshot(true).getWidth(), 1);
        });
    }
}
