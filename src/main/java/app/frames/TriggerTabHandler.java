package app.frames;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Tab;

/**
 * Redraws the "On trigger" list of the flow editor when its tab becomes the selected one.
 */
class TriggerTabHandler implements EventHandler<Event> {

    private final FlowEditorStage stage;
    private final Tab tab;

    TriggerTabHandler(FlowEditorStage stage, Tab tab) {
        this.stage = stage;
        this.tab = tab;
    }

    @Override
    public void handle(Event e) {
        // The handler fires when the tab is selected or deselected, so only the newly selected tab
        // redraws. The null check covers a list not built yet.
        if (tab.isSelected() && stage.getTriggerList() != null) {
            stage.getTriggerList().refresh();
        }
    }
}
