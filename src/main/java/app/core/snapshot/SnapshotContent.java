package app.core.snapshot;

import javafx.scene.image.WritableImage;

/**
 * What a SnapshotPopup renders: called once on the FX thread.
 */
public interface SnapshotContent {

    /**
     * Returning null is reported as ERROR_EMPTY; throwing a RuntimeException is reported as
     * ERROR_RENDER.
     */
    WritableImage render();
}
