/*
 * Shows a popup titled for a connection QR code. It holds an explanatory text and the supplied QR
 * image in a column fixed at 340 pixels wide, plus an OK button that closes it. The static show
 * helper builds the window and calls show(), which returns without waiting for the user.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.frames.PopupWindow;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class PopupUtils extends PopupWindow {
    public PopupUtils(Stage owner, ImageView imageView) {
        super(owner, "Connection QR Code");
        BorderPane pane = new BorderPane();
        getContentBox().getChildren().add(pane);
        getContentBox().minWidth(340.0);
        getContentBox().setMaxWidth(340.0);
        getContentBox().setPrefWidth(340.0);
        VBox vBox = new VBox(10.0);
        Label label = new Label(Messages.get("ConnectionQr.label_qr_explanation"));
        label.setWrapText(true);
        vBox.getChildren().addAll(new Node[]{label, imageView});
        pane.setCenter(vBox);
        // The 20-pixel left margin moves the text and image away from the window edge.
        BorderPane.setMargin(vBox, new Insets(0.0, 0.0, 0.0, 20.0));
        Button okButton = new Button(Messages.get("General_OK"));
        okButton.setOnAction(e -> {
            close();
        });
        getButtonBar().getChildren().addAll(new Node[]{okButton});
        resizeAndCenter();
    }

    public static void show(Stage stage, ImageView imageView) {
        new PopupUtils(stage, imageView).show();
    }
}
