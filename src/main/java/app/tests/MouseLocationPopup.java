package app.tests;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Developer tool: a small window that shows the live mouse position on the screen.
 */
public class MouseLocationPopup extends Stage {

    private final Label label = new Label("x: -, y: -");
    private Timeline timeline;

    public MouseLocationPopup() {
        setTitle("Mouse location");
        label.setStyle("-fx-font-size: 16px;");
        StackPane root = new StackPane(label);
        root.setPadding(new Insets(16));
        setScene(new Scene(root, 220, 70));
        setAlwaysOnTop(true);
        // Closing the window stops the timeline, so it does not keep polling the mouse after the
        // window is gone.
        setOnHidden(e -> stopTracking());
    }

    /**
     * Updates the position ten times a second until the window is closed.
     */
    public void startTracking() {
        // Stopping first makes a second call replace the running timeline instead of adding
        // another one.
        stopTracking();
        // A JavaFX Robot must be created on the JavaFX thread, so startTracking() must be called
        // there.
        Robot robot = new Robot();
        timeline = new Timeline(new KeyFrame(Duration.millis(100), e -> update(robot.getMouseX(), robot.getMouseY())));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    public void stopTracking() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }

    void update(double x, double y) {
        // The cast cuts coordinates to whole pixels, e.g. 12.7 shows as 12.
        label.setText("x: " + (int) x + ", y: " + (int) y);
    }

    String getText() {
        return label.getText();
    }
}
