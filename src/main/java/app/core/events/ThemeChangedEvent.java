package app.core.events;

/**
 * Posted on the bus after the theme has been switched and reloaded.
 */
public class ThemeChangedEvent {
}
