package app.model.flows;

import app.core.common.AppDirectories;
import app.core.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * The store of all flow templates, saved as flows.json in the data folder.
 */
public class FlowRegistry {

    private static FlowRegistry instance;

    private final ArrayList<FlowNode> flows = new ArrayList<>();
    private boolean loaded = false;
    /**
     * A copy-on-write list, so listeners can be added or removed while changed() runs, even from
     * inside a listener.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public static synchronized FlowRegistry getInstance() {
        if (instance == null) {
            instance = new FlowRegistry();
        }
        return instance;
    }

    /**
     * The listener runs after every put, remove and load.
     */
    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Always called from synchronized methods, so listeners run on the calling thread while it
        // holds the registry lock.
        listeners.forEach(Runnable::run);
    }

    /**
     * @return a copy of the flows, in saved order
     */
    public synchronized ArrayList<FlowNode> getFlows() {
        ensureLoaded();
        // Only the list is copied. The FlowNode objects are the ones the registry holds.
        return new ArrayList<>(flows);
    }

    /**
     * @return the flow with that id, or null
     */
    public synchronized FlowNode findFlow(int id) {
        ensureLoaded();
        for (FlowNode f : flows) {
            if (f.getId() == id) {
                return f;
            }
        }
        return null;
    }

    /**
     * @return true when a flow has that name (ignoring case and outer blanks)
     */
    public synchronized boolean nameExists(String name) {
        ensureLoaded();
        for (FlowNode f : flows) {
            // A null name on either side never matches.
            if (f.getName() != null && name != null && f.getName().trim().equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return an id in [0, 99999) that no flow has yet
     */
    public synchronized int newId() {
        ensureLoaded();
        Random r = new Random();
        int id;
        do {
            // Gives 0 to 99998. The loop ends only when a free id is found.
            id = r.nextInt(99999);
        } while (findFlow(id) != null);
        return id;
    }

    /**
     * Adds the flow, or replaces the one with the same id, and saves.
     */
    public synchronized void put(FlowNode flow) {
        ensureLoaded();
        for (int i = 0; i < flows.size(); i++) {
            if (flows.get(i).getId() == flow.getId()) {
                // A replaced flow keeps its place in the saved order. New flows are appended at
                // the end.
                flows.set(i, flow);
                save();
                changed();
                return;
            }
        }
        flows.add(flow);
        save();
        changed();
    }

    public synchronized void remove(int id) {
        ensureLoaded();
        // Saves and notifies only when a flow was removed.
        if (flows.removeIf(f -> f.getId() == id)) {
            save();
            changed();
        }
    }

    /**
     * (Re)reads flows.json; a missing file gives no flows.
     */
    public synchronized void load() {
        flows.clear();
        // Set before reading, so a failed read is not retried on every call. It also stops a
        // listener that calls back into the registry from loading again.
        loaded = true;
        try {
            JSONArray arr = AppDirectories.readDataArray("flows.json");
            for (int i = 0; i < arr.length(); i++) {
                flows.add(FlowNode.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.getInstance().error("Flows", "Cannot load the flows: " + e.getMessage());
        }
        // Listeners hear of the load even after an error.
        changed();
    }

    public synchronized void save() {
        JSONArray arr = new JSONArray();
        for (FlowNode flow : flows) {
            arr.put(flow.toJson());
        }
        try {
            AppDirectories.writeDataArray("flows.json", arr);
        } catch (IOException e) {
            // A failed write is only logged, so memory and flows.json can differ until the next
            // successful save.
            Logger.getInstance().error("Flows", "Cannot save the flows: " + e.getMessage());
        }
    }

    /**
     * Callers already hold the registry lock.
     */
    private void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }
}
