/*
 * Builds and shows a blocking, undecorated dialog holding a wrapped message, an image, and a
 * bottom row with a caption and a hyperlink. All of these values are captured in the constructor.
 * Each run() creates a fresh Dialog, so the same runner can be run more than once. Link clicks go
 * to InfoDialogLinkHandler, which receives this runner and the target URL. The dialog is placed
 * over the main stage for an assumed 520 by 300 size and waits in showAndWait until it is closed.
 */
package app.core.dialogs;

import app.diag.MainStage;
import app.http.DesktopUtils;
import app.http.NodeUtils;
import app.http.ResourceLoader;

import java.awt.Point;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

class InfoDialogRunner implements Runnable {
    private final String url;
    private final String header;
    private final String message;
    private final String caption;
    private final String linkText;
    private final Image image;

    InfoDialogRunner(String header, String message, Image image, String caption, String linkText, String url) {
        this.header = header;
        this.message = message;
        this.image = image;
        this.caption = caption;
        this.linkText = linkText;
        this.url = url;
    }

    @Override
    public void run() {
        Dialog dialog = new Dialog();
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.setHeaderText(header);
        VBox layout = new VBox();
        Label messageNode = new Label(message);
        messageNode.setWrapText(true);
        // Caps the message at 509 pixels so that long text wraps instead of widening the dialog.
        NodeUtils.setMaxWidth(messageNode, 500 + 9);
        layout.getChildren().add(messageNode);
        VBox.setMargin(messageNode, new Insets(20, 20, 20, 20));

        ImageView imageNode = new ImageView(image);
        layout.getChildren().add(imageNode);
        VBox.setMargin(imageNode, new Insets(20, 20, 20, 20));

        HBox bottomNode = new HBox(10);
        Label captionNode = new Label(caption);
        bottomNode.getChildren().add(captionNode);
        // The 3-pixel top margin lowers the caption so it lines up beside the hyperlink in the
        // same row.
        HBox.setMargin(captionNode, new Insets(3, 0, 0, 0));

        Hyperlink hyperlinkNode = new Hyperlink(linkText);
        hyperlinkNode.setOnAction(new InfoDialogLinkHandler(this, url));
        bottomNode.getChildren().add(hyperlinkNode);

        layout.getChildren().add(bottomNode);
        VBox.setMargin(bottomNode, new Insets(20, 20, 20, 20));

        dialog.getDialogPane().setContent(layout);
        dialog.getDialogPane().getStylesheets().add("dialogs.css");
        // The OK button gives this undecorated dialog, which has no window controls, a way to be
        // dismissed.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(ResourceLoader.getInstance().loadImage("androidicon.png"));
        Point position = DesktopUtils.computePosition(MainStage.instance, 520, 300);
        // If no position is computed, the dialog keeps its default placement.
        if (position != null) {
            dialog.setX(position.getX());
            dialog.setY(position.getY());
        }

        dialog.showAndWait();
    }
}
