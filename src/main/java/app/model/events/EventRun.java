package app.model.events;

import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A saved global event run: the event (its catalog name and the configured event block), the
 * actions run when it fires, the actions run when it fires again within the cooldown, the
 * cooldown in milliseconds and the queue lane (-1 = not queued).
 */
public class EventRun {

    private final int id;
    private String name;
    private String eventName;
    private Action action;
    private ArrayList<Action> triggerActions;
    private ArrayList<Action> cooldownActions;
    private long cooldownMillis;
    private int queueLane;
    private boolean enabled = true;
    /** When the trigger actions last started; not saved. */
    private long lastFired = 0;

    public EventRun(int id, String name, String eventName, Action action, ArrayList<Action> triggerActions,
            ArrayList<Action> cooldownActions, long cooldownMillis, int queueLane) {
        this.id = id;
        this.name = name;
        this.eventName = eventName;
        this.action = action;
        // Null lists become empty ones, so fire, getters and toJson never hand out null.
        this.triggerActions = triggerActions == null ? new ArrayList<>() : triggerActions;
        this.cooldownActions = cooldownActions == null ? new ArrayList<>() : cooldownActions;
        this.cooldownMillis = cooldownMillis;
        this.queueLane = queueLane;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEventName() {
        return eventName;
    }

    public Action getAction() {
        return action;
    }

    public ArrayList<Action> getTriggerActions() {
        return triggerActions;
    }

    public ArrayList<Action> getCooldownActions() {
        return cooldownActions;
    }

    public long getCooldownMillis() {
        return cooldownMillis;
    }

    public int getQueueLane() {
        return queueLane;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Decides what a matching trigger runs now: the trigger actions when the run is not on
     * cooldown (which starts the cooldown), else the cooldown actions.
     */
    public synchronized ArrayList<Action> fire(long now) {
        // A lastFired of 0 means the run has never fired, so the first trigger always runs the
        // trigger actions. For example, with a 5000 ms cooldown after a fire at 10000, a trigger
        // at 14999 gets the cooldown actions and one at 15000 gets the trigger actions. A cooldown
        // of 0 never holds anything back.
        if (lastFired > 0 && now - lastFired < cooldownMillis) {
            return cooldownActions;
        }
        // Only this path moves lastFired. Triggers inside the cooldown do not extend it.
        lastFired = now;
        return triggerActions;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        // A null event name is saved as "".
        o.put("eventName", eventName == null ? "" : eventName);
        // With no action the key is left out, and fromJson reads it back as null.
        if (action != null) {
            o.put("action", action.toJson());
        }
        o.put("triggerActions", ActionCatalog.listToJson(triggerActions));
        o.put("cooldownActions", ActionCatalog.listToJson(cooldownActions));
        o.put("cooldownMillis", cooldownMillis);
        o.put("queueLane", queueLane);
        o.put("enabled", enabled);
        return o;
    }

    /**
     * getInt throws when "id" is missing. Missing other keys take defaults: name "", no cooldown,
     * lane -1 (not queued), enabled.
     */
    public static EventRun fromJson(JSONObject o) {
        JSONObject a = o.optJSONObject("action");
        EventRun run = new EventRun(o.getInt("id"), o.optString("name", ""), o.optString("eventName", ""),
                a == null ? null : ActionCatalog.fromJson(a),
                ActionCatalog.listFromJson(o.optJSONArray("triggerActions")),
                ActionCatalog.listFromJson(o.optJSONArray("cooldownActions")),
                o.optLong("cooldownMillis", 0), o.optInt("queueLane", -1));
        run.setEnabled(o.optBoolean("enabled", true));
        return run;
    }
}
