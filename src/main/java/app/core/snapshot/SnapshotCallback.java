package app.core.snapshot;

import javafx.scene.image.WritableImage;

/**
 * The result of a SnapshotPopup: the image, or an error code (1 = rendering failed, 2 = nothing
 * rendered).
 */
public interface SnapshotCallback {

    void onFailure(SnapshotPopup window, int code);

    void onSuccess(SnapshotPopup window, WritableImage image);
}
