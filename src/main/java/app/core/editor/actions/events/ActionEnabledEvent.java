package app.core.editor.actions.events;

/**
 * Bus message: an action's enabled flag changed, so the flow editor updates the enabled looks of
 * its list.
 */
public class ActionEnabledEvent {
}
