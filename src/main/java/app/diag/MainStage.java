/*
 * Builds and runs the application's main window. It is an undecorated stage whose title bar, tab
 * pane of screens and bottom connection bar are all created in the constructor, and other code
 * reaches it through the static MainStage.instance. Only the selected tab holds live content:
 * switching tabs disposes the old screen and builds a fresh one through loadTabContent, and most
 * refresh paths find the current screen through getActiveTabContent. Once initStage registers the
 * stage on the event bus, the @Subscribe methods react to connection, settings, deep-link,
 * notification and shutdown messages, and most of them post their UI work with Platform.runLater.
 * Moving, maximizing, minimizing and closing are handled by its own title-bar handlers.
 */
package app.diag;

import app.core.MainJavaFXApp;
import app.core.common.AppDirectories;
import app.core.common.premade.events.PremadeIconReceivedMsg;
import app.core.connection.SecureConnection;
import app.core.connection.events.ConnectionTargetEvent;
import app.core.connection.events.DeviceDataChangedEvent;
import app.core.connection.events.UnsecureCommunicationEvent;
import app.core.connection.events.VersionPopupEvent;
import app.core.connection.multi.ConnectedDevice;
import app.core.connection.multi.ConnectionManager;
import app.core.connection.multi.events.ConnectionStatesChangedMsg;
import app.core.connection.multi.events.HandshakeFinishedMsg;
import app.core.connection.multi.popup.ConnectionsPopup;
import app.core.dialogs.Alerts;
import app.core.dialogs.Dialogs;
import app.core.dialogs.InfoAlert;
import app.core.dialogs.PopupUtils;
import app.core.importer.FileImporter;
import app.core.logging.Logger;
import app.core.messages.BackupDoneMsg;
import app.core.messages.CloseRequestedMsg;
import app.core.messages.HideBusyScreenMsg;
import app.core.messages.NeedMobileUpdateMsg;
import app.core.messages.RequestGracefulExitMsg;
import app.core.messages.RestoreFailedMsg;
import app.core.messages.RestoreStageMsg;
import app.core.messages.ShowBusyScreenMsg;
import app.core.network.ConnectionInfo;
import app.core.model.DeepLink;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.model.PropertyMap;
import app.core.model.WindowState;
import app.core.notifications.Notification;
import app.core.notifications.NotificationCenter;
import app.core.notifications.NotificationOption;
import app.core.pages.PageManager;
import app.core.states.StatesManager;
import app.core.theme.OptionsCodec;
import app.core.theme.ThemeManager;
import app.core.update.UpdateChecker;
import app.core.update.UpdateManager;
import app.core.version.Version;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.http.ActionDocsGenerator;
import app.http.AppSettings;
import app.http.Capabilities;
import app.http.DesktopUtils;
import app.http.EventBus;
import app.http.FontLoader;
import app.http.NodeUtils;
import app.http.PlatformUtils;
import app.http.ResourceLoader;
import app.http.StageLayout;
import app.integrations.twitch.TwitchService;
import app.integrations.twitch.TwitchStateKey;
import app.integrations.twitch.TwitchTestEvents;
import app.integrations.twitch.events.RaidEvent;
import app.firewall.FileInfo;
import app.platform.keys.KeysPopup;
import app.keys.PluginState;
import app.platform.keys.events.ShutdownEvent;
import app.plugins.event.AppShutdown;
import app.plugins.ui.PluginImportStage;
import app.pro.Popups;
import app.pro.license.StreamSettings;
import app.pro.license.items.PremadeIcon;
import app.screens.assets.AssetGalleryPanel;
import app.screens.assets.AssetGalleryScreen;
import app.screens.events.GlobalEvents;
import app.screens.events.GlobalEventsPanel;
import app.screens.events.GlobalEventsScreen;
import app.screens.events.msg.StartupCompletedMsg;
import app.screens.flows.FlowTemplatesPanel;
import app.screens.flows.FlowTemplatesScreen;
import app.screens.guides.GuidesPanel;
import app.screens.guides.GuidesScreen;
import app.screens.logs.LogsPanel;
import app.logs.LogsView;
import app.screens.pages.ButtonTopologyPanel;
import app.screens.pages.MainStageButtonsPane;
import app.screens.pages.PremadeTopologyPanel;
import app.screens.settings.SettingsScreen;
import app.screens.settings.SettingsStage;
import app.screens.settings.events.FullReloadEvent;
import app.screens.settings.events.SettingsItemChangedEvent;
import app.screens.settings.events.SettingsRefreshEvent;
import app.screens.states.GlobalStatesPanel;
import app.screens.states.GlobalStatesScreen;
import app.tests.MouseLocationPopup;
import app.tests.TestRunner;
import app.tutorial.guide.TutorialManager;
import app.tutorial.guide.TutorialStep;

import com.google.common.eventbus.Subscribe;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.MouseInfo;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.openjdk.jmh.Main;

public class MainStage extends Stage {

    // region Class Variables
    public static double defaultWidth = 1143.0;
    /**
     * defaultWidth and defaultHeight are the fallback size handed to WindowState when the window
     * size is restored in the constructor. The same pair is passed to StageLayout.setLimits.
     */
    static double defaultHeight = 670.0;
    /**
     * Set to the stage under construction as the first constructor step. Helpers and inner
     * handlers use it in place of this, so it must be assigned before any of them run.
     */
    public static MainStage instance = null;
    /**
     * Pointer position inside the window captured when a title-bar drag starts. Each drag event
     * places the window at the pointer's screen position minus these offsets, so the grabbed point
     * stays under the cursor.
     */
    double dragOffsetX = 0.0;
    double dragOffsetY = 0.0;
    private ComboBox<String> ipComboBox;
    private BorderPane titleBar;
    /**
     * Round status dot beside the connection label; updateConnectionIndicator rewrites its colour
     * and children. createIpBar replaces this initial instance with the one that is actually put
     * on screen.
     */
    private StackPane notificationDot = new StackPane();
    private Label connectionLabel;
    /**
     * Scene root. The main layout, the macOS menu bar and any busy overlay are stacked here, so an
     * overlay added later covers the whole window.
     */
    private StackPane rootPane = new StackPane();
    private BorderPane mainPane = new BorderPane();
    private StackPane busyOverlay;
    private String lastError = null;
    WindowState windowState;
    /**
     * Both 15 by 15 grids are filled in initStage: every flag becomes false and every point
     * GridPosition(-1, -1).
     */
    private boolean[][] pendingFlags = new boolean[15][15];
    private GridPosition[][] pendingPoints = new GridPosition[15][15];
    public AtomicBoolean isBusy = new AtomicBoolean(false);
    public String openPageId = "";
    private TabPane tabPane;
    /**
     * Index of the tab whose content is currently built. switchTab compares against it and passes
     * it to unloadTabContent, so it must always match the tab that holds live content.
     */
    int currentTab = 0;
    /**
     * Width before the window was maximized. Dragging out of the maximized state uses it to
     * position the window; the initial 100.0 applies until the first maximize.
     */
    double restoreWidth = 100.0;
    /**
     * setPremadeIcons refills this same list object instead of replacing it, so a caller that kept
     * the reference from getPremadeIcons sees the new contents.
     */
    private ArrayList<PremadeIcon> premadeIcons = new ArrayList<>();

    /**
     * Connections popup currently shown over the status label, or null. Entering the label closes
     * any previous one first, so at most one is open.
     */
    private ConnectionsPopup popupWindow = null;
    /**
     * Raw text of the last FileInfo message; it is empty until one arrives and again after
     * clearFileInfo.
     */
    private String fileInfo = "";

    // endregion

