/*
 * Builds a window title bar as a BorderPane, with the constructor storing the title and owning
 * frame and creating every control once. The layout depends on the platform: on macOS the close
 * button sits left of the title and only the options button goes right. Elsewhere the title and
 * mouse-position label go left, and the profile and theme selectors (when the preference allows),
 * options, maximize and close go right. Selector changes are written to Pref and announced on the
 * EventBus, and updatePosition refreshes the position text whenever a caller invokes it.
 */
package app.core.category;

import app.buttons.ToolWindow;
import app.core.events.ProfileChangedEvent;
import app.core.events.ThemeChangedEvent;
import app.core.model.ListItem;
import app.core.theme.OptionsCodec;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.TouchObjectFrame;
import app.http.DesktopUtils;
import app.http.EventBus;
import app.http.MouseUtils;
import app.http.PlatformUtils;

import java.awt.Point;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class TitleBar extends BorderPane {

    private Label titleLabel;
    private Label positionLabel;

    private String title = "";

    /**
     * Read by the options menu and the process tool window handlers to place their windows, so it
     * must be non-null whenever those can be triggered.
     */
    TouchObjectFrame owner;

    public TitleBar(TouchObjectFrame container, String title) {
        this.title = title;
        owner = container;
        buildUi();
    }

    private void buildUi() {

        getStyleClass().add("generalTitleBar");

        titleLabel = new Label(title);
        titleLabel.getStyleClass().add("generalTitleBarText");

        positionLabel = new Label("");
        positionLabel.setStyle("-fx-text-fill: #777777;");

        // The 30-pixel left margin only takes effect on the non-Mac layout, where the label is
        // placed in the left HBox.
        HBox.setMargin(positionLabel, new Insets(10, 0, 0, 30));

        HBox panelButtons = new HBox(10);

        Button btnClose = new Button();
        btnClose.getStyleClass().add("exitButton");
        if (PlatformUtils.isMac()) {
            btnClose.getStyleClass().add("exitButtonMac");
        } else {
            btnClose.getStyleClass().add("exitButtonWin");
        }

        btnClose.setFocusTraversable(false);
        btnClose.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                // The window is looked up at click time from the label's scene, so the bar must be
                // inside a shown Stage by then.
                Stage stage = (Stage)titleLabel.getScene().getWindow();
                stage.close();
            }
        });

        Button maximizeButton = new Button();
        maximizeButton.getStyleClass().add("maxButton");
        maximizeButton.setFocusTraversable(false);
        maximizeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                Stage stage = (Stage)titleLabel.getScene().getWindow();
                stage.setMaximized(!stage.isMaximized());
            }
        });

        ComboBox<ListItem> profileSelectorCombo = new ComboBox<>();
        profileSelectorCombo.getStyleClass().add("SettingsComboBox");
        // Cells are reused, so empty or null cells must clear both text and background style, or
        // they keep a previous item's look; the theme cells follow the same rule.
        profileSelectorCombo.setCellFactory(listView -> new ListCell<ListItem>() {
            @Override
            protected void updateItem(ListItem item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.getName());
                    setStyle("-fx-background-color: #333333;");
                }
            }
        });
        profileSelectorCombo.setFocusTraversable(false);

        VBox.setMargin(profileSelectorCombo, new Insets(0, 10, 0, 10));

        profileSelectorCombo.getItems().addAll(OptionsCodec.getProfileItems());

        // Both old and new must be non-null. The first selection, made by setValue below while old
        // is still null, therefore neither saves the preference nor posts ProfileChangedEvent;
        // only later changes do.
        profileSelectorCombo.getSelectionModel().selectedItemProperty().addListener((observableValue, oldSelection, newSelection) -> {
            if (newSelection != null && oldSelection != null) {
                Pref.getInstance().setProfileId(newSelection.getId());
                EventBus.getInstance().post(new ProfileChangedEvent(newSelection.getId()));
            }
        });

        profileSelectorCombo.setValue(OptionsCodec.findProfileItem(Pref.getInstance().getProfileId()));
        HBox.setMargin(profileSelectorCombo, new Insets(5, 0, 0, 0));

        ComboBox<String> themeSelectorCombo = new ComboBox<>();
        themeSelectorCombo.getStyleClass().add("SettingsComboBox");
        themeSelectorCombo.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: #333333;");
                }
            }
        });

        VBox.setMargin(themeSelectorCombo, new Insets(0, 10, 0, 10));
        themeSelectorCombo.getItems().addAll(OptionsCodec.getThemeNames());
        themeSelectorCombo.getSelectionModel().selectedItemProperty().addListener((observableValue, oldSelection, newSelection) -> {
            if (newSelection != null && oldSelection != null) {
                // The theme is reloaded before ThemeChangedEvent is posted, so subscribers already
                // see the new theme when they react. As with profiles, the initial setValue does
                // not trigger this.
                Pref.getInstance().setThemeId(OptionsCodec.getThemeId(newSelection));
                OptionsCodec.reloadTheme();
                EventBus.getInstance().post(new ThemeChangedEvent());
            }
        });
        themeSelectorCombo.setValue(OptionsCodec.getThemeName(Pref.getInstance().getThemeId()));
        themeSelectorCombo.setFocusTraversable(false);
        HBox.setMargin(themeSelectorCombo, new Insets(5, 0, 0, 0));

        Button showOptionsMenu = new Button();
        showOptionsMenu.getStyleClass().add("settingsButton");

        Tooltip optionsTooltip = new Tooltip(Messages.get("MainScreen.tooltip.quick_actions"));
        // Duration takes milliseconds, so the tooltip appears after 1 ms, almost at once.
        optionsTooltip.setShowDelay(new Duration(1.0));
        optionsTooltip.setStyle("-fx-font-size: 12px;");
        showOptionsMenu.setTooltip(optionsTooltip);
        showOptionsMenu.setFocusTraversable(false);
        showOptionsMenu.setOnAction(actionEvent -> {
            // A fresh menu is built on every click, so its texts are read from Messages each time
            // it opens.
            ContextMenu optionsMenu = new ContextMenu();

            MenuItem processesMenuItem = new MenuItem();
            processesMenuItem.setText(Messages.get("Tools.label_show_current_processes"));
            processesMenuItem.setOnAction(e -> {
                // The shared isShowing flag keeps a second process window from opening while one
                // is already shown.
                if (!ToolWindow.isShowing.get()) {
                    ToolWindow toolWindow = new ToolWindow();
                    toolWindow.initOwner(owner);
                    // Computes the top-left corner that centres a 700x400 window over the owner's
                    // current bounds.
                    Point xy = DesktopUtils.centerPosition(700.0, 400.0, owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
                    toolWindow.setX(xy.x);
                    toolWindow.setY(xy.y);
                    toolWindow.show();
                }
            });
            optionsMenu.getItems().add(processesMenuItem);

            optionsMenu.getItems().add(new SeparatorMenuItem());

            MenuItem faqMenuItem = new MenuItem();
            faqMenuItem.setText(Messages.get("General_faq"));
            faqMenuItem.setOnAction(e -> DesktopUtils.openUrl("https://www.vendor.example/faq.php"));
            optionsMenu.getItems().add(faqMenuItem);

            MenuItem guidesMenuItem = new MenuItem();
            guidesMenuItem.setText(Messages.get("GuidesAndHelp.tab_label_guides"));
            guidesMenuItem.setOnAction(e -> DesktopUtils.openUrl("https://www.vendor.example/blog/post/tutorials/get_started.php"));
            optionsMenu.getItems().add(guidesMenuItem);

            MenuItem docsMenuItem = new MenuItem();
            docsMenuItem.setText(Messages.get("General.label_actions_documentation"));
            docsMenuItem.setOnAction(e -> DesktopUtils.openUrl("https://www.vendor.example/docs/"));
            optionsMenu.getItems().add(docsMenuItem);

            // The screen x is the button's layout x plus the owner's x plus the parent box's
            // layout x, and y is the owner's top plus the button height. For example, owner at
            // (100, 50), box at 800 and a 30-high button at 40 gives (940, 80), just below the
            // bar.
            optionsMenu.show(showOptionsMenu, showOptionsMenu.getLayoutX() + owner.getX() + showOptionsMenu.getParent().getLayoutX(), owner.getY() + showOptionsMenu.getHeight());

        });

        // On macOS the selectors, maximize button and position label are never added, so
        // updatePosition changes text that is not on screen.
        if (PlatformUtils.isMac()) {
            HBox titleBox = new HBox(10);
            titleBox.getChildren().add(btnClose);
            titleBox.getChildren().add(titleLabel);

            setLeft(titleBox);
            panelButtons.getChildren().add(showOptionsMenu);
            setRight(panelButtons);
        } else {

            // The selectors are shown only when this preference is on, but their listeners and
            // initial values are set up either way.
            if (Pref.getInstance().isSelectorsInTitleBar()) {
                panelButtons.getChildren().add(profileSelectorCombo);
                panelButtons.getChildren().add(themeSelectorCombo);
            }
            panelButtons.getChildren().add(showOptionsMenu);

            panelButtons.getChildren().add(maximizeButton);
            panelButtons.getChildren().add(btnClose);
            setRight(panelButtons);

            HBox titleBox = new HBox(10);
            titleBox.getChildren().add(titleLabel);
            titleBox.getChildren().add(positionLabel);
            setLeft(titleBox);
        }
    }

    /**
     * The options menu and tool window handlers read owner, so call this only once they can no
     * longer be triggered.
     */
    public void clearOwner() {
        this.owner = null;
    }

    public void updatePosition() {
        // Coordinates are cast to int, dropping fractions. For example, a pointer at 120.7, 45.2
        // shows as "( <label> 120, 45 )".
        positionLabel.setText("(" + " " + Messages.get("General.current_mouse_position") + " " + (int)MouseUtils.getX() + ", " + (int) MouseUtils.getY() + " )");
    }
}
