/*
 * A borderless, transparent, application-modal popup stage: a padded root leaves room for a drop
 * shadow around a rounded dark panel, which holds a title bar, a content VBox and a right-aligned
 * button bar. Callers fill the popup through getContentBox and getButtonBar. Pressing and dragging
 * the title bar moves the window. resizeAndCenter fits the stage to its scene and arranges for it
 * to be centered over the owner once it is shown.
 */
package app.frames;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Modal, transparent popup stage with a draggable title bar, a content box and a button bar.
 * Centers itself over its owner when shown after a resize.
 */
public class PopupWindow extends Stage {

    /**
     * When owner is null, resizeAndCenter only resizes and never centers.
     */
    private Stage owner = null;
    private String title = "";
    /**
     * Created lazily by getContent during buildLayout, then handed to callers through
     * getContentBox.
     */
    private VBox content;
    
    private HBox buttonBar;
    private BorderPane body;

    // for moving window
    private double dragOffsetX = 0;
    /**
     * Pointer position inside the scene at the moment of the press, used to keep that same point
     * under the cursor while dragging.
     */
    private double dragOffsetY = 0;

    /**
     * Applied in buildLayout, so the three-argument constructor has to set it before buildLayout
     * runs.
     */
    private boolean alwaysOnTop = false;

    public PopupWindow(Stage owner) {
        super();
        this.owner = owner;
        buildLayout();
    }

    /**
     * Every constructor assigns its fields before calling buildLayout, because buildLayout reads
     * title and alwaysOnTop.
     */
    public PopupWindow(Stage owner, String title) {
        super();
        this.owner = owner;
        this.title = title;
        buildLayout();
    }

    public PopupWindow(Stage owner, String title, boolean alwaysOnTop) {
        super();
        this.owner = owner;
        this.title = title;
        this.alwaysOnTop = alwaysOnTop;
        buildLayout();
    }

    public HBox getButtonBar() {
        return this.buttonBar;
    }

    public VBox getContentBox() {
        return this.content;
    }

    private void buildLayout() {
        // A blank title falls back to a default window title, but the title-bar label still shows
        // the raw title, so it stays empty.
        setTitle(title.isBlank() ? "Touch Portal Popup" : title);
        initStyle(StageStyle.TRANSPARENT);
        // JavaFX accepts initStyle and initModality only before the stage is first shown, which is
        // why they run here during construction.
        this.initModality(Modality.APPLICATION_MODAL); //Block events to other windows
        setAlwaysOnTop(this.alwaysOnTop);

        //Main holder
        StackPane root = new StackPane();
        root.setPadding(new Insets(20, 20, 20, 20));
        // Padding for shadow
        root.setStyle("-fx-background-color: transparent;");
        //Holds Border and background color
        StackPane outer = new StackPane();
        outer.getStylesheets().add("frames.css");
        root.getChildren().add(outer);
        outer.setStyle("-fx-background-radius: 20px;" +
                "-fx-border-radius: 20;" +
                "-fx-background-color: #313131;" +
                "-fx-border-color: #444444;" +
                "-fx-effect: dropshadow(gaussian, rgba(20, 20, 20, 0.6), 20, 0, 0, 0); "
        );

        body = new BorderPane();
        outer.getChildren().add(body);

        // top panel containing the title
        body.setTop(createTitleBar());

        // main pane for content
        body.setCenter(this.getContent());
        body.setBottom(createFooter());

        Scene scene = new Scene(root);
        scene.getStylesheets().add("object-editor.css");
        scene.setFill(Color.TRANSPARENT);
        setScene(scene);
        sizeToScene();
    }

    /**
     * Centering depends on the size that sizeToScene has just set, because the onShown handler
     * reads getWidth and getHeight.
     */
    protected void resizeAndCenter() {
        sizeToScene();
        if (owner!=null) {
            centerOn(owner);
        }
        this.content.layout();

    }

    private Node createFooter() {
        BorderPane footer = new BorderPane();
        buttonBar = new HBox(10);
        body.setMargin(buttonBar, new Insets(20, 20, 20, 20));

        footer.setRight(buttonBar);
        return footer;
    }

    private Node getContent() {
        if (this.content == null) {
            this.content = new VBox();
            // less padding on the left side
            body.setMargin(this.content, new Insets(20, 20, 20,10));
        }

        return this.content;
    }

    private BorderPane createTitleBar() {
        BorderPane titlePane = new BorderPane();
        body.setMargin(titlePane, new Insets(0, 1, 0 , 1));
        titlePane.setStyle("-fx-background-color:#1a1a1a; -fx-background-radius: 20px 20px 0 0;");

        Label lbl = new Label(this.title.toUpperCase());
        lbl.setStyle("-fx-font-size: 16px;");
        body.setMargin(lbl, new Insets(10, 0, 10, 0));
        BorderPane.setAlignment(lbl, Pos.CENTER);
        titlePane.setCenter(lbl);

        // Example: a press at scene point (30, 10), followed by a drag to screen point (500, 300),
        // places the window at (470, 290).
        titlePane.setOnMousePressed(e -> {
            dragOffsetX = e.getSceneX();
            dragOffsetY = e.getSceneY();
        });

        titlePane.setOnMouseDragged(e -> {
            setX(e.getScreenX() - dragOffsetX);
            setY(e.getScreenY() - dragOffsetY);
        });

        return titlePane;
    }

    private void centerOn(Stage stage) {

        // The owner's center is captured now, so if the owner moves before the popup is shown, the
        // popup still centers on the old spot.
        Rectangle2D bounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());

        double windowX = bounds.getMinX() + bounds.getWidth() / 2;
        double windowY = bounds.getMinY() + bounds.getHeight() / 2;

        // center over the given stage once shown
        setOnShown(evt -> {
            setX(windowX - getWidth() / 2);
            setY(windowY - getHeight() / 2);
        });
    }
}
