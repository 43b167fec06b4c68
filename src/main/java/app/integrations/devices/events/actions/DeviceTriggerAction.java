package app.integrations.devices.events.actions;

import app.core.editor.actions.Action;

/**
 * A device trigger that starts a segment of a list at level 0.
 */
public class DeviceTriggerAction extends Action {

    /**
     * Returning true makes this trigger start a new segment at level 0.
     */
    @Override
    public boolean isBlockBoundary() {
        return true;
    }
}
