package app.actions.control.values;

import app.core.editor.actions.Action;

import org.json.JSONObject;

/**
 * A block with one text value, preset from the catalog entry and saved under "kV".
 */
public class SingleValueAction extends Action {

    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject o = super.toJson();
        o.put("kV", value);
        return o;
    }

    @Override
    public void fromJson(String s) {
        super.fromJson(s);
        // A missing kV loads as empty, the same value a new block starts with.
        value = new JSONObject(s).optString("kV", "");
    }
}
