/*
 * Shows a yes/no confirmation popup with a wrapped message. Each button runs its own callback, if
 * that callback is not null, and then closes the window. Both buttons go into the inherited button
 * bar, yes first, and the window is sized and centered once they are in place.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.frames.PopupWindow;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ConfirmWindow extends PopupWindow {
    public ConfirmWindow(Stage owner, String title, String text, Runnable okAction, Runnable cancelAction) {
        super(owner, title);
        BorderPane pane = new BorderPane();
        getContentBox().getChildren().add(pane);
        Label label = new Label(text);
        label.minWidth(300.0);
        label.setMaxWidth(500.0);
        label.setPrefHeight(-1.0);
        label.setMaxHeight(Double.MAX_VALUE);
        label.setWrapText(true);
        VBox.setVgrow(label, Priority.ALWAYS);
        pane.setCenter(label);
        BorderPane.setMargin(label, new Insets(0.0, 0.0, 0.0, 10.0));
        Button yesButton = new Button(Messages.get("Global.yes"));
        // Either callback may be null, in which case its button only closes the window. A non-null
        // callback always runs before close().
        yesButton.setOnAction(e -> {
            if (okAction != null) {
                okAction.run();
            }
            close();
        });
        Button noButton = new Button(Messages.get("Global.no"));
        noButton.setOnAction(e -> {
            if (cancelAction != null) {
                cancelAction.run();
            }
            close();
        });
        getButtonBar().getChildren().addAll(new Node[]{yesButton, noButton});
        resizeAndCenter();
    }
}
