package app.frames;

import app.core.category.TitleBar;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Base of the undecorated editor windows: a default (minimum) size and a title bar that drags the
 * window.
 */
public class AppStage extends Stage {

    private double dragOffsetX;
    private double dragOffsetY;

    public AppStage() {
        super();
    }

    /**
     * Records the default size, which is also the smallest size the window may take.
     */
    public void setDefaultSize(double width, double height) {
        // The default size is applied only as a minimum; use setSize to change the current size.
        setMinSize(width, height);
    }

    public void setMinSize(double width, double height) {
        setMinWidth(width);
        setMinHeight(height);
    }

    public void setSize(double width, double height) {
        setWidth(width);
        setHeight(height);
    }

    public void registerTitleBar(TitleBar titleBar) {
        attachDragHandlers(titleBar);
    }

    /**
     * Dragging the pane moves the window; the grab point stays under the cursor.
     */
    public void attachDragHandlers(BorderPane pane) {
        // Records the press point in scene coordinates, which is the grab offset inside the
        // window.
        pane.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            dragOffsetX = event.getSceneX();
            dragOffsetY = event.getSceneY();
        });
        pane.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            // Drags are ignored while the window is maximized, so it stays in place.
            if (!isMaximized()) {
                // Window origin is the cursor minus the grab offset, e.g. a press at scene (40,
                // 10) and cursor at screen (500, 300) puts the window at (460, 290).
                setX(event.getScreenX() - dragOffsetX);
                setY(event.getScreenY() - dragOffsetY);
            }
        });
    }
}
