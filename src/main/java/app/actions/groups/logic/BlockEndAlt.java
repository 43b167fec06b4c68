package app.actions.groups.logic;

import app.core.editor.actions.Action;

/**
 * Closes a group opened by GroupStart.
 */
public class BlockEndAlt extends Action {

    @Override
    public String getTitle() {
        // Fixed title. The class keeps no state, so only its type sets it apart.
        return "End group";
    }
}
