package app.core.messages;

/**
 * Bus message: asks the main window to exit the application.
 */
public class RequestGracefulExitMsg {
}
