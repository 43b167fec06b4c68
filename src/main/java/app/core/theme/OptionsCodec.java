package app.core.theme;

import app.core.model.ListItem;
import app.core.utilities.Pref;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The theme and settings-profile options. The themes are built in; the current one is
 * {@link #theme}, chosen by Pref's theme id and replaced by {@link #reloadTheme()}.
 */
public class OptionsCodec {

    /** One colour theme: a background and foreground colour per action category index, and the window colours. */
    public static class Theme {
        private final int id;
        private final String name;
        private final Color[] backgrounds;
        private final Color foreground;
        private final String windowBackground;
        private final String text;

        Theme(int id, String name, Color[] backgrounds, Color foreground, String windowBackground, String text) {
            this.id = id;
            this.name = name;
            this.backgrounds = backgrounds;
            this.foreground = foreground;
            this.windowBackground = windowBackground;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** Background colour of the action category (an unknown index gives the first colour). */
        public Color getBackground(int category) {
            // A negative or too large category falls back to the first colour.
            return category >= 0 && category < backgrounds.length ? backgrounds[category] : backgrounds[0];
        }

        /**
         * The category is ignored: all categories share the theme's one foreground colour.
         */
        public Color getForeground(int category) {
            return foreground;
        }

        /** Inline CSS of this theme for root nodes. */
        public String getStyle() {
            // windowBackground and text are inserted as given, so they must be valid CSS colour
            // values.
            return "-fx-background-color: " + windowBackground + "; -fx-text-base-color: " + text + ";";
        }
    }

    /**
     * Ids must be unique. findTheme returns the first match and falls back to entry 0, Dark.
     */
    private static final List<Theme> THEMES = List.of(
            new Theme(0, "Dark", new Color[]{new Color(0x3d5a80), new Color(0x6a4c93), new Color(0x2a9d8f),
                    new Color(0xc05621), new Color(0x8d6e63), new Color(0x5c677d)}, Color.WHITE, "#1e1e1e", "#ffffff"),
            new Theme(1, "Light", new Color[]{new Color(0x90caf9), new Color(0xce93d8), new Color(0x80cbc4),
                    new Color(0xffb74d), new Color(0xbcaaa4), new Color(0xb0bec5)}, Color.BLACK, "#f0f0f0", "#000000"));

    private static final List<ListItem> PROFILES = List.of(new ListItem(0, "Default"), new ListItem(1, "Profile 1"),
            new ListItem(2, "Profile 2"), new ListItem(3, "Profile 3"));

    /** The current theme. */
    public static Theme theme = findTheme(Pref.getInstance().getThemeId());

    /**
     * The static theme field is already set during class initialization, before any getInstance
     * call.
     */
    private static OptionsCodec instance;

    private OptionsCodec() {
        // Reads the theme id again, so a Pref change made before first use takes effect.
        reloadTheme();
    }

    /** The options, loaded on first use. */
    public static synchronized OptionsCodec getInstance() {
        if (instance == null) {
            instance = new OptionsCodec();
        }
        return instance;
    }

    private static Theme findTheme(int id) {
        for (Theme t : THEMES) {
            if (t.getId() == id) {
                return t;
            }
        }
        // An unknown id, for example an out-of-range themeId in Pref, gives the first theme.
        return THEMES.get(0);
    }

    /** Makes the theme stored in Pref the current one. */
    public static void reloadTheme() {
        theme = findTheme(Pref.getInstance().getThemeId());
    }

    public static Collection<String> getThemeNames() {
        List<String> names = new ArrayList<>();
        for (Theme t : THEMES) {
            names.add(t.getName());
        }
        // A new list on each call; changing it does not affect THEMES.
        return names;
    }

    /** The id of the named theme, or 0 when unknown. */
    public static int getThemeId(String name) {
        // Names are compared exactly and case-sensitively. An unknown name gives 0, which is
        // Dark's id.
        for (Theme t : THEMES) {
            if (t.getName().equals(name)) {
                return t.getId();
            }
        }
        return 0;
    }

    public static String getThemeName(int id) {
        return findTheme(id).getName();
    }

    public static Collection<ListItem> getProfileItems() {
        // PROFILES comes from List.of, so it cannot be modified.
        return PROFILES;
    }

    /** The profile with that id, or the first one when unknown. */
    public static ListItem findProfileItem(int id) {
        ListItem item = ListItem.findById(id, PROFILES);
        return item != null ? item : PROFILES.get(0);
    }
}
