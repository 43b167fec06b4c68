package app.screens.events;

import app.core.blocks.events.EventBlock;
import app.core.blocks.triggers.Trigger;
import app.core.common.AppDirectories;
import app.core.editor.actions.Action;
import app.core.engine.runtime.ExecutionManager;
import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.http.EventBus;
import app.model.events.EventRun;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * The global event runs, saved as events.json in the data folder. {@link #init()} loads them,
 * starts the ExecutionManager and subscribes to every Trigger posted on the EventBus: each enabled
 * run whose event block evaluates the trigger to 1 runs its trigger actions (or, within its
 * cooldown, its cooldown actions) in its queue lane.
 */
public class GlobalEvents {

    private static final ArrayList<EventRun> runs = new ArrayList<>();
    /**
     * Only this one instance registers on the bus, so each trigger is handled once.
     */
    private static final GlobalEvents subscriber = new GlobalEvents();
    private static boolean started = false;
    /**
     * Copy-on-write, so a listener may add or remove listeners while changed() is running them.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private GlobalEvents() {
    }

    /**
     * Loads the runs and subscribes to the bus; later calls only reload.
     */
    public static synchronized void init() {
        load();
        // Guarded, so later init() calls neither start the manager again nor subscribe a second
        // time.
        if (!started) {
            started = true;
            ExecutionManager.getInstance().start();
            EventBus.getInstance().register(subscriber);
        }
    }

    @Subscribe
    public void onTrigger(Trigger trigger) {
        handle(trigger);
    }

    /**
     * Offers the trigger to every enabled run and starts the matching ones.
     */
    public static void handle(Trigger trigger) {
        // Works on a copy taken under the lock, so runs may be changed while a trigger is being
        // handled.
        for (EventRun run : getRuns()) {
            if (!run.isEnabled() || !(run.getAction() instanceof EventBlock)) {
                continue;
            }
            ResultSink sink = new ResultSink();
            int result;
            try {
                // Evaluated with no context and zero positions; only an exact MATCH starts the
                // run.
                result = ((EventBlock) run.getAction()).evaluate(trigger, null, 0, 0, sink, null);
            } catch (RuntimeException e) {
                Logger.getInstance().error("Events", "Event of " + run.getName() + " failed: " + e);
                continue;
            }
            if (result == EventBlock.MATCH) {
                // The current time lets the run choose between its trigger actions and its
                // cooldown actions.
                ArrayList<Action> actions = run.fire(System.currentTimeMillis());
                ExecutionManager.getInstance().submit(actions, run.getQueueLane());
            }
        }
    }

    /**
     * The listener runs after every put, remove and load.
     */
    public static void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeChangeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void changed() {
        // Runs on the caller's thread, while put, remove or load still hold the lock.
        listeners.forEach(Runnable::run);
    }

    /**
     * @return a copy of the runs, in saved order
     */
    public static synchronized ArrayList<EventRun> getRuns() {
        return new ArrayList<>(runs);
    }

    public static synchronized EventRun findRun(int id) {
        for (EventRun r : runs) {
            if (r.getId() == id) {
                return r;
            }
        }
        return null;
    }

    /**
     * @return an id in [0, 99999) that no run has yet
     */
    public static synchronized int newId() {
        // Draws again until no run has the id; the ids range from 0 to 99998.
        Random r = new Random();
        int id;
        do {
            id = r.nextInt(99999);
        } while (findRun(id) != null);
        return id;
    }

    /**
     * Adds the run, or replaces the one with the same id, and saves.
     */
    public static synchronized void put(EventRun run) {
        // Replacing in place keeps the run's position in the saved order.
        for (int i = 0; i < runs.size(); i++) {
            if (runs.get(i).getId() == run.getId()) {
                runs.set(i, run);
                save();
                changed();
                return;
            }
        }
        runs.add(run);
        save();
        changed();
    }

    public static synchronized void remove(int id) {
        if (runs.removeIf(r -> r.getId() == id)) {
            save();
            changed();
        }
    }

    /**
     * (Re)reads events.json; a missing file gives no runs.
     */
    public static synchronized void load() {
        // Cleared first, so a read failure leaves no runs, and a failure partway keeps the runs
        // read before it.
        runs.clear();
        try {
            JSONArray arr = AppDirectories.readDataArray("events.json");
            for (int i = 0; i < arr.length(); i++) {
                runs.add(EventRun.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.getInstance().error("Events", "Cannot load the event runs: " + e.getMessage());
        }
        // Listeners run even when loading failed.
        changed();
    }

    public static synchronized void save() {
        JSONArray arr = new JSONArray();
        for (EventRun r : runs) {
            arr.put(r.toJson());
        }
        try {
            // A write failure is only logged; the runs in memory stay as they are.
            AppDirectories.writeDataArray("events.json", arr);
        } catch (IOException e) {
            Logger.getInstance().error("Events", "Cannot save the event runs: " + e.getMessage());
        }
    }
}
