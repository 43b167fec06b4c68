package app.frames;

import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Runs every 100 ms while the button editor shows: it refreshes the mouse position shown in the
 * editor's title bar.
 */
class RefreshTask extends TimerTask {

    private final TouchObjectFrame frame;

    RefreshTask(TouchObjectFrame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        // TimerTask runs on the timer thread, so the UI update is moved to the FX thread.
        // isShowing is checked there because the editor may have closed meanwhile.
        Platform.runLater(() -> {
            if (frame.isShowing()) {
                frame.titleBar.updatePosition();
            }
        });
    }
}
