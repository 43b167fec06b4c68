/*
 * Provides the base for one category's editing panel. The constructor loads a fixed set of
 * category icons and the thumbnail-size preference. setup then binds a Profile and triggers the
 * subclass's applyProfile and refresh, while the abstract methods supply the panes, selection and
 * clipboard operations, and change tracking. Image selection runs chooseImage into processImage,
 * which stores a thumbnail or copy of the picked file in the images folder, records the stored
 * name on the profile and leaves the stored path in imagePath for updatePreview.
 */
package app.core.category;

import app.core.common.AppDirectories;
import app.core.base.grid.CategoryGrid;
import app.core.base.grid.DragboardItem;
import app.core.base.grid.ExtraOptions;
import app.core.base.grid.ViewAction;
import app.core.dialogs.Alerts;
import app.core.logging.Logger;
import app.core.model.Item;
import app.core.model.Profile;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SettingsFrame;
import app.http.ResourceLoader;
import app.pro.Popups;
import app.pro.license.StreamSettings;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.coobird.thumbnailator.Thumbnails;

public abstract class CategoryPanel {

    public Stage stage;

    protected ImageView navIcon;
    protected ImageView inputIcon;
    protected ImageView utilityIcon;
    protected ImageView mediaIcon;
    protected ImageView obsIcon;
    protected ImageView xsplitIcon;
    protected ImageView slobsIcon;
    protected ImageView streamElementsIcon;
    protected ImageView twitchIcon;
    protected ImageView visualsIcon;
    protected ImageView logicIcon;
    protected ImageView httpIcon;
    protected ImageView hueIcon;
    protected ImageView fileIcon;
    protected ImageView backupIcon;
    protected ImageView statesIcon;
    protected ImageView photoshopIcon;
    protected ImageView lightroomIcon;
    protected ImageView favoritesIcon;
    /**
     * Starts at 250, but loadIcons replaces it with the preference value during construction, so
     * subclasses see the preferred size; getDefaultThumbSize keeps returning the fixed 250.
     */
    protected int thumbSize = 250;

    public Profile profile;

    protected double offsetX;
    protected double offsetY;

    /**
     * Both start at 1 and are replaced by the profile's grid size in setup.
     */
    protected int gridWidth = 1;
    protected int gridHeight = 1;

    protected ArrayList<Item> items = new ArrayList<>();

    /**
     * Holds the source path while an image is being processed. It then holds the stored copy's
     * path on success, or is left empty after a failed store.
     */
    protected String imagePath = "";

    protected int pageIndex = 1;

    protected ViewAction currentAction;
    public CategoryGrid gridPane;
    protected String label = "";

    public CategoryPanel(Stage stage) {
        this.stage = stage;
        // Runs before any subclass constructor body, so it only touches fields declared in this
        // class; being private it cannot be overridden.
        loadIcons();
    }

    public abstract void reset();
    public abstract void load();
    public abstract Pane buildMainPane();
    public abstract Pane buildSidePane();
    public abstract void refresh();
    public abstract void deleteSelectedActions();
    public abstract void copySelectedActions();
    public abstract void pasteActions();
    public abstract boolean hasChanges();
    public abstract void selectAllActions();
    public abstract int getCatalogCategory();
    public abstract void setAction(ViewAction action);
    protected abstract void applyProfile(Profile profile);
    protected abstract void updatePreview();
    public abstract void dispose();

    /**
     * Creates a grid for the given category on page 1 and keeps it in gridPane, so getGridPane
     * returns this same instance until a later call replaces it.
     */
    public Pane createGridPane(int category) {

        gridPane = new CategoryGrid(category, 1, stage, new CategoryGrid.GridListener() {
            @Override
            public void cellAdded(String coordinates, Button button) {

            }

            @Override
            public void cellDeleted(String coordinates) {

            }

            @Override
            public void cellSelected(String coordinates, String buttonState) {

            }

            @Override
            public void dragDataDropped(String sourceCoordinates, String targetCoordinates, File file, DragboardItem dragObject, int pageNumber) {

            }

            @Override
            public void bulkCellsDeleted(String fromCoord, String toCoord) {

            }

            @Override
            public void stateSelected(int buttonIndex, String stateName) {
                // intentional
            }
        });

        return gridPane;
    }

    public void setLabel(String text) {
        this.label = text;
    }

    public String getLabel() {
        return label;
    }

    public int getDefaultThumbSize() {
        return 250;
    }

    /**
     * profile must be non-null, since its grid size is read straight away.
     */
    public void setup(int gridWidth, int gridHeight, Profile profile, double offsetX, double offsetY) {
        this.profile = profile;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.gridWidth = this.profile.getGridWidth();
        this.gridHeight = this.profile.getGridHeight();

        // applyProfile runs before refresh so the refreshed view reflects the profile just bound.
        applyProfile(this.profile);

        refresh();
    }

