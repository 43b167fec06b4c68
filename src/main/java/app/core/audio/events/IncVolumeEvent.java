package app.core.audio.events;

/**
 * Bus request to raise (positive step) or lower (negative step) the volume of one audio device.
 */
public class IncVolumeEvent {
    private final int sourceType;
    /**
     * Signed: its sign picks the direction, so -5 lowers and 5 raises.
     */
    private final int step;
    /**
     * A device id, not a source type.
     */
    private final String sourceId;

    public IncVolumeEvent(int sourceType, int step, String sourceId) {
        this.sourceType = sourceType;
        this.step = step;
        this.sourceId = sourceId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public int getStep() {
        return step;
    }

    public String getSourceId() {
        return sourceId;
    }
}
