package app.buttons;

import app.clipboard.actions.ActivateProcessAction;
import app.actions.system.OpenAction;
import app.core.common.AppDirectories;
import app.core.connection.multi.ConnectionManager;
import app.core.data.actions.ButtonAction;
import app.core.logging.Logger;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.pages.PageManager;
import app.core.profile.IconConfig;
import app.core.profile.UrlShortcut;
import app.diag.MainStage;
import app.frames.TouchObjectFrame;
import app.http.DesktopUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.coobird.thumbnailator.Thumbnails;

/**
 * The button grid of the pages screen: one cell per grid position of the current page. A click
 * selects a cell and opens the button editor; files and premade controls dropped on a
 * cell become buttons (see DropHandler). Every change is saved to the page's file and sent to the
 * connected devices.
 */
public class ButtonGrid extends VBox {

    /** Dragboard text of a premade control dragged from the premade panel: prefix + id. */
    public static final String PREMADE_PREFIX = "premade:";

    /** The cells. */
    final CellGrid grid = new CellGrid();

    /** Last screen position of the mouse over the grid. */
    final Point lastMousePosition = new Point();

    private final MouseHandler mouseHandler = new MouseHandler(this);
    private final IconConfig iconConfig = new IconConfig(96, 96);
    private Page page;
    private Cell selected;
    private boolean allSelected;

    public ButtonGrid() {
        setAlignment(Pos.CENTER);
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setAlignment(Pos.CENTER);
        getChildren().add(grid);
    }

    /** Shows a page's buttons. */
    public void setPage(Page page) {
        this.page = page;
        // The cells are rebuilt for the new page, so the old selection is dropped.
        selected = null;
        allSelected = false;
        grid.build();
    }

    public Page getPage() {
        return page;
    }

    /** @return the selected cell's position, or null */
    public GridPosition getSelectedPosition() {
        return selected == null ? null : new GridPosition(selected.x, selected.y);
    }

    /** @return the selected cells' positions: every cell after {@link #selectAll()} */
    public List<GridPosition> getSelectedPositions() {
        List<GridPosition> positions = new ArrayList<>();
        for (Cell c : grid.cells) {
            // With allSelected every cell is listed, row by row. Otherwise at most the one
            // selected cell is listed.
            if (allSelected || c == selected) {
                positions.add(new GridPosition(c.x, c.y));
            }
        }
        return positions;
    }

    /** Selects the cell at x, y (no cell there clears the selection). */
    public void select(int x, int y) {
        // getCell gives null outside the page, which clears the selection.
        selected = grid.getCell(x, y);
        allSelected = false;
        grid.redrawAll();
    }

    /** Selects every cell of the page. */
    public void selectAll() {
        selected = null;
        allSelected = true;
        grid.redrawAll();
    }

