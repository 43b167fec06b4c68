package app.screens.settings.events;

/**
 * Announces that the program needs a full reload after a setting change.
 */
public class FullReloadEvent {
}
