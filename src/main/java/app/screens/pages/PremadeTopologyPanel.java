package app.screens.pages;

import app.buttons.ButtonGrid;
import app.core.common.premade.events.PremadeIconReceivedMsg;
import app.core.premade.PremadeControl;
import app.core.premade.PremadeControls;
import app.http.DesktopUtils;
import app.http.EventBus;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Side panel of the Pages tab when premade controls are on: the premade controls, each dragged
 * onto a grid cell to create that button. Their icons load in the background; when one is ready
 * a PremadeIconReceivedMsg is posted and the main window calls reloadIcons().
 */
public class PremadeTopologyPanel extends VBox {

    private final ListView<PremadeControl> list = new ListView<>();
    /**
     * A concurrent map, since the background loader writes icons while cells read them on the FX
     * thread.
     */
    private final Map<Integer, Image> icons = new ConcurrentHashMap<>();

    public PremadeTopologyPanel() {
        super(8);
        setPadding(new Insets(16));
        setPrefWidth(240);
        list.setCellFactory(l -> new PremadeCell());
        VBox.setVgrow(list, Priority.ALWAYS);
        getChildren().add(list);
        refresh();
        loadIcons();
    }

    /** Loads each control's icon (/resources/premade_&lt;id&gt;.png) off the FX thread. */
    private void loadIcons() {
        // Icons are decoded off the FX thread. Controls added after this pass get no icon until a
        // new panel is built.
        DesktopUtils.runInBackground(() -> {
            for (PremadeControl pc : PremadeControls.getInstance().getControls()) {
                try (InputStream in = getClass().getResourceAsStream("/resources/premade_" + pc.getId() + ".png")) {
                    // A control without a resource yields null and is skipped.
                    if (in != null) {
                        // Scaled to fit 32 x 32, keeping the aspect ratio, with smoothing.
                        icons.put(pc.getId(), new Image(in, 32, 32, true, true));
                        // One message per icon, posted on the FX thread, so that reloadIcons runs
                        // there.
                        Platform.runLater(() -> EventBus.getInstance().post(new PremadeIconReceivedMsg(pc.getId())));
                    }
                } catch (Exception e) {
                    // a control without an icon is listed by name only
                }
            }
        });
    }

    /** Re-reads the controls. */
    public void refresh() {
        list.getItems().setAll(PremadeControls.getInstance().getControls());
    }

    /** Shows the icons loaded so far. */
    public void reloadIcons() {
        list.refresh();
    }

    public void setEnabledState(boolean enabled) {
        setDisable(!enabled);
    }

    /** One control: icon and title; dragging it carries its id. */
    private class PremadeCell extends ListCell<PremadeControl> {

        PremadeCell() {
            setOnDragDetected(e -> {
                if (getItem() != null) {
                    // COPY, so the control stays in the list after the drop.
                    Dragboard db = startDragAndDrop(TransferMode.COPY);
                    ClipboardContent content = new ClipboardContent();
                    // The drop target reads PREMADE_PREFIX followed by the control's id.
                    content.putString(ButtonGrid.PREMADE_PREFIX + getItem().getId());
                    db.setContent(content);
                    e.consume();
                }
            });
        }

        @Override
        protected void updateItem(PremadeControl item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText("");
                setGraphic(null);
                setTooltip(null);
            } else {
                setText(item.getTitle());
                Image icon = icons.get(item.getId());
                // Until its icon has loaded, the cell shows the title only. reloadIcons redraws
                // it.
                setGraphic(icon == null ? null : new ImageView(icon));
            }
        }
    }
}
