package app.http;

/**
 * A unit of work run off the FX thread by {@link DesktopUtils#runInBackground(BackgroundTask)};
 * pending tasks are dropped by {@link DesktopUtils#stopBackgroundTasks()}.
 */
public interface BackgroundTask extends Runnable {

    /**
     * Same contract as Runnable.run; runInBackground catches and logs any Exception it throws.
     */
    @Override
    void run();
}
