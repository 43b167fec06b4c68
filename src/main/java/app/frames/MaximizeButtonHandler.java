package app.frames;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * The flow editor's maximize button: toggles between maximized and normal size.
 */
class MaximizeButtonHandler implements EventHandler<ActionEvent> {

    private final FlowEditorStage frame;

    MaximizeButtonHandler(FlowEditorStage stage, FlowEditorStage frame) {
        this.frame = frame;
    }

    @Override
    public void handle(ActionEvent e) {
        // Toggles the state: a maximized window goes back to normal size, any other window
        // maximizes.
        frame.setMaximized(!frame.isMaximized());
    }
}
