package app.core.engine.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.actions.control.logic.FlowRef;
import app.actions.control.values.SingleValueAction;
import app.core.editor.actions.Action;
import app.core.flow.ResultSink;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ExecutionManagerTest {

    /** Records its value when run; saved like any single-value block. */
    public static class Rec extends SingleValueAction {
        /**
         * Static, so every test that uses Rec clears it before reading it; the synchronized
         * wrapper lets actions append while a test thread reads the list.
         */
        public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

        public Rec() {
        }

        public Rec(String tag) {
            setValue(tag);
        }

        @Override
        public void execute(ResultSink sink) {
            // The sink may be null. The "k" value is appended to the log so a test can tell
            // whether the caller's sink reached this action.
            String k = sink == null ? null : sink.getValue("k");
            LOG.add(getValue() + (k == null ? "" : k));
        }
    }

    private static FlowRef ref(int id) {
        FlowRef r = new FlowRef();
        r.setValue("" + id);
        return r;
    }

    @Test
    void runsEnabledActionsInOrderAndFlowRefRunsTheFlow() {
        // The log is shared with SocketServerTest, so it is cleared here rather than assumed
        // empty.
        Rec.LOG.clear();
        int id = FlowRegistry.getInstance().newId();
        FlowRegistry.getInstance().put(new FlowNode(id, "sub-" + id, new ArrayList<Action>(List.of(new Rec("s1"), new Rec("s2")))));
        Rec off = new Rec("off");
        off.setEnabled(false);
        ResultSink sink = new ResultSink();
        sink.setValue("k", "!");
        // Expected "a!", "s1!", "s2!", "b!". "off" is disabled and skipped. ref(id) runs the
        // flow's two blocks in place with the same sink. ref(-5) matches no flow and adds nothing.
        ExecutionManager.getInstance().run(List.of(new Rec("a"), off, ref(id), new Rec("b"), ref(-5)), sink);
        assertEquals(List.of("a!", "s1!", "s2!", "b!"), Rec.LOG);
        // The flow is taken out of the shared registry so later tests see only their own flows.
        FlowRegistry.getInstance().remove(id);
    }

    @Test
    void savedFlowsLoadWithTheirBlocks() {
        int id = FlowRegistry.getInstance().newId();
        FlowRegistry.getInstance().put(new FlowNode(id, "Saved " + id,
                new ArrayList<Action>(List.of(new app.actions.control.logic.IfStart(), new Rec("x"), ref(7)))));
        // Re-reading from storage makes the assertions below check the loaded copies, not the
        // objects that were put.
        FlowRegistry.getInstance().load();
        FlowNode back = FlowRegistry.getInstance().findFlow(id);
        assertEquals("Saved " + id, back.getName());
        assertEquals(app.actions.control.logic.IfStart.class, back.getActions().get(0).getClass());
        assertEquals("x", ((Rec) back.getActions().get(1)).getValue());
        assertEquals(7, ((FlowRef) back.getActions().get(2)).getFlowId());
        // The name was stored as "Saved …", so this lower-case lookup passes only if nameExists
        // ignores case.
        assertEquals(true, FlowRegistry.getInstance().nameExists("saved " + id));
        FlowRegistry.getInstance().remove(id);
    }
}
