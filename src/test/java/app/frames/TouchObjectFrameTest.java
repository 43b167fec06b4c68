package app.frames;

import app.FxTestSupport;
import app.actions.system.OpenAction;
import app.core.base.grid.ViewAction;
import app.core.common.AppDirectories;
import app.core.editor.actions.ActionCatalog;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.pages.PageManager;
import app.diag.MainStage;
import app.http.EventBus;
import app.screens.pages.MainStageButtonsPane;

import java.io.File;
import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A click on a cell opens the button editor; an action chosen in its grid and saved reaches the
 * pages screen's grid and the page file.
 */
@Timeout(120)
class TouchObjectFrameTest {

    @Test
    void saveUpdatesGridAndPageFile() throws Exception {
        FxTestSupport.start();
        File[] files = new File(AppDirectories.getPagesFolder()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        MainStage before = MainStage.instance;
        MainStage main = FxTestSupport.call(() -> new MainStage(false));
        try {
            FxTestSupport.flush();
            MainStageButtonsPane pane = FxTestSupport.call(() -> {
                TabPane tabs = (TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane");
                tabs.getSelectionModel().select(0);
                return (MainStageButtonsPane) ((BorderPane) tabs.getSelectionModel().getSelectedItem().getContent()).getCenter();
            });
            TouchObjectFrame frame = FxTestSupport.call(() -> {
                // a click on cell (2, 1) of the 4 x 2 grid opens the editor for it
                Node cell = ((Pane) pane.getButtonGrid().getChildren().get(0)).getChildren().get(1 * 4 + 2);
                Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, false, false, false, true, false, false, null));
                TouchObjectFrame f = (TouchObjectFrame) Window.getWindows().stream()
                        .filter(w -> w instanceof TouchObjectFrame).findFirst().orElseThrow();
                assertEquals(2, f.getPosition().x);
                assertEquals(1, f.getPosition().y);
                ViewAction open = ActionCatalog.find(1, "").list().stream()
                        .filter(e -> e.getActionClass() == OpenAction.class).findFirst().orElseThrow();
                f.getCurrentControl().getGridPane().choose(open);
                return f;
            });
            assertTrue(FxTestSupport.call(frame::hasUnsavedChanges));

            FxTestSupport.run(frame::saveSettings);
            assertFalse(FxTestSupport.call(frame::hasUnsavedChanges));

            Page page = FxTestSupport.call(() -> pane.getButtonGrid().getPage());
            Profile shown = page.getButton(2, 1);
            assertEquals(1, shown.getPrimaryActions().size());
            assertInstanceOf(OpenAction.class, shown.getPrimaryActions().get(0).getAction());

            JSONObject saved = new JSONObject(Files.readString(
                    new File(AppDirectories.getPagesFolder(), page.getId() + ".json").toPath()));
            JSONArray buttons = saved.getJSONArray("buttons");
            assertEquals(1, buttons.length());
            assertEquals(2, buttons.getJSONObject(0).getInt("x"));
            assertEquals(1, buttons.getJSONObject(0).getJSONObject("button").getJSONArray("primary").length());
            FxTestSupport.run(frame::close);
        } finally {
            EventBus.getInstance().unregister(main);
            FxTestSupport.run(main::close);
            MainStage.instance = before;
        }
    }
}
