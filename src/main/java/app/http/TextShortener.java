package app.http;

/**
 * Cuts text for display.
 */
public class TextShortener {

    /**
     * @return the text cut to at most maxChars characters, the last one an ellipsis when cut;
     *         "" for null
     */
    public static String shorten(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxChars) {
            return text;
        }
        // A limit of 0 or 1 leaves no room for the ellipsis, and a negative limit gives "".
        if (maxChars <= 1) {
            return text.substring(0, Math.max(0, maxChars));
        }
        // For example, "abcdef" with maxChars 4 gives "abc…".
        return text.substring(0, maxChars - 1) + "\u2026";
    }
}
