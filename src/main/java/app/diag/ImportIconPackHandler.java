package app.diag;

import app.core.importer.FileImporter;
import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

/**
 * Quick-actions item "Import icon pack": lets the user choose a zip file and unpacks its images
 * into the icons folder, then refreshes the open tab (the Asset gallery shows them).
 */
public class ImportIconPackHandler implements EventHandler<ActionEvent> {

    private final MainStage stage;

    public ImportIconPackHandler(MainStage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Icon pack (*.zip)", "*.zip"));
        // This blocks until the dialog closes and returns null when the user cancels, in which
        // case nothing is imported.
        File file = chooser.showOpenDialog(stage);
        if (file != null) {
            importPack(file);
        }
    }

    /**
     * Imports the chosen pack and refreshes the open tab.
     *
     * @return the number of images imported, -1 when the file could not be read
     */
    public int importPack(File zip) {
        // 0 means a readable pack with no images; -1 is returned only after an IOException.
        int count;
        try {
            count = FileImporter.get().importIconPack(zip);
            Logger.get().log("Import", "Imported " + count + " icon(s) from " + zip.getAbsolutePath());
        } catch (IOException e) {
            Logger.get().logImportant("Import", "Importing the icon pack failed: " + e.getMessage(), true);
            count = -1;
        }
        // The tab is refreshed after success and after failure. runLater moves the refresh onto
        // the FX thread, after this call returns, whichever thread calls importPack.
        Platform.runLater(() -> stage.refreshActiveTab(false));
        return count;
    }
}
