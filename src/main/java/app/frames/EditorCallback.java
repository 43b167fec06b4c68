package app.frames;

import app.core.base.grid.ViewAction;
import app.core.editor.actions.Action;

import java.util.ArrayList;

/**
 * How the opener of a FlowEditorStage receives the result. The stage closes itself after either
 * call.
 */
public interface EditorCallback {

    /**
     * Called when the editor closes without saving; no edited data is passed.
     */
    void onCancel();

    /**
     * @param id the id of the edited event run, or a new random id
     * @param queueLane -1 when not queued
     */
    void onSave(int id, String name, Action eventAction, ArrayList<Action> triggerActions, ArrayList<Action> cooldownActions,
            ViewAction selectedEvent, long cooldownMillis, int queueLane);
}
