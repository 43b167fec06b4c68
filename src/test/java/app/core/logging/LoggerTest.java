package app.core.logging;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

    @Test
    void linesGoToTheLogFileWithLevelCategoryAndSwitches() throws Exception {
        Logger log = Logger.getInstance();
        log.setLogLevel(LogLevel.LOG_LEVEL_ALL);
        log.initialize();
        // A per-run id keeps lines from earlier runs, which are still in the file, from satisfying
        // the checks.
        String id = Long.toString(System.nanoTime());
        log.info("Test", "info " + id);
        Logger.get().logImportant("Test", "important " + id, true);
        // With plugin logging off, info lines in the "Plugin System" category are dropped, but its
        // errors are still written.
        log.setPluginLogging(false);
        log.info("Plugin System", "hidden " + id);
        log.error("Plugin System", "plugin error " + id);
        // LOG_LEVEL_NONE suppresses even errors.
        log.setLogLevel(LogLevel.LOG_LEVEL_NONE);
        log.error("Test", "off " + id);
        log.setLogLevel(LogLevel.LOG_LEVEL_ALL);

        long before = Files.size(Logger.logFile);
        log.clear();
        assertTrue(Files.size(Logger.logFile) >= before, "clear must not shorten the file the Logs tab tails");

        // The file is read after clear(), so every line written above must survive it.
        String text = Files.readString(Logger.logFile, StandardCharsets.UTF_8);
        assertTrue(text.contains("[INFO] [Test] info " + id));
        assertTrue(text.contains("important " + id));
        assertTrue(text.contains("[ERROR] [Plugin System] plugin error " + id));
        assertFalse(text.contains("hidden " + id));
        assertFalse(text.contains("off " + id));
        assertTrue(Logger.logFile.endsWith(java.nio.file.Paths.get("logs", "log.txt")));
    }
}
