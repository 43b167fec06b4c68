package app.screens.flows;

import app.core.base.grid.ViewAction;
import app.core.dialogs.Alerts;
import app.core.editor.actions.Action;
import app.core.modes.EditorMode;
import app.diag.ScreenTab;
import app.frames.EditorCallback;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Flow templates tab: the saved flows with their number of actions. A double click opens a
 * flow in the FlowEditorStage; Delete removes the selected flows. The list follows every change of
 * FlowRegistry.
 */
public class FlowTemplatesScreen extends ScreenTab {

    private final ListView<FlowNode> list = new ListView<>();
    /**
     * Platform.runLater moves the refresh onto the FX thread, whatever thread the registry calls
     * from. dispose removes this same instance, so the listener must stay a field.
     */
    private final Runnable listener = () -> Platform.runLater(this::refresh);

    public FlowTemplatesScreen() {
        setPadding(new Insets(16));
        setSpacing(10);
        Label title = new Label(Messages.getString("MainStage.title_flow_templates"));
        title.getStyleClass().add("MainScreenTitleText");
        list.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(FlowNode flow, boolean empty) {
                super.updateItem(flow, empty);
                // Each row reads the name, two spaces and the number of trigger actions in
                // brackets, for example "Intro  (3)".
                setText(empty || flow == null ? null : flow.getName() + "  (" + flow.getActions().size() + ")");
            }
        });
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
        FlowRegistry.getInstance().addChangeListener(listener);
        refresh();
    }

    /**
     * Opens the editor for a copy of the flow (null = a new flow); Save stores the result under
     * the flow's id (a new id for a new flow), Cancel leaves the saved flow as it was.
     */
    public static FlowEditorStage openEditor(FlowNode original) {
        // The editor gets a separate copy built through a JSON round trip, so Cancel leaves the
        // registry's flow untouched.
        FlowNode copy = original == null ? null : FlowNode.fromJson(original.toJson());
        FlowEditorStage stage = new FlowEditorStage(copy, EditorMode.FOR_FLOWS, new EditorCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSave(int id, String name, Action eventAction, ArrayList<Action> triggerActions,
                    ArrayList<Action> cooldownActions, ViewAction selectedEvent, long cooldownMillis, int queueLane) {
                // An edited flow keeps its id, so it is stored over the old one. Only a new flow
                // draws a new id. Only triggerActions are kept; the other saved values are not
                // stored.
                int flowId = original != null ? original.getId() : FlowRegistry.getInstance().newId();
                FlowRegistry.getInstance().put(new FlowNode(flowId, name, new ArrayList<>(triggerActions)));
            }
        });
        stage.show();
        return stage;
    }

    @Override
    public void refresh() {
        list.getItems().setAll(FlowRegistry.getInstance().getFlows());
    }

    @Override
    public void selectAll() {
        list.getSelectionModel().selectAll();
    }

    @Override
    public void delete() {
        // Copied first, so the loop does not walk the live selection, which each refresh after a
        // remove resets.
        List<FlowNode> selected = new ArrayList<>(list.getSelectionModel().getSelectedItems());
        // With nothing selected, no confirmation is asked.
        if (!selected.isEmpty() && Alerts.confirm(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
            for (FlowNode flow : selected) {
                FlowRegistry.getInstance().remove(flow.getId());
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
        // Stops the registry from refreshing a tab that has been closed.
        FlowRegistry.getInstance().removeChangeListener(listener);
    }
}
