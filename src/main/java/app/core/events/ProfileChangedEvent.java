package app.core.events;

/**
 * Posted on the bus when another settings profile has been chosen.
 */
public class ProfileChangedEvent {

    /**
     * Id of the newly chosen settings profile.
     */
    private final int profileId;

    public ProfileChangedEvent(int profileId) {
        this.profileId = profileId;
    }

    public int getProfileId() {
        return profileId;
    }
}
