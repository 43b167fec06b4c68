package app.http;

import java.awt.Color;

/**
 * Turns colours into CSS colour strings for -fx- styles.
 */
public class ColorUtils {

    /**
     * @return "#rrggbb" for the colour
     */
    public static String toHex(Color color) {
        // Alpha is dropped. For example, Color(255, 128, 0) gives "#ff8000", in lower case with
        // two digits per channel.
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /** Same as {@link #toHex(Color)}. */
    public static String toCss(Color color) {
        return toHex(color);
    }
}