    /**
     * Returns true only when the user picked a file and it was stored; cancelling or a failed
     * copy leaves the image unchanged.
     */
    protected boolean chooseImage() {
        boolean selected = false;

        String lastFolder = Pref.getInstance().getLastImageFolder();

        javafx.stage.FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.get("TouchObjectFrame.open_file_image_title"));

        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Messages.get("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif"));

        // Only an existing folder is used as the start directory; otherwise the chooser opens at
        // its default location.
        File objFolder = new File(lastFolder);
        if (objFolder.exists()) {
            fileChooser.setInitialDirectory(objFolder);
        }

        // Blocks until the dialog closes and returns null on cancel. The chosen folder is
        // remembered before processing, so it is saved even when storing fails, and updatePreview
        // runs after either outcome.
        File fileSelected = fileChooser.showOpenDialog(stage);
        if (fileSelected != null) {
            Pref.getInstance().setLastImageFolder(fileSelected.getParent());
            selected = processImage(fileSelected.getAbsolutePath());
            updatePreview();
        }

        return selected;
    }

    protected boolean processImage(String sourceImagePath) {
        imagePath = sourceImagePath;

        // The type is chosen by substring on the lowercased path: ".jpg" gives .jpg, ".gif" gives
        // .gif and turns off resizing, and anything else, for example .png, is written as .png.
        // For example, "Logo.GIF" lowercases to "logo.gif" and yields ext .gif with needsResize
        // false.
        String ext = ".png";
        boolean needsResize = true;
        if (imagePath.toLowerCase().contains(".jpg")) {
            ext = ".jpg";
        }
        if (imagePath.toLowerCase().contains(".gif")) {
            ext = ".gif";
            needsResize = false;
        }

        // The stored name is the current time in epoch milliseconds plus the extension, so the
        // original file name is not kept.
        String fileName = new Date().getTime() + ext;
        String newImagePath = AppDirectories.getImagesDir() + File.separator + fileName;

        // GIFs are copied unchanged, other images are scaled down to a 128x128 thumbnail
        try {
            if (needsResize) {
                // Thumbnailator keeps the aspect ratio inside the 128x128 box, so a 400x200 image
                // becomes 128x64. The output format follows the extension of newImagePath, and
                // ARGB keeps transparency.
                Thumbnails
                        .of(sourceImagePath)
                        .size(128, 128)
                        .imageType(BufferedImage.TYPE_INT_ARGB)
                        .toFile(newImagePath);
            } else {
                // The bytes are copied as they are, so every frame of an animated GIF is kept.
                Files.copy(new File(sourceImagePath), new File(newImagePath));
            }
        } catch (IOException e) {
            // On failure the profile keeps its image and imagePath is left empty.
            Logger.getInstance().error("Images", "Could not store image " + sourceImagePath + ": " + e);
            imagePath = "";
            return false;
        }

        // The profile field is set only once the copy worked, so profile must be set (by setup)
        // before any image is processed.
        profile.setImageName(fileName);
        imagePath = newImagePath;

        // Only the GIF path shows these notices: a warning when the source is larger than 1048576
        // bytes, then a popup. Both run after the profile has already been updated.
        if (!needsResize) {
            File imageFile = new File(sourceImagePath);
            if (imageFile.length() > 1048576) {
                Alerts.showMessage(Messages.get("Message_image_too_large_be_aware"));
            }
            Popups.show(2, StreamSettings.current(), false, false);
        }
        return true;
    }

    protected void openSettings() {
        new SettingsFrame(stage).open();
    }

    /**
     * A null file is ignored. The success flag is dropped and, unlike chooseImage, updatePreview
     * is not called here.
     */
    public void setImageFile(File imageFile) {
        if (imageFile != null) {
            processImage(imageFile.getAbsolutePath());
        }
    }

    /**
     * Returns null here, so callers must handle null unless a subclass overrides it.
     */
    public ExtraOptions getExtras() {
        return null;
    }

    public CategoryGrid getGridPane() {
        return gridPane;
    }

    private void loadIcons() {
        navIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_nav.png"));
        inputIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_input_v2.png"));
        utilityIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_utility.png"));
        mediaIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_media.png"));
        obsIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_obs.png"));
        xsplitIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_xsplit.png"));
        slobsIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_slobs.png"));
        streamElementsIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_streamelements.png"));
        twitchIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_twitch.png"));
        visualsIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_visuals.png"));
        logicIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_logic.png"));
        httpIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_http.png"));
        hueIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_hue.png"));
        fileIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_file.png"));
        backupIcon = new ImageView(ResourceLoader.getInstance().loadImage("bckup_view.png"));
        statesIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_states.png"));
        photoshopIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_photoshop.png"));
        lightroomIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_lightroom.png"));
        favoritesIcon = new ImageView(ResourceLoader.getInstance().loadImage("cat_favorites.png"));

        thumbSize = Pref.getInstance().getThumbSize();
    }

}
