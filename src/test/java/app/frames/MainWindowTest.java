package app.frames;

import app.FxTestSupport;
import app.core.MainJavaFXApp;
import app.core.base.grid.ViewAction;
import app.core.common.AppDirectories;
import app.core.connection.events.ConnectionTargetEvent;
import app.core.connection.multi.popup.ConnectionsPopup;
import app.core.dialogs.PopupUtils;
import app.core.editor.actions.ActionCatalog;
import app.core.messages.BackupDoneMsg;
import app.core.messages.HideBusyScreenMsg;
import app.core.messages.RestoreFailedMsg;
import app.core.messages.RestoreStageMsg;
import app.core.messages.ShowBusyScreenMsg;
import app.core.model.DeepLink;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.WindowState;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.diag.CreateBackupHandler;
import app.diag.ImportIconPackHandler;
import app.diag.MainStage;
import app.diag.ScreenTab;
import app.http.AppSettings;
import app.http.EventBus;
import app.integrations.twitch.TwitchStateKey;
import app.integrations.twitch.TwitchTestEvents;
import app.integrations.twitch.events.RaidEvent;
import app.logs.LogsView;
import app.model.events.EventRun;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;
import app.plugins.event.AppShutdown;
import app.plugins.triggers.PluginTrigger;
import app.plugins.ui.PluginImportStage;
import app.screens.assets.AssetGalleryScreen;
import app.screens.events.GlobalEvents;
import app.screens.events.GlobalEventsScreen;
import app.screens.flows.FlowTemplatesScreen;
import app.screens.guides.GuidesScreen;
import app.screens.pages.MainStageButtonsPane;
import app.screens.settings.SettingsScreen;
import app.screens.settings.SettingsStage;
import app.screens.states.GlobalStatesScreen;
import app.tutorial.guide.TutorialManager;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window built as MainJavaFXApp builds it, and the jobs of its tabs and quick actions.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class MainWindowTest {

    /**
     * Every main window built here, so closeWindows can unregister and close them all, including
     * the second one from test 20.
     */
    private static final List<MainStage> windows = new ArrayList<>();
    private static MainStage window;

    @BeforeAll
    static void buildThroughStartPath() throws Exception {
        FxTestSupport.start();
        // Fresh free ports so the window's servers can bind. Test 16 connects to "port".
        Pref.get().putString("port", String.valueOf(freePort()));
        Pref.get().putString("udpPort", String.valueOf(freePort()));
        // Test 1 expects the tutorial, so its done flag is reset before the window is built.
        Pref.get().putString(TutorialManager.PREF_DONE, "");
        // On only while the window is built. Tests 6 and 14 use the dev-tools button.
        Pref.get().putString("devTools", "true");
        MainJavaFXApp app = new MainJavaFXApp();
        // showMainWindow is private. It runs on the FX thread and leaves the window in
        // MainStage.instance.
        Method show = MainJavaFXApp.class.getDeclaredMethod("showMainWindow");
        show.setAccessible(true);
        FxTestSupport.run(() -> {
            try {
                show.invoke(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        window = MainStage.instance;
        windows.add(window);
        Pref.get().putString("devTools", "false");
    }

    @AfterAll
    static void closeWindows() {
        // Stops what the window started before the preferences it used are cleared.
        AppShutdown.get().stop();
        Pref.get().putString("port", null);
        Pref.get().putString("udpPort", null);
        Pref.get().putString("main", null);
        for (MainStage w : windows) {
            // Unregistered first, so no later event reaches a closed window.
            EventBus.get().unregister(w);
            FxTestSupport.run(w::close);
        }
    }

    /**
     * Port 0 lets the system pick a port. The socket is closed on return so the window can bind
     * that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static TabPane tabs(MainStage w) {
        return (TabPane) w.getScene().getRoot().lookup(".MainMenuTabPane");
    }

    private static Node selectTab(int index) {
        FxTestSupport.run(() -> tabs(window).getSelectionModel().select(index));
        return activeCentre();
    }

    private static Node activeCentre() {
        return FxTestSupport.call(() -> {
            Tab tab = tabs(window).getSelectionModel().getSelectedItem();
            // Null while a tab's content is not built.
            return tab.getContent() == null ? null : ((BorderPane) tab.getContent()).getCenter();
        });
    }

    @Test
    @Order(1)
    void firstStartShowsTutorialOnOverlayUntilFinished() {
        assertInstanceOf(MainWindow.class, window);
        // There are six steps, so six next() calls run through all of them and end the tutorial.
        assertEquals(6, TutorialManager.get().getSteps().size());
        assertEquals(0, TutorialManager.get().getCurrentIndex());
        Pane root = (Pane) window.getScene().getRoot();
        assertEquals(2, root.getChildren().size(), "main pane and tutorial overlay");
        FxTestSupport.run(() -> {
            for (int i = 0; i < 6; i++) {
                TutorialManager.get().next();
            }
        });
        assertEquals(1, root.getChildren().size(), "overlay removed after the last step");
        assertTrue(TutorialManager.isCompleted());
    }

    @Test
    @Order(2)
    void hasEightTabsEachWithItsScreen() {
        TabPane tabPane = tabs(window);
        // The titles and screens here must match the tabs index by index.
        String[] keys = {"MainStage.title_pages", "MainStage.title_global_states", "MainStage.title_global_events",
                "MainStage.title_flow_templates", "MainStage.title_asset_gallery", "MainStage.title_guides_and_help",
                "MainStage.title_logs", "SettingsFrame.Screen_Title"};
        Class<?>[] screens = {MainStageButtonsPane.class, GlobalStatesScreen.class, GlobalEventsScreen.class,
                FlowTemplatesScreen.class, AssetGalleryScreen.class, GuidesScreen.class, LogsView.class, SettingsScreen.class};
        assertEquals(8, tabPane.getTabs().size());
        for (int i = 0; i < 8; i++) {
            assertEquals(Messages.get(keys[i]), tabPane.getTabs().get(i).getText());
            assertInstanceOf(screens[i], selectTab(i), "tab " + i);
        }
        // Back to the pages tab, which later tests expect to be selected.
        selectTab(0);
    }

    @Test
    @Order(3)
    void openSettingsForSelectsObsAndTwitchSubTabs() {
        // Pairs of key and expected sub-tab index: obs opens 7 and twitch opens 8.
        for (String[] c : new String[][]{{"obs", "7"}, {"twitch", "8"}}) {
            window.openSettingsFor(c[0]);
            // Lets the queued switch happen before the screen is read.
            FxTestSupport.flush();
            SettingsScreen screen = assertInstanceOf(SettingsScreen.class, activeCentre());
            assertEquals(Integer.parseInt(c[1]), (int) FxTestSupport.call(screen::getSelectedTab));
        }
    }

    @Test
    @Order(4)
    void createBackupZipsDataFolderThenPostsBackupDone() throws Exception {
        // A file in the data folder that the zip must contain.
        Path probe = Path.of(AppDirectories.getDataFolder(), "backup-probe.txt");
        Files.writeString(probe, "probe");
        CountDownLatch done = new CountDownLatch(1);
        Object listener = new Object() {
            @Subscribe
            public void on(BackupDoneMsg msg) {
                done.countDown();
            }
        };
        EventBus.get().register(listener);
        try {
            FxTestSupport.run(() -> new CreateBackupHandler(window).handle(null));
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } finally {
            EventBus.get().unregister(listener);
        }
        File zip;
        try (var list = Files.list(Path.of(AppDirectories.getBackupsFolder()))) {
            // The newest zip in the backups folder is the one just written.
            zip = list.max(Comparator.comparing(p -> p.toFile().lastModified())).orElseThrow().toFile();
        }
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("backup-probe.txt") != null);
            // The backups folder itself is never packed into a backup.
            assertFalse(z.stream().anyMatch(e -> e.getName().startsWith("backups/")));
        }
        Files.delete(probe);
    }

    @Test
    @Order(5)
    void iconPackImagesLandInIconsFolderAndGallery() throws Exception {
        Path zip = Files.createTempFile("pack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            // Two images, one in a sub-folder, and a text file that must be skipped.
            for (String name : new String[]{"pack-a.png", "inner/pack-b.png", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[]{1, 2, 3});
                out.closeEntry();
            }
        }
        // The gallery tab is open, so its list can show the new images.
        selectTab(4);
        // The 2 counts the two .png files. inner/pack-b.png lands flat in the icons folder.
        assertEquals(2, new ImportIconPackHandler(window).importPack(zip.toFile()));
        FxTestSupport.flush();
        assertTrue(Files.exists(Path.of(AppDirectories.getIconsFolder(), "pack-b.png")));
        assertFalse(Files.exists(Path.of(AppDirectories.getIconsFolder(), "readme.txt")));
        AssetGalleryScreen gallery = assertInstanceOf(AssetGalleryScreen.class, activeCentre());
        assertTrue(gallery.getImageNames().containsAll(List.of("pack-a.png", "pack-b.png")));
        selectTab(0);
    }

    /**
     * Follows the menu texts level by level. Every step but the last must be a Menu, and a missing
     * text fails the test.
     */
    private static MenuItem findItem(List<MenuItem> items, String... path) {
        for (MenuItem item : items) {
            if (path[0].equals(item.getText())) {
                return path.length == 1 ? item : findItem(((Menu) item).getItems(), Arrays.copyOfRange(path, 1, path.length));
            }
        }
        throw new AssertionError("no menu item " + path[0]);
    }

    @Test
    @Order(6)
    void devMenuPostsTwitchTestEventsAndBothRaids() {
        List<PluginTrigger> posted = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(PluginTrigger trigger) {
                posted.add(trigger);
            }
        };
        EventBus.get().register(listener);
        try {
            FxTestSupport.run(() -> {
                ((Button) window.getScene().getRoot().lookup(".devToolsButton")).fire();
                ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                        .filter(Window::isShowing).findFirst().orElseThrow();
                for (String name : new String[]{"Twitch Subriber event 1", "Twitch Raid to me", "Twitch Raid from me"}) {
                    findItem(menu.getItems(), "Trigger", "Events", name).fire();
                }
                menu.hide();
            });
        } finally {
            EventBus.get().unregister(listener);
        }
        // One trigger per item, in the order the items were fired.
        assertEquals(3, posted.size());
        assertEquals(TwitchTestEvents.SUBSCRIBER_EVENT_1.eventId, posted.get(0).getEventId());
        RaidEvent toMe = (RaidEvent) posted.get(1);
        RaidEvent fromMe = (RaidEvent) posted.get(2);
        assertEquals("ON_TWITCH_NEW_RAID_EVENT", toMe.getEventId());
        // The raid's name is the raiding channel's.
        assertEquals("TestLogin", toMe.getName());
        // For both directions, the raid's name is also stored under the RAID_FROM_NAME state.
        assertEquals(toMe.getName(), toMe.getStates().get(TwitchStateKey.RAID_FROM_NAME.key));
        assertEquals("SampleDevUser", fromMe.getName());
        assertEquals(fromMe.getName(), fromMe.getStates().get(TwitchStateKey.RAID_FROM_NAME.key));
    }

    @Test
    @Order(16)
    void pairedDeviceTurnsTheIndicatorGreenAndHoverListsIt() throws Exception {
        Label label = (Label) window.getScene().getRoot().lookup(".ipContainer").lookup(".whiteLabel");
        Node container = label.getParent();
        String expected = Messages.get("MultiConnection.label_amount_connected_devices", "1");
        // Connects to the server on the configured port and sends one JSON line asking to pair.
        try (Socket socket = new Socket("127.0.0.1", Pref.get().getPort())) {
            new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)
                    .println(new JSONObject().put("type", "pair").put("name", "Indicator phone").put("code", "c1").put("version", 404001));
            // Allows up to 200 × 50 ms = 10 s for the label to count the device.
            for (int i = 0; i < 200 && !expected.equals(FxTestSupport.call(label::getText)); i++) {
                Thread.sleep(50);
            }
            assertEquals(expected, FxTestSupport.call(label::getText));
            // The indicator is the container's second child, and pairing colours it green.
            assertTrue(FxTestSupport.call(() -> ((Parent) container).getChildrenUnmodifiable().get(1).getStyle()).contains("green"));
            // Hovering shows the popup that lists the device. Leaving hides it.
            FxTestSupport.run(() -> Event.fireEvent(container, mouse(MouseEvent.MOUSE_ENTERED, 0, 0, 0)));
            Window popup = awaitWindowWith("Indicator phone");
            assertInstanceOf(ConnectionsPopup.class, popup);
            FxTestSupport.run(() -> Event.fireEvent(container, mouse(MouseEvent.MOUSE_EXITED, 0, 0, 0)));
            assertFalse(FxTestSupport.call(popup::isShowing));
        }
    }

    @Test
    @Order(19)
    void titleBarDragsMaximizesMinimizesAndSavesWindowState() {
        Node bar = window.getScene().getRoot().lookup(".generalTitleBar");
        FxTestSupport.run(() -> {
            // mouse() puts every event at scene point (100, 10). Pressing at screen (300, 200) and
            // dragging to (500, 300) moves the window to 500 − 100 = 400 and 300 − 10 = 290.
            Event.fireEvent(bar, mouse(MouseEvent.MOUSE_PRESSED, 300, 200, 1));
            Event.fireEvent(bar, mouse(MouseEvent.MOUSE_DRAGGED, 500, 300, 1));
        });
        // the grabbed point (100, 10) of the bar stays under the cursor
        assertEquals(400, window.getX());
        assertEquals(290, window.getY());

        FxTestSupport.run(((Button) window.getScene().getRoot().lookup(".minButton"))::fire);
        // Gives the window system time to answer before isIconified is read.
        settle();
        assertTrue(window.isIconified());
        FxTestSupport.run(() -> window.setIconified(false));
        settle();
        FxTestSupport.run(() -> {
            window.setX(40);
            window.setY(50);
            window.saveWindowState();
        });
        // The saved state is read back from the "main" preference.
        WindowState saved = new WindowState(Pref.get().getString("main"), 1, 1);
        assertEquals(40, saved.getX());
        assertEquals(50, saved.getY());
        assertEquals(window.getWidth(), saved.getWidth());

        // Last: without a window manager (test display) the window stays flagged maximized after.
        FxTestSupport.run(() -> Event.fireEvent(bar, mouse(MouseEvent.MOUSE_CLICKED, 500, 300, 2)));
        assertTrue(window.isMaximized());
        FxTestSupport.run(() -> Event.fireEvent(bar, mouse(MouseEvent.MOUSE_CLICKED, 500, 300, 2)));
    }

    @Test
    @Order(20)
    void laterStartKeepsPlaceShowsNoTutorialAndMinimizedStartIconifies() throws Exception {
        // Any state change still pending from test 19 lands first.
        settle();
        FxTestSupport.run(() -> {
            window.setX(123);
            window.setY(77);
        });
        // The first window's servers stop and shut down before new ports are taken, so the second
        // window can start its own.
        AppShutdown.get().stop();
        FxTestSupport.run(AppShutdown.get()::shutdown);
        Pref.get().putString("port", String.valueOf(freePort()));
        Pref.get().putString("udpPort", String.valueOf(freePort()));
        // Built with true, the window is expected iconified at the first window's position. A
        // single root child means no tutorial overlay, since test 1 finished it.
        MainStage second = FxTestSupport.call(() -> new MainWindow(new MainJavaFXApp(), true));
        windows.add(second);
        assertEquals(1, ((Pane) second.getScene().getRoot()).getChildren().size());
        assertTrue(second.isIconified());
        assertEquals(123, second.getX());
        assertEquals(77, second.getY());

        // A second program start asks the running one to come back (RestoreStageMsg).
        EventBus.get().post(new RestoreStageMsg());
        FxTestSupport.flush();
        assertTrue(second.isShowing());
        assertFalse(second.isIconified());
    }

    private static ContextMenu openMenu(String buttonClass) {
        return FxTestSupport.call(() -> {
            ((Button) window.getScene().getRoot().lookup(buttonClass)).fire();
            // The menu is found as the shown ContextMenu window, so only one may be open at a
            // time.
            return (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                    .filter(Window::isShowing).findFirst().orElseThrow();
        });
    }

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

    /** Waits for a shown window holding a text that starts so (a modal dialog, opened by a call handed to Platform.runLater). */
    private static Window awaitWindowWith(String text) throws InterruptedException {
        // Allows up to 200 × 50 ms = 10 s. Texts are matched by prefix across every shown window.
        for (int i = 0; i < 200; i++) {
            Window found = FxTestSupport.call(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null
                            && texts(w.getScene().getRoot()).stream().anyMatch(t -> t != null && t.startsWith(text)))
                    .findFirst().orElse(null));
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window shows: " + text);
    }

    private static void closeDialog(Window w) {
        // Presses OK, then flushes so the dialog has closed before the next step.
        FxTestSupport.run(() -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire());
        FxTestSupport.flush();
    }

    /** Lets the window system's answer to a state change arrive. */
    private static void settle() {
        try {
            // 300 ms is a wait, not a guarantee. The flush afterwards runs whatever the answer
            // queued.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        FxTestSupport.flush();
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double screenX, double screenY, int clicks) {
        // The scene point is fixed at (100, 10) with the primary button down. Only the type,
        // screen point and click count vary.
        return new MouseEvent(type, 100, 10, screenX, screenY, MouseButton.PRIMARY, clicks,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    @Test
    @Order(9)
    void quickActionsOfferLegacySettingsOnlyWhenEnabledAndGatePluginImport() throws Exception {
        String settings = Messages.get("SettingsFrame.Screen_Title") + "...";
        ContextMenu menu = openMenu(".settingsButton");
        // Without the legacy flag, the first quick action is the icon-pack import.
        assertEquals(Messages.get("MainFrame.MenuItem_import_icon_pack"), menu.getItems().get(0).getText());
        FxTestSupport.run(menu::hide);
        AppSettings.get().setString("enabledLegacySettings", "true");
        try {
            ContextMenu legacy = openMenu(".settingsButton");
            FxTestSupport.run(() -> {
                findItem(legacy.getItems(), settings).fire();
                legacy.hide();
            });
            Window stage = FxTestSupport.call(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof SettingsStage && w.isShowing()).findFirst().orElseThrow());
            FxTestSupport.run(stage::hide);
        } finally {
            // Reset in finally, so later tests see the menu without the legacy item.
            AppSettings.get().setString("enabledLegacySettings", null);
        }

        // Unpaid: the upgrade message shows and the import stage does not open.
        ContextMenu gated = openMenu(".settingsButton");
        MenuItem plugin = findItem(gated.getItems(), Messages.get("MainFrame.MenuItem_import_plugin"));
        // Fired through runLater because the upgrade dialog blocks the FX thread, so a waiting
        // run() would never return.
        Platform.runLater(plugin::fire);
        closeDialog(awaitWindowWith(Messages.get("ProUpgrade.msg_use_plugin_needs_pro")));
        // The gate must keep the import stage from opening.
        assertFalse(FxTestSupport.call(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PluginImportStage)));
        FxTestSupport.run(gated::hide);
    }

    @Test
    @Order(10)
    void addressChoiceIsStoredAndPostedAndQrButtonChecksPortsFirst() throws Exception {
        HBox bar = (HBox) window.getScene().getRoot().lookup(".ipContainer");
        @SuppressWarnings("unchecked")
        ComboBox<String> combo = (ComboBox<String>) bar.getChildren().get(0);
        List<String> targets = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(ConnectionTargetEvent event) {
                targets.add(event.getTarget());
            }
        };
        // The selected entry ends with the listening port in brackets.
        assertTrue(combo.getValue().endsWith(" (" + Pref.get().getPort() + ")"));   // the port that listens
        String entry = "lo - 127.0.0.1 (" + Pref.get().getOscPort() + ")";
        EventBus.get().register(listener);
        try {
            FxTestSupport.run(() -> {
                combo.getItems().add(entry);
                combo.getSelectionModel().select(entry);
            });
        } finally {
            EventBus.get().unregister(listener);
        }
        // Only the part before " (port)" is stored. The event carries the whole entry.
        assertEquals("lo - 127.0.0.1", AppSettings.get().getString("usedNetworkInterface", null));
        assertEquals(List.of(entry), targets);
        AppSettings.get().setString("usedNetworkInterface", null);
        Pref.get().putString("connectionType", null);

        Button qr = (Button) bar.getChildren().get(1);
        // its icon can be seen
        assertEquals(1.0, ((javafx.scene.image.ImageView) qr.getGraphic()).getImage().getPixelReader().getColor(0, 0).getOpacity());
        // A Wi-Fi port equal to the OSC port must raise the same-port warning instead of the QR
        // popup.
        Pref.get().putString("wifiPort", String.valueOf(Pref.get().getOscPort()));
        try {
            Platform.runLater(qr::fire);
            closeDialog(awaitWindowWith(Messages.get("QrPopup.SanityChecks.msg_usb_and_wifi_same_port")));
        } finally {
            Pref.get().putString("wifiPort", null);
        }
        // With the ports apart again, the QR popup opens.
        FxTestSupport.run(qr::fire);
        Window popup = FxTestSupport.call(() -> Window.getWindows().stream()
                .filter(w -> w instanceof PopupUtils && w.isShowing()).findFirst().orElseThrow());
        FxTestSupport.run(popup::hide);
    }

    @Test
    @Order(11)
    void shortcutsReachTheActiveTabAndCtrlBCentresTheWindow() {
        List<String> calls = new ArrayList<>();
        selectTab(1);
        // Replaces the centre of tab 1 with a screen that records which editing call each key
        // reaches.
        FxTestSupport.run(() -> {
            ((BorderPane) tabs(window).getSelectionModel().getSelectedItem().getContent()).setCenter(new ScreenTab() {
                public void selectAll() { calls.add("selectAll"); }
                public void copy() { calls.add("copy"); }
                public void paste() { calls.add("paste"); }
                public void cancelSelection() { calls.add("cancel"); }
                public void delete() { calls.add("delete"); }
            });
            for (KeyCode code : new KeyCode[]{KeyCode.A, KeyCode.C, KeyCode.V, KeyCode.ESCAPE, KeyCode.DELETE}) {
                // Escape and Delete are sent plain, while A, C and V are sent with Ctrl.
                boolean ctrl = code != KeyCode.ESCAPE && code != KeyCode.DELETE;
                Event.fireEvent(window.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
            }
        });
        // Ctrl+B brings the window back to the middle of the screen
        FxTestSupport.run(() -> {
            window.setX(0);
            Event.fireEvent(window.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.B, false, true, false, false));
        });
        assertEquals(List.of("selectAll", "copy", "paste", "cancel", "delete"), calls);
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // Centred horizontally in the primary screen's visual bounds, within 1 pixel.
        assertEquals(screen.getMinX() + (screen.getWidth() - window.getWidth()) / 2, window.getX(), 1);
        selectTab(0);
    }

    @Test
    @Order(12)
    void busyMessagesShowAndRemoveTheSpinnerOverlay() {
        Pane root = (Pane) window.getScene().getRoot();
        int before = FxTestSupport.call(() -> root.getChildren().size());
        EventBus.get().post(new ShowBusyScreenMsg("Working hard"));
        FxTestSupport.flush();
        // The overlay is added after the existing children, at index before.
        Pane overlay = FxTestSupport.call(() -> (Pane) root.getChildren().get(before));
        assertInstanceOf(ProgressIndicator.class, overlay.getChildren().get(0));
        assertEquals("Working hard", ((Label) overlay.getChildren().get(1)).getText());
        EventBus.get().post(new HideBusyScreenMsg());
        FxTestSupport.flush();
        // Hiding removes exactly that overlay.
        assertEquals(before, (int) FxTestSupport.call(() -> root.getChildren().size()));
    }

    @Test
    @Order(15)
    void portHeldByAnotherProgramShowsTheWarning() throws Exception {
        EventBus.get().post(new RestoreFailedMsg());
        closeDialog(awaitWindowWith("The port that has been set for communication is already in use"));
    }

    @Test
    @Order(13)
    void deepLinksOpenThePageWithTheProPromptOrTheButton() throws Exception {
        Page page = PageManager.get().getFirstPage();
        selectTab(3);
        page.setSize(5, 3);   // not the free grid size: the prompt is the grid-size one
        try {
            EventBus.get().post(new DeepLink(1001, page.getId(), null));
            closeDialog(awaitWindowWith(Messages.get("ProUpgrade.msg_change_grid_size_needs_pro")));
        } finally {
            // Restored in finally, so later tests see the page at 4 × 2.
            page.setSize(4, 2);
        }
        // The deep link switches back to the pages tab and records the page as open.
        assertEquals(0, (int) FxTestSupport.call(() -> tabs(window).getSelectionModel().getSelectedIndex()));
        assertInstanceOf(MainStageButtonsPane.class, activeCentre());
        assertEquals(page.getId(), window.openPageId);

        selectTab(3);
        // With a position, that cell of the page's grid is also selected.
        EventBus.get().post(new DeepLink(1002, page.getId(), new GridPosition(2, 1)));
        FxTestSupport.flush();
        MainStageButtonsPane shown = assertInstanceOf(MainStageButtonsPane.class, activeCentre());
        assertEquals(page.getId(), FxTestSupport.call(() -> shown.getButtonGrid().getPage().getId()));
        assertEquals(new GridPosition(2, 1), FxTestSupport.call(() -> shown.getButtonGrid().getSelectedPosition()));
    }

    @Test
    @Order(14)
    void devMenuWritesActionDocsAndOpensObsSettings() throws Exception {
        // Deleted first, so the file read below is the one written now.
        File docs = new File(AppDirectories.getDataFolder(), "action-docs.md");
        docs.delete();
        ContextMenu menu = openMenu(".devToolsButton");
        FxTestSupport.run(() -> {
            findItem(menu.getItems(), "Docs", "Generate Action Docs").fire();
            findItem(menu.getItems(), "Trigger", "Open OBS Settings").fire();
            menu.hide();
        });
        String text = Files.readString(docs.toPath());
        // Every action of category 0 and of the events category must appear as a "## " heading
        // line.
        for (int category : new int[]{0, ActionCatalog.CATEGORY_EVENTS}) {
            for (ViewAction v : ActionCatalog.find(category, "").list()) {
                assertTrue(text.contains("## " + v + "\n"), v.toString());
            }
        }
        docs.delete();
        FxTestSupport.flush();
        SettingsScreen screen = assertInstanceOf(SettingsScreen.class, activeCentre());
        // Opening OBS settings selects sub-tab 7, as openSettingsFor("obs") does in test 3.
        assertEquals(7, (int) FxTestSupport.call(screen::getSelectedTab));
        selectTab(0);
    }

    @Test
    @Order(21)
    void ctrlAAndDeleteRemoveEveryRunAndFlowAfterOneConfirm() throws Exception {
        // Two runs and two flows make sure there is something to select.
        for (int i = 0; i < 2; i++) {
            GlobalEvents.put(new EventRun(GlobalEvents.newId(), "run", "", null, new ArrayList<>(), new ArrayList<>(), 0, 0));
            FlowRegistry.getInstance().put(new FlowNode(FlowRegistry.getInstance().newId(), "flow", new ArrayList<>()));
        }
        // Tab 2 holds the runs and tab 3 the flows.
        for (int tab = 2; tab <= 3; tab++) {
            selectTab(tab);
            for (KeyCode code : new KeyCode[]{KeyCode.A, KeyCode.DELETE}) {
                // Queued through runLater because Delete opens a confirmation that blocks the FX
                // thread.
                Platform.runLater(() -> Event.fireEvent(window.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, code == KeyCode.A, false, false)));
            }
            Window confirm = awaitWindowWith(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"));
            FxTestSupport.run(() -> confirm.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getText().equals(Messages.get("Global.yes"))).findFirst().orElseThrow().fire());
        }
        FxTestSupport.flush();
        // Every run and flow must be gone, including any left by other tests, so this test has the
        // highest order.
        assertTrue(GlobalEvents.getRuns().isEmpty());
        assertTrue(FlowRegistry.getInstance().getFlows().isEmpty());
        selectTab(0);
    }
}
