package app.core.base.grid;

/**
 * What was dragged onto a grid cell when it is not a file: the kind of item and its id.
 */
public class DragboardItem {

    /**
     * Kept as given; neither value is checked, and either may be null.
     */
    private final String kind;
    private final String id;

    public DragboardItem(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }
}
