/*
 * Package-private do-nothing Logger that LoggerRegistry starts with and falls back to when
 * setLogger receives null.
 */
package logging;

final class NullLogger implements Logger {
    /**
     * Single shared instance; the private constructor blocks any other.
     */
    static final NullLogger instance = new NullLogger();

    private NullLogger() {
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
