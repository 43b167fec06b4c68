package app.buttons;

import app.FxTestSupport;
import app.actions.system.OpenAction;
import app.core.common.AppDirectories;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.pages.PageManager;
import app.core.premade.PremadeControl;
import app.core.premade.dialog.UserValuesDialog;
import app.core.utilities.Pref;
import app.diag.MainStage;
import app.frames.Messages;
import app.http.EventBus;
import app.screens.pages.ButtonTopologyPanel;
import app.screens.pages.MainStageButtonsPane;
import app.screens.pages.PremadeTopologyPanel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The panel beside the pages screen's grid: the page list (add, rename, open, delete) or, with
 * premade controls on, the shipped premade controls, one dropped on a cell becoming a button.
 */
@Timeout(60)
class PagesSidePanelTest {

    /** Builds a main window, hands its Pages tab to the check, and closes it again. */
    private static void withPagesTab(Consumer<BorderPane> check) {
        FxTestSupport.start();
        // Kept so the finally block can restore the instance that other tests see.
        MainStage before = MainStage.instance;
        MainStage main = FxTestSupport.call(() -> new MainStage(false));
        try {
            check.accept(FxTestSupport.call(() -> {
                TabPane tabs = (TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane");
                // The Pages tab is the first tab. It is selected before showing so its content is
                // the one returned.
                tabs.getSelectionModel().select(0);
                main.show();
                return (BorderPane) tabs.getSelectionModel().getSelectedItem().getContent();
            }));
        } finally {
            // Unregistering stops the closed window from receiving bus events posted by later
            // tests.
            EventBus.getInstance().unregister(main);
            FxTestSupport.run(main::close);
            MainStage.instance = before;
        }
    }

    /** Presses the panel's button; the name dialog it opens gets the answer and OK. */
    private static void press(ButtonTopologyPanel panel, String key, String answer) {
        // A null answer is for buttons that open no name dialog, such as delete.
        if (answer != null) {
            // Queued before the button fires, so it runs once the dialog opened by the press is
            // showing. There is only one attempt, and it fills every showing DialogPane.
            Platform.runLater(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                        DialogPane dp = (DialogPane) w.getScene().getRoot();
                        ((TextField) dp.lookup(".text-field")).setText(answer);
                        ((Button) dp.lookupButton(ButtonType.OK)).fire();
                    }
                }
            });
        }
        // Buttons are found by their localized text, so the keys must match the panel's labels.
        for (Node n : panel.lookupAll(".button")) {
            if (Messages.get(key).equals(((Button) n).getText())) {
                ((Button) n).fire();
            }
        }
    }

    private static void closeUpgradeMessage() {
        Platform.runLater(() -> {
            for (Window w : Window.getWindows()) {
                // The upgrade message is told apart from other dialogs by its header text.
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane dp && Messages.get("ProUpgrade.title").equals(dp.getHeaderText())) {
                    ((Button) dp.lookupButton(ButtonType.OK)).fire();
                    return;
                }
            }
            closeUpgradeMessage();
        });
    }

    private static void key(BorderPane tab, KeyCode code, boolean ctrl) {
        // Fired at the scene, where the shortcuts are handled, rather than at a focused node.
        Event.fireEvent(tab.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
    }

    @Test
    void ctrlACopiesEveryButtonWithOwnImageToAnotherPageAndDeletesThem() throws Exception {
        File image = new File(AppDirectories.getImagesDirectory(), "red.png");
        // Three arbitrary bytes. Only the length is checked later, to prove the copied image has
        // the same content.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        withPagesTab(tab -> FxTestSupport.run(() -> {
            MainStageButtonsPane pane = (MainStageButtonsPane) tab.getCenter();
            Profile red = new Profile();
            red.setImageName(image.getName());
            // The same profile sits on two cells, so select-all covers more than one button.
            pane.getButtonGrid().placeButton(red, new GridPosition(0, 0));
            pane.getButtonGrid().placeButton(red, new GridPosition(3, 1));
            key(tab, KeyCode.A, true);
            key(tab, KeyCode.C, true);
            // Reuses the second page when one exists, otherwise creates it.
            Page other = PageManager.get().getPageCount() > 1 ? PageManager.get().getPages().get(1) : PageManager.get().addPage("Other");
            pane.openPage(other.getId());
            key(tab, KeyCode.V, true);
            String copy = other.getButton(3, 1).getImageName();
            // Pasting gives the button its own image file under a new name instead of sharing the
            // original file.
            assertNotEquals(image.getName(), copy);
            assertEquals(3, new File(image.getParentFile(), copy).length());
            key(tab, KeyCode.A, true);
            // Escape after select-all clears the selection, so the following Delete removes
            // nothing.
            key(tab, KeyCode.ESCAPE, false);
            key(tab, KeyCode.DELETE, false);
            assertFalse(other.getButtons().isEmpty(), "Escape clears the selection");
            key(tab, KeyCode.A, true);
            key(tab, KeyCode.DELETE, false);
            assertTrue(other.getButtons().isEmpty());
        }));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pageListAddsRenamesOpensAndDeletesPages() {
        // Starting from only the first page keeps the list counts below predictable.
        File[] files = new File(AppDirectories.getPagesFolder()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        PageManager.get().load();
        withPagesTab(tab -> FxTestSupport.run(() -> {
            MainStageButtonsPane pane = (MainStageButtonsPane) tab.getCenter();
            ButtonTopologyPanel panel = assertInstanceOf(ButtonTopologyPanel.class, tab.getRight());
            ListView<Page> list = (ListView<Page>) panel.lookup(".list-view");
            Page first = PageManager.get().getFirstPage();
            assertEquals(first.getId(), list.getSelectionModel().getSelectedItem().getId(), "the shown page is marked");

            press(panel, "Pages.button_add_page", "Scenes");
            assertEquals(2, list.getItems().size());
            Page added = pane.getButtonGrid().getPage();
            assertEquals("Scenes", added.getName(), "a new page is opened");
            // Two pages is the limit here. The third add shows the upgrade message, which this
            // closes.
            closeUpgradeMessage();
            press(panel, "Pages.button_add_page", "Third");
            // The count stays at two because the third page is refused.
            assertEquals(2, list.getItems().size(), "a third page needs Pro");

            press(panel, "Pages.button_rename_page", "Audio");
            PageManager.get().load();
            assertEquals("Audio", PageManager.get().getPage(added.getId()).getName());

            // Selecting a list entry alone opens that page in the grid.
            list.getSelectionModel().select(0);
            assertEquals(first.getId(), pane.getButtonGrid().getPage().getId(), "a click opens the page");

            list.getSelectionModel().select(1);
            // Delete acts on the selected page and asks for no name.
            press(panel, "Pages.button_delete_page", null);
            assertEquals(1, PageManager.get().getPageCount());
            // Each page is stored as its id plus ".json", and deleting the page removes that file.
            assertFalse(new File(AppDirectories.getPagesFolder(), added.getId() + ".json").exists());
            assertEquals(first.getId(), pane.getButtonGrid().getPage().getId());
        }));
    }

    @Test
    @SuppressWarnings("unchecked")
    void premadePanelListsControlsAndDropPlacesButton() {
        // This preference swaps the page list for the premade panel. It is cleared in the finally
        // block so other tests get the page list.
        Pref.get().putString("usePremadeControls", "true");
        try {
            withPagesTab(tab -> {
                PremadeTopologyPanel panel = assertInstanceOf(PremadeTopologyPanel.class, tab.getRight());
                ListView<PremadeControl> list = FxTestSupport.call(() -> (ListView<PremadeControl>) panel.lookup(".list-view"));
                assertEquals("Open website", FxTestSupport.call(() -> list.getItems().get(0).getTitle()));
                boolean icons = false;
                // Icons load asynchronously. Polling up to 50 times at 100 ms waits at most 5
                // seconds.
                for (int i = 0; i < 50 && !icons; i++) {
                    LockSupport.parkNanos(100_000_000L);
                    icons = FxTestSupport.call(() -> list.lookupAll(".list-cell").stream()
                            .anyMatch(n -> ((ListCell<?>) n).getItem() != null && ((ListCell<?>) n).getGraphic() != null));
                }
                assertTrue(icons, "icons are shown once loaded");

                MainStageButtonsPane pane = (MainStageButtonsPane) tab.getCenter();
                FxTestSupport.run(() -> {
                    // The drop opens a values dialog. Its first field becomes the button text and
                    // its second the open target, as the assertions below show.
                    new DropHandler(pane.getButtonGrid(), 1, 1).onControlDropped("2");
                    UserValuesDialog dlg = (UserValuesDialog) Window.getWindows().stream()
                            .filter(w -> w instanceof UserValuesDialog && w.isShowing()).findFirst().orElseThrow();
                    dlg.getFields().get(0).setText("Notes");
                    dlg.getFields().get(1).setText("/usr/bin/notes");
                    dlg.accept();
                });
                // Reloads from disk so the check covers the saved page.
                PageManager.get().load();
                Profile p = PageManager.get().getPage(pane.getButtonGrid().getPage().getId()).getButton(1, 1);
                assertEquals("Notes", p.getText());
                assertEquals("/usr/bin/notes", ((OpenAction) p.getPrimaryActions().get(0).getAction()).getTarget());
                assertEquals("Notes", FxTestSupport.call(() -> pane.getButtonGrid().grid.getCell(1, 1).getProfile(false).getText()));
            });
        } finally {
            Pref.get().putString("usePremadeControls", null);
        }
    }
}
