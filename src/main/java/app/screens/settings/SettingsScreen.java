package app.screens.settings;

import app.core.common.AppDirectories;
import app.core.update.UpdateChecker;
import app.core.utilities.Pref;
import app.diag.ScreenTab;
import app.frames.Messages;
import app.http.AppSettings;
import app.http.EventBus;
import app.screens.settings.events.SettingsItemChangedEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Settings tab: the settings of Pref and AppSettings in sub-tabs (0 General, 1 Connection,
 * 2 Security, 3 Appearance, 4 Data, 5 Logs, 6 Updates, 7 OBS, 8 Twitch). A change is saved at
 * once and posts SettingsItemChangedEvent. The Data sub-tab also lists the backups.
 */
public class SettingsScreen extends ScreenTab {

    /**
     * Sub-tabs 0 to 8. Labels come from Settings.tab_0 to Settings.tab_8, and an item with a tab
     * of 9 or more is never shown.
     */
    static final int TAB_COUNT = 9;
    /**
     * This sub-tab also lists the backups.
     */
    static final int TAB_DATA = 4;

    /** Where a setting is kept. */
    enum Store { PREF, APP }

    /** What kind of control edits a setting. */
    enum Kind { BOOL, INT, TEXT }

    /**
     * One setting: its sub-tab, store, key, kind and the value used when it is not set.
     */
    record Item(int tab, Store store, String key, Kind kind, String def) {
    }

    /**
     * Rows appear in list order within a sub-tab. Keys must be unique, since controls are kept by
     * key and a duplicate would replace the earlier control.
     */
    static final List<Item> ITEMS = Arrays.asList(
            new Item(0, Store.PREF, "devTools", Kind.BOOL, "false"),
            new Item(0, Store.PREF, "closeOnEscape", Kind.BOOL, "true"),
            new Item(0, Store.PREF, "selectorsInTitleBar", Kind.BOOL, "true"),
            new Item(0, Store.PREF, "usePremadeControls", Kind.BOOL, "false"),
            new Item(0, Store.PREF, "firewallWarningDisabled", Kind.BOOL, "false"),
            new Item(1, Store.PREF, "port", Kind.INT, String.valueOf(Pref.DEFAULT_PORT)),
            new Item(1, Store.PREF, "udpPort", Kind.INT, String.valueOf(Pref.DEFAULT_UDP_PORT)),
            new Item(1, Store.PREF, "wifiPort", Kind.INT, String.valueOf(Pref.DEFAULT_WIFI_PORT)),
            new Item(1, Store.PREF, "androidPort", Kind.INT, String.valueOf(Pref.DEFAULT_ANDROID_PORT)),
            new Item(2, Store.APP, "secureConnection", Kind.BOOL, "false"),
            new Item(3, Store.PREF, "thumbSize", Kind.INT, "128"),
            new Item(TAB_DATA, Store.APP, "overrideDataFolder", Kind.TEXT, ""),
            new Item(5, Store.PREF, "logRegexMode", Kind.BOOL, "false"),
            new Item(6, Store.APP, "updateUrl", Kind.TEXT, UpdateChecker.DEFAULT_URL),
            new Item(6, Store.APP, "enabledLegacySettings", Kind.BOOL, "false"),
            new Item(7, Store.APP, "obsHost", Kind.TEXT, "127.0.0.1"),
            new Item(7, Store.APP, "obsPort", Kind.INT, "4455"),
            new Item(7, Store.APP, "obsPassword", Kind.TEXT, ""),
            new Item(8, Store.APP, "twitchUserId", Kind.TEXT, "")
    );

    private final TabPane tabPane = new TabPane();
    private final Map<String, Control> controls = new HashMap<>();
    private ListView<String> backupsList;
    private boolean updating;

    public SettingsScreen() {
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        for (int i = 0; i < TAB_COUNT; i++) {
            Tab tab = new Tab(Messages.get("Settings.tab_" + i));
            tab.setContent(buildTab(i));
            tabPane.getTabs().add(tab);
        }
        VBox.setVgrow(tabPane, Priority.ALWAYS);
        getChildren().add(tabPane);
    }

    /** The stored value of a setting, or its default. */
    static String read(Item item) {
        if (item.store() == Store.PREF) {
            String v = Pref.get().getString(item.key());
            // An empty Pref string counts as unset and reads as the default. A Pref text setting
            // cleared to empty therefore shows its default again.
            return v.isEmpty() ? item.def() : v;
        }
        return AppSettings.get().getString(item.key(), item.def());
    }

