package app.core.audio.events;

/**
 * Bus request to mute, unmute or toggle one audio device. The id may be the alias
 * "MainAudioOutVolume" or "MainAudioInVolume" for the default device.
 */
public class MuteAudioSourceEvent {
    /**
     * Values of muteMode; the constructor accepts any int without checking it.
     */
    public static final int MODE_MUTE = 0;
    public static final int MODE_UNMUTE = 1;
    public static final int MODE_TOGGLE = 2;

    private final int sourceType;
    private final int muteMode;
    /**
     * A device id or one of the two default-device aliases.
     */
    private final String sourceId;

    public MuteAudioSourceEvent(int sourceType, int muteMode, String sourceId) {
        this.sourceType = sourceType;
        this.muteMode = muteMode;
        this.sourceId = sourceId;
    }

    public int getSourceType() {
        return sourceType;
    }

    /** One of MODE_MUTE, MODE_UNMUTE or MODE_TOGGLE. */
    public int getMuteMode() {
        return muteMode;
    }

    public String getSourceId() {
        return sourceId;
    }
}
