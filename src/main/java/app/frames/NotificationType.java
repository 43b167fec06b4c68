package app.frames;

/**
 * Style of a notification or information dialog.
 */
public enum NotificationType {
    /**
     * Only the style differs; constant order fixes ordinal() and values().
     */
    NORMAL,
    WARNING,
    ERROR
}
