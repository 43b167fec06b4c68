package app.tests;

import app.FxTestSupport;
import app.core.values.ValueStore;

import javafx.scene.robot.Robot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

@Timeout(60)
class DevToolsTest {

    @Test
    void prepareStandardThenEveryCheckPasses() {
        // Sets the standard value that the checks rely on. Both suites must then return 0.
        TestRunner.prepareStandard();
        assertEquals(TestRunner.STANDARD_VALUE, ValueStore.getInstance().get(TestRunner.STANDARD_VALUE_ID).getValue());
        assertEquals(0, TestRunner.runAllTests());
        assertEquals(0, TestRunner.run43Tests());
    }

    @Test
    void mouseLocationPopupFollowsTheMouse() throws Exception {
        MouseLocationPopup popup = FxTestSupport.call(() -> {
            MouseLocationPopup p = new MouseLocationPopup();
            p.show();
            p.startTracking();
            // Robot moves the real pointer, so this test needs a display.
            new Robot().mouseMove(210, 160);
            return p;
        });
        try {
            // Tracking updates the text later, so this polls for at most 5 s.
            long end = System.currentTimeMillis() + 5000;
            while (!FxTestSupport.call(popup::getText).equals("x: 210, y: 160") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals("x: 210, y: 160", FxTestSupport.call(popup::getText));
        } finally {
            // The popup is closed even when the assertion fails.
            FxTestSupport.run(popup::close);
        }
    }
}
