package app.util;

import java.awt.Color;

/**
 * Colours of event blocks and the colour-to-CSS conversion.
 */
public class ThemeColors {

    public static final Color EVENT_COLOR = new Color(0x7b2d26);
    public static final Color EVENT_ACCENT_COLOR = new Color(0xb5473d);

    private ThemeColors() {
    }

    /** The colour as CSS "#rrggbb". */
    public static String toHex(Color color) {
        // Each channel becomes two lowercase hex digits and alpha is dropped; red 255, green 0,
        // blue 10 gives "#ff000a".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
