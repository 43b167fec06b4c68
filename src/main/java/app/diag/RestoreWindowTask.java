package app.diag;

/**
 * Brings the main window back on the FX thread: de-iconify, show and put it in front.
 */
public class RestoreWindowTask implements Runnable {

    private final MainStage stage;

    public RestoreWindowTask(MainStage stage) {
        this.stage = stage;
    }

    @Override
    public void run() {
        // De-iconify first so the window is back at normal state before it is shown and raised.
        stage.setIconified(false);
        stage.show();
        stage.toFront();
        stage.requestFocus();
    }
}
