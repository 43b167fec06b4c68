package app.actions.windows.events;

/**
 * Bus request to bring a window to the front. The id is what the services helper matches:
 * "operator\u001emain title\u001ewindow title".
 */
public class ActivateWindowEvent {
    private final String windowId;

    /**
     * The id is passed on unchanged, so its parts must keep that separator character.
     */
    public ActivateWindowEvent(String windowId) {
        this.windowId = windowId;
    }

    public String getWindowId() {
        return windowId;
    }
}
