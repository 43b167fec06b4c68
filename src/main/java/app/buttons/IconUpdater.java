package app.buttons;

import app.core.profile.IconConfig;
import app.core.model.Profile;
import app.http.BackgroundTask;

/**
 * Instance responsible for loading the icon of a button for our Desktop.
 */
class IconUpdater implements BackgroundTask {

    /**
     * The owning button grid.
     */
    final ButtonGrid owner;

    /**
     * Our button.
     */
    private final Profile button;

    /**
     * Our configuration.
     */
    private final IconConfig config;

    /**
     * Our main constructor.
     *
     * @param owner   The owning button grid.
     * @param button  Our button to update.
     * @param config  Our configuration.
     */
    IconUpdater(ButtonGrid owner,
                Profile button,
                IconConfig config) {
        this.owner = owner;
        this.button = button;
        this.config = config;
    }

    @Override
    public void run() {
        // Called on a background task; the icon is loaded at the configured size using the grid's
        // current render context.
        button.loadIcon(
                config.getSize().width,
                config.getSize().height,
                        owner.grid.getRenderContext());
    }

}
