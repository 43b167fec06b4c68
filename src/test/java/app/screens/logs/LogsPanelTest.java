package app.screens.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.core.logging.LogLevel;
import app.core.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The Logs tab's side panel: where the log file is and the level in use.
 */
class LogsPanelTest {

    @Test
    void showsLogFileAndLevel() {
        LogLevel level = Logger.get().getLogLevel();
        // The logger is shared, so its level is restored in finally.
        Logger.get().setLogLevel(LogLevel.LOG_LEVEL_WARNING);
        try {
            LogsPanel panel = FxTestSupport.call(LogsPanel::new);
            assertEquals(Logger.logFile.toAbsolutePath().toString(), panel.getPathText());
            // The panel shows the short name, not the constant LOG_LEVEL_WARNING.
            assertEquals("WARNING", panel.getLevelText());
        } finally {
            Logger.get().setLogLevel(level);
        }
    }
}
