package app.keys;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.http.EventBus;
import app.platform.keys.events.ShutdownEvent;

import org.junit.jupiter.api.Test;

/**
 * The macOS plugin parts as the start and exit join them: MainJavaFXApp starts PluginStarter,
 * the built main window activates PluginState, and its exit posts ShutdownEvent.
 */
class PluginStarterTest {

    @Test
    void pluginSystemIsOnUntilTheExitsShutdownEvent() throws Exception {
        PluginStarter starter = new PluginStarter();
        starter.start();
        // Waits up to 5 s for the starter thread before activating.
        starter.join(5000);
        PluginState.get().activate();
        assertTrue(PluginState.get().isActive());

        EventBus.get().post(new ShutdownEvent());
        // Checked straight after post, so ShutdownEvent must reach PluginState before post
        // returns.
        assertFalse(PluginState.get().isActive());
    }
}
