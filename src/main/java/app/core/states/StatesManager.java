package app.core.states;

import app.core.values.StoredValue;
import app.core.values.ValueStore;
import app.http.EventBus;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the app's states: the current value of each global value (ValueStore) and the choices a
 * state publishes. When a state gets a value other than the one it had, a {@link StateChange} is
 * posted on the EventBus, where GlobalEvents offers it to the event runs.
 */
public class StatesManager {

    private static StatesManager instance;

    /**
     * ConcurrentHashMap takes no null keys or values, so a state without a value is an absent
     * entry.
     */
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, ArrayList<String>> choices = new ConcurrentHashMap<>();

    public static synchronized StatesManager getInstance() {
        if (instance == null) {
            instance = new StatesManager();
        }
        return instance;
    }

    public static StatesManager get() {
        return getInstance();
    }

    public void init() {
        reloadStates();
    }

    /**
     * Re-reads the current values from the ValueStore, without posting changes. States the
     * ValueStore does not hold (a plugin's) keep their value.
     */
    public void reloadStates() {
        // Entries with a null value are skipped, so such a state keeps whatever value it had here.
        for (StoredValue v : ValueStore.getInstance().getAll()) {
            if (v.getValue() != null) {
                states.put(v.getId(), String.valueOf(v.getValue()));
            }
        }
    }

    /**
     * Records the new value of a state and posts a StateChange when it differs from the last one.
     */
    public void update(String stateId, String value) {
        // A null value removes the entry, because ConcurrentHashMap rejects nulls. Both branches
        // return the previous value for the comparison.
        String old = value == null ? states.remove(stateId) : states.put(stateId, value);
        // Setting the same value again posts nothing. Removing an unknown state posts nothing
        // either, since null equals null.
        if (!Objects.equals(old, value)) {
            EventBus.getInstance().post(new StateChange(stateId, value));
        }
    }

    /**
     * @return the current value of the state, or null when unknown
     */
    public String getValue(String stateId) {
        return stateId == null ? null : states.get(stateId);
    }

    /**
     * @return the choices published for the state, or null when it publishes none
     */
    public ArrayList<String> getChoices(String stateId) {
        // Returns the stored list itself, not a fresh copy.
        return stateId == null ? null : choices.get(stateId);
    }

    /**
     * Registers a state a plugin declares: its choices, and its default value unless the state has
     * a value already (no StateChange is posted).
     */
    public void register(String stateId, String defaultValue, ArrayList<String> list) {
        if (defaultValue != null) {
            // putIfAbsent keeps a value already loaded from the ValueStore or set earlier.
            states.putIfAbsent(stateId, defaultValue);
        }
        setChoices(stateId, list);
    }

    /**
     * Publishes the choices of a state (for example a plugin's list); null removes them.
     */
    public void setChoices(String stateId, ArrayList<String> list) {
        if (list == null) {
            choices.remove(stateId);
        } else {
            // Copied, so later changes to the caller's list do not alter the published choices.
            choices.put(stateId, new ArrayList<>(list));
        }
    }
}
