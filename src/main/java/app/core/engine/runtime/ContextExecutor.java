package app.core.engine.runtime;

import app.conditions.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs events inside a context that has its own conditions. By convention the condition at index
 * 1 tells whether the context is live.
 */
public class ContextExecutor {

    private final List<Condition> conditions = new ArrayList<>();

    public ContextExecutor(List<Condition> conditions) {
        // The given list is copied, so later changes to the caller's list do not reach this
        // context.
        this.conditions.addAll(conditions);
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
