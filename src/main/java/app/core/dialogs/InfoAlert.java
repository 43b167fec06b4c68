/*
 * Turns a JavaFX information Alert into an undecorated dialog, 400 pixels wide and styled by
 * dialogs.css. The title becomes the header text, and the message appears in a custom wrapping
 * label. showCentered places the alert over the main stage, or over the active stage when there is
 * no main stage, then blocks in showAndWait until the alert is dismissed.
 */
package app.core.dialogs;

import app.diag.MainStage;
import app.windows.WindowRegistry;
import app.http.DesktopUtils;
import app.http.NodeUtils;
import app.http.ResourceLoader;

import java.awt.Point;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class InfoAlert extends Alert {
    public InfoAlert(String title, String message) {
        super(AlertType.INFORMATION, message, new ButtonType[0]);
        getDialogPane().getStylesheets().add("dialogs.css");
        initStyle(StageStyle.UNDECORATED);
        setWidth(400);
        setHeaderText(title);
        HBox hbox = new HBox();
        Label label = new Label(message);
        // The 360-pixel cap is the 400-pixel alert width minus the 20-pixel left and right padding
        // set on the HBox below.
        NodeUtils.setMaxWidth(label, 400 - 40);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;" + "-fx-line-spacing: 2px;");
        hbox.getChildren().add(label);
        hbox.setPadding(new Insets(10, 20, 0, 20));
        getDialogPane().setContent(hbox);
        // Negative infinity makes the pane's minimum height follow its preferred height, so a long
        // wrapped message is not cut off.
        getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(ResourceLoader.getInstance().loadImage("androidicon.png"));
    }

    public void showCentered() {
        positionOn(null);
        showAndWait();
    }

    private void positionOn(Stage stage) {
        if (stage == null) {
            stage = MainStage.instance;
        }
        if (stage == null) {
            stage = WindowRegistry.activeStage;
        }
        // fallback height while the alert has no measured height yet
        double height = 200;
        // Height stays NaN until the alert is laid out, so 200 is used before the first show.
        // After that, the measured height is used but never less than 200. For example, 150
        // becomes 200 and 260 stays 260.
        if (!Double.isNaN(getHeight())) {
            height = Math.max(getHeight(), 200);
        }
        Point position = DesktopUtils.computePosition(stage, 400, height);
        setX(position.x);
        setY(position.y);
    }
}
