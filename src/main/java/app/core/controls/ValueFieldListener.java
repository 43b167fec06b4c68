package app.core.controls;

/**
 * Called when a ValueField is edited (with the new text) or, for a picker field, clicked (with
 * the shown text).
 */
@FunctionalInterface
public interface ValueFieldListener {

    /**
     * One abstract method only, so a lambda can serve as the listener.
     */
    void valueChanged(String value);
}
