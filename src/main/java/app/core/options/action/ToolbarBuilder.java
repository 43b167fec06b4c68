package app.core.options.action;

import app.http.ResourceLoader;

import java.util.function.BiConsumer;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Builds the extra toolbar of an action: spacing, dividers and icon buttons, in call order.
 */
public class ToolbarBuilder {

    private final BaseAction action;
    private HBox bar;

    public ToolbarBuilder(BaseAction action) {
        this.action = action;
    }

    /** Begin a new, empty toolbar. */
    public ToolbarBuilder start() {
        bar = new HBox(4);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(0, 10, 6, 10));
        return this;
    }

    public ToolbarBuilder addSpacing() {
        Region r = new Region();
        r.setMinWidth(10);
        bar().getChildren().add(r);
        return this;
    }

    public ToolbarBuilder addDivider() {
        bar().getChildren().add(new Separator(Orientation.VERTICAL));
        return this;
    }

    /**
     * A button with the icon (loaded by file name) and the label; the handler gets
     * the button and the click event.
     */
    public ToolbarBuilder addButton(String label, String iconFileName, BiConsumer<Node, ActionEvent> handler) {
        Button b = new Button(label);
        Image icon = ResourceLoader.getInstance().loadImage(iconFileName);
        // A missing icon leaves a text-only button; the tooltip still carries the label.
        if (icon != null) {
            ImageView iv = new ImageView(icon);
            iv.setFitWidth(16);
            iv.setFitHeight(16);
            iv.setPreserveRatio(true);
            b.setGraphic(iv);
        }
        b.setTooltip(new Tooltip(label));
        // The handler gets the button itself as the node, so it need not cast the event source.
        b.setOnAction(e -> handler.accept(b, e));
        bar().getChildren().add(b);
        return this;
    }

    public Node build() {
        return bar();
    }

    public BaseAction getAction() {
        return action;
    }

    /**
     * Starts a bar on first use, so the add methods and build() work without an explicit start().
     */
    private HBox bar() {
        if (bar == null) {
            start();
        }
        return bar;
    }
}
