package app.core.messages;

/**
 * Bus message: covers the main window with a busy overlay showing the text.
 */
public class ShowBusyScreenMsg {
    /**
     * Text shown on the overlay; stored as given.
     */
    private final String text;

    public ShowBusyScreenMsg(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
