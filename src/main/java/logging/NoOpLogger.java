/*
 * Public Logger whose every method ignores its arguments and does nothing.
 */
package logging;

public final class NoOpLogger implements Logger {
    /**
     * The private constructor makes this the only instance; callers can pass it to
     * LoggerRegistry.setLogger to silence logging explicitly.
     */
    public static final NoOpLogger instance = new NoOpLogger();

    private NoOpLogger() {
    }

    @Override
    public void debug(String tag, String message) { }

    @Override
    public void error(String tag, String message, String throwable) { }

    @Override
    public void log(int level, String tag, String message) { }

    @Override
    public void reportGuestLoginFailure(String reason, String deviceId) { }

    @Override
    public void reportGuestLoginSuccess(String uid, String accessToken, String deviceId) { }

    @Override
    public void reportAfIdBind(int status, String body, String afId) { }
}
