package app.core.messages;

/**
 * Bus message: removes the busy overlay of the main window.
 */
public class HideBusyScreenMsg {
}
