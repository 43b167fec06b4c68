package app.frames;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The UI texts from the "messages" bundle, always read through MessageFormat ({n} placeholders
 * filled from the arguments, '' for a quote); a missing key returns the key itself.
 */
public class Messages {

    private static ResourceBundle bundle;

    private Messages() {
    }

    /**
     * The bundle loads on first lookup. synchronized makes concurrent first calls load it only
     * once.
     */
    private static synchronized ResourceBundle bundle() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("messages");
        }
        return bundle;
    }

    public static String get(String key, Object... args) {
        String text;
        try {
            text = bundle().getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
        try {
            // Formatting always runs, even with no args, so a literal quote must be written '' in
            // the bundle, e.g. "Don''t" gives "Don't".
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern returns the raw, unformatted text.
            return text;
        }
    }

    public static String getString(String key, Object... args) {
        return get(key, args);
    }
}
