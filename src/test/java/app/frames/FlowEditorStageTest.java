package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.actions.choices.logic.ChoiceStart;
import app.actions.control.logic.BlockEnd;
import app.actions.control.logic.ElseBlock;
import app.actions.control.logic.IfStart;
import app.actions.control.values.RootBoundaryAction;
import app.actions.groups.logic.BlockEndAlt;
import app.actions.groups.logic.GroupStart;
import app.actions.misc.Trailer;
import app.core.base.grid.ViewAction;
import app.core.controls.FlowTextField;
import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;
import app.core.engine.runtime.ExecutionManagerTest.Rec;
import app.core.layout.ActionLayout;
import app.model.events.EventRun;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;
import app.screens.events.GlobalEvents;
import app.screens.events.GlobalEventsScreen;
import app.screens.flows.FlowTemplatesScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class FlowEditorStageTest {

    private static void setName(FlowEditorStage stage, String name) throws Exception {
        Field f = FlowEditorStage.class.getDeclaredField("nameField");
        f.setAccessible(true);
        ((FlowTextField) f.get(stage)).setText(name);
    }

    private static void save(FlowEditorStage stage) {
        ((Button) stage.getScene().getRoot().lookup(".primaryButton")).fire();
    }

    @Test
    void newFlowIsSavedToTheRegistry() {
        String name = "Editor flow " + System.nanoTime();
        FxTestSupport.run(() -> {
            try {
                FlowEditorStage stage = FlowTemplatesScreen.openEditor(null);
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
        assertEquals(-1, run.getQueueLane());
        assertEquals(0, run.getCooldownMillis());
        assertEquals(1, run.getCooldownActions().size());
    }

    @SuppressWarnings("unchecked")
    private static List<ActionLayout> indents(FlowEditorStage stage, Action... actions) throws Exception {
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

                List<ActionLayout> lone = indents(stage, new ElseBlock());
                assertEquals(10, lone.get(0).getOffset());
                assertEquals(-1, lone.get(0).getDepth());

                List<ActionLayout> b = indents(stage, new IfStart(), new Rec(), new Trailer(), new RootBoundaryAction(), new Rec());
                assertEquals(List.of(0, 1, 0, 0, 0), b.stream().map(ActionLayout::getDepth).toList());
                stage.hide();
                stage.dispose();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
