package app.core.utilities;

/**
 * Marks that a button editor session has been started, and when the latest one began.
 */
public class EditorSession {

    private static final EditorSession INSTANCE = new EditorSession();

    /**
     * volatile, so getStartedAt can read it without the lock.
     */
    private volatile long startedAt;
    /**
     * Guarded by this object's lock; start and getCount both synchronize.
     */
    private int count;

    public static EditorSession getInstance() {
        return INSTANCE;
    }

    /** Records the start of an editor session. */
    public synchronized void start() {
        // Wall-clock time, so it jumps if the system clock is changed.
        startedAt = System.currentTimeMillis();
        count++;
    }

    /** @return the time of the last start in milliseconds, 0 when none was started */
    public long getStartedAt() {
        return startedAt;
    }

    public synchronized int getCount() {
        return count;
    }
}
