package app.core.style.palette;

import java.awt.Color;

/**
 * The two colours of each action colour index (the kColorIndex property of an action): the
 * primary colour of the block and a darker secondary one.
 */
public class ColorPalette {

    /**
     * Indexes 0..5. SECONDARY must keep the same length and order as PRIMARY, because valid()
     * checks only PRIMARY's length.
     */
    private static final Color[] PRIMARY = {
        new Color(0x5b, 0x6b, 0x7b), // 0 neutral
        new Color(0x2e, 0x8b, 0x57), // 1 values
        new Color(0x3a, 0x6e, 0xa5), // 2 system / clipboard
        new Color(0xc0, 0x6c, 0x2b), // 3 http
        new Color(0x8e, 0x44, 0xad), // 4 logic
        new Color(0xb0, 0x3a, 0x2e)  // 5 events
    };

    /**
     * Each entry is the darker partner of the PRIMARY colour at the same index.
     */
    private static final Color[] SECONDARY = {
        new Color(0x3b, 0x46, 0x51),
        new Color(0x1d, 0x5a, 0x38),
        new Color(0x25, 0x47, 0x6b),
        new Color(0x7d, 0x46, 0x1c),
        new Color(0x5c, 0x2c, 0x70),
        new Color(0x72, 0x25, 0x1e)
    };

    /**
     * @return the primary colour of the index; an unknown index gives the neutral colour
     */
    public static Color getPrimaryColor(int colorIndex) {
        return PRIMARY[valid(colorIndex) ? colorIndex : 0];
    }

    /**
     * @return the secondary colour of the index; an unknown index gives the neutral colour
     */
    public static Color getSecondaryColor(int colorIndex) {
        return SECONDARY[valid(colorIndex) ? colorIndex : 0];
    }

    private static boolean valid(int colorIndex) {
        // Indexes out of range, for example 6 or -1, fall back to index 0 in both getters.
        return colorIndex >= 0 && colorIndex < PRIMARY.length;
    }
}
