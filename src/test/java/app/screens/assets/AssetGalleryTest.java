package app.screens.assets;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.common.AppDirectories;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The Asset gallery: an imported image lands in the icons folder and shows in the gallery.
 */
class AssetGalleryTest {

    @Test
    void importedImageShowsInGallery() throws Exception {
        File image = Files.createTempFile("asset", ".png").toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        // The icons folder keeps the temp file's name, and that name is made fresh on each run.
        Path copy = Path.of(AppDirectories.getIconsFolder(), image.getName());
        try {
            FxTestSupport.run(() -> {
                AssetGalleryPanel panel = new AssetGalleryPanel();
                panel.importImage(image);
                // a missing file is logged, not thrown
                panel.importImage(new File(image.getPath() + ".missing"));
            });
            assertTrue(Files.exists(copy));
            // A gallery built after the import must list the copied file under its name.
            AssetGalleryScreen gallery = FxTestSupport.call(AssetGalleryScreen::new);
            assertTrue(gallery.getImageNames().contains(image.getName()));
        } finally {
            // Both files are removed even when an assertion fails, because the icons folder
            // outlives the test.
            Files.deleteIfExists(copy);
            Files.deleteIfExists(image.toPath());
        }
    }
}
