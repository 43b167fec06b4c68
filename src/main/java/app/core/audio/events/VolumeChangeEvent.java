package app.core.audio.events;

/**
 * Bus request to set the volume (0-100) of one audio device.
 */
public class VolumeChangeEvent {
    private final int sourceType;
    /**
     * A target level, not a step; the constructor neither checks nor clamps it.
     */
    private final int volume;
    /**
     * The id of the device whose volume is set.
     */
    private final String sourceId;

    public VolumeChangeEvent(int sourceType, int volume, String sourceId) {
        this.sourceType = sourceType;
        this.volume = volume;
        this.sourceId = sourceId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getVolume() {
        return volume;
    }

    public String getSourceId() {
        return sourceId;
    }
}
