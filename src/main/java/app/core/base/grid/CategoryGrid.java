package app.core.base.grid;

import app.core.editor.actions.ActionCatalog;
import app.frames.TouchObjectFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The searchable grid of catalog entries at the left of the editors: a search field over one
 * button per entry of the catalog category. Choosing an entry (click, or Enter on a search) hands it
 * to the listener and, in the button editor, to the editor's current control.
 */
public class CategoryGrid extends VBox {

    /**
     * Callbacks of the grid. Every method has an empty default, so a listener overrides only what
     * it needs.
     */
    public interface GridListener {
        default void cellAdded(String coordinates, Button button) {
        }

        default void cellDeleted(String coordinates) {
        }

        default void cellSelected(String coordinates, String buttonState) {
        }

        default void dragDataDropped(String sourceCoordinates, String targetCoordinates, File file,
                DragboardItem dragObject, int pageNumber) {
        }

        default void bulkCellsDeleted(String fromCoord, String toCoord) {
        }

        default void stateSelected(int buttonIndex, String stateName) {
        }

        /** An entry was chosen in the grid. */
        default void entryChosen(ViewAction entry) {
        }
    }

    private final int category;
    private final Stage owner;
    private final GridListener listener;
    private final TextField searchField = new TextField();
    private final Label header = new Label();
    private final VBox cells = new VBox(4);
    private final List<ViewAction> shown = new ArrayList<>();
    private Set<Integer> allowedIds;
    private ViewAction selected;

    /**
     * @param category the catalog category shown (see ActionCatalog.find)
     * @param columns  the number of entry columns (1 = a plain list)
     */
    public CategoryGrid(int category, int columns, Stage owner, GridListener listener) {
        // 8 px spacing between header, search field and list.
        super(8);
        this.category = category;
        this.owner = owner;
        this.listener = listener;
        setPadding(new Insets(0, 0, 8, 0));
        // Pref, min and max width are equal, so the layout always keeps the grid 250 px wide.
        setPrefWidth(250);
        setMinWidth(250);
        setMaxWidth(250);

        searchField.setFocusTraversable(false);
        // Every change of the search text rebuilds the buttons.
        searchField.textProperty().addListener((o, a, b) -> fill());
        // Hidden and unmanaged, the header takes no space until showTargetName gives it a name.
        header.setVisible(false);
        header.setManaged(false);

        ScrollPane scroll = new ScrollPane(cells);
        scroll.setFitToWidth(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        getChildren().addAll(header, searchField, scroll);
        fill();
    }

    /** Rebuilds the entry buttons for the current search text. */
    private void fill() {
        shown.clear();
        for (ViewAction entry : ActionCatalog.find(category, searchField.getText()).list()) {
            // Null allows every entry; an empty set hides them all.
            if (allowedIds == null || allowedIds.contains(entry.getId())) {
                shown.add(entry);
            }
        }
        // The buttons are rebuilt from shown, so their order is the order of shown.
        cells.getChildren().clear();
        for (ViewAction entry : shown) {
            Button b = new Button(entry.toString());
            b.setMaxWidth(Double.MAX_VALUE);
            b.setFocusTraversable(false);
            // Each button keeps its own entry, so a click chooses exactly that one.
            b.setOnAction(e -> choose(entry));
            cells.getChildren().add(b);
        }
    }

    /**
     * Hands the entry to the listener and, in the button editor, to the editor's current control.
     */
    public void choose(ViewAction entry) {
        selected = entry;
        if (listener != null) {
            listener.entryChosen(entry);
        }
        // Only a TouchObjectFrame that has a current control receives the entry; other owners rely
        // on the listener alone.
        if (owner instanceof TouchObjectFrame && ((TouchObjectFrame) owner).getCurrentControl() != null) {
            ((TouchObjectFrame) owner).getCurrentControl().setAction(entry);
        }
    }

    /**
     * Shows only the entries with these catalog ids; null shows every entry.
     */
    public void setAllowedIds(Collection<Integer> ids) {
        // Copied, so later changes to the caller's collection take effect only through another
        // call.
        allowedIds = ids == null ? null : new HashSet<>(ids);
        fill();
    }

    /** @return the entries that match the current search */
    public List<ViewAction> getShownEntries() {
        // A copy, so callers cannot change the grid's list.
        return new ArrayList<>(shown);
    }

    /** @return the entry chosen last, null after {@link #clearState()} */
    public ViewAction getSelected() {
        return selected;
    }

    public TextField getSearchField() {
        return searchField;
    }

    public TextField getField() {
        return getSearchField();
    }

    public void setSearchText(String text) {
        searchField.setText(text == null ? "" : text);
    }

    public void setFilter(String text) {
        setSearchText(text);
    }

    /** Chooses the first entry that matches the search. */
    public void applySearch() {
        // With nothing shown, nothing is chosen and the last choice stays.
        if (!shown.isEmpty()) {
            choose(shown.get(0));
        }
    }

    public void submit() {
        applySearch();
    }

    /** Clears the search and the chosen entry. */
    public void clearState() {
        // Clearing the text refills the grid through the text listener.
        setSearchText("");
        selected = null;
    }

    /**
     * Names the control that chosen entries go to; the name is shown above the search.
     */
    public void showTargetName(String label) {
        header.setText(label == null ? "" : label);
        // A null or blank label hides the header, and managed follows visible so the hidden header
        // takes no space.
        header.setVisible(label != null && !label.isBlank());
        header.setManaged(header.isVisible());
    }
}
