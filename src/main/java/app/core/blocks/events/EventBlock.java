package app.core.blocks.events;

import app.core.blocks.triggers.Trigger;
import app.core.editor.actions.Action;
import app.core.engine.runtime.ContextExecutor;
import app.core.flow.ResultSink;
import app.core.model.ExecutionContext;

import java.awt.Color;

/**
 * Base of the event blocks: what starts a global event run. A trigger posted on the bus is offered
 * to {@link #evaluate}, which answers {@link #MATCH} or {@link #NO_MATCH}.
 */
public abstract class EventBlock extends Action {

    /**
     * The two answers of evaluate.
     */
    public static final int MATCH = 1;
    public static final int NO_MATCH = 2;

    /**
     * @return 1 when the trigger starts this event, 2 otherwise
     */
    public abstract int evaluate(Trigger trigger, ExecutionContext context, int x, int y, ResultSink resultSink, ContextExecutor executor);

    /**
     * @return the short name shown on the block
     */
    public String getLabel() {
        // Subclasses may give a shorter name than the title.
        return getTitle();
    }

    /**
     * @return the second colour of the block (its editors), or null for the default
     */
    public Color getAccentColor() {
        return getLabelColor();
    }

    /**
     * Event blocks report themselves as events, never as actions.
     */
    public boolean isAction() {
        return false;
    }

    public boolean isEvent() {
        return true;
    }

    /**
     * @return the key of the kind of happening this event waits for
     */
    public String getEventKey() {
        // Defaults to the type key, so every event of one type shares it unless a subclass
        // overrides this.
        return getTypeKey();
    }
}
