package app.actions.control.logic;

import app.actions.control.values.SingleValueAction;
import app.core.engine.runtime.ExecutionManager;
import app.core.flow.ResultSink;
import app.core.logging.Logger;
import app.model.flows.FlowNode;
import app.model.flows.FlowRegistry;

/**
 * Calls a flow template: its value is the id of the referenced flow, whose actions run in order
 * with the caller's result sink.
 */
public class FlowRef extends SingleValueAction {

    /**
     * @return the id of the referenced flow, or -1 when the value is not a number
     */
    public int getFlowId() {
        try {
            // Spaces around the id are ignored: " 12 " gives 12, and "abc" gives -1.
            return Integer.parseInt(getValue().trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public void execute(ResultSink resultSink) {
        FlowNode flow = FlowRegistry.getInstance().findFlow(getFlowId());
        // An id that is unknown or not a number is logged, and the call runs nothing.
        if (flow == null) {
            Logger.getInstance().error("Flows", "Referenced flow " + getValue() + " does not exist");
            return;
        }
        ExecutionManager.getInstance().run(flow.getActions(), resultSink);
    }

    @Override
    public String getTitle() {
        FlowNode flow = FlowRegistry.getInstance().findFlow(getFlowId());
        // Falls back to the plain title while the id matches no flow.
        return flow == null ? "Flow" : "Flow: " + flow.getName();
    }
}
