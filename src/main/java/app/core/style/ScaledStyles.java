package app.core.style;

import javafx.stage.Screen;

/**
 * Inline styles whose sizes follow the screen resolution (1080 pixels of screen height = 1).
 */
public class ScaledStyles {

    private static final ScaledStyles instance = new ScaledStyles();

    private ScaledStyles() {
    }

    public static ScaledStyles getInstance() {
        return instance;
    }

    /** Screen height relative to 1080, limited to 0.75..2. */
    double scale() {
        try {
            double h = Screen.getPrimary().getVisualBounds().getHeight();
            // Example: a 2160-pixel-high screen gives 2.0. A 720-pixel screen gives 0.75, not
            // 0.667.
            return Math.max(0.75, Math.min(2.0, h / 1080.0));
        } catch (Exception e) {
            return 1.0;
        }
    }

    /** Style of a tab screen: font size and padding scaled to the screen. */
    public String getTabStyle() {
        double s = scale();
        // Locale.ROOT keeps a dot as the decimal separator. At scale 1.5 this gives 19.5px, 15.0px
        // and 12.0px.
        return String.format(java.util.Locale.ROOT, "-fx-font-size: %.1fpx; -fx-padding: %.1fpx; -fx-spacing: %.1fpx;",
                13 * s, 10 * s, 8 * s);
    }
}
