package app.buttons.processes.list.events;

import org.json.JSONArray;

/**
 * Bus event carrying the running processes as the services helper listed them (a JSON array).
 */
public class ProcessListEvent {
    /**
     * May be null; the tool window then keeps the list it has.
     */
    private final JSONArray processes;

    public ProcessListEvent(JSONArray processes) {
        this.processes = processes;
    }

    public JSONArray getProcesses() {
        return processes;
    }
}
