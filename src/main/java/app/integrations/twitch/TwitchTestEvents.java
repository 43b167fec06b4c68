package app.integrations.twitch;

/**
 * Canned Twitch events for the developer menu, each with the event id it is posted under.
 */
public enum TwitchTestEvents {
    /**
     * The five subscriber events and the two channel-point events each share one event id. Only
     * the constant name, which is logged, tells them apart.
     */
    SUBSCRIBER_EVENT_1("ON_TWITCH_NEW_SUBSCRIBER_EVENT"),
    SUBSCRIBER_EVENT_2("ON_TWITCH_NEW_SUBSCRIBER_EVENT"),
    SUBSCRIBER_EVENT_3("ON_TWITCH_NEW_SUBSCRIBER_EVENT"),
    SUBSCRIBER_EVENT_4("ON_TWITCH_NEW_SUBSCRIBER_EVENT"),
    SUBSCRIBER_EVENT_5("ON_TWITCH_NEW_SUBSCRIBER_EVENT"),
    CHANNEL_POINTS_HEADPATS("ON_TWITCH_CHANNEL_POINTS_EVENT"),
    CHANNEL_POINTS_CHOCOBO_RUSH("ON_TWITCH_CHANNEL_POINTS_EVENT"),
    BITS_5("ON_TWITCH_BITS_EVENT"),
    WHISPER("ON_TWITCH_WHISPER_EVENT");

    /**
     * The PluginTrigger id the event is posted under.
     */
    public final String eventId;

    TwitchTestEvents(String eventId) {
        this.eventId = eventId;
    }
}
