package app.core.states;

import app.core.blocks.triggers.Trigger;

/**
 * Posted by StatesManager when a state (a global value) gets a new value.
 */
public class StateChange extends Trigger {

    private final String stateId;
    private final String value;

    /**
     * value is null when the state was removed through StatesManager.update with a null value.
     */
    public StateChange(String stateId, String value) {
        this.stateId = stateId;
        this.value = value;
    }

    public String getStateId() {
        return stateId;
    }

    public String getValue() {
        return value;
    }
}
