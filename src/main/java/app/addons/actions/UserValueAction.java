package app.addons.actions;

import app.core.data.actions.ButtonAction;
import app.core.editor.actions.ActionCatalog;
import app.core.premade.dialog.UserValuesDialog;

import java.util.Map;

import org.json.JSONObject;

/**
 * A button action of a premade control whose settings hold placeholders: applyUserValues fills
 * them with the values the user entered. As a state action it also keeps the button's state.
 */
public class UserValueAction extends ButtonAction {

    private int state;

    public UserValueAction() {
    }

    /**
     * Replaces each placeholder in the wrapped action's settings by its value.
     */
    public void applyUserValues(UserValuesDialog.Values values) {
        if (action == null) {
            return;
        }
        // Placeholders are replaced in the serialized text, so one can sit in any setting, even
        // inside a key.
        String json = action.toJson().toString();
        for (Map.Entry<String, String> e : values.getValues().entrySet()) {
            // JSONObject.quote escapes the value and the outer quotes are stripped, so the text
            // stays valid JSON: a"b is inserted as a\"b.
            json = json.replace(e.getKey(), JSONObject.quote(e.getValue()).replaceAll("^\"|\"$", ""));
        }
        action.fromJson(json);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String getTypeKey() {
        return UserValueAction.class.getName();
    }

    /** Its own type and state, with the wrapped action under "action". */
    @Override
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put(KEY_TYPE, getTypeKey());
        o.put(KEY_ENABLED, isEnabled());
        o.put("state", state);
        if (action != null) {
            o.put("action", action.toJson());
        }
        return o;
    }

    @Override
    public void fromJson(String s) {
        JSONObject o = new JSONObject(s);
        // A missing state loads as 0, and a missing enabled flag loads as true.
        state = o.optInt("state", 0);
        JSONObject inner = o.optJSONObject("action");
        // Without an "action" object the button has no wrapped action, and applyUserValues then
        // does nothing.
        action = inner != null ? ActionCatalog.fromJson(inner) : null;
        setEnabled(o.optBoolean(KEY_ENABLED, true));
    }
}
