package app.screens.states;

import app.FxTestSupport;
import app.core.values.ValueStore;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;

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
            assertNull(panel.addValue("  ", "x"));
            ValueReference ref = panel.addValue("Score", "5");

            // Reload both stores from their files, as a new start does.
            ValueRegistry.getInstance().load();
            ValueStore.getInstance().load();
            assertEquals("5", ValueStore.getInstance().get(ref.getId()).getValue());
            assertEquals("Score", ValueRegistry.getInstance().findById(ref.getId()).getName());
            ValueStore.getInstance().set(ref.getId(), "7");
            GlobalStatesScreen screen = new GlobalStatesScreen();
            assertTrue(screen.getRows().contains(new GlobalStatesScreen.Row(ref.getId(), "Score", "", "7")),
                    String.valueOf(screen.getRows()));
        });
    }
}
