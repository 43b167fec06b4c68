package app.core.notifications;

import app.core.connection.SecureConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * An action button of a notification, built fluently. An option with a secure code allows that
 * (device, code) pair when run. An option with a timeout (seconds) is taken off its notification
 * once the timeout has passed.
 */
public class NotificationOption {

    private String id;
    private String label;
    /**
     * Zero or negative means no timeout; add only schedules values above 0.
     */
    private int timeout;
    private String secureCode;
    private String secureDevice;
    private boolean primary;

    public NotificationOption setId(String id) {
        this.id = id;
        return this;
    }

    public NotificationOption setLabel(String label) {
        this.label = label;
        return this;
    }

    public NotificationOption setTimeout(int seconds) {
        this.timeout = seconds;
        return this;
    }

    /**
     * The code and device are set together. run checks only the code, so a code with a null device
     * is still passed on.
     */
    public NotificationOption setSecureCode(String code, String deviceName) {
        this.secureCode = code;
        this.secureDevice = deviceName;
        return this;
    }

    public NotificationOption setPrimary(boolean primary) {
        this.primary = primary;
        return this;
    }

    /** The option list for Notification.setOptions, holding this option. */
    public List<NotificationOption> build() {
        List<NotificationOption> options = new ArrayList<>();
        options.add(this);
        return options;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isPrimary() {
        return primary;
    }

    /** Does what the option stands for: with a secure code, stores the pair as allowed. */
    public void run() {
        // Without a secure code this does nothing, but the center still removes the notification
        // afterwards.
        if (secureCode != null) {
            SecureConnection.allow(secureDevice, secureCode);
        }
    }
}
