package app.actions.control.logic;

import app.core.editor.actions.Action;

/**
 * Closes a scope block in a flow list.
 */
public class ScopeEnd extends Action {

    @Override
    public String getTitle() {
        // Fixed title. The class keeps no state, so only its type sets it apart.
        return "End scope";
    }
}
