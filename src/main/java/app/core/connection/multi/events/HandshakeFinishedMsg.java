package app.core.connection.multi.events;

import app.core.connection.multi.ConnectedDevice;

/**
 * Posted when a device finished pairing (state 3).
 */
public class HandshakeFinishedMsg {

    private final ConnectedDevice device;

    /**
     * Posted once every page and button image has been sent, before the lock is recomputed.
     */
    public HandshakeFinishedMsg(ConnectedDevice device) {
        this.device = device;
    }

    public ConnectedDevice getDevice() {
        return device;
    }
}
