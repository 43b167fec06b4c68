package app.core.model;

import app.core.common.AppDirectories;
import app.core.data.actions.ButtonAction;
import app.core.premade.dialog.UserValuesDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.image.Image;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of one button on a page: its type (1 button, 2 link, 6 shortcut), label, image, the
 * primary, secondary and command action lists and the state actions. It is saved as JSON inside
 * its page file and edited as a working copy in the button editor.
 */
public class Profile {

    /**
     * Other type values are kept as given.
     */
    public static final int TYPE_BUTTON = 1;
    public static final int TYPE_LINK = 2;
    public static final int TYPE_SHORTCUT = 6;

    private int type = TYPE_BUTTON;
    private String text = "";
    private String imageName = "";
    private String actionImageName = "";
    private int gridWidth = 1;
    private int gridHeight = 1;
    private List<ButtonAction> primaryActions = new ArrayList<>();
    private List<ButtonAction> secondaryActions = new ArrayList<>();
    private List<ButtonAction> commandActions = new ArrayList<>();
    private ButtonAction stateAction;
    private ButtonAction secondStateAction;
    private Map<String, String> userValues = new LinkedHashMap<>();

    /** Images imported while editing this copy; see {@link #deleteTempFiles()}. */
    private final List<String> importedImages = new ArrayList<>();
    /**
     * Not saved; filled by loadIcon and cleared when the image name changes.
     */
    private transient Image icon;

