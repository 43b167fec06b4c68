package app.plugins.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.base.grid.ViewAction;
import app.core.editor.actions.ActionCatalog;
import app.core.engine.runtime.ExecutionManager;
import app.core.states.StateChange;
import app.plugins.triggers.PluginTrigger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginEventTest {

    @BeforeEach
    void start() {
        // Every test starts with the engine running.
        ExecutionManager.getInstance().start();
    }

    @AfterEach
    void keepRunning() {
        // One test stops the engine, so it is restarted so later tests do not see it stopped.
        ExecutionManager.getInstance().start();
    }

    /**
     * Builds a text event on state "score" and evaluates a change of "SCORE". The state id
     * therefore matches ignoring case. Returns 1 for a match and 2 for none.
     */
    private static int match(String compareType, int option, String configured, String stateValue) {
        PluginEvent e = new PluginEvent();
        e.setValueStateId("score");
        e.setCompareType(compareType);
        e.setCompareOption(option);
        e.setValue(configured);
        return e.evaluate(new StateChange("SCORE", stateValue), null, 0, 0, null, null);
    }

    @Test
    void compareOptionsFollowTheirIds() {
        // Each row holds the option id, configured value, state value and expected result.
        // Examples: 0 and -1 match "A" with "a"; 20 does not; 100 treats "2" and "2.0" as equal; a
        // non-number never matches a numeric or length option.
        Object[][] cases = {
            {0, "A", "a", 1}, {1, "A", "a", 2},
            {12, "b", "abc", 1}, {13, "b", "abc", 2}, {14, "a", "abc", 1}, {15, "a", "abc", 2},
            {16, "3", "abc", 1}, {17, "3", "abc", 2}, {18, "2", "abc", 1}, {19, "2", "abc", 2}, {16, "x", "abc", 2},
            {20, "A", "a", 2}, {21, "A", "a", 1},
            {100, "2", "2.0", 1}, {101, "2", "2.0", 2}, {102, "3", "5", 1}, {103, "3", "5", 2}, {102, "3", "x", 2},
            {-1, "A", "a", 1},
        };
        for (Object[] c : cases) {
            assertEquals(c[3], match("text", (int) c[0], (String) c[1], (String) c[2]), "option " + c[0] + " " + c[1] + "/" + c[2]);
        }
        // "none" ignores the option and compares ignoring case
        assertEquals(1, match("none", 21, "A", "a"));
    }

    @Test
    void otherStatesTriggersAndStoppedEngineDoNotMatch() {
        PluginEvent e = new PluginEvent();
        e.setEventId("Ping");
        e.setValueStateId("score");
        e.setValue("1");
        // Another state id, or a null state value, never matches.
        assertEquals(2, e.evaluate(new StateChange("other", "1"), null, 0, 0, null, null));
        assertEquals(2, e.evaluate(new StateChange("score", null), null, 0, 0, null, null));
        // Trigger ids match ignoring case.
        assertEquals(1, e.evaluate(new PluginTrigger("PING"), null, 0, 0, null, null));
        assertEquals(2, e.evaluate(new PluginTrigger("pong"), null, 0, 0, null, null));
        ExecutionManager.getInstance().stop();
        // With the engine stopped, even a matching trigger gives 2.
        assertEquals(2, e.evaluate(new PluginTrigger("ping"), null, 0, 0, null, null));
    }

    private static JSONObject valid() {
        return new JSONObject().put("name", "Ping").put("id", "ping").put("format", "On ping $value")
                .put("type", "communicate").put("valueType", "text").put("valueStateId", "st");
    }

    @Test
    void parseRejectsMissingOrInvalidFields() {
        PluginContext ctx = new PluginContext("p1", "Plugin", null);
        PluginRegistry reg = PluginRegistry.getInstance();
        // Removing any single required field must make parse return null.
        for (String field : new String[] {"name", "id", "format", "type", "valueType", "valueStateId"}) {
            JSONObject j = valid();
            j.remove(field);
            assertNull(PluginEvent.parse(j, ctx, reg), "missing " + field);
        }
        assertNull(PluginEvent.parse(valid().put("type", "bogus"), ctx, reg));
        // parse does not accept "number" as a valueType.
        assertNull(PluginEvent.parse(valid().put("valueType", "number"), ctx, reg));
        // A name that is not a string is rejected as well.
        assertNull(PluginEvent.parse(valid().put("name", new JSONObject()), ctx, reg));

        PluginEvent e = PluginEvent.parse(valid().put("valueChoices", new org.json.JSONArray().put("x")), ctx, reg);
        assertNotNull(e);
        // Type "communicate" is stored as 2.
        assertEquals(2, e.getType());
        assertEquals("ping", e.getEventId());
        assertEquals("x", e.getChoices().get(0));
        // With no compareOptions given, compareType defaults to "none".
        assertEquals("none", e.getCompareType());
    }

    @Test
    void saveAndLoadKeepTheEvent() {
        PluginEvent e = PluginEvent.parse(valid().put("compareOptions", "number"), new PluginContext("p1", "P", null), PluginRegistry.getInstance());
        e.setValue("7");
        e.setCompareOption(102);
        e.setEnabled(false);
        // Round-trips through toJsonString and ActionCatalog.fromJson. Every edited field,
        // including the disabled flag, must survive.
        PluginEvent back = (PluginEvent) ActionCatalog.fromJson(new JSONObject(e.toJsonString()));
        assertEquals("ping", back.getEventId());
        assertEquals("On ping $value", back.getFormat());
        assertEquals("7", back.getValue());
        assertEquals(102, back.getCompareOption());
        assertEquals("number", back.getCompareType());
        assertEquals(false, back.isEnabled());
        // Option 102 with configured 7 matches state value 9 on state "st".
        assertEquals(1, back.evaluate(new StateChange("st", "9"), null, 0, 0, null, null));
    }

    @Test
    void registeredPluginEventsAreCatalogEvents(@TempDir Path dir) throws Exception {
        JSONObject plugin = new JSONObject().put("id", "reg.test").put("name", "Reg")
                .put("subCategories", new org.json.JSONArray().put(new JSONObject().put("id", "sc1").put("name", "Chat message").put("color", "#ff0000")))
                .put("events", new org.json.JSONArray().put(valid().put("id", "chat").put("subCategoryId", "sc1")).put(new JSONObject()));
        Files.writeString(dir.resolve("plugin.json"), plugin.toString());
        assertNotNull(PluginRegistry.getInstance().register(new File(dir.toString())));
        // The catalog entry is found by subcategory name in lower case, and its first argument is
        // the event id.
        ViewAction entry = ActionCatalog.find(ActionCatalog.CATEGORY_EVENTS, "chat message").list().get(0);
        assertEquals(PluginEvent.class, entry.getActionClass());
        assertEquals("chat", entry.getArgs()[0]);
        assertEquals("#ff0000", PluginRegistry.getInstance().getSubCategory("sc1").getColor());
    }

    @Test
    void choiceComboListsThePluginStatesChoices(@TempDir Path dir) throws Exception {
        // The choices come from the plugin's state definition, not from the event.
        Files.writeString(dir.resolve("plugin.json"), "{\"id\":\"combo.test\",\"states\":[{\"id\":\"combo.mode\",\"choices\":[\"idle\",\"live\"]}]}");
        assertNotNull(PluginRegistry.getInstance().register(new File(dir.toString())));
        PluginEvent e = PluginEvent.parse(valid().put("valueType", "choice").put("valueStateId", "combo.mode"), new PluginContext("combo.test", "C", null), PluginRegistry.getInstance());
        // createRow runs on the FX thread and fills valueCombo.
        FxTestSupport.run(() -> e.createRow(0, 0, 0, 0, 0));
        assertEquals(List.of("idle", "live"), e.valueCombo.getItems());
    }
}
