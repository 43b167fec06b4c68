package app.core.messages;

/**
 * Bus message: the application is closing; the services helper is told to close.
 */
public class AppClosingEvent {
}
