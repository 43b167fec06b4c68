package app.actions.control.logic;

import app.core.editor.actions.Action;

/**
 * The else marker of an if block: it closes the if branch and opens the else branch at the same
 * depth.
 */
public class ElseBlock extends Action {

    @Override
    public String getTitle() {
        // Fixed title. The class keeps no state and no saved settings of its own.
        return "Else";
    }
}
