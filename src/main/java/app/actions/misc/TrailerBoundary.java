package app.actions.misc;

import app.core.editor.actions.Action;

/**
 * A block boundary that keeps the rows after it at level 0.
 */
public class TrailerBoundary extends Action {

    @Override
    public boolean isBlockBoundary() {
        // Always true, so the rows after it start again at level 0.
        return true;
    }
}
