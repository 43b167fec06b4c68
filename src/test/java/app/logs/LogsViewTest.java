package app.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The Logs tab's filter: after filter changes each matching line shows exactly once.
 */
class LogsViewTest {

    @Test
    void eachMatchingLineShowsOnceAfterFilterChanges() throws Exception {
        Path log = Files.createTempFile("log", ".txt");
        Files.writeString(log, "alpha one\nbeta (two)\nalpha three\n");
        Logger.logFile = log;
        Pref.getInstance().setLogRegexMode(false);
        LogsView view = FxTestSupport.call(LogsView::new);
        try {
            for (int i = 0; i < 100 && !FxTestSupport.call(() -> view.logArea.getText()).endsWith("alpha three\n"); i++) {
                Thread.sleep(50);
            }
            TextField filter = FxTestSupport.call(() -> find(view));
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

    /** Waits until the area shows the text, then checks that no late line is added. */
    private static void awaitText(LogsView view, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(FxTestSupport.call(() -> view.logArea.getText())); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(800);
        assertEquals(expected, FxTestSupport.call(() -> view.logArea.getText()));
    }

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
