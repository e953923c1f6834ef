package logging;

/**
 * Destination for log output; both implementations shown discard everything.
 */
public interface Logger {
    void debug(String tag, String message);

    void error(String tag, String message, String throwable);

    void log(int level, String tag, String message);
}
