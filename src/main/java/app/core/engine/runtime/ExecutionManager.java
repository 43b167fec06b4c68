package app.core.engine.runtime;

import app.core.editor.actions.Action;
import app.core.flow.ResultSink;
import app.core.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine that runs action lists: the enabled actions of a list run in order with one
 * ResultSink. {@link #submit} runs a list on a worker thread; lists given the same queue lane
 * (0 and up) run one after another, lane -1 runs at once. Events only match while the engine runs
 * (started by GlobalEvents.init).
 */
public class ExecutionManager {

    private static ExecutionManager instance;

    private volatile boolean running = false;
    /**
     * Unqueued runs (lane -1) share a cached pool, so a run never waits for another; an idle
     * thread is reused or a new one is made.
     */
    private final ExecutorService free = Executors.newCachedThreadPool(r -> worker(r, "flow-run"));
    /**
     * One single-thread executor per lane number, made on first use and kept for good, so lists
     * given the same lane run strictly in submit order.
     */
    private final Map<Integer, ExecutorService> lanes = new ConcurrentHashMap<>();

    public static synchronized ExecutionManager getInstance() {
        if (instance == null) {
            instance = new ExecutionManager();
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Runs the enabled actions in order on the calling thread. A failing action is logged and the
     * rest still run.
     */
    public void run(List<? extends Action> actions, ResultSink sink) {
        // Loops over a copy, so the caller may change its list while the actions run.
        for (Action a : new ArrayList<Action>(actions)) {
            if (a == null || !a.isEnabled()) {
                continue;
            }
            // Only RuntimeException is caught; an Error still ends the whole run.
            try {
                a.execute(sink);
            } catch (RuntimeException e) {
                Logger.getInstance().error("Actions", a.getTitle() + " failed: " + e);
            }
        }
    }

    /**
     * Runs the actions with a fresh ResultSink on a worker thread, in the given queue lane
     * (-1 = not queued).
     */
    public void submit(List<? extends Action> actions, int lane) {
        // Copied at submit time, so later edits to the caller's list do not reach the queued run.
        ArrayList<Action> copy = new ArrayList<>(actions);
        ExecutorService ex = lane < 0 ? free
                : lanes.computeIfAbsent(lane, l -> Executors.newSingleThreadExecutor(r -> worker(r, "flow-lane-" + l)));
        ex.execute(() -> run(copy, new ResultSink()));
    }

    private static Thread worker(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads, so running or queued lists do not keep the JVM alive at exit.
        t.setDaemon(true);
        return t;
    }
}
