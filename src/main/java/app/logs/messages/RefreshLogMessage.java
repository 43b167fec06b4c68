package app.logs.messages;

/**
 * Bus message: the log was cleared, so every open logs view empties its text.
 */
public class RefreshLogMessage {
}
