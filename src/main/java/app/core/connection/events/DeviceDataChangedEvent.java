package app.core.connection.events;

import app.core.connection.multi.ConnectedDevice;

/**
 * Posted when a connected device's data (name, code, version) changed.
 */
public class DeviceDataChangedEvent {

    private final ConnectedDevice device;

    /**
     * Posted from pairing before the secure check, so it is posted for blocked devices too.
     */
    public DeviceDataChangedEvent(ConnectedDevice device) {
        this.device = device;
    }

    public ConnectedDevice getDevice() {
        return device;
    }
}
