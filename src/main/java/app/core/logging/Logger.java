package app.core.logging;

import app.core.common.AppDirectories;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application log. Every line carries time, level and category and goes to stdout and to
 * {@link #logFile} (logs/log.txt in the data folder), which the Logs tab tails. Lines logged
 * before {@link #initialize()} are kept and written to the file when it is opened.
 */
public class Logger {

    /** Plugin categories, off unless plugin logging is switched on. */
    private static final String[] PLUGIN_CATEGORIES = {"Plugin System", "Plugin Importer", "Plugin Instance"};

    /** The log file; set again by {@link #initialize()}. */
    public static Path logFile = Paths.get(AppDirectories.getLogsFolder(), "log.txt");

    private static Logger instance;

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final Map<String, Boolean> categories = new HashMap<>();
    private final List<String> pending = new ArrayList<>();
    /**
     * ALL by default, so lines logged before the level is set are kept.
     */
    private LogLevel level = LogLevel.LOG_LEVEL_ALL;
    private PrintWriter out;

    private Logger() {
        // Plugin categories start off, so their non-error lines are dropped until plugin logging
        // is on.
        setPluginLogging(false);
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public static Logger get() {
        return getInstance();
    }

    /**
     * Opens the log file for appending (the file is never truncated, so a running instance's
     * log and a tailing Logs tab stay intact) and writes the lines logged so far. With logging
     * off ("-noLog") no file is opened and those lines are dropped.
     */
    public synchronized void initialize() {
        // Read again here, since the logs folder may differ from the one at class load.
        logFile = Paths.get(AppDirectories.getLogsFolder(), "log.txt");
        if (level == LogLevel.LOG_LEVEL_NONE) {
            pending.clear();
            return;
        }
        try {
            logFile.getParent().toFile().mkdirs();
            // Appends and flushes on every println, so a tailing Logs tab sees each line at once.
            out = new PrintWriter(new FileWriter(logFile.toFile(), StandardCharsets.UTF_8, true), true);
            for (String line : pending) {
                out.println(line);
            }
        } catch (IOException e) {
            // On failure out stays null: the buffered lines are dropped and later lines collect in
            // pending again.
            System.out.println("Could not open log file " + logFile + ": " + e.getMessage());
        }
        pending.clear();
    }

    public synchronized LogLevel getLogLevel() {
        return level;
    }

    public synchronized void setLogLevel(LogLevel level) {
        this.level = level;
    }

    public synchronized void setCategoryEnabled(String category, boolean enabled) {
        categories.put(category, enabled);
    }

    /** Switches the plugin categories on or off (the "-logPlugin" flag). */
    public synchronized void setPluginLogging(boolean enabled) {
        for (String category : PLUGIN_CATEGORIES) {
            categories.put(category, enabled);
        }
    }

    public void info(String category, String message) {
        write(LogLevel.LOG_LEVEL_INFO, "INFO", category, message);
    }

    public void log(String category, String message) {
        info(category, message);
    }

    /** Logs a line that is written whatever the level and category switches, unless logging is off. */
    public void log(String category, String message, boolean important) {
        // Important lines use ERROR level, so they pass any level but NONE and skip the category
        // check; the tag stays INFO.
        write(important ? LogLevel.LOG_LEVEL_ERROR : LogLevel.LOG_LEVEL_INFO, "INFO", category, message);
    }

    public void logImportant(String category, String message, boolean important) {
        log(category, message, important);
    }

    public void warning(String category, String message) {
        write(LogLevel.LOG_LEVEL_WARNING, "WARN", category, message);
    }

    public void error(String category, String message) {
        write(LogLevel.LOG_LEVEL_ERROR, "ERROR", category, message);
    }

    /**
     * Clears the log for the Logs tab: drops lines not yet written and marks the point in the
     * file. The file keeps its length, since open Logs tabs read on from their offset.
     */
    public synchronized void clear() {
        pending.clear();
        // Written at ERROR level, so the marker appears at any level but NONE, whatever the
        // category switches.
        write(LogLevel.LOG_LEVEL_ERROR, "INFO", "System", "Log cleared");
    }

    private synchronized void write(LogLevel lineLevel, String tag, String category, String message) {
        // Ordinal test: at WARNING (2), INFO lines (3) are dropped while ERROR lines (1) pass.
        if (level.compareTo(lineLevel) < 0) {
            return;
        }
        // Unknown categories count as on; error lines ignore the category switches.
        if (lineLevel != LogLevel.LOG_LEVEL_ERROR && !categories.getOrDefault(category, true)) {
            return;
        }
        String line = format.format(new Date()) + " [" + tag + "] [" + category + "] " + message;
        System.out.println(line);
        // Before initialize opens the file, lines are buffered in pending.
        if (out != null) {
            out.println(line);
        } else {
            pending.add(line);
        }
    }
}
