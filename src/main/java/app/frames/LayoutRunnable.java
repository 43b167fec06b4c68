package app.frames;

/**
 * The flow editor's first layout pass, run once stage and scene exist: draws both lists and the
 * event setup row of the loaded event.
 */
class LayoutRunnable implements Runnable {

    private final FlowEditorStage stage;

    LayoutRunnable(FlowEditorStage stage) {
        this.stage = stage;
    }

    @Override
    public void run() {
        // Must run only after stage and scene exist, as refreshLists draws into them.
        stage.refreshLists();
    }
}
