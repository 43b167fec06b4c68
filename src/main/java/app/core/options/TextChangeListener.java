package app.core.options;

/**
 * Called with the new text on every change of an OptionsPane text field.
 */
@FunctionalInterface
public interface TextChangeListener {

    /**
     * Gets the whole new text, not the change. It is also called when the field is emptied.
     */
    void textChanged(String text);
}
