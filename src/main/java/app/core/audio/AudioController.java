package app.core.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-app mirror of the Windows audio state as the services helper reports it: the default output
 * and input device ids, and the volume and mute state per device id and per default type.
 */
public class AudioController {
    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static final AudioController instance = new AudioController();

    /**
     * Empty until the helper reports a default device.
     */
    private volatile String defaultOutputId = "";
    private volatile String defaultInputId = "";
    /**
     * ConcurrentHashMap lets reports and reads come from different threads, and it rejects null
     * ids and values with a NullPointerException.
     */
    private final Map<String, Double> volumes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> muted = new ConcurrentHashMap<>();
    /**
     * Keyed by source type, not by device id.
     */
    private final Map<Integer, Double> defaultVolumes = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> defaultMuted = new ConcurrentHashMap<>();

    private AudioController() {
    }

    public static AudioController getInstance() {
        return instance;
    }

    public void setDefaultOutput(String deviceId) {
        defaultOutputId = deviceId;
    }

    public void setDefaultInput(String deviceId) {
        defaultInputId = deviceId;
    }

    public String getDefaultOutputId() {
        return defaultOutputId;
    }

    public String getDefaultInputId() {
        return defaultInputId;
    }

    public void setVolume(String id, double vol) {
        volumes.put(id, vol);
    }

    /** The last reported volume of the device, or null when none was reported. */
    public Double getVolume(String id) {
        return volumes.get(id);
    }

    public void setDefaultVolume(int type, double vol) {
        defaultVolumes.put(type, vol);
    }

    public Double getDefaultVolume(int type) {
        return defaultVolumes.get(type);
    }

    public void setMuted(String id, boolean isMuted) {
        muted.put(id, isMuted);
    }

    /** True when the device was last reported muted. */
    public boolean isMuted(String id) {
        // A device with no report counts as unmuted.
        return muted.getOrDefault(id, false);
    }

    public void setDefaultMuted(int type, boolean isMuted) {
        defaultMuted.put(type, isMuted);
    }

    public boolean isDefaultMuted(int type) {
        return defaultMuted.getOrDefault(type, false);
    }
}
