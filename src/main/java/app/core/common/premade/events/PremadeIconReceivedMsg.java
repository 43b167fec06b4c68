package app.core.common.premade.events;

/**
 * Bus message, posted on the FX thread: a premade control's icon is ready, so the premade panel
 * reloads its icons.
 */
public class PremadeIconReceivedMsg {

    private final int controlId;

    /**
     * controlId identifies the premade control whose icon is now ready.
     */
    public PremadeIconReceivedMsg(int controlId) {
        this.controlId = controlId;
    }

    public int getControlId() {
        return controlId;
    }
}
