package app.core.base.grid;

import app.action.http.AddHttpGetActionStage;
import app.core.common.actions.events.ActionEnabledChangedEvent;
import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;
import app.core.layout.ActionLayout;
import app.core.modes.EditorMode;
import app.core.utilities.SnapshotBuilder;
import app.http.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.json.JSONObject;

/**
 * An editable list of actions (a button's primary, secondary or command list, or a flow
 * editor's trigger or cooldown list): one row per action with its enabled box, selection,
 * delete, copy and paste (shared between all lists) and redraw on bus events.
 */
public class ExtraOptions extends VBox {

    /** Copied actions as JSON, shared by every list so actions can be pasted into another list. */
    private static final List<JSONObject> clipboard = new ArrayList<>();

    private final EditorMode mode;
    private final ArrayList<Action> actions = new ArrayList<>();
    /**
     * Keyed by identity, so two equal actions are selected separately.
     */
    private final Set<Action> selection = Collections.newSetFromMap(new IdentityHashMap<>());
    private final VBox rows = new VBox(2);
    /** Works out the rows' nesting (the flow editor hands in its block rules); null draws them flat. */
    private Function<ArrayList<Action>, ArrayList<ActionLayout>> indenter;

    public ExtraOptions() {
        this(null);
    }

    public ExtraOptions(EditorMode mode) {
        this.mode = mode;
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        rows.setPadding(new Insets(4));
        // Keys typed into an action's own fields stay there; they must not reach the editor
        // window's shortcuts and search-as-you-type.
        rows.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            // This handler sees the key after the field has handled it. Escape still passes
            // through, so the window keeps its Escape handling.
            if (e.getTarget() instanceof TextInputControl && e.getCode() != KeyCode.ESCAPE) {
                e.consume();
            }
        });
        getChildren().add(scroll);
    }

    public EditorMode getMode() {
        return mode;
    }

    /** Replaces the list's actions by the given ones. */
    public void setActions(List<? extends Action> list) {
        // The caller's list is copied, not kept; null leaves the list empty.
        actions.clear();
        if (list != null) {
            actions.addAll(list);
        }
        // The old actions are gone, so their selection goes too.
        selection.clear();
        refresh();
    }

    /** @return the live list */
    public ArrayList<Action> getActions() {
        // Changes made through this list show only after refresh.
        return actions;
    }

    /** Same list as {@link #getActions()}. */
    public List<Action> getItems() {
        return actions;
    }

    /**
     * Creates the action of a catalog entry and inserts it at {@code position} (a position past
     * the end appends). An HTTP action opens its editor.
     */
    public void add(ViewAction entry, int position) {
        Action a = ActionCatalog.create(entry);
        if (a != null) {
            // Clamped into range: with 3 actions, position 10 appends at 3 and -1 inserts at 0.
            actions.add(Math.max(0, Math.min(position, actions.size())), a);
            refresh();
            // owner() may be null while the list is not shown in a Stage.
            AddHttpGetActionStage.open(owner(), a, this::refresh);
        }
    }

    private Stage owner() {
        // Null outside a scene or when the window is not a Stage.
        return getScene() != null && getScene().getWindow() instanceof Stage ? (Stage) getScene().getWindow() : null;
    }

    /** Appends the action of a catalog entry. */
    public void addTemplate(ViewAction entry) {
        add(entry, actions.size());
    }

    /** The list has no search of its own; the category grid does the searching. */
    public boolean isSearchActive() {
        return false;
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    /** @return the position of the first selected action, -1 with none */
    public int getFirstSelectedIndex() {
        // Searches in list order, not the order of selection.
        for (int i = 0; i < actions.size(); i++) {
            if (selection.contains(actions.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void clearSelection() {
        selection.clear();
        refresh();
    }

    public void selectAll() {
        selection.addAll(actions);
        refresh();
    }

    public void deleteSelected() {
        // Removal uses identity, so an equal but unselected action stays.
        actions.removeIf(selection::contains);
        selection.clear();
        refresh();
    }

    /**
     * Copies the selected actions (all of them when none is selected) to the shared clipboard.
     */
    public void copy(Object ignored) {
        // The clipboard is replaced, not appended to; an empty list leaves it empty.
        clipboard.clear();
        for (Action a : actions) {
            if (selection.isEmpty() || selection.contains(a)) {
                // Stored as JSON, so later edits to the action do not change what is pasted.
                clipboard.add(a.toJson());
            }
        }
    }

    /**
     * Inserts new copies of the clipboard's actions at {@code position} (past the end appends).
     */
    public void paste(int position) {
        int at = Math.max(0, Math.min(position, actions.size()));
        for (JSONObject o : clipboard) {
            // Each paste builds new actions, so pasting twice gives independent copies. Entries
            // that give null are skipped.
            Action a = ActionCatalog.fromJson(o);
            if (a != null) {
                // at++ keeps the clipboard order.
                actions.add(at++, a);
            }
        }
        refresh();
    }

    /**
     * Replaces an OBS scene name in the settings of every action that names it.
     */
    public void renameScene(String oldName, String newName) {
        // Quoting matches whole JSON strings only: "Main" matches "\"Main\"" but not the text
        // inside "\"Main 2\"". Every key or value equal to the old name is replaced.
        String from = JSONObject.quote(oldName);
        String to = JSONObject.quote(newName);
        for (int i = 0; i < actions.size(); i++) {
            String json = actions.get(i).toJson().toString();
            if (json.contains(from)) {
                Action a = ActionCatalog.fromJson(new JSONObject(json.replace(from, to)));
                if (a != null) {
                    // The action is replaced by a new object, not edited in place.
                    actions.set(i, a);
                }
            }
        }
        refresh();
    }

    public void setIndenter(Function<ArrayList<Action>, ArrayList<ActionLayout>> indenter) {
        this.indenter = indenter;
        refresh();
    }

    /** Rebuilds the rows, each indented by its nesting depth when an indenter is set. */
    public void refresh() {
        rows.getChildren().clear();
        for (int i = 0; i < actions.size(); i++) {
            Action a = actions.get(i);
            // A null click handler gives the row the list's own selection handling.
            rows.getChildren().add(buildRow(a, i, null, null, null, selection.contains(a)));
        }
        // Runs after the rows exist, and it needs exactly one row per action in list order.
        indent(rows.getChildren());
    }

    /** Indents the rows of the actions, in order, by their nesting depth when an indenter is set. */
    private void indent(List<Node> actionRows) {
        if (indenter == null) {
            return;
        }
        // The indenter gets the live list and must return at least one layout per row; otherwise
        // get throws.
        ArrayList<ActionLayout> layouts = indenter.apply(actions);
        for (int i = 0; i < actionRows.size(); i++) {
            ActionLayout layout = layouts.get(i);
            // 20 px per depth plus the offset, never below 0: depth 2 with offset -5 gives 35, and
            // depth 0 with offset -10 gives 0.
            VBox.setMargin(actionRows.get(i), new Insets(0, 0, 0, Math.max(0, 20 * layout.getDepth() + layout.getOffset())));
        }
    }

    public void redraw() {
        refresh();
    }

    /** Redraws the rows so their enabled boxes and looks follow the actions' flags. */
    public void refreshEnabled() {
        refresh();
    }

    public void refreshEnabledState() {
        refreshEnabled();
    }

    /**
     * One action row: its enabled box, its title and the action's own view, if any.
     *
     * @param onClick    click handler; null selects the row in this list (Ctrl/Cmd adds to it), and a
     *                   double-click opens an HTTP action's editor
     * @param background row colour; null takes the action's colour
     * @param foreground title colour; null takes the action's colour
     */
    public Node buildRow(Action action, int index, EventHandler<MouseEvent> onClick, Color background,
            Color foreground, boolean selected) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(4, 8, 4, 8));

        CheckBox enabled = new CheckBox();
        enabled.setSelected(action.isEnabled());
        enabled.setFocusTraversable(false);
        // Fires only on a real change. Title opacity is not updated here; it follows on the next
        // refresh.
        enabled.selectedProperty().addListener((o, was, now) -> {
            action.setEnabled(now);
            EventBus.getInstance().post(new ActionEnabledChangedEvent());
        });

        Label title = new Label(action.getTitle());
        // The title keeps its preferred width, so the action's view cannot squeeze it.
        title.setMinWidth(Region.USE_PREF_SIZE);
        Color fg = foreground != null ? foreground : toFx(action.getLabelColor());
        if (fg != null) {
            title.setTextFill(fg);
        }
        if (!action.isEnabled()) {
            title.setOpacity(0.5);
        }
        row.getChildren().addAll(enabled, title);

        Pane view = action.createView(0, 2, 2, 40, 4);
        if (view != null) {
            row.getChildren().add(view);
        }

        Color bg = background != null ? background : toFx(action.getBackgroundColor());
        // Without a colour the row keeps the default background.
        String style = bg != null ? "-fx-background-color: " + toWeb(bg) + ";" : "";
        if (selected) {
            style += "-fx-border-color: #3d8eea; -fx-border-width: 1;";
        }
        row.setStyle(style);

        // A plain click makes this the only selected action, and Ctrl or Cmd toggles it. On a
        // double-click the second click leaves it selected and opens the editor.
        row.setOnMouseClicked(onClick != null ? onClick : e -> {
            if (!(e.isControlDown() || e.isMetaDown())) {
                selection.clear();
            }
            if (selection.contains(action)) {
                selection.remove(action);
            } else {
                selection.add(action);
            }
            // Rebuilds every row, this one included, so this row node is dropped.
            refresh();
            if (e.getClickCount() == 2) {
                AddHttpGetActionStage.open(owner(), action, this::refresh);
            }
        });
        return row;
    }

    /**
     * Renders the list to an image; with {@code fullList} every row is rendered, not only the
     * visible part.
     */
    public WritableImage snapshot(boolean fullList) {
        SnapshotParameters params = new SnapshotParameters();
        // Fills the transparent parts of the image.
        params.setFill(Color.web("#2a2a2a"));
        if (!fullList) {
            // Renders the node as laid out, so only the visible part of the scroll pane appears.
            return snapshot(params, null);
        }
        VBox all = new VBox(2);
        for (int i = 0; i < actions.size(); i++) {
            // A no-op click handler and no selection border; rows built only for the image never
            // touch the selection.
            all.getChildren().add(buildRow(actions.get(i), i, e -> { }, null, null, false));
        }
        indent(all.getChildren());
        return SnapshotBuilder.render(all);
    }

    private static Color toFx(java.awt.Color c) {
        // Alpha 0-255 becomes 0-1: 255 gives 1.0 and 0 gives 0.0.
        return c == null ? null : Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
    }

    private static String toWeb(Color c) {
        // Alpha is dropped. Each channel is scaled and truncated: 0.5 gives 127, written as "7f".
        return String.format("#%02x%02x%02x", (int) (c.getRed() * 255), (int) (c.getGreen() * 255),
                (int) (c.getBlue() * 255));
    }
}
