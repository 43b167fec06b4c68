package app.platform.keys.events;

/**
 * Posted on macOS just before the services are stopped on exit.
 */
public class ShutdownEvent {
}
