package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logging;

/**
 * Plugin logger over Gradle's. Messages at or above the level set by embrace.logLevel are shown
 * in a plain build, below it Gradle's own level decides.
 */
public class Logger<T> {

    private static LogLevel embraceLogLevel;

    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<T> clazz) {
        logger = Logging.getLogger(clazz);
    }

    public static <T> Logger<T> newLogger(Class<T> clazz) {
        return new Logger<>(clazz);
    }

    public static void setEmbraceLogLevel(LogLevel level) {
        embraceLogLevel = level;
    }

    public void debug(String msg) {
        log(LogLevel.DEBUG, msg, null);
    }

    public void info(String msg) {
        log(LogLevel.INFO, msg, null);
    }

    public void warn(String msg) {
        log(LogLevel.WARN, msg, null);
    }

    public void error(String msg) {
        log(LogLevel.ERROR, msg, null);
    }

    public void error(String msg, Throwable throwable) {
        log(LogLevel.ERROR, msg, throwable);
    }

    private void log(LogLevel level, String msg, Throwable throwable) {
        // Debug and info messages the user asked for are raised to lifecycle, which a plain build shows.
        if (embraceLogLevel != null && level.compareTo(embraceLogLevel) >= 0 && level.compareTo(LogLevel.LIFECYCLE) < 0) {
            level = LogLevel.LIFECYCLE;
        }
        logger.log(level, "[embrace] " + msg, throwable);
    }
}
