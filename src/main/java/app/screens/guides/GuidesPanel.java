package app.screens.guides;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Side panel of the Guides &amp; help tab: the help links (FAQ, community chat).
 */
public class GuidesPanel extends VBox {

    public GuidesPanel() {
        setSpacing(8);
        setPadding(new Insets(20));
        setPrefWidth(260);
        Label title = new Label(Messages.get("Guides.label_help"));
        title.setStyle("-fx-font-size: 15px; -fx-text-fill: white;");
        // The FAQ link here repeats the last entry of GuidesScreen.GUIDES. Both are built by
        // GuidesScreen.createLink.
        getChildren().addAll(title,
                GuidesScreen.createLink(Messages.get("General_faq"), "https://www.app.example/faq.php"),
                GuidesScreen.createLink(Messages.get("Guides.community_chat"), "https://chat.example/invite"));
    }
}
