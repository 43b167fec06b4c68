package app.core.common.actions.events;

import app.core.editor.actions.events.ActionEnabledEvent;

/**
 * Posted on the bus when an action's enabled flag changed; open editors refresh the enabled looks
 * of their lists. It is also an {@link ActionEnabledEvent}, so the flow editor hears it too.
 */
public class ActionEnabledChangedEvent extends ActionEnabledEvent {
}
