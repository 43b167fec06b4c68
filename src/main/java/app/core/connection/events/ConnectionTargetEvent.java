package app.core.connection.events;

/**
 * Posted when the user picks the network interface devices should reach; carries the combo
 * entry as shown ("name - ip (port)").
 */
public class ConnectionTargetEvent {

    private final String target;

    /**
     * target is the combo text as shown ("name - ip (port)"); a caller needing the address must
     * parse it.
     */
    public ConnectionTargetEvent(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
