package app.frames;

import app.FxTestSupport;
import app.actions.system.OpenAction;
import app.core.base.grid.ViewAction;
import app.core.common.AppDirectories;
import app.core.controls.button.ButtonControl;
import app.core.controls.link.LinkControl;
import app.core.controls.shortcut.ShortcutControl;
import app.core.dialogs.ConfirmWindow;
import app.core.data.actions.ButtonAction;
import app.core.editor.actions.ActionCatalog;
import app.core.events.ProfileChangedEvent;
import app.core.events.ThemeChangedEvent;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.pages.PageManager;
import app.core.theme.OptionsCodec;
import app.core.utilities.Pref;
import app.diag.MainStage;
import app.http.EventBus;
import app.screens.pages.MainStageButtonsPane;

import com.google.common.eventbus.Subscribe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The button editor as a click on a pages-screen cell opens it: its type selector, its buttons,
 * keys, image, title bar selectors and mouse position.
 */
@Timeout(120)
class TouchObjectFrameTest {

    private static MainStage before;
    private static MainStage main;
    private static MainStageButtonsPane pane;

    @BeforeAll
    static void openMainWindow() {
        FxTestSupport.start();
        // Emptying the pages folder lets the load below start with no saved pages. listFiles gives
        // null when the folder does not exist, so that case is treated as empty.
        File[] files = new File(AppDirectories.getPagesFolder()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        PageManager.get().load();
        // Kept so closeMainWindow can put back the MainStage that was current before this test
        // window.
        before = MainStage.instance;
        main = FxTestSupport.call(() -> new MainStage(false));
        FxTestSupport.flush();
        pane = FxTestSupport.call(() -> {
            // The first tab's content is a BorderPane with the button grid in its centre. These
            // casts fail if that layout changes.
            TabPane tabs = (TabPane) main.getScene().getRoot().lookup(".MainMenuTabPane");
            tabs.getSelectionModel().select(0);
            return (MainStageButtonsPane) ((BorderPane) tabs.getSelectionModel().getSelectedItem().getContent()).getCenter();
        });
    }

    @AfterAll
    static void closeMainWindow() {
        // Unregistered before closing so the closed window gets no more bus events.
        EventBus.getInstance().unregister(main);
        FxTestSupport.run(main::close);
        MainStage.instance = before;
    }

    /** The editor window that is showing. */
    private static TouchObjectFrame shown() {
        // orElseThrow fails the calling test when no editor window is showing.
        return (TouchObjectFrame) Window.getWindows().stream()
                .filter(w -> w instanceof TouchObjectFrame && w.isShowing()).findFirst().orElseThrow();
    }

    private static TouchObjectFrame openEditor(int x, int y) {
        return FxTestSupport.call(() -> {
            pane.getButtonGrid().openEditor(x, y);
            return shown();
        });
    }

    private static ViewAction catalogOpen() {
        return ActionCatalog.find(1, "").list().stream()
                .filter(e -> e.getActionClass() == OpenAction.class).findFirst().orElseThrow();
    }

    private static void press(Stage f, String label) {
        // Matches a button only when its text is exactly the given label.
        f.getScene().getRoot().lookupAll(".button").stream().filter(n -> label.equals(((Button) n).getText()))
                .findFirst().map(n -> (Button) n).orElseThrow().fire();
    }

    private static void keys(TouchObjectFrame f, boolean ctrl, String... names) {
        keys(f.getScene(), ctrl, names);
    }

    private static void keys(EventTarget t, boolean ctrl, String... names) {
        for (String n : names) {
            // A single letter such as "O" sends "o" as its character and text. Named keys such as
            // "ESCAPE" send empty text. Each name must be a KeyCode constant, for example
            // "BACK_SPACE".
            String text = n.length() == 1 ? n.toLowerCase() : "";
            Event.fireEvent(t, new KeyEvent(KeyEvent.KEY_PRESSED, text, text, KeyCode.valueOf(n), false, ctrl, false, false));
        }
    }

    private static Profile saved(int x, int y) {
        // Reloaded from disk, so the result is what was saved rather than what the grid holds in
        // memory.
        PageManager.get().load();
        return PageManager.get().getPage(pane.getButtonGrid().getPage().getId()).getButton(x, y);
    }

    @Test
    void saveUpdatesGridAndPageFile() throws Exception {
        TouchObjectFrame frame = FxTestSupport.call(() -> {
            // a click on cell (2, 1) of the 4 x 2 grid opens the editor for it
            Node cell = ((Pane) pane.getButtonGrid().getChildren().get(0)).getChildren().get(1 * 4 + 2);
            Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, true, false, false, null));
            TouchObjectFrame f = shown();
            assertEquals(2, f.getPosition().x);
            assertEquals(1, f.getPosition().y);
            f.getCurrentControl().getGridPane().choose(catalogOpen());
            return f;
        });
        // Choosing an action alone counts as an unsaved change.
        assertTrue(FxTestSupport.call(frame::hasUnsavedChanges));

