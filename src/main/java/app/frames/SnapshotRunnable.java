/*
 * Shows a snapshot popup for the given content, placed 250 px left of and 16 px below the mouse
 * pointer, and handles its result. On success the image goes onto the system clipboard and the
 * editor lists are redrawn; on failure the lists are redrawn and a message with the failure code
 * is shown. Both paths do their UI work through Platform.runLater and then release the popup from
 * mouse tracking.
 */
package app.frames;

import app.core.dialogs.Alerts;
import app.core.snapshot.SnapshotCallback;
import app.core.snapshot.SnapshotContent;
import app.core.snapshot.SnapshotPopup;
import app.http.MouseUtils;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

class SnapshotRunnable implements Runnable {
	final SnapshotHandler handler;
	private final SnapshotContent content;

	SnapshotRunnable(SnapshotHandler inHandler, SnapshotContent inContent) {
		handler = inHandler;
		content = inContent;
	}

	@Override
	public void run() {
		SnapshotPopup popupStage = new SnapshotPopup(handler.stage, new SnapshotCallback() {
			@Override
			public void onFailure(SnapshotPopup inWindow, int inCode) {
				Platform.runLater(() -> {
					handler.stage.refreshAll();
					Alerts.showMessage("Could not create SnapShot. Ref = " + inCode);
				});
				MouseUtils.releaseWindow(inWindow);
			}

			@Override
			public void onSuccess(SnapshotPopup inWindow, WritableImage inSnapShot) {
				Platform.runLater(() -> {
					ClipboardContent clipboardContent = new ClipboardContent();
					clipboardContent.putImage(inSnapShot);
					Clipboard.getSystemClipboard().setContent(clipboardContent);
					handler.stage.refreshAll();
				});
				MouseUtils.releaseWindow(inWindow);
			}
		}, content);
		MouseUtils.trackWindow(popupStage);
		popupStage.setX(MouseUtils.mouseX() - 250);
		popupStage.setY(MouseUtils.mouseY() + 16);
		popupStage.show();
	}
}
