/*
 * An undecorated editor window for the profile at one grid position. loadSettings keeps the given
 * profile as the saved state and edits a copy of it. A combo box on the left chooses which
 * CategoryPanel (button, link or shortcut) edits that copy. Scene key presses go to the current
 * control, for delete, copy, paste, select-all and search typing. Saving copies the edit back and
 * forwards it to the parent MainStage, and refreshes the page when the type changed. Closing hides
 * the window, deletes temp files and then releases everything. A refresh task runs every 100 ms
 * while the window is shown.
 */
package app.frames;

import app.action.data.ActionData;
import app.core.common.AppDirectories;
import app.core.base.grid.ViewAction;
import app.core.base.grid.CategoryGrid;
import app.core.base.grid.ExtraOptions;
import app.core.common.actions.events.ActionEnabledChangedEvent;
import app.core.common.actions.events.RedrawActionsListsEvent;
import app.core.connection.multi.ConnectedDevice;
import app.core.connection.multi.ConnectionManager;
import app.core.controls.button.ButtonControl;
import app.core.category.CategoryPanel;
import app.core.category.TitleBar;
import app.core.controls.link.LinkControl;
import app.core.controls.shortcut.ShortcutControl;
import app.core.dialogs.Alerts;
import app.core.events.ThemeChangedEvent;
import app.core.logging.Logger;
import app.core.model.GridPosition;
import app.core.model.Profile;
import app.core.theme.ThemeManager;
import app.core.utilities.EditorSession;
import app.core.utilities.Pref;
import app.diag.MainStage;
import app.http.EventBus;
import app.http.Capabilities;
import app.http.DesktopUtils;
import app.http.FileEncoder;
import app.http.NodeUtils;
import app.http.PlatformUtils;
import app.http.StageLayout;
import app.integrations.obs.messages.ObsSceneRenameMsg;
import app.plugins.event.AppShutdown;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONObject;

public class TouchObjectFrame extends AppStage {

    MainStage parent;
    /**
     * The last saved state. After loadSettings it is the caller's own Profile instance, and after
     * saveSettings it is a copy of settings.
     */
    private Profile savedSettings;
    /**
     * The working copy that the controls edit. It is null until loadSettings runs, and
     * switchControl and saveSettings need it to be set.
     */
    private Profile settings;
    private GridPosition position;
    /**
     * Offsets received in loadSettings and passed on to every CategoryPanel.setup call.
     */
    private double offsetX;
    private double offsetY;
    private Scene scene;
    private BorderPane layout;

    /**
     * The Escape, Cancel, Apply and Save handlers skip their work while this is set, and clear it
     * afterwards.
     */
    public AtomicBoolean busy = new AtomicBoolean(false);
    public AtomicBoolean shuttingDown = new AtomicBoolean(false);
    public boolean ready = false;

    TitleBar titleBar = new TitleBar(this, Messages.get("TouchObjectFrame.Title"));

    CategoryPanel currentControl = null;
    private VBox controlContainer = new VBox();
    private ComboBox<String> controlSelector = null;
    /**
     * The profile type when the settings were loaded. saveSettings compares it with the current
     * type to decide whether to refresh the page.
     */
    private int lastControlType = Profile.TYPE_BUTTON;

    /**
     * Milliseconds since the epoch at the moment of construction.
     */
    public long openedAt = 0;

    public boolean modified = false;

    private Timer refreshTimer;

    public TouchObjectFrame(MainStage parent) {
        super();
        modified = false;
        setDefaultSize(1182.0, 667.0);
        this.parent = parent;

        // Registration lets the @Subscribe methods below receive events. release undoes it.
        EventBus.getInstance().register(this);
        EditorSession.getInstance().start();

        initStyle(StageStyle.UNDECORATED);

        // styled root
        var root = new StackPane();
        NodeUtils.installWindowHandlers(root, this);
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStageV2");
        root.setStyle(ThemeManager.getInstance().getStyle());

        root.getStylesheets().add("/resources/colorpicker.css");

        // window content layout
        layout = new BorderPane();
        layout.setBottom(buildButtonBar());

        registerTitleBar(titleBar);

        layout.setTop(titleBar);
        // buildControlSelector runs before any settings are loaded, so settings is null here and a
        // ButtonControl becomes the current control. setCenter and setRight further down depend on
        // it being set.
        layout.setLeft(buildControlSelector());

        openedAt = System.currentTimeMillis();

        // The usable screen area, which excludes taskbars, caps the restored height.
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        double maxHeight = bounds.getHeight();

        double width = Pref.getInstance().getDouble("TouchButtonWidth", 1182.0);
        double height = Pref.getInstance().getDouble("TouchButtonHeight", 667.0);

        // Clamp Items
        height = Math.min(height, maxHeight);

        if (width < 1182.0) width = 1182.0;
        if (height < 667.0) height = 667.0;

        root.getChildren().add(layout);

        scene = new Scene(root, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        Point location = DesktopUtils.getCenteredLocation(this.parent, width, height);
        setX(location.x);
        setY(location.y);

        // A filter runs before the scene's key handler. It prints the target of Space presses that
        // are not yet consumed to standard output.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, act -> {
            if (act.getCode() == KeyCode.SPACE) {
                if (!act.isConsumed()) {
                    System.out.println(act.getTarget());
                }
            }
        });
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                boolean ctrlOrMetaDown = event.isControlDown();

