package app.actions.mouse.events;

/**
 * Bus request asking the services helper for the current mouse position.
 */
public class MouseLocationRequestEvent {
}
