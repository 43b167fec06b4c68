package app.http;

import app.core.logging.Logger;
import javafx.scene.image.Image;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the bundled images (/resources/&lt;name&gt; on the classpath) by file name and keeps
 * them. A missing image is logged and gives null.
 */
public class ResourceLoader {

    private static final ResourceLoader instance = new ResourceLoader();

    /**
     * Never evicted. It is guarded by the instance lock through the synchronized getters.
     */
    private final Map<String, Image> cache = new HashMap<>();

    private ResourceLoader() {
    }

    public static ResourceLoader getInstance() {
        return instance;
    }

    public static ResourceLoader get() {
        return getInstance();
    }

    public synchronized Image getImage(String name) {
        Image image = cache.get(name);
        if (image == null) {
            // A size of 0 x 0 loads the image at its natural size.
            image = load(name, 0, 0);
            if (image != null) {
                // Failed loads are not cached, so each later call tries again and logs again.
                cache.put(name, image);
            }
        }
        return image;
    }

    public Image loadImage(String name) {
        return getImage(name);
    }

    /** The image scaled to width x height (smooth, aspect ratio kept). */
    public synchronized Image getScaledImage(String name, int width, int height) {
        // Scaled copies have their own key; for example, "icon.png@32x32" is kept apart from
        // "icon.png".
        String key = name + "@" + width + "x" + height;
        Image image = cache.get(key);
        if (image == null) {
            image = load(name, width, height);
            if (image != null) {
                cache.put(key, image);
            }
        }
        return image;
    }

    private Image load(String name, int width, int height) {
        try (InputStream in = ResourceLoader.class.getResourceAsStream("/resources/" + name)) {
            if (in == null) {
                Logger.getInstance().error("System", "Missing image resource: " + name);
                return null;
            }
            // With the aspect ratio kept, the result fits inside width x height. For example, a
            // 200x100 source asked for 64x64 becomes 64x32. An Image built from a stream is loaded
            // before the stream is closed.
            return new Image(in, width, height, true, true);
        } catch (Exception e) {
            Logger.getInstance().error("System", "Could not load image " + name + ": " + e.getMessage());
            return null;
        }
    }
}
