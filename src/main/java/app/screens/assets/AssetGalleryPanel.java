package app.screens.assets;

import app.core.common.AppDirectories;
import app.core.importer.FileImporter;
import app.core.logging.Logger;
import app.diag.MainStage;
import app.frames.Messages;

import java.io.File;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Side panel of the Asset gallery tab: shows the icons folder and imports an image into it.
 */
public class AssetGalleryPanel extends VBox {

    private final Button importButton = new Button(Messages.get("AssetGallery.button_import"));

    public AssetGalleryPanel() {
        setSpacing(10);
        setPadding(new Insets(20));
        setPrefWidth(260);
        Label folder = new Label(AppDirectories.getIconsFolder());
        folder.setWrapText(true);
        folder.setStyle("-fx-text-fill: #bbbbbb;");
        importButton.setOnAction(e -> chooseAndImport());
        getChildren().addAll(new Label(Messages.get("AssetGallery.label_folder")), folder, importButton);
    }

    private void chooseAndImport() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));
        // The scene is null until the panel is shown, and a null owner opens an unowned dialog.
        File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (file != null) {
            importImage(file);
        }
    }

    /**
     * Copies the image into the icons folder and refreshes the gallery.
     */
    public void importImage(File file) {
        // A failed import is only logged; the gallery below is still refreshed.
        try {
            FileImporter.get().importImage(file);
        } catch (IOException e) {
            Logger.get().logImportant("Import", "Importing " + file + " failed: " + e.getMessage(), true);
        }
        // instance is null until the main window exists; then no refresh happens.
        if (MainStage.instance != null) {
            MainStage.instance.refreshActiveTab(false);
        }
    }

    /**
     * Disables importing while editing is locked.
     */
    public void setEnabledState(boolean enabled) {
        importButton.setDisable(!enabled);
    }
}
