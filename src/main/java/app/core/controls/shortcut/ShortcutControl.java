package app.core.controls.shortcut;

import app.core.base.grid.ExtraOptions;
import app.core.base.grid.ViewAction;
import app.core.controls.BaseControl;
import app.core.editor.actions.Action;
import app.core.model.Profile;
import app.frames.TouchObjectFrame;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Editor of the shortcut (type 6): text, image and exactly one action, the entry last chosen in
 * the grid, run on press.
 */
public class ShortcutControl extends BaseControl {

    public static final String NAME = "Shortcut";

    private final ExtraOptions actionList = new ExtraOptions();

    public ShortcutControl(TouchObjectFrame frame) {
        super(frame, NAME);
    }

    @Override
    public Pane buildSidePane() {
        VBox box = new VBox(actionList);
        VBox.setVgrow(actionList, Priority.ALWAYS);
        return box;
    }

    /** Only the first primary action is a shortcut's action. */
    @Override
    protected void applyLists(Profile profile) {
        List<Action> one = new ArrayList<>();
        // Any further primary actions are not shown. Because loadLists writes back this list,
        // saving drops them from the profile.
        if (!profile.getPrimaryActions().isEmpty()) {
            one.add(profile.getPrimaryActions().get(0));
        }
        actionList.setActions(one);
    }

    @Override
    protected void loadLists(Profile profile) {
        profile.setPrimaryActions(wrap(actionList.getActions()));
        // A shortcut runs nothing on release, so saving clears any release actions the profile
        // held.
        profile.setSecondaryActions(new ArrayList<>());
    }

    @Override
    protected List<ExtraOptions> getLists() {
        return List.of(actionList);
    }

    @Override
    public ExtraOptions getExtras() {
        return actionList;
    }

    /** The chosen entry replaces the shortcut's action. */
    @Override
    public void setAction(ViewAction action) {
        currentAction = action;
        // Clearing first keeps the list at exactly one entry; index 0 is then the only valid
        // position.
        actionList.setActions(new ArrayList<>());
        actionList.add(action, 0);
    }
}
