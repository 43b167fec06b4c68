package app.actions.misc;

import app.core.editor.actions.Action;

/**
 * A closing row that ends the open level when the next row is a block boundary.
 */
public class Trailer extends Action {
}
