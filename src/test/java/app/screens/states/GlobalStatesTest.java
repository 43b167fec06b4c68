package app.screens.states;

import app.FxTestSupport;
import app.core.engine.runtime.ExecutionManager;
import app.core.flow.ResultSink;
import app.core.values.ValueStore;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;
import app.string.manipulation.TrimValueAction;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class GlobalStatesTest {

    @Test
    void addedValueShowsWithCurrentValueAndSurvivesReload() {
        FxTestSupport.run(() -> {
            GlobalStatesPanel panel = new GlobalStatesPanel();
            // A blank name is refused: null is returned and nothing is added.
            assertNull(panel.addValue("  ", "x"));
            ValueReference ref = panel.addValue("Score", "5");

            // Reload both stores from their files, as a new start does.
            ValueRegistry.getInstance().load();
            ValueStore.getInstance().load();
            assertEquals("5", ValueStore.getInstance().get(ref.getId()).getValue());
            assertEquals("Score", ValueRegistry.getInstance().findById(ref.getId()).getName());
            // The value is set after the reload. A screen built afterwards must show "7", not the
            // "5" the value was added with.
            ValueStore.getInstance().set(ref.getId(), "7");
            GlobalStatesScreen screen = new GlobalStatesScreen();
            // A row is id, name, an empty third field and the current value. The message lists all
            // rows if the check fails.
            assertTrue(screen.getRows().contains(new GlobalStatesScreen.Row(ref.getId(), "Score", "", "7")),
                    String.valueOf(screen.getRows()));
        });
    }

    @Test
    void lockedPanelAddsNothing() {
        FxTestSupport.run(() -> {
            GlobalStatesPanel panel = new GlobalStatesPanel();
            int before = ValueRegistry.getInstance().getAll().size();
            // While the panel is disabled, filling every text field and firing its last child, the
            // button, must add nothing.
            panel.setEnabledState(false);
            panel.getChildren().forEach(n -> {
                if (n instanceof TextField field) {
                    field.setText("Locked");
                }
            });
            ((Button) panel.getChildren().get(panel.getChildren().size() - 1)).fire();
            assertEquals(before, ValueRegistry.getInstance().getAll().size());
        });
    }

    @Test
    void valueChangedByAnActionShowsOnRefresh() {
        // The spaces are kept on add, so the trim has something to remove.
        ValueReference ref = FxTestSupport.call(() -> new GlobalStatesPanel().addValue("Padded", "  x  "));
        GlobalStatesScreen screen = FxTestSupport.call(GlobalStatesScreen::new);
        TrimValueAction trim = new TrimValueAction();
        trim.setTargetValue(ref);
        ExecutionManager.getInstance().run(List.of(trim), new ResultSink());
        // The trim changed the store. refresh must rebuild the rows so the new value shows.
        FxTestSupport.run(screen::refresh);
        assertTrue(screen.getRows().contains(new GlobalStatesScreen.Row(ref.getId(), "Padded", "", "x")),
                String.valueOf(screen.getRows()));
    }
}
