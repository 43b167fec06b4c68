package app.frames;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * The "snapshot to clipboard" button of the flow editor: shows the snapshot popup, which renders
 * the editor's snapshot and puts it on the system clipboard.
 */
class SnapshotHandler implements EventHandler<ActionEvent> {

    final FlowEditorStage stage;

    SnapshotHandler(FlowEditorStage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent e) {
        // The method reference defers createSnapshot until the runnable asks for it. run()
        // executes here synchronously.
        new SnapshotRunnable(this, stage::createSnapshot).run();
    }
}
