/*
 * Wraps one named java.util.logging Logger, made only through getLogger, and forwards each call to
 * it; activity logs at the ACTIVITY level and error logs at SEVERE.
 */
package ch.pridavan.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrapper around a java.util.logging Logger, with the updater's activity level.
 */
public class LogWrapper {

    private final Logger mLogger;

    private LogWrapper(Logger logger) {
        mLogger = logger;
    }

    public static LogWrapper getLogger(String name) {
        // Logger.getLogger returns the same logger for the same name, so two wrappers made for one
        // name share its handlers and level.
        return new LogWrapper(Logger.getLogger(name));
    }

    public void log(Level level, String message) {
        mLogger.log(level, message);
    }

    public void log(Level level, String message, Throwable thrown) {
        mLogger.log(level, message, thrown);
    }

    public void activity(String message) {
        mLogger.log(TraceLevel.ACTIVITY, message);
    }

    public void error(String message, Throwable thrown) {
        mLogger.log(Level.SEVERE, message, thrown);
    }
}
