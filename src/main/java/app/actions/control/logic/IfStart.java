package app.actions.control.logic;

import app.core.editor.actions.Action;

/**
 * Opens an if block in a flow list; the rows after it are indented until the matching BlockEnd (an
 * ElseBlock may split it).
 */
public class IfStart extends Action {

    @Override
    public String getTitle() {
        // Fixed title. The class keeps no state, so only its type sets it apart.
        return "If";
    }
}
