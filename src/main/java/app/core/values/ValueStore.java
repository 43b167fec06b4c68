package app.core.values;

import app.core.common.AppDirectories;
import app.core.logging.Logger;
import app.core.states.StatesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The store of global Values (id → StoredValue), saved as values.json in the data folder on every
 * change. Local Values ("$local{...}" ids) are not kept here but in the run's ResultSink.
 */
public class ValueStore {

    private static ValueStore instance;

    /**
     * LinkedHashMap keeps insertion order for getAll and values.json. Setting an existing id again
     * keeps its place.
     */
    private final Map<String, StoredValue> values = new LinkedHashMap<>();
    private boolean loaded = false;

    public static synchronized ValueStore getInstance() {
        if (instance == null) {
            instance = new ValueStore();
        }
        return instance;
    }

    public static ValueStore get() {
        return getInstance();
    }

    /**
     * @return the global Value with that id, or null when there is none
     */
    public synchronized StoredValue get(String id) {
        ensureLoaded();
        return id == null ? null : values.get(id);
    }

    /**
     * Set (or create) the global Value, save the store and report the change (StatesManager posts a
     * StateChange when the value differs from the last one).
     */
    public void set(String id, String value) {
        // The lock covers only the store. notifyChange runs after it is released, so StatesManager
        // and EventBus handlers never run while this object is locked.
        synchronized (this) {
            ensureLoaded();
            // Values set here are always Strings, while a loaded value may be any JSON type.
            values.put(id, new StoredValue(id, value));
            save();
        }
        notifyChange(id, value);
    }

    /**
     * Remove the global Value and save the store.
     */
    public synchronized void remove(String id) {
        ensureLoaded();
        // Nothing is saved when the id was absent. Removal never posts a StateChange.
        if (values.remove(id) != null) {
            save();
        }
    }

    /**
     * @return a copy of all global Values, in insertion order
     */
    public synchronized List<StoredValue> getAll() {
        ensureLoaded();
        return new ArrayList<>(values.values());
    }

    /**
     * (Re)load the store from values.json; a missing file gives an empty store.
     */
    public synchronized void load() {
        values.clear();
        // Set before reading, so a failed read still counts as loaded and is not retried on every
        // access.
        loaded = true;
        try {
            JSONArray arr = AppDirectories.readDataArray("values.json");
            for (int i = 0; i < arr.length(); i++) {
                StoredValue v = StoredValue.fromJson(arr.getJSONObject(i));
                values.put(v.getId(), v);
            }
        } catch (Exception e) {
            // After a read error the store keeps the entries read before the failure.
            Logger.getInstance().error("State System", "Cannot load the Values: " + e.getMessage());
        }
    }

    /**
     * Write all global Values to values.json.
     */
    public synchronized void save() {
        JSONArray arr = new JSONArray();
        for (StoredValue v : values.values()) {
            arr.put(v.toJson());
        }
        try {
            AppDirectories.writeDataArray("values.json", arr);
        } catch (IOException e) {
            Logger.getInstance().error("State System", "Cannot save the Values: " + e.getMessage());
        }
    }

    private void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Hand the new value to StatesManager, which posts the StateChange for event runs.
     */
    private void notifyChange(String id, String value) {
        // Runs outside the store's lock; see set().
        StatesManager.getInstance().update(id, value);
    }
}
