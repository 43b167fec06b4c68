package app.screens.pages;

import app.core.model.Page;
import app.core.pages.PageManager;
import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Side panel of the Pages tab: the list of pages (a click opens the page), with buttons to add,
 * rename and delete pages and to change a page's grid size. A third page and grid sizes other
 * than 4 x 2 need Pro (PageManager asks the licence gate).
 */
public class ButtonTopologyPanel extends VBox {

    private final ListView<Page> pageList = new ListView<>();
    private MainStageButtonsPane buttonsPane;

    public ButtonTopologyPanel() {
        super(8);
        setPadding(new Insets(16));
        setPrefWidth(240);
        pageList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(Page item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.getName());
            }
        });
        // Selecting a page opens it in the grid. openPage calls showSelected back, which skips the
        // page already selected, so the two do not loop.
        pageList.getSelectionModel().selectedItemProperty().addListener((o, a, page) -> {
            if (page != null && buttonsPane != null) {
                buttonsPane.openPage(page.getId());
            }
        });
        // unfocused, so Ctrl+A reaches the main window's shortcuts (select every button)
        pageList.setFocusTraversable(false);
        VBox.setVgrow(pageList, Priority.ALWAYS);

        Button add = new Button(Messages.get("Pages.button_add_page"));
        add.setOnAction(e -> {
            TextInputDialog dlg = new TextInputDialog(Messages.get("Pages.new_page_name"));
            dlg.setHeaderText(Messages.get("Pages.button_add_page"));
            dlg.showAndWait().ifPresent(name -> {
                // addPage may return null, for example when a third page needs Pro. The list is
                // re-read either way, and only a created page gets selected.
                Page page = PageManager.get().addPage(name);
                refresh();
                if (page != null) {
                    // The selection listener then opens the new page in the grid.
                    pageList.getSelectionModel().select(page);
                }
            });
        });
        Button delete = new Button(Messages.get("Pages.button_delete_page"));
        delete.setOnAction(e -> {
            Page page = pageList.getSelectionModel().getSelectedItem();
            // Only a delete that PageManager reports as done refreshes the list and grid. The grid
            // then falls back to the first page, as the shown one is gone.
            if (page != null && PageManager.get().deletePage(page.getId())) {
                refresh();
                reloadPane();
            }
        });
        Button rename = new Button(Messages.get("Pages.button_rename_page"));
        rename.setOnAction(e -> {
            Page page = pageList.getSelectionModel().getSelectedItem();
            if (page != null) {
                TextInputDialog dlg = new TextInputDialog(page.getName());
                dlg.setHeaderText(Messages.get("Pages.button_rename_page"));
                dlg.showAndWait().ifPresent(name -> {
                    PageManager.get().renamePage(page.getId(), name);
                    // Only the cells are redrawn here. reloadPane re-reads the page box above the
                    // grid.
                    pageList.refresh();
                    reloadPane();
                });
            }
        });
        Button size = new Button(Messages.get("Pages.button_grid_size"));
        size.setOnAction(e -> {
            Page page = pageList.getSelectionModel().getSelectedItem();
            if (page != null) {
                TextInputDialog dlg = new TextInputDialog(page.getColumns() + "x" + page.getRows());
                dlg.setHeaderText(Messages.get("Pages.label_grid_size"));
                dlg.showAndWait().ifPresent(text -> {
                    // Example: "6 X 3" becomes "6 x 3", splits into "6 " and " 3", and is trimmed
                    // to 6 columns and 3 rows. "6x3x1" or "6x" give other than two parts and are
                    // ignored.
                    String[] parts = text.toLowerCase().split("x");
                    try {
                        // A refused size, such as anything but 4 x 2 without Pro, leaves the grid
                        // as it was.
                        if (parts.length == 2 && PageManager.get().setGridSize(page.getId(),
                                Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()))) {
                            reloadPane();
                        }
                    } catch (NumberFormatException ex) {
                        // not "columns x rows": the size stays
                    }
                });
            }
        });
        getChildren().addAll(pageList, new HBox(8, add, rename), new HBox(8, size, delete));
        refresh();
    }

    /**
     * includePopUps is false because the pane opens no pop-ups.
     */
    private void reloadPane() {
        if (buttonsPane != null) {
            buttonsPane.reload(false);
        }
    }

    void setButtonsPane(MainStageButtonsPane pane) {
        this.buttonsPane = pane;
    }

    /** Marks the page the grid shows, so rename, delete and grid size act on it. */
    void showSelected(String pageId) {
        for (Page p : pageList.getItems()) {
            // The identity check avoids selecting again, which would fire the listener and reopen
            // the page.
            if (p.getId().equals(pageId) && pageList.getSelectionModel().getSelectedItem() != p) {
                pageList.getSelectionModel().select(p);
            }
        }
    }

    /** Re-reads the page list; the marked page stays marked. */
    public void refresh() {
        Page marked = pageList.getSelectionModel().getSelectedItem();
        // setAll puts in the Page objects as read now, so the marked page is found again by id
        // rather than by identity.
        pageList.getItems().setAll(PageManager.get().getPages());
        showSelected(marked == null ? "" : marked.getId());
    }

    /** Disabled while editing is locked (for example an outdated device is connected). */
    public void setEnabledState(boolean enabled) {
        setDisable(!enabled);
    }
}
