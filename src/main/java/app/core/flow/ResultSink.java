package app.core.flow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-run result store of a flow: the named results of the steps (for example the HTTP status and
 * body under a ResultKey) and the local Values of the run, keyed by their "$local{...}" id.
 * A fresh sink starts empty; what it holds is lost when the run ends.
 */
public class ResultSink {

    /**
     * ConcurrentHashMap holds no null keys or values; a null key throws NullPointerException.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * Kept apart from step results, so a local id and a result key with the same text do not
     * clash.
     */
    private final Map<String, String> localValues = new ConcurrentHashMap<>();

    public ResultSink() {
    }

    /**
     * Store a named step result; a null value removes the entry.
     */
    public void setValue(String key, String value) {
        // Null cannot be stored in the map, so it stands for removal.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * @return the named step result, or null when unset
     */
    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * Store a local Value of the run; a null value removes it.
     */
    public void setLocalValue(String id, String value) {
        if (value == null) {
            localValues.remove(id);
        } else {
            localValues.put(id, value);
        }
    }

    /**
     * @return the local Value with that id, or null when unset
     */
    public String getLocalValue(String id) {
        return localValues.get(id);
    }
}
