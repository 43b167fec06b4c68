package app.actions.choices.logic;

import app.core.editor.actions.Action;

import org.json.JSONObject;

/**
 * Closes the choice block whose ChoiceStart has the same target name (ignoring case).
 * The name is saved under "kTN".
 */
public class ChoiceEnd extends Action {

    /**
     * Starts empty and has no setter here. Besides the field itself, only fromJson changes it.
     */
    private String targetName = "";

    public String getTargetName() {
        return targetName;
    }

    @Override
    public JSONObject toJson() {
        JSONObject o = super.toJson();
        o.put("kTN", targetName);
        return o;
    }

    @Override
    public void fromJson(String s) {
        super.fromJson(s);
        // A missing kTN loads as empty, the same as a new block.
        targetName = new JSONObject(s).optString("kTN", "");
    }

    @Override
    public String getTitle() {
        return "End choice";
    }
}
