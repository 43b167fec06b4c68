package app.core.logging;

/**
 * Threshold of the {@link Logger}: a line is written when its level is at or below the
 * logger's level. NONE writes nothing, ALL writes everything.
 */
public enum LogLevel {
    /**
     * Order matters: Logger compares ordinals, so a new level must go at its place in this order.
     */
    LOG_LEVEL_NONE,
    LOG_LEVEL_ERROR,
    LOG_LEVEL_WARNING,
    LOG_LEVEL_INFO,
    LOG_LEVEL_ALL
}
