package app.core.connection.multi.events;

/**
 * Posted when a device connected or disconnected.
 */
public class ConnectionStatesChangedMsg {
}
