package app.frames;

import app.FxTestSupport;
import app.core.MainJavaFXApp;
import app.core.common.AppDirectories;
import app.core.messages.BackupDoneMsg;
import app.core.messages.RestoreStageMsg;
import app.core.utilities.Pref;
import app.diag.CreateBackupHandler;
import app.diag.ImportIconPackHandler;
import app.diag.MainStage;
import app.http.EventBus;
import app.integrations.twitch.TwitchStateKey;
import app.integrations.twitch.TwitchTestEvents;
import app.integrations.twitch.events.RaidEvent;
import app.logs.LogsView;
import app.plugins.event.AppShutdown;
import app.plugins.triggers.PluginTrigger;
import app.screens.assets.AssetGalleryScreen;
import app.screens.events.GlobalEventsScreen;
import app.screens.flows.FlowTemplatesScreen;
import app.screens.guides.GuidesScreen;
import app.screens.pages.MainStageButtonsPane;
import app.screens.settings.SettingsScreen;
import app.screens.states.GlobalStatesScreen;
import app.tutorial.guide.TutorialManager;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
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

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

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

    private static final List<MainStage> windows = new ArrayList<>();
    private static MainStage window;

    @BeforeAll
    static void buildThroughStartPath() throws Exception {
        FxTestSupport.start();
        Pref.get().putString("port", String.valueOf(freePort()));
        Pref.get().putString("udpPort", String.valueOf(freePort()));
        Pref.get().putString(TutorialManager.PREF_DONE, "");
        Pref.get().putString("devTools", "true");
        MainJavaFXApp app = new MainJavaFXApp();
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
        AppShutdown.get().stop();
        Pref.get().putString("port", null);
        Pref.get().putString("udpPort", null);
        Pref.get().putString("main", null);
        for (MainStage w : windows) {
            EventBus.get().unregister(w);
            FxTestSupport.run(w::close);
        }
    }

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
            return tab.getContent() == null ? null : ((BorderPane) tab.getContent()).getCenter();
        });
    }

    @Test
    @Order(1)
    void firstStartShowsTutorialOnOverlayUntilFinished() {
        assertInstanceOf(MainWindow.class, window);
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
        selectTab(0);
    }

    @Test
    @Order(3)
    void openSettingsForSelectsObsAndTwitchSubTabs() {
        for (String[] c : new String[][]{{"obs", "7"}, {"twitch", "8"}}) {
            window.openSettingsFor(c[0]);
            FxTestSupport.flush();
            SettingsScreen screen = assertInstanceOf(SettingsScreen.class, activeCentre());
            assertEquals(Integer.parseInt(c[1]), (int) FxTestSupport.call(screen::getSelectedTab));
        }
    }

    @Test
    @Order(4)
    void createBackupZipsDataFolderThenPostsBackupDone() throws Exception {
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
            zip = list.max(Comparator.comparing(p -> p.toFile().lastModified())).orElseThrow().toFile();
        }
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("backup-probe.txt") != null);
            assertFalse(z.stream().anyMatch(e -> e.getName().startsWith("backups/")));
        }
        Files.delete(probe);
    }

    @Test
    @Order(5)
    void iconPackImagesLandInIconsFolderAndGallery() throws Exception {
        Path zip = Files.createTempFile("pack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            for (String name : new String[]{"pack-a.png", "inner/pack-b.png", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[]{1, 2, 3});
                out.closeEntry();
            }
        }
        selectTab(4);
        assertEquals(2, new ImportIconPackHandler(window).importPack(zip.toFile()));
        FxTestSupport.flush();
        assertTrue(Files.exists(Path.of(AppDirectories.getIconsFolder(), "pack-b.png")));
        assertFalse(Files.exists(Path.of(AppDirectories.getIconsFolder(), "readme.txt")));
        AssetGalleryScreen gallery = assertInstanceOf(AssetGalleryScreen.class, activeCentre());
        assertTrue(gallery.getImageNames().containsAll(List.of("pack-a.png", "pack-b.png")));
        selectTab(0);
    }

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
        assertEquals(3, posted.size());
        assertEquals(TwitchTestEvents.SUBSCRIBER_EVENT_1.eventId, posted.get(0).getEventId());
        RaidEvent toMe = (RaidEvent) posted.get(1);
        RaidEvent fromMe = (RaidEvent) posted.get(2);
        assertEquals("ON_TWITCH_NEW_RAID_EVENT", toMe.getEventId());
        // The raid's name is the raiding channel's.
        assertEquals("TestLogin", toMe.getName());
        assertEquals(toMe.getName(), toMe.getStates().get(TwitchStateKey.RAID_FROM_NAME.key));
        assertEquals("SampleDevUser", fromMe.getName());
        assertEquals(fromMe.getName(), fromMe.getStates().get(TwitchStateKey.RAID_FROM_NAME.key));
    }

    @Test
    @Order(7)
    void laterStartKeepsPlaceShowsNoTutorialAndMinimizedStartIconifies() throws Exception {
        FxTestSupport.run(() -> {
            window.setX(123);
            window.setY(77);
        });
        AppShutdown.get().stop();
        FxTestSupport.run(AppShutdown.get()::shutdown);
        Pref.get().putString("port", String.valueOf(freePort()));
        Pref.get().putString("udpPort", String.valueOf(freePort()));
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
}
