package app.model.flows;

import app.actions.control.logic.FlowRef;
import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A saved flow template: a named list of actions that other lists can call (FlowRef).
 */
public class FlowNode {

    private final int id;
    private String name;
    private ArrayList<Action> actions;

    public FlowNode(int id, String name, ArrayList<Action> actions) {
        this.id = id;
        this.name = name;
        // A null list becomes an empty one, so collectChildren and toJson need no null check.
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    public void setActions(ArrayList<Action> actions) {
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    /**
     * Adds the flows this flow calls, and the flows they call, to out. A flow already in out (by
     * id) is not added or followed again, so calls in a circle end.
     */
    public void collectChildren(ArrayList<FlowNode> out) {
        for (Action a : actions) {
            if (a instanceof FlowRef) {
                // A FlowRef to an id with no flow gives null and is skipped.
                FlowNode child = FlowRegistry.getInstance().findFlow(((FlowRef) a).getFlowId());
                // Checking by id before adding is what stops A→B→A from recursing forever. In that
                // case B and then A are each added once, so this flow itself can appear in out.
                if (child != null && !contains(out, child.getId())) {
                    out.add(child);
                    child.collectChildren(out);
                }
            }
        }
    }

    /**
     * Compares ids, not objects, and skips null entries.
     */
    private static boolean contains(ArrayList<FlowNode> list, int id) {
        for (FlowNode f : list) {
            if (f != null && f.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("actions", ActionCatalog.listToJson(actions));
        return o;
    }

    public static FlowNode fromJson(JSONObject o) {
        // getInt throws when "id" is missing. Missing actions give an empty list.
        return new FlowNode(o.getInt("id"), o.optString("name", ""), ActionCatalog.listFromJson(o.optJSONArray("actions")));
    }
}
