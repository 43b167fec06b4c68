package app.buttons;

import app.http.PlatformUtils;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Contains our default mouse handling behaviour for the main screen.
 */
class MouseHandler implements EventHandler<MouseEvent> {

    /**
     * The owning button grid.
     */
    final ButtonGrid owner;

    /**
     * Our main constructor.
     *
     * @param owner The owning button grid.
     */
    MouseHandler(ButtonGrid owner) {
        // The owner is shared and must stay non-null; every event writes to its last mouse
        // position.
        this.owner = owner;
    }

    /**
     * Screen coordinates are stored before the click is filtered, so the last position is updated
     * even for clicks that are not handled.
     */
    public void handleMouse(MouseEvent event) {

        owner.lastMousePosition.x = (int)event.getScreenX();
        owner.lastMousePosition.y = (int)event.getScreenY();

        boolean isEditorPressed =
                event.isControlDown();

        // macos' behaviour?
        if (PlatformUtils.isMac()) {
            // On macOS, Command replaces Control as the editor modifier, so a click with Control
            // is handled as a plain click there.
            isEditorPressed = event.isMetaDown();
        }

        // only plain primary clicks are handled
        if (!isEditorPressed && !event.isSecondaryButtonDown()) {

            owner.handleMouseClick(event);

        }

        // The event is always consumed, including ignored modifier and secondary clicks, so it
        // never reaches parent nodes.
        event.consume();

    }

    @Override
    public void handle(MouseEvent e) {
        handleMouse(e);
    }


}