    /** Saves a setting and tells the listeners. */
    static void write(Item item, String value) {
        if (item.store() == Store.PREF) {
            Pref.get().putString(item.key(), value);
        } else {
            AppSettings.get().setString(item.key(), value);
        }
        // Posted on every write, which for a text field means every accepted keystroke.
        EventBus.get().post(new SettingsItemChangedEvent(item.key()));
    }

    private Node buildTab(int index) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(16));
        for (Item item : ITEMS) {
            if (item.tab() == index) {
                box.getChildren().add(buildRow(item));
            }
        }
        if (index == TAB_DATA) {
            backupsList = new ListView<>();
            backupsList.setPrefHeight(200);
            box.getChildren().addAll(new Label(Messages.get("Settings.label_backups")), backupsList);
            fillBackups();
        }
        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        return scroll;
    }

    private Node buildRow(Item item) {
        Label label = new Label(Messages.get("Settings." + item.key()));
        label.setMinWidth(380);
        label.setMaxWidth(380);
        label.setWrapText(true);
        Control control;
        if (item.kind() == Kind.BOOL) {
            CheckBox box = new CheckBox();
            // parseBoolean reads anything but "true", ignoring case, as false.
            box.setSelected(Boolean.parseBoolean(read(item)));
            box.selectedProperty().addListener((o, was, now) -> {
                // refreshItems sets updating, so putting stored values back into controls does not
                // save them again.
                if (!updating) {
                    write(item, String.valueOf(now));
                }
            });
            control = box;
        } else {
            TextField field = new TextField(read(item));
            field.setPrefWidth(280);
            field.textProperty().addListener((o, was, now) -> {
                if (updating) {
                    return;
                }
                // A port or size is saved only while the text is a whole number.
                if (item.kind() == Kind.INT && !now.trim().matches("\\d+")) {
                    return;
                }
                write(item, now.trim());
            });
            control = field;
        }
        // reloadAll clears this map before the rows are built again.
        controls.put(item.key(), control);
        HBox row = new HBox(12, label, control);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private void fillBackups() {
        // listFiles returns null when the folder is missing or cannot be read. The list is then
        // left empty.
        File[] files = new File(AppDirectories.getBackupsFolder()).listFiles((dir, name) -> name.endsWith(".zip"));
        backupsList.getItems().clear();
        if (files != null) {
            // Sorted by path, which comes down to name order as all files share one folder.
            Arrays.sort(files);
            for (File file : files) {
                backupsList.getItems().add(file.getName());
            }
        }
    }

    /** The control editing the setting, for tests and showSetting. */
    Control getControl(String key) {
        return controls.get(key);
    }

    /** The backup file names listed in the Data sub-tab. */
    List<String> getBackupNames() {
        return backupsList.getItems();
    }

    public int getSelectedTab() {
        return tabPane.getSelectionModel().getSelectedIndex();
    }

    public void selectTab(int index) {
        if (index >= 0 && index < tabPane.getTabs().size()) {
            tabPane.getSelectionModel().select(index);
        }
    }

    /**
     * Puts the stored values back into the controls (after a change made elsewhere).
     */
    public void refreshItems() {
        updating = true;
        try {
            for (Item item : ITEMS) {
                Control control = controls.get(item.key());
                String value = read(item);
                if (control instanceof CheckBox box) {
                    box.setSelected(Boolean.parseBoolean(value));
                } else if (control instanceof TextField field && !field.getText().trim().equals(value)) {
                    field.setText(value);
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Re-reads the values and the backups list.
     */
    public void reload() {
        refreshItems();
        fillBackups();
    }

    /**
     * Rebuilds every sub-tab, keeping the selected one.
     */
    public void reloadAll() {
        // The selection is kept by index, since every tab's content is replaced.
        int selected = getSelectedTab();
        controls.clear();
        for (int i = 0; i < TAB_COUNT; i++) {
            // Building TAB_DATA creates a new backups list and fills it.
            tabPane.getTabs().get(i).setContent(buildTab(i));
        }
        selectTab(selected);
    }

    /**
     * Opens the sub-tab of the setting and puts the focus on it.
     */
    public void showSetting(String key) {
        // A key not in ITEMS changes nothing.
        for (Item item : ITEMS) {
            if (item.key().equals(key)) {
                selectTab(item.tab());
                controls.get(key).requestFocus();
                return;
            }
        }
    }

    @Override
    public void refresh() {
        reload();
    }
}
