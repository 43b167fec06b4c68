package app.integrations.devices.events.actions;

import app.core.editor.actions.Action;

/**
 * A boundary between the segments of a device event list; the rows after it stay at level 0.
 */
public class DeviceBoundaryAction extends Action {

    /**
     * Returning true resets the rows that follow to level 0.
     */
    @Override
    public boolean isBlockBoundary() {
        return true;
    }
}
