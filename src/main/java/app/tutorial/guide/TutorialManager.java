package app.tutorial.guide;

import app.core.utilities.Pref;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;

/**
 * Runs the start-up tutorial: shows the steps one after another as bubbles on the dark overlay
 * the main window hands over. Finishing or skipping removes the overlay and records in Pref that
 * the tutorial is done, so later starts show none.
 */
public class TutorialManager {

    /** Pref key set to "true" once the tutorial has been finished. */
    public static final String PREF_DONE = "tutorialDone";

    /**
     * Created lazily in get(), which is synchronized; the instance methods are not.
     */
    private static TutorialManager instance;

    private final List<TutorialStep> steps = new ArrayList<>();
    private StackPane overlay;
    private int current = -1;

    public static synchronized TutorialManager get() {
        if (instance == null) {
            instance = new TutorialManager();
        }
        return instance;
    }

    /**
     * True once the tutorial has been finished or skipped.
     */
    public static boolean isCompleted() {
        // Only the exact text "true" counts; a missing key or any other text means not completed.
        return "true".equals(Pref.get().getString(PREF_DONE));
    }

    /**
     * Drops the steps and forgets the overlay without removing it from the window or touching
     * PREF_DONE.
     */
    public void reset() {
        steps.clear();
        current = -1;
        overlay = null;
    }

    public void addStep(TutorialStep step) {
        steps.add(step);
    }

    public List<TutorialStep> getSteps() {
        return steps;
    }

    /**
     * Index of the step shown, -1 when the tutorial is not running.
     */
    public int getCurrentIndex() {
        return current;
    }

    /**
     * Shows the first step on the overlay.
     */
    public void start(StackPane overlay) {
        this.overlay = overlay;
        // Set to -1 so that next() advances to step 0.
        current = -1;
        next();
    }

    /**
     * Shows the next step, or finishes after the last one.
     */
    public void next() {
        // Without an overlay (never started, or already finished) next() does nothing, so a late
        // button press cannot restart the steps.
        if (overlay == null) {
            return;
        }
        current++;
        // With no steps, start() finishes at once and marks the tutorial done.
        if (current >= steps.size()) {
            finish();
            return;
        }
        // setAll replaces the previous bubble, so the overlay holds one bubble at a time.
        overlay.getChildren().setAll(createBubble(steps.get(current)));
    }

    /**
     * Removes the overlay and remembers that the tutorial is done.
     */
    public void finish() {
        if (overlay != null) {
            overlay.getChildren().clear();
            // The overlay is detached only from a Pane parent; under any other parent it stays in
            // place, emptied.
            if (overlay.getParent() instanceof Pane parent) {
                parent.getChildren().remove(overlay);
            }
        }
        overlay = null;
        current = -1;
        // Recorded on skip as well as after the last step, because both go through finish().
        Pref.get().putString(PREF_DONE, "true");
    }

    private Node createBubble(TutorialStep step) {
        Label title = new Label(step.getTitle());
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label body = new Label(step.getBody());
        body.setWrapText(true);
        body.setStyle("-fx-font-size: 13px; -fx-text-fill: white;");

        // On the last step Skip is hidden and Next reads Done; pressing it calls next(), which
        // then finishes.
        boolean last = current == steps.size() - 1;
        Button skip = new Button(Messages.get("Tutorial.button_skip"));
        skip.setOnAction(e -> finish());
        // Hidden but not removed, so the button still takes its place in the row.
        skip.setVisible(!last);
        Button next = new Button(Messages.get(last ? "Tutorial.button_done" : "Tutorial.button_next"));
        next.setOnAction(e -> next());
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // The counter is 1-based: the third of five steps shows "3 / 5".
        Label count = new Label((current + 1) + " / " + steps.size());
        count.setStyle("-fx-text-fill: #bbbbbb;");
        HBox buttons = new HBox(8, count, gap, skip, next);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox bubble = new VBox(10, title, body, buttons);
        bubble.setPadding(new Insets(16));
        bubble.setPrefWidth(320);
        bubble.setMaxWidth(320);
        // Keeps the StackPane from stretching the bubble to the overlay's full height.
        bubble.setMaxHeight(Region.USE_PREF_SIZE);
        bubble.setStyle("-fx-background-color: #2d6cdf; -fx-background-radius: 8px;");

        Node shown = withArrow(bubble, step.getArrowDirection());
        if (step.isCentered()) {
            StackPane.setAlignment(shown, Pos.CENTER);
        } else {
            StackPane.setAlignment(shown, Pos.TOP_LEFT);
            // With TOP_LEFT alignment, the position is an offset from the overlay's top-left
            // corner.
            shown.setTranslateX(step.getPosition().getX());
            shown.setTranslateY(step.getPosition().getY());
        }
        return shown;
    }

    /**
     * Puts a small triangle on the side of the bubble the arrow points to.
     */
    private Node withArrow(VBox bubble, int direction) {
        Polygon arrow;
        switch (direction) {
            case 1:
                arrow = new Polygon(0, 12, 12, 0, 24, 12);
                break;
            case 2:
                arrow = new Polygon(0, 0, 12, 12, 24, 0);
                break;
            case 3:
                arrow = new Polygon(12, 0, 0, 12, 12, 24);
                break;
            case 4:
                arrow = new Polygon(0, 0, 12, 12, 0, 24);
                break;
            default:
                // Direction 0, or any value other than 1 to 4, shows the bubble without an arrow.
                return bubble;
        }
        arrow.setStyle("-fx-fill: #2d6cdf;");
        // Up and down arrows stack in a VBox, left and right arrows in an HBox. For 1 and 3 the
        // arrow comes first; for 2 and 4 the bubble comes first.
        Pane box = (direction == 1 || direction == 2) ? new VBox(arrow) : new HBox(arrow);
        if (direction == 1 || direction == 3) {
            box.getChildren().add(bubble);
        } else {
            box.getChildren().add(0, bubble);
        }
        if (box instanceof VBox v) {
            v.setAlignment(Pos.CENTER_LEFT);
        } else {
            ((HBox) box).setAlignment(Pos.CENTER);
        }
        // Capping at the preferred size keeps the box from filling the overlay, so alignment and
        // translation move arrow and bubble together.
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        return box;
    }
}
