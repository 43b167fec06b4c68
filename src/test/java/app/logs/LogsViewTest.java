package app.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Logs tab: the filter (after filter changes each matching line shows exactly once), the
 * regex toggle, "Clear log" and "Copy log".
 */
class LogsViewTest {

    @Test
    void eachMatchingLineShowsOnceAfterFilterChanges() throws Exception {
        // A local file, not the shared field, so cleanUp does not touch it and the finally block
        // deletes it.
        Path log = Files.createTempFile("log", ".txt");
        Files.writeString(log, "alpha one\nbeta (two)\nalpha three\n");
        Logger.logFile = log;
        Pref.getInstance().setLogRegexMode(false);
        LogsView view = FxTestSupport.call(LogsView::new);
        try {
            // Polls up to 5 s (100 × 50 ms) until the view has read the whole file.
            for (int i = 0; i < 100 && !FxTestSupport.call(() -> view.logArea.getText()).endsWith("alpha three\n"); i++) {
                Thread.sleep(50);
            }
            TextField filter = FxTestSupport.call(() -> find(view));
            // Letters are typed 150 ms apart so filter runs overlap. The expected text then shows
            // whether any line was added twice.
            for (String typed : new String[]{"a", "al", "alp", "alpha"}) {
                FxTestSupport.run(() -> filter.setText(typed));
                Thread.sleep(150);
            }
            awaitText(view, "alpha one\nalpha three\n");
            // plain mode: "(" is text, not a broken pattern
            FxTestSupport.run(() -> filter.setText("("));
            awaitText(view, "beta (two)\n");
        } finally {
            FxTestSupport.run(view::dispose);
            Files.deleteIfExists(log);
        }
    }

    /**
     * Filled by open() and the last test. cleanUp disposes every view and deletes the shared file.
     */
    private final List<LogsView> views = new ArrayList<>();
    private Path log;

    /** A view on a fresh log file holding the text, once it shows that text. */
    private LogsView open(String text) throws Exception {
        // A second open() in one test reuses the same file, so cleanUp has only one file to
        // delete.
        log = log == null ? Files.createTempFile("log", ".txt") : log;
        Files.writeString(log, text);
        Logger.logFile = log;
        LogsView view = FxTestSupport.call(LogsView::new);
        views.add(view);
        for (int i = 0; i < 100 && !FxTestSupport.call(() -> view.logArea.getText()).endsWith(text); i++) {
            Thread.sleep(50);
        }
        return view;
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Disposing stops each view reading the file before it is deleted.
        views.forEach(v -> FxTestSupport.run(v::dispose));
        // Regex mode is a saved preference, so it is reset to keep it from reaching other tests.
        Pref.getInstance().setLogRegexMode(false);
        if (log != null) {
            Files.delete(log);
        }
    }

    private static Button button(LogsView view, String text) {
        // Finds a button by its label. orElseThrow fails the test if no button has that label.
        return (Button) view.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText()))
                .findFirst().orElseThrow();
    }

    @Test
    void clearEmptiesTheViewAndLaterLinesStillShow() throws Exception {
        LogsView view = open("old line\n");
        FxTestSupport.run(() -> button(view, Messages.getString("Logs.button_label_clear_log")).fire());
        awaitText(view, "");
        // Clearing empties only the view. A line appended afterwards must still appear.
        Files.writeString(log, "new line\n", StandardOpenOption.APPEND);
        awaitText(view, "new line\n");
    }

    @Test
    void copyPutsTheWholeFileOnTheClipboardAndSaysSo() throws Exception {
        LogsView view = open("first\nsecond\n");
        // A filter is active, yet the clipboard must get both lines: copy takes the whole file.
        FxTestSupport.run(() -> find(view).setText("second"));
        FxTestSupport.run(() -> button(view, Messages.getString("Logs.button_label_copy_log")).fire());
        String said = Messages.getString("Logs.msg_log_copied_clipboard");
        DialogPane alert = null;
        // Polls up to 5 s for a showing dialog that carries the copied message.
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(50);
            alert = FxTestSupport.call(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(p -> p instanceof DialogPane pane
                            && said.equals(pane.getContentText())).map(p -> (DialogPane) p).findFirst().orElse(null));
        }
        // An effectively final copy for use in the lambdas below.
        DialogPane shown = alert;
        assertTrue(shown != null, "no message that the log was copied");
        // Closes the alert so no dialog is left open.
        FxTestSupport.run(() -> ((Button) shown.lookupButton(ButtonType.OK)).fire());
        // Asserted after the alert closes, so it checks that the clipboard still holds the whole
        // file at that point.
        assertEquals("first\nsecond\n", FxTestSupport.call(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void regexToggleIsRememberedAndFilters() throws Exception {
        Pref.getInstance().setLogRegexMode(false);
        LogsView view = open("a1\nb22\na333\n");
        // Toggles regex mode in the first view. The second view must pick up the saved mode.
        FxTestSupport.run(() -> button(view, "(.*)").fire());
        LogsView next = open("a1\nb22\na333\n");
        // Matches only "a333" as a pattern. As plain text it would match no line.
        FxTestSupport.run(() -> find(next).setText("^a\\d{3}$"));
        awaitText(next, "a333\n");
    }

    @Test
    void filterTypedBeforeTheFirstReadApplies() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // Set on the FX thread, so exceptions thrown there are collected and must be none at the
        // end.
        FxTestSupport.run(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e)));
        try {
            log = Files.createTempFile("log", ".txt");
            Files.writeString(log, "x1\ny2\n");
            Logger.logFile = log;
            LogsView next = FxTestSupport.call(() -> {
                LogsView v = new LogsView();
                // The filter is set inside the same FX call as the constructor, before the first
                // read has shown anything.
                find(v).setText("y");
                return v;
            });
            views.add(next);
            awaitText(next, "y2\n");
        } finally {
            FxTestSupport.run(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        }
        assertEquals(List.of(), errors);
    }

    /** Waits until the area shows the text, then checks that no late line is added. */
    private static void awaitText(LogsView view, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(FxTestSupport.call(() -> view.logArea.getText())); i++) {
            Thread.sleep(50);
        }
        // After a match, waits 800 ms and checks again, so a late duplicate line fails the test.
        Thread.sleep(800);
        assertEquals(expected, FxTestSupport.call(() -> view.logArea.getText()));
    }

    /**
     * Depth-first search that returns the first TextField found, which the tests take as the
     * filter field.
     */
    private static TextField find(Node node) {
        if (node instanceof TextField) {
            return (TextField) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                TextField found = find(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
