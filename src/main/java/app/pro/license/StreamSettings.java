package app.pro.license;

/**
 * Names a Pro feature (plugins, multiple pages, grid size, animated icons) and the message the
 * upgrade prompt shows for it.
 */
public class StreamSettings {

    private final String feature;
    private final String message;

    /**
     * Private, so instances come only from the factories, forFeature and withMessage.
     */
    private StreamSettings(String feature, String message) {
        this.feature = feature;
        this.message = message;
    }

    /** The feature in use right now, without a message of its own (animated icons in the editor). */
    public static StreamSettings current() {
        return new StreamSettings("current", null);
    }

    public static StreamSettings plugins() {
        return new StreamSettings("plugins", null);
    }

    public static StreamSettings multiplePages() {
        return new StreamSettings("multiplePages", null);
    }

    public static StreamSettings gridSize() {
        return new StreamSettings("gridSize", null);
    }

    /** The prompt for the given feature. */
    public static StreamSettings forFeature(StreamSettings feature) {
        // Copies both the feature and its message; a null argument throws NullPointerException.
        return new StreamSettings(feature.feature, feature.message);
    }

    /** A copy with the message the prompt shows. */
    public StreamSettings withMessage(String message) {
        // Returns a new object; this one stays as it is, since both fields are final.
        return new StreamSettings(feature, message);
    }

    public String getFeature() {
        return feature;
    }

    /** @return the prompt's message, null for the general one */
    public String getMessage() {
        return message;
    }
}
