package app.plugins.event;

import app.core.logging.Logger;
import app.core.messages.AppClosingEvent;
import app.diag.MainStage;
import app.http.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Ends the program's services. stop() posts AppClosingEvent, on which the device servers and the
 * services helper close themselves; shutdown() saves the window state. A shutdown can also be
 * scheduled and called off.
 */
public class AppShutdown {

    private static AppShutdown instance;

    private Timer timer;

    public static synchronized AppShutdown getInstance() {
        if (instance == null) {
            instance = new AppShutdown();
        }
        return instance;
    }

    public static AppShutdown get() {
        return getInstance();
    }

    /**
     * Tells the servers and services that the program closes; they stop on AppClosingEvent.
     */
    public void stop() {
        Logger.get().log("System", "Stopping services");
        EventBus.get().post(new AppClosingEvent());
    }

    /**
     * Saves the state kept only in memory (the main window's size and place).
     */
    public void shutdown() {
        // Calls off a pending scheduled exit, so it cannot fire after shutdown.
        cancel();
        if (MainStage.instance != null) {
            MainStage.instance.saveWindowState();
        }
        Logger.get().log("System", "Shutdown complete");
    }

    /**
     * Exits the program after the delay unless cancel() is called first.
     */
    public synchronized void schedule(long delayMillis) {
        // Replaces any earlier schedule, so at most one exit is pending.
        cancel();
        // A daemon timer, so a pending exit never keeps the JVM alive.
        timer = new Timer("scheduled-shutdown", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared under the same lock isScheduled uses, so it reads false once the task
                // has started.
                synchronized (AppShutdown.this) {
                    timer = null;
                }
                // exitApplication runs on the FX thread.
                Platform.runLater(() -> {
                    if (MainStage.instance != null) {
                        MainStage.instance.exitApplication();
                    }
                });
            }
        }, delayMillis);
    }

    public synchronized boolean isScheduled() {
        return timer != null;
    }

    public synchronized void cancel() {
        if (timer != null) {
            // Discards the pending task. A task that has already started still runs.
            timer.cancel();
            timer = null;
        }
    }
}
