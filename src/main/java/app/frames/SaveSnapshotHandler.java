package app.frames;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

/**
 * The "snapshot to file" button of the flow editor: asks for a PNG file, writes the editor's
 * snapshot to it and redraws the editor.
 */
class SaveSnapshotHandler implements EventHandler<ActionEvent> {

    final FlowEditorStage stage;

    SaveSnapshotHandler(FlowEditorStage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent e) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
        chooser.setInitialFileName("snapshot.png");
        // Returns null on cancel, in which case nothing is written or redrawn.
        File file = chooser.showSaveDialog(stage);
        if (file != null) {
            // Calling run() directly writes the file synchronously on the FX thread, before the
            // redraw below.
            new SaveSnapshotRunnable(this, file).run();
            // The redraw happens only after the snapshot has been written.
            stage.refreshAll();
        }
    }
}
