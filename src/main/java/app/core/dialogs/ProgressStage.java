/*
 * Provides a small undecorated 500 by 80 window that shows a message under a draggable "Progress"
 * title bar, styled by frames.css. The message fills the left region, and the center and right
 * regions stay empty boxes. With no system decorations, dragging is done by hand. Pressing the
 * title bar records the grab point, and dragging moves the stage so that point stays under the
 * cursor. dismiss simply closes the stage.
 */
package app.core.dialogs;

import app.http.NodeUtils;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ProgressStage extends Stage {
    /**
     * Gives the anonymous drag handlers a way to reach the stage, since this inside them refers to
     * the handler itself.
     */
    ProgressStage self = this;
    /**
     * Scene coordinates of the last press on the title bar, read by the drag handler.
     */
    double dragOffsetX = 0;
    double dragOffsetY = 0;
    private String title = "";
    private String message = "";

    public static ProgressStage create(Stage owner, String message) {
        return new ProgressStage(message);
    }

    public ProgressStage(String message) {
        this.message = message;
        initStyle(StageStyle.UNDECORATED);
        StackPane root = new StackPane();
        NodeUtils.bindToStage(root, this);
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStage");
        BorderPane top = new BorderPane();
        BorderPane titleBar = NodeUtils.createTitleBar("Progress");
        attachDragHandlers(titleBar);
        top.setTop(titleBar);
        top.setLeft(buildMessageBox());
        top.setCenter(buildCenterBox());
        top.setRight(buildRightBox());
        root.getChildren().add(top);
        Scene scene = new Scene(root, 500.0, 80.0);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);
    }

    public void attachDragHandlers(BorderPane pane) {
        pane.setOnMousePressed(new EventHandler<>() {
            @Override public void handle(MouseEvent event) {
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });
        pane.setOnMouseDragged(new EventHandler<>() {
            @Override public void handle(MouseEvent event) {
                // Subtracting the grab offset keeps the grabbed point under the cursor. For
                // example, a press at scene x 30 followed by a drag to screen x 530 puts the stage
                // at x 500.
                self.setX(event.getScreenX() - dragOffsetX);
                self.setY(event.getScreenY() - dragOffsetY);
            }
        });
    }

    private VBox buildMessageBox() {
        VBox messageBox = new VBox(20.0);
        Label messageLabel = new Label(message);
        messageLabel.getStyleClass().add("whiteLabel");
        VBox.setMargin(messageLabel, new Insets(10.0, 10.0, 10.0, 10.0));
        messageBox.getChildren().add(messageLabel);
        return messageBox;
    }

    private VBox buildCenterBox() {
        return new VBox(10);
    }

    private VBox buildRightBox() {
        return new VBox(10);
    }

    public void dismiss() {
        close();
    }
}
