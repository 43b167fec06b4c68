package app.core.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.frames.Messages;
import app.platform.keys.KeysPopup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.image.WritableImage;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dialogs open on the JavaFX thread, show their texts, and their buttons run their actions.
 */
class DialogsTest {

    @BeforeAll
    static void startFx() {
        // JavaFX is started once for all tests in this class.
        FxTestSupport.start();
    }

    @Test
    void confirmFromBackgroundThreadReturnsTheAnswer() throws Exception {
        for (boolean yes : new boolean[]{true, false}) {
            // confirm blocks its caller until it is answered, so it runs on a pool thread while
            // this thread clicks.
            CompletableFuture<Boolean> answer = CompletableFuture.supplyAsync(() -> Alerts.confirm("Delete all?"));
            Window w = awaitWindow(win -> win instanceof ConfirmWindow);
            FxTestSupport.run(() -> {
                assertTrue(texts(w.getScene().getRoot()).contains("Delete all?"));
                ((Button) find(w.getScene().getRoot(), Messages.get(yes ? "Global.yes" : "Global.no"))).fire();
            });
            // The answer follows the button that was fired, and the window must close.
            assertEquals(yes, answer.get(10, TimeUnit.SECONDS));
            assertFalse(FxTestSupport.call(w::isShowing));
        }
    }

    @Test
    void choiceWindowRunsTheClickedOptionAndCloses() {
        AtomicInteger picked = new AtomicInteger();
        ChoiceWindow w = FxTestSupport.call(() -> {
            ChoiceWindow c = new ChoiceWindow(null, "Pick", "Which one?", true,
                    new ChoiceOption("One", "first", () -> picked.set(1)),
                    new ChoiceOption("Two", "second", () -> picked.set(2)));
            c.show();
            return c;
        });
        FxTestSupport.run(() -> {
            assertTrue(texts(w.getScene().getRoot()).containsAll(List.of("Which one?", "first", Messages.get("General_cancel"))));
            // The click goes to the label's parent, the option's row, with the primary button
            // down.
            find(w.getScene().getRoot(), "Two").getParent().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                    0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
        });
        assertEquals(2, picked.get());
        assertFalse(FxTestSupport.call(w::isShowing));
    }

