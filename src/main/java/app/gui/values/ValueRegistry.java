package app.gui.values;

import app.core.common.AppDirectories;
import app.core.logging.Logger;
import app.gui.values.model.ValueReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * The registry of defined global Values (id → name, group, description), saved as
 * value-registry.json in the data folder on every change. The values themselves live in
 * {@link app.core.values.ValueStore}.
 */
public class ValueRegistry {

    /**
     * Created lazily in the synchronized getInstance.
     */
    private static ValueRegistry instance;

    /**
     * LinkedHashMap keeps insertion order for getAll and the saved file. Replacing an existing id
     * keeps its original position.
     */
    private final Map<String, ValueReference> refs = new LinkedHashMap<>();
    private boolean loaded = false;

    public static synchronized ValueRegistry getInstance() {
        if (instance == null) {
            instance = new ValueRegistry();
        }
        return instance;
    }

    public static ValueRegistry get() {
        return getInstance();
    }

    /**
     * @return the current metadata of the Value, or null when unknown
     */
    public synchronized ValueReference findById(String id) {
        ensureLoaded();
        // A null id gives null without a lookup.
        return id == null ? null : refs.get(id);
    }

    /**
     * Add or replace (same id) a Value definition and save. A blank id gets a new unique one.
     * @return the stored definition (a copy with the new id when the id was blank)
     */
    public synchronized ValueReference add(ValueReference ref) {
        ensureLoaded();
        // A new id is "value_" plus the first 8 characters of a random UUID, e.g.
        // "value_3f2a9c1e". The loop retries if that id is already taken.
        if (ref.getId() == null || ref.getId().isBlank()) {
            String id;
            do {
                id = "value_" + UUID.randomUUID().toString().substring(0, 8);
            } while (refs.containsKey(id));
            // The caller's object is left unchanged; the returned copy carries the new id.
            ref = new ValueReference(id, ref.getName(), ref.getGroup(), ref.getDescription());
        }
        refs.put(ref.getId(), ref);
        // Saves on every add, even when the definition is unchanged.
        save();
        return ref;
    }

    public synchronized void remove(String id) {
        ensureLoaded();
        // Saves only when an entry was actually removed.
        if (refs.remove(id) != null) {
            save();
        }
    }

    /**
     * @return a copy of all definitions, in insertion order
     */
    public synchronized List<ValueReference> getAll() {
        ensureLoaded();
        // A new list, so callers cannot change the map. The elements are the stored objects, not
        // copies.
        return new ArrayList<>(refs.values());
    }

    /**
     * (Re)load from value-registry.json; a missing file gives an empty registry.
     */
    public synchronized void load() {
        // Clearing first lets a reload drop removed entries. If parsing fails partway, the entries
        // read so far stay.
        refs.clear();
        // Set before reading, so a failed read leaves an empty registry and is not retried on
        // every later access.
        loaded = true;
        try {
            JSONArray arr = AppDirectories.readDataArray("value-registry.json");
            for (int i = 0; i < arr.length(); i++) {
                ValueReference r = ValueReference.parse(arr.getJSONObject(i).toString());
                refs.put(r.getId(), r);
            }
        } catch (Exception e) {
            Logger.getInstance().error("State System", "Cannot load the Value registry: " + e.getMessage());
        }
    }

    public synchronized void save() {
        JSONArray arr = new JSONArray();
        for (ValueReference r : refs.values()) {
            arr.put(r.toJson());
        }
        try {
            AppDirectories.writeDataArray("value-registry.json", arr);
        } catch (IOException e) {
            Logger.getInstance().error("State System", "Cannot save the Value registry: " + e.getMessage());
        }
    }

    /**
     * Not synchronized itself; every caller is a synchronized method, so the lock is already held.
     */
    private void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }
}
