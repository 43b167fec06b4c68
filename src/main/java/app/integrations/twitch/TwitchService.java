package app.integrations.twitch;

import app.core.logging.Logger;
import app.http.AppSettings;
import app.http.EventBus;
import app.plugins.triggers.PluginTrigger;

/**
 * The Twitch integration as far as this program goes: the user id of the linked account (kept in
 * AppSettings) and test events posted on the bus. Nothing connects to Twitch.
 */
public class TwitchService {

    /** AppSettings key of the linked account's user id. */
    public static final String KEY_USER_ID = "twitchUserId";

    public static String getUserId() {
        // Returns "" when the key has not been set.
        return AppSettings.get().getString(KEY_USER_ID, "");
    }

    /**
     * Posts the test event as a trigger under its event id, so event runs waiting for it fire.
     */
    public static void triggerTestEvent(TwitchTestEvents event) {
        Logger.get().log("Twitch", "Test event " + event.name());
        // Several test events share one event id, so the runs they fire cannot tell them apart.
        // Only the logged name differs.
        EventBus.get().post(new PluginTrigger(event.eventId));
    }
}
