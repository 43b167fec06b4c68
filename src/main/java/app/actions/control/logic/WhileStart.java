package app.actions.control.logic;

import app.core.editor.actions.Action;

/**
 * Opens a while-loop block in a flow list; closed by a BlockEnd.
 */
public class WhileStart extends Action {

    @Override
    public String getTitle() {
        // This is also the title of WhileStartAlias, which inherits this method unchanged.
        return "While";
    }
}
