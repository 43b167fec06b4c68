package app.platform.keys;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * macOS note shown over the main window at start: simulated key presses need the accessibility
 * permission of the system settings. The OK button closes it.
 */
public class KeysPopup extends Stage {

    public KeysPopup() {
        setTitle(Messages.get("KeysPopup.title"));
        Label text = new Label(Messages.get("KeysPopup.message"));
        text.setWrapText(true);
        // With the scene 400 wide and 20 padding on each side, 400 − 2×20 = 360 leaves the text
        // wrapping inside the padding.
        text.setMaxWidth(360);
        Button ok = new Button(Messages.get("KeysPopup.button_ok"));
        // Closes only this popup, not the main window.
        ok.setOnAction(e -> close());
        VBox box = new VBox(16, text, ok);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(20));
        setScene(new Scene(box, 400, 180));
    }
}
