package app.core.editor.actions.events;

/**
 * Bus message: the action lists of the flow editor must be redrawn (for example after an action
 * changed its own settings).
 */
public class RedrawActionsEvent {
}
