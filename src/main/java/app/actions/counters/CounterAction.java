package app.actions.counters;

import app.core.editor.actions.Action;

import org.json.JSONObject;

/**
 * A block holding a count, preset from the catalog entry and saved under "kCnt".
 */
public class CounterAction extends Action {

    private int count = 0;

    public int getCount() {
        return count;
    }

    public void setCount(Integer count) {
        // Takes an Integer so a null preset is allowed, and null counts as 0.
        this.count = count == null ? 0 : count;
    }

    @Override
    public JSONObject toJson() {
        JSONObject o = super.toJson();
        o.put("kCnt", count);
        return o;
    }

    @Override
    public void fromJson(String s) {
        super.fromJson(s);
        // A missing or non-numeric kCnt loads as 0.
        count = new JSONObject(s).optInt("kCnt", 0);
    }
}
