package app.actions.control.values;

import app.core.editor.actions.Action;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A block whose value is one of a list of choices. The catalog preset "-1" selects the first
 * choice, "-2" the last, any other text is the value itself. The value is saved under "kV".
 */
public class SelectableAction extends Action {

    private String value = "";

    /**
     * @return the choices offered; none by default
     */
    public ArrayList<String> getChoices() {
        // Subclasses override this. With no choices, selectFirst and selectLast leave the value
        // unchanged.
        return new ArrayList<>();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void selectFirst() {
        ArrayList<String> choices = getChoices();
        if (!choices.isEmpty()) {
            value = choices.get(0);
        }
    }

    public void selectLast() {
        ArrayList<String> choices = getChoices();
        if (!choices.isEmpty()) {
            // With choices [a, b, c] this picks c.
            value = choices.get(choices.size() - 1);
        }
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
