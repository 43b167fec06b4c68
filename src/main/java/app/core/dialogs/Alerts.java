package app.core.dialogs;

import app.diag.MainStage;
import app.frames.Messages;
import app.windows.WindowRegistry;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Static short-cuts for the common modal dialogs. Callable from any thread: the dialog always
 * shows on the JavaFX thread. On that thread the calls block until the dialog closes; from another
 * thread only confirm waits (for the answer), the messages are handed over and return at once.
 */
public class Alerts {

    private Alerts() {
    }

    /**
     * Asks a yes/no question (ConfirmWindow) and returns true for yes; closing otherwise is no.
     */
    public static boolean confirm(String message) {
        return callOnFx(() -> {
            // The atomic flag is a mutable holder the yes callback can set. It stays false for any
            // close other than yes.
            AtomicBoolean yes = new AtomicBoolean(false);
            new ConfirmWindow(owner(), Messages.get("Alerts.title_confirm"), message, () -> yes.set(true), null).showAndWait();
            return yes.get();
        });
    }

    public static void showMessage(String message) {
        showAlert(Messages.get("Alerts.title_message"), message);
    }

    public static void showWarning(String message) {
        showAlert(Messages.get("Alerts.title_warning"), message);
    }

    /** Shows an InfoAlert with a title and a text, centred over the main window. */
    public static void showAlert(String title, String message) {
        runOnFx(() -> new InfoAlert(title, message).showCentered());
    }

    /**
     * Shows a message with an image and, below it, the prefix text followed by a link to url.
     */
    public static void showWithLink(String title, String message, Image image, String url, String linkText, String prefixText) {
        runOnFx(new InfoDialogRunner(title, message, image, prefixText, linkText, url));
    }

    /** The main window, else the active registered window; may be null. */
    static Stage owner() {
        return MainStage.instance != null ? MainStage.instance : WindowRegistry.activeStage;
    }

    /** Runs the task now on the JavaFX thread, else hands it to that thread without waiting. */
    static void runOnFx(Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /** Runs the task on the JavaFX thread and waits for its result, from any thread. */
    static <T> T callOnFx(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // On the JavaFX thread runOnFx runs the task inline, so get() returns at once instead of
        // waiting on its own thread.
        runOnFx(future);
        try {
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // The task's own exception is passed on, not the ExecutionException wrapper from
            // get().
            throw new IllegalStateException(e.getCause());
        }
    }
}
