package app.core.messages;

/**
 * Bus message: a backup has finished.
 */
public class BackupDoneMsg {
}
