package app.core.profiles;

import app.core.events.ProfileChangedEvent;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.http.EventBus;

/**
 * Applies a profile change reported from outside the window (the services helper): stores the
 * profile id and posts ProfileChangedEvent, as the title bar's profile selector does.
 */
public class ProfileNotifier {
    private static final ProfileNotifier instance = new ProfileNotifier();

    private ProfileNotifier() {
    }

    public static ProfileNotifier getInstance() {
        return instance;
    }

    /**
     * The text must be a profile id; anything else is logged and ignored.
     */
    public void notifyProfileChanged(String profile) {
        int id;
        try {
            // Surrounding whitespace, such as a trailing newline, is trimmed first; " 3\n" gives
            // profile 3.
            id = Integer.parseInt(profile.trim());
        } catch (NumberFormatException e) {
            Logger.getInstance().error("Services", "Ignored profile change, not a profile id: " + profile);
            return;
        }
        // Stored before posting, so subscribers that read the preference see the new id.
        Pref.getInstance().setProfileId(id);
        EventBus.getInstance().post(new ProfileChangedEvent(id));
    }
}
