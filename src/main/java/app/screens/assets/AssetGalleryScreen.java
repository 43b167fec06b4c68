package app.screens.assets;

import app.core.common.AppDirectories;
import app.core.importer.FileImporter;
import app.diag.ScreenTab;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Asset gallery tab: every image of the icons folder as a thumbnail with its file name.
 */
public class AssetGalleryScreen extends ScreenTab {

    private static final int THUMB = 96;

    private final FlowPane tiles = new FlowPane(12, 12);
    private final List<String> names = new ArrayList<>();

    public AssetGalleryScreen() {
        tiles.setPadding(new Insets(16));
        ScrollPane scroll = new ScrollPane(tiles);
        scroll.setFitToWidth(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        getChildren().add(scroll);
        refresh();
    }

    /**
     * The image files of the icons folder, sorted by name.
     */
    public static List<File> listImages() {
        // listFiles gives null when the icons folder is missing or unreadable.
        File[] files = new File(AppDirectories.getIconsFolder()).listFiles(f -> f.isFile() && FileImporter.isImage(f.getName()));
        if (files == null) {
            return new ArrayList<>();
        }
        // File order follows the platform's path comparison, so whether case matters depends on
        // the system.
        Arrays.sort(files);
        // Arrays.asList is fixed-size, so callers cannot add or remove entries.
        return Arrays.asList(files);
    }

    /**
     * Re-reads the icons folder.
     */
    @Override
    public void refresh() {
        tiles.getChildren().clear();
        names.clear();
        for (File file : listImages()) {
            // Loaded in the background at 96×96 at most, keeping the aspect ratio, so a large
            // image is decoded at thumbnail size off the JavaFX thread.
            ImageView view = new ImageView(new Image(file.toURI().toString(), THUMB, THUMB, true, true, true));
            view.setFitWidth(THUMB);
            view.setFitHeight(THUMB);
            view.setPreserveRatio(true);
            Label name = new Label(file.getName());
            // Names wider than the 112 px tile are cut short; the tooltip shows them in full.
            name.setMaxWidth(THUMB + 16);
            name.setStyle("-fx-text-fill: white;");
            Tooltip.install(name, new Tooltip(file.getName()));
            VBox tile = new VBox(4, view, name);
            tile.setAlignment(Pos.CENTER);
            tile.setPrefWidth(THUMB + 16);
            tiles.getChildren().add(tile);
            names.add(file.getName());
        }
    }

    /** The file names shown, in order. */
    public List<String> getImageNames() {
        // Returns the live list, which the next refresh() clears and refills.
        return names;
    }
}
