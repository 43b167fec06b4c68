package app.integrations.twitch;

/**
 * State ids carried by Twitch events; {@code key} is the id used in the events' state maps.
 */
public enum TwitchStateKey {
    RAID_TO_ID("twitch_raid_to_id"),
    RAID_TO_LOGIN("twitch_raid_to_login"),
    RAID_TO_NAME("twitch_raid_to_name"),
    RAID_FROM_ID("twitch_raid_from_id"),
    RAID_FROM_LOGIN("twitch_raid_from_login"),
    RAID_FROM_NAME("twitch_raid_from_name"),
    RAID_VIEWERS("twitch_raid_viewers");

    /**
     * These strings are the ids used in the state maps; changing one changes which entries match.
     */
    public final String key;

    TwitchStateKey(String key) {
        this.key = key;
    }
}
