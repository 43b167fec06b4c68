package app.core.model;

/**
 * The context an event block is evaluated in: the list (page button, event run) that offered the
 * trigger. Event blocks that do not depend on it receive null.
 */
public class ExecutionContext {
}
