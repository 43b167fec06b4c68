package app.core.controls.button;

import app.action.data.ActionData;
import app.core.base.grid.ExtraOptions;
import app.core.base.grid.ViewAction;
import app.core.controls.BaseControl;
import app.core.model.Profile;
import app.frames.Messages;
import app.frames.TouchObjectFrame;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Editor of the normal button (type 1): text, image, the actions run on press (primary list) and
 * on release (secondary list).
 */
public class ButtonControl extends BaseControl {

    public static final String NAME = "Button";

    private final ExtraOptions primaryList = new ExtraOptions();
    private final ExtraOptions secondaryList = new ExtraOptions();
    private TabPane tabs;

    public ButtonControl(TouchObjectFrame frame) {
        super(frame, NAME);
    }

    @Override
    public Pane buildSidePane() {
        tabs = new TabPane();
        Tab press = new Tab(Messages.get("ButtonEditor.tab_on_press"), primaryList);
        Tab release = new Tab(Messages.get("ButtonEditor.tab_on_release"), secondaryList);
        press.setClosable(false);
        release.setClosable(false);
        tabs.getTabs().addAll(press, release);
        VBox box = new VBox(tabs);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        return box;
    }

    @Override
    protected void applyLists(Profile profile) {
        primaryList.setActions(profile.getPrimaryActions());
        secondaryList.setActions(profile.getSecondaryActions());
    }

    @Override
    protected void loadLists(Profile profile) {
        profile.setPrimaryActions(wrap(primaryList.getActions()));
        profile.setSecondaryActions(wrap(secondaryList.getActions()));
    }

    @Override
    protected List<ExtraOptions> getLists() {
        // The order matches the tabs: the press list first, then the release list.
        return List.of(primaryList, secondaryList);
    }

    /** @return the list of the selected tab (press or release) */
    @Override
    public ExtraOptions getExtras() {
        // tabs stays null until buildSidePane runs, so before that the press list is used. Index 1
        // is the release tab only because buildSidePane adds it second.
        if (tabs != null && tabs.getSelectionModel().getSelectedIndex() == 1) {
            return secondaryList;
        }
        return primaryList;
    }

    public ExtraOptions getPrimaryList() {
        return primaryList;
    }

    public ExtraOptions getSecondaryList() {
        return secondaryList;
    }

    /**
     * Chosen entries go through the editor, which inserts after the selected action (direct add)
     * or appends to the selected list.
     */
    @Override
    public void setAction(ViewAction action) {
        currentAction = action;
        // The insert position is left to the frame. MAX_VALUE is passed as the index, and
        // currentAction is set first.
        frame.addAction(action, Integer.MAX_VALUE);
    }

    /** @return true when an action of the selected list is selected; new ones go after it */
    public boolean isDirectAddMode() {
        return getExtras().hasSelection();
    }

    /** Inserts the entry's action right after the first selected action of the selected list. */
    public void addAction(ViewAction entry) {
        // Both calls read the selected tab's list. The new entry lands one past the first selected
        // row, so callers check isDirectAddMode first.
        getExtras().add(entry, getExtras().getFirstSelectedIndex() + 1);
    }

    public void refreshActions() {
        refresh();
    }

    public void deleteSelected() {
        getExtras().deleteSelected();
    }

    /**
     * Shows in the grid only the entries whose catalog id is one of the codes (all when the list
     * is null), matching the search text.
     */
    public void filterActions(String searchText, ArrayList<ActionData> filterData) {
        // Before the grid exists this does nothing, and the filter is not kept for later.
        if (gridPane == null) {
            return;
        }
        List<Integer> ids = null;
        // A null filterData leaves ids null, so any id is allowed. An empty filterData gives an
        // empty id list, which is passed on as such, not as null.
        if (filterData != null) {
            ids = new ArrayList<>();
            for (ActionData d : filterData) {
                ids.add(d.getCode());
            }
        }
        gridPane.setAllowedIds(ids);
        gridPane.setSearchText(searchText);
    }
}
