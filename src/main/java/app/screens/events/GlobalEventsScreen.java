package app.screens.events;

import app.core.base.grid.ViewAction;
import app.core.dialogs.Alerts;
import app.core.editor.actions.Action;
import app.core.modes.EditorMode;
import app.diag.ScreenTab;
import app.frames.EditorCallback;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.model.events.EventRun;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Global events tab: the saved event runs with their event, cooldown and an on/off switch.
 * A double click (or Enter) opens a run in the FlowEditorStage; Delete removes the selected runs.
 * The list follows every change of GlobalEvents.
 */
public class GlobalEventsScreen extends ScreenTab {

    private final ListView<EventRun> list = new ListView<>();
    /**
     * Listeners may be called from any thread, so the refresh is moved to the JavaFX thread. This
     * same instance is needed to remove the listener in dispose().
     */
    private final Runnable listener = () -> Platform.runLater(this::refresh);

    public GlobalEventsScreen() {
        setPadding(new Insets(16));
        setSpacing(10);
        Label title = new Label(Messages.getString("MainStage.title_global_events"));
        title.getStyleClass().add("MainScreenTitleText");
        list.setCellFactory(v -> new RunCell());
        list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // unfocused, so Ctrl+A, Escape and Delete reach the main window's shortcuts
        list.setFocusTraversable(false);
        list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
                openEditor(list.getSelectionModel().getSelectedItem());
            }
        });
        VBox.setVgrow(list, Priority.ALWAYS);
        getChildren().addAll(title, list);
        GlobalEvents.addChangeListener(listener);
        refresh();
    }

    /**
     * Opens the editor for a copy of the run (null = a new run); Save stores the result, Cancel
     * leaves the saved run as it was.
     */
    public static FlowEditorStage openEditor(EventRun original) {
        // The copy is made by a JSON round trip, so edits that are cancelled never reach the saved
        // run.
        EventRun copy = original == null ? null : EventRun.fromJson(original.toJson());
        FlowEditorStage stage = new FlowEditorStage(copy, EditorMode.FOR_GLOBAL_EVENT_RUNS, new EditorCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSave(int id, String name, Action eventAction, ArrayList<Action> triggerActions,
                    ArrayList<Action> cooldownActions, ViewAction selectedEvent, long cooldownMillis, int queueLane) {
                // An edited run keeps its id. A new run keeps the editor's id unless a run already
                // has that id, and then gets a fresh one.
                int runId = original != null ? original.getId() : GlobalEvents.findRun(id) == null ? id : GlobalEvents.newId();
                // The action lists are copied, so the run does not share the editor's lists.
                EventRun run = new EventRun(runId, name, selectedEvent == null ? "" : selectedEvent.toString(), eventAction,
                        new ArrayList<>(triggerActions), new ArrayList<>(cooldownActions), cooldownMillis, queueLane);
                if (original != null) {
                    // The on/off switch is not part of the editor, so an edited run keeps its
                    // state.
                    run.setEnabled(original.isEnabled());
                }
                // Replaces or appends the run, saves it and notifies the listener, which then
                // refreshes this list.
                GlobalEvents.put(run);
            }
        });
        stage.show();
        return stage;
    }

    @Override
    public void refresh() {
        list.getItems().setAll(GlobalEvents.getRuns());
    }

    @Override
    public void selectAll() {
        list.getSelectionModel().selectAll();
    }

    @Override
    public void delete() {
        // Copied first, because the list of selected items is live.
        List<EventRun> selected = new ArrayList<>(list.getSelectionModel().getSelectedItems());
        if (!selected.isEmpty() && Alerts.confirm(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
            for (EventRun run : selected) {
                // Each remove saves separately, so deleting N runs writes events.json N times.
                GlobalEvents.remove(run.getId());
            }
        }
    }

    @Override
    public void cancelSelection() {
        list.getSelectionModel().clearSelection();
    }

    @Override
    public void onActivate() {
        refresh();
    }

    @Override
    public void dispose() {
        GlobalEvents.removeChangeListener(listener);
    }

    /**
     * One run: on/off switch, name, event and cooldown.
     */
    private static class RunCell extends ListCell<EventRun> {
        @Override
        protected void updateItem(EventRun run, boolean empty) {
            super.updateItem(run, empty);
            // Cells are reused, so an empty cell must clear its graphic or it shows an old row.
            if (empty || run == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            CheckBox on = new CheckBox();
            on.setSelected(run.isEnabled());
            on.setOnAction(e -> {
                // Changes the run object that GlobalEvents holds and saves it; no change listener
                // runs, since put is not used.
                run.setEnabled(on.isSelected());
                GlobalEvents.save();
            });
            Label name = new Label(run.getName());
            name.setMinWidth(250);
            Label event = new Label(run.getEventName());
            event.setMinWidth(250);
            // Raw milliseconds, for example "1500 ms", with no conversion to seconds.
            Label cooldown = new Label(run.getCooldownMillis() + " ms");
            HBox row = new HBox(16, on, name, event, cooldown);
            row.setAlignment(Pos.CENTER_LEFT);
            setText(null);
            setGraphic(row);
        }
    }
}
