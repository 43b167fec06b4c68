package app.actions.control.logic;

import app.core.editor.actions.Action;

/**
 * Opens a scope block in a flow list; closed by a ScopeEnd.
 */
public class ScopeStart extends Action {

    @Override
    public String getTitle() {
        // Fixed title. The class keeps no state, so only its type sets it apart.
        return "Scope";
    }
}
