package app.core.model;

import java.util.LinkedHashMap;

/**
 * State id to value map carried by an event (for example the states of a Twitch raid).
 */
public class PropertyMap extends LinkedHashMap<String, String> {
}
