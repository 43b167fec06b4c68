package app.core.premade;

/**
 * One value the user enters for a premade control: its type, the label asked for, the placeholder
 * it replaces in the control's template and the entered value (preset with the default).
 */
public class UserValue {

    private final String type;
    private final String label;
    private final String placeholder;
    private String value;

    public UserValue(String type, String label, String placeholder, String value) {
        this.type = type;
        this.label = label;
        this.placeholder = placeholder;
        // Null becomes empty here and in setValue(), so getValue() never returns null.
        this.value = value == null ? "" : value;
    }

    /** @return the value type; "INT_STRING_LIST" values go into the template unquoted */
    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }
}
