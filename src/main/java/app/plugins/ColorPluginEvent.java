package app.plugins;

import app.core.blocks.events.EventBlock;
import app.core.blocks.triggers.Trigger;
import app.core.engine.runtime.ContextExecutor;
import app.core.engine.runtime.ExecutionManager;
import app.core.flow.ResultSink;
import app.core.model.ExecutionContext;
import app.plugins.triggers.PluginTrigger;
import app.util.ThemeColors;

import java.awt.Color;
import java.util.ArrayList;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plugin event that brings its own look: description, category, icon, priority, tooltip,
 * colours, font size and weight, a placeholder, option and extra lists and a help URL, all preset
 * from the catalog entry. Its name is its event id: it matches a PluginTrigger of that id while
 * the ExecutionManager runs.
 */
public class ColorPluginEvent extends EventBlock {

    /** The KEY_TYPE it is saved under. */
    public static final String TYPE = "COLOR_PLUGIN_EVENT";

    /**
     * The name is also the event id that evaluate matches.
     */
    private String name = "";
    private String description;
    private String category;
    private String icon;
    private int priority;
    private String tooltip;
    private Color foreground;
    private Color background;
    private int fontSize;
    private boolean bold;
    private String placeholder;
    private ArrayList<String> options = new ArrayList<>();
    private ArrayList<String> extras = new ArrayList<>();
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public void setExtras(ArrayList<String> extras) {
        this.extras = extras;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int evaluate(Trigger trigger, ExecutionContext context, int x, int y, ResultSink resultSink, ContextExecutor executor) {
        // Matches only while the ExecutionManager runs. The id is compared ignoring case, so
        // "on_x" matches a name "ON_X". A null id never matches.
        if (trigger instanceof PluginTrigger pt && ExecutionManager.getInstance().isRunning()
                && pt.getEventId() != null && pt.getEventId().equalsIgnoreCase(name)) {
            return MATCH;
        }
        return NO_MATCH;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        // Without a description, the title (the name) is shown.
        return description != null ? description : getTitle();
    }

    @Override
    public Color getBackgroundColor() {
        // An unset colour falls back to the theme's event colours, both here and in the view.
        return background != null ? background : ThemeColors.EVENT_COLOR;
    }

    @Override
    public Color getAccentColor() {
        return foreground != null ? foreground : ThemeColors.EVENT_ACCENT_COLOR;
    }

    /**
     * The block row: its name in its own colours, font size and weight, with its tooltip.
     */
    @Override
    public Pane createView(int x, int y, int w, int h, int margin) {
        Label label = new Label(name);
        // The font size is only added when above 0, so 0 keeps the stylesheet size.
        label.setStyle("-fx-background-color: " + ThemeColors.toHex(getBackgroundColor()) + "; -fx-text-fill: "
                + ThemeColors.toHex(getAccentColor()) + "; -fx-padding: 6 10 6 10; -fx-background-radius: 10 10 10 0;"
                + (fontSize > 0 ? " -fx-font-size: " + fontSize + "px;" : "") + (bold ? " -fx-font-weight: bold;" : ""));
        if (tooltip != null && !tooltip.isBlank()) {
            label.setTooltip(new Tooltip(tooltip));
        }
        return new HBox(label);
    }

    @Override
    public String getTypeKey() {
        return TYPE;
    }

    @Override
    public JSONObject toJson() {
        // Putting a null value removes the key in org.json, so unset text fields are not written
        // and read back as null.
        JSONObject o = super.toJson();
        o.put("kName", name);
        o.put("kDesc", description);
        o.put("kCat", category);
        o.put("kIcon", icon);
        o.put("kPrio", priority);
        o.put("kTip", tooltip);
        if (foreground != null) {
            // Colours are saved as ARGB ints only when set.
            o.put("kFg", foreground.getRGB());
        }
        if (background != null) {
            o.put("kBg", background.getRGB());
        }
        o.put("kFs", fontSize);
        o.put("kBold", bold);
        o.put("kPh", placeholder);
        // Lists are written as JSON arrays, which strings() reads back.
        o.put("kOpts", options);
        o.put("kExtras", extras);
        o.put("kUrl", url);
        return o;
    }

    @Override
    public void fromJson(String s) {
        super.fromJson(s);
        JSONObject o = new JSONObject(s);
        name = o.optString("kName", "");
        description = o.optString("kDesc", null);
        category = o.optString("kCat", null);
        icon = o.optString("kIcon", null);
        priority = o.optInt("kPrio", 0);
        tooltip = o.optString("kTip", null);
        // Read with alpha, so the saved ARGB value comes back unchanged. A missing key gives null,
        // which means the theme colour.
        foreground = o.has("kFg") ? new Color(o.getInt("kFg"), true) : null;
        background = o.has("kBg") ? new Color(o.getInt("kBg"), true) : null;
        fontSize = o.optInt("kFs", 0);
        bold = o.optBoolean("kBold", false);
        placeholder = o.optString("kPh", null);
        options = strings(o.optJSONArray("kOpts"));
        extras = strings(o.optJSONArray("kExtras"));
        url = o.optString("kUrl", null);
    }

    private static ArrayList<String> strings(JSONArray arr) {
        ArrayList<String> out = new ArrayList<>();
        // A missing array gives an empty list. getString throws for a non-string entry.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            out.add(arr.getString(i));
        }
        return out;
    }
}
