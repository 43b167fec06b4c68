package app.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.flow.ResultSink;
import app.core.values.ResultKey;
import app.core.values.ValueStore;

import org.junit.jupiter.api.Test;

class VariableResolverTest {

    @Test
    void resolvesLocalAndGlobalTokensAndEmptiesTheRest() {
        ValueStore.getInstance().set("vr_name", "world");
        ResultSink sink = new ResultSink();
        sink.setLocalValue("$local{greet}", "hello $1");
        // The "$1" inside the local value is kept as plain text, not read as a group reference.
        assertEquals("hello $1, world!", VariableResolver.resolve("$local{greet}, $val{vr_name}!", sink));
        // Unknown globals become empty, and so do local tokens when there is no sink.
        assertEquals("[][]", VariableResolver.resolve("[$val{vr_missing}][$local{greet}]", null));
        assertEquals("", VariableResolver.resolve(null, sink));
        // Braces without a known prefix are left as they are.
        assertEquals("plain {text}", VariableResolver.resolve("plain {text}", sink));
    }

    @Test
    void localTokenFallsBackToTheStepResult() {
        ResultSink sink = new ResultSink();
        sink.setValue(ResultKey.GET_CODE.key, "200");
        sink.setValue(ResultKey.GET_RESULT.key, "body");
        sink.setLocalValue("$local{GET_CODE}", "local");
        // A local value overrides the step result for GET_CODE. GET_RESULT has no local value, so
        // the step result is used.
        assertEquals("[local] [body]", VariableResolver.resolve("[$local{GET_CODE}] [$local{GET_RESULT}]", sink));
    }
}
