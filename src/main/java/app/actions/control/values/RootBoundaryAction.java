package app.actions.control.values;

import app.core.editor.actions.Action;

/**
 * The top-level boundary of a list (for example its root trigger); the rows after it stay at level
 * 0.
 */
public class RootBoundaryAction extends Action {

    @Override
    public boolean isBlockBoundary() {
        // Always true, so the rows after it return to level 0.
        return true;
    }
}
