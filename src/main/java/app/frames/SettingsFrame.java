package app.frames;

import app.screens.settings.SettingsStage;

import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Opens the settings window over an editor window.
 */
public class SettingsFrame {

    private final Stage owner;

    public SettingsFrame(Stage owner) {
        this.owner = owner;
    }

    /** Shows the settings window, modal to the owner. */
    public void open() {
        SettingsStage settings = new SettingsStage();
        // Without an owner, WINDOW_MODAL blocks no window.
        if (owner != null) {
            settings.initOwner(owner);
        }
        // Owner and modality must be set before show(); JavaFX rejects changing them afterwards.
        settings.initModality(Modality.WINDOW_MODAL);
        settings.show();
    }
}
