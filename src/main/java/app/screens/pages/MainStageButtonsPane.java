package app.screens.pages;

import app.buttons.ButtonGrid;
import app.core.logging.Logger;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.pages.PageManager;
import app.diag.MainStage;
import app.diag.ScreenTab;
import app.frames.TouchObjectFrame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The Pages tab: a page selector over the button grid of the current page. Copy, paste and delete
 * act on the selected button (after Ctrl+A on every button); the side panel (page list or premade
 * controls) sits at the right.
 */
public class MainStageButtonsPane extends ScreenTab {

    private final MainStage stage;
    private final ComboBox<Page> pageBox = new ComboBox<>();
    private final ButtonGrid buttonGrid = new ButtonGrid();
    private Node sidePanel;
    /**
     * LinkedHashMap keeps the copied buttons in selection order, keyed by the cell each came from.
     */
    private final Map<GridPosition, Profile> copied = new LinkedHashMap<>();

    public MainStageButtonsPane(MainStage stage) {
        this.stage = stage;
        setSpacing(12);
        setPadding(new Insets(16));
        pageBox.setCellFactory(l -> new PageCell());
        pageBox.setButtonCell(new PageCell());
        pageBox.setOnAction(e -> {
            Page p = pageBox.getValue();
            // openPage sets the box's value, which fires this handler again. The check against the
            // shown page ends that round.
            if (p != null && p != buttonGrid.getPage()) {
                openPage(p.getId());
            }
        });
        VBox.setVgrow(buttonGrid, Priority.ALWAYS);
        getChildren().addAll(pageBox, buttonGrid);
        // No page is shown yet, so this opens the first page.
        reload(false);
    }

    /** The page list or premade panel beside the grid; a page list opens pages here. */
    public void setSidePanel(Node panel) {
        this.sidePanel = panel;
        if (panel instanceof ButtonTopologyPanel) {
            ((ButtonTopologyPanel) panel).setButtonsPane(this);
            ((ButtonTopologyPanel) panel).showSelected(buttonGrid.getPage() == null ? "" : buttonGrid.getPage().getId());
        }
    }

    public Node getSidePanel() {
        return sidePanel;
    }

    public ButtonGrid getButtonGrid() {
        return buttonGrid;
    }

    /**
     * Re-reads the page list and shows the current page again (the first page when it is gone).
     * The pages screen opens no pop-ups of its own, so includePopUps changes nothing.
     */
    public void reload(boolean includePopUps) {
        Page current = buttonGrid.getPage();
        pageBox.getItems().setAll(PageManager.get().getPages());
        // Looked up again by id, since the page may have been deleted or replaced by a new object.
        Page show = current == null ? null : PageManager.get().getPage(current.getId());
        openPage(show != null ? show.getId() : PageManager.get().getFirstPage().getId());
    }

    /** Shows the page with this id; it becomes the page the editors and devices refer to. */
    public void openPage(String pageId) {
        Page page = PageManager.get().getPage(pageId);
        if (page == null) {
            return;
        }
        // A page added since the last reload is put into the box before it is set as the value.
        if (!pageBox.getItems().contains(page)) {
            pageBox.getItems().setAll(PageManager.get().getPages());
        }
        pageBox.setValue(page);
        if (stage != null) {
            stage.openPageId = page.getId();
        }
        buttonGrid.setPage(page);
        // Keeps the side list in step when the page changes from the box or from code.
        if (sidePanel instanceof ButtonTopologyPanel) {
            ((ButtonTopologyPanel) sidePanel).showSelected(pageId);
        }
    }

    /**
     * The button editor saved the button at x, y: it is stored in the page and redrawn, and the
     * editor sends the button's images to the devices.
     */
    public void placeButton(int x, int y, Profile button) {
        GridPosition pos = new GridPosition(x, y);
        buttonGrid.placeButton(button, pos);
        // Button editors are matched by position alone. Every open editor for this cell resends
        // its images.
        for (Window w : Window.getWindows()) {
            if (w instanceof TouchObjectFrame && pos.equals(((TouchObjectFrame) w).getPosition())) {
                ((TouchObjectFrame) w).sendImageToMobile();
            }
        }
    }

    /** Selects (highlights) the button at x, y. */
    public void showButton(int x, int y) {
        buttonGrid.select(x, y);
    }

    @Override
    public void selectAll() {
        buttonGrid.selectAll();
    }

    @Override
    public void copy() {
        List<GridPosition> positions = buttonGrid.getSelectedPositions();
        // An empty selection keeps the previous copy. Otherwise it is replaced, and empty cells
        // are skipped.
        if (!positions.isEmpty() && buttonGrid.getPage() != null) {
            copied.clear();
            for (GridPosition pos : positions) {
                Profile p = buttonGrid.getPage().getButton(pos.x, pos.y);
                if (p != null) {
                    // Copied now, so edits made after Ctrl+C do not change what is pasted.
                    copied.put(pos, p.copy(false));
                }
            }
        }
    }

    /** One copied button goes to the selected cell; otherwise each goes to its own position. */
    @Override
    public void paste() {
        GridPosition selected = buttonGrid.getSelectedPosition();
        for (Map.Entry<GridPosition, Profile> e : copied.entrySet()) {
            // Example: one button copied from 0,0 with cell 2,1 selected lands on 2,1. Two buttons
            // copied from 0,0 and 1,0 go back to 0,0 and 1,0. Each paste makes new image files.
            buttonGrid.placeButton(withOwnImage(e.getValue()), selected != null && copied.size() == 1 ? selected : e.getKey());
        }
    }

    /** A copy of the button with its own image file, as the editor deletes an image it replaces. */
    private static Profile withOwnImage(Profile button) {
        Profile p = button.copy(false);
        File image = new File(p.getImagePath());
        if (image.isFile()) {
            try {
                String name = image.getName();
                // Keeps the extension: "icon.png" gives a file like copy123.png in the same
                // folder. A name without a dot is used whole as the suffix, since lastIndexOf
                // returns -1.
                File own = File.createTempFile("copy", name.substring(Math.max(0, name.lastIndexOf('.'))), image.getParentFile());
                Files.copy(image.toPath(), own.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Only the file name is stored, which is why the copy is made beside the original.
                p.setImageName(own.getName());
            } catch (IOException e) {
                // On failure the copy still points at the original image.
                Logger.getInstance().error("Pages", "Could not copy " + image + ": " + e.getMessage());
            }
        }
        return p;
    }

    @Override
    public void delete() {
        for (GridPosition pos : buttonGrid.getSelectedPositions()) {
            buttonGrid.placeButton(null, pos);
        }
    }

    @Override
    public void cancelSelection() {
        buttonGrid.select(-1, -1);
    }

    @Override
    public void refresh() {
        reload(false);
    }

    /** Shows a page by its name. */
    private static class PageCell extends ListCell<Page> {
        @Override
        protected void updateItem(Page item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? "" : item.getName());
        }
    }
}
