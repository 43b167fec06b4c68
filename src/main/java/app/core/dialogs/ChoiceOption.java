package app.core.dialogs;

/**
 * One entry of a ChoiceWindow: a bold title, a wrapped description and the action run on click
 * (null only closes the window).
 */
public class ChoiceOption {
    private final String title;
    private final String description;
    /**
     * Fields are final, so an option cannot change once the window has it.
     */
    private final Runnable action;

    public ChoiceOption(String title, String description, Runnable action) {
        this.title = title;
        this.description = description;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Runnable getAction() {
        return action;
    }
}