    /** A plain click selects the cell and opens the button editor for it. */
    void handleMouseClick(MouseEvent event) {
        // The handler receives every mouse event type. Only a completed primary-button click on a
        // cell counts.
        if (!(event.getSource() instanceof Cell) || event.getEventType() != MouseEvent.MOUSE_CLICKED
                || event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        Cell cell = (Cell) event.getSource();
        select(cell.x, cell.y);
        openEditor(cell.x, cell.y);
    }

    /** Opens the button editor for the button at x, y. */
    public void openEditor(int x, int y) {
        Cell cell = grid.getCell(x, y);
        if (cell == null) {
            return;
        }
        TouchObjectFrame frame = new TouchObjectFrame(MainStage.instance);
        // The editor gets the cell's own button, not a copy. An empty cell gives it a fresh empty
        // button.
        frame.loadSettings(x, y, cell.getProfile(false), 0, 0);
        frame.show();
    }

    /** A button that only shows the file's icon. */
    void createIconOnlyButton(String filePath, int x, int y) {
        updateButton(x, y, newButton(filePath, null));
    }

    /** A button that starts the file. */
    void createRunButton(String filePath, int x, int y) {
        Profile p = newButton(filePath, null);
        // Primary actions hold ButtonAction wrappers, so the OpenAction is wrapped before it is
        // added.
        p.getPrimaryActions().add(new ButtonAction(new OpenAction(filePath)));
        updateButton(x, y, p);
    }

    /** A button that starts the program and then brings its window to the front. */
    void createRunAndActivateButton(String filePath, int x, int y) {
        Profile p = newButton(filePath, null);
        p.getPrimaryActions().add(new ButtonAction(new OpenAction(filePath)));
        ActivateProcessAction activate = new ActivateProcessAction();
        // The process token is the file name without its extension: editor.exe gives "editor". It
        // runs after the open action.
        activate.setProcessToken(baseName(filePath));
        p.getPrimaryActions().add(new ButtonAction(activate));
        updateButton(x, y, p);
    }

    /** A button that opens the shortcut's URL, with the shortcut's icon. */
    void createUrlButton(String filePath, int x, int y, UrlShortcut shortcut) {
        // The shortcut's icon is used when it has one, and otherwise the shortcut file's icon is
        // used.
        Profile p = newButton(filePath, shortcut.getIconPath());
        p.getPrimaryActions().add(new ButtonAction(new OpenAction(shortcut.getUrl())));
        updateButton(x, y, p);
    }

    /**
     * Puts the button at x, y of the current page, saves the page and refreshes the devices.
     */
    public void updateButton(int x, int y, Profile button) {
        // Without a page the change is dropped: nothing is saved or sent.
        if (page == null) {
            return;
        }
        // the pages may have been re-read since this page was shown
        Page current = PageManager.get().getPage(page.getId());
        // If the manager no longer has this page, the shown copy is changed and saved instead.
        if (current != null) {
            page = current;
        }
        page.setButton(x, y, button);
        PageManager.get().save(page);
        Cell cell = grid.getCell(x, y);
        // The cell is redrawn only when the position lies on the shown grid.
        if (cell != null) {
            cell.setProfile(button);
        }
        ConnectionManager.getInstance().refreshPage(page.getId());
    }

    /**
     * Places a new button; false when the position is outside the page.
     */
    public boolean placeButton(Profile button, GridPosition position) {
        // Valid positions run from 0 to columns-1 and from 0 to rows-1. On a page 5 columns wide,
        // x = 5 is refused.
        if (page == null || position.x < 0 || position.y < 0
                || position.x >= page.getColumns() || position.y >= page.getRows()) {
            Logger.getInstance().error("Pages", "Cannot place a button at " + position);
            return false;
        }
        updateButton(position.x, position.y, button);
        return true;
    }

    /** A button named after the file, with its icon (or the given icon file) as image. */
    private Profile newButton(String filePath, String iconPath) {
        Profile p = new Profile();
        p.setText(baseName(filePath));
        // A blank icon path counts as none.
        String icon = importIcon(iconPath != null && !iconPath.isBlank() ? iconPath : filePath);
        if (!icon.isEmpty()) {
            p.setIconImage(icon);
        }
        return p;
    }

    private static String baseName(String filePath) {
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole: ".profile" stays ".profile", and
        // "report.pdf" gives "report".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Stores a 128x128 icon for the file in the icons folder: the image itself when it is one,
     * else the system's icon for the file. Returns the stored file name, "" when there is none.
     */
    private static String importIcon(String filePath) {
        try {
            File file = new File(filePath);
            // ImageIO.read gives null for files it cannot decode, so non-images fall through to
            // the system icon.
            BufferedImage img = file.isFile() ? ImageIO.read(file) : null;
            if (img == null) {
                Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
                // A missing or zero-width icon means no image and no stored file.
                if (icon == null || icon.getIconWidth() <= 0) {
                    return "";
                }
                // ARGB keeps the icon's transparency.
                img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                icon.paintIcon(null, g, 0, 0);
                g.dispose();
            }
            // The file name is the current time in milliseconds since the epoch, plus ".png".
            String name = new Date().getTime() + ".png";
            // size keeps the aspect ratio within 128 by 128: a 256x128 image becomes 128x64.
            Thumbnails.of(img).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB)
                    .toFile(new File(AppDirectories.getIconsDirectory(), name));
            return name;
        } catch (Exception | Error e) {
            Logger.getInstance().warning("Pages", "No icon for " + filePath + ": " + e);
            return "";
        }
    }

    /** The cells of the current page. */
    class CellGrid extends GridPane {

        private final List<Cell> cells = new ArrayList<>();

        void build() {
            // The old cells are removed first, so no cell of the previous page remains.
            getChildren().clear();
            cells.clear();
            if (page == null) {
                return;
            }
            // Rows are outer and columns inner, so cells is in reading order, row by row.
            for (int y = 0; y < page.getRows(); y++) {
                for (int x = 0; x < page.getColumns(); x++) {
                    Cell c = new Cell(x, y);
                    cells.add(c);
                    add(c, x, y);
                    // setProfile turns a null button into an empty one.
                    c.setProfile(page.getButton(x, y));
                }
            }
        }

        /** @return the cell at x, y, or null outside the page */
        Cell getCell(int x, int y) {
            for (Cell c : cells) {
                if (c.x == x && c.y == y) {
                    return c;
                }
            }
            return null;
        }

        void redrawAll() {
            for (Cell c : cells) {
                c.draw();
            }
        }

        /** @return what a loaded icon is handed to: the cells showing that button redraw */
        Consumer<Profile> getRenderContext() {
            // The icon arrives from a background task, so the redraw is posted to the JavaFX
            // thread. Matching is by identity: only cells holding that very Profile redraw.
            return p -> Platform.runLater(() -> {
                for (Cell c : cells) {
                    if (c.profile == p) {
                        c.draw();
                    }
                }
            });
        }
    }

    /** One grid position: shows its button's image and text and takes drops. */
    class Cell extends StackPane {

        final int x;
        final int y;
        private final DropHandler dropHandler;
        private final ImageView image = new ImageView();
        private final Label text = new Label();
        private Profile profile = new Profile();
        private Profile iconRequested;

        Cell(int x, int y) {
            this.x = x;
            this.y = y;
            this.dropHandler = new DropHandler(ButtonGrid.this, x, y);
            setPrefSize(110, 110);
            text.setWrapText(true);
            StackPane.setAlignment(text, Pos.BOTTOM_CENTER);
            getChildren().addAll(image, text);
            // One shared handler receives every mouse event of every cell.
            addEventHandler(MouseEvent.ANY, mouseHandler);
            setOnDragOver(e -> {
                // Any file or text is accepted here. dropped decides which ones lead to a button.
                if (e.getDragboard().hasFiles() || e.getDragboard().hasString()) {
                    e.acceptTransferModes(TransferMode.COPY);
                }
                e.consume();
            });
            setOnDragDropped(this::dropped);
        }

        private void dropped(DragEvent e) {
            Dragboard db = e.getDragboard();
            boolean done = false;
            if (db.hasFiles() && !db.getFiles().isEmpty()) {
                // Only the first of several dropped files is used.
                String path = db.getFiles().get(0).getAbsolutePath();
                // Through runLater the handler runs after this drop event has finished, so the
                // drop is reported first.
                Platform.runLater(() -> dropHandler.onFileDropped(path));
                done = true;
            } else if (db.hasString() && db.getString().startsWith(PREMADE_PREFIX)) {
                // "premade:abc" gives the id "abc".
                String id = db.getString().substring(PREMADE_PREFIX.length());
                Platform.runLater(() -> dropHandler.onControlDropped(id));
                done = true;
            }
            // Any other content is reported as not completed.
            e.setDropCompleted(done);
            e.consume();
        }

        /**
         * @param copy true for a copy, false for the cell's own button
         * @return the cell's button; an empty cell gives an empty button
         */
        Profile getProfile(boolean copy) {
            return copy ? profile.copy(false) : profile;
        }

        void setProfile(Profile p) {
            // profile is never null after this, so draw reads it without checks.
            profile = p == null ? new Profile() : p;
            draw();
        }

        void draw() {
            text.setText(profile.getText());
            image.setImage(profile.getIcon());
            // A background load is started once per Profile. iconRequested stops each redraw from
            // starting another while the icon is still missing. A new Profile in the cell asks
            // again.
            if (profile.getIcon() == null && !profile.getImageName().isEmpty() && iconRequested != profile) {
                iconRequested = profile;
                DesktopUtils.runInBackground(new IconUpdater(ButtonGrid.this, profile, iconConfig));
            }
            String style = "-fx-background-color: #2f2f2f; -fx-background-radius: 8;";
            // The border marks the selected cell, or every cell while all are selected.
            if (selected == this || allSelected) {
                style += "-fx-border-color: #3d8eea; -fx-border-radius: 8; -fx-border-width: 2;";
            }
            setStyle(style);
        }
    }
}
