package app.frames;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * The flow editor's title-bar close button: saves the window size and closes and disposes the
 * editor without saving, like Escape.
 */
class ExitButtonHandler implements EventHandler<ActionEvent> {

    private final FlowEditorStage stage;
    private final FlowEditorStage frame;

    ExitButtonHandler(FlowEditorStage stage, FlowEditorStage frame) {
        this.stage = stage;
        this.frame = frame;
    }

    @Override
    public void handle(ActionEvent e) {
        // The size is saved before hiding, while the window still has it.
        frame.saveWindowSize();
        frame.hide();
        frame.dispose();
        // stage and frame may be the same editor; the busy flag is cleared on stage after
        // disposal.
        stage.busy.set(false);
    }
}