        FxTestSupport.run(frame::saveSettings);
        assertFalse(FxTestSupport.call(frame::hasUnsavedChanges));

        Page page = FxTestSupport.call(() -> pane.getButtonGrid().getPage());
        Profile shown = page.getButton(2, 1);
        assertEquals(1, shown.getPrimaryActions().size());
        assertInstanceOf(OpenAction.class, shown.getPrimaryActions().get(0).getAction());

        JSONObject saved = new JSONObject(Files.readString(
                new File(AppDirectories.getPagesFolder(), page.getId() + ".json").toPath()));
        // Buttons are stored as entries with x, y and a button object that holds the primary list.
        JSONArray buttons = saved.getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject b = buttons.getJSONObject(i);
            if (b.getInt("x") == 2 && b.getInt("y") == 1) {
                assertEquals(1, b.getJSONObject("button").getJSONArray("primary").length());
            }
        }
        FxTestSupport.run(frame::close);
    }

    @Test
    @SuppressWarnings("unchecked")
    void selectorSwitchesTypeSaveAndCloseStoresItCancelDropsIt() {
        TouchObjectFrame frame = openEditor(0, 0);
        FxTestSupport.run(() -> {
            ComboBox<String> selector = (ComboBox<String>) frame.getScene().getRoot().lookup(".ControlSelectComboBox");
            selector.setValue(LinkControl.NAME);
            assertInstanceOf(LinkControl.class, frame.getCurrentControl());
            // Switching to the link control sets type 2, and the save below stores that type.
            assertEquals(2, frame.getSettings().getType());
            frame.getCurrentControl().getGridPane().choose(catalogOpen());
            press(frame, Messages.get("General_save") + " & " + Messages.get("General.close"));
        });
        assertFalse(frame.isShowing());
        assertEquals(2, saved(0, 0).getType());
        // Once the type is link, the chosen action counts as a command action.
        assertEquals(1, saved(0, 0).getCommandActions().size());

        Profile shortcut = new Profile();
        shortcut.setType(Profile.TYPE_SHORTCUT);
        shortcut.getPrimaryActions().add(new ButtonAction(new OpenAction("a")));
        FxTestSupport.run(() -> pane.getButtonGrid().placeButton(shortcut, new GridPosition(1, 0)));
        TouchObjectFrame second = openEditor(1, 0);
        FxTestSupport.run(() -> {
            assertInstanceOf(ShortcutControl.class, second.getCurrentControl());
            // The shortcut's primary action shows up in the control's extras.
            assertEquals(1, second.getCurrentControl().getExtras().getActions().size());
            ((ComboBox<String>) second.getScene().getRoot().lookup(".ControlSelectComboBox")).setValue(ButtonControl.NAME);
            assertInstanceOf(ButtonControl.class, second.getCurrentControl());
            // The switch sets type 1 on the open settings only. Cancel leaves the saved shortcut
            // untouched.
            assertEquals(1, second.getSettings().getType());
            press(second, Messages.get("General_cancel"));
        });
        assertFalse(second.isShowing());
        assertEquals(Profile.TYPE_SHORTCUT, saved(1, 0).getType(), "cancel keeps the saved button");
    }

    @Test
    void keysEditTheListApplySavesAndEscapeCloses() {
        Profile button = new Profile();
        button.getPrimaryActions().add(new ButtonAction(new OpenAction("a")));
        button.getPrimaryActions().add(new ButtonAction(new OpenAction("b")));
        FxTestSupport.run(() -> pane.getButtonGrid().placeButton(button, new GridPosition(3, 1)));
        TouchObjectFrame frame = openEditor(3, 1);
        FxTestSupport.run(() -> {
            ButtonControl control = (ButtonControl) frame.getCurrentControl();
            // Plain letters go to the action search. Escape first clears a non-empty search and
            // only then closes.
            keys(frame, false, "O", "P");
            assertEquals("op", control.getGridPane().getSearchField().getText());
            keys(frame, false, "ESCAPE");
            assertEquals("", control.getGridPane().getSearchField().getText(), "Escape clears the search first");
            assertTrue(frame.isShowing());
            keys(frame, true, "A", "C", "V");
            // Ctrl+A selects both actions, Ctrl+C copies them and Ctrl+V pastes them, so the list
            // holds 2 + 2 = 4.
            assertEquals(4, control.getPrimaryList().getActions().size(), "Ctrl+A, Ctrl+C, Ctrl+V");
            keys(frame, true, "A");
            keys(frame, false, "DELETE");
            assertEquals(0, control.getPrimaryList().getActions().size(), "Delete");
            // Typing "open" then Enter adds the first match to the emptied list.
            keys(frame, false, "O", "P", "E", "N", "ENTER");
            assertInstanceOf(OpenAction.class, control.getPrimaryList().getActions().get(0), "Enter adds the match");

            // Apply saves but leaves the window open, so the later Escape finds nothing unsaved.
            press(frame, Messages.get("General.apply"));
            assertTrue(frame.isShowing());
            keys(frame, false, "ESCAPE");
            assertFalse(frame.isShowing(), "Escape with nothing unsaved closes");
        });
        assertEquals(1, saved(3, 1).getPrimaryActions().size());
    }

    @Test
    void labelFieldTakesEditingKeysAndEscapeAfterALabelChangeAsksToSave() throws Exception {
        // Runs once answering No and once answering Yes.
        for (boolean yes : new boolean[]{false, true}) {
            Profile button = new Profile();
            button.setText("Lights");
            FxTestSupport.run(() -> pane.getButtonGrid().placeButton(button, new GridPosition(0, 1)));
            TouchObjectFrame frame = openEditor(0, 1);
            TextField label = FxTestSupport.call(() -> (TextField) frame.getControlNode().lookup(".text-field"));
            FxTestSupport.run(() -> {
                label.end();
                // Starting from "Lights" with the caret at the end, Backspace gives "Light", Home
                // moves to the start and Delete gives "ight". A key press alone types no "x".
                keys(label, false, "BACK_SPACE", "HOME", "DELETE", "X");
                keys(label, true, "A");
                assertEquals("ight", label.getSelectedText());
                // Editing keys stay in the label field and do not reach the search.
                assertEquals("", frame.getCurrentControl().getGridPane().getSearchField().getText(), "not the search");
            });
            // Posted without waiting, because the code that asks to save may not return until the
            // confirm window is answered.
            Platform.runLater(() -> keys(label, false, "ESCAPE"));
            // Polls for the confirm window for up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && FxTestSupport.call(() -> Window.getWindows().stream()
                    .noneMatch(w -> w instanceof ConfirmWindow)); i++) {
                Thread.sleep(50);
            }
            FxTestSupport.run(() -> press((Stage) Window.getWindows().stream().filter(w -> w instanceof ConfirmWindow)
                    .findFirst().orElseThrow(), Messages.get(yes ? "Global.yes" : "Global.no")));
            FxTestSupport.flush();
            assertFalse(frame.isShowing());
            // Yes stores the edited label. No keeps the saved "Lights".
            assertEquals(yes ? "ight" : "Lights", saved(0, 1).getText());
        }
    }

    @Test
    void imageTitleBarSelectorsAndMousePosition() throws Exception {
        File img = File.createTempFile("big", ".png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", img);
        List<Object> posted = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(ThemeChangedEvent e) {
                posted.add(e);
            }

            @Subscribe
            public void on(ProfileChangedEvent e) {
                posted.add(e);
            }
        };
        EventBus.getInstance().register(listener);
        TouchObjectFrame frame = openEditor(2, 0);
        try {
            // An empty file is not a readable image, so the image name stays empty.
            File bad = File.createTempFile("bad", ".png");
            FxTestSupport.run(() -> {
                frame.loadImage(bad);
                assertEquals("", frame.getSettings().getImageName(), "an unreadable image is not taken");
                frame.loadImage(img);
                // The pointer position is read back later from the title bar.
                new Robot().mouseMove(321, 234);
            });
            String name = FxTestSupport.call(() -> frame.getSettings().getImageName());
            BufferedImage copy = ImageIO.read(new File(AppDirectories.getIconsDirectory(), name));
            // The stored copy's longer side is 128, here from a 300 × 200 source.
            assertEquals(128, Math.max(copy.getWidth(), copy.getHeight()), "a 128 x 128 copy");

            // Gives RefreshTask time to update the title bar.
            Thread.sleep(500);
            FxTestSupport.run(() -> {
                assertTrue(frame.titleBar.lookupAll(".label").stream()
                        .anyMatch(n -> ((Label) n).getText().contains("321, 234")), "RefreshTask shows the mouse position");
                List<Node> combos = new ArrayList<>(frame.titleBar.lookupAll(".combo-box"));
                ((ComboBox<?>) combos.get(0)).getSelectionModel().select(2);
                ((ComboBox<?>) combos.get(1)).getSelectionModel().select(1);
            });
            assertEquals(2, Pref.getInstance().getProfileId());
            assertEquals(1, Pref.getInstance().getThemeId());
            assertInstanceOf(ProfileChangedEvent.class, posted.get(0));
            assertInstanceOf(ThemeChangedEvent.class, posted.get(1));
        } finally {
            EventBus.getInstance().unregister(listener);
            // Resets the preferences and reloads the theme so later tests start from id 0.
            Pref.getInstance().setProfileId(0);
            Pref.getInstance().setThemeId(0);
            OptionsCodec.reloadTheme();
            FxTestSupport.run(frame::closeLater);
            FxTestSupport.flush();
        }
    }
}
