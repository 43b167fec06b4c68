package app.core.connection.events;

/**
 * Posted when the editing lock changed (a device older than the minimum version connected or
 * left); see ConnectionManager.isLocked().
 */
public class VersionPopupEvent {
}
