package app.core.options.action;

import app.core.editor.actions.Action;
import app.core.editor.actions.events.RedrawActionsEvent;
import app.core.common.actions.events.RedrawActionsListsEvent;
import app.core.options.OptionsPane;
import app.core.style.palette.ColorPalette;
import app.frames.FlowEditorStage;
import app.frames.TouchObjectFrame;
import app.http.EventBus;
import app.http.TextShortener;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Base of the actions (HTTP, clipboard, window and Value steps). It keeps two
 * maps: "properties", the fixed metadata set by the constructor (type id kActionType, name kName,
 * menu name kMN, category kCI, colour index kColorIndex, flags, help link link_ref), and
 * "options", the user settings with their defaults from initOption, which are saved and loaded
 * under "options" in the JSON. Actions with their own fields (the HTTP steps) override the JSON
 * methods and show createPane (hasCustomView); the others show createOptionsPane and, below it,
 * their toolbar.
 */
public abstract class BaseAction extends Action {

    /** JSON key of the saved options. */
    public static final String KEY_OPTIONS = "options";

    /**
     * Properties are never saved. Only options go into the JSON, so the constructor must set
     * properties again on every load.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, Object> options = new LinkedHashMap<>();

    /** Cached options pane of actions that build it once. */
    protected OptionsPane optionsPane;

    /** What shows this action (the button editor or the flow editor); null when unknown. */
    protected Object owner;

    public BaseAction() {
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** Same as {@link #setProperty(String, Object)}, for string references such as link_ref. */
    public void setReference(String key, String value) {
        setProperty(key, value);
    }

    /**
     * Declare an option with its default value; a value already loaded is kept.
     */
    public void initOption(String key, Object defaultValue) {
        // If fromJson ran first, the loaded value wins. A key declared twice keeps its first
        // default.
        options.putIfAbsent(key, defaultValue);
    }

    public Object getOption(String key) {
        return options.get(key);
    }

    public void setOption(String key, Object value) {
        options.put(key, value);
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    /**
     * @return the saved type id: kActionType, or the class name when none is set
     */
    public String getType() {
        // Without kActionType the class name is saved, so moving or renaming the class changes the
        // stored type.
        Object t = getProperty("kActionType");
        return t != null ? t.toString() : getClass().getName();
    }

    @Override
    public String getTypeKey() {
        return getType();
    }

    /**
     * Type, enabled flag and the options.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JSONObject opts = new JSONObject();
        for (Map.Entry<String, Object> e : options.entrySet()) {
            // JSONObject.put with null removes the key. Without NULL, a null option would vanish
            // and reload as its default.
            opts.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
        }
        json.put(KEY_OPTIONS, opts);
        return json;
    }

    /**
     * Reads what {@link #toJson()} wrote; options missing from the JSON keep their value.
     */
    @Override
    public void fromJson(String s) {
        super.fromJson(s);
        // A missing or non-object "options" entry leaves every option unchanged.
        JSONObject opts = new JSONObject(s).optJSONObject(KEY_OPTIONS);
        if (opts != null) {
            // Keys not declared by initOption are kept too, and saved again by toJson.
            for (String key : opts.keySet()) {
                Object v = opts.get(key);
                // Maps NULL back to null, mirroring toJson.
                options.put(key, v == JSONObject.NULL ? null : v);
            }
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * @return kName, or the class name when none is set
     */
    @Override
    public String getTitle() {
        Object name = getProperty("kName");
        return name != null ? name.toString() : super.getTitle();
    }

    @Override
    public String getDescription() {
        return describe(200);
    }

    /**
     * Short summary of the action, at most maxLength characters.
     */
    public String describe(int maxLength) {
        return TextShortener.shorten(getTitle(), maxLength);
    }

    /**
     * @return extra text of the summary; "" by default
     */
    public String getDetails() {
        return "";
    }

    /**
     * @return the primary colour of the kColorIndex property, or the list default
     */
    @Override
    public Color getBackgroundColor() {
        Object idx = getProperty("kColorIndex");
        // Only an Integer index is used; any other type falls back to the list default.
        return idx instanceof Integer ? ColorPalette.getPrimaryColor((Integer) idx) : super.getBackgroundColor();
    }

    /**
     * @return the secondary colour of the kColorIndex property, or the list default
     */
    @Override
    public Color getLabelColor() {
        Object idx = getProperty("kColorIndex");
        return idx instanceof Integer ? ColorPalette.getSecondaryColor((Integer) idx) : super.getLabelColor();
    }

    /**
     * @return true when the list shows {@link #createPane} instead of the options pane
     */
    public boolean hasCustomView() {
        return false;
    }

    /**
     * The own view of an action with {@link #hasCustomView()}; null by default.
     */
    public Pane createPane(int horizontalPadding, int topMargin, int bottomMargin, int wrapLabel, int wrapWidth) {
        return null;
    }

    /**
     * The editors of the options; null when the action has none.
     */
    public Pane createOptionsPane(int width, int height, int centerX, int centerY, int offsetY) {
        return null;
    }

    /**
     * Extra toolbar shown under the options; null when the action has none.
     */
    public Node createToolbarNode() {
        return null;
    }

    /**
     * The row shown in an action list: the custom view, or the options pane with the toolbar
     * below it.
     */
    @Override
    public Pane createView(int x, int y, int w, int h, int margin) {
        if (hasCustomView()) {
            Pane custom = createPane(x, y, w, h, margin);
            // A null custom view passes through unchanged; keepLeadingLabels ignores null.
            keepLeadingLabels(custom);
            return custom;
        }
        Pane pane = createOptionsPane(x, y, w, h, margin);
        Node toolbar = createToolbarNode();
        // With no toolbar, the options pane is returned as is, even when null.
        if (toolbar == null) {
            return pane;
        }
        VBox box = new VBox();
        // With a toolbar but no options pane, the box holds only the toolbar.
        if (pane != null) {
            box.getChildren().add(pane);
        }
        box.getChildren().add(toolbar);
        return box;
    }

    /**
     * Gives the first label of every HBox in the view (its title, the names of its info rows)
     * its full width, so a narrow list cuts the values, not those names, to "...".
     */
    private static void keepLeadingLabels(Node node) {
        // Only an HBox whose first child is a Label is changed. Setting the minimum width to the
        // preferred width keeps layout from shrinking that label below its text.
        if (node instanceof HBox && !((HBox) node).getChildren().isEmpty()
                && ((HBox) node).getChildren().get(0) instanceof Label) {
            ((Label) ((HBox) node).getChildren().get(0)).setMinWidth(Region.USE_PREF_SIZE);
        }
        // Recurses through the whole tree, so nested rows are handled as well.
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                keepLeadingLabels(child);
            }
        }
    }

    /**
     * Ask the list that shows this action to redraw: the flow editor, the button editor, or both
     * when the owner is not known.
     */
    public void refresh(Object owner) {
        // The argument decides here, not the owner field. Null posts both redraw events.
        if (owner == null || owner instanceof FlowEditorStage) {
            EventBus.getInstance().post(new RedrawActionsEvent());
        }
        if (owner == null || owner instanceof TouchObjectFrame) {
            EventBus.getInstance().post(new RedrawActionsListsEvent());
        }
    }
}
