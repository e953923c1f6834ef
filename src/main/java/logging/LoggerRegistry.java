/*
 * Holds the process-wide Logger; setLogger(null) restores NullLogger, so getLogger never returns
 * null.
 */
package logging;

public abstract class LoggerRegistry {
    private static volatile Logger logger = NullLogger.instance;

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger newLogger) {
        if (newLogger == null) {
            newLogger = NullLogger.instance;
        }
        logger = newLogger;
    }
}
