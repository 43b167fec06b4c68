package app.core.model;

import java.util.List;

/**
 * A key/label pair shown in combo boxes; the label is its text.
 */
public class ListItem {

    private final int id;
    private final String text;

    public ListItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    /** Same as {@link #getId()}. */
    public int getKey() {
        // Alias of getId for callers that use key naming.
        return id;
    }

    public String getText() {
        return text;
    }

    /** Same as {@link #getText()}. */
    public String getName() {
        return text;
    }

    /**
     * @return the item with that id, or null when none has it
     */
    public static ListItem findById(int id, List<ListItem> items) {
        // First match wins when ids repeat; a null list throws.
        for (ListItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** Same as {@link #findById(int, List)}. */
    public static ListItem findByKey(int key, List<ListItem> items) {
        return findById(key, items);
    }

    @Override
    public String toString() {
        // Combo boxes render toString, so the label is the text.
        return text;
    }
}
