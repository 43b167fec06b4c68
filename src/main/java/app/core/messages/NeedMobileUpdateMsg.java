package app.core.messages;

import app.core.connection.multi.ConnectedDevice;

/**
 * Bus message: a connected device runs an app version older than the program supports.
 */
public class NeedMobileUpdateMsg {
    /**
     * The device whose app version is too old; stored as given.
     */
    private final ConnectedDevice device;

    public NeedMobileUpdateMsg(ConnectedDevice device) {
        this.device = device;
    }

    public ConnectedDevice getDevice() {
        return device;
    }
}
