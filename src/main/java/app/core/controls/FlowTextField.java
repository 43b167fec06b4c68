package app.core.controls;

import javafx.scene.control.TextField;

/**
 * The single-line text field of the flow editor's name and cooldown fields.
 */
public class FlowTextField extends TextField {

    /**
     * Behaves as a plain TextField; the subclass gives these fields their own type.
     */
    public FlowTextField() {
    }
}
