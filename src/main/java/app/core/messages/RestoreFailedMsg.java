package app.core.messages;

/**
 * Bus message: the communication port is held by another program, so no running instance could
 * be restored.
 */
public class RestoreFailedMsg {
}
