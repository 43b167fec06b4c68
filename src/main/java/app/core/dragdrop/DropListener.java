package app.core.dragdrop;

/**
 * Drop target callbacks of one grid cell.
 */
public interface DropListener {

    /** A file from the system was dropped; {@code file} is its path. */
    void onFileDropped(String file);

    /** A premade control was dragged from the premade panel; {@code id} is its id as text. */
    void onControlDropped(String id);
}
