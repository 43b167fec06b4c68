package app.gui.values.model;

import org.json.JSONObject;

/**
 * A serialisable pointer to a Value: its id, name, group and description. The id of a flow-local
 * Value contains "$local{".
 */
public class ValueReference {

    /**
     * id has no setter, so it stays fixed; ValueRegistry uses it as the map key.
     */
    private String id;
    private String name;
    private String group;
    private String description;

    public ValueReference(String id, String name, String group, String description) {
        this.id = id;
        this.name = name;
        this.group = group;
        this.description = description;
    }

    /**
     * @return the reference read from toJson() output, or null for null or blank text
     * @throws org.json.JSONException when the text is not such JSON
     */
    public static ValueReference parse(String json) {
        // Null or blank text gives null rather than an exception.
        if (json == null || json.isBlank()) {
            return null;
        }
        JSONObject o = new JSONObject(json);
        // "id" is required (getString throws JSONException without it); the other fields default
        // to "".
        return new ValueReference(o.getString("id"), o.optString("name", ""), o.optString("group", ""),
                o.optString("description", ""));
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        // Null fields are written as "", so a toJson/parse round trip turns null into "".
        o.put("name", name == null ? "" : name);
        o.put("group", group == null ? "" : group);
        o.put("description", description == null ? "" : description);
        return o;
    }

    /**
     * @return true for a flow-local Value, kept in the run's ResultSink
     */
    public boolean isLocal() {
        // e.g. "$local{speed}" is local; "value_3f2a9c1e" is not.
        return id != null && id.contains("$local{");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // The default ListView cell uses this, so the picker list shows the name.
        return name;
    }
}
