package app.plugins.event;

import org.json.JSONObject;

/**
 * A sub-category declared in a plugin's entry file: its id, display name and an optional pip
 * colour.
 */
public class SubCategory {

    private final String id;
    private final String name;
    private final String color;

    public SubCategory(String id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    /**
     * Reads {"id":…, "name":…, "color":…}; name and colour are optional.
     */
    public static SubCategory fromJson(JSONObject o) {
        // A missing id throws JSONException. A missing name falls back to the id, and a missing
        // colour gives null.
        return new SubCategory(o.getString("id"), o.optString("name", o.getString("id")), o.optString("color", null));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the pip colour, or null when none is declared
     */
    public String getColor() {
        return color;
    }
}
