package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.actions.choices.logic.ChoiceStart;
import app.actions.control.logic.BlockEnd;
import app.actions.control.logic.ElseBlock;
import app.actions.control.logic.FlowRef;
import app.actions.control.logic.IfStart;
import app.actions.control.logic.ScopeStart;
import app.actions.control.values.RootBoundaryAction;
import app.actions.groups.logic.BlockEndAlt;
import app.actions.groups.logic.GroupStart;
import app.actions.misc.Trailer;
import app.core.base.grid.ExtraOptions;
import app.core.base.grid.ViewAction;
import app.core.controls.FlowTextField;
import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;
import app.core.engine.runtime.ExecutionManagerTest.Rec;
import app.core.layout.ActionLayout;
import app.core.utilities.Pref;
import app.model.events.EventRun;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;
import app.plugins.event.PluginEvent;
import app.screens.events.GlobalEvents;
import app.screens.events.GlobalEventsScreen;
import app.screens.flows.FlowTemplatesScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies to each test. A dialog left unanswered keeps its FX call blocked until this limit.
 */
@Timeout(60)
class FlowEditorStageTest {

    /**
     * nameField is private, so it is read through field().
     */
    private static void setName(FlowEditorStage stage, String name) throws Exception {
        ((FlowTextField) field(stage, "nameField")).setText(name);
    }

    /**
     * The primary button saves.
     */
    private static void save(FlowEditorStage stage) {
        ((Button) stage.getScene().getRoot().lookup(".primaryButton")).fire();
    }