    @Test
    void messagesFromBackgroundThreadShowAlertsThatOkCloses() throws Exception {
        Stage owner = FxTestSupport.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(), 200, 100));
            s.show();
            return s;
        });
        // Called off the JavaFX thread, so the alert must move itself onto that thread to show.
        new Thread(() -> Alerts.showWarning("Port in use")).start();
        closeAlert(awaitAlert("Port in use"));
        new Thread(() -> Dialogs.showError(owner, "Cannot copy")).start();
        Window error = awaitAlert("Cannot copy");
        // The error alert must be owned by the stage it was given.
        assertSame(owner, FxTestSupport.call(() -> ((Stage) error).getOwner()));
        closeAlert(error);
        new Thread(() -> Alerts.showWithLink("Firewall", "Please add the program", new WritableImage(1, 1),
                "http://127.0.0.1:9/faq", "the FAQ", "Read")).start();
        Window link = awaitAlert("Please add the program");
        assertTrue(FxTestSupport.call(() -> texts(link.getScene().getRoot())).containsAll(List.of("Read", "the FAQ")));
        // The link has to go through the program's URL opener, which is checked by its logged
        // failure.
        assertTrue(openAttempted(() -> FxTestSupport.run(() -> ((Hyperlink) find(link.getScene().getRoot(), "the FAQ")).fire()),
                "http://127.0.0.1:9/faq"), "the link must open through DesktopUtils.openUrl");
        closeAlert(link);
        FxTestSupport.run(owner::close);
    }

    @Test
    void popupsShowTheirTextAndClose() {
        Stage owner = FxTestSupport.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(), 800, 600));
            s.setX(100);
            s.show();
            return s;
        });
        PopupUtils qr = FxTestSupport.call(() -> {
            // The owner was placed at x 100 above, so the popup's centre should be its centre.
            PopupUtils p = new PopupUtils(owner, new ImageView());
            p.show();
            return p;
        });
        // centred over its owner
        assertEquals(100 + owner.getWidth() / 2, FxTestSupport.call(() -> qr.getX() + qr.getWidth() / 2), 1);
        FxTestSupport.run(() -> ((Button) find(qr.getScene().getRoot(), Messages.get("General_OK"))).fire());
        assertFalse(FxTestSupport.call(qr::isShowing));
        FxTestSupport.run(owner::close);

        KeysPopup keys = FxTestSupport.call(() -> {
            KeysPopup p = new KeysPopup();
            p.show();
            return p;
        });
        FxTestSupport.run(() -> {
            assertTrue(texts(keys.getScene().getRoot()).contains(Messages.get("KeysPopup.message")));
            ((Button) find(keys.getScene().getRoot(), Messages.get("KeysPopup.button_ok"))).fire();
        });
        assertFalse(FxTestSupport.call(keys::isShowing));

        ProgressStage progress = FxTestSupport.call(() -> {
            ProgressStage p = ProgressStage.create(null, "Importing pages");
            p.show();
            return p;
        });
        assertTrue(FxTestSupport.call(() -> texts(progress.getScene().getRoot())).contains("Importing pages"));
        // dragging the title bar keeps the grab point under the cursor
        FxTestSupport.run(() -> {
            Node bar = ((BorderPane) progress.getScene().getRoot().getChildrenUnmodifiable().get(0)).getTop();
            // Worked example: pressed at 40,10 and dragged to screen 300,200, the stage moves to
            // 300-40=260 and 200-10=190.
            bar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 40, 10));
            bar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 300, 200));
            assertEquals(260, progress.getX());
            assertEquals(190, progress.getY());
        });
        FxTestSupport.run(progress::dismiss);
        assertFalse(FxTestSupport.call(progress::isShowing));
    }

    /** A primary-button mouse event at that scene and screen point. */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
        // Primary button down and marked as synthesized; screen and scene points are the same.
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null);
    }

    /**
     * Runs the click as on Windows, where DesktopUtils.openUrl hands the url to rundll32; this
     * system has none, so the attempt shows as the logged failure naming the url.
     */
    private static boolean openAttempted(Runnable click, String url) throws InterruptedException, IOException {
        PrintStream out = System.out;
        String os = System.getProperty("os.name");
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        // A process is started first, so the JDK sets up its process launcher for this system
        // before os.name changes; set up under "Windows 10" it could start none afterwards.
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", "Windows 10");
        try {
            click.run();
            // Polls for up to 100 × 50 ms = 5 s, because the failure may be logged after the click
            // returns.
            for (int i = 0; i < 100 && !seen.toString().contains("Could not open " + url); i++) {
                Thread.sleep(50);
            }
            return seen.toString().contains("Could not open " + url);
        } finally {
            // os.name and System.out are restored even on failure, because later tests in the same
            // JVM read them.
            System.setProperty("os.name", os);
            System.setOut(out);
        }
    }

    private static Window awaitAlert(String text) throws InterruptedException {
        // Only dialog windows count, so a plain stage with matching text is never taken.
        return awaitWindow(w -> dialogPane(w) != null && texts(w.getScene().getRoot()).contains(text));
    }

    /** The dialog's pane, the root or a child of the root of its window; else null. */
    private static DialogPane dialogPane(Window w) {
        Parent root = w.getScene().getRoot();
        // The DialogPane is either the scene root or a direct child of it.
        return root instanceof DialogPane ? (DialogPane) root : (DialogPane) root.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof DialogPane).findFirst().orElse(null);
    }

    private static void closeAlert(Window w) {
        // OK is looked up through the pane, because an alert's buttons are created by its
        // DialogPane.
        FxTestSupport.run(() -> ((Button) dialogPane(w).lookupButton(ButtonType.OK)).fire());
        assertFalse(FxTestSupport.call(w::isShowing));
    }

    private static Window awaitWindow(Predicate<Window> match) throws InterruptedException {
        // 200 tries × 50 ms, so about 10 s, before giving up.
        for (int i = 0; i < 200; i++) {
            // Windows without a scene are skipped, because the predicates read the scene's root.
            Window w = FxTestSupport.call(() -> Window.getWindows().stream().filter(win -> win.getScene() != null)
                    .filter(match).findFirst().orElse(null));
            if (w != null) {
                return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("window did not open");
    }

    /**
     * Collects label texts depth first, the node itself before its children.
     */
    private static List<String> texts(Node node) {
        List<String> out = new ArrayList<>();
        if (node instanceof Labeled) {
            out.add(((Labeled) node).getText());
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                out.addAll(texts(child));
            }
        }
        return out;
    }

    /**
     * Returns the first Labeled, depth first, whose text equals the given one exactly; null if
     * there is none.
     */
    private static Node find(Node node, String text) {
        if (node instanceof Labeled && text.equals(((Labeled) node).getText())) {
            return node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                Node found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
