package app.actions.control.logic;

/**
 * A second catalog name for the while loop. It is never created: the editor creates a WhileStart
 * in its place.
 */
public class WhileStartAlias extends WhileStart {
}
