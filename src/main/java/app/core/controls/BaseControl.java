package app.core.controls;

import app.core.base.grid.ExtraOptions;
import app.core.base.grid.ViewAction;
import app.core.category.CategoryPanel;
import app.core.data.actions.ButtonAction;
import app.core.editor.actions.Action;
import app.core.model.Profile;
import app.frames.Messages;
import app.frames.TouchObjectFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * What the three control types of the button editor share: the button text, the image with its
 * preview, the settings button, and the editor's keys acting on the control's action list
 * (Delete deletes, Ctrl+C copies, Ctrl+V pastes, Ctrl+A selects all; see TouchObjectFrame).
 */
public abstract class BaseControl extends CategoryPanel {

    /** Catalog category whose entries the control's grid lists (the actions). */
    public static final int ACTIONS_CATEGORY = 1;

    protected final TouchObjectFrame frame;
    protected final TextField textField = new TextField();
    protected final ImageView preview = new ImageView();
    private VBox mainPane;

    protected BaseControl(TouchObjectFrame frame, String name) {
        super(frame);
        this.frame = frame;
        setLabel(name);
        // The 128 box matches the size the image is loaded at in updatePreview.
        preview.setFitWidth(128);
        preview.setFitHeight(128);
        preview.setPreserveRatio(true);
        // Text goes into the profile as it is typed, which is why hasChanges returns false. Typing
        // before a profile is set is not stored.
        textField.textProperty().addListener((o, was, text) -> {
            if (profile != null) {
                profile.setText(text);
            }
        });
        // Keys typed into the text must not reach the editor's search-as-you-type handler; this
        // handler runs after the field's own key handling.
        textField.setOnKeyPressed(e -> {
            // Escape is left unconsumed so it still reaches the editor.
            if (e.getCode() != KeyCode.ESCAPE) {
                e.consume();
            }
        });
    }

    /** Loads the control's action lists from the profile. */
    protected abstract void applyLists(Profile profile);

    /** Writes the control's action lists into the profile. */
    protected abstract void loadLists(Profile profile);

    /** @return every action list of the control */
    protected abstract List<ExtraOptions> getLists();

    protected static List<ButtonAction> wrap(List<Action> actions) {
        List<ButtonAction> out = new ArrayList<>();
        for (Action a : actions) {
            // Wraps each action with ButtonAction.of, keeping the order.
            out.add(ButtonAction.of(a));
        }
        return out;
    }

    @Override
    public Pane buildMainPane() {
        mainPane = new VBox(12);
        mainPane.setPadding(new Insets(16));
        Button chooseImage = new Button(Messages.get("ButtonEditor.button_choose_image"));
        // The buttons take no keyboard focus, so Tab skips them and the editor's keys stay on the
        // control.
        chooseImage.setFocusTraversable(false);
        chooseImage.setOnAction(e -> chooseImage());
        Button settings = new Button(Messages.get("ButtonEditor.button_settings"));
        settings.setFocusTraversable(false);
        settings.setOnAction(e -> openSettings());
        mainPane.getChildren().addAll(preview, chooseImage, new Label(Messages.get("ButtonEditor.label_text")),
                textField, settings);
        return mainPane;
    }

    public Node getControlNode() {
        return mainPane;
    }

    @Override
    protected void applyProfile(Profile profile) {
        // setText also fires the text listener, which writes the text into the current profile if
        // one is set.
        textField.setText(profile.getText());
        applyLists(profile);
        updatePreview();
    }

    @Override
    public void load() {
        if (profile != null) {
            profile.setText(textField.getText());
            loadLists(profile);
        }
    }

    @Override
    protected void updatePreview() {
        Image img = null;
        // An empty image name, or a file that no longer exists, clears the preview.
        if (profile != null && !profile.getImageName().isEmpty()) {
            File f = new File(profile.getImagePath());
            if (f.exists()) {
                img = new Image(f.toURI().toString(), 128, 128, true, true);
            }
        }
        preview.setImage(img);
    }

    @Override
    public void refresh() {
        for (ExtraOptions list : getLists()) {
            list.refresh();
        }
        updatePreview();
    }

    /** The text goes into the profile as it is typed, so nothing waits here. */
    @Override
    public boolean hasChanges() {
        return false;
    }

    /** Delete key: deletes the selected actions. */
    @Override
    public void deleteSelectedActions() {
        // getExtras may be null when no list is active; the key then does nothing.
        if (getExtras() != null) {
            getExtras().deleteSelected();
        }
    }

    /** Ctrl/Cmd+C: copies the selected actions. */
    @Override
    public void copySelectedActions() {
        if (getExtras() != null) {
            getExtras().copy(null);
        }
    }

    /** Ctrl/Cmd+V: pastes the copied actions at the end of the list. */
    @Override
    public void pasteActions() {
        if (getExtras() != null) {
            // Pasting at index size appends to the end.
            getExtras().paste(getExtras().getActions().size());
        }
    }

    /** Ctrl/Cmd+A: selects every action of the list. */
    @Override
    public void selectAllActions() {
        if (getExtras() != null) {
            getExtras().selectAll();
        }
    }

    /** @return the catalog category of the grid (see CategoryGrid) */
    @Override
    public int getCatalogCategory() {
        return ACTIONS_CATEGORY;
    }

    /**
     * An entry chosen in the grid: it is added after the selected action, else at the end.
     */
    @Override
    public void setAction(ViewAction action) {
        // The chosen entry is kept even when there is no list to add it to.
        currentAction = action;
        ExtraOptions list = getExtras();
        if (list != null) {
            int sel = list.getFirstSelectedIndex();
            // With the action at index 2 selected, the entry goes to index 3. With nothing
            // selected (-1), it goes to the end.
            list.add(action, sel >= 0 ? sel + 1 : list.getActions().size());
        }
    }

    /** Drops the chosen entry, the grid's search and the list selections. */
    @Override
    public void reset() {
        // reset goes further than dispose: it also clears the grid's search state.
        dispose();
        if (gridPane != null) {
            gridPane.clearState();
        }
    }

    /** Drops the chosen entry and the list selections. */
    @Override
    public void dispose() {
        currentAction = null;
        for (ExtraOptions list : getLists()) {
            list.clearSelection();
        }
    }
}
