package app.conditions;

/**
 * A runtime condition, asked whether it holds right now.
 */
public interface Condition {

    /**
     * Evaluated on each call.
     */
    boolean isMet();
}
