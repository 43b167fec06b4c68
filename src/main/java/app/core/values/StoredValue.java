package app.core.values;

import org.json.JSONObject;

/**
 * One global Value entry of the ValueStore: its id and current value.
 */
public class StoredValue {

    private final String id;
    private final Object value;

    public StoredValue(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        // JSONObject.put with null removes the key, so JSONObject.NULL keeps "value" present in
        // the output.
        o.put("value", value == null ? JSONObject.NULL : value);
        return o;
    }

    /**
     * @return the entry read from toJson() output; a JSON null value becomes null
     */
    public static StoredValue fromJson(JSONObject o) {
        // opt gives null for a missing key and JSONObject.NULL for a stored null; both become
        // null. getString throws when "id" is missing.
        Object v = o.opt("value");
        return new StoredValue(o.getString("id"), v == JSONObject.NULL ? null : v);
    }
}
