package app.core.connection.events;

/**
 * Posted when a device was blocked because secure connection is on and its (device, code) pair
 * has not been allowed.
 */
public class UnsecureCommunicationEvent {

    private final String code;
    private final String deviceName;

    /**
     * The argument order is (code, deviceName), the reverse of SecureConnection.allow(deviceName,
     * code).
     */
    public UnsecureCommunicationEvent(String code, String deviceName) {
        this.code = code;
        this.deviceName = deviceName;
    }

    public String getCode() {
        return code;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
