package app.actions.audio.events;

/**
 * Bus request to set the volume (0-100) of the default output or input device; the source type is
 * a one-digit code that the services helper reads (e.g. 0 output, 1 input).
 */
public class DefaultVolumeEvent {
    private final int sourceType;
    private final int volume;

    /**
     * Both values are stored as given, with no check of the 0-100 range or of the source code.
     */
    public DefaultVolumeEvent(int sourceType, int volume) {
        this.sourceType = sourceType;
        this.volume = volume;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getVolume() {
        return volume;
    }
}