    public MainStage(boolean startWithTutorialMod) {

        // Initialize variable
        instance = this;

        // Constructor order matters. instance is set first because helpers receive it, and the
        // states backend is initialised before createTabs loads tab 0, whose load reloads states.
        // Implicit exit is switched off, so closing windows never ends the JavaFX runtime by
        // itself and exitApplication has to do it.
        Logger.get().log("Initializing TP", "Main screen start");

        // Remember start time
        MainJavaFXApp.lastUpdateTime = System.currentTimeMillis();

        // Prepare platform
        Platform.setImplicitExit(false);

        // Init Stage basics
        initBackend();

        // Undecorated window
        initStyle(StageStyle.UNDECORATED);

        // Initialize Stage
        Logger.get().log("Initializing TP", "Initializing general app settings...");
        initStage();

        // Root pane
        Logger.get().log("Initializing TP", "Creating main window...");
        // rootPane is replaced with a fresh StackPane before anything is added to it, so the
        // instance from the field initializer is never shown.
        rootPane = new StackPane();
        NodeUtils.prepareRoot(rootPane, instance);

        // Fonts
        Logger.get().log("Initializing TP", "Initializing fonts...");
        FontLoader.load(instance);

        // Controls
        Logger.get().log("Initializing TP", "Initializing controls...");
        // With StageStyle.UNDECORATED there is no system frame, so the title bar is the drag area.
        // attachDragHandlers gives it the move behaviour.
        titleBar = createTitleBar();
        attachDragHandlers(titleBar);

        // Main layout
        mainPane.setTop(titleBar);
        // createTabs also builds the content of tab 0, so the pages screen exists before the scene
        // is created. createIpBar runs afterwards and assigns connectionLabel, which
        // updateConnectionIndicator depends on.
        mainPane.setCenter(createTabs());
        mainPane.setBottom(createIpBar());
        mainPane.setStyle("-fx-background-color: #1e1e1e;");

        // Menu bar on macOS
        if (PlatformUtils.isMac()) {
            // On macOS a menu with Open and Close is handed to the OS through
            // setUseSystemMenuBar(true). It is a child of rootPane, but it appears in the system
            // menu bar rather than in the window layout.
            MenuBar menuBar = new MenuBar();

            // Touch Portal Menu
            Menu touchPortalMenu = new Menu("Touch Portal");
            MenuItem buttonItem = new MenuItem("Open");
            buttonItem.setOnAction(e -> restoreWindow());
            touchPortalMenu.getItems().add(buttonItem);
            MenuItem closeButton = new MenuItem("Close");
            closeButton.setOnAction(e -> {
                // Close posts a close request and then a graceful-exit request. The second reaches
                // onRequestGracefullyExit in this class, which calls exitApplication.
                EventBus.get().post(new CloseRequestedMsg());
                EventBus.get().post(new RequestGracefulExitMsg());
            });
            touchPortalMenu.getItems().add(closeButton);
            menuBar.getMenus().add(touchPortalMenu);

            menuBar.setUseSystemMenuBar(true);
            rootPane.getChildren().addAll(menuBar, mainPane);
        } else {
            rootPane.getChildren().add(mainPane);
        }

        // Create the scene
        Logger.get().log("Initializing TP", "Initializing main scene...");
        // The window size and position are restored from the string stored under the "main"
        // preference key, which saveWindowState writes. The default size is passed alongside it,
        // and the scene size and stage X and Y are taken from the resulting state.
        windowState = new WindowState(Pref.get().getString("main"), defaultWidth, defaultHeight);
        Scene scene = new Scene(rootPane, windowState.getWidth(), windowState.getHeight());
        scene.setFill(Color.valueOf("#1e1e1e"));
        setX(windowState.getX());
        setY(windowState.getY());

        // Set scene
        this.setScene(scene);

        // Add shortcuts
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            // Shortcuts use Ctrl, or Cmd on macOS, and act on the screen returned by
            // getActiveTabContent. They do nothing when no content is loaded. Escape needs no
            // modifier, and both Delete and Backspace call delete on the screen.
            public void handle(javafx.scene.input.KeyEvent ke) {
                ScreenTab tab = getActiveTabContent();
                boolean fallbackKey = ke.isControlDown();
                if (PlatformUtils.isMac()) {
                    fallbackKey = ke.isMetaDown();
                }
                // Select All
                if (ke.getCode() == KeyCode.A && fallbackKey) {
                    if (tab != null) {
                        tab.selectAll();
                    }
                }

                // B with the modifier is not handed to the active screen. It goes to
                // DesktopUtils.handleShortcut together with the stage.
                if (ke.getCode() == KeyCode.B && fallbackKey) {
                    DesktopUtils.handleShortcut(instance);
                }

                // Copy
                if (ke.getCode() == KeyCode.C && fallbackKey) {
                    if (tab != null) {
                        tab.copy();
                    }
                }

                 // Paste
                if (ke.getCode() == KeyCode.V && fallbackKey) {
                    if (tab != null) {
                        tab.paste();
                    }
                }

                // ESCAPE: Cancel selection
                if (ke.getCode() == KeyCode.ESCAPE) {
                    if (tab != null) {
                        tab.cancelSelection();
                    }
                }

                // DELETE
                if (ke.getCode() == KeyCode.DELETE || ke.getCode() == KeyCode.BACK_SPACE) {
                    // Pass to fragment
                    if (tab != null) {
                        tab.delete();
                    }
                }
                // Every key press that reaches this scene handler is consumed after the checks,
                // whether or not it matched a shortcut.
                ke.consume();
            }
        });

        // Focus handler
        focusedProperty().addListener(new FocusChangeHandler(this));

        // Windows specific code
        if (PlatformUtils.isWindows()) {

            // Refresh the active tab when the width changes
            scene.widthProperty().addListener((observable, oldValue, newValue) -> {
                // The refresh is deferred with runLater so that it runs after the new width has
                // been applied to the layout. On the pages screen it reloads with popups included.
                Platform.runLater(() -> {

                    // Refresh tab after new width has been given
                    refreshActiveTab(true);
                });
            });

            // Exit on close
            setOnCloseRequest(t -> {
                // Closing through the OS calls exitApplication. The same handler is set in the
                // macOS branch, and on other platforms this constructor sets no close handler.
                exitApplication();
            });
        }

        // macOS specific
        if (PlatformUtils.isMac()) {
            // On macOS an application-modal KeysPopup is shown over this stage at (100, 100)
            // once the main window is up (shown before it, the modal main window blocks it).
            KeysPopup popup = new KeysPopup();
            // The keys popup is owned by this stage, is application-modal and is placed at screen
            // position (100, 100).
            popup.initOwner(instance);
            popup.initModality(Modality.APPLICATION_MODAL);
            popup.setX(100.0);
            popup.setY(100.0);
            Platform.runLater(popup::show);

            // Exit on close
            setOnCloseRequest(t -> {
                exitApplication();
            });
        }

        // Setup boundaries
        StageLayout.setLimits(instance, defaultWidth, defaultHeight, Double.MAX_VALUE, Double.MAX_VALUE);

        // Init some variables
        GlobalEvents.init();
        // The update manager is initialised after global events, both before the delayed startup
        // work is scheduled.
        UpdateManager.get().init();

        // Delayed startup work
        DesktopUtils.runDelayed(5000,  () -> {
            // After the delay given to runDelayed, StartupCompletedMsg is posted and files queued
            // in FileImporter are imported. When the queue is empty, importPending is not called.
            EventBus.get().post(new StartupCompletedMsg());
            if (FileImporter.get().getPending().size() > 0) {
                FileImporter.get().importPending();
            }
        });
        Logger.get().log("Initializing TP", "Main Stage Initialized");

        // Tutorial start
        if (startWithTutorialMod) {
            // The overlay must exist before showTutorial runs, because TutorialManager.start
            // receives busyOverlay. Swapping these two calls would pass null.
            showBusyOverlay();
            showTutorial();
        }
    }

    // region Tutorial

    private void showTutorial () {

        // Resetting first clears the steps of any earlier run. The six steps are then added in
        // this order, with text taken from Messages keys. The positions, arrow directions and
        // target areas are plain numbers read by TutorialManager, and the welcome and done steps
        // both use (-1, -1).
        TutorialManager.get().reset();

        // Welcome
        TutorialStep step = new TutorialStep();
        step.setTitle(Messages.get("Tutorial.step_welcome_title"));
        step.setBody(Messages.get("Tutorial.step_welcome_body"));
        step.setPosition(new Point2D(-1, -1));
        TutorialManager.get().addStep(step);

        TutorialStep stepPages = new TutorialStep();
        stepPages.setTitle(Messages.get("MainStage.title_pages"));
        stepPages.setBody(Messages.get("Tutorial.step_pages_control"));
        stepPages.setPosition(new Point2D(100.0, 130.0));
        stepPages.setArrowDirection(1);
        stepPages.setTargetArea(10);
        TutorialManager.get().addStep(stepPages);

        // Pointing to page
        TutorialStep stepPageUI = new TutorialStep();
        stepPageUI.setTitle(Messages.get("MainStage.title_pages"));
        stepPageUI.setBody(Messages.get("Tutorial.step_pages_field"));
        stepPageUI.setPosition(new Point2D(300.0, 300.0));
        stepPageUI.setArrowDirection(3);
        stepPageUI.setTargetArea(11);
        TutorialManager.get().addStep(stepPageUI);

        // Get premade buttons
        TutorialStep stepPremade = new TutorialStep();
        stepPremade.setTitle(Messages.get("Tutorial.title_premade_buttons"));
        stepPremade.setBody(Messages.get("Tutorial.step_premade_buttons_body"));
        stepPremade.setPosition(new Point2D(550.0, 200.0));
        stepPremade.setArrowDirection(4);
        stepPremade.setTargetArea(10);
        TutorialManager.get().addStep(stepPremade);

        // Update
        TutorialStep stepUpdate = new TutorialStep();
        stepUpdate.setTitle(Messages.get("Tutorial.title_update"));
        stepUpdate.setBody(Messages.get("Tutorial.step_update_body"));
        stepUpdate.setPosition(new Point2D(610.0, 38.0));
        stepUpdate.setArrowDirection(1);
        stepUpdate.setTargetArea(12);
        TutorialManager.get().addStep(stepUpdate);

        // Done
        TutorialStep stepDone = new TutorialStep();
        stepDone.setTitle(Messages.get("Tutorial.step_done_title"));
        stepDone.setBody(Messages.get("Tutorial.step_done_body"));
        stepDone.setPosition(new Point2D(-1, -1));
        TutorialManager.get().addStep(stepDone);

        // Start
        TutorialManager.get().start(busyOverlay);
    }

    // endregion

    // region Screen Management

    private void showBusyOverlay() {
        // Semi-transparent layer over the whole window, used by the tutorial. Unlike the overlay
        // from onShowBusyScreenMsg it has no spinner or text. It is stored in busyOverlay, so
        // onHideBusyScreenMsg removes it as well.
        busyOverlay = new StackPane();
        busyOverlay.setStyle("-fx-background-color: #00000088;");
        rootPane.getChildren().add(busyOverlay);
    }

    /**
     * Tabs are added in a fixed order, so each tab's list index equals the number its handler
     * passes to switchTab. loadTabContent, unloadTabContent, refreshTabsForVersion and
     * openSettingsFor all rely on these indices, from 0 for pages to 7 for settings. The settings
     * tab is added only when Capabilities.hasSettingsScreen() is true, so without it index 7 does
     * not exist.
     */
    private Node createTabs() {

        // Tab Pane
        tabPane = new TabPane();

        // Pages
        addTab(tabPane, Messages.get("MainStage.title_pages"), (Event t) -> {
            // Selection-changed handlers fire when a tab becomes selected and also when it is
            // deselected. switchTab ignores a request for the index that is already current, so
            // such a call rebuilds nothing.
            switchTab(0);
        });

        // Global states
        addTab(tabPane, Messages.get("MainStage.title_global_states"), (Event t) -> {
            switchTab(1);
        });

        // Global events
        addTab(tabPane, Messages.get("MainStage.title_global_events"), (Event t) -> {
            switchTab(2);
        });

        // Flow templates
        addTab(tabPane, Messages.get("MainStage.title_flow_templates"), (Event t) -> {
            switchTab(3);
        });

        // Asset Gallery
        addTab(tabPane, Messages.get("MainStage.title_asset_gallery"), (Event t) -> {
            switchTab(4);
        });

        // Guides
        addTab(tabPane, Messages.get("MainStage.title_guides_and_help"), (Event t) -> {
            switchTab(5);
        });

        // Logs
        addTab(tabPane, Messages.get("MainStage.title_logs"), (Event t) -> {
            switchTab(6);
        });

        // Settings
        if (Capabilities.hasSettingsScreen()) {
            addTab(tabPane, Messages.get("SettingsFrame.Screen_Title"), (Event t) -> {
                switchTab(7);
            });
        }

        // Select first tab
        loadTabContent(0);

        // Styling
        tabPane.setPrefHeight(8000);
        tabPane.getStyleClass().add("MainMenuTabPane");
        tabPane.setStyle(ThemeManager.get().getStyle());
        return tabPane;
    }

    /**
     * The old screen is released before the new one is built. The old tab's content is disposed
     * and set to null, then the new tab is built from scratch, so a screen never survives a tab
     * switch. Example: on tab 0, choosing tab 3 disposes the pages screen, sets currentTab to 3
     * and builds a fresh flow templates panel and screen.
     */
    private void switchTab(int newTab) {

        // Check for change
        if (currentTab != newTab) {

            // Release old
            unloadTabContent(currentTab);

            // Switch
            currentTab = newTab;

            // Load content
            loadTabContent(currentTab);
        }
    }

    /**
     * Rebuilds the current tab's content without changing the index. The result is a new screen
     * instance, and whatever the old screen held is gone after dispose.
     */
    public void refreshCurrentTab() {
        unloadTabContent(currentTab);
        loadTabContent(currentTab);
    }

    /**
     * Builds the side panel and centre screen for one tab into its BorderPane. It finishes with
     * refreshActiveTab(false), which refreshes whichever tab is selected, not necessarily this
     * index.
     */
    private void loadTabContent(int index) {

        // Reload states
        try {
            // States are reloaded before every tab build. A failure is only logged, and the tab is
            // built anyway.
            StatesManager.get().reloadStates();
        } catch (Exception e) {
            Logger.get().logImportant("System", "Loading tabs has issues - reloading states partly unsuccesfull", true);
        }

        // Find tab
        Tab oTab = tabPane.getTabs().get(index);
        if (oTab != null) {

            // Get tab content
            BorderPane oTabLayout = (BorderPane) oTab.getContent();
            // After unloadTabContent the content is null, so a new BorderPane is created here. It
            // does not get the style class and theme style that addTab gave the first container.
            if (oTabLayout == null) {
                oTabLayout = new BorderPane();
                oTab.setContent(oTabLayout);
            }

            // Setup tab content
            switch (index) {

                // Pages
                case 0:

                    // Pages screen
                    MainStageButtonsPane buttonsPane = new MainStageButtonsPane(instance);

                    // Which screen to load
                    if (Pref.get().usePremadeControls()) {

                        // Nodes
                        PremadeTopologyPanel buttonTopology = new PremadeTopologyPanel();

                        // Add to container
                        buttonsPane.setSidePanel(buttonTopology);
                        oTabLayout.setRight(buttonTopology);

                    } else {

                        // Nodes
                        ButtonTopologyPanel buttonTopology = new ButtonTopologyPanel();

                        // Add to container
                        buttonsPane.setSidePanel(buttonTopology);
                        oTabLayout.setRight(buttonTopology);
                    }

                    // Apply main content
                    oTabLayout.setCenter(buttonsPane);
                    break;

                // Global states
                case 1:
                    // Each of these tabs gets a new side panel on the right and a new screen in
                    // the centre, while settings gets only a centre. unloadTabContent and
                    // getActiveTabContent cast every centre to ScreenTab, so a screen added here
                    // must implement it.
                    oTabLayout.setRight(new GlobalStatesPanel());
                    oTabLayout.setCenter(new GlobalStatesScreen());
                    break;

                // Global Events
                case 2:
                    oTabLayout.setRight(new GlobalEventsPanel());
                    oTabLayout.setCenter(new GlobalEventsScreen());
                    break;

                // Flow templates
                case 3:
                    oTabLayout.setRight(new FlowTemplatesPanel());
                    oTabLayout.setCenter(new FlowTemplatesScreen());
                    break;

                // Asset Gallery
                case 4:
                    oTabLayout.setRight(new AssetGalleryPanel());
                    oTabLayout.setCenter(new AssetGalleryScreen());
                    break;

                // Guides & Help
                case 5:
                    oTabLayout.setRight(new GuidesPanel());
                    oTabLayout.setCenter(new GuidesScreen());
                    break;

                // Logs
                case 6:
                    oTabLayout.setRight(new LogsPanel());
                    oTabLayout.setCenter(new LogsView());
                    break;

                // Settings
                case 7:
                    oTabLayout.setCenter(new SettingsScreen());
                    break;
            }
        }

        // Refresh
        refreshActiveTab(false);
    }

    /**
     * Reverses loadTabContent. The centre screen is disposed before the content is dropped, and
     * DesktopUtils.stopBackgroundTasks is called even when the tab had no content.
     */
    private void unloadTabContent(int index) {

        // Find tab
        Tab oTab = tabPane.getTabs().get(index);
        if (oTab != null) {

            // Get tab content
            BorderPane oTabLayout = (BorderPane) oTab.getContent();
            if (oTabLayout != null) {

                // Clean child
                ScreenTab oMainContent = (ScreenTab)oTabLayout.getCenter();
                if (oMainContent != null) {
                    oMainContent.dispose();
                }

                // Clear content
                oTab.setContent(null);
            }
        }

        DesktopUtils.stopBackgroundTasks();
    }

    /**
     * Tabs cannot be closed, which keeps the index mapping from createTabs fixed. The returned
     * container is the same BorderPane set as the tab's content.
     */
    private BorderPane addTab(TabPane tabPane, String label, EventHandler<Event> handler) {
        Tab tab = new Tab(label);
        tab.setClosable(false);
        tab.setOnSelectionChanged(handler);
        tabPane.getTabs().add(tab);

        // Container
        BorderPane buttonLayout = new BorderPane();
        buttonLayout.getStyleClass().add("MainMenuTabPaneContent");
        buttonLayout.setStyle(ThemeManager.get().getStyle());
        tab.setContent(buttonLayout);
        return buttonLayout;
    }

    /**
     * Returns false in every case, matching the undecorated stage style set in the constructor.
     */
    public boolean isWindowDecorated() {
        return false;
    }

    /**
     * StatesManager has to be initialised before the first tab load, because loadTabContent calls
     * reloadStates.
     */
    private void initBackend() {

        // Init base settings
        StatesManager oStatesManager = StatesManager.get();
        oStatesManager.init();
    }

    /**
     * On macOS the drag offset is simply the press point in scene coordinates. On other platforms,
     * pressing on a maximized window first restores it and then places it so the pointer sits at
     * half the width it had before maximizing. Example: restoreWidth 1000 and the pointer at
     * screen x 700 give an offset of 500 and a window x of 200, so the pointer lands mid-bar.
     */
    public void attachDragHandlers(BorderPane pane) {
        pane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (PlatformUtils.isMac()) {
                    dragOffsetX = event.getSceneX();
                    dragOffsetY = event.getSceneY();
                } else {
                    if (isMaximized()) {
                        // The pointer's screen x is read through AWT before toggleMaximize changes
                        // the window geometry.
                        double cursorX = MouseInfo.getPointerInfo().getLocation().x;
                        toggleMaximize();
                        dragOffsetX = restoreWidth * 0.5;
                        dragOffsetY = event.getSceneY();
                        instance.setX(cursorX - dragOffsetX);
                    } else {
                        dragOffsetX = event.getSceneX();
                        dragOffsetY = event.getSceneY();
                    }
                }
            }
        });

        pane.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Both axes subtract the offsets stored on press. After restoring from maximized,
                // the vertical offset is still the original press point.
                instance.setX(event.getScreenX() - dragOffsetX);
                instance.setY(event.getScreenY() - dragOffsetY);
            }
        });
    }

    /**
     * The connection type is stored as WIFI before ConnectionTargetEvent is posted with the given
     * target text.
     */
    private void connectWifi(String ip) {

        // Use WiFi connection type
        Pref pref = Pref.get();
        pref.setConnectionType("WIFI");

        // Notify listeners
        EventBus.get().post(new ConnectionTargetEvent(ip));
    }

    // endregion

    // region Ip bar

    private HBox createIpBar() {

        // Bottom bar
        HBox box = new HBox(10);
        // Bottom bar holding the address list, the QR button, and the connection status label with
        // its dot.
        box.getStyleClass().add("ipContainer");
        box.setStyle(ThemeManager.get().getStyle());

        // List of connection info objects
        ArrayList<ConnectionInfo> ipList = new ArrayList<>();

        // Load devices
        Logger.get().log("Initializing TP", "Get local ips...");
        ipList = DesktopUtils.getLocalIps();

        // IP list
        ipComboBox = new ComboBox<>();
        box.getChildren().add(ipComboBox);
        ipComboBox.getStyleClass().add("StandardComboBox");
        NodeUtils.setFixedWidth(ipComboBox, 250);

        // Add all devices
        for (ConnectionInfo ipName : ipList) {
            // Each entry is the ConnectionInfo text, a space and the OSC port in brackets. The
            // initially shown value uses the same format.
            ipComboBox.getItems().add(ipName.toString() + " (" + Pref.get().getOscPort() + ")");
        }

        // Load last connection
        Logger.get().log("Initializing TP", "Loading last connection value...");
        ConnectionInfo settingInfo = DesktopUtils.getLastConnection();
        // When no last connection is stored, the combo shows this placeholder with the port
        // suffix, and the placeholder is not one of the listed entries.
        String selectedInfo = "Something went wrong...";
        if (settingInfo != null) {
            selectedInfo = settingInfo.toString();
        }
        ipComboBox.setValue(selectedInfo + " (" + Pref.get().getOscPort() + ")");

        // Selection model changed
        Logger.get().log("Initializing TP", "Setup selection model...");
        ipComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            // Ignore unchanged value
            if (newValue.equalsIgnoreCase(oldValue)) {
                return;
            }

            // Get info object
            String newTarget = newValue;
            ConnectionInfo selectedEntry = ConnectionInfo.parse(newTarget);
            if (selectedEntry != null) {

                // Store selected network interface
                AppSettings.get().setString("usedNetworkInterface", selectedEntry.toString());

                // Connect
                connectWifi(newTarget);
            }
        });

        // Simple controls
        Logger.get().log("Initializing TP", "Creating simple controls...");
        HBox.setMargin(ipComboBox, new Insets(5, 0, 0, 5));
        Button qrButton = new Button();
        qrButton.setStyle("-fx-background-color: transparent;");
        qrButton.setGraphic(new ImageView(ResourceLoader.get().getImage("icon_qr_code.png")));
        qrButton.setOnAction(event -> {
            // The QR button encodes the JSON from ClientInfo.buildInfoJson. showQrCode can refuse
            // with a message when the port settings fail its checks.
            showQrCode(ClientInfo.buildInfoJson());
        });
        box.getChildren().add(qrButton);
        HBox.setMargin(qrButton, new Insets(3, 0, 0, 0));

        // Center
        HBox connectionBox = new HBox();
        HBox.setHgrow(connectionBox, Priority.ALWAYS);
        connectionBox.setAlignment(Pos.CENTER_RIGHT);

        // Text
        HBox labelContainer = new HBox();
        labelContainer.setAlignment(Pos.CENTER);
        labelContainer.setPadding(new Insets(0, 0, 0, 0));
        HBox.setMargin(labelContainer, new Insets(6, 10, 6, 0));
        connectionLabel = new Label("");
        connectionLabel.getStyleClass().add("whiteLabel");
        labelContainer.getChildren().add(connectionLabel);
        notificationDot = new StackPane();
        NodeUtils.setFixedHeight(notificationDot, 16);
        NodeUtils.setFixedWidth(notificationDot, 16);
        notificationDot.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
        labelContainer.getChildren().add(notificationDot);
        HBox.setMargin(notificationDot, new Insets(0, 0, 0, 10));
        // The popup opens above the label, with its right edge 10 px past the label's right edge:
        // x = labelX − (popupWidth − labelWidth) + 10 and y = labelY − popupHeight − 6. Example: a
        // label at x 900 and width 200 with a popup 300 wide gives x 810, so the right edges are
        // 1110 and 1100.
        labelContainer.setOnMouseEntered(e -> {

            // Close previous popup
            if (popupWindow != null) {
                popupWindow.close();
            }

            // Create
            Point2D screenPos = labelContainer.localToScreen(0, 0);
            popupWindow = new ConnectionsPopup(screenPos);
            popupWindow.setX(screenPos.getX() - (popupWindow.getPopupWidth() - labelContainer.getWidth()) + 10);
            popupWindow.setY(screenPos.getY() - popupWindow.getPopupHeight() - 6);
            popupWindow.show();
        });
        // Leaving the label closes and forgets the popup. Moving the pointer from the label onto
        // the popup therefore also closes it.
        labelContainer.setOnMouseExited(e -> {
            if (popupWindow != null) {
                popupWindow.close();
                popupWindow = null;
            }
        });
        connectionBox.getChildren().add(labelContainer);
        box.getChildren().add(connectionBox);

        // Update connections label
        Logger.get().log("Initializing TP", "Update connection indicator...");
        // Fills the label once here. Later connection messages call it again on the FX thread.
        updateConnectionIndicator();
        Logger.get().log("Initializing TP", "Done loading main screen...");

        // Return
        return box;
    }

    /**
     * Rebuilds the label text and dot colour from ConnectionManager's device list. A paired and
     * connected device counts as full, any other connected device as partial, and disconnected
     * devices are not counted. Example: two paired connected devices and one connected unpaired
     * device give full 2 and partial 1, the combined message and a green dot. A list whose devices
     * are all disconnected gets the same red not-connected text as an empty list.
     */
    public void updateConnectionIndicator() {

        // Remove all from container
        notificationDot.getChildren().clear();

        // Add lock
        if (SecureConnection.isEnabled()) {
            notificationDot.getChildren().add(new ImageView(ResourceLoader.get().getImage("locked10px.png")));
        }

        // Has device
        if (ConnectionManager.get().getDevices().size() > 0) {

            // Count connected devices
            int fullConnected = 0;
            int partialConnected = 0;
            for (ConnectedDevice device : ConnectionManager.get().getDevices()) {
                if (device.getState() == ConnectedDevice.STATE_PAIRED && device.isConnected()) {
                    fullConnected += 1;
                } else {
                    if (device.isConnected()) {
                        partialConnected += 1;
                    }
                }
            }

            // Describe data
            String finalString = "";
            if (fullConnected > 0 && partialConnected > 0) {
                finalString = Messages.get("MultiConnection.label_amount_connected_devices_and_partial", "" + fullConnected, "" + partialConnected);
                notificationDot.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
            } else if (fullConnected > 0) {
                finalString = Messages.get("MultiConnection.label_amount_connected_devices", "" + fullConnected);
                notificationDot.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
            } else if (partialConnected > 0) {
                finalString = Messages.get("MultiConnection.label_amount_partial_connected_devices", "" + partialConnected);
                notificationDot.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
            } else {
                finalString = Messages.get("MainStage.connection_label_device_not_connected");
                notificationDot.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
            }

            // Text
            connectionLabel.setText(finalString);

        } else {

            notificationDot.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
            connectionLabel.setText(Messages.get("MainStage.connection_label_device_not_connected"));
        }
    }

    // endregion

    // region Event handling

    public void refreshActiveTab(boolean includePopUps) {

        // Get active content
        ScreenTab activeTab = getActiveTabContent();

        // Run if not null
        if (activeTab != null) {

            // Pages screen
            if (activeTab instanceof MainStageButtonsPane) {

                ((MainStageButtonsPane) activeTab).reload(includePopUps);
            } else {

                // The pages screen reloads with the popup flag, while every other screen uses
                // refresh, which does not receive includePopUps. When the selected tab has no
                // content, tab 0 is selected instead.
                activeTab.refresh();
            }
        } else {
            tabPane.getSelectionModel().select(0);
        }
    }

    /**
     * The saved button is forwarded only while the pages screen is the active centre. On any other
     * tab it is dropped.
     */
    public void forwardEvent(int x, int y, Profile button) {

        // Get tab content
        Tab oTab = tabPane.getSelectionModel().getSelectedItem();
        // Only the selected tab's centre is checked for the pages screen.
        BorderPane oTabLayout = (BorderPane) oTab.getContent();
        if (oTabLayout != null) {
            Node oMainContent = oTabLayout.getCenter();

            if (oMainContent instanceof MainStageButtonsPane) {
                // Place button
                ((MainStageButtonsPane) oMainContent).placeButton(x, y, button);
            }
        }
    }

    // endregion

    // region Stage handling

    private void initStage() {

        // Set defaults for indexing
        for (int x = 0; x < 15; x++) {
            // Both loops run over indices 0 to 14, matching the 15 by 15 sizes of the field
            // arrays.
            for (int y = 0; y < 15; y++) {
                pendingFlags[x][y] = false;
                pendingPoints[x][y] = new GridPosition(-1, -1);
            }
        }

        // Register self
        EventBus.get().register(instance);

        // Create directories
        new File(AppDirectories.getDataFolder()).mkdirs();
        // Before any folders are created, the stage registers on the event bus, so its @Subscribe
        // methods start receiving posted messages. mkdirs also creates missing parents and leaves
        // an existing folder alone. AppDirectories.initFolders runs after the data, pages, icons
        // and plugins folders exist and before the backups, logs, temp and integration folders are
        // made.
        new File(AppDirectories.getPagesFolder()).mkdirs();
        new File(AppDirectories.getIconsFolder()).mkdirs();
        new File(AppDirectories.getPluginsFolder()).mkdirs();
        AppDirectories.initFolders();
        new File(AppDirectories.getBackupsFolder()).mkdirs();
        new File(AppDirectories.getLogsFolder()).mkdirs();
        new File(AppDirectories.getTempFolder()).mkdirs();
        new File(AppDirectories.getIntegrationFolder("lightroom")).mkdirs();

        // Title
        instance.setTitle("Touch Portal");

        // Icon
        instance.getIcons().add(ResourceLoader.get().getImage("androidicon.png"));

        // Background startup task
        Thread startupThread = new Thread(new StartupTask(MainStage.this));
        // StartupTask gets the stage and runs on its own thread, started while the constructor is
        // still building the UI.
        startupThread.start();

        // Init options
        OptionsCodec.getInstance();

        // Activate plugin state on macOS
        if (PlatformUtils.isMac()) {
            // Only on macOS is the plugin state activated during stage setup.
            PluginState.get().activate();
        }
    }

    /**
     * Reached from the macOS Close menu item and from any other code that posts
     * RequestGracefulExitMsg.
     */
    @Subscribe
    public void onRequestGracefullyExit(RequestGracefulExitMsg msg) {
        instance.exitApplication();
    }

    /**
     * Shows a fixed warning that the communication port is already in use. It calls Alerts
     * directly, without runLater.
     */
    @Subscribe
    public void onRestoreFailed(RestoreFailedMsg msg) {

        // Port already in use
        Alerts.showWarning(
            "The port that has been set for communication is already in use by a different application. Please use a different port for Touch Portal in the settings. Communication is not possible at this moment because the port is already in use."
        );
    }

    @Subscribe
    public void onRestoreStage(RestoreStageMsg msg) {
        instance.restoreWindow();
    }

    @Subscribe
    public void onShowBusyScreenMsg(ShowBusyScreenMsg msg) {

        // Builds a new overlay with a spinner and the message text, with the label pushed 80 px
        // down so it sits below the spinner. The new overlay replaces whatever busyOverlay held.
        // runLater keeps the scene-graph change on the FX thread when the message is posted from
        // elsewhere.
        Platform.runLater(() -> {

            // Add overlay
            busyOverlay = new StackPane();
            busyOverlay.setStyle("-fx-background-color: #00000088;");
            rootPane.getChildren().add(busyOverlay);

            // Add spinner
            ProgressIndicator progressIndicator = new ProgressIndicator();
            busyOverlay.getChildren().add(progressIndicator);

            // Add label
            Label infoLabel = new Label(msg.getText());
            infoLabel.setPadding(new Insets(80, 0, 0, 0));
            infoLabel.setStyle("-fx-text-fill: white;");
            busyOverlay.getChildren().add(infoLabel);
        });
    }

    @Subscribe
    public void onHideBusyScreenMsg(HideBusyScreenMsg msg) {

        Platform.runLater(() -> {
            // Removes whatever overlay busyOverlay currently holds, after clearing and hiding it.
            // The null check covers a hide message arriving before any overlay was shown.
            if (busyOverlay != null) {
                busyOverlay.getChildren().clear();
                busyOverlay.setMouseTransparent(true);
                busyOverlay.setVisible(false);
                busyOverlay.setManaged(true);
                rootPane.getChildren().remove(busyOverlay);
            }
        });
    }

    /**
     * Shuts the application down in one runLater block, and the method returns before any of it
     * runs. On macOS a ShutdownEvent is posted first. Then AppShutdown is stopped and shut down,
     * PlatformUtils cleans up, and Platform.exit is called. System.exit(0) comes last, so nothing
     * placed after it would run.
     */
    public void exitApplication() {

        // Shut down on the FX thread
        Platform.runLater(() -> {
            if (PlatformUtils.isMac()) {
                EventBus.get().post(new ShutdownEvent());
            }

            // Terminate all services
            AppShutdown.get().stop();
            AppShutdown.get().shutdown();

            // Platform cleanup
            PlatformUtils.shutdown();

            // Finally, make sure the javafx platform stops
            Platform.exit();

            // Finally stop app
            System.exit(0);
        });
    }

    @Subscribe
    public void onConnectedDeviceDataHasChangedEvent(DeviceDataChangedEvent msg) {

        // Connection changes update the status label and reload the active screen with popups, on
        // the FX thread. The handshake and connection-state handlers below do the same.
        Platform.runLater(() -> {
            updateConnectionIndicator();
            refreshActiveTab(true);
        });
    }

    @Subscribe
    public void onMultiConnectionDeviceHandschakeFinished(HandshakeFinishedMsg msg) {

        Platform.runLater(() -> {
            updateConnectionIndicator();
            refreshActiveTab(true);
        });
    }

    @Subscribe
    public void onConnectionStatesChangedMsg(ConnectionStatesChangedMsg validMsg) {

        Platform.runLater(() -> {
            updateConnectionIndicator();
            refreshActiveTab(true);
        });
    }

    /**
     * The log entry is written immediately, while the window work is handed to RestoreWindowTask
     * on the FX thread.
     */
    public void restoreWindow() {

        // Log
        Logger.get().logImportant("System", "Restoring Touch Portal window", true);

        Platform.runLater(new RestoreWindowTask(this));
    }

    /**
     * Writes the maximized flag, size and position into windowState and saves its string form
     * under "main", which the constructor reads at the next start.
     */
    public void saveWindowState()
    {
        // Store situation in window state
        windowState.setMaximized(isMaximized());
        windowState.setWidth(getWidth());
        windowState.setHeight(getHeight());
        // Positions are truncated to whole pixels, so x 120.7 is stored as 120.
        windowState.setX( (int)getX());
        windowState.setY((int)getY());

        // Save to preferences
        Pref.get().putString("main", windowState.toString());
    }

    /**
     * Opens the page only when the pages screen is the active screen. On any other tab nothing
     * happens, and no tab switch is made.
     */
    public void refreshActiveTabWith(String pageID) {

        // Get active content
        ScreenTab activeTab = getActiveTabContent();
        if (activeTab != null) {
            if (activeTab instanceof MainStageButtonsPane) {
                ((MainStageButtonsPane) activeTab).openPage(pageID);
            }
        }
    }

    // endregion

    // region Title Bar

    private BorderPane createTitleBar()
    {
        // Panel
        BorderPane titleBar = new BorderPane();
        // A double-click with the primary button toggles maximize. On macOS the close, minimize,
        // spacer and title go on the left. Elsewhere the title is on the left, and minimize,
        // maximize (only when PlatformUtils.hasSystemTray is true) and close go on the right. The
        // right side always starts with the optional dev tools button, then the link button, the
        // notification button and quick actions.
        titleBar.getStyleClass().add("generalTitleBar");
        titleBar.setStyle(ThemeManager.get().getStyle());

        // Double-click toggles maximize
        titleBar.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton().equals(MouseButton.PRIMARY)) {
                    if (event.getClickCount() == 2) {
                        toggleMaximize();
                    }
                }
            }
        });

        // Title
        Version v = Version.parse(MainJavaFXApp.VERSION);
        // Title text uses the display form of MainJavaFXApp.VERSION as parsed by Version.
        Label titleText = new Label("TOUCH PORTAL - v" + v.getDisplayVersion());
        titleText.getStyleClass().add("generalTitleBarText");

        // Container
        HBox rightSplitter = new HBox();
        HBox leftSplitter = new HBox();

        // Close button
        Button closeButton = new Button();
        closeButton.getStyleClass().add("exitButton");
        if (PlatformUtils.isMac()) {
            closeButton.getStyleClass().add("exitButtonMac");
        } else {
            closeButton.getStyleClass().add("exitButtonWin");
        }
        closeButton.setOnAction(event -> {
            exitApplication();
        });

        // Maximize Button
        Button maxButton = new Button();
        maxButton.getStyleClass().add("maxButton");
        if (PlatformUtils.isMac()) {
            maxButton.getStyleClass().add("maxButtonMac");
        } else {
            maxButton.getStyleClass().add("maxButtonWin");
        }
        maxButton.setOnAction(event -> {
            toggleMaximize();
        });

        // Minimize Button
        Button minButton = new Button();
        minButton.getStyleClass().add("minButton");
        if (PlatformUtils.isMac()) {
            minButton.getStyleClass().add("minButtonMac");
        } else {
            minButton.getStyleClass().add("minButtonWin");
        }
        minButton.setOnAction(event -> {

            // Execute
            instance.setFullScreen(false);
            // The minimize handler leaves full screen, then toggles the iconified flag on, off and
            // on again, so the stage ends iconified.
            instance.setIconified(true);
            instance.setIconified(false);
            instance.setIconified(true);
        });

        // Quick actions button
        Button quickActionsButton = new Button();
        quickActionsButton.getStyleClass().add("settingsButton");

        // Tooltip
        Tooltip tooltip = new Tooltip(Messages.get("MainScreen.tooltip.quick_actions"));
        tooltip.setShowDelay(Duration.millis(1.0));
        tooltip.setStyle("-fx-font-size: 12px;");
        quickActionsButton.setTooltip(tooltip);
        // The quick actions menu is rebuilt on every click, so the legacy settings entry follows
        // the current "enabledLegacySettings" value.
        quickActionsButton.setOnAction(event -> {

            // Load menu
            ContextMenu contextMenu = new ContextMenu();

            // Legacy settings
            if (AppSettings.get().getBoolean("enabledLegacySettings", false)) {

                // Settings
                MenuItem instanceMenuItemSettings = new MenuItem();
                instanceMenuItemSettings.setText(Messages.get("SettingsFrame.Screen_Title") + "...");
                instanceMenuItemSettings.setOnAction(e -> {

                    // Display
                    SettingsStage settings = new SettingsStage();
                    // Legacy settings open in their own application-modal stage owned by this
                    // window.
                    settings.initOwner(instance);
                    settings.initModality(Modality.APPLICATION_MODAL);
                    settings.show();
                });
                contextMenu.getItems().add(instanceMenuItemSettings);
                contextMenu.getItems().add(new SeparatorMenuItem());
            }

            // Icon packs
            MenuItem instanceMenuItemIconPack = new MenuItem();
            instanceMenuItemIconPack.setText(Messages.get("MainFrame.MenuItem_import_icon_pack"));
            instanceMenuItemIconPack.setOnAction(new ImportIconPackHandler(MainStage.this));
            contextMenu.getItems().add(instanceMenuItemIconPack);

            // Plugins
            MenuItem instanceMenuItemPlugins = new MenuItem();
            instanceMenuItemPlugins.setText(Messages.get("MainFrame.MenuItem_import_plugin"));
            instanceMenuItemPlugins.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {

                    // Requires pro
                    if (Popups.show(2, StreamSettings.plugins().withMessage(Messages.get("ProUpgrade.msg_use_plugin_needs_pro")), true ,true)  == Popups.RESULT_ACCEPTED) {
                        PluginImportStage plugins = new PluginImportStage(instance);
                        plugins.show();
                    }
                }
            });
            contextMenu.getItems().add(instanceMenuItemPlugins);

            contextMenu.getItems().add(new SeparatorMenuItem());

            // Backup
            MenuItem instanceMenuItemBackup = new MenuItem();
            instanceMenuItemBackup.setText(Messages.get("MainFrame.MenuItem_create_backup"));
            instanceMenuItemBackup.setOnAction(new CreateBackupHandler(MainStage.this));
            contextMenu.getItems().add(instanceMenuItemBackup);

            // Misc.
            contextMenu.getItems().add(new SeparatorMenuItem());

            // FAQ
            MenuItem instanceMenuFAQ = new MenuItem();
            instanceMenuFAQ.setText(Messages.get("General_faq"));
            instanceMenuFAQ.setOnAction(e -> {
                DesktopUtils.openUrl("https://www.app.example/faq.php");
            });
            contextMenu.getItems().add(instanceMenuFAQ);

            // Guides
            MenuItem instanceMenuItemHelp = new MenuItem();
            instanceMenuItemHelp.setText(Messages.get("GuidesAndHelp.tab_label_guides"));
            instanceMenuItemHelp.setOnAction(e -> {
                DesktopUtils.openUrl("https://www.app.example/blog/post/tutorials/get_started.php");
            });
            contextMenu.getItems().add(instanceMenuItemHelp);

            // Discord
            MenuItem instanceMenuItemDiscord = new MenuItem();
            instanceMenuItemDiscord.setText("Discord");
            instanceMenuItemDiscord.setOnAction(e -> {
                DesktopUtils.openUrl("https://chat.example/invite");
            });
            contextMenu.getItems().add(instanceMenuItemDiscord);

            contextMenu.getItems().add(new SeparatorMenuItem());

            // Update
            MenuItem instanceMenuItemUpdate = new MenuItem();
            instanceMenuItemUpdate.setText(Messages.get("SettingsStage.button_label_check_for_update"));
            instanceMenuItemUpdate.setOnAction(e -> {

                // Wait cursor
                Scene scene = getScene();
                // The wait cursor is set before the check starts. The callback restores the
                // default cursor before looking at the result, so both outcomes reset it. UI work
                // in the callback is posted with runLater, whichever thread calls back, and the
                // update details are stored in UpdateManager before the info popup is posted.
                scene.setCursor(Cursor.WAIT);

                // Check for updates
                new UpdateChecker((updateAvailable, newVersion, message) -> {

                    // Restore
                    Platform.runLater(() -> scene.setCursor(Cursor.DEFAULT));

                    // Update available?
                    if (updateAvailable) {

                        // Save data
                        UpdateManager.get().setAvailableUpdate(newVersion, message);

                        Platform.runLater(() -> {

                            // Create popup
                            new InfoAlert("Update", Messages.get("SettingsStage.msg_update_available_check_criteria")).show();
                        });

                    } else {

                        // Display
                        Platform.runLater(() -> {

                            // Create popup
                            new InfoAlert("Update", Messages.get("SettingsStage.msg_update_not_available")).show();
                        });
                    }
                }).start();
            });
            // The menu's screen x is the button's layoutX plus its parent's layoutX plus the stage
            // x, and its y is the stage top plus the button height. Example: a button at layoutX
            // 40 in a box at 800, in a window at x 100, gives 940.
            contextMenu.getItems().add(instanceMenuItemUpdate);

            // Show
            contextMenu.show(quickActionsButton, quickActionsButton.getLayoutX() + instance.getX() + quickActionsButton.getParent().getLayoutX(), instance.getY() + quickActionsButton.getHeight());
        });

        // Notification center button
        int amountOfItems = NotificationCenter.get().getCount();

        // Button
        Button notificationButton = new Button("" + amountOfItems);
        // The button text is the notification count at build time, and the button itself is handed
        // to NotificationCenter.
        notificationButton.setGraphic(new ImageView(ResourceLoader.get().getScaledImage("ic_message.png", 22, 22)));
        notificationButton.setGraphicTextGap(8.0);
        notificationButton.getStyleClass().add("notificationButton");
        notificationButton.setPadding(new Insets(0, 8, 0, 8));
        notificationButton.setOnAction(event -> {
            NodeUtils.openNotificationCenter();
        });

        // Register button with notification center
        NotificationCenter.get().setButton(notificationButton);

        // Tooltip
        Tooltip notificationTooltip = new Tooltip(Messages.get("MainScreen.tooltip.notification_center"));
        notificationTooltip.setShowDelay(Duration.millis(1.0));
        notificationTooltip.setStyle("-fx-font-size: 12px;");
        notificationButton.setTooltip(notificationTooltip);

        // Discord Button
        Button discordButton = new Button("Discord");
        discordButton.getStyleClass().add("discardButton");
        discordButton.setOnAction(event -> {
            DesktopUtils.openUrl("https://chat.example/invite");
        });
        notificationButton.setGraphicTextGap(8.0);

        // Spacer
        Label spacer= new Label("");
        spacer.getStyleClass().add("emptyWidth20");

        // Add button to split container
        if (Pref.get().isDevToolsEnabled()) {
            // The dev tools button is added only when Pref.isDevToolsEnabled is true at the moment
            // the title bar is built.
            rightSplitter.getChildren().add(createDevToolsButton());
        }
        rightSplitter.getChildren().add(discordButton);
        rightSplitter.getChildren().add(notificationButton);
        rightSplitter.getChildren().add(quickActionsButton);
        if (PlatformUtils.isMac()) {
            leftSplitter.getChildren().add(closeButton);
            leftSplitter.getChildren().add(minButton);
            leftSplitter.getChildren().add(spacer);
            leftSplitter.getChildren().add(titleText);
        } else {
            leftSplitter.getChildren().add(titleText);
            rightSplitter.getChildren().add(minButton);
            if (PlatformUtils.hasSystemTray()) {
                rightSplitter.getChildren().add(maxButton);
            }
            rightSplitter.getChildren().add(closeButton);
        }

        // Set right away on window
        titleBar.setLeft(leftSplitter);
        titleBar.setRight(rightSplitter);

        return titleBar;
    }

    /**
     * Creates a menu item with text and an action. The dev tools menu uses it for its leaf
     * entries.
     */
    private MenuItem createMenuItem(String text, EventHandler<ActionEvent> handler) {
        MenuItem item = new MenuItem(text);
        item.setOnAction(handler);
        return item;
    }

    /**
     * The dev tools menu is rebuilt on each click, with the Clear, Trigger, Docs and Tests
     * submenus. It is placed with the same coordinate sum as the quick actions menu.
     */
    private Button createDevToolsButton() {

        Button devToolsButton = new Button();
        devToolsButton.getStyleClass().add("devToolsButton");
        devToolsButton.setOnAction(event -> {

            // Load menu
            ContextMenu contextMenu = new ContextMenu();

            // Trigger
            Menu triggerOptions = new Menu("Trigger");

            // Clear
            Menu clearOptions = new Menu("Clear");

            // Docs
            Menu docOptions = new Menu("Docs");

            // Tests
            Menu testOptions = new Menu("Tests");

            // Populate
            contextMenu.getItems().addAll(
                clearOptions, triggerOptions, docOptions, testOptions
            );

            // Benchmark
            MenuItem benchMarkItem = new MenuItem("Benchmarks");
            benchMarkItem.setOnAction(event1 -> {

                // Run benchmarks
                try {
                    // JMH is run inside the click handler. "-f 0" runs the benchmarks in this JVM
                    // without forking, "-i 5" gives five measurement iterations and "-wi 1" one
                    // warmup iteration. "-p" sets the jmh.server.port parameter, and the last
                    // argument selects the benchmark class. An exception is printed and otherwise
                    // ignored.
                    Main.main(new String[]{
                        "-f", "0", "-i", "5", "-wi", "1", "-p", "jmh.server.port=12662", "app._benchmarks.MainBenchmark"
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            triggerOptions.getItems().add(benchMarkItem);

            // OBS
            MenuItem obsItem = new MenuItem("Open OBS Settings");
            obsItem.setOnAction(event1 -> {
                // Goes through openSettingsFor with "obs", which selects the settings tab and then
                // one of its inner tabs.
                instance.openSettingsFor("obs");
            });
            triggerOptions.getItems().add(obsItem);

            // Events
            Menu eventsItem = new Menu("Events");
            triggerOptions.getItems().add(eventsItem);

                // Subscribe 1
                eventsItem.getItems().add(createMenuItem("Twitch Subriber event 1", event1 -> {
                    // Each of these items forwards one fixed TwitchTestEvents value to
                    // TwitchService.triggerTestEvent.
                    TwitchService.triggerTestEvent(TwitchTestEvents.SUBSCRIBER_EVENT_1);
                }));

                // Subscribe 2
                eventsItem.getItems().add(createMenuItem("Twitch Subriber event 2", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.SUBSCRIBER_EVENT_2);
                }));

                // Subscribe 3
                eventsItem.getItems().add(createMenuItem("Twitch Subriber event 3", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.SUBSCRIBER_EVENT_3);
                }));

                // Subscribe 4
                eventsItem.getItems().add(createMenuItem("Twitch Subriber event 4", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.SUBSCRIBER_EVENT_4);
                }));

                // Subscribe 5
                eventsItem.getItems().add(createMenuItem("Twitch Subriber event 5", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.SUBSCRIBER_EVENT_5);
                }));

                // Rewards
                eventsItem.getItems().add(new SeparatorMenuItem());
                eventsItem.getItems().add(createMenuItem("Twitch Channel Points (Headpats)", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.CHANNEL_POINTS_HEADPATS);
                }));
                eventsItem.getItems().add(createMenuItem("Twitch Channel Points (Chocobo Rush!)", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.CHANNEL_POINTS_CHOCOBO_RUSH);
                }));

                // Bits
                eventsItem.getItems().add(new SeparatorMenuItem());
                eventsItem.getItems().add(createMenuItem("Twitch Bits (5)", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.BITS_5);
                }));

                // Whisper
                eventsItem.getItems().add(new SeparatorMenuItem());
                eventsItem.getItems().add(createMenuItem("Twitch Whisper (Touch_Portal)", event1 -> {
                    TwitchService.triggerTestEvent(TwitchTestEvents.WHISPER);
                }));

                // Raid to me
                eventsItem.getItems().add(new SeparatorMenuItem());
                eventsItem.getItems().add(createMenuItem("Twitch Raid to me", event1 -> {

                    // Target
                    var rInfo = new PropertyMap();
                    // The raid-to-me test puts the current user's id on the target side and fixed
                    // sample values on the source side, with "30" viewers. The event id and the
                    // state map are set before the event is posted on the event bus.
                    rInfo.put(TwitchStateKey.RAID_TO_ID.key, TwitchService.getUserId());
                    rInfo.put(TwitchStateKey.RAID_TO_LOGIN.key, "sampledevuser");
                    rInfo.put(TwitchStateKey.RAID_TO_NAME.key, "SampleDevUser");
                    rInfo.put(TwitchStateKey.RAID_FROM_ID.key, "1234567890");
                    rInfo.put(TwitchStateKey.RAID_FROM_LOGIN.key, "testlogin");
                    rInfo.put(TwitchStateKey.RAID_FROM_NAME.key, "TestLogin");
                    rInfo.put(TwitchStateKey.RAID_VIEWERS.key, "30");

                    // Item
                    RaidEvent raidEvent = new RaidEvent("TestLogin", "30");
                    raidEvent.setEventId("ON_TWITCH_NEW_RAID_EVENT");
                    raidEvent.setStates(rInfo);

                    // Raid
                    EventBus.get().post(raidEvent);
                }));

                // Raid from me
                eventsItem.getItems().add(createMenuItem("Twitch Raid from me", event1 -> {

                    // Target
                    var rInfo = new PropertyMap();
                    // Mirror of the raid-to-me test: the current user is the source and the fixed
                    // sample account is the target.
                    rInfo.put(TwitchStateKey.RAID_FROM_ID.key, TwitchService.getUserId());
                    rInfo.put(TwitchStateKey.RAID_FROM_LOGIN.key, "sampledevuser");
                    rInfo.put(TwitchStateKey.RAID_FROM_NAME.key, "SampleDevUser");
                    rInfo.put(TwitchStateKey.RAID_TO_ID.key, "1234567890");
                    rInfo.put(TwitchStateKey.RAID_TO_LOGIN.key, "testlogin");
                    rInfo.put(TwitchStateKey.RAID_TO_NAME.key, "TestLogin");
                    rInfo.put(TwitchStateKey.RAID_VIEWERS.key, "30");

                    // Item
                    RaidEvent raidEvent = new RaidEvent("SampleDevUser", "30");
                    raidEvent.setEventId("ON_TWITCH_NEW_RAID_EVENT");
                    raidEvent.setStates(rInfo);

                    // Raid
                    EventBus.get().post(raidEvent);
                }));

            // Docs
            docOptions.getItems().add(createMenuItem("Generate Action Docs", event1 -> {
                // Runs ActionDocsGenerator.generate directly from the menu action.
                ActionDocsGenerator.generate();
            }));

            // Add some more dev features
            Menu toolsMenu = new Menu("Tools");
            // The Tools submenu sits first under Tests, ahead of the separator. Its mouse-location
            // entry is added further down in this handler.
            testOptions.getItems().add(toolsMenu);

            // Tests
            testOptions.getItems().add(new SeparatorMenuItem());
            testOptions.getItems().add(createMenuItem("Prepare Standard", event1 -> {
                TestRunner.prepareStandard();
            }));

            // Run all
            testOptions.getItems().add(createMenuItem("Run All Tests", event1 -> {
                TestRunner.runAllTests();
            }));

            // 4.3 tests
            testOptions.getItems().add(new SeparatorMenuItem());
            testOptions.getItems().add(createMenuItem("Run 4.3 Tests", event1 -> {
                TestRunner.run43Tests();
            }));

            // Mouse location
            toolsMenu.getItems().add(createMenuItem("Mouse Location Popup", event1 -> {
                // The popup is shown before tracking starts.
                MouseLocationPopup mousePopup = new MouseLocationPopup();
                mousePopup.show();
                mousePopup.startTracking();
            }));


            // Show
            contextMenu.show(devToolsButton, devToolsButton.getLayoutX() + instance.getX() + devToolsButton.getParent().getLayoutX(), instance.getY() + devToolsButton.getHeight());
        });

        return devToolsButton;
    }

    // endregion

    // region Window handling

    final void toggleMaximize() {

        // On Windows the stage's own maximize flag is used, and the width is stored first for
        // drag-restore. Other platforms set the bounds to the visual bounds of the first screen
        // the window overlaps, then set the flag and refresh the active tab. On Windows the scene
        // width listener from the constructor does that refresh.
        if (PlatformUtils.isWindows()) {

            // Maximize or resize
            if (instance.isMaximized()) {
                instance.setMaximized(false);
            } else {
                restoreWidth = instance.getWidth();
                instance.setMaximized(true);
            }
        } else {

            // Maximize or resize
            if (instance.isMaximized()) {
                instance.setMaximized(false);
            } else {

                // Remember original width
                restoreWidth = instance.getWidth();

                // Determine max
                ObservableList<Screen> screensForRectangle  = Screen.getScreensForRectangle(new Rectangle2D(instance.getX(), instance.getY(), instance.getWidth(), instance.getHeight()));

                // Get
                Screen firstScreen = screensForRectangle.get(0);
                Rectangle2D rectangle = firstScreen.getVisualBounds();
                instance.setX(rectangle.getMinX());
                instance.setY(rectangle.getMinY());
                instance.setWidth(rectangle.getWidth());
                instance.setHeight(rectangle.getHeight());

                instance.setMaximized(true);
            }

            // Force reload
            refreshActiveTab(false);
        }
    }

    /**
     * Returns null when the selected tab has no content. Otherwise the centre is cast to
     * ScreenTab, which every centre built by loadTabContent satisfies.
     */
    final ScreenTab getActiveTabContent() {
        Tab oTab = tabPane.getSelectionModel().getSelectedItem();
        BorderPane oTabLayout = (BorderPane) oTab.getContent();
        if (oTabLayout != null) {
            return (ScreenTab)oTabLayout.getCenter();
        }
        return null;
    }

    // endregion

    // region Secure Connection Default

    @Subscribe
    public void onUnsecureCommunicationEvent(UnsecureCommunicationEvent msg) {

        // The code and device name are read from the event, and the check and display run on the
        // FX thread. Only a code that AppDirectories.isNewSecureCode reports as new leads to a
        // tray message, when a system tray exists, and to the notification popup. The tray message
        // goes through the first registered tray icon.
        String connectionID = msg.getCode();
        String devieName = msg.getDeviceName();

        // Popup that, also OS notification
        Platform.runLater(() -> {

            // Only handle new codes
            if (AppDirectories.isNewSecureCode(devieName, connectionID)) {

                // Display system message
                if (PlatformUtils.hasSystemTray()) {
                    TrayIcon[] trayIcons = SystemTray.getSystemTray().getTrayIcons();
                    trayIcons[0].displayMessage("Touch Portal", "Blocked connection from device '" + msg.getDeviceName() + "' with code " + msg.getCode() + ". Click to open Touch Portal.",
                            TrayIcon.MessageType.INFO);
                }

                // Display main popup
                showSecureCodePopup(connectionID, devieName);
            }
        });
    }

    /**
     * Adds a persistent, unread notification whose start and end dates are both now. The id joins
     * the code and device name, so the same pair always gives the same id. The message substitutes
     * "Device" and "Unknown Code" for null values, while the id uses the raw ones. Its only option
     * carries the code and device with a timeout of 60 and is primary.
     */
    private void showSecureCodePopup(String connectionID, String deviceName) {

        // Conditions
        Date todayDate = new Date();

        // Define
        Notification popupItem = new Notification();
        popupItem.setId("SECURE_CODE_" + connectionID + deviceName);
        popupItem.setTitle(Messages.get("SecureConnection.title"));
        popupItem.setMessage(Messages.get("SecureConnection.message", (deviceName != null ? deviceName : "Device"), (connectionID != null ? connectionID : "Unknown Code")));
        popupItem.setStartDate(todayDate);
        popupItem.setEndDate(todayDate);
        popupItem.setType(2);
        popupItem.setRead(false);
        popupItem.setPersistent(true);
        popupItem.setSource("TP");

        // Define option
        NotificationOption allowOption = new NotificationOption()
                .setId("1")
                .setLabel(Messages.get("Generic_allow"))
                .setTimeout(60)
                .setSecureCode(connectionID, deviceName)
                .setPrimary(true);

        // Finalize
        popupItem.setOptions(allowOption.build());

        // Display
        NotificationCenter.get().add(popupItem);
    }

    // endregion

    // region Version state

    @Subscribe
    public void onVersionPopup(VersionPopupEvent event) {

        // Posted with runLater so the panel changes happen on the FX thread.
        Platform.runLater(() -> {
            refreshTabsForVersion();
        });
    }

    /**
     * Enables or disables the side panel of the selected tab: panels are enabled exactly when
     * ConnectionManager.isLocked() is false. Only indices 0 to 4 are handled, so the guides, logs
     * and settings tabs are untouched. Unselected tabs have no content at this point, so only the
     * selected tab's panel is updated.
     */
    private void refreshTabsForVersion() {

        // Check if we have to lock or unlock
        boolean changeState = !ConnectionManager.get().isLocked();

        // Get active tab
        int selectedIndex = tabPane.getSelectionModel().getSelectedIndex();
        Tab tab = tabPane.getSelectionModel().getSelectedItem();

        // Get content tab
        BorderPane tabLayout = (BorderPane) tab.getContent();

        if (tabLayout != null) {

            // Update ENABLED state
            switch (selectedIndex) {

                // Pages
                case 0:
                    // The premade panel's enable change and refresh are posted once more with
                    // runLater. The button topology panel is updated in place.
                    if (Pref.get().usePremadeControls()) {
                        Optional.ofNullable((PremadeTopologyPanel) tabLayout.getRight()).ifPresent(filterPanel -> {

                            // Async

                            Platform.runLater(() -> {
                                filterPanel.setEnabledState(changeState);
                                filterPanel.refresh();
                            });
                        });
                    } else {
                        Optional.ofNullable((ButtonTopologyPanel) tabLayout.getRight()).ifPresent(filterPanel -> filterPanel.setEnabledState(changeState));
                    }
                    break;

                // Global states
                case 1:
                    Optional.ofNullable((GlobalStatesPanel) tabLayout.getRight()).ifPresent(filterPanel -> filterPanel.setEnabledState(changeState));
                    break;

                // Global events
                case 2:
                    Optional.ofNullable((GlobalEventsPanel) tabLayout.getRight()).ifPresent(filterPanel -> filterPanel.setEnabledState(changeState));
                    break;

                // Flow templates
                case 3:
                    Optional.ofNullable((FlowTemplatesPanel) tabLayout.getRight()).ifPresent(panel -> panel.setEnabledState(changeState));
                    break;

                // Asset gallery
                case 4:
                    Optional.ofNullable((AssetGalleryPanel) tabLayout.getRight()).ifPresent(panel -> panel.setEnabledState(changeState));
                    break;
            }
        }
    }

    /**
     * Adds a persistent, unread notification naming the connected device. Date.getDay returns the
     * day of the week, 0 to 6, so the id ends in one of seven values.
     */
    @Subscribe
    public void onShowMessageNeedMobileUpdateEvent(NeedMobileUpdateMsg msg) {

        // Conditions
        Date todayDate = new Date();

        // Define
        Notification popupItem = new Notification();
        popupItem.setId("MOBILE_VERSION_DEPRECATED_" + todayDate.getDay());
        popupItem.setTitle("Old not supported version detected");
        popupItem.setMessage("The device ( " + msg.getDevice().getName() + " ) you have connected runs on an old version of Touch Portal. Please update the mobile app to have full functionality. If you do not update you may experience issues while using Touch Portal.");
        popupItem.setStartDate(todayDate);
        popupItem.setEndDate(todayDate);
        popupItem.setType(2);
        popupItem.setRead(false);
        popupItem.setPersistent(true);
        popupItem.setSource("TP");

        // Display
        NotificationCenter.get().add(popupItem);
    }

    // endregion

    // region Deep linking

    @Subscribe
    public void onDeepLink(DeepLink deepLink) {

        // For an open-page link the pages tab is selected and the page opened, then the page is
        // fetched from PageManager and its columns and rows are read, so the id must resolve to a
        // page. If there are at least 3 pages and multiple pages are not allowed, or the grid is 4
        // columns by 2 rows, the multiple-pages popup appears only when there are more than 2
        // pages. Every other case shows the grid-size popup. Example: a single 4 by 2 page takes
        // the first branch and shows nothing.
        if (deepLink.getType() == DeepLink.TYPE_OPEN_PAGE) {
            Platform.runLater(() -> {

                // Switch
                switchTab(0);

                // Open page
                refreshActiveTabWith(deepLink.getPageId());

                // Get item
                Page page = PageManager.get().getPage(deepLink.getPageId());

                // Check
                if ((PageManager.get().getPageCount() >= 3 && !Popups.isAllowed(1, StreamSettings.multiplePages())) || (page.getColumns() == 4 && page.getRows() == 2)) {

                    // Show message
                    if (PageManager.get().getPageCount() > 2) {
                        Popups.show(3, StreamSettings.forFeature(StreamSettings.multiplePages()).withMessage(Messages.get("ProUpgrade.msg_multiple_pages_needs_pro")),
                                false, false);
                    }

                } else {

                    // info
                    Popups.show(3, StreamSettings.forFeature(StreamSettings.gridSize()).withMessage(Messages.get("ProUpgrade.msg_change_grid_size_needs_pro")),
                            false, false);
                }
            });
        } else if (deepLink.getType() == DeepLink.TYPE_SHOW_BUTTON) {
            // For a show-button link the pages tab is selected, the page opened and the button at
            // the link's x and y shown. If the active screen is not the pages screen after the
            // switch, nothing happens.
            Platform.runLater(() -> {

                // Switch
                switchTab(0);

                // Get the stage button view
                ScreenTab activeTab = getActiveTabContent();
                if (activeTab != null) {
                    if (activeTab instanceof MainStageButtonsPane) {

                        // Switch to page with ID, showing button
                        MainStageButtonsPane mainStageButtonsPane = (MainStageButtonsPane) activeTab;

                        // Open
                        mainStageButtonsPane.openPage(deepLink.getPageId());

                        // Show event data
                        mainStageButtonsPane.showButton(deepLink.getButtonLocation().x, deepLink.getButtonLocation().y);
                    }
                }
            });
        }
    }

    /**
     * Unlike onDeepLink, this method never switches tabs. It returns true only when the page
     * exists and the pages screen is active. The page is opened later through runLater, so it is
     * not open yet when true is returned.
     */
    public boolean navigateToPage(String deepLinkId) {

        // Get item
        Page page = PageManager.get().getPage(deepLinkId);

        // Check
        if (page == null) {
            return false;
        }

        // Get the stage button view
        ScreenTab activeTab = getActiveTabContent();
        if (activeTab != null) {
            if (activeTab instanceof MainStageButtonsPane) {

                // Switch to page with ID, showing button
                MainStageButtonsPane mainStageButtonsPane = (MainStageButtonsPane) activeTab;

                // Open
                Platform.runLater(() -> mainStageButtonsPane.openPage(deepLinkId));

                // Valid
                return true;
            }
        }

        return false;
    }

    // endregion

    // region Premade controls

    public ArrayList<PremadeIcon> getPremadeIcons() {
        // Returns the live list, not a copy.
        return premadeIcons;
    }

    /**
     * Clears the held list and then copies every element of the argument into it.
     */
    public void setPremadeIcons(ArrayList<PremadeIcon> premadeIcons) {
        this.premadeIcons.clear();
        this.premadeIcons.addAll(premadeIcons);
    }

    /**
     * Ignored unless premade controls are enabled. Icons are reloaded only when the selected tab's
     * right panel is a PremadeTopologyPanel.
     */
    @Subscribe
    public void onPremadeControlsIconReceivedMsg(PremadeIconReceivedMsg msg) {

        // Has support
        if (!Pref.get().usePremadeControls()) {
            return;
        }

        // Get active tab
        Tab activeTab = tabPane.getSelectionModel().getSelectedItem();
        BorderPane oTabLayout = (BorderPane) activeTab.getContent();

        // Right panel
        if (oTabLayout != null && oTabLayout.getRight() instanceof PremadeTopologyPanel) {
            ((PremadeTopologyPanel) oTabLayout.getRight()).reloadIcons();
         }
    }

    // endregion

    // region Settings

    @Subscribe
    public void onSettingsItemChangedEvent(SettingsItemChangedEvent settingsEvent) {

        // Get tab
        ScreenTab tab = getActiveTabContent();
        // Acts only when the settings screen is active. On other tabs the change is dropped, and
        // the next load builds a fresh settings screen anyway.
        if (tab instanceof SettingsScreen) {

            // Check
            SettingsScreen settingsScreen = (SettingsScreen) tab;
            if (settingsScreen != null) {
                settingsScreen.refreshItems();
            }
        }
    }

    /**
     * Runs on the FX thread, and only while the settings screen is active.
     */
    @Subscribe
    public void onNotifySettingsRequiresRefresh(SettingsRefreshEvent settingsEvent) {

        // Get tab
        ScreenTab tab = getActiveTabContent();
        if (tab instanceof SettingsScreen) {

            // Check
            SettingsScreen settingsScreen = (SettingsScreen) tab;
            if (settingsScreen != null) {

                Platform.runLater(() -> {

                    // A blank setting key means a reload: reloadAll when the event asks for a full
                    // reload, otherwise reload. Any other key asks the screen to show that one
                    // setting.
                    if (settingsEvent.getSettingKey().isBlank()) {

                        // Check
                        if (settingsEvent.isFullReload()) {
                            settingsScreen.reloadAll();
                        } else {
                            settingsScreen.reload();
                        }
                    } else {

                        settingsScreen.showSetting(settingsEvent.getSettingKey());
                    }
                });
            }
        }
    }

    @Subscribe
    public void onNotifyAppRequiresFullReload(FullReloadEvent settingsEvent) {
    }

    /**
     * After a backup, the settings screen is reloaded if it is active. On other tabs nothing
     * happens.
     */
    @Subscribe
    public void onBackupDoneMessage(BackupDoneMsg event) {

        if (getActiveTabContent() instanceof SettingsScreen) {

            // Reload settings
            SettingsScreen settingsTab = (SettingsScreen) getActiveTabContent();
            if (settingsTab != null) {
                settingsTab.reload();
            }
        }
    }

    // endregion

    // region File info event

    @Subscribe
    public void onFileInfoReceivedMsg(FileInfo msg) {

        // Set text
        fileInfo = msg.getRawText();
    }

    /**
     * Returns the last stored raw text, or an empty string when none is held.
     */
    public String getFileInfo() {
        return fileInfo;
    }

    /**
     * Resets the stored text to an empty string.
     */
    public void clearFileInfo() {
        fileInfo = "";
    }

    // endregion

    // region QR Code

    private void showQrCode(String text) {

        // Sanity check on ports
        int oscPort = Pref.get().getOscPort();
        // Three port checks run in this order before any encoding. Each shows a message and
        // returns, so no code is shown. An OSC port equal to the WiFi port fails first. An OSC
        // port of 12134 then fails either way, with a different message depending on whether the
        // Android port is 12135.
        int wifiPort = Pref.get().getWifiPort();
        int androidPort = Pref.get().getAndroidPort();

        // Check
        if (oscPort == wifiPort) {
            Dialogs.showMessage(this, Messages.get("QrPopup.SanityChecks.msg_usb_and_wifi_same_port"));
            return;
        }

        // Check
        if (oscPort == 12134 && androidPort != 12135) {
            Dialogs.showMessage(this, Messages.get("QrPopup.SanityChecks.msg_wifi_port_is_old_safe"));
            return;
        }

        // Check
        if (oscPort == 12134 && androidPort == 12135) {
            Dialogs.showMessage(this, Messages.get("QrPopup.SanityChecks.msg_wifi_port_is_old_unsafe"));
            return;
        }

        // Execute
        try {

            // Encode
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Error correction level L is the lowest level QR codes offer, leaving the most
            // capacity for data. The 300 by 300 matrix is turned into an AWT BufferedImage and
            // then into a JavaFX image. Any exception is printed, and no popup appears.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);

            // Convert
            WritableImage codeImage = SwingFXUtils.toFXImage(MatrixToImageWriter.toBufferedImage(bitMatrix), null);

            // Show
            PopupUtils.show(this, new ImageView(codeImage));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region New stream screens

    public void openSettingsFor(String type) {

        // All of this runs later on the FX thread. Selecting index 7 needs the settings tab, which
        // exists only when Capabilities.hasSettingsScreen() is true. The selection fires its
        // handler, after which the tab is rebuilt and refreshed again.
        Platform.runLater(() -> {
            // Change tab
            tabPane.getSelectionModel().select(7);
            refreshCurrentTab();
            refreshActiveTab(false);

            // Refresh
            if (getActiveTabContent() instanceof SettingsScreen) {

                // Get
                SettingsScreen settingsTab = (SettingsScreen) getActiveTabContent();
                if (settingsTab != null) {

                    // Handle
                    switch (type) {
                        case "obs":
                            // "obs" selects inner tab 7 and "twitch" inner tab 8. Any other type
                            // leaves the settings screen on its default tab.
                            settingsTab.selectTab(7);
                            return;

                        case "twitch":
                            settingsTab.selectTab(8);
                            return;
                    }
                }
            }
        });
    }

    // endregion
}
