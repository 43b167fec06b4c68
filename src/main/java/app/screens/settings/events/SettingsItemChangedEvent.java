package app.screens.settings.events;

/**
 * Posted (on the FX thread) after a setting was changed and saved.
 */
public class SettingsItemChangedEvent {

    /**
     * The key of the changed setting, exactly as passed to the constructor.
     */
    private final String key;

    public SettingsItemChangedEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
