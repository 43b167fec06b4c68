package app.actions.groups.logic;

import app.core.editor.actions.Action;

/**
 * Opens a group of rows in a flow list; closed by a BlockEndAlt.
 */
public class GroupStart extends Action {

    @Override
    public String getTitle() {
        // Fixed title. The class keeps no state, so only its type sets it apart.
        return "Group";
    }
}
