package app.core.controls;

import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * A field for a Value. Built with a listener only, it is a free-text editor that reports every
 * edit. Built with a display text too, it is read-only: it shows the picked Value's name and a
 * click (or Enter/Space) reports it, so the caller can open a picker.
 */
public class ValueField extends StackPane {

    private final TextField field = new TextField();
    private final ValueFieldListener listener;
    /**
     * While true, text changes come from setValue and are not reported as edits.
     */
    private boolean updating = false;

    /**
     * Free-text editor; the listener gets the text after every edit.
     */
    public ValueField(ValueFieldListener listener) {
        this.listener = listener;
        field.textProperty().addListener((obs, oldText, newText) -> {
            // Only the free-text constructor adds this listener, so in read-only mode setValue
            // never notifies.
            if (!updating && listener != null) {
                listener.valueChanged(newText);
            }
        });
        getChildren().add(field);
    }

    /**
     * Read-only picker field showing displayText; clicking it calls the listener.
     */
    public ValueField(String displayText, ValueFieldListener listener) {
        this.listener = listener;
        field.setEditable(false);
        // A null display text shows as empty.
        field.setText(displayText == null ? "" : displayText);
        // The listener gets the shown text, not a new value, so the caller can open its picker.
        field.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> fire());
        // Enter and Space act like a click, so the field works from the keyboard.
        field.setOnKeyPressed(e -> {
            switch (e.getCode()) {
                case ENTER:
                case SPACE:
                    fire();
                    break;
                default:
                    break;
            }
        });
        getChildren().add(field);
    }

    private void fire() {
        if (listener != null) {
            listener.valueChanged(field.getText());
        }
    }

    /**
     * Show the text without reporting it as an edit.
     */
    public void setValue(String value) {
        updating = true;
        // finally clears the flag even if a change listener throws; otherwise every later edit
        // would go unreported.
        try {
            field.setText(value == null ? "" : value);
        } finally {
            updating = false;
        }
    }

    public String getValue() {
        return field.getText();
    }

    /** Show the picked Value's name. */
    public void setDisplayText(String text) {
        // Same as setValue: the text shows and no listener is called.
        setValue(text);
    }

    /**
     * Colour the field: accent for the border, background for the fill (CSS colours).
     */
    public void setColors(String accentCss, String backgroundCss) {
        // This replaces the field's whole inline style, and the text is always white.
        field.setStyle("-fx-background-color: " + backgroundCss + "; -fx-border-color: " + accentCss
                + "; -fx-text-fill: #ffffff;");
    }
}
