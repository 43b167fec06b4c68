package app.action.data;

/**
 * A numeric code paired with its display name, e.g. a key code and the key's label in the
 * KeyMappings tables. The action lists of the editors use the same pair.
 */
public class ActionData {
    private final int code;
    private final String name;

    /**
     * Both fields are final, so a pair never changes once it is built.
     */
    public ActionData(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
