package app.screens.settings;

import app.frames.Messages;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The settings in a window of their own (the legacy "Settings..." menu item): the same sub-tabs
 * as the Settings tab.
 */
public class SettingsStage extends Stage {

    /**
     * The scene wraps this one screen instance, and getScreen() returns that same instance, so
     * callers act on what the window shows.
     */
    private final SettingsScreen screen = new SettingsScreen();

    public SettingsStage() {
        setTitle(Messages.get("SettingsFrame.Screen_Title"));
        setScene(new Scene(screen, 760, 520));
    }

    public SettingsScreen getScreen() {
        return screen;
    }
}
