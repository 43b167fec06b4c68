package app.core.premade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A ready-made button: a JSON button template with placeholders, the user values that fill them
 * and an optional message shown once it is placed.
 */
public class PremadeControl {

    private final int id;
    private final String title;
    private final String description;
    private final JSONObject template;
    /**
     * Filled by PremadeControls after construction, through the live list from getUserValues().
     */
    private final List<UserValue> userValues = new ArrayList<>();
    private final String addedMessage;

    public PremadeControl(int id, String title, String description, JSONObject template, String addedMessage) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.template = template;
        this.addedMessage = addedMessage;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** @return the button template; its text is the button's JSON with placeholders */
    public JSONObject getTemplate() {
        return template;
    }

    /** @return true when the template has a state action, so the dialog offers the state option */
    public boolean hasStates() {
        // Only the key's presence counts, not its value.
        return template.has("state");
    }

    /**
     * Returns the live list: PremadeControls fills it and UserValuesDialog writes entered values
     * into its entries.
     */
    public List<UserValue> getUserValues() {
        return userValues;
    }

    /** @return the message shown after the button is placed, or null */
    public String getAddedMessage() {
        return addedMessage;
    }

    @Override
    public String toString() {
        return title;
    }
}
