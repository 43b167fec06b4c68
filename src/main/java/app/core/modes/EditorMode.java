package app.core.modes;

/**
 * What the flow editor edits: a global event run (event, cooldown, queue lane, trigger and
 * cooldown lists) or a flow template (a name and one list).
 */
public enum EditorMode {
    /**
     * These numbers are the catalog kinds that getKind returns to the editor's action grid.
     */
    FOR_GLOBAL_EVENT_RUNS(1),
    FOR_FLOWS(2);

    private final int kind;

    EditorMode(int kind) {
        this.kind = kind;
    }

    /**
     * @return the catalog kind shown in the editor's action grid (see ActionCatalog.find)
     */
    public int getKind() {
        return kind;
    }
}
