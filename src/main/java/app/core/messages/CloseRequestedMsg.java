package app.core.messages;

/**
 * Bus message: the user asked to close the application (macOS menu "Close").
 */
public class CloseRequestedMsg {
}
