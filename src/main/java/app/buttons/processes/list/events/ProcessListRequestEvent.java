package app.buttons.processes.list.events;

/**
 * Bus request asking the services helper for the running processes; the answer is a
 * ProcessListEvent.
 */
public class ProcessListRequestEvent {
}
