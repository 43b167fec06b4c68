package app.core.connection.multi.popup;

import app.core.connection.multi.ConnectedDevice;
import app.core.connection.multi.ConnectionManager;
import app.diag.MainStage;
import app.frames.Messages;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Hover popup over the bottom bar's connection label listing the connected devices with their
 * state and version. Its size is fixed in the constructor, so the caller can place it before
 * show().
 */
public class ConnectionsPopup extends Stage {

    private static final double WIDTH = 300;
    private static final double ROW_HEIGHT = 22;

    private final double popupHeight;

    /** screenPos is the label's top-left corner; the caller sets the final position. */
    public ConnectionsPopup(Point2D screenPos) {
        initStyle(StageStyle.UNDECORATED);
        // The popup gets an owner only when the main stage exists.
        if (MainStage.instance != null) {
            // The main window is application modal; only its own windows get input.
            initOwner(MainStage.instance);
        }
        // This is only a starting position; the caller moves the popup after reading its size.
        setX(screenPos.getX());
        setY(screenPos.getY());

        VBox box = new VBox(4);
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: #2b2b2b; -fx-border-color: #555555;");
        Label title = new Label(Messages.get("MultiConnection.popup_title"));
        title.setStyle("-fx-text-fill: white; -fx-font-weight: bold;");
        box.getChildren().add(title);

        // A snapshot taken at construction; the popup does not follow later connects.
        List<ConnectedDevice> devices = ConnectionManager.get().getDevices();
        // With no devices, a placeholder row keeps the height formula at one row or more.
        if (devices.isEmpty()) {
            box.getChildren().add(row(Messages.get("MultiConnection.popup_no_devices")));
        }
        for (ConnectedDevice device : devices) {
            String state = device.getState() == ConnectedDevice.STATE_PAIRED
                    ? Messages.get("MultiConnection.popup_state_paired")
                    : Messages.get("MultiConnection.popup_state_connecting");
            // The name is "" until pairing, so such a device is listed as "?".
            String name = device.getName().isEmpty() ? "?" : device.getName();
            box.getChildren().add(row(name + " - " + state + " (v" + device.getVersion() + ")"));
        }

        // Rows are the device rows (at least 1) plus the title. Three devices give 4 rows and 20 +
        // 4 * 22 + 3 * 4 = 120: 20 for the 10 padding on each side, 4 for the VBox spacing.
        int rows = Math.max(1, devices.size()) + 1;
        popupHeight = 20 + rows * ROW_HEIGHT + (rows - 1) * 4;
        setScene(new Scene(box, WIDTH, popupHeight));
    }

    private Label row(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: white;");
        // Min and max heights are pinned so the real height matches popupHeight.
        label.setMinHeight(ROW_HEIGHT);
        label.setMaxHeight(ROW_HEIGHT);
        return label;
    }

    public double getPopupWidth() {
        return WIDTH;
    }

    public double getPopupHeight() {
        return popupHeight;
    }
}
