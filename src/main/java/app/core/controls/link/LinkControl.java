package app.core.controls.link;

import app.core.base.grid.ExtraOptions;
import app.core.controls.BaseControl;
import app.core.model.Profile;
import app.frames.TouchObjectFrame;

import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Editor of the link (type 2): text, image and one command list run when the link is used.
 */
public class LinkControl extends BaseControl {

    public static final String NAME = "Link";

    /**
     * This one list backs both the side pane and getExtras, so selection and edits always target
     * it.
     */
    private final ExtraOptions commandList = new ExtraOptions();

    public LinkControl(TouchObjectFrame frame) {
        super(frame, NAME);
    }

    @Override
    public Pane buildSidePane() {
        VBox box = new VBox(commandList);
        VBox.setVgrow(commandList, Priority.ALWAYS);
        return box;
    }

    @Override
    protected void applyLists(Profile profile) {
        commandList.setActions(profile.getCommandActions());
    }

    @Override
    protected void loadLists(Profile profile) {
        // Only the command list is written back; the profile's primary and secondary lists are
        // left untouched.
        profile.setCommandActions(wrap(commandList.getActions()));
    }

    @Override
    protected List<ExtraOptions> getLists() {
        return List.of(commandList);
    }

    @Override
    public ExtraOptions getExtras() {
        return commandList;
    }

    public ExtraOptions getCommandList() {
        return commandList;
    }

    /** Redraws the image preview (after a new image was loaded). */
    public void refreshPreview() {
        updatePreview();
    }
}
