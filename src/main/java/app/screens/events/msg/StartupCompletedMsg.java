package app.screens.events.msg;

/**
 * Bus message posted a few seconds after the main window is built: start-up is over, so
 * subscribers may run delayed work.
 */
public class StartupCompletedMsg {
}