    @Test
    void newFlowIsSavedToTheRegistry() {
        // nanoTime keeps the name unique among flows that other tests leave in the shared
        // registry.
        String name = "Editor flow " + System.nanoTime();
        FxTestSupport.run(() -> {
            try {
                FlowEditorStage stage = FlowTemplatesScreen.openEditor(null);
                // A new flow starts with no event, and its lane is shown as "-".
                assertEquals("", stage.getEventName());
                assertEquals("-", stage.getQueueLane());
                setName(stage, name);
                ViewAction ifEntry = ActionCatalog.find(stage.getMode().getKind(), "").list().stream()
                        .filter(v -> v.getActionClass() == IfStart.class).findFirst().get();
                stage.addTemplate(ifEntry);
                save(stage);
                assertFalse(stage.isShowing());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Removed before the assertions, so a failing check does not leave the flow in the
        // registry.
        FlowNode saved = FlowRegistry.getInstance().getFlows().stream().filter(f -> f.getName().equals(name)).findFirst().get();
        FlowRegistry.getInstance().remove(saved.getId());
        assertEquals(1, saved.getActions().size());
        assertTrue(saved.getActions().get(0) instanceof IfStart);
    }

    @Test
    void newEventRunIsSavedNotQueuedWithBothLists() {
        String name = "Editor run " + System.nanoTime();
        FxTestSupport.run(() -> {
            try {
                FlowEditorStage stage = GlobalEventsScreen.openEditor(null);
                setName(stage, name);
                stage.getCooldownList().getActions().add(new Rec("cd"));
                save(stage);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        EventRun run = GlobalEvents.getRuns().stream().filter(r -> r.getName().equals(name)).findFirst().get();
        GlobalEvents.remove(run.getId());
        // The "-" lane is saved as -1, and a cooldown left empty is saved as 0.
        assertEquals(-1, run.getQueueLane());
        assertEquals(0, run.getCooldownMillis());
        assertEquals(1, run.getCooldownActions().size());
    }

    @SuppressWarnings("unchecked")
    private static List<ActionLayout> indents(FlowEditorStage stage, Action... actions) throws Exception {
        // computeIndents is private and takes an ArrayList, hence the copy of the immutable
        // List.of.
        Method m = FlowEditorStage.class.getDeclaredMethod("computeIndents", ArrayList.class, int.class);
        m.setAccessible(true);
        return (List<ActionLayout>) m.invoke(stage, new ArrayList<>(List.of(actions)), -1);
    }

    @Test
    void computeIndentsNestsBlocks() {
        FxTestSupport.run(() -> {
            try {
                FlowEditorStage stage = FlowTemplatesScreen.openEditor(null);
                List<ActionLayout> l = indents(stage, new IfStart(), new Rec(), new ElseBlock(), new Rec(), new BlockEnd(),
                        new GroupStart(), new Rec(), new BlockEndAlt(), new ChoiceStart(), new Rec());
                // Each block start puts the actions after it one level deeper. Else and the
                // closers sit at their opener's level, and only actions inside a block are
                // connected.
                int[] depth = {0, 1, 0, 1, 0, 0, 1, 0, 0, 1};
                boolean[] connected = {false, true, false, true, false, false, true, false, false, true};
                for (int i = 0; i < depth.length; i++) {
                    assertEquals(depth[i], l.get(i).getDepth(), "depth " + i);
                    assertEquals(connected[i], l.get(i).isConnected(), "connected " + i);
                }
                assertEquals(List.of(0), l.get(1).getIndents());
                assertEquals(List.of(6), l.get(6).getIndents());
                assertEquals(List.of(4), l.get(9).getIndents());
                assertEquals(30, l.get(8).getOffset());
                // the choice is still open at the end, so the first if is marked
                assertEquals(11, l.get(0).getOffset());

                // An ElseBlock with no opening if gets depth -1.
                List<ActionLayout> lone = indents(stage, new ElseBlock());
                assertEquals(10, lone.get(0).getOffset());
                assertEquals(-1, lone.get(0).getDepth());

                // Trailer and RootBoundaryAction bring the depth back to 0 although the if is
                // never closed, so the last Rec sits at 0.
                List<ActionLayout> b = indents(stage, new IfStart(), new Rec(), new Trailer(), new RootBoundaryAction(), new Rec());
                assertEquals(List.of(0, 1, 0, 0, 0), b.stream().map(ActionLayout::getDepth).toList());
                stage.hide();
                stage.dispose();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static <T> T field(FlowEditorStage stage, String name) throws Exception {
        Field f = FlowEditorStage.class.getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        T t = (T) f.get(stage);
        return t;
    }

    private static void key(FlowEditorStage stage, KeyCode code, String text, boolean ctrl) {
        Event.fireEvent(stage.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, text, text, code, false, ctrl, false, false));
    }

    /**
     * Collects n and every descendant, depth first, into out.
     */
    private static List<Node> all(Node n, List<Node> out) {
        out.add(n);
        if (n instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> all(c, out));
        }
        return out;
    }

    /**
     * Once a dialog shows (it blocks the FX thread in its own loop), records its texts into seen
     * and presses its button with this text.
     */
    private static void answer(String button, List<String> seen, int triesLeft) {
        // Each pass that finds no such button queues another, so the search keeps running inside
        // the dialog's own loop. After triesLeft passes it stops quietly, and the dialog stays
        // open.
        Platform.runLater(() -> {
            for (Window w : Window.getWindows()) {
                // AppStage windows are skipped, so the editor's own buttons are never pressed.
                if (w.isShowing() && !(w instanceof AppStage) && w.getScene() != null) {
                    List<Node> nodes = all(w.getScene().getRoot(), new ArrayList<>());
                    for (Node n : nodes) {
                        if (n instanceof Button b && button.equals(b.getText())) {
                            // Texts are recorded only from the window whose button is pressed.
                            nodes.stream().filter(x -> x instanceof Labeled).forEach(x -> seen.add(((Labeled) x).getText()));
                            b.fire();
                            return;
                        }
                    }
                }
            }
            if (triesLeft > 0) {
                answer(button, seen, triesLeft - 1);
            }
        });
    }

    private static VBox rows(ExtraOptions list) {
        // The list's first child is a ScrollPane around the VBox of rows.
        return (VBox) ((ScrollPane) list.getChildren().get(0)).getContent();
    }

    @Test
    void rowsInTheListAreIndentedByTheirNesting() {
        FxTestSupport.run(() -> {
            FlowEditorStage stage = FlowTemplatesScreen.openEditor(null);
            stage.getTriggerList().setActions(List.of(new IfStart(), new Rec("in"), new GroupStart(), new Rec("deep"),
                    new BlockEndAlt(), new BlockEnd(), new Rec("out")));
            List<Double> left = rows(stage.getTriggerList()).getChildren().stream()
                    .map(r -> VBox.getMargin(r).getLeft()).toList();
            // The margin is 20 per nesting level. The group inside the if sits at 20 and its Rec
            // at 40, and each closer moves back to its opener's margin.
            assertEquals(List.of(0.0, 20.0, 20.0, 40.0, 20.0, 0.0, 0.0), left);
            stage.hide();
            stage.dispose();
        });
    }

    @Test
    void saveChecksTheNameAndCancelLeavesTheFlowAsItWas() {
        String taken = "Taken " + System.nanoTime();
        // A flow already holds this name, so the second save must be refused.
        int id = FlowRegistry.getInstance().newId();
        FlowRegistry.getInstance().put(new FlowNode(id, taken, new ArrayList<Action>(List.of(new Rec("keep")))));
        List<String> seen = new ArrayList<>();
        FxTestSupport.run(() -> {
            try {
                FlowEditorStage stage = FlowTemplatesScreen.openEditor(null);
                // A name of only spaces counts as missing.
                setName(stage, "   ");
                // Scheduled before save, because the warning dialog blocks inside save until it is
                // answered.
                answer("OK", seen, 200);
                save(stage);
                assertTrue(stage.isShowing());
                setName(stage, taken);
                answer("OK", seen, 200);
                save(stage);
                assertTrue(stage.isShowing());
                ((Button) stage.getScene().getRoot().lookup(".tertiaryButton")).fire();
                // The tertiary button cancels and closes the editor even after refused saves.
                assertFalse(stage.isShowing());

                // Editing the kept flow and then cancelling must leave its name and its single
                // action untouched.
                FlowEditorStage edit = FlowTemplatesScreen.openEditor(FlowRegistry.getInstance().findFlow(id));
                setName(edit, "Renamed");
                edit.getTriggerList().getActions().clear();
                ((Button) edit.getScene().getRoot().lookup(".tertiaryButton")).fire();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        FlowNode kept = FlowRegistry.getInstance().findFlow(id);
        long named = FlowRegistry.getInstance().getFlows().stream().filter(f -> f.getName().equals(taken)).count();
        FlowRegistry.getInstance().remove(id);
        assertTrue(seen.contains("You did not specify a name. Please fill in a unique name."), seen.toString());
        assertTrue(seen.contains(Messages.getString("Editor.msg_flow_name_already_exists")), seen.toString());
        // Exactly one flow has that name, so the refused save added none.
        assertEquals(1, named);
        assertEquals(taken, kept.getName());
        assertEquals(1, kept.getActions().size());
    }

    @Test
    void keysDeleteAfterAskingCopyPasteSelectAllAndTypeIntoTheSearch() {
        List<String> seen = new ArrayList<>();
        FxTestSupport.run(() -> {
            FlowEditorStage stage = FlowTemplatesScreen.openEditor(null);
            ExtraOptions list = stage.getTriggerList();
            Rec a = new Rec("a");
            list.setActions(List.of(a, new Rec("b")));
            // Ctrl+A selects both, Ctrl+C copies, and Ctrl+V appends the copies: 2 + 2 = 4, with
            // the copy of b last.
            key(stage, KeyCode.A, "", true);
            key(stage, KeyCode.C, "", true);
            key(stage, KeyCode.V, "", true);
            assertEquals(4, list.getActions().size());
            assertEquals("b", ((Rec) list.getActions().get(3)).getValue());
            // The first Delete is answered No and removes nothing. The second, answered Yes,
            // leaves 2.
            answer(Messages.get("Global.no"), seen, 200);
            key(stage, KeyCode.DELETE, "", false);
            assertEquals(4, list.getActions().size());
            answer(Messages.get("Global.yes"), seen, 200);
            key(stage, KeyCode.DELETE, "", false);
            assertEquals(2, list.getActions().size());
            assertFalse(list.getActions().contains(a));

            // Plain letter keys go to the search field. Backspace takes "sc" back to "s".
            key(stage, KeyCode.S, "s", false);
            key(stage, KeyCode.C, "c", false);
            key(stage, KeyCode.BACK_SPACE, "", false);
            assertEquals("s", stage.searchBar.getField().getText());
            // The first Escape only clears the search. The second closes the stage only when
            // escape-to-close is set.
            key(stage, KeyCode.ESCAPE, "", false);
            assertEquals("", stage.searchBar.getField().getText());
            assertTrue(stage.isShowing());
            key(stage, KeyCode.ESCAPE, "", false);
            assertEquals(!Pref.getInstance().isEscapeToClose(), stage.isShowing());
            stage.hide();
            stage.dispose();
        });
        // The confirmation showed once for each Delete.
        assertEquals(2, seen.stream().filter(t -> t.equals(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))).count());
    }

    @Test
    void searchAndEnterAddTheFirstMatchToTheSelectedTab() {
        FxTestSupport.run(() -> {
            FlowEditorStage stage = GlobalEventsScreen.openEditor(null);
            ((TabPane) stage.getScene().getRoot().lookup(".FlowEditTabPane")).getSelectionModel().select(1);
            // Tab 1, the cooldown list, is selected. Enter adds the first "Scope" match there and
            // not to the trigger list.
            stage.searchBar.setFilter("Scope");
            key(stage, KeyCode.ENTER, "", false);
            assertTrue(stage.getTriggerList().getActions().isEmpty());
            assertEquals(1, stage.getCooldownList().getActions().size());
            assertTrue(stage.getCooldownList().getActions().get(0) instanceof ScopeStart);
            stage.hide();
            stage.dispose();
        });
    }

    @Test
    void eventChoiceCooldownAndLaneAreSavedAndShownAgain() {
        String name = "Lane run " + System.nanoTime();
        // An array, so the lambda can hand the chosen event's text out.
        String[] chosen = new String[1];
        FxTestSupport.run(() -> {
            try {
                FlowEditorStage stage = GlobalEventsScreen.openEditor(null);
                setName(stage, name);
                ComboBox<ViewAction> events = field(stage, "eventBox");
                events.getSelectionModel().select(0);
                chosen[0] = events.getValue().toString();
                ((FlowTextField) field(stage, "cooldownField")).setText("250");
                ComboBox<String> lanes = field(stage, "queueLaneBox");
                lanes.setValue("3");
                // "250" is saved as 250 ms and shown again as "250ms". Lane "3" is saved as 3.
                save(stage);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        EventRun run = GlobalEvents.getRuns().stream().filter(r -> r.getName().equals(name)).findFirst().get();
        String[] shown = FxTestSupport.call(() -> {
            FlowEditorStage again = GlobalEventsScreen.openEditor(run);
            String[] out = {again.getEventName(), again.getCooldownText(), again.getQueueLane(),
                ((PluginEvent) again.getCurrentAction()).getEventId()};
            again.hide();
            again.dispose();
            return out;
        });
        // Removed before the assertions, so a failure does not leave the run behind.
        GlobalEvents.remove(run.getId());
        assertEquals(chosen[0], run.getEventName());
        assertEquals(250, run.getCooldownMillis());
        assertEquals(3, run.getQueueLane());
        String eventId = ((PluginEvent) run.getAction()).getEventId();
        assertFalse(eventId.isEmpty());
        assertEquals(List.of(chosen[0], "250ms", "3", eventId), List.of(shown));
    }

    @Test
    void snapshotGoesToTheClipboardAndToAPngFile(@TempDir Path dir) throws Exception {
        FlowEditorStage stage = FxTestSupport.call(() -> {
            // Cleared first, so hasImage below can only be true from this snapshot.
            Clipboard.getSystemClipboard().clear();
            FlowEditorStage s = FlowTemplatesScreen.openEditor(null);
            s.getTriggerList().setActions(List.of(new IfStart(), new Rec("x"), new BlockEnd()));
            ((Button) s.getScene().getRoot().lookup(".btnSnapshotToClipboard")).fire();
            return s;
        });
        boolean copied = false;
        // Allows up to 100 × 50 ms = 5 s for the image to appear.
        for (int i = 0; i < 100 && !copied; i++) {
            Thread.sleep(50);
            copied = FxTestSupport.call(() -> Clipboard.getSystemClipboard().hasImage());
        }
        assertTrue(copied, "no image on the clipboard");
        File full = dir.resolve("full.png").toFile();
        File empty = dir.resolve("empty.png").toFile();
        FxTestSupport.run(() -> {
            SaveSnapshotHandler handler = new SaveSnapshotHandler(stage);
            new SaveSnapshotRunnable(handler, full).run();
            // The same stage with an empty list gives the height to compare against.
            stage.getTriggerList().setActions(List.of());
            new SaveSnapshotRunnable(handler, empty).run();
        });
        // the three rows of the list are drawn into the image
        assertTrue(ImageIO.read(full).getHeight() > ImageIO.read(empty).getHeight() + 30);
        FxTestSupport.run(() -> {
            FlowRef gone = new FlowRef();
            // A fresh id that no flow has, so the FlowRef points at nothing. The snapshot must
            // still be written.
            gone.setValue("" + FlowRegistry.getInstance().newId());
            stage.getTriggerList().setActions(List.of(gone));
            new SaveSnapshotRunnable(new SaveSnapshotHandler(stage), empty).run();
        });

        // (un-maximizing needs a window manager, which the test display lacks)
        FxTestSupport.run(() -> ((Button) stage.getScene().getRoot().lookup(".maxButton")).fire());
        assertTrue(FxTestSupport.call(stage::isMaximized));
        FxTestSupport.run(() -> ((Button) stage.getScene().getRoot().lookup(".exitButton")).fire());
        assertFalse(FxTestSupport.call(stage::isShowing));
    }
}
