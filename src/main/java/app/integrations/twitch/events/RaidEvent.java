package app.integrations.twitch.events;

import app.core.model.PropertyMap;
import app.plugins.triggers.PluginTrigger;

/**
 * A Twitch raid: the raiding channel's name and the viewer count, posted on the bus as a trigger
 * under its event id with the raid's states.
 */
public class RaidEvent extends PluginTrigger {

    private final String name;
    private final String viewers;
    private String eventId = "";
    /**
     * Starts empty. setStates replaces the map rather than merging into it.
     */
    private PropertyMap states = new PropertyMap();

    /**
     * @param name the display name of the raiding channel
     * @param viewers the number of viewers brought along
     */
    public RaidEvent(String name, String viewers) {
        // The id passed to super is empty. getEventId is overridden to return the field below,
        // which stays "" until setEventId is called.
        super("");
        this.name = name;
        this.viewers = viewers;
    }

    public String getName() {
        return name;
    }

    public String getViewers() {
        return viewers;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public PropertyMap getStates() {
        return states;
    }

    public void setStates(PropertyMap states) {
        this.states = states;
    }
}
