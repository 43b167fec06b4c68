package app.http;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.scene.robot.Robot;
import javafx.stage.Window;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mouse pointer's screen position (read with the JavaFX robot on the FX thread; other
 * threads get the last position read), and small windows that follow the pointer while they
 * are tracked (keeping the offset they had on the first frame).
 */
public class MouseUtils {

    /** Tracked windows and their offset to the pointer (null until the first frame). */
    private static final Map<Window, double[]> tracked = new ConcurrentHashMap<>();
    /**
     * timer and robot are only touched on the FX thread.
     */
    private static AnimationTimer timer;
    private static Robot robot;
    private static volatile double lastX;
    private static volatile double lastY;

    private MouseUtils() {
    }

    public static double getX() {
        read();
        return lastX;
    }

    public static double getY() {
        read();
        return lastY;
    }

    public static double mouseX() {
        return getX();
    }

    public static double mouseY() {
        return getY();
    }

    private static void read() {
        // Off the FX thread the position comes from the last FX-thread read, which is 0,0 before
        // the first read.
        if (!Platform.isFxApplicationThread()) {
            return;
        }
        if (robot == null) {
            // Created lazily because the JavaFX Robot may only be created on the FX thread.
            robot = new Robot();
        }
        lastX = robot.getMouseX();
        lastY = robot.getMouseY();
    }

    /** Lets the window follow the pointer until {@link #releaseWindow(Window)}. Call on the FX thread. */
    public static void trackWindow(Window window) {
        // The empty array marks "offset not taken yet". Tracking a window again resets its offset.
        tracked.put(window, new double[0]);
        if (timer == null) {
            timer = new AnimationTimer() {
                @Override
                public void handle(long now) {
                    // The pointer is read once per frame for all windows.
                    double x = getX();
                    double y = getY();
                    for (Map.Entry<Window, double[]> e : tracked.entrySet()) {
                        Window w = e.getKey();
                        // A hidden window keeps its entry, and its offset is taken on the first
                        // frame it is showing. For example, a window at (500,300) with the pointer
                        // at (520,310) keeps the offset (-20,-10).
                        if (!w.isShowing()) {
                            continue;
                        }
                        if (e.getValue().length == 0) {
                            e.setValue(new double[]{w.getX() - x, w.getY() - y});
                        } else {
                            w.setX(x + e.getValue()[0]);
                            w.setY(y + e.getValue()[1]);
                        }
                    }
                }
            };
            timer.start();
        }
    }

    /** Stops the window from following the pointer; may be called from any thread. */
    public static void releaseWindow(Window window) {
        tracked.remove(window);
        // The timer is stopped on the FX thread. Emptiness is checked again there, so a window
        // tracked in the meantime keeps the timer running.
        Platform.runLater(() -> {
            if (tracked.isEmpty() && timer != null) {
                timer.stop();
                timer = null;
            }
        });
    }
}