    public Profile() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null is stored as "", so isEmpty and toJson never see null.
        this.text = text == null ? "" : text;
    }

    /**
     * @return the file name of the button image in the images folder, "" when there is none
     */
    public String getImageName() {
        return imageName;
    }

    /**
     * Sets the image file name; a new name counts as imported during this edit.
     */
    public void setImageName(String imageName) {
        this.imageName = imageName == null ? "" : imageName;
        // Each name is recorded once; the current image is in the list too, but deleteTempFiles
        // keeps it.
        if (!this.imageName.isEmpty() && !importedImages.contains(this.imageName)) {
            importedImages.add(this.imageName);
        }
        // Drops the cached image, so the next loadIcon reads the new file.
        icon = null;
    }

    /** Same as {@link #setImageName(String)}: the icons folder is the images folder. */
    public void setIconImage(String fileName) {
        setImageName(fileName);
    }

    /**
     * @return the full path of the image file, "" when the button has no image
     */
    public String getImagePath() {
        // For example "a.png" gives the images folder, the separator, then "a.png".
        return imageName.isEmpty() ? "" : AppDirectories.getImagesDirectory() + File.separator + imageName;
    }

    public String getActionImageName() {
        return actionImageName;
    }

    public void setActionImageName(String actionImageName) {
        this.actionImageName = actionImageName == null ? "" : actionImageName;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    public List<ButtonAction> getPrimaryActions() {
        // Returns the live list; changes go straight into this button.
        return primaryActions;
    }

    /** Same list as {@link #getPrimaryActions()}. */
    public List<ButtonAction> getActions() {
        return primaryActions;
    }

    public void setPrimaryActions(List<ButtonAction> actions) {
        // Copied, so later changes to the caller's list do not change the button.
        primaryActions = new ArrayList<>(actions);
    }

    public List<ButtonAction> getSecondaryActions() {
        return secondaryActions;
    }

    public void setSecondaryActions(List<ButtonAction> actions) {
        secondaryActions = new ArrayList<>(actions);
    }

    public List<ButtonAction> getCommandActions() {
        return commandActions;
    }

    public void setCommandActions(List<ButtonAction> actions) {
        commandActions = new ArrayList<>(actions);
    }

    public ButtonAction getStateAction() {
        return stateAction;
    }

    public void setStateAction(ButtonAction stateAction) {
        this.stateAction = stateAction;
    }

    public ButtonAction getSecondStateAction() {
        return secondStateAction;
    }

    public void setSecondStateAction(ButtonAction secondStateAction) {
        this.secondStateAction = secondStateAction;
    }

    /**
     * Keeps the values the user entered for a premade control, so they are saved with the button.
     */
    public void applyUserValues(UserValuesDialog.Values values) {
        // Merges: entered keys replace existing ones, and keys not entered stay.
        userValues.putAll(values.getValues());
    }

    public Map<String, String> getUserValues() {
        return userValues;
    }

    /**
     * @return true when the button has neither a label, an image nor any action
     */
    public boolean isEmpty() {
        // Type, action image, state actions and user values are not looked at, so a button with
        // only a state action counts as empty and Page.setButton clears its cell.
        return text.isEmpty() && imageName.isEmpty() && primaryActions.isEmpty()
                && secondaryActions.isEmpty() && commandActions.isEmpty();
    }

    /**
     * A copy through JSON, so its action lists are independent of this one. With
     * {@code keepTempFiles} false the copy starts without imported images, and its image stops
     * counting as a temporary file of this profile (it is now in use by the copy).
     */
    public Profile copy(boolean keepTempFiles) {
        return copy(keepTempFiles, false);
    }

    /**
     * Like {@link #copy(boolean)}; with {@code shareActions} the copy uses the same action objects.
     */
    public Profile copy(boolean keepTempFiles, boolean shareActions) {
        Profile p;
        try {
            // Deep copy through JSON; an action that cannot be read back makes copy throw
            // IllegalStateException.
            p = fromJson(toJson());
        } catch (Exception e) {
            throw new IllegalStateException("Could not copy button data", e);
        }
        // New lists, but the same action objects, so editing an action changes both buttons.
        if (shareActions) {
            p.primaryActions = new ArrayList<>(primaryActions);
            p.secondaryActions = new ArrayList<>(secondaryActions);
            p.commandActions = new ArrayList<>(commandActions);
            p.stateAction = stateAction;
            p.secondStateAction = secondStateAction;
        }
        // The imported list does not go through JSON, so it is set up here.
        p.importedImages.clear();
        if (keepTempFiles) {
            p.importedImages.addAll(importedImages);
        } else {
            // This profile stops treating the image as temporary, since the copy now uses it.
            importedImages.remove(imageName);
        }
        // The loaded image is shared, not loaded again.
        p.icon = icon;
        return p;
    }

    /**
     * Deletes the images imported while editing that this profile no longer uses.
     */
    public void deleteTempFiles() {
        for (String name : importedImages) {
            // The current image is kept even when it was imported during this edit.
            if (!name.equals(imageName)) {
                File f = new File(AppDirectories.getImagesDirectory(), name);
                if (f.exists()) {
                    // The delete result is not checked; the name is dropped from the list either
                    // way.
                    f.delete();
                }
            }
        }
        // Afterwards the list holds at most the current image.
        importedImages.removeIf(n -> !n.equals(imageName));
    }

    /**
     * Loads the button image scaled to width x height off the FX thread, then hands this profile
     * to {@code renderContext} (the grid redraws the button there).
     */
    public void loadIcon(int width, int height, Consumer<Profile> renderContext) {
        if (!imageName.isEmpty()) {
            File f = new File(getImagePath());
            // Loads on the calling thread (no background loading), keeping the aspect ratio within
            // width x height; a missing file leaves no icon.
            icon = f.exists() ? new Image(f.toURI().toString(), width, height, true, true) : null;
        } else {
            icon = null;
        }
        if (renderContext != null) {
            // Called even without an image, so the grid also redraws a cleared icon.
            renderContext.accept(this);
        }
    }

    /**
     * @return the image loaded by {@link #loadIcon}, or null
     */
    public Image getIcon() {
        return icon;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("text", text);
        o.put("image", imageName);
        o.put("actionImage", actionImageName);
        o.put("gridWidth", gridWidth);
        o.put("gridHeight", gridHeight);
        o.put("primary", toArray(primaryActions));
        o.put("secondary", toArray(secondaryActions));
        o.put("command", toArray(commandActions));
        if (stateAction != null) {
            o.put("state", stateAction.toJson());
        }
        if (secondStateAction != null) {
            o.put("secondState", secondStateAction.toJson());
        }
        // User values are written as an object of strings.
        o.put("userValues", new JSONObject(userValues));
        return o;
    }

    /**
     * @param indent true for indented text
     * @return the button as JSON text
     */
    public String serialize(boolean indent) {
        // Indented text uses 2 spaces per level.
        return indent ? toJson().toString(2) : toJson().toString();
    }

    /**
     * Builds a button from its JSON; missing keys keep their defaults. Action types are looked up
     * in the action catalog, so an unknown type throws.
     */
    public static Profile fromJson(JSONObject o) throws Exception {
        Profile p = new Profile();
        p.type = o.optInt("type", TYPE_BUTTON);
        p.text = o.optString("text", "");
        p.imageName = o.optString("image", "");
        p.actionImageName = o.optString("actionImage", "");
        p.gridWidth = o.optInt("gridWidth", 1);
        p.gridHeight = o.optInt("gridHeight", 1);
        p.primaryActions = fromArray(o.optJSONArray("primary"));
        p.secondaryActions = fromArray(o.optJSONArray("secondary"));
        p.commandActions = fromArray(o.optJSONArray("command"));
        // A "state" entry that is not an object throws.
        if (o.has("state")) {
            p.stateAction = ButtonAction.fromJson(o.getJSONObject("state"));
        }
        if (o.has("secondState")) {
            p.secondStateAction = ButtonAction.fromJson(o.getJSONObject("secondState"));
        }
        JSONObject uv = o.optJSONObject("userValues");
        if (uv != null) {
            for (String k : uv.keySet()) {
                // getString throws when a value is not a string.
                p.userValues.put(k, uv.getString(k));
            }
        }
        return p;
    }

    private static JSONArray toArray(List<ButtonAction> actions) {
        JSONArray a = new JSONArray();
        for (ButtonAction action : actions) {
            a.put(action.toJson());
        }
        return a;
    }

    /**
     * One unreadable action fails the whole list and so the whole button.
     */
    private static List<ButtonAction> fromArray(JSONArray a) throws Exception {
        List<ButtonAction> list = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                list.add(ButtonAction.fromJson(a.getJSONObject(i)));
            }
        }
        return list;
    }
}
