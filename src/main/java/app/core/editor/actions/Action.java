package app.core.editor.actions;

import app.core.flow.ResultSink;

import java.awt.Color;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Root of every flow block: one step of a trigger, cooldown or flow list, or the configured event
 * of a global event run. It holds the enabled flag and saves itself as JSON whose "KEY_TYPE" names
 * the block, so that {@link ActionCatalog} can create the right class again when a list is loaded.
 * Every concrete subclass needs a public no-arg constructor (the editor and the catalog create
 * blocks by reflection).
 */
public abstract class Action {

    /** JSON key that names the block type. */
    public static final String KEY_TYPE = "KEY_TYPE";
    /** JSON key of the enabled flag. */
    public static final String KEY_ENABLED = "kIEn";

    /**
     * New blocks start enabled. fromJson keeps this when the saved JSON has no KEY_ENABLED.
     */
    private boolean enabled = true;

    public Action() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true for blocks that start a new top-level segment of a list
     */
    public boolean isBlockBoundary() {
        return false;
    }

    /**
     * Runs this step; the sink carries the results of the run. Marker blocks do nothing.
     */
    public void execute(ResultSink resultSink) {
    }

    /**
     * @return the type name saved under KEY_TYPE; by default the class name
     */
    public String getTypeKey() {
        // Renaming a class changes the saved KEY_TYPE. Lists saved under the old name then no
        // longer load, unless the catalog's type map keys that name.
        return getClass().getName();
    }

    /**
     * The block as JSON: its type and enabled flag. Subclasses with settings add their own keys.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put(KEY_TYPE, getTypeKey());
        o.put(KEY_ENABLED, isEnabled());
        return o;
    }

    /**
     * Reads what {@link #toJson()} wrote.
     */
    public void fromJson(String s) {
        JSONObject o = new JSONObject(s);
        if (o.has(KEY_ENABLED)) {
            // optBoolean falls back to true when the stored value cannot be read as a boolean.
            setEnabled(o.optBoolean(KEY_ENABLED, true));
        }
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * @return the name of the block shown in lists
     */
    public String getTitle() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        // A subclass that overrides only getTitle changes its description too.
        return getTitle();
    }

    /**
     * @return the row colour of the block, or null for the list's default
     */
    public Color getBackgroundColor() {
        return null;
    }

    /**
     * @return the text colour of the block, or null for the list's default
     */
    public Color getLabelColor() {
        return null;
    }

    /**
     * Builds the block's own editor row, or null when the list shows only the title. The blocks
     * use the 2nd and 3rd argument as the row's top and bottom margin.
     */
    public Pane createView(int x, int y, int w, int h, int margin) {
        return null;
    }
}
