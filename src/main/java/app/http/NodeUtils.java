package app.http;

import app.core.notifications.NotificationCenter;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * JavaFX node helpers: the root set-up of undecorated stages (stylesheet and resizing by the
 * window edges), fixed sizes, a plain title bar, and the notification centre.
 */
public class NodeUtils {

    /** Width in pixels of the border that resizes an undecorated stage. */
    private static final double EDGE = 6;

    private NodeUtils() {
    }

    /**
     * Prepares the root pane of an undecorated stage: adds frames.css and the "baseStage" style
     * class and lets the user resize the stage by dragging its right and bottom edges (limited
     * by the stage's min size).
     */
    public static void bindStage(Pane root, Stage stage) {
        // These checks keep repeated calls from adding the stylesheet and class twice. The event
        // filters, though, are added again on every call.
        if (!root.getStylesheets().contains("frames.css")) {
            root.getStylesheets().add("frames.css");
        }
        if (!root.getStyleClass().contains("baseStage")) {
            root.getStyleClass().add("baseStage");
        }
        // start holds {screenX, screenY, width, height} at press time. mode holds the cursor from
        // the last move. Both are arrays so the lambdas can write them.
        double[] start = new double[4];
        Cursor[] mode = {Cursor.DEFAULT};
        root.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            // The edge is fixed by the last move before the press. The drag keeps that choice even
            // when the pointer leaves the edge.
            mode[0] = edgeCursor(root, e);
            root.setCursor(mode[0]);
        });
        root.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            start[0] = e.getScreenX();
            start[1] = e.getScreenY();
            start[2] = stage.getWidth();
            start[3] = stage.getHeight();
        });
        root.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            // Maximized stages are not resized. Drags that start away from the edge pass to the
            // scene unconsumed.
            if (mode[0] == Cursor.DEFAULT || stage.isMaximized()) {
                return;
            }
            if (mode[0] != Cursor.S_RESIZE) {
                // The size is computed from the press-time size, not step by step. For example,
                // pressing at x=1000 with width 800 and dragging to 1050 gives 850. The min size
                // is a floor; no upper limit applies.
                stage.setWidth(Math.max(stage.getMinWidth(), start[2] + e.getScreenX() - start[0]));
            }
            if (mode[0] != Cursor.E_RESIZE) {
                stage.setHeight(Math.max(stage.getMinHeight(), start[3] + e.getScreenY() - start[1]));
            }
            // Consumed so controls under the edge never see the resize drag.
            e.consume();
        });
    }

    private static Cursor edgeCursor(Pane root, MouseEvent e) {
        // Only the right and bottom edges count, in root coordinates. For example, on an 800 wide
        // root x > 794 is the edge.
        boolean right = e.getX() > root.getWidth() - EDGE;
        boolean bottom = e.getY() > root.getHeight() - EDGE;
        if (right && bottom) {
            return Cursor.SE_RESIZE;
        }
        if (right) {
            return Cursor.E_RESIZE;
        }
        return bottom ? Cursor.S_RESIZE : Cursor.DEFAULT;
    }

    public static void prepareRoot(Pane root, Stage stage) {
        bindStage(root, stage);
    }

    public static void bindToStage(Pane root, Stage stage) {
        bindStage(root, stage);
    }

    public static void installWindowHandlers(Pane root, Stage stage) {
        bindStage(root, stage);
    }

    /** Sets min, pref and max width to the same value. */
    public static void setFixedWidth(Region node, double width) {
        node.setMinWidth(width);
        node.setPrefWidth(width);
        node.setMaxWidth(width);
    }

    /** Sets min, pref and max height to the same value. */
    public static void setFixedHeight(Region node, double height) {
        node.setMinHeight(height);
        node.setPrefHeight(height);
        node.setMaxHeight(height);
    }

    public static void setFixedSize(Region node, double width, double height) {
        setFixedWidth(node, width);
        setFixedHeight(node, height);
    }

    /** Caps the label's width, so that wrapped text breaks there. */
    public static void setMaxWidth(Label label, double width) {
        label.setMaxWidth(width);
        label.setPrefWidth(Region.USE_COMPUTED_SIZE);
    }

    /** Gives the combo box the size of its content area. */
    public static void sizeToContent(ComboBox<String> box, double width, double height) {
        box.setPrefSize(width, height);
        box.setMinSize(width, height);
    }

    /** A plain title bar for an undecorated stage; the caller adds the drag handlers. */
    public static BorderPane createTitleBar(String title) {
        Label label = new Label(title);
        label.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 13px;");
        BorderPane bar = new BorderPane();
        bar.setLeft(label);
        bar.setPadding(new Insets(6, 10, 6, 10));
        bar.setStyle("-fx-background-color: #2b2b2b;");
        return bar;
    }

    /** Opens the notification centre window. */
    public static void openNotificationCenter() {
        NotificationCenter.get().open();
    }
}
