package app.frames;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Tab;

/**
 * Redraws the "On cooldown" list of the flow editor when its tab becomes the selected one.
 */
class CooldownTabHandler implements EventHandler<Event> {

    private final FlowEditorStage stage;
    private final Tab tab;

    CooldownTabHandler(FlowEditorStage stage, Tab tab) {
        this.stage = stage;
        this.tab = tab;
    }

    @Override
    public void handle(Event e) {
        // The handler fires when the tab is selected or deselected, so only the newly selected tab
        // redraws. The null check covers a list not built yet.
        if (tab.isSelected() && stage.getCooldownList() != null) {
            stage.getCooldownList().refresh();
        }
    }
}
