package app.actions.control.logic;

import app.core.editor.actions.Action;

/**
 * Closes an if or while block in a flow list.
 */
public class BlockEnd extends Action {

    @Override
    public String getTitle() {
        // One fixed title for both block kinds, since this same row closes either.
        return "End if / while";
    }
}
