package app.core.utilities;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Stacks a banner, label/value rows, titles, sections and images vertically and renders them as
 * one image on a #2a2a2a background. Must be used on the FX thread.
 */
public class SnapshotBuilder {

    private static final String BACKGROUND = "#2a2a2a";

    /**
     * Children are stacked top to bottom with 6 px between them. The 16 px bottom padding closes
     * the image.
     */
    private final VBox root = new VBox(6);

    public SnapshotBuilder() {
        root.setPadding(new Insets(0, 0, 16, 0));
        root.setStyle("-fx-background-color: " + BACKGROUND + ";");
    }

    /**
     * Puts the banner image at the top.
     */
    public SnapshotBuilder setBanner(Image banner) {
        // Inserted at index 0, so the banner sits above everything added earlier. A second call
        // puts the newer banner above the older one.
        root.getChildren().add(0, new ImageView(banner));
        return this;
    }

    public void addRow(String label, String value) {
        Label l = new Label(label);
        // The fixed minimum width makes the values of all rows start in one column.
        l.setMinWidth(140);
        l.setStyle("-fx-text-fill: #aaaaaa;");
        // A null value is shown as an empty label.
        Label v = new Label(value == null ? "" : value);
        v.setStyle("-fx-text-fill: white;");
        HBox row = new HBox(10, l, v);
        row.setPadding(new Insets(0, 10, 0, 10));
        root.getChildren().add(row);
    }

    /**
     * Adds an image across the snapshot, aligned right when alignRight is true, else left.
     */
    public void addBannerImage(Image image, boolean alignRight) {
        HBox box = new HBox(new ImageView(image));
        box.setAlignment(alignRight ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        root.getChildren().add(box);
    }

    public void addTitle(String title) {
        Label l = new Label(title);
        l.setStyle("-fx-text-fill: white; -fx-font-size: 18px; -fx-font-weight: bold;");
        VBox.setMargin(l, new Insets(10, 10, 0, 10));
        root.getChildren().add(l);
    }

    public void addSection(String name) {
        Label l = new Label(name);
        l.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        VBox.setMargin(l, new Insets(6, 10, 0, 20));
        root.getChildren().add(l);
    }

    public void addImage(WritableImage image) {
        root.getChildren().add(new ImageView(image));
    }

    public void addSpacing(int height) {
        Region r = new Region();
        r.setMinHeight(height);
        root.getChildren().add(r);
    }

    /**
     * Adds an image shifted right by x and down by y.
     */
    public void addImageAt(WritableImage image, int x, int y) {
        Node view = new ImageView(image);
        // Top margin y and left margin x. When a child precedes it, the 6 px VBox spacing adds to
        // y.
        VBox.setMargin(view, new Insets(y, 0, 0, x));
        root.getChildren().add(view);
    }

    /**
     * Renders a pane that is not shown anywhere; an empty pane gives a 1x1 image.
     */
    public static WritableImage render(Pane pane) {
        if (pane.getScene() == null) {
            // applyCss works only on a node in a Scene, so a detached pane is given one; that
            // Scene is never shown.
            new Scene(pane);
        }
        pane.applyCss();
        pane.layout();
        // A pane never laid out by a parent has size 0, so it is sized to its preferred size.
        if (pane.getWidth() <= 0 || pane.getHeight() <= 0) {
            pane.resize(pane.prefWidth(-1), pane.prefHeight(-1));
        }
        // Still empty after the resize, for example a pane with no children: return 1x1 instead of
        // taking a snapshot.
        if (pane.getWidth() < 1 || pane.getHeight() < 1) {
            return new WritableImage(1, 1);
        }
        SnapshotParameters params = new SnapshotParameters();
        // The fill shows through transparent areas, so they match the root's background.
        params.setFill(Color.web(BACKGROUND));
        // Passing null lets snapshot allocate an image of the pane's size.
        return pane.snapshot(params, null);
    }

    public WritableImage build() {
        // Each call renders the current children. From the second call on, the root reuses the
        // Scene made by the first one.
        return render(root);
    }
}
