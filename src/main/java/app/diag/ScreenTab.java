package app.diag;

import javafx.scene.layout.VBox;

/**
 * Base of every tab centre of the main window. MainStage forwards the keyboard shortcuts
 * (select all, copy, paste, cancel, delete) and the refresh and unload calls to the active tab;
 * a screen overrides only those it supports, the rest do nothing.
 */
public class ScreenTab extends VBox {

    /** Selects every item of the screen (Ctrl/Cmd+A). */
    public void selectAll() {
    }

    /** Copies the selected items (Ctrl/Cmd+C). */
    public void copy() {
    }

    /** Pastes copied items (Ctrl/Cmd+V). */
    public void paste() {
    }

    /** Clears the selection (Escape). */
    public void cancelSelection() {
    }

    /** Deletes the selected items (Delete/Backspace). */
    public void delete() {
    }

    /** Re-reads the screen's content. */
    public void refresh() {
    }

    /** Called when the tab is unloaded; releases listeners and background work. */
    public void dispose() {
    }

    /** Called when the tab becomes the active one. */
    public void onActivate() {
    }
}
