package app.screens.settings;

import app.FxTestSupport;
import app.core.common.AppDirectories;
import app.core.messages.BackupDoneMsg;
import app.diag.MainStage;
import app.frames.Messages;
import app.frames.SettingsFrame;
import app.http.AppSettings;
import app.http.EventBus;
import app.screens.settings.events.SettingsRefreshEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Settings tab as the main window drives it, and the settings window opened from the
 * quick-actions menu and from the button editor.
 */
@Timeout(60)
class SettingsWindowTest {

    /**
     * Saved here and put back in close(), so later tests see the instance they had before.
     */
    private static MainStage previous;
    private static MainStage window;
    private static SettingsScreen screen;

    @BeforeAll
    static void openSettingsTab() {
        previous = MainStage.instance;
        FxTestSupport.run(() -> {
            window = new MainStage(false);
            window.show();
            TabPane tabs = (TabPane) window.getScene().getRoot().lookup(".MainMenuTabPane");
            // Tab 7 holds a BorderPane whose centre is the SettingsScreen under test.
            tabs.getSelectionModel().select(7);
            screen = (SettingsScreen) ((BorderPane) tabs.getTabs().get(7).getContent()).getCenter();
        });
    }

    @AfterAll
    static void close() {
        // Removes the window from the shared bus, so events posted by later tests do not reach a
        // closed window.
        EventBus.get().unregister(window);
        FxTestSupport.run(window::close);
        MainStage.instance = previous;
    }

    private static void post(Object event) {
        // Posts on the FX thread. flush then lets the UI work queued by the handlers finish before
        // the assertions.
        FxTestSupport.run(() -> EventBus.get().post(event));
        FxTestSupport.flush();
    }

    @Test
    void backupDoneReloadsTheBackupsList() throws Exception {
        // An empty file with a fresh name. It is deleted before the assertion, so the list must
        // have been read while the event was handled.
        Path zip = Files.write(Path.of(AppDirectories.getBackupsFolder(), "s" + System.nanoTime() + ".zip"), new byte[0]);
        post(new BackupDoneMsg());
        Files.delete(zip);
        assertTrue(FxTestSupport.call(screen::getBackupNames).contains(zip.getFileName().toString()));
    }

    @Test
    void refreshEventReloadsOrShowsOneSetting() {
        AppSettings.get().setString("obsHost", "127.0.0.3");
        // An empty key with false reloads the items. obsHost is set back right after, so a field
        // showing .3 proves the reload happened at the post.
        post(new SettingsRefreshEvent("", false));
        AppSettings.get().setString("obsHost", "127.0.0.1");
        assertEquals("127.0.0.3", FxTestSupport.call(() -> ((TextField) screen.getControl("obsHost")).getText()));
        post(new SettingsRefreshEvent("twitchUserId", false));
        assertEquals(8, screen.getSelectedTab());
        Control before = screen.getControl("obsHost");
        // true rebuilds the sub-tabs, giving new controls, yet keeps tab 8 selected.
        post(new SettingsRefreshEvent("", true));
        assertNotSame(before, screen.getControl("obsHost"), "sub-tabs rebuilt");
        assertEquals(8, screen.getSelectedTab());
    }

    @Test
    void menuItemAndSettingsFrameOpenTheSettingsWindow() {
        AppSettings.get().setString("enabledLegacySettings", "true");
        FxTestSupport.run(() -> {
            ((Button) window.getScene().getRoot().lookup(".settingsButton")).fire();
            ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                    .filter(Window::isShowing).findFirst().orElseThrow();
            // The item is matched by its localised title plus "...", so changing that text breaks
            // the lookup.
            menu.getItems().stream().filter(i -> i.getText().equals(Messages.get("SettingsFrame.Screen_Title") + "..."))
                    .findFirst().orElseThrow().fire();
            // Hides the menu so it no longer shows among the open windows.
            menu.hide();
            assertEquals(window, settingsWindow().getOwner());
            settingsWindow().close();
            new SettingsFrame(window).open();
            assertEquals(window, settingsWindow().getOwner());
            // Opened from SettingsFrame, the window is modal to its owner only.
            assertEquals(Modality.WINDOW_MODAL, settingsWindow().getModality());
            settingsWindow().close();
        });
        AppSettings.get().setString("enabledLegacySettings", "false");
    }

    /**
     * Returns the first showing SettingsStage, and throws when none is open.
     */
    private static SettingsStage settingsWindow() {
        return (SettingsStage) Window.getWindows().stream().filter(w -> w instanceof SettingsStage && w.isShowing())
                .findFirst().orElseThrow();
    }
}
