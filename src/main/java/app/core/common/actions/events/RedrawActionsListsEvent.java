package app.core.common.actions.events;

import app.core.editor.actions.events.RedrawActionsEvent;

/**
 * Posted on the bus to make open editors rebuild their action list views. It is also a
 * {@link RedrawActionsEvent}, so the flow editor hears it too.
 */
public class RedrawActionsListsEvent extends RedrawActionsEvent {
}
