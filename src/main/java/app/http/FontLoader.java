package app.http;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Sets the application font family of the platform on a stage's scene root (now, or when
 * the scene is set), so all controls that do not name a font use it.
 */
public class FontLoader {

    private FontLoader() {
    }

    /** The font family used for the UI on this platform. */
    static String family() {
        if (PlatformUtils.isWindows()) {
            return "Segoe UI";
        }
        return PlatformUtils.isMac() ? "System" : "SansSerif";
    }

    public static void load(Stage stage) {
        if (stage.getScene() != null) {
            apply(stage.getScene());
        }
        // The listener stays for the stage's lifetime, so every scene later set on it gets the
        // font too.
        stage.sceneProperty().addListener((obs, old, scene) -> {
            if (scene != null) {
                apply(scene);
            }
        });
    }

    private static void apply(Scene scene) {
        String style = scene.getRoot().getStyle();
        String font = "-fx-font-family: '" + family() + "';";
        // An existing font family in the root style is left untouched. Otherwise the rule is
        // appended: "-fx-padding: 4;" becomes "-fx-padding: 4;-fx-font-family: 'Segoe UI';" on
        // Windows.
        if (style == null || !style.contains("-fx-font-family")) {
            scene.getRoot().setStyle((style == null ? "" : style) + font);
        }
    }
}
