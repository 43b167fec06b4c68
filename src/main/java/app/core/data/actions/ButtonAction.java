package app.core.data.actions;

import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;
import app.core.flow.ResultSink;

import java.awt.Color;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * One action stored in a button's list. It holds the configured flow block and runs it; saved, it
 * is the block's own JSON, so a button list is saved like any other action list.
 */
public class ButtonAction extends Action {

    protected Action action;

    public ButtonAction() {
    }

    public ButtonAction(Action action) {
        this.action = action;
    }

    /**
     * Wraps a block for a button list; a block that already is a ButtonAction is kept as it is.
     */
    public static ButtonAction of(Action action) {
        // A wrapper is never wrapped again, so this can be applied repeatedly to the same list.
        return action instanceof ButtonAction ? (ButtonAction) action : new ButtonAction(action);
    }

    /**
     * Builds the action saved as {@code json}: the block class comes from its KEY_TYPE.
     */
    public static ButtonAction fromJson(JSONObject json) throws Exception {
        // Throws for an unknown type, whereas ActionCatalog.fromJson logs it and returns null.
        Action a = ActionCatalog.create(json.getString(KEY_TYPE));
        // The block reads the whole JSON itself; the wrapper adds no keys, matching toJson.
        a.fromJson(json.toString());
        return of(a);
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean isEnabled() {
        // With a block, the enabled flag lives in the block; the wrapper's own flag is used only
        // when it holds none.
        return action != null ? action.isEnabled() : super.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (action != null) {
            action.setEnabled(enabled);
        } else {
            super.setEnabled(enabled);
        }
    }

    @Override
    public void execute(ResultSink resultSink) {
        // A disabled block is skipped, and with no block nothing runs.
        if (action != null && action.isEnabled()) {
            action.execute(resultSink);
        }
    }

    @Override
    public JSONObject toJson() {
        // The block's JSON is saved unwrapped, so fromJson gives a wrapper again on load.
        return action != null ? action.toJson() : super.toJson();
    }

    @Override
    public String getTitle() {
        return action != null ? action.getTitle() : super.getTitle();
    }

    @Override
    public String getDescription() {
        return action != null ? action.getDescription() : super.getDescription();
    }

    @Override
    public Color getBackgroundColor() {
        return action != null ? action.getBackgroundColor() : null;
    }

    @Override
    public Color getLabelColor() {
        return action != null ? action.getLabelColor() : null;
    }

    /** The wrapped block's editor row. */
    @Override
    public Pane createView(int x, int y, int w, int h, int margin) {
        return action != null ? action.createView(x, y, w, h, margin) : null;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
