package app.frames;

import app.core.base.grid.CategoryGrid;
import app.core.base.grid.ViewAction;

/**
 * Listener of the flow editor's action grid: the chosen catalog entry is added to the selected
 * list as a template.
 */
class SearchListener implements CategoryGrid.GridListener {

    private final FlowEditorStage stage;

    SearchListener(FlowEditorStage stage) {
        this.stage = stage;
    }

    @Override
    public void entryChosen(ViewAction entry) {
        stage.addTemplate(entry);
        // The redraw happens after adding, so the new template shows in the selected list.
        stage.refreshAll();
    }
}
