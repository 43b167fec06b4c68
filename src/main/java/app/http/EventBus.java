package app.http;

/**
 * The one application message bus (a Guava EventBus): handlers marked with @Subscribe run on
 * the posting thread.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    /**
     * Guava logs exceptions thrown by subscribers instead of passing them out of post, so a
     * failing handler never reaches the poster.
     */
    private final com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus("app");

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public static EventBus get() {
        return getInstance();
    }

    public void register(Object listener) {
        bus.register(listener);
    }

    /** Unregisters the listener; one that is not registered is ignored. */
    public void unregister(Object listener) {
        try {
            bus.unregister(listener);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public void post(Object event) {
        // Every matching handler has run before this returns.
        bus.post(event);
    }
}
