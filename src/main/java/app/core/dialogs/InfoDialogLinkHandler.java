package app.core.dialogs;

import app.http.DesktopUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Opens the link of an InfoDialogRunner dialog in the browser when its hyperlink is clicked; the
 * runner is passed for context only, the url is all it needs.
 */
class InfoDialogLinkHandler implements EventHandler<ActionEvent> {
    private final String url;

    /**
     * The runner is not stored; only the url is kept.
     */
    InfoDialogLinkHandler(InfoDialogRunner runner, String url) {
        this.url = url;
    }

    @Override
    public void handle(ActionEvent event) {
        DesktopUtils.openUrl(url);
    }
}