                // Override isControlDown in case of a Mac system
                if (PlatformUtils.isMac()) {
                    ctrlOrMetaDown = event.isMetaDown();
                }

                if (event.getCode() == KeyCode.ESCAPE) {
                    // Escape does nothing while the current control reports changes of its own.
                    if (!currentControl.hasChanges()) {
                        CategoryGrid grid = currentControl.getGridPane();
                        String currentSearch = "";
                        if (grid != null) {
                            TextField txt = grid.getSearchField();
                            if (txt != null) {
                                currentSearch = txt.getText();
                            }
                        }
                        // If there is a search active clear it.
                        if (!currentSearch.isBlank()) {
                            grid.setSearchText("");
                            event.consume();
                            return;
                        }

                        if (!busy.get()) {
                            if (Pref.getInstance().isCloseOnEscape()) {
                                // Close order matters: release nulls the layout, scene and
                                // control, so it has to run after hide and after everything that
                                // uses them.
                                if (hasUnsavedChanges()) {
                                    if (Alerts.confirm(Messages.get("ButtonEditor.message.you_have_unsaved_changes_do_you_want_to_save"))) {
                                        saveSettings();
                                    };
                                }
                                // Clear search for next time around
                                currentControl.getGridPane().setSearchText("");
                                // Close frame without confirmation
                                saveWindowSize();
                                clearControlState();
                                TouchObjectFrame.this.parent = null;
                                hide();
                                disposeSettings();
                                TouchObjectFrame.this.release();
                            }
                        }
                        if (TouchObjectFrame.this != null) {
                            TouchObjectFrame.this.busy.set(false);
                        }
                    }
                } else if (event.getCode() == KeyCode.DELETE) {
                    currentControl.deleteSelectedActions();
                } else if (event.getCode() == KeyCode.ENTER) {
                    // Only apply when a search text has been entered.
                    CategoryGrid grid = currentControl.getGridPane();
                    if (grid != null) {
                        TextField txt = grid.getSearchField();
                        if (txt != null) {
                            // Returning here skips the final consume, so an Enter with an empty
                            // search is left unconsumed.
                            if (txt.getText().isBlank()) {
                                return;
                            }
                        }
                    }
                    grid.applySearch();
                } else if (ctrlOrMetaDown) {
                    if (event.getCode() == KeyCode.C) {
                        currentControl.copySelectedActions();
                    } else if (event.getCode() == KeyCode.V) {
                        // A paste runs only when the V press has not already been consumed by
                        // another handler.
                        if (!event.isConsumed()) {
                            currentControl.pasteActions();
                        }
                    } else if (event.getCode() == KeyCode.A) {
                        currentControl.selectAllActions();
                    }
                } else {
                    // Typing edits the search text of the grid.
                    CategoryGrid grid = currentControl.getGridPane();
                    if (grid != null) {
                        TextField txt = grid.getSearchField();
                        if (txt != null) {
                            String currentSearch = txt.getText();
                            // Example: the search "abc" becomes "ab", and an empty search stays
                            // empty.
                            if (event.getCode() == KeyCode.BACK_SPACE) {
                                if (currentSearch.length() > 0) {
                                    grid.setSearchText(currentSearch.substring(0, currentSearch.length() - 1));
                                }
                            } else if (event.getCode() == KeyCode.SPACE) {
                                grid.setSearchText(currentSearch + " ");
                            } else {
                                // Keys that produce no text, such as arrows, have empty getText,
                                // so they leave the search unchanged.
                                grid.setSearchText(currentSearch + event.getText());
                            }
                        }
                    }
                }
                event.consume();
            }
        });

        // ## Prevent the frame from becoming smaller then the default
        StageLayout.setSizeLimits(this, 1182.0, 667.0, Double.MAX_VALUE, Double.MAX_VALUE);

        layout.setCenter(currentControl.buildSidePane());
        layout.setRight(currentControl.buildMainPane());

        // Set frame title
        this.setTitle("Touch Portal Control Edit");

        // Opening an editor cancels any application shutdown that is already scheduled.
        if (AppShutdown.getInstance().isScheduled()) {
            AppShutdown.getInstance().cancel();
        }

        // The timer runs only while the window is shown. stopRefreshTimer cancels it on hide, and
        // the next show creates a new one.
        setOnShowing(e -> {
            // Starting refresh Timer
            this.startRefreshTimer();
        });

        setOnHidden(e -> {
            this.stopRefreshTimer(); // Stop refresh timer
        });
    }

    /**
     * Tears down the control, title bar, event registration and layout. Afterwards currentControl,
     * parent, layout and scene are null, so callers hide the window and dispose the settings
     * first.
     */
    public void release() {
        if ( currentControl != null ) {
            currentControl.reset();
            currentControl = null;
        }

        titleBar.clearOwner();

        EventBus.getInstance().unregister(this);

        parent = null;

        DesktopUtils.dispose(layout);
        layout = null;
        scene = null;
        setScene(null);
    }

    public void disposeSettings() {
        // Temp files are deleted for both the working copy and the saved profile, when each
        // exists.
        if (settings != null) settings.deleteTempFiles();

        if (savedSettings != null) savedSettings.deleteTempFiles();
    }

    public void saveWindowSize() {
        // Skipping while maximized keeps the stored normal size from being overwritten by the
        // maximized dimensions.
        if (isMaximized()) return;

        double width = getWidth();
        double height = getHeight();

        Pref.getInstance().putDouble("TouchButtonWidth", width);
        Pref.getInstance().putDouble("TouchButtonHeight", height);
    }

    public void clearControlState() {
        currentControl.getGridPane().clearState();
    }

    /**
     * Builds the left pane: the type selector above the current control's grid. It is called from
     * the constructor and again from refresh(true), which also reuses currentControl and
     * controlContainer.
     */
    private VBox buildControlSelector() {

        // add selector at the top
        VBox pane = new VBox(16);
        pane.prefHeight(Double.MAX_VALUE);
        pane.setPadding(new Insets(16, 0, 16, 16));

        // combobox
        controlSelector = new ComboBox<>();
        controlSelector.getStyleClass().add("ControlSelectComboBox");
        controlSelector.setStyle(ThemeManager.getInstance().getStyle());
        controlSelector.getItems().add(ButtonControl.NAME);
        controlSelector.getItems().add(LinkControl.NAME);

        controlSelector.setFocusTraversable(false);
        // The shortcut type is offered only when Capabilities reports support for it.
        if (Capabilities.isShortcutControlSupported()) {
            controlSelector.getItems().add(ShortcutControl.NAME);
        }

        // An existing control is kept. A new one is created only when none exists, and it matches
        // the settings type: link, shortcut, or button for anything else.
        if (this.settings != null) {
            if (this.settings.getType() == Profile.TYPE_LINK) {
                // create the link control since it does not exist yet
                if (this.currentControl == null) {
                    currentControl = new LinkControl(this);
                }
                // setValue is called before the listener below is attached, so building the
                // selector never triggers switchControl.
                controlSelector.setValue(LinkControl.NAME);
            } else if (this.settings.getType() == Profile.TYPE_SHORTCUT) {
                // create the shortcut control since it does not exist yet
                if (this.currentControl == null) {
                    currentControl = new ShortcutControl(this);
                }
                controlSelector.setValue(ShortcutControl.NAME);
            } else {
                // create the button control since it does not exist yet
                if (this.currentControl == null) {
                    currentControl = new ButtonControl(this);
                }
                this.controlSelector.setValue(ButtonControl.NAME);
            }

        } else {
            // create the button control since it does not exist yet
            if (this.currentControl == null) {
                currentControl = new ButtonControl(this);
            }
            this.controlSelector.setValue(ButtonControl.NAME);
        }

        final int controlThumbSize = 50;

        if (this.currentControl != null) {
            NodeUtils.sizeToContent(controlSelector, this.currentControl.getDefaultThumbSize(), controlThumbSize);
        } else {
            NodeUtils.sizeToContent(controlSelector, 250, controlThumbSize);
        }

        // Only changes to a non-null value switch controls. Selecting the name that is already
        // shown fires no change event.
        controlSelector.getSelectionModel().selectedItemProperty().addListener((v, o, newVal) -> {
            if (o != newVal && newVal != null) {
                this.switchControl(newVal);
            }
        });

        pane.getChildren().add(controlSelector);

        // add a filter grid
        controlContainer.getChildren().clear();

        Pane grid = currentControl.createGridPane(currentControl.getCatalogCategory());

        // Binding the selector's widths to the grid keeps the combo box as wide as the grid column
        // under it. Later binds in switchControl replace these.
        controlSelector.prefWidthProperty().bind(grid.prefWidthProperty());
        controlSelector.maxWidthProperty().bind(grid.maxWidthProperty());
        controlSelector.minWidthProperty().bind(grid.minWidthProperty());

        controlContainer.getChildren().add(grid);
        pane.getChildren().add(controlContainer);

        if (grid instanceof CategoryGrid) {
            ((CategoryGrid) grid).showTargetName(currentControl.getLabel());
        }

        return pane;
    }

    /**
     * Replaces the current control with a new one for the chosen name and sets the working copy's
     * type to match. The match ignores case, and an unknown name falls back to a button. It needs
     * loadSettings to have run first, because it uses settings and position. Example: choosing
     * LinkControl.NAME sets TYPE_LINK and rebuilds the grid, side and main panes.
     */
    private void switchControl(String toSwitch) {
        System.out.println("Switch control to: " + toSwitch);

        if (currentControl != null) {
            currentControl.reset();
        }

        if (toSwitch.equalsIgnoreCase(LinkControl.NAME)) {
            this.currentControl = new LinkControl(this);
            this.settings.setType(Profile.TYPE_LINK);
        } else if (toSwitch.equalsIgnoreCase(ShortcutControl.NAME)) {
            this.currentControl = new ShortcutControl(this);
            this.settings.setType(Profile.TYPE_SHORTCUT);
        } else {
            this.currentControl = new ButtonControl(this);
            this.settings.setType(Profile.TYPE_BUTTON);
        }

        controlContainer.getChildren().clear();

        Pane grid = currentControl.createGridPane(currentControl.getCatalogCategory());

        controlSelector.prefWidthProperty().bind(grid.prefWidthProperty());
        controlSelector.maxWidthProperty().bind(grid.maxWidthProperty());
        controlSelector.minWidthProperty().bind(grid.minWidthProperty());

        controlContainer.getChildren().add(grid);

        layout.setCenter(currentControl.buildSidePane());
        layout.setRight(currentControl.buildMainPane());

        // The new control is set up with the stored position, the working copy and the offsets, so
        // it shows the profile as it is being edited.
        currentControl.setup(position.x, position.y, settings, this.offsetX, this.offsetY);
    }

    public void loadSettings(int x, int y, Profile buttonData, double offX, double offY) {
        savedSettings = buttonData;
        // Edits go to a copy, and the saved profile is kept for the comparisons in
        // hasUnsavedChanges and isModified.
        settings = buttonData.copy(false);
        lastControlType = settings.getType();
        position = new GridPosition(x, y);

        offsetX = offX;
        offsetY = offY;

        // All state the change listener needs is set before the selector value changes, because
        // choosing link or shortcut fires switchControl, which runs setup.
        refresh(false);
        if (settings.getType() == Profile.TYPE_LINK) {
            // Set controls to the link control
            controlSelector.setValue(LinkControl.NAME);
        } else if (settings.getType() == Profile.TYPE_SHORTCUT) {
            // Set controls to Shortcuts
            controlSelector.setValue(ShortcutControl.NAME);
        } else {
            // set controls to the default button control
            controlSelector.setValue(ButtonControl.NAME);
            // The selector already shows the button name after construction, so no change event
            // fires and setup has to be called here directly.
            currentControl.setup(x, y, settings, offsetX, offsetY);
        }
    }

    public void refresh(boolean rebuild) {

        if (rebuild && layout != null) {
            layout.setLeft(buildControlSelector());
        }

        if (currentControl != null) {
            currentControl.refresh();
        }
    }

    /**
     * Only a ButtonControl has action lists to refresh. Other controls are ignored.
     */
    public void refreshActions() {
        if (this.currentControl != null && this.currentControl instanceof ButtonControl) {
            ((ButtonControl) this.currentControl).refreshActions();
        }
    }

    public void deleteSelected() {
        if (this.currentControl instanceof ButtonControl) {
            ((ButtonControl) this.currentControl).deleteSelected();
        }
    }

    /**
     * In direct-add mode the action goes straight to the button control. Otherwise it is added to
     * the control's extras list with its type. A control that is not a button ignores the call.
     */
    public void addAction(ViewAction data, int type) {
        if (this.currentControl instanceof ButtonControl) {
            if (((ButtonControl) this.currentControl).isDirectAddMode()) {
                ((ButtonControl) this.currentControl).addAction(data);
            } else {
                ExtraOptions list = this.currentControl.getExtras();
                if (list != null) {
                    list.add(data, type);
                }
            }
        }
    }

    public void addActionToList(ViewAction data, int type) {
        if (this.currentControl instanceof ButtonControl) {
            ((ButtonControl) this.currentControl).getSecondaryList().add(data, type);
        }
    }

    /**
     * Pushes the working copy to the parent at the stored position and clears modified. Once the
     * body finishes it returns true.
     */
    public boolean saveSettings() {
        if (savedSettings == null) {
            savedSettings = new Profile();
        }

        boolean typeChanged = (lastControlType != settings.getType());
        // The control's load runs before the image names are compared and before settings is
        // copied.
        currentControl.load();

        // When the image name changed (ignoring case), the file at the previously saved image path
        // is deleted, if it exists.
        if (!savedSettings.getImageName().equalsIgnoreCase(settings.getImageName())) {
            File toDelete = new File(savedSettings.getImagePath());
            if (toDelete.exists()) {
                toDelete.delete();
            }
        }

        // The saved state becomes a fresh copy, so later edits to settings do not change it.
        savedSettings = settings.copy(false);
        parent.forwardEvent(position.x, position.y, savedSettings);

        if (typeChanged) {
            // A type change, for example from button to link, asks the ConnectionManager to
            // refresh the parent's open page.
            ConnectionManager.getInstance().refreshPage(parent.openPageId);
        }

        modified = false;
        return true;
    }

    /**
     * List sizes are checked first, and only the lists of the current control type apply. After
     * that, the full serialized profiles are compared.
     */
    public boolean hasUnsavedChanges() {
        // Example: a button's primary list showing 3 items while settings holds 2 returns true
        // without serializing anything. For a link, only the command list is checked, since the
        // other getters return null.
        if (getPrimaryList() != null && getPrimaryList().getItems().size() != settings.getPrimaryActions().size()) {
            return true;
        }

        if (getSecondaryList() != null && getSecondaryList().getItems().size() != settings.getSecondaryActions().size()) {
            return true;
        }

        if (getCommandList() != null && getCommandList().getItems().size() != settings.getCommandActions().size()) {
            return true;
        }

        if (!savedSettings.serialize(false).equals(settings.serialize(false))) {
            return true;
        }

        return false;
    }

    /**
     * After the image is set, buttons refresh their actions and links refresh their preview.
     * Shortcut controls get no extra step.
     */
    public void loadImage(File file) {
        currentControl.setImageFile(file);

        if (this.currentControl instanceof ButtonControl) {
            ((ButtonControl) this.currentControl).refreshActions();
        } else if (this.currentControl instanceof LinkControl) {
            ((LinkControl) this.currentControl).refreshPreview();
        }
    }

    public void filterActions(String data, ArrayList<ActionData> filterData) {
        if (this.currentControl instanceof ButtonControl) {
            ((ButtonControl) this.currentControl).filterActions(data, filterData);
        }
    }

    public String getMainId() {
        return parent.openPageId;
    }

    public GridPosition getPosition() {
        return position;
    }

    /**
     * Sends the button image to all connected clients, followed by the action image.
     */
    public void sendImageToMobile() {
        String fileName = this.settings.getImageName();
        // A null or blank image name skips the main image, but the action image is still
        // attempted.
        if (fileName != null && !fileName.isBlank()) {
            String fullPath = AppDirectories.getImagesDirectory() + File.separator + this.settings.getImageName();

            File file = new File(fullPath);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    String imgData = FileEncoder.encode(file);
                    JSONObject json = new JSONObject();
                    json.put("COMMUNICATION_RESULT_IMAGE_NAME", this.settings.getImageName());
                    json.put("COMMUNICATION_RESULT_IMAGE", imgData);
                    json.put("x", position.x);
                    json.put("y", position.y);
                    // Every connected client gets the file with the parent's open page id and this
                    // position. The final false marks it as the main image.
                    for (ConnectedDevice client : ConnectionManager.getInstance().getClients()) {
                        client.sendImage(MainStage.instance.openPageId, position.x, position.y, file, this.settings.getImageName(), false);
                    }
                }
            } else {
                // File did not exist add a log to the system.
                Logger.getInstance().warning("Connection", "Could not send image to mobile because it does not exist: " + file.getAbsolutePath());
            }
        }
        sendActionImage();
    }

    /**
     * Sends the action image of the button to all connected clients.
     */
    public void sendActionImage() {
        String fileName = "";
        String action = this.settings.getActionImageName();
        if (action == null || action.isBlank()) {
            // Example: with no action image name and the image "btn.png", the file sent is
            // "ia_btn.png".
            fileName = "ia_" + this.settings.getImageName();
        } else {
            fileName = action;
        }

        String fullPath = AppDirectories.getImagesDirectory() + File.separator + fileName;

        File file = new File(fullPath);
        // A missing file or a directory ends the method silently, with no log entry.
        if (!file.exists()) return;
        if (file.isDirectory()) return;
        String imgData = FileEncoder.encode(file);
        JSONObject json = new JSONObject();
        json.put("COMMUNICATION_RESULT_IMAGE_NAME", fileName);
        json.put("COMMUNICATION_RESULT_IMAGE", imgData);
        json.put("x", position.x);
        json.put("y", position.y);
        for (ConnectedDevice client : ConnectionManager.getInstance().getClients()) {
            // The final true marks this as the action image for the client.
            client.sendImage(MainStage.instance.openPageId, position.x, position.y, file, fileName, true);
        }
    }

    private HBox buildButtonBar() {

        HBox buttonBox = new HBox();
        buttonBox.setAlignment(Pos.BOTTOM_RIGHT);

        // create cancel button
        Button cancelBtn = new Button(Messages.get("General_cancel"));
        // The large preferred width and ALWAYS grow let the three buttons stretch to share the
        // bar's full width.
        cancelBtn.setPrefWidth(2500);
        cancelBtn.getStyleClass().add("tertiaryButton");
        cancelBtn.setStyle("-fx-background-radius: 8px;");
        // Cancel closes without saving. Unsaved edits are dropped and no confirmation is asked.
        cancelBtn.setOnAction(e -> {
            if (!busy.get()) {
                closeFrame();
            }

            if (TouchObjectFrame.this != null) {
                TouchObjectFrame.this.busy.set(false);
            }
        });
        cancelBtn.setFocusTraversable(false);
        // create apply button
        Button applyBtn = new Button(Messages.get("General.apply"));
        applyBtn.setPrefWidth(2500);
        applyBtn.getStyleClass().add("secundaryButton");
        applyBtn.setStyle("-fx-background-radius: 8px;");
        // Apply saves and keeps the window open.
        applyBtn.setOnAction(e -> {
            if (!busy.get()) {
                saveSettings();
                saveWindowSize();
                clearControlState();
            }
            if (TouchObjectFrame.this != null) {
                TouchObjectFrame.this.busy.set(false);
            }
        });
        applyBtn.setFocusTraversable(false);

        // create ok button
        Button okBtn = new Button(Messages.get("General_save") + " & " + Messages.get("General.close"));
        okBtn.setPrefWidth(2500);
        okBtn.getStyleClass().add("primaryButton");
        okBtn.setStyle("-fx-background-radius: 8px;");

        okBtn.setOnAction(e -> {
            if (!busy.get()) {
                boolean ok = saveSettings();
                saveWindowSize();
                clearControlState();
                // Only close window if the save was successful
                if (ok) {
                    parent = null;
                    hide();
                    disposeSettings();
                    TouchObjectFrame.this.release();
                }
            }

            if (TouchObjectFrame.this != null) {
                TouchObjectFrame.this.busy.set(false);
            }
        });
        okBtn.setFocusTraversable(false);
        // add buttons to their container

        buttonBox.getChildren().add(cancelBtn);
        buttonBox.getChildren().add(applyBtn);
        buttonBox.getChildren().add(okBtn);

        HBox.setHgrow(cancelBtn, Priority.ALWAYS);
        HBox.setHgrow(applyBtn, Priority.ALWAYS);
        HBox.setHgrow(okBtn, Priority.ALWAYS);
        // Outer edges get 8 and inner edges 4, so the gap between neighbouring buttons is also 8
        // (4 + 4).
        HBox.setMargin(okBtn, new Insets(0, 8, 8, 4));

        HBox.setMargin(applyBtn, new Insets(0, 4, 8, 4));
        HBox.setMargin(cancelBtn, new Insets(0, 4, 8, 8));

        return buttonBox;
    }

    /**
     * Closes with no save prompt. The order matters, because release must come last.
     */
    private void closeFrame() {
        // Close frame without confirmation
        saveWindowSize();
        clearControlState();
        parent = null;
        hide();
        disposeSettings();
        TouchObjectFrame.this.release();
    }

    @Subscribe
    public void onThemeChanged(ThemeChangedEvent msg) {
        // Rebuilds the left selector pane so that it picks up the new theme style.
        refresh(true);
    }

    @Subscribe
    public void onRedrawActionsLists(RedrawActionsListsEvent msg) {
        // Rebuild the list views
        if (this.currentControl != null && this.currentControl.getExtras() != null) {
            this.currentControl.getExtras().redraw();
        }
    }

    @Subscribe
    public void onUpdateActionsListsWithObsSceneRenameMsg(ObsSceneRenameMsg msg) {
        if (this.currentControl != null && this.currentControl.getExtras() != null) {
            this.currentControl.getExtras().renameScene(msg.getOldName(), msg.getNewName());
        }
    }

    @Subscribe
    public void onActionEnabledChanged(ActionEnabledChangedEvent msg) {
        if (this.currentControl != null && this.currentControl.getExtras() != null) {
            this.currentControl.getExtras().refreshEnabledState();
        }
    }

    public Profile getSettings() {
        return settings;
    }

    /**
     * Any control that is neither a button nor a shortcut is treated as a LinkControl.
     */
    public Node getControlNode() {

        if (this.currentControl instanceof ButtonControl) {
            return ((ButtonControl) this.currentControl).getControlNode();
        } else if (this.currentControl instanceof ShortcutControl) {
            return ((ShortcutControl) this.currentControl).getControlNode();
        } else {
            return ((LinkControl) this.currentControl).getControlNode();
        }
    }

    /**
     * Returns null for anything other than a ButtonControl. hasUnsavedChanges relies on that to
     * skip the list.
     */
    public ExtraOptions getPrimaryList() {

        if (this.currentControl instanceof ButtonControl) {
            return ((ButtonControl) this.currentControl).getPrimaryList();
        }

        return null;
    }

    public ExtraOptions getSecondaryList() {

        if (this.currentControl instanceof ButtonControl) {
            return ((ButtonControl) this.currentControl).getSecondaryList();
        }

        return null;
    }

    /**
     * Only a LinkControl has a command list. Other controls give null.
     */
    public ExtraOptions getCommandList() {

        if (this.currentControl instanceof LinkControl) {
            return ((LinkControl) this.currentControl).getCommandList();
        }

        return null;
    }

    /**
     * Unlike hasUnsavedChanges, this loads the control first and compares only the serialized
     * profiles, with no list-size checks.
     */
    public boolean isModified() {
        currentControl.load();

        // Compare settings
        boolean isModified = !savedSettings.serialize(false).equals(settings.serialize(false));

        if (isModified) {
            return true;
        }

        return false;
    }

    /**
     * Defers closeFrame to the JavaFX application thread, so it can be called from other threads.
     */
    public void closeLater() {
        Platform.runLater(() -> closeFrame());
    }

    public CategoryPanel getCurrentControl() {
        return currentControl;
    }

    /**
     * The null check means repeated show events never start a second timer. The task first runs
     * immediately, then every 100 ms on the Timer's own background thread.
     */
    private void startRefreshTimer() {
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            RefreshTask refreshTask = new RefreshTask(this);

            this.refreshTimer.schedule(refreshTask, 0, 100);
        }
    }

    /**
     * A cancelled Timer cannot be reused, so the field is cleared and the next startRefreshTimer
     * creates a new one.
     */
    private void stopRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

}
