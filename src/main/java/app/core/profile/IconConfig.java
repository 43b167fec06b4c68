package app.core.profile;

import java.awt.Dimension;

/**
 * How button icons are rendered; here the size the icon image is scaled to.
 */
public class IconConfig {

    private final Dimension size;

    public IconConfig(int width, int height) {
        // getSize() returns this mutable Dimension itself, not a copy.
        this.size = new Dimension(width, height);
    }

    public Dimension getSize() {
        return size;
    }
}
