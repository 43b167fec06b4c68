package app.screens.guides;

import app.diag.ScreenTab;
import app.frames.Messages;
import app.http.DesktopUtils;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

/**
 * The Guides &amp; help tab: the guide links; clicking one opens it in the browser.
 */
public class GuidesScreen extends ScreenTab {

    /**
     * A guide: the message key of its title and its address.
     */
    public record Guide(String titleKey, String url) {
    }

    /**
     * Links are shown in this order. List.of makes the list unmodifiable and rejects null entries.
     */
    public static final List<Guide> GUIDES = List.of(
            new Guide("Guides.get_started", "https://www.app.example/blog/post/tutorials/get_started.php"),
            new Guide("Guides.pages_and_buttons", "https://www.app.example/blog/post/tutorials/pages_and_buttons.php"),
            new Guide("Guides.global_values", "https://www.app.example/blog/post/tutorials/global_values.php"),
            new Guide("Guides.events_and_flows", "https://www.app.example/blog/post/tutorials/events_and_flows.php"),
            new Guide("Guides.connect_device", "https://www.app.example/blog/post/tutorials/connect_device.php"),
            new Guide("General_faq", "https://www.app.example/faq.php")
    );

    public GuidesScreen() {
        setSpacing(8);
        setPadding(new Insets(20));
        Label title = new Label(Messages.get("GuidesAndHelp.tab_label_guides"));
        title.setStyle("-fx-font-size: 18px; -fx-text-fill: white;");
        getChildren().add(title);
        // Titles are looked up once, here. A language change shows only after the tab is built
        // again.
        for (Guide guide : GUIDES) {
            getChildren().add(createLink(Messages.get(guide.titleKey()), guide.url()));
        }
    }

    /**
     * A link that opens the address through DesktopUtils.openUrl.
     */
    static Hyperlink createLink(String text, String url) {
        Hyperlink link = new Hyperlink(text);
        link.setStyle("-fx-font-size: 14px;");
        // Each link captures its own url. A click only hands it to DesktopUtils.openUrl.
        link.setOnAction(e -> DesktopUtils.openUrl(url));
        return link;
    }
}
