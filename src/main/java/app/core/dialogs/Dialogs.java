package app.core.dialogs;

import app.frames.Messages;
import app.frames.NotificationType;

import javafx.stage.Stage;

/**
 * Information and error messages over an owner window, shown as InfoAlert. Callable from any
 * thread, like Alerts: on the JavaFX thread they block until closed, elsewhere they return at once.
 */
public class Dialogs {

    private Dialogs() {
    }

    public static void showMessage(Stage owner, String message) {
        show(owner, Messages.get("Dialogs.title_info"), message);
    }

    public static void showInfo(Stage owner, String message) {
        show(owner, Messages.get("Dialogs.title_info"), message);
    }

    /** The type only tells notifications apart; the dialog looks the same for every type. */
    public static void showInfo(Stage owner, String title, String message, NotificationType type) {
        // type is never read here, so any value, null included, gives the same dialog.
        show(owner, title, message);
    }

    public static void showError(Stage owner, String message) {
        show(owner, Messages.get("Dialogs.title_error"), message);
    }

    private static void show(Stage owner, String title, String message) {
        Alerts.runOnFx(() -> {
            InfoAlert alert = new InfoAlert(title, message);
            // JavaFX accepts initOwner only before the stage is first shown, so it is set inside
            // the task before showCentered. With no owner none is set.
            if (owner != null) {
                alert.initOwner(owner);
            }
            alert.showCentered();
        });
    }
}
