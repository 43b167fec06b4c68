package app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.Callable;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for all tests and runs code on its thread.
 */
public final class FxTestSupport {

    /**
     * Read and written only inside the synchronized start().
     */
    private static boolean started;

    private FxTestSupport() {
    }

    /** Starts the toolkit on first use. */
    public static synchronized void start() {
        if (started)
            return;
        CountDownLatch latch = new CountDownLatch(1);
        try {
            Platform.startup(latch::countDown);
        } catch (IllegalStateException alreadyRunning) {
            latch.countDown();
        }
        // Keeps the toolkit alive when a test closes its last window, so later tests can still run
        // on it.
        Platform.setImplicitExit(false);
        started = true;
        await(latch);
    }

    /** Runs the task on the JavaFX thread and returns its result, rethrowing its failure. */
    public static <T> T call(Callable<T> task) {
        start();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        // Every Throwable is caught so that the latch always counts down and the caller never
        // waits out the full timeout.
        Platform.runLater(() -> {
            try {
                result.set(task.call());
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                latch.countDown();
            }
        });
        // This must not be called on the JavaFX thread: the task would queue behind the waiting
        // caller, and the wait would fail after 30 seconds.
        await(latch);
        // Wrapped in AssertionError so the test fails with the original failure as its cause.
        if (failure.get() != null)
            throw new AssertionError(failure.get());
        return result.get();
    }

    /** Runs the task on the JavaFX thread and waits for it. */
    public static void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Waits until every task queued on the JavaFX thread so far has run. */
    public static void flush() {
        // runLater tasks run in order, so this empty task finishes only after all earlier ones.
        run(() -> { });
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(30, TimeUnit.SECONDS))
                throw new AssertionError("JavaFX thread did not answer in time");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so the interruption is not lost.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
