package app.screens.settings.events;

/**
 * Asks the settings screen to reload: everything (full), the open sub-tab, or, with a setting
 * key, to show that one setting.
 */
public class SettingsRefreshEvent {

    private final String settingKey;
    private final boolean fullReload;

    public SettingsRefreshEvent(String settingKey, boolean fullReload) {
        // Null becomes "", so getSettingKey() never returns null and "" means no single setting to
        // show.
        this.settingKey = settingKey == null ? "" : settingKey;
        this.fullReload = fullReload;
    }

    /** The setting to show, "" for a general reload. */
    public String getSettingKey() {
        return settingKey;
    }

    public boolean isFullReload() {
        return fullReload;
    }
}
