package app.core.pages;

import app.FxTestSupport;
import app.actions.system.OpenAction;
import app.core.common.AppDirectories;
import app.core.data.actions.ButtonAction;
import app.core.model.Page;
import app.core.model.Profile;

import java.io.File;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Pages are files in the pages folder; a third page or another grid size goes through the
 * (unpaid) licence gate.
 */
@Timeout(60)
class PageManagerTest {

    /** Deletes every page file and re-reads, so the manager starts with one new page. */
    static Page freshFirstPage() {
        // listFiles() returns null when the folder does not exist. Failed deletes are not checked.
        File[] files = new File(AppDirectories.getPagesFolder()).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        PageManager.get().load();
        return PageManager.get().getFirstPage();
    }

    @AfterAll
    static void closeUpgradeMessage() {
        FxTestSupport.run(() -> {
            // Copied to an array because closing a stage removes it from the live window list
            // during iteration.
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                // Only stages whose root is a DialogPane are closed, which are the dialogs the
                // gated calls leave open.
                if (w instanceof Stage && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    ((Stage) w).close();
                }
            }
        });
    }

    @Test
    void pagesPersistAndThirdPageIsGated() {
        // The gated calls below can open a dialog, so the FX toolkit is started first.
        FxTestSupport.start();
        Page first = freshFirstPage();
        assertEquals(1, PageManager.get().getPageCount(), "a first page is created");
        // A newly created first page is 4 columns by 2 rows.
        assertEquals(4, first.getColumns());
        assertEquals(2, first.getRows());

        Profile button = new Profile();
        button.setText("Site");
        button.getPrimaryActions().add(new ButtonAction(new OpenAction("https://example.org")));
        // Cell (3, 1) is the last cell of the 4×2 grid.
        first.setButton(3, 1, button);
        PageManager.get().save(first);

        assertNotNull(PageManager.get().addPage("Second"));
        assertNull(PageManager.get().addPage("Third"), "without a licence a third page is refused");
        assertFalse(PageManager.get().setGridSize(first.getId(), 5, 3), "other grid sizes are gated too");
        assertEquals(2, PageManager.get().getPageCount());
        // The refused third page left no file. Only the two accepted pages are on disk.
        assertEquals(2, new File(AppDirectories.getPagesFolder()).listFiles((d, n) -> n.endsWith(".json")).length);

        // Loading again proves the page, its button and the action survived the round trip through
        // the files.
        PageManager.get().load();
        assertEquals(2, PageManager.get().getPageCount());
        Profile again = PageManager.get().getPage(first.getId()).getButton(3, 1);
        assertEquals("Site", again.getText());
        ButtonAction action = again.getPrimaryActions().get(0);
        assertEquals("https://example.org", ((OpenAction) action.getAction()).getTarget());
        // An untouched cell reads back as null, not as an empty button.
        assertNull(PageManager.get().getPage(first.getId()).getButton(0, 0));
        assertEquals(4, PageManager.get().getPage(first.getId()).getColumns());
    }
}
