package app.core.snapshot;

import app.frames.Messages;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * A small popup shown at the mouse while a snapshot is made. Once shown it renders the content,
 * reports the image (or an error code) to the callback and closes itself a moment later.
 */
public class SnapshotPopup extends Stage {

    public static final int ERROR_RENDER = 1;
    public static final int ERROR_EMPTY = 2;

    public SnapshotPopup(Stage owner, SnapshotCallback callback, SnapshotContent content) {
        initOwner(owner);
        initStyle(StageStyle.UNDECORATED);
        Label label = new Label(Messages.getString("Snapshot.to_clipboard"));
        label.setStyle("-fx-text-fill: white;");
        StackPane root = new StackPane(label);
        root.setStyle("-fx-background-color: #2a2a2a; -fx-padding: 10 20 10 20;");
        setScene(new Scene(root, 200, 40));
        // runLater makes the render run after the shown handler has returned, not inside it.
        setOnShown(e -> Platform.runLater(() -> {
            WritableImage image = null;
            // 0 means success. Both ERROR_ constants are nonzero, so they never collide with it.
            int code = 0;
            try {
                image = content.render();
                if (image == null) {
                    code = ERROR_EMPTY;
                }
            } catch (RuntimeException ex) {
                code = ERROR_RENDER;
            }
            if (code == 0) {
                callback.onSuccess(this, image);
            } else {
                callback.onFailure(this, code);
            }
            // The popup stays 700 ms after either callback and then hides itself.
            PauseTransition close = new PauseTransition(Duration.millis(700));
            close.setOnFinished(f -> hide());
            close.play();
        }));
    }
}
