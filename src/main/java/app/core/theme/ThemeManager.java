package app.core.theme;

/**
 * Gives the inline CSS of the current theme for root nodes.
 */
public class ThemeManager {

    private static final ThemeManager instance = new ThemeManager();

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    public static ThemeManager get() {
        return getInstance();
    }

    public String getStyle() {
        // Reads the static field on every call, so the next call picks up a reloadTheme().
        return OptionsCodec.theme.getStyle();
    }
}
