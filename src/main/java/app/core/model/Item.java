package app.core.model;

/**
 * An entry shown by a category panel: an id and its display text.
 */
public class Item {

    private final String id;
    private final String text;

    public Item(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Lists render toString, so they show the display text rather than the id.
        return text;
    }
}
