package app.buttons;

import app.FxTestSupport;
import app.actions.system.OpenAction;
import app.clipboard.actions.ActivateProcessAction;
import app.core.common.AppDirectories;
import app.core.dialogs.ChoiceWindow;
import app.core.dialogs.ConfirmWindow;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.pages.PageManager;
import app.frames.Messages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files dropped on a grid cell become the button the user picks in the drop dialog.
 */
@Timeout(60)
class DropHandlerTest {

    private static ButtonGrid grid;
    private static Page page;

    @TempDir
    Path tmp;

    @BeforeAll
    static void setUp() {
        FxTestSupport.start();
        // Image drops save a scaled icon into this folder, so it has to exist first.
        new File(AppDirectories.getIconsFolder()).mkdirs();
        // Clearing the saved pages makes load() start from a fresh first page. listFiles returns
        // null when the folder is absent, hence the empty fallback.
        File[] files = new File(AppDirectories.getPagesFolder()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        PageManager.get().load();
        page = PageManager.get().getFirstPage();
        // The grid is a JavaFX node, so it is built on the FX thread.
        grid = FxTestSupport.call(() -> {
            ButtonGrid g = new ButtonGrid();
            g.setPage(page);
            return g;
        });
    }

    /** Clicks the option (or button) with this text in the open dialog once it shows. */
    private static void clickWhenShown(String text, int triesLeft) {
        // Each attempt is queued as a later FX event, which gives the dialog opened by the drop a
        // chance to show before the search runs.
        Platform.runLater(() -> {
            for (Window w : Window.getWindows()) {
                if ((w instanceof ChoiceWindow || w instanceof ConfirmWindow) && w.isShowing()) {
                    for (Node n : all(w.getScene().getRoot(), new ArrayList<>())) {
                        if (n instanceof Labeled && text.equals(((Labeled) n).getText())) {
                            if (n instanceof Button) {
                                ((Button) n).fire();
                            } else {
                                // Options that are not buttons are labels inside a clickable row,
                                // so a single primary-button click is sent to the label's parent.
                                Event.fireEvent(n.getParent(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                                        MouseButton.PRIMARY, 1, false, false, false, false, false, false, false,
                                        true, false, false, null));
                            }
                            return;
                        }
                    }
                }
            }
            // The attempt re-queues itself at most triesLeft more times. After that it gives up
            // silently, and the test then fails on its assertions or on the timeout.
            if (triesLeft > 0) {
                clickWhenShown(text, triesLeft - 1);
            }
        });
    }

    private static List<Node> all(Node n, List<Node> out) {
        out.add(n);
        if (n instanceof Parent) {
            for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
                all(c, out);
            }
        }
        return out;
    }

    /**
     * Reloads the pages from disk, so the assertions check what was saved rather than only the
     * in-memory grid.
     */
    private static Profile saved(int x, int y) {
        PageManager.get().load();
        return PageManager.get().getPage(page.getId()).getButton(x, y);
    }

    @Test
    void exeDropBecomesRunButton() throws Exception {
        File exe = Files.writeString(tmp.resolve("Tool.exe"), "x").toFile();
        FxTestSupport.run(() -> {
            // The clicker is queued before the drop, so it finds the dialog that the drop call
            // opens.
            clickWhenShown(Messages.getString("DropFilePopup.exe.option_runonly_title"), 200);
            new DropHandler(grid, 0, 0).onFileDropped(exe.getAbsolutePath());
        });
        Profile p = saved(0, 0);
        // The file name without its extension becomes the button text.
        assertEquals("Tool", p.getText());
        assertEquals(exe.getAbsolutePath(), ((OpenAction) p.getPrimaryActions().get(0).getAction()).getTarget());
        // The cell on screen must show the same text as the saved profile.
        assertEquals(p.getText(), FxTestSupport.call(() -> grid.grid.getCell(0, 0).getProfile(false).getText()));
    }

    @Test
    void exeDropRunAndActivateAddsActivateAction() throws Exception {
        File exe = Files.writeString(tmp.resolve("Editor.exe"), "x").toFile();
        FxTestSupport.run(() -> {
            clickWhenShown(Messages.getString("DropFilePopup.exe.option_run_and_activate_title"), 200);
            new DropHandler(grid, 3, 0).onFileDropped(exe.getAbsolutePath());
        });
        Profile p = saved(3, 0);
        assertEquals(2, p.getPrimaryActions().size());
        assertEquals(exe.getAbsolutePath(), ((OpenAction) p.getPrimaryActions().get(0).getAction()).getTarget());
        ActivateProcessAction activate = (ActivateProcessAction) p.getPrimaryActions().get(1).getAction();
        // The activate action gets the executable's name without its extension as its "kTC"
        // option.
        assertEquals("Editor", activate.getOption("kTC"));
    }

    @Test
    void urlDropBecomesUrlButton() throws Exception {
        // A .url shortcut opens the address on its URL= line, not the file's own path.
        File url = Files.writeString(tmp.resolve("Docs.url"),
                "[InternetShortcut]\r\nURL=https://example.org/docs\r\n").toFile();
        FxTestSupport.run(() -> {
            clickWhenShown(Messages.getString("DropFilePopup.exe.option_runonly_title"), 200);
            new DropHandler(grid, 1, 0).onFileDropped(url.getAbsolutePath());
        });
        Profile p = saved(1, 0);
        assertEquals("https://example.org/docs", ((OpenAction) p.getPrimaryActions().get(0).getAction()).getTarget());
    }

    @Test
    void upperCaseImageDropBecomesIcon() throws Exception {
        File img = tmp.resolve("ICON.PNG").toFile();
        // 300x200 is larger than 128 on both sides, so the scaling is visible. The upper-case
        // extension must still be recognised as an image.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", img);
        FxTestSupport.run(() -> {
            // An image drop asks a yes/no question, and answering yes turns the image into the
            // button's icon.
            clickWhenShown(Messages.get("Global.yes"), 200);
            new DropHandler(grid, 2, 1).onFileDropped(img.getAbsolutePath());
        });
        Profile p = saved(2, 1);
        assertFalse(p.getImageName().isEmpty());
        BufferedImage icon = ImageIO.read(new File(AppDirectories.getIconsDirectory(), p.getImageName()));
        assertTrue(icon.getWidth() <= 128 && icon.getHeight() <= 128, "scaled to an icon");
    }
}
