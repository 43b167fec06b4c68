package app.core.messages;

/**
 * Bus message: a second start asked this running instance to show its main window.
 */
public class RestoreStageMsg {
}
