package app.plugins.triggers;

import app.core.blocks.triggers.Trigger;

/**
 * A trigger fired for one event id of a plugin (or of an integration such as Twitch); a
 * PluginEvent with the same event id (ignoring case) matches it.
 */
public class PluginTrigger extends Trigger {

    /**
     * Stored exactly as given; no case folding or trimming happens here.
     */
    private final String eventId;

    public PluginTrigger(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
