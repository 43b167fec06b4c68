package app.screens.settings;

import app.FxTestSupport;
import app.core.utilities.Pref;
import app.http.AppSettings;
import app.http.EventBus;
import app.integrations.twitch.TwitchService;
import app.screens.settings.events.SettingsItemChangedEvent;

import com.google.common.eventbus.Subscribe;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class SettingsScreenTest {

    /**
     * Reads the stored file in ~/.app, which proves the value reached the disk and is not only
     * held in memory.
     */
    private static Properties stored(String file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("user.home") + "/.app/" + file)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void changeIsSavedAtOnceAndPostsItemChanged() throws Exception {
        List<String> changed = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(SettingsItemChangedEvent e) {
                changed.add(e.getKey());
            }
        };
        // A fresh value each run, so setting the field is always a real change.
        String userId = String.valueOf(System.nanoTime());
        // devTools starts false, so ticking the box is a change. It is reset at the end.
        Pref.get().putString("devTools", "false");
        EventBus.get().register(listener);
        try {
            FxTestSupport.run(() -> {
                SettingsScreen screen = new SettingsScreen();
                ((TextField) screen.getControl("twitchUserId")).setText(userId);
                ((CheckBox) screen.getControl("devTools")).setSelected(true);
                // A port is saved only as a whole number.
                ((TextField) screen.getControl("wifiPort")).setText("12x");
            });
        } finally {
            EventBus.get().unregister(listener);
        }
        // Only two keys are posted. The invalid port "12x" posts nothing and keeps
        // Pref.DEFAULT_WIFI_PORT.
        assertEquals(List.of("twitchUserId", "devTools"), changed);
        assertEquals(userId, stored("settings.properties").getProperty("twitchUserId"));
        // The new user id also reaches TwitchService at once.
        assertEquals(userId, TwitchService.getUserId());
        assertTrue(Pref.get().isDevToolsEnabled());
        assertEquals("true", stored("pref.properties").getProperty("devTools"));
        assertEquals(Pref.DEFAULT_WIFI_PORT, Pref.get().getWifiPort());
        Pref.get().putString("devTools", "false");
    }

    @Test
    void refreshAndShowSettingFollowTheStores() {
        FxTestSupport.run(() -> {
            SettingsScreen screen = new SettingsScreen();
            // The store changes behind the screen. refreshItems must pull the new value into the
            // field.
            AppSettings.get().setString("obsHost", "127.0.0.2");
            screen.refreshItems();
            assertEquals("127.0.0.2", ((TextField) screen.getControl("obsHost")).getText());
            screen.showSetting("twitchUserId");
            // showSetting selects the tab that holds the key: 8 for twitchUserId, 1 for port.
            assertEquals(8, screen.getSelectedTab());
            screen.showSetting("port");
            assertEquals(1, screen.getSelectedTab());
        });
    }
}
